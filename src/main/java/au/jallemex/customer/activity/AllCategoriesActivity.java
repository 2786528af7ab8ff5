/*
 * Shows the configured company's service categories to a customer. It also lets them change the
 * booking address, log in, create an account or open the fieldworker list from a navigation
 * drawer. onCreate wires the views and listeners, then getServicesCategories fetches categories on
 * a worker thread and stores company-wide settings in static fields and shared preferences. It
 * then fills the list, forwards to AllServicesActivity when there are at most two categories, or
 * shows an apologies panel. The address bar text is rebuilt from the shared static
 * CustomerUtils.newBooking. Background threads reach the UI through runOnUiThread, mostly on
 * MainApplication.sLastActivity, which onResume points at this activity.
 */
package au.jallemex.customer.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.CategoriesServicesResponse;
import au.jallemex.app.api.respone.customer.CustomerSignUpResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorServicesCategories;
import au.jallemex.app.interfaces.DialogAction;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.customer.adapter.CategoryListAdapter;
import au.jallemex.customer.dialog.ChangeAddressOptionsDialog;
import au.jallemex.customer.response.CompanyBusinessAddress;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;

import okhttp3.FormBody;

/**
 * Implements DialogAction so dialogs can call okLister, which closes this screen. The navigation
 * listener is registered for the drawer, but onNavigationItemSelected returns false for every
 * item.
 */
