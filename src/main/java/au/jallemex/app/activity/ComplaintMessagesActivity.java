/*
 * Shows the discussion thread of one complaint and lets the user post text or photo comments,
 * delete comments, add replies, call the customer and change the complaint's status. onCreate
 * binds the views, afterInject loads the Complaint named by the intent's complaintID, and
 * afterView colours the screen by status, wires every listener and starts fetching page 1 on a
 * worker thread. Server pages are reversed and kept in allDiscussionBooking, which backs the
 * DiscussionViewAdapter and is changed in runnables posted to
 * MainApplication.sLastActivity. A new post is first shown in a pending "to send" area, then
 * either sent directly when it is text only or handed with its photos to UploadImageService.
 * UploadedImage records keyed by complaintID tie that service to this screen, and afterView,
 * onResume and onDestroy reconcile them.
 */
package au.jallemex.app.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.DiscussionViewAdapter;
import au.jallemex.app.adapter.ImageItemUploadInsuranceAdapter;
import au.jallemex.app.adapter.LocalPhotoViewAdapter;
import au.jallemex.app.annca.Annca;
import au.jallemex.app.annca.internal.configuration.AnncaConfiguration;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AddDiscussionResponse;
import au.jallemex.app.api.respone.AddReplyBookingDiscussion;
import au.jallemex.app.api.respone.BookingDiscussionImageResultObject;
import au.jallemex.app.api.respone.BookingDiscussionResponse;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.api.respone.DeleteDiscussionResponse;
import au.jallemex.app.api.respone.ReplyDiscussionResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.Complaint;
import au.jallemex.app.db.table.ContractorDiscussion;
import au.jallemex.app.db.table.CustomerContact;
import au.jallemex.app.db.table.UploadedImage;
import au.jallemex.app.dialog.CallToCustomerDialog;
import au.jallemex.app.dialog.DialogDiscussionConfirmDelete;
import au.jallemex.app.dialog.SmsToCustomerFromDiscussion;
import au.jallemex.app.dialog.bookingdetailsdialogs.ChangeComplaintStatusDialog;
import au.jallemex.app.entities.CustomWrapSpinnerAdapter;
import au.jallemex.app.entities.LinkMovementMethodOverride;
import au.jallemex.app.entities.ReadMoreTextView;
import au.jallemex.app.fontawesome.TextCustomeAwesome;
import au.jallemex.app.interfaces.ComplaintCallBack;
import au.jallemex.app.interfaces.DiscussionDeletable;
import au.jallemex.app.interfaces.IEndlessRecyclerView;
import au.jallemex.app.interfaces.ReplyDiscussionCallBack;
import au.jallemex.app.service.UploadImageService;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import okhttp3.FormBody;

import org.json.JSONArray;

/**
 * Besides being the screen, the class answers three callbacks: DiscussionDeletable for the delete
 * confirmation dialog, ReplyDiscussionCallBack when a reply is added, and ComplaintCallBack when
 * the complaint's status changes. Only the BookingDiscussionResultObject,
 * AddReplyBookingDiscussion and Complaint variants do any work.
 */
public class ComplaintMessagesActivity extends BaseActivity implements DiscussionDeletable,ReplyDiscussionCallBack, ComplaintCallBack {
    /**
     * Taken from the latest server response, discussion or reply, and copied into each outgoing
     * discussion when the user posts; onResume blanks both before reloading the thread.
     */
    public String userName,businessName;
    /**
     * Read from the intent; when true, leaving the screen starts ContractorDashBoardNew in a fresh
     * task instead of only finishing.
     */
    public boolean isFromUploadImageService=false;
    Toolbar myToolbar;
    TextView taBack ,tvType,tvAwaitingAction;
    IconTextView  tvCall;
    ReadMoreTextView  tvComment;
    TextView  tvAction;
    public RecyclerView complaintDiscussionList;
    ProgressBar pbLoad,pbLoadDiscussion;
    public GridView gvPhotoToView;
    TextView tvCmpNum,txtClosedDiscussion;
    TextView txtComment;

    LinearLayout llProgressBar;
    LinearLayout llRetry;
    LinearLayout llBubble,llComplaintAddComment,ll_loading_placeholders;

