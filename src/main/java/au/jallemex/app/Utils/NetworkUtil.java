package au.jallemex.app.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import au.jallemex.app.R;

public class NetworkUtil {

    /**
     * The user status that matches the connection: "online" when a network is connected,
     * "offline" otherwise.
     */
    public static String getConnectivityStatusString(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        if (activeNetwork != null && activeNetwork.isConnected())
            return context.getString(R.string.online);
        return context.getString(R.string.offline);
    }
}
