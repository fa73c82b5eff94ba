package jp.belnonex.campuseme.tokoha.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Hands the scheduled alarm straight to the refresh service so the work runs off the main thread.
 * The app may be in the background when the alarm fires, so from Android O the service is
 * started as a foreground service.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, new Intent(context, AlarmIntentService.class));
    }
}
