/*
 * Lets the user search cities by typed text and hands the OnSelectCity callback to the list
 * adapter. newInstance stores the country code, state, token flag and callback in plain fields.
 * onCreateDialog builds the dialog and a text watcher that starts one background request per edit
 * of three or more characters while connected. Each request bumps searchSeq so late replies for
 * older text are dropped; a current reply replaces cityResultList and notifyAdapter shows it in a
 * fresh adapter. showProgress, showNoData and dismissProgress each leave exactly one of the
 * spinner, the empty message or the list visible, posting their work to
 * MainApplication.sLastActivity's UI thread.
 */
package au.jallemex.app.dialog.newbooking;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.newbooking.SelectCityAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.interfaces.OnSelectCity;
import au.jallemex.customer.response.CustomerSearchCitiesResponse;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

public class SelectCityDialog extends DialogFragment {

    private AppCompatEditText ed_city;
    private String country_code;
    private String mState;
    private OnSelectCity onSelectCity;
    /**
     * Passed unchanged to RequestWrapper.getSearchCities on every search.
     */
    private boolean send_token;
    /**
     * Starts empty, so the dialog opens on the no-data message; each current non-empty reply
     * replaces it.
     */
    private ArrayList<CustomerSearchCitiesResponse.City> cityResultList = new ArrayList<>();
    private RecyclerView rl_city;
    private SelectCityAdapter selectCityAdapter;
    /**
     * Counts started searches. The text watcher increments it on the UI thread and worker threads
     * read it; volatile makes each worker see the newest increment when comparing its own number.
     */
    private volatile int searchSeq;

    private ProgressBar pbLoad;
    private TextView tv_no_data;

    public static SelectCityDialog newInstance(
            String country_code,
            String state,
            boolean send_token,
            OnSelectCity onSelectCity
    ) {
        SelectCityDialog selectCityDialog = new SelectCityDialog();
        selectCityDialog.setData(country_code, state, send_token, onSelectCity);
        return selectCityDialog;
    }

    /**
     * Public, so the same fields can be set on an existing instance; the values live in fields,
     * not in the fragment's arguments.
     */
    public void setData(
            String country_code,
            String state,
            boolean send_token,
            OnSelectCity onSelectCity
    ) {
        this.country_code = country_code;
        this.mState = state;
        this.onSelectCity = onSelectCity;
        this.send_token = send_token;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @NotNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View dialogView = View.inflate(getActivity(), R.layout.dialog_select_city, null);

        rl_city = dialogView.findViewById(R.id.rl_city);
        ed_city = dialogView.findViewById(R.id.ed_city);
        pbLoad = dialogView.findViewById(R.id.pbLoad);
        tv_no_data = dialogView.findViewById(R.id.tv_no_data);

        // The dialog and all later posted UI work use MainApplication.sLastActivity, while the
        // list's layout manager uses getActivity().
        Dialog dialog = new Dialog(MainApplication.sLastActivity);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setContentView(dialogView);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with height fitted to the
        // content.
        dialog.getWindow().setLayout(-1, -2);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        rl_city.setLayoutManager(mLayoutManager);

        if (cityResultList.isEmpty()) {
            showNoData();
        }

        rl_city.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list hides the keyboard; returning false leaves the event
                // unconsumed, so scrolling and item taps still reach the list.
                Utils.hideMyKeyboard(v);
                return false;
            }
        });

        ed_city.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The connectivity check comes before the length check, so every edit while
                // offline shows the message and starts no search, even one leaving fewer than
                // three characters.
                if (!MainApplication.isConnected) {
                    MsgWrapper.MsgNoInternetConnection();
                    return;
                }
                // search only once at least three characters are typed
                if (editable.toString().length() < 3) {
                    return;
                }
                // Each keystroke from three characters up starts its own thread. Replies from
                // older searches are ignored, so only the latest text's result is shown.
                final int seq = ++searchSeq;
                // The network call runs on a new thread so typing is not blocked; its UI changes
                // go through the helper methods, which post back to the UI thread.
                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The spinner appears for every started search, including ones that
                            // later turn out to be stale, before the request is sent.
                            showProgress();
                            CustomerSearchCitiesResponse customerSearchCitiesResponse = RequestWrapper.getSearchCities(
                                    editable.toString(),
                                    country_code,
                                    mState,
                                    send_token
                            );
                            // Example: typing "abc" then "abcd" starts searches 1 and 2; if the
                            // reply for "abc" arrives after the second keystroke, 1 != 2 and it
                            // returns before touching the list or the views.
                            if (seq != searchSeq) {
                                return;
                            }
                            // A null response, a null city list and an empty city list all end in
                            // the no-data message.
                            if (customerSearchCitiesResponse != null) {
                                if (customerSearchCitiesResponse.getCities() != null &&
                                        !customerSearchCitiesResponse.getCities().isEmpty()) {
                                    //update response
                                    // The list is replaced by the response's own list rather than
                                    // filled. The old list object, which the shown adapter still
                                    // holds, is left untouched.
                                    cityResultList = customerSearchCitiesResponse.getCities();
                                    if (cityResultList != null && cityResultList.size() > 0) {
                                        // dismissProgress shows the list view before notifyAdapter
                                        // gives it the new adapter; both runnables are posted in
                                        // that order to the same UI thread.
                                        dismissProgress();
                                        notifyAdapter();
                                    } else {
                                        showNoData();
                                    }
                                } else {
                                    showNoData();
                                }
                            } else {
                                showNoData();
                            }
                        } catch (Exception ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                            ex.printStackTrace();
                            // A failure from an outdated search is still recorded, but the views
                            // are left to the newer search.
                            if (seq == searchSeq) {
                                showNoData();
                            }
                        }
                    }
                });
                thread.start();
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Builds a new SelectCityAdapter around whatever cityResultList holds when the posted runnable
     * runs and swaps it in, rather than updating the existing adapter; does nothing if
     * sLastActivity is null.
     */
    public void notifyAdapter() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        selectCityAdapter = new SelectCityAdapter(SelectCityDialog.this, onSelectCity, cityResultList);
                        rl_city.setAdapter(selectCityAdapter);
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Hides the list and the empty message and shows the spinner. Like the other two view helpers,
     * it is skipped when sLastActivity is null and records exceptions instead of throwing them.
     */
    public void showProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        rl_city.setVisibility(View.GONE);
                        tv_no_data.setVisibility(View.GONE);
                        pbLoad.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Hides the spinner and the list and shows the empty message.
     */
    public void showNoData() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pbLoad.setVisibility(View.GONE);
                        rl_city.setVisibility(View.GONE);
                        tv_no_data.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Hides the spinner and the empty message and shows the list; it is the only helper that makes
     * results visible.
     */
    public void dismissProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pbLoad.setVisibility(View.GONE);
                        tv_no_data.setVisibility(View.GONE);
                        rl_city.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }
                }
            });
        }
    }
}
