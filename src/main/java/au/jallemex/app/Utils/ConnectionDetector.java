/*
 * Answers whether the device is online at two strengths. The quick check asks ConnectivityManager
 * for any network in the CONNECTED state. The stronger check runs a one-packet ping as a shell
 * process whose exit status decides reachability. The callback form of isConnectingToInternet
 * chains the two, pinging only when a connected network is found. The checks use
 * MainApplication.sContext for the system service, so it must be set before they are called.
 */
package au.jallemex.app.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;

public class ConnectionDetector {

    /**
     * Returns true on the first network reported as CONNECTED. This reflects link state only, not
     * whether any host answers. Android 5 and later walk getAllNetworks, older versions use
     * getAllNetworkInfo, and a missing ConnectivityManager gives false.
     */
    public static boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) MainApplication.sContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (connectivity != null) {
                Network[] networks = connectivity.getAllNetworks();
                for (Network network : networks) {
                    NetworkInfo networkInfo = connectivity.getNetworkInfo(network);
                    if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        return true;
                    }
                }
            }
        } else {
            if (connectivity != null) {
                NetworkInfo[] info = connectivity.getAllNetworkInfo();
                if (info != null) {
                    for (NetworkInfo netInfo : info) {
                        if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Send back call to caller for internet check
     */
    public static void isConnectingToInternet(final IConnection iConnection) {
        // The callback thread depends on the outcome. With no connected network, the callback gets
        // false at once on the caller's thread. Otherwise isConnected calls it later from its ping
        // thread.
        ConnectivityManager connectivity = (ConnectivityManager) MainApplication.sContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (connectivity != null) {
                Network[] networks = connectivity.getAllNetworks();
                for (Network network : networks) {
                    NetworkInfo networkInfo = connectivity.getNetworkInfo(network);
                    if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        isConnected(new IConnection() {
                            @Override
                            public void connectionState(boolean isAlive) {
                                iConnection.connectionState(isAlive);
                            }
                        });
                        // Returning here keeps the ping, and so the callback, to one run even when
                        // several networks are connected.
                        return;
                    }
                }
            }
        } else {
            if (connectivity != null) {
                NetworkInfo[] info = connectivity.getAllNetworkInfo();
                if (info != null) {
                    for (NetworkInfo netInfo : info) {
                        if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
                            isConnected(new IConnection() {
                                @Override
                                public void connectionState(boolean isAlive) {
                                    iConnection.connectionState(isAlive);
                                }
                            });
                            return;
                        }
                    }
                }
            }
        }
        iConnection.connectionState(false);
    }

    /**
     * The return value is always false. The real result arrives on a background thread, whether
     * the host is reachable or not.
     */
    public static boolean isConnected(final IConnection iConnection) {
        final boolean[] isAlive = {false};
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Process process = null;
                try {
                    // A zero exit status from ping means a reply was received; anything else
                    // leaves isAlive false, and the callback is called with false.
                    process = Runtime.getRuntime().exec("ping -c 1 google.com");
                    int status = process.waitFor();
                    isAlive[0] = status == 0;
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                } finally {
                    if (process != null)
                        process.destroy();
                    // Called in finally, so each call fires the callback exactly once, with false
                    // when exec or waitFor throws.
                    iConnection.connectionState(isAlive[0]);
                }
            }
        });
        thread.start();
        // The result is delivered asynchronously through the callback
        return false;
    }

    /**
     * The reachability check's command: a setting, so a run can point it at its own machine.
     */
    public static String PING_COMMAND = "/system/bin/ping -c 1 8.8.8.8";

    /**
     * Blocks the calling thread until the ping process exits. Exit value 0 gives true, and a
     * failed start or an interrupted wait gives false.
     */
    public static boolean isOnline() {
        Runtime runtime = Runtime.getRuntime();
        try {
            Process ipProcess = runtime.exec(PING_COMMAND);
            int exitValue = ipProcess.waitFor();
            ipProcess.destroy();
            return (exitValue == 0);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Receives the reachability result. See isConnectingToInternet for which thread calls it.
     */
    public interface IConnection {
        void connectionState(boolean isAlive);
    }
}