    ViewGroup rlToolBar;
    /**
     * Every loaded message in display order, oldest first, and the list the adapter shows. Older
     * pages are inserted at the front, while new and failed posts are appended at the end.
     */
    public List<BookingDiscussionResultObject> allDiscussionBooking = new ArrayList<>();
    /**
     * Holds only the most recently fetched page; its size decides whether the scroll listener asks
     * for another page.
     */
    public List<BookingDiscussionResultObject> allDiscussionBookingTemp = new ArrayList<>();
    public Complaint complaint;
    /**
     * Defaults to -1 when the intent has no "complaintID" extra. It serves both as the server
     * object id and as the key for UploadedImage records.
     */
    public int complaintID;
    EditText edComment;
    /**
     * Replaced by a new instance on every post, filled from the draft and then passed to
     * showInViewToSend and saveData.
     */
    BookingDiscussionResultObject discussion = new BookingDiscussionResultObject();
    /**
     * Photo paths for the draft. onActivityResult appends to it, and the post handler replaces it
     * with the contents of gvPhotoToView before sending.
     */
    public ArrayList<String> imagePaths = new ArrayList<String>();
    public DiscussionViewAdapter complaintDiscussionAdapter;
    public GridView gvPhotoToSend;
    public TextView post;
    /**
     * Spinner labels. Their order matters, because position 0 is mapped to staff only and any
     * other position to visible to the customer.
     */
    List<String> notify_customer = new ArrayList<>();
    Spinner sprNotifyCustomer;
    LinearLayout llCommentToSend;
    /**
     * 0 or 1, set by sprNotifyCustomer and sent as the discussion's notify flag; 1 also leads to
     * the SMS offer after a successful text post.
     */
    int isVisableToCustomer=0;
    TextCustomeAwesome tcaCamera;
    String showMsg;
    ShimmerFrameLayout mShimmerViewContainer;
    /**
     * Paths of photos still recorded as uploading for this complaint, filled once in afterView to
     * rebuild the pending area.
     */
    public ArrayList<String> uploadedImagesPaths = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaint_messages);
        myToolbar=findViewById(R.id.my_toolbar);
        complaintDiscussionList= findViewById(R.id.lv_messages);
        tvType= findViewById(R.id.tv_type);
        tvAction= findViewById(R.id.tv_action);
        mShimmerViewContainer= findViewById(R.id.shimmer_view_container);
        ll_loading_placeholders= findViewById(R.id.ll_loading_placeholders);
        rlToolBar=findViewById(R.id.actionbar_complaint_messages_rlToolBar);
        pbLoad = findViewById(R.id.activity_complaint_messages_pbLoad);
        pbLoadDiscussion = findViewById(R.id.activity_complaint_messages_pbLoadDiscussion);
        post= findViewById(R.id.post);
        edComment= findViewById(R.id.ed_comment);
        gvPhotoToView= findViewById(R.id.gv_photo_to_view);
        txtClosedDiscussion= findViewById(R.id.txt_closed_discussion);
        tvAwaitingAction= findViewById(R.id.tvAwaitingAction);
        tvComment= findViewById(R.id.tv_comment);
        txtComment= findViewById(R.id.txt_comment);
        gvPhotoToSend=findViewById(R.id.gv_photo_to_send);
        llBubble =findViewById(R.id.ll_bubble);
        llCommentToSend= findViewById(R.id.ll_comment_to_send);
        llRetry= findViewById(R.id.ll_retry);
        llProgressBar=findViewById(R.id.ll_progressBar);
        llComplaintAddComment= findViewById(R.id.ll_complaint_add_comment);
        tcaCamera=findViewById(R.id.tca_camera);
        sprNotifyCustomer=findViewById(R.id.spr_notify_customer);
        tvCmpNum=findViewById(R.id.tv_cmp_num);
        taBack= findViewById(R.id.ta_back);
        tvCall= findViewById(R.id.tv_call);
        setSupportActionBar(myToolbar);
        Utils.setHardwareAcceleratedON(getWindow());
        // afterInject must run before afterView, because afterView reads complaint straight away
        // and fails if it was never loaded.
        afterInject();
        afterView();
    }


    /**
     * Reads the complaint id and origin flag from the launching intent and loads the Complaint
     * from the local table. An absent id gives -1, which is passed to getComplaintByID unchanged.
     */
    public void afterInject() {
        if (getIntent()!=null){
            complaintID=getIntent().getIntExtra("complaintID", -1);
            isFromUploadImageService=getIntent().getBooleanExtra("isFromUploadImageService",false);
            complaint=Complaint.getComplaintByID(complaintID);
        }
    }

    /**
     * Fills the header from complaint and sets up the whole screen. It assumes complaint is
     * non-null and that its status name has an AllowedBookingStatus entry of type "complaint".
     */
    public void afterView() {
        tvCmpNum.setText(complaint.getComplaint_num());
        tvType.setText(complaint.getNew_complaint_status());
        // Drops finished UploadedImage records for this complaint before the lookup near the end
        // of this method, so only uploads still pending rebuild the "to send" area.
        UploadedImage.deleteFinishedUploadedImagesButNotRefresh(complaintID);

        // Fallback colour used when the status record has no colour; for example, a status whose
        // colour is "" keeps "#afafaf". The chosen colour tints the toolbar, the action button,
        // the clickable text and the status bar.
        String  color = "#afafaf";
        AllowedBookingStatus allowedBookingStatus = MainApplication.getAllowedBookingStatusByNameAndType(complaint.getNew_complaint_status(), "complaint");
        if (allowedBookingStatus.getColor() != null && allowedBookingStatus.getColor().length() > 0) {
            color = allowedBookingStatus.getColor();
        }
        tvComment.setColorClickableText(Color.parseColor(color));
        tvComment.setText(Utils.decodeRequestObjects(complaint.getComment()));
        // The touch listener lets links inside the decoded comment respond to taps.
        tvComment.setOnTouchListener(new LinkMovementMethodOverride());
        myToolbar.setBackgroundColor(Color.parseColor(color));
        rlToolBar.setBackgroundColor(Color.parseColor(color));
        Utils.setBackgroundColor(tvAction, Color.parseColor(color));
        // The status bar gets a colour derived from the toolbar colour by
        // Utils.changeStatusBarColor. The translucent flag must be cleared and system bar drawing
        // enabled for setStatusBarColor to show, and that call exists only from Lollipop.
        int POSITION_COLOR_FOR_STATUS_BAR = Utils.changeStatusBarColor(Color.parseColor(color));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(POSITION_COLOR_FOR_STATUS_BAR);
        }
        // Statuses "new", "awaiting approval" and "closed" (any case) hide the change-status
        // button, and only "awaiting approval" also shows the resolved notice. Any other status
        // shows the button and hides the notice. For "new" and "closed" the notice keeps whatever
        // visibility the layout gives it.
        if (complaint.getNew_complaint_status().equalsIgnoreCase("new")
                || complaint.getNew_complaint_status().equalsIgnoreCase("awaiting approval")
                || complaint.getNew_complaint_status().equalsIgnoreCase("closed")) {
            tvAction.setVisibility(View.GONE);
            if (complaint.getNew_complaint_status().equalsIgnoreCase("awaiting approval")){
                tvAwaitingAction.setText(R.string.complaint_resolved_);
                tvAwaitingAction.setVisibility(View.VISIBLE);
            }
        } else {
            tvAction.setVisibility(View.VISIBLE);
            tvAwaitingAction.setVisibility(View.GONE);
        }
        // A closed complaint cannot take new comments, so the input row is replaced by the
        // closed-discussion notice.
        if (complaint.getNew_complaint_status().equalsIgnoreCase("closed")) {
            llComplaintAddComment.setVisibility(View.GONE);
            txtClosedDiscussion.setVisibility(View.VISIBLE);
        }

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // Tells RecyclerView that item changes do not alter the list view's own size, so it can
        // skip relayout of its parent on updates.
        complaintDiscussionList.setHasFixedSize(true);
        complaintDiscussionList.setLayoutManager(mLayoutManager);

        complaintDiscussionList.addOnScrollListener(new IEndlessRecyclerView(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {

                // A page shorter than 15 items is taken to be the last, so no further request is
                // made. The request asks for page + 1, since page 1 is always fetched by
                // getFirstValue.
                if (allDiscussionBookingTemp.size() >= 15) {
                    pbLoad.setVisibility(View.VISIBLE);
                    getValue(page + 1);
                }
            }
        });

        // Runs on a worker thread, so the spinner and listeners below are set up while page 1
        // loads.
        getFirstValue();
        notify_customer.add(getString(R.string.visible_to_staff));
        notify_customer.add(getString(R.string.visible_to_staff_and_customer));
        CustomWrapSpinnerAdapter adapter = new CustomWrapSpinnerAdapter(ComplaintMessagesActivity.this, R.layout.simple_spinner_item, notify_customer);
        sprNotifyCustomer.setAdapter(adapter);
        sprNotifyCustomer.setAdapter(adapter);
        sprNotifyCustomer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the staff-only label; any other position makes the next post
                // visible to the customer.
                if (i == 0) {
                    isVisableToCustomer = 0;
                } else {
                    isVisableToCustomer = 1;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        taBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same navigation as onBackPressed: when opened from the upload service, the task
                // is cleared and ContractorDashBoardNew becomes its only screen; otherwise the
                // screen just finishes.
                if (isFromUploadImageService) {
                    Intent goToBookings = new Intent(ComplaintMessagesActivity.this, ContractorDashBoardNew.class);
                    goToBookings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(goToBookings);
                    finish();
                } else {
                    finish();
                }

            }
        });

        tvCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Three gates in order. The booking must be editable by the logged user. The
                // customer must be reachable through a business address, the address rule or a
                // virtual business type. On Android 6 and later, call and microphone permissions
                // must be held. A missing permission starts a request whose result is handled by
                // the call-and-microphone case of onRequestPermissionsResult.
                if (BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(complaint.getBooking().getId())) {
                    if ((complaint.getBooking() != null &&complaint.getBooking().getBusiness_address() != 0) || Utils.addressRules(complaint.getBooking()) || complaint.getBooking().getBusiness_type() == Booking.BusinessType.virtual) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (CheckAndRequestPermission.hasCallAndMicPermission(ComplaintMessagesActivity.this)) {
                                getCustomerContact();
                            } else {
                                CheckAndRequestPermission.requestCallAndMicPermission(ComplaintMessagesActivity.this);
                            }

                        } else {
                            getCustomerContact();
                        }
                    } else {
                        // Shown when none of the reachability conditions holds; its single button
                        // only closes it.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(ComplaintMessagesActivity.this);
                        dialog.setMessage(R.string.customer_not_connected);
                        dialog.setPositiveButton(getString(R.string.close).toUpperCase(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.create().show();
                    }
                } else {
                    MsgWrapper.showSnackBar(view, getString(R.string.bookings_in_job_requests_can_not_be_edited));
                }
            }
        });

        tvAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offline taps do nothing. The status dialog is a fragment, and a failure to show
                // it is printed and recorded to Crashlytics.
                if (MainApplication.isConnected) {
                    try {
                        ChangeComplaintStatusDialog.newInstance(complaint, false).show(getSupportFragmentManager(), "ChangeComplaintStatus");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);

                    }
                }
            }
        });


        // The visibility spinner follows the keyboard. Closing the keyboard always hides it, and
        // opening it shows the spinner when hidden. A further open event while the spinner is
        // visible hides it only if the comment box is empty.
        KeyboardVisibilityEvent.setEventListener(
                this,
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        if (!isOpen) {
                            sprNotifyCustomer.setVisibility(View.GONE);
                        } else {
                            if (sprNotifyCustomer.getVisibility() == View.GONE) {
                                sprNotifyCustomer.setVisibility(View.VISIBLE);
                            } else {
                                if (edComment.getText().toString().length() > 0) {
                                } else {
                                    sprNotifyCustomer.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                });


        edComment.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Non-blank text always enables posting. Blank text keeps posting enabled only while
            // the draft has photos; with no photos, or no adapter yet, the post button and the
            // photo grid are hidden.
            public void afterTextChanged(Editable s) {
                if (!s.toString().trim().equalsIgnoreCase("")) {
                    post.setVisibility(View.VISIBLE);
                    post.setEnabled(true);
                    post.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
                } else {
                    if (gvPhotoToView.getAdapter() != null) {
                        if (gvPhotoToView.getAdapter().getCount() == 0) {
                            gvPhotoToView.setVisibility(View.GONE);
                            post.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.light_gray));
                            post.setEnabled(false);
                            post.setVisibility(View.GONE);
                        } else {
                            post.setVisibility(View.VISIBLE);
                            post.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
                            post.setEnabled(true);
                            tcaCamera.setVisibility(View.VISIBLE);
                        }
                    } else {
                        gvPhotoToView.setVisibility(View.GONE);
                        post.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.light_gray));
                        post.setEnabled(false);
                        post.setVisibility(View.GONE);
                    }
                }
            }
        });

        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline posts are refused with a message, and nothing is queued.
                Utils.hideMyKeyboard(v);
                if (MainApplication.isConnected) {
                    discussion = new BookingDiscussionResultObject();
                    discussion.setBusiness_name(businessName);
                    discussion.setUsername(userName);

                    discussion.setIsAudio("0");
                    // An empty box becomes a single space, so the message field is never empty.
                    // Image-only posts therefore carry " ", which the later trim checks treat as
                    // blank.
                    if (edComment.getText().toString().equalsIgnoreCase("")) {
                        discussion.setUser_message(" ");
                    } else {
                        discussion.setUser_message(edComment.getText().toString());
                    }
                    // Avatar and creation time are filled locally so the pending entry can be
                    // drawn before the server answers.
                    discussion.setAvatar(MainApplication.getLoginUser().getAvatar());
                    discussion.setNotifyCustomer(isVisableToCustomer);/*If 1 mean visable to customer*/
                    discussion.setCreated(new Date());

                    // The paths are read from gvPhotoToView's adapter, where each item's toString
                    // is a path. This has to happen before restAddComment replaces that adapter
                    // with an empty one.
                    imagePaths = new ArrayList<String>();
                    imagePaths.clear();
                    if (gvPhotoToView.getAdapter() != null) {
                        if (gvPhotoToView.getAdapter().getCount() != 0) {
                            for (int i = 0; i < gvPhotoToView.getAdapter().getCount(); i++) {
                                imagePaths.add(gvPhotoToView.getAdapter().getItem(i).toString());
                            }
                        }
                    }

                    // Posting is refused only when both the text and the photo list are empty.
                    if (edComment.getText().toString().equalsIgnoreCase("") && imagePaths.isEmpty()) {
                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), getString(R.string.please_enter_comment));
                    } else {
                        // Order matters: restAddComment clears the input, showInViewToSend moves
                        // the message and imagePaths into the pending area, and saveData then
                        // sends it on a worker thread.
                        restAddComment();
                        showInViewToSend(discussion);
                        saveData(discussion);
                    }

                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });

        tcaCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideMyKeyboard(view);
                // At most four draft photos. With 3 already chosen the camera opens; with 4 the
                // maximum-photo dialog appears. The post button is enabled in advance so the
                // photos can be sent on return.
                int countCameraImage = 0;
                if (gvPhotoToView != null && gvPhotoToView.getAdapter() != null) {
                    countCameraImage = gvPhotoToView.getAdapter().getCount();
                }
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    MsgWrapper.MsgDeviceNotSupportCamera();
                } else {
                    if (countCameraImage < 4) {
                        post.setEnabled(true);
                        post.setVisibility(View.VISIBLE);
                        post.setTextColor(ContextCompat.getColor(ComplaintMessagesActivity.this, R.color.colorPrimary));
                        requestForCameraPermission();
                    } else {
                        Utils.showMaximumPhotoDialog(ComplaintMessagesActivity.this, 4);
                    }
                }
            }
        });
        // Uploads still recorded for this complaint after the cleanup at the top are shown in the
        // pending area. The text bubble is hidden because only image paths are stored.
        List<UploadedImage> uploadedImages = UploadedImage.getUploadedFilesByObjectID(complaintID);
        if (uploadedImages!=null&&uploadedImages.size()>0){
            uploadedImagesPaths = new ArrayList<String>();
            for (UploadedImage uploadedImage : uploadedImages) {
                uploadedImagesPaths.add(uploadedImage.getImagePath());
            }
            ShowLinearLayoutCommentToSend();
            LocalPhotoViewAdapter everyPhotoViewAdapter = new LocalPhotoViewAdapter(uploadedImagesPaths);
            gvPhotoToSend.setAdapter(everyPhotoViewAdapter);
            llBubble.setVisibility(View.GONE);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_complaint_messages, menu);
        return true;
    }

    /**
     * The two menu items open the booking details for the complaint's booking and the complaint
     * details for complaintID; other items fall back to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.go_to_booking:
                Intent intent = new Intent(ComplaintMessagesActivity.this, BookingDetailesActivityNew.class);
                intent.putExtra("bookingID", complaint.getBooking().getId());
                startActivity(intent);
                return true;
            case R.id.go_to_complaint:
                Intent go = new Intent(ComplaintMessagesActivity.this, ComplaintDetailsNewActivity.class);
                go.putExtra("complaintID", complaintID);
                startActivity(go);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }





    /**
     * Packs the chosen contact's numbers and name into the CallToCustomerDialog arguments, with
     * the complaint's id and the type "complaint" as the item. Id -1 marks the entry built from
     * the customer record itself in getCustomerContact, which takes the customer's avatar. A
     * stored contact is sent with its own id and an empty avatar. Any failure is printed and
     * recorded to Crashlytics.
     */
    private void openCallCustomerDialog(CustomerContact customerContact) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("phone1", customerContact.getPhone1());
            bundle.putString("mobile1", customerContact.getMobile1());
            bundle.putString("mobile2", customerContact.getMobile2());
            bundle.putString("mobile3", customerContact.getMobile3());
            bundle.putInt("customer_id", complaint.getBooking().getCustomer().getId());
            bundle.putString("customer_Name", customerContact.getFirst_name() + " " + customerContact.getLast_name());

            if (customerContact.getId() == -1) {
                bundle.putInt("customer_contact_id", -1);
                bundle.putString("customer_avatar", complaint.getBooking().getCustomer().getCustomer_avatar());
            } else {
                bundle.putInt("customer_contact_id", customerContact.getId());
                bundle.putString("customer_avatar", "");
            }
            bundle.putInt("item_id", complaint.getId());
            bundle.putString("item_type", "complaint");

            CallToCustomerDialog callToCustomerDialog = new CallToCustomerDialog();
            callToCustomerDialog.setArguments(bundle);
            callToCustomerDialog.show(getSupportFragmentManager(), "callToCustomerDialog");

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Builds parallel lists of contacts and display names. The customer's own details sit at index
     * 0, and stored contacts follow. It then either opens the call dialog straight away or lets
     * the user pick an entry.
     */
    private void getCustomerContact() {
        try {
            ArrayList<String> customerNames = new ArrayList<>();
            ArrayList<CustomerContact> customerContacts = null;

            if (complaint.getBooking().getCustomer() != null) {
                if (complaint.getBooking().getCustomer().getCustomerContacts() != null)
                    customerContacts = new ArrayList<>(complaint.getBooking().getCustomer().getCustomerContacts());
                else
                    customerContacts = new ArrayList<>();

                for (CustomerContact customerContact : customerContacts) {
                    customerNames.add(customerContact.getFirst_name() + " " + customerContact.getLast_name());
                }

                CustomerContact customer1 = new CustomerContact();
                customer1.setFirst_name(complaint.getBooking().getCustomer().getFirst_name1());
                customer1.setLast_name(complaint.getBooking().getCustomer().getLast_name1());
                customer1.setPhone1(complaint.getBooking().getCustomer().getPhone1());
                customer1.setMobile1(complaint.getBooking().getCustomer().getMobile1());
                customer1.setMobile2(complaint.getBooking().getCustomer().getMobile2());
                customer1.setMobile3(complaint.getBooking().getCustomer().getMobile3());
                // Marks this entry as the customer rather than a stored contact;
                // openCallCustomerDialog checks for -1.
                customer1.setId(-1);

                customerContacts.add(0, customer1);
                customerNames.add(0, complaint.getBooking().getCustomer().getName());
            }

            // One name means the customer has no stored contacts, so the dialog opens directly.
            // With two or more, a chooser is shown whose tap position indexes both lists, since
            // they share the same order. When the booking has no customer, the names stay empty
            // and the contacts null, so the chooser has no items and the null check skips any
            // call.
            if (customerNames.size() == 1) {
                if (customerContacts != null)
                    openCallCustomerDialog(customerContacts.get(0));
            } else {
                // The chooser is built on MainApplication.sLastActivity rather than on this
                // activity.
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(MainApplication.sLastActivity);
                builderSingle.setTitle(getString(R.string.select_customer));
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(MainApplication.sLastActivity, R.layout.simple_selectable_list_item, customerNames);
                // Copied into an effectively final local, because the anonymous listener can only
                // capture such variables.
                ArrayList<CustomerContact> finalCustomerContacts = customerContacts;
                builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finalCustomerContacts != null) {
                            openCallCustomerDialog(finalCustomerContacts.get(which));
                        }
                        dialog.dismiss();
                    }
                });
                builderSingle.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * this method to get first value
     */
    public void getFirstValue() {
        // start shimmer animation
        mShimmerViewContainer.startShimmerAnimation();
        // Shows shimmer placeholders, then fetches page 1 on a worker thread and hands the
        // response to setFirstValue, which switches to the UI thread.
        ll_loading_placeholders.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BookingDiscussionResponse getdiscussionBookingResponse = RequestWrapper.getDiscussionBookingByPageNumber(complaintID, "complaint", 1);
                    setFirstValue(getdiscussionBookingResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Applies page 1 on the UI thread of MainApplication.sLastActivity. The page is appended and
     * then the whole list is reversed. That gives the right order only while allDiscussionBooking
     * starts empty, as on first load and after onResume clears it.
     */
    public void setFirstValue(BookingDiscussionResponse getdiscussionBookingResponse) {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        mShimmerViewContainer.useDefaults();
                        ll_loading_placeholders.setVisibility(View.GONE);
                        allDiscussionBookingTemp.clear();
                        if (getdiscussionBookingResponse != null) {
                            allDiscussionBookingTemp = getdiscussionBookingResponse.getResult();
                            allDiscussionBooking.addAll(allDiscussionBookingTemp);


                            // to reverse an arraylist
                            allDiscussionBooking = reverseList(allDiscussionBooking);

                            // The server's names are kept for the next outgoing post.
                            userName = getdiscussionBookingResponse.getUsername();
                            businessName = getdiscussionBookingResponse.getBusiness_name();
                            if (allDiscussionBookingTemp == null)
                                allDiscussionBookingTemp = new ArrayList<BookingDiscussionResultObject>();
                            // A new adapter is needed because reverseList returned a new list
                            // object; an adapter built on the old list would not see it.
                            complaintDiscussionAdapter = new DiscussionViewAdapter(ComplaintMessagesActivity.this, allDiscussionBooking, complaintID, complaint.getNew_complaint_status(), "complaint");
                            complaintDiscussionList.setAdapter(complaintDiscussionAdapter);
                            // Posted so the scroll runs after the RecyclerView has taken the new
                            // adapter; the last position holds the newest message.
                            complaintDiscussionList.post(new Runnable() {
                                @Override
                                public void run() {
                                    complaintDiscussionList.getLayoutManager().scrollToPosition(allDiscussionBooking.size() - 1);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }


    /**
     * Loads an older page on a worker thread and puts it at the front of the list. For example,
     * with 15 messages shown, a page of 15 is reversed and inserted at 0. The old first message
     * moves to position 15, and scrolling to allDiscussionBookingTemp.size(), which is 15, keeps
     * it in view.
     */
    public void getValue(int pageNumber) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BookingDiscussionResponse getdiscussionBookingResponse = RequestWrapper.getDiscussionBookingByPageNumber(complaintID, "complaint", pageNumber);
                    // The shared lists are changed in the UI runnable, which then rebuilds the
                    // adapter from them.
                    if (MainApplication.sLastActivity != null)
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    allDiscussionBookingTemp.clear();
                                    if (getdiscussionBookingResponse != null) {
                                        allDiscussionBookingTemp = getdiscussionBookingResponse.getResult();
                                        allDiscussionBookingTemp=reverseList(allDiscussionBookingTemp);
                                        allDiscussionBooking.addAll(0, allDiscussionBookingTemp);
                                        userName = getdiscussionBookingResponse.getUsername();
                                        businessName = getdiscussionBookingResponse.getBusiness_name();
                                        if (allDiscussionBookingTemp == null)
                                            allDiscussionBookingTemp = new ArrayList<BookingDiscussionResultObject>();
                                        // A fresh adapter replaces the old one for each page, which
                                        // resets the view's position; the explicit scroll below
                                        // restores it.
                                        complaintDiscussionAdapter = new DiscussionViewAdapter(ComplaintMessagesActivity.this, allDiscussionBooking, complaintID, complaint.getNew_complaint_status(), "complaint");
                                        complaintDiscussionList.setAdapter(complaintDiscussionAdapter);
                                        complaintDiscussionList.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // An empty page leaves nothing to keep in view, so the
                                                // view returns to the top.
                                                if (allDiscussionBookingTemp != null && allDiscussionBookingTemp.size() > 0) {
                                                    complaintDiscussionList.getLayoutManager().scrollToPosition(allDiscussionBookingTemp.size());
                                                }else{
                                                    complaintDiscussionList.getLayoutManager().scrollToPosition(0);
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    e.printStackTrace();
                                }
                                // Hides the spinner that onLoadMore showed before the request.
                                pbLoad.setVisibility(View.GONE);
                            }
                        });
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);

                    e.printStackTrace();
                    if (MainApplication.sLastActivity != null)
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pbLoad.setVisibility(View.GONE);
                            }
                        });
                }
            }
        }).start();
    }


    /**
     * Sends a post on a worker thread by one of two paths. With photos, a copy of the paths goes
     * to UploadImageService together with the discussion, the type and the complaint id, and the
     * screen does not wait for a result; onResume later reads the UploadedImage records for this
     * complaint. Text alone is sent directly with addDiscussion and an empty image array.
     */
    public void saveData(BookingDiscussionResultObject discussion) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> tempImagePaths = new ArrayList<>();
                    if (imagePaths != null && imagePaths.size() > 0) {

                        Intent uploadImages = new Intent(MainApplication.sLastActivity, UploadImageService.class);
                        ArrayList<String> imagesPathList = new ArrayList<>();
                        imagesPathList.addAll(imagePaths);
                        uploadImages.putExtra("imagePaths", imagesPathList);
                        uploadImages.putExtra("UploadImageLocation", 3);
                        uploadImages.putExtra("discussion", discussion);
                        uploadImages.putExtra("type", "complaint");
                        uploadImages.putExtra("complaintID", complaintID);
                        MainApplication.sLastActivity.startService(uploadImages);
                    } else {
                        AddDiscussionResponse addDiscussionResponse = RequestWrapper.addDiscussion(complaintID, "complaint", discussion, new JSONArray(), null);
                        if (addDiscussionResponse != null) {
                            switch (addDiscussionResponse.getType()) {
                                case success: {
                                    if (addDiscussionResponse.getDiscussion() != null) {
                                        // The discussion returned by the server is appended, not
                                        // the local draft object, and the thread then scrolls to
                                        // it.
                                        userName = addDiscussionResponse.getDiscussion().getUsername();
                                        businessName = addDiscussionResponse.getDiscussion().getBusiness_name();
                                        if (MainApplication.sLastActivity != null)
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        allDiscussionBooking.add(addDiscussionResponse.getDiscussion());
                                                        complaintDiscussionAdapter.notifyDataSetChanged();
                                                        complaintDiscussionList.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                complaintDiscussionList.getLayoutManager().scrollToPosition((allDiscussionBooking.size() - 1));
                                                            }
                                                        });
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                    }
                                    // Hides the pending text bubble now that the message appears
                                    // in the thread.
                                    HideTextCommentToSend();
                                    // Offers an SMS only for customer-visible posts with real
                                    // text; the " " placeholder of an image-only post fails the
                                    // trim check.
                                    if (isVisableToCustomer == 1 && discussion.getUser_message() != null && !discussion.getUser_message().trim().equalsIgnoreCase("")) {
                                        if (MainApplication.sLastActivity != null)
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        if (complaint != null) {
                                                            if (complaint.getBooking() != null) {
                                                                if (complaint.getBooking().getCustomer() != null) {
                                                                    int customerID = complaint.getBooking().getCustomer().getId();
                                                                    String customerPhone = complaint.getBooking().getCustomer().getMobile1();
                                                                    // Needs a customer id other than 0 and a non-empty
                                                                    // first mobile number; otherwise no SMS dialog is
                                                                    // shown.
                                                                    if (customerID != 0 && customerPhone != null && !customerPhone.equalsIgnoreCase("")) {
                                                                        SmsToCustomerFromDiscussion.newInstance(complaint.getBooking().getId(), customerID, customerPhone, discussion.getUser_message()).show(MainApplication.sLastActivity.getSupportFragmentManager(), "SmsToCustomerFromDiscussion");
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                    }
                                                }
                                            });
                                    }
                                    break;
                                }
                                case error: {
                                    // An error result, a null response and a thrown exception all
                                    // end the same way: the draft is shown in the thread as
                                    // unsent. The empty image list and request number -2 are
                                    // passed on to the upload-record cleanup.
                                    ShowLinearLayoutRetryCommentToSend(discussion, new ArrayList<String>(), complaintID, -2);
                                }
                                default:
                                    break;
                            }
                        } else {
                            ShowLinearLayoutRetryCommentToSend(discussion, new ArrayList<String>(), complaintID, -2);
                        }

                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);

                    e.printStackTrace();
                    ShowLinearLayoutRetryCommentToSend(discussion, new ArrayList<String>(), complaintID, -2);
                }
            }
        }).start();
    }


    /**
     * Puts an unsent post into the thread with requestSend set to false, so the adapter can treat
     * it as not delivered. Runs on the UI thread so worker threads can call it.
     */
    public void ShowLinearLayoutRetryCommentToSend(BookingDiscussionResultObject complaintDiscussionObject,
                                                   ArrayList<String> tempImageList, int tempComplaintID, int tempRequestNumber) {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (complaintDiscussionObject != null) {
                            complaintDiscussionObject.setRequestSend(false);
                            complaintDiscussionObject.setTempImageList(tempImageList);
                            ArrayList<BookingDiscussionImageResultObject> list = new ArrayList<>();
                            if (tempImageList != null && tempImageList.size() > 0) {
                                for (int i = 0; i < tempImageList.size(); i++) {
                                    BookingDiscussionImageResultObject bookingDiscussionImageResultObject = new BookingDiscussionImageResultObject();
                                    bookingDiscussionImageResultObject.setThumbnail_path("file://" + tempImageList.get(i));
                                    bookingDiscussionImageResultObject.setLarge_path("file://" + tempImageList.get(i));
                                    bookingDiscussionImageResultObject.setOriginal_path("file://" + tempImageList.get(i));
                                    bookingDiscussionImageResultObject.setCompressed_path("file://" + tempImageList.get(i));
                                    list.add(bookingDiscussionImageResultObject);
                                }
                            }

                            complaintDiscussionObject.setImages(list);
                            allDiscussionBooking.add(complaintDiscussionObject);
                            userName = complaintDiscussionObject.getUsername();
                            businessName = complaintDiscussionObject.getBusiness_name();
                            if (complaintDiscussionAdapter != null) {
                                complaintDiscussionAdapter.notifyDataSetChanged();
                                complaintDiscussionList.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        complaintDiscussionList.getLayoutManager().scrollToPosition(allDiscussionBooking.size() - 1);
                                    }
                                });
                            }
                            // The failed photos are taken out of the pending grid; for example, a
                            // grid of [a, b, c] with tempImageList [b] becomes [a, c]. Called from
                            // saveData the list is empty, so the grid keeps its content.
                            ArrayList<String> allImagePaths = new ArrayList<>();
                            if (gvPhotoToSend.getAdapter() != null) {
                                if (gvPhotoToSend.getAdapter().getCount() != 0) {
                                    for (int i = 0; i < gvPhotoToSend.getAdapter().getCount(); i++) {
                                        allImagePaths.add(gvPhotoToSend.getAdapter().getItem(i).toString());
                                    }
                                }
                            }
                            if (allImagePaths.size() > 0 && tempImageList != null && tempImageList.size() > 0) {
                                allImagePaths.removeAll(tempImageList);
                                gvPhotoToSend.setAdapter(new LocalPhotoViewAdapter(allImagePaths));
                            }
                            // The matching UploadedImage records are deleted. When nothing remains
                            // pending, the area is hidden and the input reset.
                            UploadedImage.deleteUploadedImagesByObjectID(tempComplaintID, tempRequestNumber);
                            if (allImagePaths.size() <= 0) {
                                HideLinearLayoutCommentToSend();
                                restComment();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * Hides the pending area but leaves its progress bar marked visible, and hides the retry row.
     */
    public void HideLinearLayoutCommentToSend() {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        llCommentToSend.setVisibility(View.GONE);
                        llProgressBar.setVisibility(View.VISIBLE);
                        llRetry.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * After a successful text post the bubble is hidden; the progress bar stays only while pending
     * photos remain in gvPhotoToSend.
     */
    public void HideTextCommentToSend() {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        llBubble.setVisibility(View.GONE);
                        if (gvPhotoToSend != null) {
                            if (gvPhotoToSend.getAdapter().getCount() > 0)
                                llProgressBar.setVisibility(View.VISIBLE);
                            else
                                llProgressBar.setVisibility(View.GONE);
                        } else
                            llProgressBar.setVisibility(View.GONE);

                        llRetry.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * Clears the draft on the calling thread: text, photo grid and post button. An empty adapter
     * is set rather than none, so later count checks read 0.
     */
    public void restAddComment() {
        gvPhotoToView.setVisibility(View.GONE);
        edComment.setText("");
        ImageItemUploadInsuranceAdapter everyImageItemAdapter = new ImageItemUploadInsuranceAdapter(ComplaintMessagesActivity.this, new ArrayList<String>());
        gvPhotoToView.setAdapter(everyImageItemAdapter);
        post.setVisibility(View.GONE);
        post.setEnabled(false);
        post.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.light_gray));
    }

    /**
     * Resets the input once pending posts are gone. The post button stays enabled only if the
     * draft grid still has photos. The text box and the pending grid are emptied.
     */
    public void restComment() {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (gvPhotoToView != null && gvPhotoToView.getAdapter() != null) {
                            if (gvPhotoToView.getAdapter().getCount() > 0)
                                post.setEnabled(true);
                            else {
                                post.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.light_gray));
                                post.setEnabled(false);
                                post.setVisibility(View.GONE);
                            }
                        } else {
                            post.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.light_gray));
                            post.setEnabled(false);
                            post.setVisibility(View.GONE);
                        }

                        edComment.setText("");
                        LocalPhotoViewAdapter adapterImagesToSend = new LocalPhotoViewAdapter(new ArrayList<String>());
                        gvPhotoToSend.setAdapter(adapterImagesToSend);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * Shows a just-posted message in the pending area. Photos already pending are kept and the new
     * imagePaths appended; for example, pending [a] plus new [b, c] gives [a, b, c]. The bubble
     * appears only for non-blank text, so the " " of an image-only post shows none.
     */
    public void showInViewToSend(BookingDiscussionResultObject discussion) {
        ShowLinearLayoutCommentToSend();
        txtComment.setText(discussion.getUser_message());
        ArrayList<String> allImage = new ArrayList<>();
        if (gvPhotoToSend != null) {
            if (gvPhotoToSend.getAdapter() != null) {
                if (gvPhotoToSend.getAdapter().getCount() != 0) {
                    for (int i = 0; i < gvPhotoToSend.getAdapter().getCount(); i++) {
                        allImage.add(gvPhotoToSend.getAdapter().getItem(i).toString());
                    }
                }
            }
        }
        allImage.addAll(imagePaths);
        LocalPhotoViewAdapter adapterImagesToSend = new LocalPhotoViewAdapter(allImage);
        gvPhotoToSend.setAdapter(adapterImagesToSend);
        if (discussion.getUser_message().trim().equalsIgnoreCase("")) {
            llBubble.setVisibility(View.GONE);
        } else {
            llBubble.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the pending area with its progress bar and hides the retry row. It runs on the UI
     * thread, so worker threads may call it.
     */
    public void ShowLinearLayoutCommentToSend() {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        llCommentToSend.setVisibility(View.VISIBLE);
                        llProgressBar.setVisibility(View.VISIBLE);
                        llRetry.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }


    /**
     * Returns a new list in reverse order and leaves the argument unchanged. An empty list gives
     * an empty list, and a null argument throws NullPointerException.
     */
    private List<BookingDiscussionResultObject> reverseList(List<BookingDiscussionResultObject> bookingDiscussionList){
        List<BookingDiscussionResultObject> updatedList=new ArrayList<>();
        for (int i = bookingDiscussionList.size() - 1; i >= 0; i--) {
            updatedList.add(bookingDiscussionList.get(i));
        }
        return updatedList;
    }

    /**
     * Called by the delete confirmation dialog. The dialog is passed on so its progress ring and
     * dismissal can be driven from here.
     */
    @Override
    public void Delete(BookingDiscussionResultObject discussion, DialogDiscussionConfirmDelete dialog) {
        deleteDiscussion(discussion,dialog);
    }

    /**
     * Runs the delete request on a worker thread, with the complaint discussion type and the
     * discussion id as form fields. The entry leaves the list only when the response exists, is
     * authorised and reports success; otherwise an error dialog is shown. In both cases
     * dismissRingProgress then closes the dialog.
     */
    public void deleteDiscussion(BookingDiscussionResultObject discussion,DialogDiscussionConfirmDelete dialog) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MsgWrapper.showRingProgress(dialog.pb_confirm, dialog.tvOk);
                    FormBody.Builder requestBody = new FormBody.Builder();
                    requestBody.add("type", "" + Utils.DiscussionType.complaint);
                    requestBody.add("discussion_id", "" + discussion.getDiscussion_id());
                    DeleteDiscussionResponse deleteDiscussionResponse = RequestWrapper.deleteDiscussion(requestBody);
                    if (deleteDiscussionResponse != null && deleteDiscussionResponse.getAuthrezed() && deleteDiscussionResponse.getResult()) {
                        deleteFromTheList(discussion);
                    } else {
                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), getString(R.string.failed_to_delete_comment));
                    }
                    dismissRingProgress(dialog);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Restores the dialog's OK button and hides its ring. The dismiss sits in finally, so the
     * dialog closes even if the view updates throw.
     */
    private void dismissRingProgress(DialogDiscussionConfirmDelete dialog) {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        dialog.tvOk.setVisibility(View.VISIBLE);
                        dialog.pb_confirm.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (dialog != null)
                            dialog.dismiss();
                    }
                }
            });
    }

    /**
     * Removes the entry on the UI thread. List.remove(Object) drops the first element equal to it
     * and does nothing when none is found; the adapter is refreshed either way.
     */
    public void deleteFromTheList(BookingDiscussionResultObject discussion) {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (allDiscussionBooking != null) {
                            allDiscussionBooking.remove(discussion);
                        }
                        complaintDiscussionAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * index is the parent discussion's position in allDiscussionBooking. The reply is put first in
     * its replies, and the list is created when there is none, so the newest reply comes first. An
     * index outside the list throws inside the try and is recorded to Crashlytics.
     */
    @Override
    public void RefreshReplyDiscussion(AddReplyBookingDiscussion replyDiscussionResponse, int index) {
        if (replyDiscussionResponse != null)
            try {
                if (allDiscussionBooking.get(index).getReplies() == null) {
                    ArrayList<ReplyDiscussionResponse> replies = new ArrayList<>();
                    replies.add(replyDiscussionResponse.getReplyDiscussionResponse());
                    allDiscussionBooking.get(index).setReplies(replies);
                } else {
                    allDiscussionBooking.get(index).getReplies().add(0,replyDiscussionResponse.getReplyDiscussionResponse());
                }
                userName = replyDiscussionResponse.getReplyDiscussionResponse().getUsername();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Builds the adapter here if page 1 has not created one yet; the view then
                        // scrolls to the parent discussion.
                        if (complaintDiscussionAdapter != null) {
                            complaintDiscussionAdapter.notifyDataSetChanged();
                        } else {
                            complaintDiscussionAdapter = new DiscussionViewAdapter(ComplaintMessagesActivity.this, allDiscussionBooking, complaintID, complaint.getNew_complaint_status(), "complaint");
                            complaintDiscussionList.setAdapter(complaintDiscussionAdapter);
                        }

                        complaintDiscussionList.post(new Runnable() {
                            @Override
                            public void run() {
                                complaintDiscussionList.getLayoutManager().scrollToPosition(index);
                            }
                        });
                    }
                });
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
    }



    /**
     * On Android 6 and later, camera, read storage and write storage permissions are all needed.
     * When any is missing, a request is made and launch waits for onRequestPermissionsResult.
     * Older versions launch straight away.
     */
    public void requestForCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!CheckAndRequestPermission.hasPermissions(ComplaintMessagesActivity.this, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                CheckAndRequestPermission.requestCameraAndStoragePermission(ComplaintMessagesActivity.this);
                return;
            }
        }
        launch();
    }

    /**
     * Opens the in-app camera with request code 368, the same code onActivityResult checks, and
     * passes how many draft photos are already chosen.
     */
    private void launch() {

        AnncaConfiguration.Builder camera =
                new AnncaConfiguration.Builder(ComplaintMessagesActivity.this, 368);

        camera.setMediaAction(101);
        camera.setMediaResultBehaviour(1);
        int counttemp = 0;
        if (gvPhotoToView != null) {
            if (gvPhotoToView.getAdapter() != null) {
                counttemp = gvPhotoToView.getAdapter().getCount();
            }
        }
        camera.setSelectedImageSize(counttemp);

        new Annca(camera.build(), false, false).launchCamera();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Granted permissions continue the action that asked for them. The camera case launches
        // the camera, and the call case runs getCustomerContact posted to the toolbar's queue. A
        // denial with "never ask again" shows a dialog that points to the settings; a plain denial
        // does nothing.
        switch (requestCode) {
            // camera and storage
            case 8: {
                if (!CheckAndRequestPermission.isFoundPermissionDenied(grantResults))
                    launch();
                else if (CheckAndRequestPermission.isNeverAskSelected(permissions, this)) {
                    CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(this, getString(R.string.msgWrapper_grant_call_phone_and_microphone_access_click_on_setting));
                }
            }
            break;
            // call and microphone
            case 10: {
                if (!CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                    myToolbar.post(new Runnable() {
                        @Override
                        public void run() {
                            getCustomerContact();
                        }
                    });

                } else if (CheckAndRequestPermission.isNeverAskSelected(permissions, this)) {
                    CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(this, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_call_phone_access_click_on_setting));
                }
            }
            break;

        }
    }

    /**
     * Adds the camera's result to imagePaths. A single "file_path_arg" is preferred, otherwise the
     * "images" list is used. Paths build up over several returns; for example, first a, then [b,
     * c], gives [a, b, c]. The grid gets an adapter over a copy, and the post button is enabled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 368 && data != null) {
            imagePaths = new ArrayList<String>();
            if (gvPhotoToView.getAdapter() != null) {
                for (int i = 0; i < gvPhotoToView.getAdapter().getCount(); i++) {
                    imagePaths.add(gvPhotoToView.getAdapter().getItem(i).toString());
                }
            }
            String arg = data.getStringExtra("file_path_arg");
            if (arg != null && arg.length() > 0) {
                imagePaths.add(arg);
            } else {
                ArrayList<String> imgs = data.getStringArrayListExtra("images");
                if (imgs != null && imgs.size() > 0) {
                    imagePaths.addAll(imgs);
                }
            }
            ArrayList<String> allImage = new ArrayList<>();
            allImage.addAll(imagePaths);
            ImageItemUploadInsuranceAdapter everyImageItemAdapter = new ImageItemUploadInsuranceAdapter(ComplaintMessagesActivity.this, allImage);
            gvPhotoToView.setAdapter(everyImageItemAdapter);
            gvPhotoToView.setVisibility(View.VISIBLE);
            post.setVisibility(View.VISIBLE);
            post.setEnabled(true);
            post.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
            return;
        }
    }

    /**
     * Required by ReplyDiscussionCallBack; complaints do no work for this overload.
     */
    @Override
    public void RefreshReplyDiscussion(BookingDiscussionResponse discussion) {

    }

    /**
     * Contractor discussions are not shown on this screen, so this overload does nothing.
     */
    @Override
    public void RefreshReplyDiscussion(ContractorDiscussion ContractorDiscussion, int index) {

    }

    /**
     * Contractor discussions are not shown here, so there is nothing to delete.
     */
    @Override
    public void Delete(ContractorDiscussion discussion, DialogDiscussionConfirmDelete dialog) {

    }

    /**
     * Called after the status changes elsewhere. It applies the new complaint's colour, header and
     * button rules the same way afterView does. The comment input is only ever hidden here, for
     * closed status.
     */
    @Override

    public void RefreshComplaint(Complaint complaint) {

        this.complaint = complaint;
        String  color = "#afafaf";
        AllowedBookingStatus allowedBookingStatus = MainApplication.getAllowedBookingStatusByNameAndType(complaint.getNew_complaint_status(), "complaint");
        if (allowedBookingStatus.getColor() != null && allowedBookingStatus.getColor().length() > 0) {
            color = allowedBookingStatus.getColor();
        }
        rlToolBar.setBackgroundColor(Color.parseColor(color));
        myToolbar.setBackgroundColor(Color.parseColor(color));
        Utils.setBackgroundColor(tvAction, Color.parseColor(color));
        int POSITION_COLOR_FOR_STATUS_BAR = Utils.changeStatusBarColor(Color.parseColor(color));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(POSITION_COLOR_FOR_STATUS_BAR);
        }

        tvCmpNum.setText(complaint.getComplaint_num());
        tvType.setText(complaint.getNew_complaint_status());
        tvComment.setColorClickableText(Color.parseColor(color));
        tvComment.setText(Utils.decodeRequestObjects(complaint.getComment()));
        if (complaint.getNew_complaint_status().equalsIgnoreCase("new")
                || complaint.getNew_complaint_status().equalsIgnoreCase("awaiting approval")
                || complaint.getNew_complaint_status().equalsIgnoreCase("closed")) {
            tvAction.setVisibility(View.GONE);
            if (complaint.getNew_complaint_status().equalsIgnoreCase("awaiting approval")){
                tvAwaitingAction.setText(R.string.complaint_resolved_);
                tvAwaitingAction.setVisibility(View.VISIBLE);
            }
        } else {
            tvAction.setVisibility(View.VISIBLE);
            tvAwaitingAction.setVisibility(View.GONE);
        }
        if (complaint.getNew_complaint_status().equalsIgnoreCase("closed")) {
            llComplaintAddComment.setVisibility(View.GONE);
            txtClosedDiscussion.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same navigation as the back arrow in the toolbar.
     */
    @Override
    public void onBackPressed() {
        if (isFromUploadImageService) {
            Intent intent = new Intent(ComplaintMessagesActivity.this, ContractorDashBoardNew.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else
            finish();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When upload records for this complaint have not yet been reflected on screen, the thread
        // is reloaded from page 1 if online, after the list and names are cleared. Their photo
        // paths are then removed from the pending grid; for example, pending [a, b] with uploaded
        // [a] leaves [b].
        List<UploadedImage> uploadedImages = UploadedImage.getUploadedObjectNotRefresh(complaintID);
        if (uploadedImages != null && uploadedImages.size() > 0) {
            if (MainApplication.isConnected) {
                allDiscussionBooking.clear();
                userName="";
                businessName="";
                getFirstValue();
            }
            ArrayList<String> allImage = new ArrayList<>();
            // This local shadows the field of the same name, which stays unchanged.
            ArrayList<String> uploadedImagesPaths = new ArrayList<>();
            if (gvPhotoToSend.getAdapter() != null) {
                if (gvPhotoToSend.getAdapter().getCount() != 0) {
                    for (int i = 0; i < gvPhotoToSend.getAdapter().getCount(); i++) {
                        allImage.add(gvPhotoToSend.getAdapter().getItem(i).toString());
                    }
                }
            }
            for (int i = 0; i < uploadedImages.size(); i++) {
                // Only entries whose isAudio is "0" count as photos for the grid.
                if (uploadedImages.get(i).getIsAudio().equals("0")) {
                    uploadedImagesPaths.add(uploadedImages.get(i).getImagePath());
                }
            }
            if (allImage.size() > 0 && uploadedImagesPaths.size() > 0) {
                allImage.removeAll(uploadedImagesPaths);
                gvPhotoToSend.setAdapter(new LocalPhotoViewAdapter(allImage));
            }
            // The records are deleted with request number 1. When nothing remains pending, the
            // area is hidden and the input reset.
            UploadedImage.deleteUploadedImagesNotRefresh(complaintID, 1);
            if (allImage.size() <= 0) {
                HideLinearLayoutCommentToSend();
                restComment();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears this complaint's finished upload records as the screen goes away, as afterView
        // does on entry.
        UploadedImage.deleteFinishedUploadedImagesButNotRefresh(complaintID);
    }
}
