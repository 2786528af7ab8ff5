/*
 * Reacts to connectivity broadcasts using MainApplication.isConnected and networkAvailable rather
 * than the intent's contents. When online, it notifies listeners, reloads the logged-in user,
 * sends queued offline data, restarts the paged booking download if a page is saved, and restores
 * the user's earlier status. When the network is available but there is no connection, it stops
 * the download, marks the user offline and notifies listeners.
 */
package au.jallemex.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import au.jallemex.app.R;
import au.jallemex.app.Utils.NetworkUtil;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.app.interfaces.OnInternetChangeListener;

import java.util.ArrayList;

public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Listeners kept per receiver instance; null entries are skipped when notifying.
     */
    ArrayList<OnInternetChangeListener> listeners = new ArrayList<>();

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Used only as the fallback status when no "old_status" has been saved.
        String status = NetworkUtil.getConnectivityStatusString(context);
        // Listeners are told first, then the user is reloaded from the database before the steps
        // below use it.
        if (MainApplication.isConnected) {
            // user came online: notify listeners and trigger database actions
            startOnlineChanges();
            MainApplication.setLoginUser(User.getUserDataBase());
            MainApplication.setDateFormat();
            if (MainApplication.getLoginUser() != null) {
                try {
                    new SendOfflineAsyncTask().execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String count = MainApplication.getContext().getSharedPreferences("COUNT", Context.MODE_PRIVATE)
                        .getString("count", "0");
                // Same "0" rule as GetDataByCount.onCreate; the saved page goes in the extra so
                // the download resumes where it stopped. API 26 and later need
                // startForegroundService for this start.
                if (count != null && !count.equalsIgnoreCase("0")) {
                    Intent intents = new Intent(context, GetDataByCount.class);
                    intents.putExtra("count", String.valueOf(count));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intents);
                    } else {
                        context.startService(intents);
                    }
                }
                SharedPreferences sharedPreferences = context.getSharedPreferences("GO_ONLINE", Context.MODE_PRIVATE);
                String stringOldStatus = sharedPreferences.getString("old_status", status);

                // Restores the status saved under "GO_ONLINE" and writes it back to the database.
                MainApplication.getLoginUser().setStatus(stringOldStatus);
                User.UpdateStatus(MainApplication.getLoginUser());
            }
        } else if (MainApplication.networkAvailable && !MainApplication.isConnected) {
            // Stopping the service runs its onDestroy, which ends the booking loop.
            context.stopService(new Intent(context, GetDataByCount.class));
            MainApplication.setLoginUser(User.getUserDataBase());
            MainApplication.setDateFormat();
            if (MainApplication.getLoginUser() != null) {
                MainApplication.getLoginUser().setStatus(context.getResources().getString(R.string.offline));
                User.UpdateStatus(MainApplication.getLoginUser());
            }
            // user went offline: notify listeners
            startOfflineChanges();
        }
    }


    public void startOnlineChanges() {
        for (OnInternetChangeListener listener : listeners) {
            if (listener != null) {
                listener.OnInternetOn();
            }
        }
    }

    public void startOfflineChanges() {
        for (OnInternetChangeListener listener : listeners) {
            if (listener != null) {
                listener.OnInternetOff();
            }
        }
    }


}