public class AllCategoriesActivity extends CustomerBaseActivity implements DialogAction, NavigationView.OnNavigationItemSelectedListener
{
    private Toolbar toolbar;
    private ActionBarDrawerToggle toggle;
    private RecyclerView rvCategoryList;
    private CategoryListAdapter categoryListAdapter;
    /**
     * Backing list handed to the adapter. Once loading succeeds it holds every category except the
     * first, which is renamed "all services" and passed to the adapter separately. It is cleared
     * and refilled only on the UI thread.
     */
    public ArrayList<ContractorServicesCategories> categoriesList = new ArrayList<>();
    private ViewGroup ll_loading, ll_apologies;
    private ViewGroup ll_address;
    private ProgressBar pb_progress;
    private ShimmerFrameLayout shimmer_view_container;
    private TextView tv_view_area, tv_apologies_msg, tv_leave_request;
    private DrawerLayout drawer;
    private NavigationView navigationView;
    private TextView tv_address_bar;
    /**
     * Read from the "isAddEdit" extra, with 0 when absent. A value of 2 disables tapping the
     * address bar. The value is also passed on to ChangeAddressOptionsDialog and
     * AllServicesActivity.
     */
    public int isAddEdit;
    /**
     * Read from the "isBrowseService" extra. It picks which apologies message is shown, and while
     * true setAddressBarLoad shows the "current location" text instead of the booking address.
     * setAddressBar sets it back to false, so it only lasts until the first address rebuild.
     */
    public boolean isBrowseService;
    /**
     * Request code for the profile screen opened from the apologies panel. onActivityResult here
     * does not handle it and leaves it to the superclass.
     */
    public static int REQUEST_CUSTOMER_PERSONAL_PROFILE_ACTIVITY = 3000;
    /**
     * Request code for account creation. onActivityResult only acts on it when the result code is
     * 1 and the data carries a serialized CustomerSignUpResponse.
     */
    private final int REQUEST_CREATE_ACCOUNT = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_categories);
        CustomerUtils.setHardwareAcceleratedON(getWindow());
        // Both extras fall back to defaults (0 and false) when the launching intent did not set
        // them.
        if (getIntent() != null)
        {
            isAddEdit = getIntent().getIntExtra("isAddEdit", 0);
            isBrowseService = getIntent().getBooleanExtra("isBrowseService", false);
        }
        toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        rvCategoryList = (RecyclerView) findViewById(R.id.rv_category_list);
        ll_loading = findViewById(R.id.ll_loading);
        ll_apologies = findViewById(R.id.ll_apologies);
        tv_apologies_msg = findViewById(R.id.tv_apologies_msg);
        tv_view_area = findViewById(R.id.tv_view_area);
        tv_leave_request = findViewById(R.id.tv_leave_request);
        // Hidden from the start. apologiesDialog later gives it a click listener but does not
        // change its visibility.
        tv_leave_request.setVisibility(View.GONE);
        tv_address_bar = findViewById(R.id.tv_address_bar);
        shimmer_view_container = findViewById(R.id.shimmer_view_container);
        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        ll_address = findViewById(R.id.ll_address);
        pb_progress = findViewById(R.id.pb_progress);
        // Starts with the empty list and a blank placeholder category so the RecyclerView has an
        // adapter before data arrives. getServicesCategories replaces it with a new adapter once
        // categories load.
        categoryListAdapter = new CategoryListAdapter(categoriesList, new ContractorServicesCategories(), this);
        rvCategoryList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rvCategoryList.setAdapter(categoryListAdapter);
        if (navigationView != null)
        {
            navigationView.setNavigationItemSelectedListener(this);
        }
        // Ties the drawer to the toolbar's navigation icon. The toolbar navigation click listener
        // below only receives taps while the drawer indicator is disabled, which onResume does for
        // account customers, so the icon then acts as back.
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.open, R.string.close);
        toggle.setToolbarNavigationClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        // syncState makes the toolbar icon match the drawer's current open or closed state.
        if (drawer != null)
        {
            drawer.addDrawerListener(toggle);
            toggle.syncState();
            navigationView.setVisibility(View.VISIBLE);
        }
        // The first header view of the navigation drawer holds the login, create-account and
        // fieldworkers buttons.
        View navigationIView = navigationView.getHeaderView(0);
        TextView btn_login = navigationIView.findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button is disabled before the activity starts so a quick second tap cannot
                // launch a second copy. CustomerUtils.enableClick is then called on the same
                // button.
                btn_login.setEnabled(false);
                // Uses MainApplication.sLastActivity as the context, which onResume sets to this
                // activity while it is in front.
                Intent intent = new Intent(MainApplication.sLastActivity, LoginActivity.class);
                startActivity(intent);
                CustomerUtils.enableClick(btn_login);
            }
        });
        TextView btn_create_account = navigationIView.findViewById(R.id.btn_create_account);
        btn_create_account.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                btn_create_account.setEnabled(false);
                Intent intent = new Intent(AllCategoriesActivity.this, CreateAccountActivity.class);
                // Prefills the sign-up form from the shared booking, replacing each null field
                // with an empty string so none of these extras is null.
                intent.putExtra("firstName", CustomerUtils.newBooking.getFirstName()!= null ? CustomerUtils.newBooking.getFirstName() : "");
                intent.putExtra("lastName", CustomerUtils.newBooking.getLastName() != null ? CustomerUtils.newBooking.getLastName() : "");
                intent.putExtra("mobile", CustomerUtils.newBooking.getMobile1()  != null ? CustomerUtils.newBooking.getMobile1() : "");
                intent.putExtra("email", CustomerUtils.newBooking.getEmail1() != null ? CustomerUtils.newBooking.getEmail1() : "");
                // Tags where the sign-up started. The result comes back through onActivityResult
                // under REQUEST_CREATE_ACCOUNT.
                intent.putExtra("SignUpLocation", "AllServices");
                startActivityForResult(intent, REQUEST_CREATE_ACCOUNT);
                CustomerUtils.enableClick(btn_create_account);
            }
        });
        TextView btn_fieldworkers = navigationIView.findViewById(R.id.btn_fieldworkers);
        btn_fieldworkers.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(AllCategoriesActivity.this, FieldworkersListActivity.class);
                startActivity(intent);
            }
        });
        // A long press shows the address tooltip. getServicesCategories also triggers it
        // programmatically once. Returning false reports the long press as not consumed.
        tv_address_bar.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                toolTipAddress();
                return false;
            }
        });
        // Only isAddEdit == 2 locks the address bar. Every other value, including the default 0,
        // leaves it tappable.
        if (isAddEdit == 2)
        {
            tv_address_bar.setEnabled(false);
        } else
        {
            tv_address_bar.setEnabled(true);
        }
        tv_address_bar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // With no services in the booking yet, location selection opens at once.
                    // Otherwise resetAddressDialog first asks for confirmation, because changing
                    // the address there resets the booking.
                    if (CustomerUtils.newBookingServicesList == null || CustomerUtils.newBookingServicesList.isEmpty())
                    {
                        showSelectLocationDialog();
                    } else
                    {
                        resetAddressDialog();
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        // Categories are fetched only when MainApplication.isConnected is true. When offline only
        // the message is shown, and nothing in this class retries the fetch later.
        if (MainApplication.isConnected)
        {
            getServicesCategories();
        } else
        {
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * When the category list is showing (apologies panel gone), asks for confirmation before
     * resetting the booking. When the apologies panel is visible, it skips the confirmation and
     * opens the address options dialog directly.
     */
    private void resetAddressDialog()
    {
        if(ll_apologies.getVisibility() == View.GONE)
        {
            // The address bar is disabled while the dialog is built, then passed to
            // CustomerUtils.enableClick after the dialog is shown.
            tv_address_bar.setEnabled(false);
            final Dialog dialog = new Dialog(AllCategoriesActivity.this);
            // Touches outside do not close the dialog, so the customer must choose Yes or No.
            dialog.setCanceledOnTouchOutside(false);
            if (dialog.getWindow() != null)
            {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setContentView(R.layout.general_confirm_dialog);
            TextView Title = dialog.findViewById(R.id.Title);
            TextView subTitle = dialog.findViewById(R.id.subTitle);
            TextView Yes = dialog.findViewById(R.id.Yes);
            TextView No = dialog.findViewById(R.id.No);
            subTitle.setText(getResources().getString(R.string.change_postcode));
            Title.setVisibility(View.VISIBLE);
            Yes.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The booking is reset before location selection starts, so the location flow
                    // and the later setAddressBar call work on the cleared booking.
                    CustomerUtils.resetBooking();
                    showSelectLocationDialog();
                    dialog.dismiss();
                }
            });
            No.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                }
            });
            // Shows the dialog only if it is not already visible.
            if (!dialog.isShowing())
                dialog.show();
            CustomerUtils.enableClick(tv_address_bar);
        }
        else
        {
            showChooseLocationDialog();
        }
    }

    /**
     * Runs RequestWrapper.getCompanyBusinessAddressCustomerGuest on a new thread, with the
     * progress bar shown before it and hidden after it on the UI thread. The returned business
     * type decides the flow. No response or no type, or "mobile", goes to showChooseLocationDialog
     * with the mobile flag set true. "fixed" goes to CustomerSelectBusinessAddressActivity with
     * the flag false. Any other value asks the customer in a dialog.
     */
    private void showSelectLocationDialog()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        pb_progress.setVisibility(View.VISIBLE);
                    }
                });
                CompanyBusinessAddress companyBusinessAddress = RequestWrapper.getCompanyBusinessAddressCustomerGuest();
                // A missing response or a missing business type is handled exactly like a "mobile"
                // business.
                if (companyBusinessAddress == null || companyBusinessAddress.getBusiness_type() == null)
                {
                    CustomerUtils.newBooking.setMobileOrFixedSelected(true);
                    showChooseLocationDialog();
                } else
                {
                    // The comparison ignores case, so "Mobile" and "MOBILE" take this branch too.
                    if (companyBusinessAddress.getBusiness_type().equalsIgnoreCase("mobile"))
                    {
                        CustomerUtils.newBooking.setMobileOrFixedSelected(true);
                        showChooseLocationDialog();
                    } else if (companyBusinessAddress.getBusiness_type().equalsIgnoreCase("fixed"))
                    {
                        CustomerUtils.newBooking.setMobileOrFixedSelected(false);
                        Intent intent = new Intent(AllCategoriesActivity.this, CustomerSelectBusinessAddressActivity.class);
                        startActivity(intent);
                    } else
                    {
                        // For any business type other than mobile or fixed, the customer picks
                        // between the work location and their own location.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                android.app.AlertDialog.Builder mDialogBuilder = new android.app.AlertDialog.Builder(AllCategoriesActivity.this);
                                final View mDialogView = View.inflate(AllCategoriesActivity.this, R.layout.dialog_with_never_ask_me_again_and_vertical_btns, null);
                                final TextView tvTitle = mDialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvTitle);
                                final TextView tvMsg = mDialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvMsg);
                                final TextView btnYes = mDialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnYes);
                                final TextView btnNo = mDialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnNo);
                                final TextView btnKeep = mDialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_keep);
                                final android.app.AlertDialog alertDialog = mDialogBuilder.create();
                                alertDialog.setView(mDialogView);
                                // The dialog can be cancelled, which closes it without changing
                                // the booking's mobile or fixed flag.
                                alertDialog.setCancelable(true);
                                tvTitle.setText(R.string.select_location_title);
                                tvMsg.setText(R.string.select_location_msg_customer);
                                btnYes.setText(R.string.work_location_customer);
                                btnNo.setText(R.string.my_location);
                                btnKeep.setText(getString(R.string.keep_current));
                                // "Keep current" is offered only when the booking already has a
                                // property address selected. Choosing it keeps that address and
                                // marks the booking as mobile.
                                if(CustomerUtils.newBooking.isSelectPropertyAddress())
                                {
                                    btnKeep.setVisibility(View.VISIBLE);
                                    btnKeep.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            CustomerUtils.newBooking.setMobileOrFixedSelected(true);
                                            alertDialog.dismiss();
                                        }
                                    });
                                }
                                // "Work location" marks the booking as fixed and opens business
                                // address selection, the same as a "fixed" business.
                                btnYes.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        CustomerUtils.newBooking.setMobileOrFixedSelected(false);
                                        Intent intent = new Intent(AllCategoriesActivity.this, CustomerSelectBusinessAddressActivity.class);
                                        startActivity(intent);
                                        alertDialog.dismiss();
                                    }
                                });
                                // "My location" marks the booking as mobile and opens the address
                                // options dialog, the same as a "mobile" business.
                                btnNo.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        CustomerUtils.newBooking.setMobileOrFixedSelected(true);
                                        showChooseLocationDialog();
                                        alertDialog.dismiss();
                                    }
                                });
                                alertDialog.show();
                            }
                        });
                    }
                }
                // Queued after any dialog work, so the progress bar hides once the branch above
                // has run or queued its UI.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        pb_progress.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    /**
     * Opens ChangeAddressOptionsDialog for the current isAddEdit mode. Only the onSuccess(int)
     * callback does anything: it refreshes the address bar and ignores its int argument. onFailed
     * and the no-argument onSuccess do nothing. Exceptions while creating or showing the dialog
     * are logged to Crashlytics.
     */
    private void showChooseLocationDialog()
    {
        try
        {
            ChangeAddressOptionsDialog dialog = ChangeAddressOptionsDialog.newInstance(AllCategoriesActivity.this, isAddEdit, new GeneralCallback()
            {
                @Override
                public void onSuccess(int isRequestAddressChanged)
                {
                    setAddressBar();
                }

                @Override
                public void onFailed() {

                }

                @Override
                public void onSuccess() {

                }
            });
            dialog.show(getSupportFragmentManager(), "ChangeAddressOptionsDialog");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    /**
     * Loads categories and company settings in the background, then updates the UI through
     * sLastActivity. Any exception inside the worker is caught and logged to Crashlytics, and the
     * screen stays in whatever state it had reached.
     */
    public void getServicesCategories()
    {
        // The address tooltip appears once per install: while the preference is false, a long
        // click is posted to the address bar and the flag is saved as true. Posting lets the view
        // finish layout before toolTipAddress measures its position.
        if(!CustomerSharedPreferenceConstant.getSharedPreferenceTooltipAddress(MainApplication.getContext()))
        {
            tv_address_bar.post(new Runnable() {
                @Override
                public void run() {
                    tv_address_bar.performLongClick();
                }
            });
            CustomerSharedPreferenceConstant.setSharedPreferenceTooltipAddress(MainApplication.getContext(), true);
        }
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                CategoriesServicesResponse contractorServicesCategoriesResponse;
                try
                {
                    // Switches to the loading state: apologies panel and list hidden, shimmer
                    // running. If starting the shimmer throws, the shimmer falls back to its
                    // default settings.
                    if (MainApplication.sLastActivity != null)
                    {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    ll_apologies.setVisibility(View.GONE);
                                    ll_loading.setVisibility(View.VISIBLE);
                                    rvCategoryList.setVisibility(View.GONE);
                                    shimmer_view_container.startShimmerAnimation();
                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    shimmer_view_container.useDefaults();
                                }
                            }
                        });
                    }
                    // The request form carries the company id from Constants plus fixed "os" and
                    // "s3" fields.
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    String companyId = Constants.COMPANY_ID;
                    formBuilder.add("company_id", companyId);
                    formBuilder.add("os", "android").add("s3", "1");
                    contractorServicesCategoriesResponse = RequestWrapper.getServicesCategories(formBuilder, false);
                    // An error-typed response shows the apologies panel and stops. The null check
                    // inside this condition keeps it from failing on a missing response, which is
                    // handled next.
                    if (contractorServicesCategoriesResponse != null && contractorServicesCategoriesResponse.getType() != null && contractorServicesCategoriesResponse.getType() == Utils.MessageType.error)
                    {
                        apologiesDialog();
                        return;
                    }
                    // No response at all shows a server error dialog that cannot be cancelled. Its
                    // only button calls okLister, which finishes the activity.
                    if (contractorServicesCategoriesResponse == null)
                    {
                        if (MainApplication.sLastActivity != null)
                        {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(MainApplication.sLastActivity);
                                        alertDialog.setTitle(MainApplication.sLastActivity.getString(R.string.Error));
                                        alertDialog.setMessage(MainApplication.sLastActivity.getString(R.string.Server_error));
                                        alertDialog.setPositiveButton(MainApplication.sLastActivity.getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                okLister();
                                            }
                                        });
                                        alertDialog.setCancelable(false);
                                        alertDialog.create().show();
                                    } catch (Exception e)
                                    {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });
                        }
                        return;
                    }
                    // From here the response is treated as valid. getCurrency() and
                    // getDate_format() are dereferenced directly, so any exception from this block
                    // ends in the outer catch with the loading shimmer still showing.
                    final String currency_symbol = contractorServicesCategoriesResponse.getCurrency_symbol();
                    final String currency_acronym = contractorServicesCategoriesResponse.getCurrency().getCurrency_acronym();
                    final String vatName = contractorServicesCategoriesResponse.getVatName();
                    final double vatValue = contractorServicesCategoriesResponse.getVatValue();
                    final String publicAPIKey = contractorServicesCategoriesResponse.getPublicAPIKey();
                    final String google_maps_api_key_for_mobile = contractorServicesCategoriesResponse.getGoogle_maps_api_key_for_mobile();
                    final String apiLoginId = contractorServicesCategoriesResponse.getApiLoginId();
                    final String payment_gateway = contractorServicesCategoriesResponse.getPayment_gateway();
                    final int gateway_payment_id = contractorServicesCategoriesResponse.getGateway_payment_id();
                    final String date_format = contractorServicesCategoriesResponse.getDate_format().getDate_format();
                    final String time_format = contractorServicesCategoriesResponse.getDate_format().getTime_format();
                    final String paymentMethodsMessage = contractorServicesCategoriesResponse.getPaymentMethodsMessage();
                    final double first_time_offer = contractorServicesCategoriesResponse.getFirst_time_offer();
                    final boolean show_property_type = contractorServicesCategoriesResponse.isShow_property_type();
                    final boolean upload_image_forms = contractorServicesCategoriesResponse.isUpload_image_forms();
                    final boolean uploadImageMandatory = contractorServicesCategoriesResponse.isUploadImageMandatory();
                    final boolean include_tax = contractorServicesCategoriesResponse.isInclude_tax();
                    final boolean view_payment_form = contractorServicesCategoriesResponse.isView_payment_form();
                    final int isPromoCodeEnable = contractorServicesCategoriesResponse.getIsPromoCodeEnable();
                    final int isFirstTimeOfferEnable = contractorServicesCategoriesResponse.getIsFirstTimeOfferEnable();
                    final boolean newServiceViewDisplayType = contractorServicesCategoriesResponse.isNewServiceViewDisplayType();
                    final boolean showSearchIconInServiceList = contractorServicesCategoriesResponse.isShowSearchIconInServiceList();
                    final boolean show_free_parking = contractorServicesCategoriesResponse.isShow_free_parking();
                    final String address_label = contractorServicesCategoriesResponse.getAddress_label();
                    final String second_address_label = contractorServicesCategoriesResponse.getSecond_address_label();
                    final boolean enable_second_address = contractorServicesCategoriesResponse.isEnable_second_address();
                    final String third_address_label = contractorServicesCategoriesResponse.getThird_address_label();
                    final boolean enable_third_address = contractorServicesCategoriesResponse.isEnable_third_address();
                    final boolean multiple_bookings = contractorServicesCategoriesResponse.isMultiple_bookings();
                    final boolean at_least_one_property_required = contractorServicesCategoriesResponse.isAt_least_one_property_required();
                    final boolean show_customer_forms = contractorServicesCategoriesResponse.isShow_customer_forms();
                    final String upload_text_note = contractorServicesCategoriesResponse.getUpload_text_note();
                    final String s3_files_path = contractorServicesCategoriesResponse.getAttachments_path();
                    // Each attachment path overwrites its static default only when the response
                    // value is non-null and non-empty. Otherwise the previous value stays.
                    if (s3_files_path != null && !contractorServicesCategoriesResponse.getAttachments_path().equalsIgnoreCase(""))
                        RequestWrapper.FILES_SERVER_PATH = contractorServicesCategoriesResponse.getAttachments_path();
                    if (contractorServicesCategoriesResponse.getImage_attachment() != null && !contractorServicesCategoriesResponse.getImage_attachment().equalsIgnoreCase(""))
                        Constants.IMAGE_ATTACHMENT = contractorServicesCategoriesResponse.getImage_attachment();
                    if (contractorServicesCategoriesResponse.getCompany_image_attachment() != null && !contractorServicesCategoriesResponse.getCompany_image_attachment().equalsIgnoreCase(""))
                        Constants.COMPANY_IMAGE_ATTACHMENT = contractorServicesCategoriesResponse.getCompany_image_attachment();
                    if (contractorServicesCategoriesResponse.getAudio_attachment() != null && !contractorServicesCategoriesResponse.getAudio_attachment().equalsIgnoreCase(""))
                        Constants.AUDIO_ATTACHMENT = contractorServicesCategoriesResponse.getAudio_attachment();
                    if (contractorServicesCategoriesResponse.getFiles_attachment() != null && !contractorServicesCategoriesResponse.getFiles_attachment().equalsIgnoreCase(""))
                        Constants.FILES_ATTACHMENT = contractorServicesCategoriesResponse.getFiles_attachment();
                    if (contractorServicesCategoriesResponse.getUser_attachment() != null && !contractorServicesCategoriesResponse.getUser_attachment().equalsIgnoreCase(""))
                        Constants.USER_ATTACHMENT = contractorServicesCategoriesResponse.getUser_attachment();
                    if (contractorServicesCategoriesResponse.getCustomers_pic_attachment() != null && !contractorServicesCategoriesResponse.getCustomers_pic_attachment().equalsIgnoreCase(""))
                        Constants.CUSTOMERS_PIC_ATTACHMENT = contractorServicesCategoriesResponse.getCustomers_pic_attachment();
                    // Persists the attachment paths that were just set, using sLastActivity as the
                    // context.
                    CustomerSharedPreferenceConstant.setSharedPreferenceAttachmentPaths(MainApplication.sLastActivity);
                    // Company feature flags and address labels are saved on every successful load,
                    // whatever the login state.
                    CustomerSharedPreferenceConstant.setSharedPreferenceCompanyFlags(MainApplication.sLastActivity, show_property_type, upload_image_forms, uploadImageMandatory, newServiceViewDisplayType, showSearchIconInServiceList, include_tax, view_payment_form, show_free_parking, address_label, second_address_label, enable_second_address, third_address_label, enable_third_address, multiple_bookings, at_least_one_property_required, show_customer_forms, upload_text_note);
                    // Currency, tax, payment, date settings and the default time zone are applied
                    // only while the CustomerLoginAsBooking preference is false.
                    if (!CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsBooking(MainApplication.sLastActivity))
                    {
                        final String time_zone = contractorServicesCategoriesResponse.getDate_format().getTime_zone();
                        // An empty time zone leaves the app's default time zone unchanged, but the
                        // empty value is still saved with the other settings below.
                        if (!time_zone.equalsIgnoreCase(""))
                        {
                            MainApplication.setDefaultTimeZoneFromUser(time_zone);
                        }
                        CustomerSharedPreferenceConstant.setSharedPreferenceCompanySetting(MainApplication.sLastActivity, currency_symbol, currency_acronym, vatName, (float) vatValue, (float) first_time_offer, publicAPIKey, apiLoginId, payment_gateway, gateway_payment_id, date_format, time_format, time_zone, paymentMethodsMessage, isPromoCodeEnable, isFirstTimeOfferEnable, google_maps_api_key_for_mobile);
                    }
                    // A category list that is present but empty shows the apologies panel. A null
                    // list falls through to the next checks.
                    if (contractorServicesCategoriesResponse.getCategories() != null && contractorServicesCategoriesResponse.getCategories().isEmpty())
                    {
                        apologiesDialog();
                        return;
                    }
                    // With only a few categories, go straight to the services list
                    if (contractorServicesCategoriesResponse.getCategories() != null && contractorServicesCategoriesResponse.getCategories().size() <= 2)
                    {
                        // The first category is renamed "all services" and moved to the end of the
                        // list. For [A, B], A is renamed, removed and appended, giving [B, A], so
                        // selectedCategoryID is B's id. For [A], the list stays [A] with A
                        // renamed.
                        ContractorServicesCategories contractorServicesCategories = contractorServicesCategoriesResponse.getCategories().get(0);
                        contractorServicesCategories.setCategory_name(getString(R.string.all_services));
                        contractorServicesCategoriesResponse.getCategories().remove(0);
                        contractorServicesCategoriesResponse.getCategories().add(contractorServicesCategories);
                        Intent intent = new Intent(AllCategoriesActivity.this, AllServicesActivity.class);
                        intent.putExtra("isBrowseService", isBrowseService);
                        intent.putExtra("isAddEdit", isAddEdit);
                        intent.putExtra("categoryList", contractorServicesCategoriesResponse.getCategories());
                        intent.putExtra("selectedCategoryID", contractorServicesCategoriesResponse.getCategories().get(0).getCategory_id());
                        intent.putExtra("selectedPosition", 0);
                        startActivity(intent);
                        // Plays the slide animation and finishes, so back from AllServicesActivity
                        // does not return to this screen.
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                        finish();
                    } else
                    {
                        // More than two categories: the list is filled on the UI thread.
                        MainApplication.sLastActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    setAddressBar();
                                    rvCategoryList.setVisibility(View.VISIBLE);
                                    // The first category becomes the adapter's separate "all
                                    // services" entry. It is renamed in place and then removed
                                    // from categoriesList so it is not shown twice. For [A, B, C],
                                    // the entry is A and the list shows [B, C].
                                    ContractorServicesCategories contractorServicesCategories = contractorServicesCategoriesResponse.getCategories().get(0);
                                    contractorServicesCategories.setCategory_name(getString(R.string.all_services));
                                    categoriesList.clear();
                                    categoriesList.addAll(contractorServicesCategoriesResponse.getCategories());
                                    categoriesList.remove(0);
                                    // A new adapter replaces the placeholder one created in
                                    // onCreate.
                                    categoryListAdapter = new CategoryListAdapter(categoriesList, contractorServicesCategories, AllCategoriesActivity.this);
                                    rvCategoryList.setAdapter(categoryListAdapter);
                                    ll_loading.setVisibility(View.GONE);
                                    ll_apologies.setVisibility(View.GONE);
                                    shimmer_view_container.useDefaults();
                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        });
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }).start();
    }

    /**
     * Replaces the loading and list views with the apologies panel. The message and the action
     * link depend on the login state and the saved postcode. A guest gets the operational-areas
     * page built from RequestWrapper.FILE_PATH. An account customer with a saved postcode gets an
     * edit-profile link. An account customer without one gets the operational-areas page built
     * from RequestWrapper.FULL_PATH.
     */
    private void apologiesDialog()
    {
        AllCategoriesActivity.this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    ll_apologies.setVisibility(View.VISIBLE);
                    ll_loading.setVisibility(View.GONE);
                    rvCategoryList.setVisibility(View.GONE);
                    shimmer_view_container.useDefaults();
                    // Customers not logged in as an account get the operational-areas message and
                    // link.
                    if (!CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(MainApplication.getContext()))
                    {
                        if (isBrowseService)
                        {
                            // When browsing services the "your location" message is used. This
                            // runs before the setAddressBar call below, which clears
                            // isBrowseService.
                            tv_apologies_msg.setText(R.string.apologies_msg_you_location);
                        } else
                        {
                            tv_apologies_msg.setText(R.string.apologies_msg);
                        }
                        tv_view_area.setText(R.string.view_area_small);
                        tv_view_area.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if (MainApplication.isConnected)
                                {
                                    Intent intent = new Intent(AllCategoriesActivity.this, ViewAreasAndRequestActivity.class);
                                    // The booking is reset before the operational-areas page
                                    // opens.
                                    intent.putExtra("url", RequestWrapper.FILE_PATH + "settings/operational-areas?company_id=" + Constants.COMPANY_ID);
                                    intent.putExtra("fromContractor", false);
                                    CustomerUtils.resetBooking();
                                    startActivity(intent);
                                } else
                                    MsgWrapper.MsgNoInternetConnection();
                            }
                        });
                    } else
                    {
                        // Reads the saved current postcode from the CUSTOMER_ADDRESS preferences,
                        // using an empty string when it is absent.
                        SharedPreferences sharedPreferences_Address = MainApplication.getContext().getSharedPreferences("CUSTOMER_ADDRESS", Context.MODE_PRIVATE);
                        String PostCode = sharedPreferences_Address.getString("current_address_postcode", "");
                        // A postcode made only of spaces counts as missing, so the else branch
                        // handles it.
                        if (PostCode.trim().length() > 0)
                        {
                            tv_apologies_msg.setText(R.string.apologies_msg_personal);
                            tv_view_area.setText(R.string.apologies_edit_profile_small);
                            tv_view_area.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    if (MainApplication.isConnected)
                                    {
                                        Intent intent = new Intent(AllCategoriesActivity.this, CustomerPersonalBusinessProfileActivity.class);
                                        startActivityForResult(intent, REQUEST_CUSTOMER_PERSONAL_PROFILE_ACTIVITY);
                                    } else
                                        MsgWrapper.MsgNoInternetConnection();
                                    // okLister runs after either branch, so the activity finishes
                                    // even when only the no-connection message was shown.
                                    okLister();
                                }
                            });
                        } else
                        {
                            if (isBrowseService)
                            {
                                tv_apologies_msg.setText(R.string.apologies_msg_you_location);
                            } else
                            {
                                tv_apologies_msg.setText(R.string.apologies_msg);
                            }
                            tv_view_area.setText(R.string.view_area_small);
                            tv_view_area.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    if (MainApplication.isConnected)
                                    {
                                        Intent intent = new Intent(AllCategoriesActivity.this, ViewAreasAndRequestActivity.class);
                                        intent.putExtra("url", RequestWrapper.FULL_PATH + "settings/operational-areas?company_id=" + Constants.COMPANY_ID);
                                        intent.putExtra("fromContractor", false);
                                        CustomerUtils.resetBooking();
                                        startActivity(intent);
                                    } else
                                        MsgWrapper.MsgNoInternetConnection();
                                }
                            });
                        }
                    }
                    // Opens ViewAreasAndRequestActivity without a "url" extra, after resetting the
                    // booking. The view stays hidden since onCreate.
                    tv_leave_request.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (MainApplication.isConnected)
                            {
                                Intent intent = new Intent(AllCategoriesActivity.this, ViewAreasAndRequestActivity.class);
                                CustomerUtils.resetBooking();
                                startActivity(intent);
                            } else
                                MsgWrapper.MsgNoInternetConnection();
                        }
                    });
                    // Refreshes the address text under the panel. This also sets isBrowseService
                    // to false.
                    setAddressBar();
                } catch (Exception e)
                {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * Joins the booking's unit, street number, street name, state and postcode in that order,
     * skipping any part that is null or blank. The unit is followed by ", " and the other parts by
     * a space. For unit "4", number "10", name "S", state "T", postcode "P", the text is "4, 10 S
     * T P ". That text is passed through CustomerUtils.decodeRequestObjects before display.
     */
    public void setAddressBar()
    {
        try
        {
            StringBuilder address = new StringBuilder();
            if(CustomerUtils.newBooking.getBookingUnitNumber() != null && !CustomerUtils.newBooking.getBookingUnitNumber().trim().equalsIgnoreCase(""))
            {
                address.append(CustomerUtils.newBooking.getBookingUnitNumber());
                address.append(", ");
            }
            if(CustomerUtils.newBooking.getBookingStreetNumber() != null && !CustomerUtils.newBooking.getBookingStreetNumber().trim().equalsIgnoreCase(""))
            {
                address.append(CustomerUtils.newBooking.getBookingStreetNumber());
                address.append(" ");
            }
            if(CustomerUtils.newBooking.getBookingStreetName() != null && !CustomerUtils.newBooking.getBookingStreetName().trim().equalsIgnoreCase(""))
            {
                address.append(CustomerUtils.newBooking.getBookingStreetName());
                address.append(" ");
            }
            if(CustomerUtils.newBooking.getBookingState() != null && !CustomerUtils.newBooking.getBookingState().trim().equalsIgnoreCase(""))
            {
                address.append(CustomerUtils.newBooking.getBookingState());
                address.append(" ");
            }
            if(CustomerUtils.newBooking.getBookingPostCode() != null && !CustomerUtils.newBooking.getBookingPostCode().trim().equalsIgnoreCase(""))
            {
                address.append(CustomerUtils.newBooking.getBookingPostCode());
                address.append(" ");
            }
            // Both checks test the same thing. A blank result shows the "current location" string
            // instead.
            if(address.toString().trim().isEmpty() || address.toString().trim().equalsIgnoreCase(""))
            {
                tv_address_bar.setText(R.string.current_location);
            }
            else
            {
                tv_address_bar.setText(CustomerUtils.decodeRequestObjects(address.toString()));
            }
            // Reached only when no exception occurred. After this the "current location" override
            // in setAddressBarLoad no longer applies.
            isBrowseService = false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Called on every resume. While isBrowseService is still true it shows the "current location"
     * text. Otherwise it rebuilds the address from the booking.
     */
    public void setAddressBarLoad()
    {
        try {
            if (isBrowseService)
                tv_address_bar.setText(R.string.current_location);
            else
                setAddressBar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes the activity. It is called by the server-error dialog and by the edit-profile link
     * in the apologies panel.
     */
    @Override
    public void okLister()
    {
        finish();
    }

    /**
     * Shows the address tooltip as a focusable popup at the top-left edge of the address row. It
     * uses x from Utils.locateView(ll_address) and y = 0. If that lookup returns null, the popup
     * is built but never shown.
     */
    @SuppressLint("InflateParams")
    public void toolTipAddress()
    {
        try
        {
            LayoutInflater layoutInflater = (LayoutInflater) MainApplication.sLastActivity.getLayoutInflater();
            final View customView = layoutInflater.inflate(R.layout.customer_tool_tip_popup_address, (ViewGroup) findViewById(R.id.rl_tool_tip_popup_address));
            TextView tv_ok = customView.findViewById(R.id.tv_ok);
            final PopupWindow popUp = new PopupWindow(customView, RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            popUp.setContentView(customView);
            popUp.setFocusable(true);
            // Every ACTION_DOWN the popup receives dismisses it and is consumed. All other touch
            // actions are passed through.
            popUp.setTouchInterceptor(new View.OnTouchListener()
            {
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        popUp.dismiss();
                        return true;
                    }
                    return false;
                }
            });

            Rect locateView = Utils.locateView(ll_address);
            if (locateView != null)
            {
                popUp.showAtLocation(ll_address, Gravity.TOP | Gravity.START, locateView.left, 0);
            }
            tv_ok.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    popUp.dismiss();
                }
            });
        } catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // Acts only on a finished account creation reporting result code 1. Missing data or a
        // missing result inside it throws, and the exception is logged rather than crashing.
        if(requestCode == REQUEST_CREATE_ACCOUNT && resultCode == 1)
        {
            try {
                CustomerSignUpResponse customerSignUpResponse = (CustomerSignUpResponse) data.getSerializableExtra("customerSignUpResponse");
                if (customerSignUpResponse != null) {
                    // The drawer that held the create-account button is closed before the greeting
                    // appears.
                    if (drawer != null)
                        drawer.closeDrawers();
                    showSuccessMessage(customerSignUpResponse.getResult().getFirstName());
                }
            }
            catch (Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }

        }
        // The superclass always receives the result, including the codes this method ignores.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reuses the general confirm dialog with No hidden and a single centred "ok" button. The title
     * joins the hi string, a space, first_name, a comma and the lowercased success string, with no
     * space after the comma. For first_name "X", that gives hi + " X," + the lowercased text.
     */
    public void showSuccessMessage(String first_name)
    {
        try
        {
            final Dialog dialog = new Dialog(AllCategoriesActivity.this);
            if (dialog.getWindow() != null)
            {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setContentView(R.layout.general_confirm_dialog);
            TextView Title = dialog.findViewById(R.id.Title);
            TextView subTitle = dialog.findViewById(R.id.subTitle);
            TextView Yes = dialog.findViewById(R.id.Yes);
            TextView No = dialog.findViewById(R.id.No);
            LinearLayout ll_buttons = dialog.findViewById(R.id.ll_buttons);
            No.setVisibility(View.GONE);
            ll_buttons.setGravity(Gravity.CENTER);
            Yes.setText(getResources().getString(R.string.ok_got_it));
            subTitle.setText(getResources().getString(R.string.to_make_your_first_booking));
            Title.setVisibility(View.VISIBLE);
            Title.setText(getResources().getString(R.string.hi) + " " + first_name + "," + getResources().getString(R.string.your_account_was_created_successfully_).toLowerCase());
            Yes.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                }
            });
            if (!dialog.isShowing())
                dialog.show();
        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Back first closes an open drawer and only leaves the screen when the drawer is already
     * closed. The toolbar back arrow also routes here.
     */
    @Override
    public void onBackPressed()
    {
        try
        {
            if (drawer.isDrawerOpen(navigationView))
            {
                drawer.closeDrawers();
            } else
            {
                super.onBackPressed();
            }
        } catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Pointing sLastActivity at this activity lets the worker-thread callbacks post their UI
     * updates to it.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        MainApplication.sLastActivity = this;
        setAddressBarLoad();
        try
        {
            // Account customers get a locked drawer and a back arrow, which the toolbar navigation
            // listener from onCreate turns into onBackPressed. Other customers get an unlocked
            // drawer with the standard drawer icon.
            if (CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(AllCategoriesActivity.this))
            {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                toggle.setDrawerIndicatorEnabled(false);
                toggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
                toggle.syncState();
            } else
            {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                toggle.setDrawerIndicatorEnabled(true);
                toggle.syncState();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns false for every item and takes no action.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item)
    {
        return false;
    }
}
