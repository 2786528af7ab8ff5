/*
 * Shows a form where a customer files a complaint about the booking passed in the launching
 * intent: a type picked from a spinner loaded from the server, a required comment and optional
 * photos. onCreate reads the booking and access token, loads company contact details from the
 * CUSTOMER_SETTING preferences, wires the views and starts a background fetch of complaint types,
 * whose result afterBackgroundRequestCustomerComplaintType applies on the UI thread. Photos come
 * back from CustomerAddImageBookingDetails through onActivityResult and collect in imgList. On
 * submit they go to the uploader first, then the complaint is posted on a worker thread. While
 * posting, the isAdding flag blocks back navigation, and the activity finishes with RESULT_OK, a
 * message and an isEmpty flag.
 */
package au.jallemex.customer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import au.jallemex.app.Utils.ImageBookingDetailsUtils;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.CustomerComplaintTypeResponse;
import au.jallemex.app.api.respone.profile.MsgProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Image;
import au.jallemex.app.dialog.General_dialog;
import au.jallemex.app.entities.ImageRequestObjectBookingDetails;
import au.jallemex.app.twilio.ClientActivity;
import au.jallemex.customer.activity.uploadphoto.CustomerAddImageBookingDetails;
import au.jallemex.customer.adapter.InstructionsImagesBookingDetailsAdapter;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.FormBody;

