package jp.belnonex.campuseme.tokoha.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the scheduled alarm straight to the refresh service so the work runs off the main thread.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, AlarmIntentService.class));
    }
}
