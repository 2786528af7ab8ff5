/*
 * Shows a bottom sheet of the customer's profiles, which are loaded from the server. setData reads
 * the stored customer id. onCreateView binds the views and starts getProfile, which fetches on a
 * background thread and then either fills the list through setProfile or closes the sheet. The
 * profiles field is shared by two threads: the worker thread replaces it with the response list,
 * and the UI runnable in setProfile trims and binds it.
 */
package au.jallemex.customer.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.customer.adapter.SelectProfileAdapter;
import au.jallemex.customer.response.CustomerSelectProfileResponse;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;

public class SelectProfileDialog extends BottomSheetDialogFragment {
    Activity activity;
    GeneralCallback generalCallback;
    private SelectProfileAdapter adapter;
    /**
     * Starts empty and is replaced by the list from the server response, so setProfile trims that
     * response list rather than this initial instance.
     */
    private ArrayList<CustomerSelectProfileResponse.SelectProfileObject> profiles = new ArrayList<>();
    private int customer_id;
    private String access_token;
    private RecyclerView rv_profiles;
    private View view;
    private NestedScrollView nsv_profile;
    private ProgressBar pb_loading_profile;
    private RelativeLayout rl_add_profile;

    /**
     * The activity and callback are passed through setData, not through fragment arguments, so an
     * instance the system recreates with the no-arg constructor has neither.
     */
    public static BottomSheetDialogFragment newInstance(final Activity activity, GeneralCallback generalCallback) {
        SelectProfileDialog selectProfileDialog = new SelectProfileDialog();
        selectProfileDialog.setData(activity, generalCallback);
        return selectProfileDialog;
    }

    /**
     * Must be called before the fragment is shown, so the callback and stored credentials are
     * set. Missing preferences leave customer_id at -1 and the token empty.
     */
    public void setData(Activity activity, GeneralCallback generalCallback) {
        this.activity = activity;
        this.generalCallback = generalCallback;
        SharedPreferences sp = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        customer_id = sp.getInt("customer_id", -1);
        access_token = sp.getString("access_code", "");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Keeps the keyboard hidden when the sheet opens. The transparent window background leaves
        // only the inflated layout's own drawing visible.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        view = inflater.inflate(R.layout.customer_activity_select_profile, container, false);
        rl_add_profile = view.findViewById(R.id.rl_add_profile);
        rv_profiles = view.findViewById(R.id.rv_profiles);
        pb_loading_profile = view.findViewById(R.id.pb_loading_profile);
        nsv_profile = view.findViewById(R.id.nsv_profile);

        rv_profiles.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The list sits inside a NestedScrollView, so its own nested scrolling is off and the
        // outer view scrolls the rows.
        rv_profiles.setNestedScrollingEnabled(false);
        // The add-profile row is only ever set to GONE in this dialog.
        rl_add_profile.setVisibility(View.GONE);
        getProfile();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Offline, this closes the sheet at once and shows a no-connection alert without touching the
     * views. Online, it swaps the list for the spinner and requests every profile ("all") for the
     * stored customer_id, which is -1 if none was saved.
     */
    private void getProfile() {
        if (MainApplication.isConnected) {
            nsv_profile.setVisibility(View.GONE);
            pb_loading_profile.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                public void run() {
                    try {
                        final CustomerSelectProfileResponse customerSelectProfileResponse = RequestWrapper.getCustomerSelectProfile(customer_id, "all");
                        // There are three outcomes: authorized with at least one profile shows and
                        // binds the list; authorized with a null or empty list closes the sheet; a
                        // null or unauthorized response closes it and shows a server-error alert.
                        if (customerSelectProfileResponse != null && customerSelectProfileResponse.getAuthrezed()) {
                            profiles = customerSelectProfileResponse.getProfiles();
                            if (profiles != null && !profiles.isEmpty()) {
                                // getActivity() is null once the fragment is detached, and then
                                // the visibility swap is skipped. setProfile still runs, because
                                // it posts through MainApplication.sLastActivity instead.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            nsv_profile.setVisibility(View.VISIBLE);
                                            pb_loading_profile.setVisibility(View.GONE);
                                        }
                                    });
                                }
                                setProfile();
                            } else {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            nsv_profile.setVisibility(View.VISIBLE);
                                            pb_loading_profile.setVisibility(View.GONE);
                                            dismissAllowingStateLoss();
                                        }
                                    });
                                }
                            }
                        } else {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        nsv_profile.setVisibility(View.VISIBLE);
                                        pb_loading_profile.setVisibility(View.GONE);
                                    }
                                });
                            }
                            dismissAllowingStateLoss();
                            MsgWrapper.showAlertDialog(getString(R.string.Server_error), getString(R.string.try_again_later), getActivity());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }).start();
        } else {
            dismissAllowingStateLoss();
            MsgWrapper.showAlertDialog(getString(R.string.No_Connection), getString(R.string.check_internet_connection_and_click_try_again), getActivity());
        }
    }

    /**
     * Drops the first profile before binding: a response of three profiles shows two rows, and a
     * response of one shows an empty list. The removal and the adapter creation run in the same
     * UI-thread runnable, so the list does not change between them.
     */
    private void setProfile() {
        try {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    profiles.remove(0);
                    // The adapter receives this dialog and the caller's callback along with the
                    // trimmed list.
                    adapter = new SelectProfileAdapter(profiles, MainApplication.sLastActivity, SelectProfileDialog.this, generalCallback);
                    rv_profiles.setAdapter(adapter);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
