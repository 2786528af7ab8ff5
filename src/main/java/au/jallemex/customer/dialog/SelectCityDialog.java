/*
 * Lets the user search cities within a country code and state, and hands the pick to an
 * OnSelectCity callback through a SelectCityAdapter. Each edit of three or more characters starts
 * a background call to RequestWrapper.getSearchCities, numbered by searchSeq so only the newest
 * reply changes the screen. A reply either replaces cityResultList and installs a fresh adapter,
 * or shows the no-data text. showProgress, showNoData and dismissProgress each post to the UI
 * thread of MainApplication.sLastActivity and switch among the spinner, the list and the no-data
 * text.
 */
package au.jallemex.customer.dialog;

import android.app.Dialog;
import android.graphics.Color;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.adapter.SelectCityAdapter;
import au.jallemex.customer.interfaces.OnSelectCity;
import au.jallemex.customer.response.CustomerSearchCitiesResponse;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;

import static au.jallemex.app.app.MainApplication.isConnected;
import static au.jallemex.app.app.MainApplication.sLastActivity;

public class SelectCityDialog extends DialogFragment {

    private RecyclerView rl_city;
    private AppCompatEditText ed_city;
    private SelectCityAdapter selectCityAdapter;
    private String country_code, mState;
    /**
     * Starts empty, so a fresh dialog opens on the no-data text; each successful search replaces
     * it wholesale.
     */
    private ArrayList<CustomerSearchCitiesResponse.City> cityResultList = new ArrayList<>();
    private OnSelectCity onSelectCity;
    private TextView tv_no_data;
    private ProgressBar pbLoad;
    /**
     * Increased only in afterTextChanged on the UI thread and read by the search threads; volatile
     * makes the newest value visible to them.
     */
    private volatile int searchSeq;

    /**
     * The country, state and callback live only in fields: the callers' callbacks cannot be saved,
     * so a dialog the system recreates (a rotation) closes at once.
     */
    public static SelectCityDialog newInstance(String country_code, String mState, OnSelectCity onSelectCity) {
        SelectCityDialog dialog = new SelectCityDialog();
        dialog.setData(country_code, mState, onSelectCity);
        return dialog;
    }

    /**
     * country_code and mState are passed unchanged to every search, and onSelectCity to every
     * adapter built in notifyAdapter.
     */
    public void setData(String country_code, String mState, OnSelectCity onSelectCity) {
        this.country_code = country_code;
        this.mState = mState;
        this.onSelectCity = onSelectCity;
    }

    public SelectCityDialog() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) // The virtual keyboard is hidden until the user touches one of the view fields
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        //noinspection ConstantConditions
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A recreated dialog has lost its callback; the base Dialog is still returned because one
        // is required, and none of this dialog's views are bound.
        if (onSelectCity == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        final View view = View.inflate(getActivity(), R.layout.dialog_select_city, null);
        rl_city = (RecyclerView) view.findViewById(R.id.rl_city);
        ed_city = (AppCompatEditText) view.findViewById(R.id.ed_city);
        pbLoad = (ProgressBar) view.findViewById(R.id.pbLoad);
        tv_no_data = (TextView) view.findViewById(R.id.tv_no_data);

        // Built on MainApplication.sLastActivity; requestFeature precedes setContentView, as
        // Android requires, and touches outside do not close the dialog.
        final Dialog dialog = new Dialog(MainApplication.sLastActivity);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setContentView(view);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Vertical list; an adapter is attached only after the first successful search.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rl_city.setLayoutManager(linearLayoutManager);
        if(cityResultList.isEmpty()){
            showNoData();
        }
        // Any touch on the list hides the keyboard; returning false lets the list still handle the
        // touch for scrolling and taps.
        rl_city.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CustomerUtils.hideMyKeyboard(v);
                return false;
            }
        });
        ed_city.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // isConnected is checked on every edit, so while offline each keystroke shows the
                // no-connection message, even below three characters.
                if (isConnected) {
                    // Searches start only at 3 or more characters. Shorter input leaves the last
                    // results on screen, and each qualifying keystroke starts its own thread.
                    // Replies from older searches are ignored, so only the latest text's result
                    // is shown.
                    if(s.toString().length() >= 3) {
                        // seq is captured per search. For example, typing "abc" then "abcd" gives
                        // seq 1 and 2; if the reply for 1 arrives last, 1 no longer equals
                        // searchSeq and that reply is dropped.
                        final int seq = ++searchSeq;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Runs before the stale check, so every search shows the
                                    // spinner while it waits.
                                    showProgress();
                                    CustomerSearchCitiesResponse customerSearchCitiesResponse = RequestWrapper.getSearchCities(s.toString(), country_code, mState,
                                            false);
                                    if (seq != searchSeq) {
                                        return;
                                    }
                                    if (customerSearchCitiesResponse != null
                                            && customerSearchCitiesResponse.getCities() != null
                                            && !customerSearchCitiesResponse.getCities().isEmpty()
                                    ) {
                                        // The field is replaced by the response's list, not
                                        // filled. The old list object, which the current adapter
                                        // still holds until notifyAdapter swaps in a new adapter,
                                        // is left untouched.
                                        cityResultList = customerSearchCitiesResponse.getCities();
                                        if(cityResultList != null  && cityResultList.size() > 0) {
                                            dismissProgress();
                                            notifyAdapter();
                                        }else{
                                            showNoData();
                                        }
                                    }else{
                                        // A null reply, a null city list or an empty one all end
                                        // on the no-data text, which hides any earlier results.
                                        showNoData();
                                    }
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    e.printStackTrace();
                                    // A failed stale search leaves the screen to the newer one;
                                    // only the newest failure shows the no-data text.
                                    if (seq == searchSeq) {
                                        showNoData();
                                    }
                                }
                            }
                        }).start();
                    }
                } else MsgWrapper.MsgNoInternetConnection();
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Builds a new adapter over whatever list cityResultList holds when the runnable runs, rather
     * than updating the old adapter, and hands it this dialog and the callback. Nothing happens if
     * sLastActivity is null.
     */
    public void notifyAdapter(){
        if (sLastActivity != null) {
            sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        selectCityAdapter = new SelectCityAdapter(SelectCityDialog.this, onSelectCity, cityResultList);
                        rl_city.setAdapter(selectCityAdapter);
                    } catch (IndexOutOfBoundsException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });

        }
    }
    /**
     * Hides both the list and the no-data text while a search is in flight.
     */
    public void showProgress() {
        if (sLastActivity != null) {
            sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        rl_city.setVisibility(View.GONE);
                        tv_no_data.setVisibility(View.GONE);
                        pbLoad.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Ends any spinner and hides the list, so earlier results vanish until a later search
     * succeeds.
     */
    public void showNoData() {
        if (sLastActivity != null) {
            sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        pbLoad.setVisibility(View.GONE);
                        rl_city.setVisibility(View.GONE);
                        tv_no_data.setVisibility(View.VISIBLE);
                    }  catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    /**
     * Called just before notifyAdapter; both post to the same UI thread in order, so the list
     * becomes visible first and the new adapter follows.
     */
    public void dismissProgress() {
        if (sLastActivity != null) {
            sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        pbLoad.setVisibility(View.GONE);
                        tv_no_data.setVisibility(View.GONE);
                        rl_city.setVisibility(View.VISIBLE);
                    }  catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
