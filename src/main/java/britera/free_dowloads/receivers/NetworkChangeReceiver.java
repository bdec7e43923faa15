/*
 * Keeps a shared network flag on the application instance up to date by asking NetworkUtil for the
 * current status whenever a connectivity-change broadcast arrives.
 */
package britera.free_dowloads.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import britera.free_dowloads.MyApplication;
import britera.free_dowloads.utils.NetworkUtil;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {

        // The status is read before the action is checked, so it is computed even for broadcasts
        // that are then ignored.
        int status = NetworkUtil.getConnectivityStatus(context);

        String action = intent.getAction();
        // Other actions fall through and leave networkStatus unchanged.
        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
            // Only 0 counts as disconnected; any other status value, positive or negative, sets
            // the flag to true.
            if (status == 0) {
                Log.e("CONNECTIVITY_CHANGE", "Not Connected");
                MyApplication.getInstance().networkStatus = false;
            } else {
                Log.e("CONNECTIVITY_CHANGE", "Connected");
                MyApplication.getInstance().networkStatus = true;
            }
        }
    }
}
