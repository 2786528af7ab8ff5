/*
 * Shows the logged-in contractor's profile and keeps it current as the user edits it. The profile
 * covers account, contact, bank, bio and custom-field cards, plus one list of insurance, licence,
 * owner, employee and agreement sections. Data comes from the ProfileResponse held by
 * ProfileSignelton: onCreateView and onResume read it, a swipe refresh fetches a new one on a
 * worker thread and repaints on the UI thread, and onActivityResult applies results from the edit
 * screens to the fragment's lists and to the response. Each set* method paints one part from
 * profileResponse, while setInsuranceLicenceOwnerEmployee copies the response lists into local
 * lists and addAllItemsToList flattens them into the paired alltools and types lists that the list
 * adapter reads. The add, edit and delete helpers change the local list and the response list
 * together, so a later rebuild shows the change.
 */
package au.jallemex.app.fragment.profilefragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.profile.ProfileActivity;
import au.jallemex.app.activity.profile.UpdateAccountActivity;
import au.jallemex.app.activity.profile.UpdateBankActivity;
import au.jallemex.app.activity.profile.UpdateContactActivity;
import au.jallemex.app.activity.profile.UpdateCustomFieldActivity;
import au.jallemex.customer.adapter.ProfileCustomerCustomFieldAdapter;
import au.jallemex.app.adapter.profileAdapters.MyAccountTabRecyclerViewAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.profile.ContractorAgreements;
import au.jallemex.app.api.respone.profile.ContractorEmployeeResponse;
import au.jallemex.app.api.respone.profile.ContractorInsuranceResponse;
import au.jallemex.app.api.respone.profile.ContractorLicenceResponse;
import au.jallemex.app.api.respone.profile.ContractorOwnerResponse;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.CustomerCustomField;
import au.jallemex.app.db.table.User;
import au.jallemex.app.fontawesome.Roboto;
import au.jallemex.app.interfaces.CallbackRefreshProfile;
import au.jallemex.app.singleton.ProfileSignelton;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static au.jallemex.app.app.MainApplication.getLoginUser;
import static au.jallemex.app.app.MainApplication.isConnected;
import static au.jallemex.app.app.MainApplication.sLastActivity;

/**
 * Implements View.OnClickListener so the account, contact, bank and bio cards all route their taps
 * to one onClick that switches on the view id.
 */
public class MainProfileFragment extends Fragment implements View.OnClickListener {

    /**
     * Pull-to-refresh wrapper; its listener calls refresh(), and the spinner is stopped either by
     * onLoadComplete after a fetch or at once when updatedData finds no connection.
     */
    private SwipeRefreshLayout srl_main_profile;
    private TextView tvUsername, tvBusinessName, tvABN, tvACN, tvAddress, tvTimezone, tvEmail, tvMobile, tv_bio;
    private TextView tvGST, tvGSTDate;
    private TextView tv_vat_register, tv_vat;
    private TextView labelABN, labelACN;
    /**
     * Roboto-typed view so setBankInfo can show either the account name or a grey placeholder,
     * switching its colour, typeface and size.
     */
    private Roboto tvBankName;
    private TextView tvBSB, tvAccountNumber;
    /**
     * Built anew by setInsuranceLicenceOwnerEmployee over alltools and types; addAllItemsToList
     * refills those same two lists in place and calls notifyDataSetChanged on this adapter, so it
     * must exist before that method runs.
     */
    public MyAccountTabRecyclerViewAdapter adapter;
    private TextView customFieldLabel;
    /**
     * Profile data that every set* method paints from; it is reassigned from ProfileSignelton in
     * onCreateView, onResume, updatedData and the account and contact results, and mutated in
     * place by the add, edit and delete helpers.
     */
    private ProfileResponse profileResponse;
    /**
     * Host callback, assigned in onAttach only when the host activity implements
     * CallbackRefreshProfile; updatedData and onActivityResult call it to pass avatar and
     * completeness changes back to the host.
     */
    private CallbackRefreshProfile refresh;
    /**
     * Request codes for the edit screens, matched in onActivityResult; REQUEST_DELETE_INSURANCE
     * and REQUEST_EDIT_INSURANCE are compared there as result codes under REQUEST_UPDATE_INSURANCE
     * rather than as request codes.
     */
    public static final int REQUEST_UPDATE_ACCOUNT = 1010;
    public static final int REQUEST_UPDATE_CONTACT = 1011;
    public static final int REQUEST_UPDATE_OWNER = 1012;
    public static final int REQUEST_UPDATE_BANK = 1013;
    public static final int REQUEST_UPDATE_INSURANCE = 1014;
    public static final int REQUEST_UPDATE_LICENCE = 1015;
    public static final int REQUEST_UPDATE_EMPLOYEE = 1016;
    public static final int REQUEST_DELETE_INSURANCE = 1017;
    public static final int REQUEST_EDIT_INSURANCE = 1018;
    public static final int REQUEST_EDIT_CUSTOM_FIELD = 1019;
    private CardView cv_bio, cv_custom_field;
    /**
     * Local copies of the response's sections that addAllItemsToList renders; the add helpers may
     * replace a list with a new one that is also set into the response, after which both refer to
     * the same list object.
     */
    private ArrayList<ContractorOwnerResponse> ownersDataList = new ArrayList<>();
    private ArrayList<ContractorEmployeeResponse> employeeDataList = new ArrayList<>();
    private ArrayList<ContractorInsuranceResponse> insuranceDataList = new ArrayList<>();
    private ArrayList<ContractorAgreements> contractorAgreementsList = new ArrayList<>();
    private ArrayList<ContractorLicenceResponse> licenceDataList = new ArrayList<>();
    private RecyclerView rvAccountDetails;
    /**
     * Parallel lists read by the adapter: row k shows alltools[k] and types[k] tells its kind, 0
     * for a section title, 1 for a data item, 2 for an empty-section text and 3 for the "footer"
     * marker; both are cleared and refilled together so their lengths match.
     */
    private List<Serializable> alltools = new ArrayList<>();
    private List<Integer> types = new ArrayList<>();
    /**
     * Reference to this fragment, set in onCreate and public so other code can reach the instance
     * through a field.
     */
    public MainProfileFragment mainProfileFragment;
    private RecyclerView rvFieldworkerCustomField;
    private TextView textNoCustomField;

