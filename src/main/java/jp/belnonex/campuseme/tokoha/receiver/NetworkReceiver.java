/*
 * Tracks network connectivity and sends unsent lesson history when a connection appears. The
 * connection state is a static flag shared by every instance. The eager singleton sets it when the
 * class loads, and each constructor call also runs init, which triggers a refresh if already
 * connected. onReceive updates the flag on each connectivity broadcast and refreshes only on a
 * move from disconnected to connected.
 */
package jp.belnonex.campuseme.tokoha.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import jp.belnonex.campuseme.tokoha.application.ObiconApplication;

public class NetworkReceiver extends BroadcastReceiver {
    /**
     * Static, so the state is shared by the singleton and any other instance, and isConnectNetwork
     * reports it on any of them.
     */
    private static boolean beforeConnected;
    public static final IntentFilter NETWORK_INTENT_FILTER = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

    /**
     * Created when the class loads, which runs init. This needs ObiconApplication.getInstance() to
     * already return the application.
     */
    private static final NetworkReceiver self = new NetworkReceiver();

    public static NetworkReceiver getInstance(){
        return self;
    }

    public NetworkReceiver() {
        init();
    }

    private void init(){
        ConnectivityManager cm = (ConnectivityManager) ObiconApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // 接続なしの場合
        if(networkInfo == null || !(networkInfo == null || networkInfo.isConnected())){
            beforeConnected = false;
        } else {
            beforeConnected = true;
            RefreshLessonHistory.getInstance().refreshLessonHistory(false);
        }
    }

    public boolean isConnectNetwork(){
        return beforeConnected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // 接続なしの場合
        if(networkInfo == null || !(networkInfo == null || networkInfo.isConnected())){
            beforeConnected = false;
        } else {
            // Refresh only on the change from disconnected to connected. Repeated broadcasts while
            // connected do not send again.
            if(!beforeConnected){
                RefreshLessonHistory.getInstance().refreshLessonHistory(false);
            }
            beforeConnected = true;
        }
    }
}
