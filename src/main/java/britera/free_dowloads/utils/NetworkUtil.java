/*
 * Classifies the active network for callers that need to tell offline, Wi-Fi and other links
 * apart.
 */
package britera.free_dowloads.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * 0 when offline, 1 on Wi-Fi, 2 on any other network.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Having no active network at all also counts as offline.
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return 0;
        }
        // Mobile, Ethernet and any other type give 2.
        return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }
}
