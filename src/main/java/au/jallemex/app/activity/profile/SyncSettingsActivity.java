/*
 * Lets the user pick groups of locally cached reference data and refresh them from the server.
 * prepareSettings builds a fixed list of unchecked SyncSettings rows and hands it to
 * SyncSettingsAdapter; the "sync now" handler takes the checked rows and works through them on a
 * new thread. For each row, matched by its display name, the handler resets a stored web-service
 * flag, empties the related MainApplication tables and calls a save method to fill them again. A
 * progress view is shown on the UI thread for the run, and a snackbar reports the outcome.
 */
package au.jallemex.app.activity.profile;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.adapter.profileAdapters.SyncSettingsAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.service.GetDataByCount;

import java.sql.SQLException;
import java.util.ArrayList;

public class SyncSettingsActivity extends BaseActivity {
    Toolbar myToolbar;
    /**
     * Built once in prepareSettings; the sync handler asks it for the checked rows.
     */
    SyncSettingsAdapter syncSettingsAdapter;
    RecyclerView rv_sync_settings;
    /**
     * Progress overlay shown during a sync run; the worker thread changes it only through
     * runOnUiThread.
     */
    ViewGroup ll_sync_progress;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_settings);
        myToolbar = findViewById(R.id.toolbar);
        final TextView iv_back_button = findViewById(R.id.tv_back);
        final TextView tv_sync_now = findViewById(R.id.tv_sync_now);
        ll_sync_progress = findViewById(R.id.ll_sync_progress);
        rv_sync_settings = findViewById(R.id.rv_sync_settings);
        setSupportActionBar(myToolbar);

        // Creates the adapter that the sync handler checks for null and reads the checked rows
        // from.
        prepareSettings();

        tv_sync_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (syncSettingsAdapter != null) {
                    // A separate copy, so the worker thread walks a fixed list even if checkboxes
                    // change while it runs.
                    final ArrayList<SyncSettings> syncSettings = new ArrayList<>(syncSettingsAdapter.getCheckedSettings());
                    if (!syncSettings.isEmpty()) {
                        // Table deletes and refills happen off the UI thread; only the visibility
                        // changes are posted back through runOnUiThread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // With no connection nothing is deleted and only the no-internet
                                // message appears.
                                if (MainApplication.isConnected) {
                                    // No sync starts while the GetDataByCount service is running;
                                    // the user is told data is still downloading and no tables are
                                    // touched.
                                    if (!Utils.isMyServiceRunning(GetDataByCount.class)) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ll_sync_progress.setVisibility(View.VISIBLE);
                                            }
                                        });
                                        // Set only by an SQLException in the forms or services
                                        // group; it picks which result message is shown.
                                        boolean syncFailed = false;
                                        // Clear the cached data of each checked item and download it again
                                        for (int i = 0; i < syncSettings.size(); i++) {
                                            // Each branch compares the row name,
                                            // case-insensitively, with the same string resources
                                            // prepareSettings used to build the names, so a new
                                            // list row needs a matching branch here or it does
                                            // nothing. The row named from R.string.all has no
                                            // branch of its own in this loop.
                                            SyncSettings set = syncSettings.get(i);
                                            if (set.getName().equalsIgnoreCase(getString(R.string.forms))) {
                                                // Within each try the flag is reset first, then the
                                                // tables are emptied, then the save call refills
                                                // them; an SQLException from any delete skips the
                                                // rest of the block, including the refill, so those
                                                // tables stay empty until another run succeeds.
                                                try {
                                                    // Each group has its own flag key, table set and
                                                    // save call, and these belong together: adding a
                                                    // group means adding all three in one branch.
                                                    SharedPreferenceConstant.setSharedPreferenceWebService("update-booking-questions", false);
                                                    MainApplication.questionFormsDao.deleteBuilder().delete();
                                                    MainApplication.updateBookingQuestionsDao.deleteBuilder().delete();
                                                    MainApplication.updateBookingOptionsDao.deleteBuilder().delete();
                                                    HelloActivity.saveUpdateBookingQuestion();
                                                } catch (SQLException e) {
                                                    syncFailed = true;
                                                    e.printStackTrace();
                                                }

                                            } else if (set.getName().equalsIgnoreCase(getString(R.string.property_types))) {
                                                // Here, as in every group other than forms and
                                                // services, an SQLException is only printed, so
                                                // syncFailed stays false and the success message can
                                                // still appear.
                                                try {
                                                    SharedPreferenceConstant.setSharedPreferenceWebService("all-property-type", false);
                                                    MainApplication.allPropertyTypeDao.deleteBuilder().delete();
                                                    HelloActivity.saveAllPropertyType();
                                                } catch (SQLException e) {
                                                    e.printStackTrace();
                                                }

                                            } else if (set.getName().equalsIgnoreCase(getString(R.string.complaint_types))) {
                                                try {
                                                    SharedPreferenceConstant.setSharedPreferenceWebService("complaint-types", false);
                                                    MainApplication.complaintTypeDao.deleteBuilder().delete();
                                                    HelloActivity.saveComplaintType();
                                                } catch (SQLException e) {
                                                    e.printStackTrace();
                                                }

                                            } else if (set.getName().equalsIgnoreCase(getString(R.string.weather_forecast))) {
                                                try {
                                                    SharedPreferenceConstant.setSharedPreferenceWebService("WeatherForecast", false);
                                                    MainApplication.weatherDao.deleteBuilder().delete();
                                                    HelloActivity.saveWeatherForecast();
                                                } catch (SQLException e) {
                                                    e.printStackTrace();
                                                }
                                            } else if (set.getName().equalsIgnoreCase(getString(R.string.booking_statuses))) {
                                                try {
                                                    SharedPreferenceConstant.setSharedPreferenceWebService("booking-status", false);
                                                    MainApplication.allowedBookingStatusDao.deleteBuilder().delete();
                                                    HelloActivity.saveBookingStatus();
                                                } catch (SQLException e) {
                                                    e.printStackTrace();
                                                }
                                            } else if (set.getName().equalsIgnoreCase(getString(R.string.payment_types))) {
                                                try {
                                                    SharedPreferenceConstant.setSharedPreferenceWebService("payment-type", false);
                                                    MainApplication.paymentTypeDao.deleteBuilder().delete();
                                                    HelloActivity.savePaymentsTypes();
                                                } catch (SQLException e) {
                                                    e.printStackTrace();
                                                }
                                            } else if (set.getName().equalsIgnoreCase(getString(R.string.decline_booking_forms))) {
                                                try {
                                                    SharedPreferenceConstant.setSharedPreferenceWebService("all-reject-questions", false);
                                                    MainApplication.rejectQuestionsDao.deleteBuilder().delete();
                                                    HelloActivity.saveRejectQuestions();
                                                } catch (SQLException e) {
                                                    e.printStackTrace();
                                                }
                                            } else if (set.getName().equalsIgnoreCase(getString(R.string.services_child))) {
                                                // This group spans eight tables; all are emptied
                                                // before saveContractorServices is called once to
                                                // refill them.
                                                try {
                                                    SharedPreferenceConstant.setSharedPreferenceWebService("contractor_services", false);
                                                    MainApplication.settingDao.deleteBuilder().delete();
                                                    MainApplication.servicesTaxRatesDao.deleteBuilder().delete();
                                                    MainApplication.contractorServicesCategoriesDao.deleteBuilder().delete();
                                                    MainApplication.contractorServicesDao.deleteBuilder().delete();
                                                    MainApplication.contractorAttributeDao.deleteBuilder().delete();
                                                    MainApplication.servicesProductsDao.deleteBuilder().delete();
                                                    MainApplication.serviceCitiesDao.deleteBuilder().delete();
                                                    MainApplication.serviceRatesDao.deleteBuilder().delete();
                                                    HelloActivity.saveContractorServices();
                                                } catch (SQLException e) {
                                                    syncFailed = true;
                                                    e.printStackTrace();
                                                }

                                            } else if (set.getName().equalsIgnoreCase(getString(R.string.image_types))) {
                                                // This group refills through
                                                // RequestWrapper.saveImageTags rather than a
                                                // HelloActivity method.
                                                try {
                                                    SharedPreferenceConstant.setSharedPreferenceWebService("image-tags", false);
                                                    MainApplication.ImageTagDao.deleteBuilder().delete();
                                                    RequestWrapper.saveImageTags();
                                                } catch (SQLException e) {
                                                    e.printStackTrace();
                                                }
                                            } else if (set.getName().equalsIgnoreCase(getString(R.string.services_availability))) {
                                                // No table is deleted for this group, so there is no
                                                // SQLException to catch; only the flag is reset
                                                // before the save call.
                                                SharedPreferenceConstant.setSharedPreferenceWebService("ServiceAvailabilityData", false);
                                                HelloActivity.saveServiceAvailabilityData();
                                            }
                                        }
                                        // Hidden only after every checked row has been processed,
                                        // whether or not any of them failed.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ll_sync_progress.setVisibility(View.GONE);
                                            }
                                        });
                                        // This runs on the background thread. The success message
                                        // is not shown if the forms or services group failed with
                                        // an SQLException.
                                        MsgWrapper.showSnackBar(v, getString(syncFailed ? R.string.label_data_not_synced : R.string.synced_successfully));
                                    } else {
                                        MsgWrapper.showSnackBar(v, "Data still downloading");
                                    }

                                } else {
                                    MsgWrapper.MsgNoInternetConnection();
                                }
                            }
                        }).start();
                    } else {
                        // Tapping sync with nothing checked starts no thread and only asks the
                        // user to select an item.
                        MsgWrapper.showSnackBar(v, getString(R.string.select_one_item));
                    }
                }
            }
        });

        iv_back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
            }
        });
    }

    /**
     * Builds eleven rows, all unchecked, in display order, and binds them to the RecyclerView
     * through a LinearLayoutManager, which lays them out vertically by default.
     */
    private void prepareSettings() {
        ArrayList<SyncSettings> syncSettings = new ArrayList<>();
        syncSettings.add(new SyncSettings(getString(R.string.all), false));
        syncSettings.add(new SyncSettings(getString(R.string.forms), false));
        syncSettings.add(new SyncSettings(getString(R.string.property_types), false));
        syncSettings.add(new SyncSettings(getString(R.string.complaint_types), false));
        syncSettings.add(new SyncSettings(getString(R.string.weather_forecast), false));
        syncSettings.add(new SyncSettings(getString(R.string.booking_statuses), false));
        syncSettings.add(new SyncSettings(getString(R.string.payment_types), false));
        syncSettings.add(new SyncSettings(getString(R.string.decline_booking_forms), false));
        syncSettings.add(new SyncSettings(getString(R.string.services_child), false));
        syncSettings.add(new SyncSettings(getString(R.string.image_types), false));
        syncSettings.add(new SyncSettings(getString(R.string.services_availability), false));

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rv_sync_settings.setLayoutManager(layoutManager);
        // The adapter is given this list; the sync handler later asks the adapter for the checked
        // subset instead of reading this local list.
        syncSettingsAdapter = new SyncSettingsAdapter(syncSettings);
        rv_sync_settings.setAdapter(syncSettingsAdapter);
    }


    /**
     * One row of the sync list: a display name and whether the row is checked. Being a non-static
     * inner class, each instance keeps a reference to the enclosing activity.
     */
    public class SyncSettings {
        String name;
        boolean isChecked;

        /**
         * Package-private, so rows are created only from this package; prepareSettings passes
         * false for every one.
         */
        SyncSettings(String name, boolean isChecked) {
            this.name = name;
            this.isChecked = isChecked;
        }

        public String getName() {
            return name;
        }

        /**
         * Changing a name after creation changes which sync branch, if any, the row matches.
         */
        public void setName(String name) {
            this.name = name;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
        }
    }
}