public class CustomerAddComplaint extends CustomerBaseActivity {
    /**
     * Holds the most recent server message from a submit; being static, it is shared by every
     * instance and outlives this one.
     */
    public static String message = "";
    public static String type = "";
    /**
     * Company phone and email read from preferences in onCreate; the phone is used both for the
     * call link text and as the number dialled or passed to the calling screen.
     */
    String CompanyEmail, CompanyMobile;
    InstructionsImagesBookingDetailsAdapter ComplaintImagesAdapter;
    String access_token;
    Booking booking;
    Button btn_try_again;
    String company_logo;
    String company_name;
    /**
     * Server id of the chosen complaint type, posted as complaint_type_id; set to -1 when the
     * spinner is back on its prompt entry.
     */
    int complaintTypeId;
    int customerId;
    ImageView img_error_icon;
    boolean is_use_twilio_account;
    TextView llBack;
    LinearLayout llRoot;
    LinearLayout ll_error;
    Toolbar myToolbar;
    ProgressBar pb_complaint_type;
    ProgressBar pb_submit;
    public String required;
    RelativeLayout rlAddImages;
    RecyclerView rvComplaintImages;
    ScrollView scrollView;
    Spinner sp_complaint_type;
    TextInputLayout til_comment;
    TelephonyManager tm;
    TextView tvEditComment;
    TextView tvSubmit;
    TextView tv_call_number;
    TextView tv_email, tv_error_complaint_type;
    TextView tv_error_description;
    TextView tv_error_msg;
    TextView txtTitle;
    int visit_id;
    private final int REQUEST_CAMERA = 0;
    String selectedType = "";
    /**
     * Complaint types from the server, in spinner order but shifted by one, because spinner
     * position 0 is the prompt.
     */
    List<CustomerComplaintTypeResponse.CustomerComplaintType> customerComplaintTypesArr = new ArrayList<>();
    /**
     * Image rows shown in the horizontal preview list, newest first; kept apart from imgList,
     * which holds the raw objects passed to the uploader.
     */
    List<Image> complaintImages = new ArrayList<>();
    public ArrayList<ImageRequestObjectBookingDetails> imgList = new ArrayList<>();
    /**
     * True while saveComplaints is posting; the back arrow and the system back button both check
     * it and show a wait message instead of leaving.
     */
    private boolean isAdding = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_add_complaint);
        tvEditComment = findViewById(R.id.et_comment);
        llRoot = findViewById(R.id.llroot);
        myToolbar = findViewById(R.id.my_toolbar);
        txtTitle = findViewById(R.id.txtTitle);
        llBack = findViewById(R.id.ta_back);
        tvSubmit = findViewById(R.id.tv_submit);
        rlAddImages = findViewById(R.id.rl_add_images);
        sp_complaint_type = findViewById(R.id.sp_complaint_type);
        rvComplaintImages = findViewById(R.id.rv_complaint_images);
        til_comment = findViewById(R.id.til_comment);
        tv_error_complaint_type = findViewById(R.id.tv_error_complaint_type);
        tv_call_number = findViewById(R.id.tv_call_number);
        tv_email = findViewById(R.id.tv_email);
        ll_error = findViewById(R.id.ll_error);
        scrollView = findViewById(R.id.scrollView);
        img_error_icon = findViewById(R.id.img_error_icon);
        tv_error_msg = findViewById(R.id.tv_error_msg);
        tv_error_description = findViewById(R.id.tv_error_description);
        btn_try_again = findViewById(R.id.btn_try_again);
        pb_complaint_type = findViewById(R.id.pb_complaint_type);
        pb_submit = findViewById(R.id.pb_submit);
        if (getIntent() != null) {
            try {
                // The caller is expected to supply a booking extra, because the customer id is
                // read from it right after this block.
                booking = getIntent().getParcelableExtra("booking");
                access_token = getIntent().getStringExtra("access_token");
                visit_id = getIntent().getIntExtra("visit_id", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The customer id comes from the booking rather than from preferences, and the same id is
        // sent with the type request and the complaint form.
        customerId = booking.getCustomer().getId();
        setSupportActionBar(myToolbar);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        CustomerUtils.setHardwareAcceleratedON(getWindow());
        TelephonyManager tm2 = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A horizontal strip of thumbnails; auto-measure lets the RecyclerView size itself to its
        // content inside the ScrollView.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(CustomerAddComplaint.this, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean isAutoMeasureEnabled() {
                return true;
            }
        };
        rvComplaintImages.setLayoutManager(linearLayoutManager);
        // Nested scrolling is turned off so the outer ScrollView alone handles vertical drags over
        // the strip.
        rvComplaintImages.setNestedScrollingEnabled(false);
        rvComplaintImages.setHasFixedSize(false);
        // imgList is an instance field, so this starts each new screen with an empty upload list
        // before any photos return.
        imgList.clear();
        SharedPreferences sharedPreferences = getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        CompanyMobile = sharedPreferences.getString("mobile1updated", "");
        CompanyEmail = sharedPreferences.getString("company_email", "");
        company_logo = sharedPreferences.getString("company_LOGO", "");
        company_name = sharedPreferences.getString("company_name", "");
        is_use_twilio_account = sharedPreferences.getBoolean("use_twilio_account", false);
        // Two spaces separate the prompt from the phone number, which is why the colour span below
        // starts at prompt length plus 2.
        Spannable wordtoSpan = new SpannableString(getString(R.string.for_urgent_issues_please_call) + "  " + CompanyMobile);
        // Colours only the number: with a 30-character prompt and a 10-digit number, the span runs
        // from index 32 to 42. The flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
        wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#15aeef")), getString(R.string.for_urgent_issues_please_call).length() + 2, wordtoSpan.length(), 33);
        tv_call_number.setText(wordtoSpan);
        tv_call_number.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent;
                try {
                    // Two call paths: an in-app call through ClientActivity when the company uses
                    // the calling account, otherwise the system dialer.
                    if (CustomerAddComplaint.this.is_use_twilio_account) {
                        if (MainApplication.isConnected) {
                            // Runtime permissions only exist from API 23, so older devices open
                            // the calling screen without a microphone check.
                            if (Build.VERSION.SDK_INT < 23) {
                                intent = new Intent(MainApplication.sLastActivity, ClientActivity.class);
                                intent.putExtra("call_place", 3);
                                intent.putExtra("phoneNumber", CompanyMobile);
                                intent.putExtra("customer_Name", company_name);
                                intent.putExtra("customer_avatar", company_logo);
                                intent.putExtra("item_id", 0);
                                intent.putExtra("item_type", "complaint");
                                CustomerAddComplaint.this.startActivity(intent);
                            } else {
                                // On API 23 and later, the in-app call needs RECORD_AUDIO. Without
                                // it a permission request is made, and onRequestPermissionsResult
                                // finishes the call if access is granted.
                                if (CheckAndRequestPermission.hasPermissions(CustomerAddComplaint.this, new String[]{"android.permission.RECORD_AUDIO"})) {
                                    intent = new Intent(MainApplication.sLastActivity, ClientActivity.class);
                                    intent.putExtra("call_place", 3);
                                    intent.putExtra("phoneNumber", CompanyMobile);
                                    intent.putExtra("customer_Name", company_name);
                                    intent.putExtra("customer_avatar", company_logo);
                                    intent.putExtra("item_id", 0);
                                    intent.putExtra("item_type", "complaint");
                                    CustomerAddComplaint.this.startActivity(intent);
                                } else {
                                    CheckAndRequestPermission.requestCallAndMicPermission(CustomerAddComplaint.this);
                                }
                            }
                        } else {
                            // The in-app call needs a connection; when offline this dialog is
                            // shown instead.
                            MsgWrapper.showCallToCompanyFromCustomerDialog(CustomerAddComplaint.this);
                        }
                    } else if (tm2 == null) {
                    } else {
                        // A phone type of 0 is TelephonyManager.PHONE_TYPE_NONE, a device with no
                        // telephony radio, so dialling is refused with a message.
                        if (tm2.getPhoneType() == 0) {
                            MsgWrapper.MsgDeviceNotSupportCall();
                        } else {
                            // ACTION_DIAL only opens the dialer with the number filled in, so no
                            // call permission is needed on this path.
                            startActivity(new Intent("android.intent.action.DIAL", Uri.parse("tel:" + CompanyMobile)));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        Spannable wordtoSpanAfter = new SpannableString(getString(R.string.you_can_also_email_us_on) + "  " + CompanyEmail);
        // Same layout as the phone text: the email is coloured from prompt length plus the two
        // spaces up to the end.
        wordtoSpanAfter.setSpan(new ForegroundColorSpan(Color.parseColor("#15aeef")), getString(R.string.you_can_also_email_us_on).length() + 2, wordtoSpanAfter.length(), 33);
        tv_email.setText(wordtoSpanAfter);
        tv_email.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        llBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Leaving during a submit is blocked so the worker thread does not finish against
                // a closed screen.
                if (CustomerAddComplaint.this.isAdding) {
                    Snackbar.make(llRoot, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_LONG).show();
                } else {
                    CustomerAddComplaint.this.onBackPressed();
                }
            }
        });
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // requiredField shows the inline errors; both checks must pass and the device must
                // be online before anything is sent.
                if (CustomerAddComplaint.this.requiredField()) {
                    if (MainApplication.isConnected) {
                        // Photo upload is started before the complaint post, using the images
                        // gathered so far in imgList.
                        CustomerAddComplaint.this.saveImages(CustomerAddComplaint.this.imgList);
                        CustomerAddComplaint.this.saveComplaints();
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            }
        });
        // Complaint types load only when online; otherwise the error panel replaces the form, and
        // its try-again button repeats this load.
        if (MainApplication.isConnected) {
            pb_complaint_type.setVisibility(View.VISIBLE);
            getCustomerComplaintType(customerId);
        } else {
            showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null), getString(R.string.Server_error), getString(R.string.try_again_later));
        }
        rlAddImages.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabled at once to stop a double tap from opening the photo screen twice.
                rlAddImages.setEnabled(false);
                if (MainApplication.isConnected) {
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        // The photo screen receives the stored access_code, not the access_token
                        // from the intent, under the accessToken extra.
                        String access_code = getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE).getString("access_code", "");
                        Intent intent = new Intent(CustomerAddComplaint.this, CustomerAddImageBookingDetails.class);
                        intent.putExtra("booking_id", booking.getId());
                        intent.putExtra("isFirst", true);
                        intent.putExtra("accessToken", access_code);
                        intent.putExtra("customer_id", booking.getCustomer().getId());
                        intent.putExtra("isComplaint", true);
                        intent.putExtra("booking", (Parcelable) booking);
                        // Request code 0 is the one onActivityResult checks for returned images.
                        CustomerAddComplaint.this.startActivityForResult(intent, 0);
                    } else {
                        MsgWrapper.MsgDeviceNotSupportCamera();
                    }
                    // The button is handed to CustomerUtils.enableClick whether or not the camera
                    // screen opened.
                    CustomerUtils.enableClick(rlAddImages);
                    return;
                }
                // When offline the button is re-enabled right away, because nothing was launched.
                rlAddImages.setEnabled(true);
                MsgWrapper.MsgNoInternetConnection();
            }
        });
        tvEditComment.addTextChangedListener(new GenericTextWatcher(tvEditComment));
        // Submit starts disabled; the spinner listener and the comment watcher enable it only when
        // a real type is chosen and the comment is non-empty.
        tvSubmit.setEnabled(false);
    }

    /**
     * Posts the complaint on a new thread. Success sets RESULT_OK with the server message and
     * isEmpty false, then finishes. An error response shows the message in a dialog and keeps the
     * form open.
     */
    public void saveComplaints() {
        new Thread(new Runnable() {
            public void run() {
                // Set inside the thread, so a back press landing between the thread start and this
                // line is not blocked.
                isAdding = true;
                try {
                    MsgWrapper.showRingProgress(pb_submit, tvSubmit);
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("complaint_type_id", complaintTypeId + "");
                    formBuilder.add("comment", tvEditComment.getText().toString());
                    formBuilder.add("booking_id", booking.getId() + "");
                    // access_token is the one from the launching intent, unlike the image upload,
                    // which uses the stored access_code.
                    formBuilder.add("access_token", access_token);
                    formBuilder.add("customer_id", customerId + "");
                    formBuilder.add("os", "android");
                    formBuilder.add("s3", "1");
                    // A null response falls through with no message; only the reset after the
                    // switch runs.
                    MsgProfileResponse addCmplntRes = RequestWrapper.addComplaintByCustomer(formBuilder.build());
                    if (addCmplntRes != null) {
                        switch (addCmplntRes.getType()) {
                            case success:
                                isAdding = false;
                                MsgWrapper.dismissRingProgress(pb_submit, tvSubmit);
                                message = "" + addCmplntRes.getMsg();
                                Intent intent = new Intent();
                                intent.putExtra("messages", message);
                                intent.putExtra("isEmpty", false);
                                // -1 is Activity.RESULT_OK; isEmpty false tells the caller a
                                // complaint was actually filed, as opposed to the no-types exit.
                                setResult(-1, intent);
                                // Set before finish so the closing transition uses the slide
                                // animations.
                                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                finish();
                                break;
                            case error:
                                isAdding = false;
                                MsgWrapper.dismissRingProgress(pb_submit, tvSubmit);
                                message = "" + addCmplntRes.getMsg();
                                MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.Error), message);
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    isAdding = false;
                    MsgWrapper.dismissRingProgress(pb_submit, tvSubmit);
                    e.printStackTrace();
                }
                // Runs on every path, including after success and after the catch, so the flag and
                // spinner never stay stuck in the busy state.
                isAdding = false;
                MsgWrapper.dismissRingProgress(pb_submit, tvSubmit);
            }
        }).start();
    }

    /**
     * Shows the result in a General_dialog flagged as an add-complaint success, posted to the UI
     * thread so it can be called from a worker thread.
     */
    public void showSuccessMessage(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isAddComplaint", true);
                    bundle.putBoolean("isSuccess", true);
                    bundle.putString("message", msg);
                    General_dialog itemPricingDiag = new General_dialog();
                    itemPricingDiag.setArguments(bundle);
                    itemPricingDiag.show(CustomerAddComplaint.this.getSupportFragmentManager(), "checkout");
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * Fetches complaint types off the main thread and hands the result, which may be null, to
     * afterBackgroundRequestCustomerComplaintType. A thrown exception is only logged, so the
     * progress bar stays visible in that case.
     */
    public void getCustomerComplaintType(final int customer_id) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    CustomerComplaintTypeResponse customerComplaintType = RequestWrapper.getCustomerComplaintType(access_token, customer_id);
                    CustomerAddComplaint.this.afterBackgroundRequestCustomerComplaintType(customerComplaintType);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Applies the type response on the UI thread. A null response shows the error panel, an empty
     * list ends the screen, and anything else fills the spinner.
     */
    public void afterBackgroundRequestCustomerComplaintType(final CustomerComplaintTypeResponse customerComplaintType) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    pb_complaint_type.setVisibility(View.GONE);
                    if (customerComplaintType != null) {
                        customerComplaintTypesArr = customerComplaintType.getComplaintTypes();
                        ArrayList<String> choice = new ArrayList<>();
                        // The prompt goes first, so spinner position n maps to
                        // customerComplaintTypesArr index n - 1.
                        choice.add(getString(R.string.select));
                        if (customerComplaintTypesArr == null || customerComplaintTypesArr.isEmpty()) {
                            // With no complaint types available, the screen closes at once with
                            // RESULT_OK and isEmpty true, so the caller can tell that nothing was
                            // filed and why.
                            Intent intent = new Intent();
                            intent.putExtra("messages", "");
                            intent.putExtra("isEmpty", true);
                            CustomerAddComplaint.this.setResult(-1, intent);
                            CustomerAddComplaint.this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            CustomerAddComplaint.this.finish();

                        } else {
                            for (int i = 0; i < customerComplaintTypesArr.size(); i++) {
                                choice.add(customerComplaintTypesArr.get(i).getName());
                            }
                            // A placeholder until the spinner listener replaces it with the entry
                            // actually at the selected position.
                            selectedType = getString(R.string.select_type);
                            setSpinnerData(choice);
                        }
                    } else {
                        showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null), CustomerAddComplaint.this.getString(R.string.Server_error), CustomerAddComplaint.this.getString(R.string.try_again_later));
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                // Hides the progress bar again even if the block above threw before reaching its
                // own hide call.
                if (pb_complaint_type != null) {
                    pb_complaint_type.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Validates the form and shows inline errors. The result is false if the type is missing or
     * the comment is empty. An exception during the checks is logged and the type result is
     * returned.
     */
    public boolean requiredField() {
        boolean value = true;
        tv_error_complaint_type.setText("");
        try {
            // Passes when selectedType is null or is neither the select prompt nor blank, compared
            // ignoring case. For example, a selectedType equal to the prompt text fails and shows
            // the type error.
            if (selectedType == null || !(selectedType.equalsIgnoreCase(getString(R.string.select)) || selectedType.equalsIgnoreCase(""))) {
                tv_error_complaint_type.setVisibility(View.GONE);
            } else {
                value = false;
                tv_error_complaint_type.setText(MainApplication.sLastActivity.getString(R.string.please_select_complaint_type));
                // 0 is View.VISIBLE.
                tv_error_complaint_type.setVisibility(0);
            }
            // An empty comment returns at once, so its error text is set but the later
            // errorEnabled reset is skipped.
            if (tvEditComment.getText().toString().length() <= 0) {
                til_comment.setError(getString(R.string.please_enter_note));
                return false;
            }
            // Clears any earlier comment error once the comment is non-empty.
            til_comment.setErrorEnabled(false);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public void onBackPressed() {
        // The same wait guard as the toolbar back arrow, applied to the system back button.
        if (isAdding) {
            Snackbar.make(llRoot, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_LONG).show();
            return;
        }
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Fills the type spinner with the prompt followed by the type names and keeps selectedType,
     * complaintTypeId and the submit button in step with the selection.
     */
    private void setSpinnerData(final ArrayList<String> choice) {
        try {
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(CustomerAddComplaint.this, R.layout.spinner_item, choice) {
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    // Position 0 is drawn light gray so the prompt looks like a hint, while real
                    // types use the darker colour.
                    if (position == 0) {
                        ((TextView) view).setTextColor(ContextCompat.getColor(getContext(), R.color.color_gray_ccc));
                    } else {
                        ((TextView) view).setTextColor(ContextCompat.getColor(getContext(), R.color.color_gray_333));
                    }
                    return view;
                }

                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    // The same colouring is applied to the open dropdown list so the prompt stays
                    // visibly distinct there too.
                    if (position == 0) {
                        ((TextView) view).setTextColor(ContextCompat.getColor(getContext(), R.color.color_gray_ccc));
                    } else {
                        ((TextView) view).setTextColor(ContextCompat.getColor(getContext(), R.color.color_gray_333));
                    }
                    return view;
                }

                // the first entry is only the "select" prompt
                public boolean isEnabled(int position) {
                    // Makes the prompt row unclickable in the dropdown, so the user can pick only
                    // real types.
                    return position != 0;
                }
            };
            dataAdapter.setDropDownViewResource(R.layout.spinner_item);
            sp_complaint_type.setAdapter(dataAdapter);
            sp_complaint_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position > 0) {
                        selectedType = choice.get(position);
                        // Shifts back by one for the prompt: picking spinner position 2 stores the
                        // id of customerComplaintTypesArr index 1.
                        complaintTypeId = customerComplaintTypesArr.get(position - 1).getId();
                        // Submit is enabled only when the comment is also filled; the comment
                        // watcher applies the same rule from the other side.
                        if (tvEditComment.getText().toString().length() <= 0) {
                            tvSubmit.setEnabled(false);
                        } else {
                            tvSubmit.setEnabled(true);
                        }
                    } else {
                        selectedType = choice.get(position);
                        // -1 marks that no type is chosen, and submit is disabled until one is
                        // picked.
                        complaintTypeId = -1;
                        tvSubmit.setEnabled(false);
                    }
                }

                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            // Starts on the prompt, so the listener first runs with position 0 and records the
            // prompt as selectedType.
            sp_complaint_type.setSelection(0);
            sp_complaint_type.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // Hides the soft keyboard when the spinner is touched; returning false lets
                    // the spinner still open normally.
                    Utils.hideMyKeyboard(v);
                    return false;
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request 0, the photo screen, and only when it returned RESULT_OK with data.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
            try {
                ArrayList<ImageRequestObjectBookingDetails> img = (ArrayList) data.getSerializableExtra("images");
                // Returned images are appended, so several visits to the photo screen add up in
                // imgList for one upload on submit.
                imgList.addAll(img);
                Image image;
                for (int i = 0; i < img.size(); i++) {
                    image = new Image();
                    image.setBooking(booking);
                    // The image type arrives as a string and must parse as an integer; otherwise
                    // the catch below drops the whole batch from the preview, although imgList
                    // already holds it.
                    image.setTag(Integer.parseInt(img.get(i).getImageType()));
                    image.setIslocal(true);
                    image.setImagePath(img.get(i).getImageFile());
                    image.setImageComment(img.get(i).getComment() != null ? img.get(i).getComment() : "");
                    // A service id is set only when one is present and non-blank, since a blank
                    // string would fail to parse.
                    if (!(img.get(i).getService() == null || img.get(i).getService().equalsIgnoreCase(""))) {
                        image.setService(Integer.parseInt(img.get(i).getService()));
                    }
                    // The count is 1 when the image has a non-blank comment and 0 otherwise.
                    if (img.get(i).getComment() == null || img.get(i).getComment().equalsIgnoreCase("")) {
                        image.setCount(0);
                    } else {
                        image.setCount(1);
                    }
                    image.setCreatedBy(booking.getCustomer().getFirst_name1());
                    image.setImageCreated(new Date());
                    // Inserting at index 0 puts each new image at the front, so the strip shows
                    // the newest first.
                    complaintImages.add(0, image);
                }
                rvComplaintImages.setVisibility(View.VISIBLE);
                // The adapter is rebuilt over the full complaintImages list after each return, not
                // updated in place.
                ComplaintImagesAdapter = new InstructionsImagesBookingDetailsAdapter(complaintImages, CustomerAddComplaint.this, booking);
                rvComplaintImages.setAdapter(ComplaintImagesAdapter);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands the images to ImageBookingDetailsUtils for upload with the stored access code, the
     * booking's customer id, the booking and visit_id. When offline it only shows a snackbar.
     */
    public void saveImages(ArrayList<ImageRequestObjectBookingDetails> imagesToUpload) {
        ArrayList<ImageRequestObjectBookingDetails> images = imagesToUpload;
        String access_code = getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE).getString("access_code", "");
        if (MainApplication.isConnected) {
            new ImageBookingDetailsUtils(images, CustomerAddComplaint.this).doFileUploadCustomer(access_code, booking.getCustomer().getId(), booking, visit_id);
            return;
        }
        Snackbar.make(llRoot, MainApplication.sLastActivity.getString(R.string.No_Internet_Connection), Snackbar.LENGTH_LONG).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen as the current activity, which the code here uses for string
        // lookups and as the context of the in-app call intent.
        MainApplication.sLastActivity = CustomerAddComplaint.this;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 9 is handled; it continues the call that was waiting on the microphone
        // permission.
        if (requestCode == 9) {
            Intent intent;
            if (CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                // Only when the user chose never to ask again is the dialog pointing to system
                // settings shown; a plain denial does nothing further.
                if (CheckAndRequestPermission.isNeverAskSelected(permissions, CustomerAddComplaint.this)) {
                    CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(CustomerAddComplaint.this, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_call_phone_and_microphone_access_click_on_setting));
                }
            } else if (this.is_use_twilio_account) {
                if (MainApplication.isConnected) {
                    intent = new Intent(MainApplication.sLastActivity, ClientActivity.class);
                    intent.putExtra("call_place", 3);
                    intent.putExtra("phoneNumber", CompanyMobile);
                    intent.putExtra("customer_Name", company_name);
                    intent.putExtra("customer_avatar", company_logo);
                    intent.putExtra("item_id", 0);
                    intent.putExtra("item_type", "complaint");
                    CustomerAddComplaint.this.startActivity(intent);
                } else {
                    MsgWrapper.showCallToCompanyFromCustomerDialog(CustomerAddComplaint.this);
                }
            } else if (tm == null) {
            } else {
                // Uses the tm field, unlike the click handler, which uses the local
                // TelephonyManager fetched in onCreate.
                if (tm.getPhoneType() == 0) {
                    MsgWrapper.MsgDeviceNotSupportCall();
                } else {
                    intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + CompanyMobile));
                    CustomerAddComplaint.this.startActivity(intent);
                }
            }
        }
    }

    /**
     * Replaces the form with the error panel on the UI thread. The try-again button shows the form
     * and restarts the type fetch, but only while online.
     */
    private void showErrorView(final Drawable icon, final String error_title, final String error_description) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    scrollView.setVisibility(View.GONE);
                    ll_error.setVisibility(View.VISIBLE);
                    img_error_icon.setImageDrawable(icon);
                    tv_error_msg.setText(error_title);
                    tv_error_description.setText(error_description);
                    btn_try_again.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (MainApplication.isConnected) {
                                ll_error.setVisibility(View.GONE);
                                scrollView.setVisibility(View.VISIBLE);
                                pb_complaint_type.setVisibility(View.VISIBLE);
                                CustomerAddComplaint.this.getCustomerComplaintType(customerId);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * Watches the comment field and toggles the submit button under the same rule as the spinner
     * listener.
     */
    private class GenericTextWatcher implements TextWatcher {
        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable editable) {
            // Checks the view id so the watcher acts only when it is attached to the comment
            // field.
            if (this.view.getId() == R.id.et_comment) {
                if (tvEditComment.getText().toString().length() <= 0) {
                    tvSubmit.setEnabled(false);
                } else if (sp_complaint_type.getSelectedItemPosition() == 0) {
                    tvSubmit.setEnabled(false);
                } else {
                    tvSubmit.setEnabled(true);
                }
            }
        }
    }
}