    /**
     * Records the instance in mainProfileFragment as soon as the fragment is created, before any
     * view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainProfileFragment = this;
    }

    /**
     * Builds the page: binds every view, sets up both lists, paints all cards from profileResponse
     * (loading it from the singleton if needed), wires the card clicks and hides the soft
     * keyboard.
     */
    @Deprecated
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate fragment layout
        View view = View.inflate(getActivity(), R.layout.mian_profile_fragment, null);
        // Outer scroll container; its listener below can pin the page to the top, and on old
        // platforms the lists ask it not to steal their touches.
        NestedScrollView scrollview = view.findViewById(R.id.scrollView);
        srl_main_profile = view.findViewById(R.id.srl_main_profile);
        // The spinner colour is resolved against sLastActivity, the application-wide last
        // activity, rather than this fragment's own context.
        srl_main_profile.setColorSchemeColors(ContextCompat.getColor(sLastActivity, R.color.colorPrimary));
        tvUsername = view.findViewById(R.id.tv_username);
        tvBusinessName = view.findViewById(R.id.tv_business_name);
        tvABN = view.findViewById(R.id.tv_ABN);
        tvACN = view.findViewById(R.id.tv_ACN);
        tvGST = view.findViewById(R.id.tv_GST);
        labelABN = view.findViewById(R.id.labelABN);
        labelACN = view.findViewById(R.id.labelACN);
        tv_vat = view.findViewById(R.id.tv_vat);
        tvGSTDate = view.findViewById(R.id.tv_GST_date);
        tv_vat_register = view.findViewById(R.id.tv_vat_register);
        tvAddress = view.findViewById(R.id.tv_address);
        tvTimezone = view.findViewById(R.id.tv_timezone);
        tvEmail = view.findViewById(R.id.tv_email);
        tvMobile = view.findViewById(R.id.tv_mobile);
        tvBankName = view.findViewById(R.id.tv_bank_name);
        tvBSB = view.findViewById(R.id.tv_BSB);
        tvAccountNumber = view.findViewById(R.id.tv_account_number);
        cv_bio = view.findViewById(R.id.cv_bio);
        customFieldLabel = view.findViewById(R.id.customFieldLabel);
        cv_custom_field = view.findViewById(R.id.cv_custom_field);
        textNoCustomField = view.findViewById(R.id.textNoCustomField);
        tv_bio = view.findViewById(R.id.tv_bio);
        rvAccountDetails = view.findViewById(R.id.main_profile_fragment_rvAccountDetails);
        rvFieldworkerCustomField = view.findViewById(R.id.rv_fieldworker_custom_field);
        // Writes "<app name> v<version name>(<version code>)" into the footer label.
        setAppVersion(view.findViewById(R.id.app_version));
        // Each RecyclerView needs its own layout manager instance, hence two managers; the wrapper
        // class tolerates index errors during layout.
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getActivity());
        rvAccountDetails.setLayoutManager(layoutManager);
        WrapContentLinearLayoutManager wrapContentLinearLayoutManager = new WrapContentLinearLayoutManager(getActivity());
        rvFieldworkerCustomField.setLayoutManager(wrapContentLinearLayoutManager);
        // With nested scrolling off, the lists don't scroll on their own and move with the outer
        // NestedScrollView, which shows them at full height.
        rvAccountDetails.setNestedScrollingEnabled(false);
        rvFieldworkerCustomField.setNestedScrollingEnabled(false);
        // The ABN and ACN captions come from the logged-in user; a failure here is printed and
        // does not stop the rest of the view setup.
        try {
            labelABN.setText(MainApplication.getLoginUser().getAbn_abbreviation());
            labelACN.setText(MainApplication.getLoginUser().getAcn_abbreviation());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Whenever ProfileActivity.shouldScroll is false, every scroll is snapped back to (0, 0),
        // so the host can lock the page at its top.
        scrollview.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(@NonNull NestedScrollView view, int i, int i1, int i2, int i3) {
                if (!ProfileActivity.shouldScroll)
                    view.scrollTo(0, 0);
            }
        });

        /* Below Lollipop, keep the scroll view from intercepting touches on the lists */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Returning false lets the list still handle the touch; the call only keeps the outer
            // scroll view from intercepting the gesture and hides the keyboard.
            rvAccountDetails.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    scrollview.requestDisallowInterceptTouchEvent(true);
                    Utils.hideMyKeyboard(v);

                    return false;
                }
            });

            rvFieldworkerCustomField.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    scrollview.requestDisallowInterceptTouchEvent(true);
                    Utils.hideMyKeyboard(v);

                    return false;
                }
            });
        }
        // A swipe starts a network reload through refresh() and updatedData.
        srl_main_profile.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // Both branches run the same six painters; they differ only in where the data comes from,
        // keeping a response that already has contractor info or else taking the singleton's,
        // which each painter checks for null.
        if (profileResponse != null && profileResponse.getContractorInfo() != null) {
            setBio();
            setAccountInfo();
            setContactInfo();
            setBankInfo();
            setInsuranceLicenceOwnerEmployee();
            setCustomerCustomField();
        } else {
            profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
            setBio();
            setAccountInfo();
            setContactInfo();
            setBankInfo();
            setInsuranceLicenceOwnerEmployee();
            setCustomerCustomField();
        }

        // The four cards share this fragment as their listener; onClick tells them apart by id.
        view.findViewById(R.id.cv_account).setOnClickListener(this);
        view.findViewById(R.id.cv_contacts).setOnClickListener(this);
        view.findViewById(R.id.cv_bank).setOnClickListener(this);
        view.findViewById(R.id.cv_bio).setOnClickListener(this);

        // Keeps the soft keyboard closed when the page opens; onResume repeats this on every
        // return.
        if (null != getActivity() && null != getActivity().getWindow())
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return view;
    }

    /**
     * Swipe-refresh entry point; it does nothing beyond updatedData, which also stops the spinner.
     */
    private void refresh() {
        updatedData();
    }

    /**
     * stop refresh
     */
    private void onLoadComplete() {
        srl_main_profile.setRefreshing(false);
    }

    /**
     * Version name 2.3.1 with code 45 gives "<app name> v2.3.1(45)"; any failure reading the
     * version is printed and leaves the label unchanged.
     */
    private void setAppVersion(TextView textView) {
        try {
            textView.setText(getString(R.string.app_name) + " v" + Utils.getAppVersionName() + "(" + Utils.getAppVersion() + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the profile from the server and repaints the page: the fetch runs on a new thread,
     * the painting on the UI thread of sLastActivity, and the login-user update on a third thread.
     */
    public void updatedData() {
        // Without a connection nothing is fetched and the spinner is stopped at once.
        if (isConnected) {
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Blocking fetch kept off the UI thread; if it throws, the error is
                            // reported to Crashlytics and the UI step below still runs with
                            // whatever the singleton already holds.
                            ProfileSignelton.INSTANCE.setProfileResponse(Utils.getProfileResponse());
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                        // The UI step needs sLastActivity to post to the main thread, so the
                        // repaint and onLoadComplete run only when it is set.
                        if (null != sLastActivity) {
                            sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Re-reads the singleton on the UI thread so the painters see
                                    // the response the worker thread just stored.
                                    profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
                                    setBio();
                                    setAccountInfo();
                                    setContactInfo();
                                    setBankInfo();
                                    setCustomerCustomField();

                                    // Completeness, avatar, the section lists and the cached login
                                    // user are refreshed only when the response carries a user
                                    // profile object; the other cards are painted in any case.
                                    if (profileResponse != null && profileResponse.getUserProfileObject() != null) {
                                        if (getActivity() != null && getActivity() instanceof ProfileActivity)
                                            ((ProfileActivity) getActivity()).RefreshCompleteness(profileResponse.getUserProfileObject().getProfileCompleteness());
                                        // Sends the new avatar to the host; this relies on the
                                        // host having been stored as refresh in onAttach.
                                        refresh.RefreshProfile(profileResponse.getUserProfileObject().getAvatar());
                                        setInsuranceLicenceOwnerEmployee();
                                        // Copies display name, avatar, rate and coordinates into
                                        // the logged-in user and saves it with User.UpdateProfile
                                        // on another thread, off the UI thread.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                getLoginUser().setUsername(profileResponse.getUserProfileObject().getDisplay_name());
                                                getLoginUser().setAvatar(profileResponse.getUserProfileObject().getAvatar());
                                                getLoginUser().setContractorRate(profileResponse.getUserProfileObject().getContractorRate());
                                                getLoginUser().setLat(profileResponse.getUserProfileObject().getLat());
                                                getLoginUser().setLon(profileResponse.getUserProfileObject().getLon());
                                                // The contractor status is copied when contractor
                                                // info exists; otherwise the user's status is set to
                                                // the app's "online" string.
                                                if (profileResponse.getContractorInfo() != null)
                                                    getLoginUser().setStatus(profileResponse.getContractorInfo().getStatus());
                                                else
                                                    getLoginUser().setStatus(sLastActivity.getString(R.string.online));
                                                User.UpdateProfile(getLoginUser());
                                            }
                                        }).start();
                                    }
                                    // Runs whether or not a profile arrived, so the spinner always
                                    // stops once this UI step is reached.
                                    onLoadComplete();
                                }
                            });
                        }
                    }
                }).start();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        } else
            srl_main_profile.setRefreshing(false);

    }

    /**
     * set address, time zone, emails and mobiles
     */
    private void setContactInfo() {
        // Builds the two-line address: unit "2", number "10", street "Main St", suburb "Carlton",
        // state "VIC", postcode "3053" gives "2 10 Main St\nCarlton VIC 3053"; a blank or null
        // unit drops the leading "2 ".
        try {
            if (profileResponse != null && profileResponse.getUserProfileObject() != null) {
                ProfileResponse.UserProfileObject userProfileObject = profileResponse.getUserProfileObject();
                String address;
                if (userProfileObject.getUnit_lot_number() != null && !userProfileObject.getUnit_lot_number().trim().equalsIgnoreCase("")) {
                    address = userProfileObject.getUnit_lot_number() + " " + userProfileObject.getStreet_number() + " " + userProfileObject.getStreet_address() + "\n" + userProfileObject.getSuburb() + " " + userProfileObject.getState() + " " + userProfileObject.getPostcode();
                } else {

                    address = userProfileObject.getStreet_number() + " " + userProfileObject.getStreet_address() + "\n" + userProfileObject.getSuburb() + " " + userProfileObject.getState() + " " + userProfileObject.getPostcode();
                }

                // Address, email and mobile come from the profile object, but the time zone is
                // read from the logged-in user.
                tvAddress.setText(address);
                tvTimezone.setText(MainApplication.getLoginUser().getUser_time_zone());
                // Emails and mobiles are shown one per line, built by getAllEmails and
                // getAllMobiles.
                tvEmail.setText(getAllEmails(userProfileObject));
                tvMobile.setText(getAllMobiles(userProfileObject));
            }
        } catch (Exception e) {
            // Any failure while painting the contact card is reported to Crashlytics and leaves
            // the remaining fields as they were.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    /**
     * set bank info
     */
    private void setBankInfo() {
        // Bank details are shown only when account name, BSB and account number are all non-null;
        // otherwise a grey "no bank account" placeholder replaces the name and the BSB and number
        // lines are hidden.
        try {
            if (profileResponse != null && profileResponse.getContractorInfo() != null && profileResponse.getContractorInfo().getAcount_name() != null && profileResponse.getContractorInfo().getBsb() != null && profileResponse.getContractorInfo().getAccount_number() != null) {
                tvBSB.setVisibility(View.VISIBLE);
                tvAccountNumber.setVisibility(View.VISIBLE);
                tvBankName.setText(profileResponse.getContractorInfo().getAcount_name());
                tvBankName.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_333));
                tvBSB.setText(profileResponse.getContractorInfo().getBsb());
                tvAccountNumber.setText(profileResponse.getContractorInfo().getAccount_number());
            } else {
                tvBankName.setText(getResources().getString(R.string.no_bank_account));
                tvBankName.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_ccc));
                // The placeholder font is loaded from assets through sLastActivity on each call;
                // setTextSize(16) sets 16 scaled pixels.
                Typeface face = Typeface.createFromAsset(MainApplication.sLastActivity.getAssets(), "fonts/Roboto-Regular.ttf");
                tvBankName.setTypeface(face);
                tvBankName.setTextSize(16);
                tvBSB.setVisibility(View.GONE);
                tvAccountNumber.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Shows the bio, with its HTML converted by Utils.fromHtml, only when it is non-blank;
     * otherwise only the text colour is set to light grey, leaving the text the view already
     * holds.
     */
    private void setBio() {
        if (profileResponse != null && profileResponse.getContractorInfo() != null && profileResponse.getContractorInfo().getAdditional_info() != null && !profileResponse.getContractorInfo().getAdditional_info().trim().equalsIgnoreCase(""))
            tv_bio.setText(Utils.fromHtml(profileResponse.getContractorInfo().getAdditional_info()));
        else
            tv_bio.setTextColor(Color.parseColor("#cccccc"));
    }

    /**
     * Paints the account card: the tax captions from the logged-in user's VAT name, and username,
     * business name, ABN, ACN, GST flag and GST date from the response.
     */
    private void setAccountInfo() {
        try {
            labelABN.setText(MainApplication.getLoginUser().getAbn_abbreviation());
            labelACN.setText(MainApplication.getLoginUser().getAcn_abbreviation());

            // A VAT name starting with "gst" in any case, such as "GST", uses the fixed GST
            // strings; any other, such as "VAT", is shown as is, with "VAT " plus the "date
            // registered" string as the date caption.
            if (MainApplication.getLoginUser().getVatName().toLowerCase().startsWith("gst")) {
                tv_vat.setText(getString(R.string.gst_goods_and_services_tax));
                tv_vat_register.setText(getString(R.string.gst_date_registered));
            } else {
                tv_vat.setText(MainApplication.getLoginUser().getVatName());
                tv_vat_register.setText(MainApplication.getLoginUser().getVatName() + " " + getString(R.string.date_registered));
            }
            // The guard checks only the user profile object; the contractor-info reads below sit
            // inside the surrounding try, so a failure there is reported to Crashlytics and the
            // fields after it stay unchanged.
            if (profileResponse != null && profileResponse.getUserProfileObject() != null) {
                tvUsername.setText(profileResponse.getUserProfileObject().getUsername());
                tvBusinessName.setText(profileResponse.getContractorInfo().getBusinessName());
                tvABN.setText(profileResponse.getContractorInfo().getAbn());
                tvACN.setText(profileResponse.getContractorInfo().getAcn());
                // GST is a boolean shown as the localized "yes" or "no" string.
                tvGST.setText((profileResponse.getContractorInfo().getGst()) ? sLastActivity.getString(R.string.yes) : sLastActivity.getString(R.string.no));
                if (profileResponse.getContractorInfo().getGst_data_regestered() != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(profileResponse.getContractorInfo().getGst_data_regestered());
                    String date = Utils.formatOrdinalIndicator(cal);
                    // A registration date whose year is 1970 is shown blank, as is a null date;
                    // any other date is formatted with an ordinal day by
                    // Utils.formatOrdinalIndicator.
                    date = (cal.get(Calendar.YEAR) == 1970) ? "" : date;
                    tvGSTDate.setText(date);

                } else
                    tvGSTDate.setText("");
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    /**
     * Refreshes the five local section lists from the response and rebuilds the adapter; a section
     * whose response list is null keeps its previous local contents.
     */
    private void setInsuranceLicenceOwnerEmployee() {
        try {


            if (profileResponse != null && profileResponse.getContractorOwner() != null) {
                ownersDataList.clear();
                ownersDataList.addAll(profileResponse.getContractorOwner());
            }
            // Employees are copied only when the response asks for the employee section in the
            // app, matching the check in addAllItemsToList.
            if (profileResponse != null && profileResponse.getShow_employee_section_in_app() && profileResponse.getContractorEmployee() != null) {
                employeeDataList.clear();
                employeeDataList.addAll(profileResponse.getContractorEmployee());
            }
            if (profileResponse != null && profileResponse.getContractorInsurance() != null) {
                insuranceDataList.clear();
                insuranceDataList.addAll(profileResponse.getContractorInsurance());
            }
            if (profileResponse != null && profileResponse.getContractorLicence() != null) {
                licenceDataList.clear();
                licenceDataList.addAll(profileResponse.getContractorLicence());
            }
            if (profileResponse != null && profileResponse.getContractorAgreements() != null) {
                contractorAgreementsList.clear();
                contractorAgreementsList.addAll(profileResponse.getContractorAgreements());
            }

            // The adapter is created before addAllItemsToList because that method ends by calling
            // adapter.notifyDataSetChanged.
            adapter = new MyAccountTabRecyclerViewAdapter(alltools, types);
            addAllItemsToList();
            rvAccountDetails.setAdapter(adapter);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    /**
     * 修改bio
     */
    private void changeBioDialog() {

        // Opens a dialog to edit the bio; saving sends it to the server on a worker thread and
        // updates the bio card and the response on success.
        try {


            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            View view = View.inflate(getActivity(), R.layout.dialog_change_bio, null);

            EditText ed_bio = view.findViewById(R.id.ed_bio);
            TextView tv_save = view.findViewById(R.id.tv_save);
            TextView tvCancel = view.findViewById(R.id.tv_cancel);
            ProgressBar pb_loading = view.findViewById(R.id.pb_loading);
            // The dialog is created first and given the inflated view afterwards, so its buttons
            // can capture the final dialog reference to dismiss it.
            final AlertDialog dialog = builder.create();

            dialog.setView(view);

            // Pre-fills the editor with the current bio, decoded from HTML, when one exists;
            // otherwise the field starts empty.
            if (profileResponse != null && profileResponse.getContractorInfo() != null && profileResponse.getContractorInfo().getAdditional_info() != null && !profileResponse.getContractorInfo().getAdditional_info().trim().equalsIgnoreCase(""))
                ed_bio.setText(Utils.fromHtml(profileResponse.getContractorInfo().getAdditional_info()));

            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.hideMyKeyboard(v);
                    dialog.dismiss();
                }
            });
            tv_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Save is disabled and greyed at once so repeated taps cannot send the request
                    // twice; the error and null-response paths turn it back on.
                    tv_save.setEnabled(false);
                    tv_save.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_d6));
                    // The text is read on the UI thread before the worker starts, and the worker
                    // then uses this fixed copy.
                    final String bio = ed_bio.getText().toString();
                    if (isConnected) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    MsgWrapper.showRingProgress(pb_loading, tv_save);
                                    // Blocking server call, kept off the UI thread; its result
                                    // type picks the branch below.
                                    final MsgTypeResponse msgTypeResponse = RequestWrapper.editBio(bio);
                                    if (msgTypeResponse != null) {
                                        // On error the message is shown, Save is re-enabled and
                                        // the dialog closes; on success the response and the card
                                        // are updated and the dialog closes; any other type leaves
                                        // the dialog as it is.
                                        switch (msgTypeResponse.getType()) {
                                            case error:
                                                sLastActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        tv_save.setEnabled(true);
                                                        tv_save.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
                                                        MsgWrapper.showSnackBar(v, msgTypeResponse.getMsg());
                                                        dialog.dismiss();
                                                    }
                                                });
                                                break;
                                            case success:
                                                // The stored bio is the request-decoded text, so the
                                                // response holds what the server received, while the
                                                // card shows the raw text typed.
                                                if (profileResponse != null && profileResponse.getContractorInfo() != null)
                                                    profileResponse.getContractorInfo().setAdditional_info(Utils.decodeRequestObjects(bio));
                                                sLastActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        MsgWrapper.showSnackBar(v, msgTypeResponse.getMsg());
                                                        tv_bio.setText(bio);
                                                        // The darker colour replaces the light grey that
                                                        // setBio uses for an empty bio.
                                                        tv_bio.setTextColor(Color.parseColor("#666666"));
                                                        dialog.dismiss();
                                                    }
                                                });
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        // A null response means no usable reply: Save is
                                        // re-enabled, the progress ring is removed and a generic
                                        // server-error message is shown.
                                        sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tv_save.setEnabled(true);
                                                tv_save.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
                                            }
                                        });
                                        MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                                        MsgWrapper.MsgWrongFromServer();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        }).start();
                    } else
                        MsgWrapper.MsgNoInternetConnection();
                    // The keyboard is hidden in both the online and offline paths.
                    Utils.hideMyKeyboard(v);
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Account, contact and bank open their edit screens through sLastActivity, so the result
     * reaches that activity first, and this fragment's onActivityResult runs when the activity
     * passes it on; bio opens an in-place dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cv_account:
                sLastActivity.startActivityForResult(new Intent(this.getActivity(), UpdateAccountActivity.class), REQUEST_UPDATE_ACCOUNT);
                break;
            case R.id.cv_contacts:
                sLastActivity.startActivityForResult(new Intent(this.getActivity(), UpdateContactActivity.class), REQUEST_UPDATE_CONTACT);
                break;
            case R.id.cv_bank:
                sLastActivity.startActivityForResult(new Intent(this.getActivity(), UpdateBankActivity.class), REQUEST_UPDATE_BANK);
                break;
            case R.id.cv_bio:
                changeBioDialog();
                break;
            default:
                break;
        }

    }

    /**
     * Applies a finished edit screen's outcome, then always reports completeness to the host and
     * rebuilds the section list; every branch that acts on a result reads data, so the edit screen
     * must return an Intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_UPDATE_ACCOUNT:
                // Result code 1 means saved; the account and contact branches re-read the
                // singleton, so they show whatever the edit screen stored there.
                if (resultCode == 1) {
                    String msg = data.getStringExtra("msg");
                    if (msg != null) Snackbar.make(rvAccountDetails, msg, Snackbar.LENGTH_SHORT).show();
                    profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
                    if (profileResponse.getContractorInfo() != null)
                        setAccountInfo();

                }
                break;
            case REQUEST_UPDATE_CONTACT:
                if (resultCode == 1) {
                    String msg = data.getStringExtra("msg");
                    if (msg != null) Snackbar.make(rvAccountDetails, msg, Snackbar.LENGTH_SHORT).show();
                    profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
                    if (profileResponse.getUserProfileObject() != null)
                        setContactInfo();
                }
                break;
            case REQUEST_UPDATE_OWNER:
                // For owners, licences and employees, result code 1 adds, 2 replaces and 3 deletes
                // the item carried in the extras.
                if (resultCode == 1) {
                    String msg = data.getStringExtra("msg");
                    if (msg != null) Snackbar.make(rvAccountDetails, msg, Snackbar.LENGTH_SHORT).show();
                    ContractorOwnerResponse owner = (ContractorOwnerResponse) data.getSerializableExtra("owner");
                    addOwner(owner);
                } else if (resultCode == 2) {
                    String msg = data.getStringExtra("msg");
                    if (msg != null) Snackbar.make(rvAccountDetails, msg, Snackbar.LENGTH_SHORT).show();
                    ContractorOwnerResponse owner = (ContractorOwnerResponse) data.getSerializableExtra("owner");
                    editOwner(owner);

                } else if (resultCode == 3) {
                    String msg = data.getStringExtra("msg");
                    if (msg != null) Snackbar.make(rvAccountDetails, msg, Snackbar.LENGTH_SHORT).show();
                    ContractorOwnerResponse owner = (ContractorOwnerResponse) data.getSerializableExtra("owner");
                    deleteOwner(owner);
                }
                break;
            case REQUEST_UPDATE_BANK:
                if (resultCode == 1) {
                    String msg = data.getStringExtra("msg");
                    if (msg != null) Snackbar.make(rvAccountDetails, msg, Snackbar.LENGTH_SHORT).show();
                    // The bank branch repaints from the current response without re-reading the
                    // singleton.
                    if (profileResponse != null && profileResponse.getContractorInfo() != null)
                        setBankInfo();
                }
                break;
            case REQUEST_UPDATE_INSURANCE:
                // Insurance uses different codes: RESULT_OK adds, REQUEST_EDIT_INSURANCE edits and
                // REQUEST_DELETE_INSURANCE deletes.
                if (resultCode == Activity.RESULT_OK) {
                    String msg = data.getStringExtra("msg");
                    if (msg != null) Snackbar.make(rvAccountDetails, msg, Snackbar.LENGTH_SHORT).show();
                    ContractorInsuranceResponse insuranceItem = (ContractorInsuranceResponse) data.getSerializableExtra("insurance");
                    addIncurance(insuranceItem);
                } else if (resultCode == REQUEST_EDIT_INSURANCE) {
                    String msg = data.getStringExtra("msg");
                    if (msg != null) Snackbar.make(rvAccountDetails, msg, Snackbar.LENGTH_SHORT).show();
                    // An insurance_id of -1, the default when the extra is absent, skips the edit;
                    // the edit itself matches by the returned item's own id.
                    int insuranceID = data.getIntExtra("insurance_id", -1);
                    if (insuranceID != -1) {
                        ContractorInsuranceResponse insuranceItem = (ContractorInsuranceResponse) data.getSerializableExtra("insurance");
                        editInsurance(insuranceItem);
                    }
                } else if (resultCode == REQUEST_DELETE_INSURANCE) {
                    String msg = data.getStringExtra("msg");
                    if (msg != null) Snackbar.make(rvAccountDetails, msg, Snackbar.LENGTH_SHORT).show();
                    int insuranceID = data.getIntExtra("insurance_id", -1);
                    if (insuranceID != -1)
                        deleteIncurance(insuranceID);
                }
                break;
            case REQUEST_UPDATE_LICENCE:
                if (resultCode == 1) {
                    String msg = data.getStringExtra("msg");
                    if (msg != null) Snackbar.make(rvAccountDetails, msg, Snackbar.LENGTH_SHORT).show();
                    ContractorLicenceResponse licenceItem = (ContractorLicenceResponse) data.getSerializableExtra("licenceObject");
                    addLicence(licenceItem);
                } else if (resultCode == 2) {
                    String msg = data.getStringExtra("msg");
                    if (msg != null) Snackbar.make(rvAccountDetails, msg, Snackbar.LENGTH_SHORT).show();
                    ContractorLicenceResponse licenceItem = (ContractorLicenceResponse) data.getSerializableExtra("licenceObject");
                    editLicence(licenceItem);

                } else if (resultCode == 3) {
                    String msg = data.getStringExtra("msg");
                    if (msg != null) Snackbar.make(rvAccountDetails, msg, Snackbar.LENGTH_SHORT).show();
                    ContractorLicenceResponse licenceItem = (ContractorLicenceResponse) data.getSerializableExtra("licenceObject");
                    deleteLicence(licenceItem);
                }
                break;
            case REQUEST_UPDATE_EMPLOYEE:
                if (resultCode == 1) {
                    String msg = data.getStringExtra("msg");
                    if (msg != null) Snackbar.make(rvAccountDetails, msg, Snackbar.LENGTH_SHORT).show();
                    ContractorEmployeeResponse employeeItem = (ContractorEmployeeResponse) data.getSerializableExtra("employee");
                    addEmployee(employeeItem);
                } else if (resultCode == 2) {
                    String msg = data.getStringExtra("msg");
                    if (msg != null) Snackbar.make(rvAccountDetails, msg, Snackbar.LENGTH_SHORT).show();
                    ContractorEmployeeResponse employeeItem = (ContractorEmployeeResponse) data.getSerializableExtra("employee");
                    editEmployee(employeeItem);
                } else if (resultCode == 3) {
                    String msg = data.getStringExtra("msg");
                    if (msg != null) Snackbar.make(rvAccountDetails, msg, Snackbar.LENGTH_SHORT).show();
                    ContractorEmployeeResponse emploeeItem = (ContractorEmployeeResponse) data.getSerializableExtra("employee");
                    deleteEmployee(emploeeItem);
                }
                break;
            case REQUEST_EDIT_CUSTOM_FIELD:
                if (resultCode == 1) {
                    String msg = data.getStringExtra("msg");
                    if (msg != null) Snackbar.make(rvAccountDetails, msg, Snackbar.LENGTH_SHORT).show();
                    // Custom fields are repainted from the current response only when it has a
                    // custom_fields list.
                    if (profileResponse.getCustom_fields() != null) setCustomerCustomField();
                }
                break;
            default:
                break;
        }
        // Runs after every request code, so completeness reaches the host even for results no
        // branch handled.
        if (profileResponse != null && profileResponse.getUserProfileObject() != null)
            refresh.RefreshCompleteness(profileResponse.getUserProfileObject().getProfileCompleteness());
        // Rebuilds alltools and types from the local lists just changed, so the list shows the
        // add, edit or delete.
        addAllItemsToList();
        if (adapter != null) adapter.notifyDataSetChanged();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Removes every insurance entry with the given id from both the local list and the response
     * list.
     */
    private void deleteIncurance(int insuranceID) {
        for (int i = 0; i < insuranceDataList.size(); i++)
            if (insuranceDataList.get(i).getId() == insuranceID) {
                insuranceDataList.remove(i);
            }
        if (profileResponse != null) {
            for (int i = 0; i < profileResponse.getContractorInsurance().size(); i++)
                if (profileResponse.getContractorInsurance().get(i).getId() == insuranceID) {
                    profileResponse.getContractorInsurance().remove(i);
                }
        }
    }

    /**
     * Puts the new insurance first in both lists; when the response had no list yet, a new one
     * holding the item becomes both the local and the response list.
     */
    private void addIncurance(ContractorInsuranceResponse insuranceItem) {
        if (profileResponse.getContractorInsurance() == null) {
            insuranceDataList = new ArrayList<>();
            insuranceDataList.add(insuranceItem);
            profileResponse.setContractorInsurance(insuranceDataList);
        } else {
            insuranceDataList.add(0, insuranceItem);
            profileResponse.getContractorInsurance().add(0, insuranceItem);
        }
    }

    /**
     * 获取该用户下的所有邮箱
     */
    private String getAllEmails(ProfileResponse.UserProfileObject userProfile) {
        StringBuilder allEmails = new StringBuilder();
        if (userProfile.getEmail1() != null && !userProfile.getEmail1().isEmpty()) {
            allEmails.append(userProfile.getEmail1());
        }
        if (userProfile.getEmail2() != null && !userProfile.getEmail2().equals("")) {
            allEmails.append("\n");
            allEmails.append(userProfile.getEmail2());
        }
        if (userProfile.getEmail3() != null && !userProfile.getEmail3().equals("")) {
            allEmails.append("\n");
            allEmails.append(userProfile.getEmail3());
        }

        return allEmails.toString();
    }

    /**
     * 获取该用户下的所有手机号
     */
    private String getAllMobiles(ProfileResponse.UserProfileObject userProfile) {
        // Same joining as getAllEmails, with each number first formatted for display by
        // Utils.fixViewMobilePhoneNumberString.
        StringBuilder allMobiles = new StringBuilder();
        if (userProfile.getMobile1() != null && !userProfile.getMobile1().isEmpty()) {
            allMobiles.append(Utils.fixViewMobilePhoneNumberString(userProfile.getMobile1()));
        }
        if (userProfile.getMobile2() != null && !userProfile.getMobile2().equals("")) {
            allMobiles.append("\n");
            allMobiles.append(Utils.fixViewMobilePhoneNumberString(userProfile.getMobile2()));
        }
        if (userProfile.getMobile3() != null && !userProfile.getMobile3().equals("")) {
            allMobiles.append("\n");
            allMobiles.append(Utils.fixViewMobilePhoneNumberString(userProfile.getMobile3()));
        }

        return allMobiles.toString();
    }


    /**
     * Add owners
     */
    private void addOwner(ContractorOwnerResponse owner) {
        // Reads the response's owner list without a null check on profileResponse, so a profile
        // must be loaded before an owner result arrives.
        if (profileResponse.getContractorOwner() == null) {
            ownersDataList = new ArrayList<>();
            ownersDataList.add(owner);
            profileResponse.setContractorOwner(ownersDataList);
        } else {
            ownersDataList.add(0, owner);
            profileResponse.getContractorOwner().add(0, owner);
        }

    }

    /**
     * Edit owners List
     */
    private void editOwner(ContractorOwnerResponse owner) {
        // Finds the owner by contractor owner id separately in each list, since the two may hold
        // it at different positions, then swaps the new object in at each position; when no id
        // matches, the index keeps its default of 0.
        int index = 0;
        for (int i = 0; i < ownersDataList.size(); i++) {
            if (ownersDataList.get(i).getContractor_owner_id() == owner.getContractor_owner_id()) {
                index = i;
                break;
            }
        }
        // Both replacements happen only when a profile is loaded; without one the local list is
        // left unchanged too.
        if (profileResponse != null) {
            int index1 = 0;
            for (int i = 0; i < profileResponse.getContractorOwner().size(); i++) {
                if (profileResponse.getContractorOwner().get(i).getContractor_owner_id() == owner.getContractor_owner_id()) {
                    index1 = i;
                    break;
                }
            }

            profileResponse.getContractorOwner().remove(index1);
            profileResponse.getContractorOwner().add(index1, owner);

            ownersDataList.remove(index);
            ownersDataList.add(index, owner);
        }

    }

    /**
     * delete owner
     */
    public void deleteOwner(ContractorOwnerResponse owner) {
        // Removes the owner from both lists by contractor owner id, each list at its own position;
        // when no id matches, the index keeps its default of 0.
        int index = 0;
        for (int i = 0; i < ownersDataList.size(); i++) {
            if (ownersDataList.get(i).getContractor_owner_id() == owner.getContractor_owner_id()) {
                index = i;
                break;
            }
        }
        if (profileResponse != null) {
            int index1 = 0;
            for (int i = 0; i < profileResponse.getContractorOwner().size(); i++) {
                if (profileResponse.getContractorOwner().get(i).getContractor_owner_id() == owner.getContractor_owner_id()) {
                    index1 = i;
                    break;
                }
            }
            profileResponse.getContractorOwner().remove(index1);
            ownersDataList.remove(index);
        }
    }

    /**
     * Same removal as deleteOwner, matching employees by employee id.
     */
    public void deleteEmployee(ContractorEmployeeResponse employee) {
        int index = 0;
        for (int i = 0; i < employeeDataList.size(); i++) {
            if (employeeDataList.get(i).getEmployeeId() == employee.getEmployeeId()) {
                index = i;
                break;
            }
        }
        if (profileResponse != null) {
            int index1 = 0;
            for (int i = 0; i < profileResponse.getContractorEmployee().size(); i++) {
                if (profileResponse.getContractorEmployee().get(i).getEmployeeId() == employee.getEmployeeId()) {
                    index1 = i;
                    break;
                }
            }
            profileResponse.getContractorEmployee().remove(index1);
            employeeDataList.remove(index);
        }

    }

    /**
     * DELETE LICENCE
     */
    private void deleteLicence(ContractorLicenceResponse licenceItem) {
        // Removes the licence from both lists by id, each at its own position; nothing changes
        // when no profile is loaded.
        int index = 0;
        for (int i = 0; i < licenceDataList.size(); i++) {
            if (licenceDataList.get(i).getId() == licenceItem.getId()) {
                index = i;
                break;
            }
        }

        if (profileResponse != null) {
            int index1 = 0;
            for (int i = 0; i < profileResponse.getContractorLicence().size(); i++) {
                if (profileResponse.getContractorLicence().get(i).getId() == licenceItem.getId()) {
                    index1 = i;
                    break;
                }

            }
            profileResponse.getContractorLicence().remove(index1);
            licenceDataList.remove(index);
        }
    }

    /**
     * Puts the new licence first in both lists; when the response had none, a new list holding it
     * becomes both the local and the response list.
     */
    private void addLicence(ContractorLicenceResponse licenceItem) {
        if (profileResponse.getContractorLicence() == null) {
            licenceDataList = new ArrayList<>();
            licenceDataList.add(licenceItem);
            profileResponse.setContractorLicence(licenceDataList);
        } else {
            licenceDataList.add(0, licenceItem);
            profileResponse.getContractorLicence().add(0, licenceItem);
        }
    }

    /**
     * Replaces the licence matched by id in both lists at its own position, keeping the item's
     * place in the section.
     */
    private void editLicence(ContractorLicenceResponse licenceItem) {
        int index = 0;
        for (int i = 0; i < licenceDataList.size(); i++) {
            if (licenceDataList.get(i).getId() == licenceItem.getId()) {
                index = i;
                break;
            }
        }

        if (profileResponse != null) {
            int index1 = 0;
            for (int i = 0; i < profileResponse.getContractorLicence().size(); i++) {
                if (profileResponse.getContractorLicence().get(i).getId() == licenceItem.getId()) {
                    index1 = i;
                    break;
                }
            }
            profileResponse.getContractorLicence().remove(index1);
            profileResponse.getContractorLicence().add(index1, licenceItem);
            licenceDataList.remove(index);
            licenceDataList.add(index, licenceItem);
        }
    }

    /**
     * Puts the new employee first in both lists, but only when a profile is loaded; a response
     * without an employee list gets a new one shared with the local list.
     */
    private void addEmployee(ContractorEmployeeResponse emploeeItem) {

        if (profileResponse != null) {
            if (profileResponse.getContractorEmployee() == null) {
                employeeDataList = new ArrayList<>();
                employeeDataList.add(emploeeItem);
                profileResponse.setContractorEmployee(employeeDataList);
            } else {
                employeeDataList.add(0, emploeeItem);
                profileResponse.getContractorEmployee().add(0, emploeeItem);
            }
        }
    }

    /**
     * Replaces the employee matched by employee id in both lists, keeping its position.
     */
    private void editEmployee(ContractorEmployeeResponse emploeeItem) {
        int index = 0;
        for (int i = 0; i < employeeDataList.size(); i++) {
            if (employeeDataList.get(i).getEmployeeId() == emploeeItem.getEmployeeId()) {
                index = i;
                break;
            }
        }

        if (profileResponse != null) {
            int index1 = 0;
            for (int i = 0; i < profileResponse.getContractorEmployee().size(); i++) {
                if (profileResponse.getContractorEmployee().get(i).getEmployeeId() == emploeeItem.getEmployeeId()) {
                    index1 = i;
                    break;
                }
            }
            profileResponse.getContractorEmployee().remove(index1);
            profileResponse.getContractorEmployee().add(index1, emploeeItem);
            employeeDataList.remove(index);
            employeeDataList.add(index, emploeeItem);
        }


    }

    /**
     * ****************************************
     * INSURANCE OPERATIONS
     * *****************************************
     */

    /**
     * edit insurance
     */
    private void editInsurance(ContractorInsuranceResponse insuranceItem) {
        // Replaces the insurance matched by id in both lists at the same positions, so its place
        // in the section does not change.
        int index = 0;
        for (int i = 0; i < insuranceDataList.size(); i++) {
            if (insuranceDataList.get(i).getId() == insuranceItem.getId()) {
                index = i;
                break;
            }
        }
        if (profileResponse != null) {
            int index1 = 0;
            for (int i = 0; i < profileResponse.getContractorInsurance().size(); i++) {
                if (profileResponse.getContractorInsurance().get(i).getId() == insuranceItem.getId()) {
                    index1 = i;
                    break;
                }
            }

            profileResponse.getContractorInsurance().remove(index1);
            profileResponse.getContractorInsurance().add(index1, insuranceItem);

            insuranceDataList.remove(index);
            insuranceDataList.add(index, insuranceItem);
        }
    }


    /**
     * Rebuild the flat list of section headers, items and footers shown by the adapter
     */
    private void addAllItemsToList() {
        // Each section adds a title row (type 0), then its items (type 1) or a "none" text (type
        // 2), then the "footer" marker (type 3); for two insurances and no licences the start is
        // [insurance title, ins1, ins2, "footer", licence title, no-licence text, "footer", ...]
        // with types [0,1,1,3,0,2,3,...].
        try {
            alltools.clear();
            types.clear();
            //Insurance
            alltools.add(getString(R.string.insurance));
            types.add(0);
            // The type 3 is added inside both branches and its "footer" string after them, so
            // alltools and types grow by the same count per section.
            if (insuranceDataList.size() > 0) {
                for (int i = 0; i < insuranceDataList.size(); i++) {
                    alltools.add(insuranceDataList.get(i));
                    types.add(1);
                }

                //ProfileFooter
                types.add(3);
            } else {
                alltools.add(getString(R.string.no_Insurance));
                types.add(2);
                //ProfileFooter
                types.add(3);

            }
            //footer
            alltools.add("footer");

            //licence
            alltools.add(getString(R.string.licence_registration));
            types.add(0);

            if (licenceDataList.size() > 0) {
                for (int i = 0; i < licenceDataList.size(); i++) {
                    alltools.add(licenceDataList.get(i));
                    types.add(1);
                }

                //ProfileFooter
                types.add(3);
            } else {
                alltools.add(getString(R.string.no_licence));
                types.add(2);
                //footer
                types.add(3);

            }
            //footer
            alltools.add("footer");


            //owners
            alltools.add(getString(R.string.owner));
            types.add(0);

            if (ownersDataList.size() > 0) {
                for (int i = 0; i < ownersDataList.size(); i++) {
                    alltools.add(ownersDataList.get(i));
                    types.add(1);
                }

                //ProfileFooter
                types.add(3);
            } else {
                alltools.add(getString(R.string.no_Owners));
                types.add(2);
                //ProfileFooter
                types.add(3);
            }
            //footer
            alltools.add("footer");

            //Employees
            if (profileResponse != null && profileResponse.getShow_employee_section_in_app()) {

                // The employee section, including its footer, appears only when the response asks
                // for it, so the rows after it move up when it is hidden.
                alltools.add(getString(R.string.employee));
                types.add(0);

                if (employeeDataList.size() > 0) {
                    for (int i = 0; i < employeeDataList.size(); i++) {
                        alltools.add(employeeDataList.get(i));
                        types.add(1);
                    }

                    //ProfileFooter
                    types.add(3);
                } else {
                    alltools.add(getString(R.string.no_Employees));
                    types.add(2);
                    //ProfileFooter
                    types.add(3);
                }
                alltools.add("footer");
            }

            //Agreements
            alltools.add(getString(R.string.agreements));
            types.add(0);
            if (contractorAgreementsList.size() > 0) {
                for (int i = 0; i < contractorAgreementsList.size(); i++) {
                    alltools.add(contractorAgreementsList.get(i));
                    types.add(1);
                }

                //ProfileFooter
                types.add(3);
            } else {
                alltools.add(getString(R.string.no_agreements));
                types.add(2);
                //ProfileFooter
                types.add(3);
            }
            //footer
            alltools.add("footer");

            // Needs adapter to exist; a failure anywhere in the rebuild is reported to Crashlytics
            // and leaves the lists partly filled.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    /**
     * Older attach callback; both overloads store the host as refresh when it implements
     * CallbackRefreshProfile, and on platforms that call both the result is the same.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity != null) {
            try {
                if (activity instanceof CallbackRefreshProfile)
                    refresh = (CallbackRefreshProfile) activity;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context != null) {
            try {
                if (context instanceof CallbackRefreshProfile)
                    refresh = (CallbackRefreshProfile) context;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        if (null != getActivity() && null != getActivity().getWindow())
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Reloads the response on every resume, including each return from an edit screen, but
        // rebuilds only the section list, not the cards.
        profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();

        setInsuranceLicenceOwnerEmployee();

    }


    /**
     * Shows the custom-field card only when the response says it has custom fields, listing the
     * company's fields in company order with the user's values merged in by attribute id.
     */
    private void setCustomerCustomField() {
        try {
            if (profileResponse != null && profileResponse.getHasCustomFields() != null && profileResponse.getHasCustomFields()) {
                customFieldLabel.setVisibility(View.VISIBLE);
                cv_custom_field.setVisibility(View.VISIBLE);
                try {
                    ArrayList<CustomerCustomField> customFieldsList = new ArrayList<>();
                    // The copy is shallow, so setting values below changes the company field
                    // objects the response itself holds; a company field without a matching user
                    // field keeps the values it already had.
                    ArrayList<CustomerCustomField> companyCustomFields = new ArrayList<>(profileResponse.getCompany_custom_fields());
                    for (int i = 0; i < companyCustomFields.size(); i++) {
                        ArrayList<CustomerCustomField> customFieldArrayList = new ArrayList<>(profileResponse.getCustom_fields());
                        for (int j = 0; j < customFieldArrayList.size(); j++) {
                            if (companyCustomFields.get(i).getAttribute_id() == customFieldArrayList.get(j).getAttribute_id()) {
                                companyCustomFields.get(i).setCustomerCustomFieldValues(customFieldArrayList.get(j).getCustomerCustomFieldValues());
                                break;
                            }
                        }
                        customFieldsList.add(companyCustomFields.get(i));
                    }
                    // The list is empty only when the company has no custom fields; then a
                    // text says so. Either way a tap on the card opens the editor.
                    if (!customFieldsList.isEmpty()) {
                        rvFieldworkerCustomField.setVisibility(View.VISIBLE);
                        textNoCustomField.setVisibility(View.GONE);
                        ProfileCustomerCustomFieldAdapter adapter = new ProfileCustomerCustomFieldAdapter(customFieldsList, getActivity(), true);
                        rvFieldworkerCustomField.setAdapter(adapter);
                    } else {
                        rvFieldworkerCustomField.setVisibility(View.GONE);
                        textNoCustomField.setVisibility(View.VISIBLE);
                    }

                    // The card opens the custom-field editor through sLastActivity with
                    // REQUEST_EDIT_CUSTOM_FIELD, handled in onActivityResult.
                    cv_custom_field.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), UpdateCustomFieldActivity.class);
                            sLastActivity.startActivityForResult(intent, REQUEST_EDIT_CUSTOM_FIELD);
                        }
                    });
                    // The list would keep a tap on its rows to itself: it is the card's.
                    rvFieldworkerCustomField.setOnTouchListener((v, event) -> cv_custom_field.onTouchEvent(event));
                } catch (Exception e) {
                    // A failure while merging or binding is only printed, leaving the card visible
                    // with its earlier contents.
                    e.printStackTrace();
                }
            } else {
                customFieldLabel.setVisibility(View.GONE);
                cv_custom_field.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * LinearLayoutManager that catches IndexOutOfBoundsException during child layout, which
     * RecyclerView can throw when adapter contents and layout state disagree, so that pass is
     * skipped instead of crashing.
     */
    private class WrapContentLinearLayoutManager extends LinearLayoutManager {
        private WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }


}
