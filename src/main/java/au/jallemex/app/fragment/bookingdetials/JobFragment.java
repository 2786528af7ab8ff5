/*
 * Shows one booking's job details inside the booking details screen: a map of the booking's
 * addresses, the description with a View More / View Less toggle, services, contacts, customer
 * properties, photos, a discussion preview, rejection answers, update-form answers and the
 * contractor's earnings card. onCreate resolves the shared `booking` field from the host activity
 * or from the local database by id. onCreateView binds the views and runs a chain of section
 * setters. Several setters start a background thread for a network request and post the result
 * back through MainApplication.sLastActivity.runOnUiThread. The add-service, add-contact and
 * add-address buttons share one ladder of permission checks before they open an activity or
 * dialog. The public refresh methods replace `booking` and rerun the matching setters, and the
 * embedded map view receives the fragment's lifecycle calls.
 */
package au.jallemex.app.fragment.bookingdetials;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.AcceptAndRejectHandler;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.BreakDownPaymentsActivity;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.DiscussionBookingActivity;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.activity.NearestBookingActivity;
import au.jallemex.app.activity.bookingDetails.AddEditBookingAddressActivity;
import au.jallemex.app.activity.bookingDetails.AddServiceActivity;
import au.jallemex.app.activity.bookingDetails.AssignInvoiceActivity;
import au.jallemex.app.adapter.BookingDiscussionViewPagerAdapter;
import au.jallemex.app.adapter.DiscussionImagesListAdapter;
import au.jallemex.app.adapter.ImageSliderAdapter;
import au.jallemex.app.adapter.bookingdetails.BookingAddressAdapter;
import au.jallemex.app.adapter.bookingdetails.BookingDetailsComplaintListAdapter;
import au.jallemex.app.adapter.bookingdetails.BookingDetailsContactListAdapter;
import au.jallemex.app.adapter.bookingdetails.BookingDetailsServicesListAdapter;
import au.jallemex.app.adapter.bookingdetails.BookingDetailsUpdateBookingAnswerAdapter;
import au.jallemex.app.adapter.bookingdetails.BookingPropertiesAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.BookingDiscussionResponse;
import au.jallemex.app.api.respone.GetBookingImagesResponse;
import au.jallemex.app.api.respone.GetCustomerProperties;
import au.jallemex.app.api.respone.PaymentTerms;
import au.jallemex.app.api.respone.bookingDetails.BookingContractorPaymentResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BookingContractorPayment;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingSelectedProperties;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.Complaint;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.CustomerContact;
import au.jallemex.app.db.table.Image;
import au.jallemex.app.db.table.RejectQuestions;
import au.jallemex.app.db.table.RejectedAnswers;
import au.jallemex.app.db.table.RejectedOptions;
import au.jallemex.app.db.table.RejectedQuestionsComments;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.dialog.DialogAccessRequestConfirm;
import au.jallemex.app.dialog.PaymentTermsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddContactBookingDetailsDialog;
import au.jallemex.app.entities.MySpannable;
import au.jallemex.app.entities.WrappViewPager.WrapContentViewPager;
import au.jallemex.app.fragment.WorkAroundMapView;
import au.jallemex.app.interfaces.BookingDetailsAddEditActionsCallBack;
import au.jallemex.app.interfaces.OnAcceptServices;
import au.jallemex.app.interfaces.OnSaveCustomerProperties;
import au.jallemex.app.interfaces.UpdateAction;

import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the map-ready callback, which fires after setMapView calls getMapAsync(this), and the
 * marker click listener, which addMarker registers once the markers are placed.
 */
public class JobFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    /**
     * Image slider adapter. setImage builds a new one for every successful images response and
     * attaches it to sliderPager.
     */
    public ImageSliderAdapter adapter;
    private BookingDiscussionViewPagerAdapter pagerAdapter;
    private DiscussionImagesListAdapter conversationAdapter;
    private RecyclerView rvParticipants;
    /**
     * Photos currently shown in the slider. setImage clears and refills it, keeping only images
     * whose thumbnail path is not "0".
     */
    public List<Image> images = new ArrayList<>();
    private TextView tvJobAddressOnMap,tv_add_address, addService, add_contact,tv_view_discussion,tvViewDesc,syncTime,tv_free_parking, tv_discussion_count;
    private LinearLayout viewPhotos,ll_replay_to_office,llAnswerQuestions,llAnswerQuestionsView,llAnswerQuestionsOthers;
    /**
     * Avatar values of the discussion participants, rebuilt from each discussion response before a
     * new DiscussionImagesListAdapter is made from it.
     */
    private ArrayList<String> conversationList = new ArrayList<>();
    private ViewPager sliderPager;
    private WrapContentViewPager sliderPagerReplayToOffice;
    /**
     * Latest discussion response, written by the background thread in setBookingDiscussion. It
     * stays null until a fetch succeeds, keeps its previous value while offline, and is passed as
     * the "Discussion" extra when the discussion screen opens.
     */
    private BookingDiscussionResponse AllDiscussionBookingResponse;
    /**
     * Host activity, cast in onCreate. The fragment requires this host type, because the cast
     * fails for any other activity, and setBookingDiscussion calls it without a null check.
     */
    private BookingDetailesActivityNew bookingDetailesActivityNew;
    /**
     * True while the description is shown in full. setSpanClick toggles it, and setDescription
     * reads it, so a refresh keeps whichever state the user last chose.
     */
    private boolean isExpand= false;
    private BookingDetailsServicesListAdapter bookingDetailsServicesListAdapter;
    /**
     * Shared booking state for every section. onCreate, onCreateView, onResume and each public
     * refresh method can replace it, and most setters read this field even when they also receive
     * a booking argument.
     */
    private Booking booking;
    /**
     * Set in onAttach only when the host implements the callback. updatedData uses it to hand the
     * reloaded booking back to the host after a pull-to-refresh.
     */
    private BookingDetailsAddEditActionsCallBack bookingDetailsCallBack;
    /**
     * Stores the id in a plain field, not in the fragment arguments. It is the fallback that
     * onCreate, onCreateView and onResume use to load the booking from the database.
     */
    public void setData(Integer booking_id){
        this.booking_id = booking_id;
    }

    public JobFragment() {
    }

    /**
     * Factory that creates the fragment and stores the booking id before the fragment is attached.
     * That way the id is available when onCreate runs.
     */
    public static JobFragment newInstance(Integer booking_id) {
        JobFragment fragment = new JobFragment();
        fragment.setData(booking_id);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The callback is optional: if the host does not implement the interface,
        // bookingDetailsCallBack stays null and updatedData skips the hand-back.
        if (context instanceof BookingDetailsAddEditActionsCallBack) {
            bookingDetailsCallBack = (BookingDetailsAddEditActionsCallBack) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prefers the booking object the host activity already holds, so the fragment and its host
        // work on the same instance. It falls back to a database lookup by booking_id only when
        // the host has none or no host activity is returned.
        bookingDetailesActivityNew = (BookingDetailesActivityNew) getActivity();
        if(bookingDetailesActivityNew != null){
            booking = bookingDetailesActivityNew.booking;
            if(booking == null){
                booking=Booking.getByID(booking_id);
            }
        }else {
            booking=Booking.getByID(booking_id);
        }
    }

    /**
     * Map view wrapper. Its lifecycle calls are forwarded from this fragment, and its moved
     * listener lets map drags win over the scroll view.
     */
    private WorkAroundMapView mMapView;
    private GoogleMap googleMap;
    /**
     * Default marker icon, coloured by the booking status in onCreateView. onMarkerClick restores
     * it on the previously highlighted marker. It stays null if building it throws.
     */
    private BitmapDescriptor markIcon;
    /**
     * Marker currently drawn in the highlight colour. addMarker resets it to null, or sets it to
     * the only marker when the booking has exactly one address.
     */
    private Marker lastMarker;
    /**
     * Becomes true once any address point is added to the bounds builder. Nothing in this class
     * sets it back to false, so after the first marker it stays true for the life of the fragment.
     */
    private boolean isIncludedPoint = false;
    /**
     * Map from coordinate to the titles of all markers placed at that coordinate. Addresses with
     * identical coordinates share one key, so its size counts distinct points and decides whether
     * addMarker fits the camera to bounds.
     */
    private HashMap<LatLng, ArrayList<String>> mMarkerDataHashMap;
    private NestedScrollView nsv_main;
    private ProgressBar pb_add_service;
    private Integer booking_id;
    private CardView cv_my_earnings;
    private TextView tv_share_amount, tv_breakdown, tv_payment_terms, tv_share_status, tv_assign_invoice;
    /**
     * Last known contractor share. The network thread in setContractorShareNew and
     * setContractorPayment on the UI thread both write it, and the breakdown button passes the
     * value it holds at click time.
     */
    private double share_amount;
    private ProgressBar pb_payment_terms;
    private TextView txtOthersValue;

    private SwipeRefreshLayout srl_booking_detailes_activity;
    private RecyclerView rv_properties;
    private ProgressBar pb_properties;
    private ViewGroup ll_job_address, ll_free_parking,llNoBookings,rl_booking_map;
    private ViewGroup ll_update_booking_answer;
    private RecyclerView rl_booking_address, rl_update_booking_answer;

    /**
     * Binds every view first, because the setters below write straight into these fields. It then
     * makes sure a booking is loaded, wires the map, the pull-to-refresh and the click handlers,
     * and fills each section.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_job, container, false);
        pb_add_service = (ProgressBar) v.findViewById(R.id.pb_add_service);
        mMapView= (WorkAroundMapView) v.findViewById(R.id.mapView);
        nsv_main = v.findViewById(R.id.nsv_main);
        tvViewDesc = v.findViewById(R.id.tv_view_desc);
        tvJobAddressOnMap = v.findViewById(R.id.tv_booking_address_onMap);
        addService = v.findViewById(R.id.add_service);
        lvBookingService = v.findViewById(R.id.rv_booking_service);
        lvContactInfo = v.findViewById(R.id.rv_contact_info);
        rvParticipants = v.findViewById(R.id.rvParticipants);
        viewPhotos = v.findViewById(R.id.viewPhotos);
        sliderPager = v.findViewById(R.id.sliderPager);
        sliderPagerReplayToOffice = v.findViewById(R.id.sliderPagerReplayToOffice);

        add_contact = v.findViewById(R.id.add_contact);
        tv_free_parking = v.findViewById(R.id.tv_free_parking);
        ll_free_parking = v.findViewById(R.id.ll_free_parking);
        syncTime = v.findViewById(R.id.sync_time);
        LinearLayout nearestBookings = v.findViewById(R.id.nearest_bookings);
        LinearLayout llLocation = v.findViewById(R.id.ll_location);
        LinearLayout llRoute = v.findViewById(R.id.ll_route);
        ll_replay_to_office = v.findViewById(R.id.ll_replay_to_office);
        tv_view_discussion = v.findViewById(R.id.tv_view_discussion);
        tv_discussion_count = v.findViewById(R.id.tv_discussion_count);
        llAnswerQuestions= v.findViewById(R.id.ll_answer_questions);
        llAnswerQuestionsView= v.findViewById(R.id.ll_answer_questions_view);
        llAnswerQuestionsOthers= v.findViewById(R.id.ll_answer_questions_others);
        txtOthersValue= v.findViewById(R.id.txt_others_value);
        LinearLayout llComplaints = v.findViewById(R.id.ll_complaints);
        ExpandableHeightListView complaintList = v.findViewById(R.id.rv_booking_complaint);
        srl_booking_detailes_activity = v.findViewById(R.id.srl_booking_detailes_activity);

        ll_update_booking_answer= v.findViewById(R.id.ll_update_booking_answer);
        rl_update_booking_answer= v.findViewById(R.id.rl_update_booking_answer);


        cv_my_earnings = v.findViewById(R.id.cv_my_earnings);
        tv_share_amount = v.findViewById(R.id.tv_share_amount);
        tv_breakdown = v.findViewById(R.id.tv_breakdown);
        tv_payment_terms = v.findViewById(R.id.tv_payment_terms);
        tv_share_status = v.findViewById(R.id.tv_share_status);
        pb_payment_terms = v.findViewById(R.id.pb_payment_terms);
        tv_assign_invoice = v.findViewById(R.id.tv_assign_invoice);
        tv_add_address = v.findViewById(R.id.tv_add_address);
        rl_booking_address = v.findViewById(R.id.rl_booking_address);
        rv_properties = v.findViewById(R.id.rv_properties);
        pb_properties = v.findViewById(R.id.pb_properties);
        ll_job_address = v.findViewById(R.id.ll_job_address);
        llNoBookings = v.findViewById(R.id.llNoBookings);
        rl_booking_map = v.findViewById(R.id.rl_booking_map);

        // Covers the case where onCreate could not resolve a booking. It retries the database by
        // id, and with no id at all it sends the user to the dashboard and finishes the host.
        if(booking == null){
            if(booking_id != null){
                booking=Booking.getByID(booking_id);
            }
            else {
                startActivity(new Intent(getContext(),ContractorDashBoardNew.class));
                if(getActivity() != null){
                    getActivity().finish();
                    // Returns the bare inflated view early, because every setter below
                    // dereferences `booking`.
                    return v;
                }
            }
        }

        // Posted so the scroll runs after the first layout pass. Otherwise the scroll view can
        // open partway down, for example on the first focusable child.
        nsv_main.post(new Runnable() {
            @Override
            public void run() {
                nsv_main.smoothScrollTo(0, 0);
                nsv_main.requestFocus();
            }
        });

        // The map view needs its onCreate before it can resume or deliver a map. Failures are
        // reported to Crashlytics instead of stopping the fragment.
        try {
            mMapView.onCreate(savedInstanceState);
        }catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        if(mMapView != null) {
            // While the user drags the map, the parent NestedScrollView is told not to intercept
            // touches, so vertical drags pan the map instead of scrolling the page. Returning
            // false leaves the event for the map itself.
            mMapView.setOnMovedListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (nsv_main != null) {
                        nsv_main.requestDisallowInterceptTouchEvent(true);
                    }
                    return false;
                }
            });
        }

        try{
            // One status colour drives both the marker icon and the refresh spinner. markIcon must
            // exist before onMapReady reaches addMarker, which is why it is built here, before
            // setMapView runs.
            int color = AllowedBookingStatus.getColorByStatus(booking.getStatus());
            markIcon = BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(color));
            srl_booking_detailes_activity.setColorSchemeColors(color);
        }catch (Exception e){
            e.printStackTrace();
        }


        // A pull-to-refresh starts a full data sync through refresh and updatedData.
        // onLoadComplete stops the spinner afterwards.
        srl_booking_detailes_activity.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // Must run after mMapView.onCreate above, because it resumes the map view and requests the
        // map, and onMapReady later draws the markers.
        setMapView();

        // Each setter fills one section from the shared booking. setBookingDiscussion,
        // setProperties, getImages and setContractorShareNew (when online) start background
        // threads, so their sections fill in later.
        setBookingColor();
        setBookingDiscussion();

        setDescription(booking);

        /*set contact*/
        setContacts();

        setProperties(booking);
        setFreeParking();
        setAddress(booking);

        getImages(booking);

        setContractorShareNew(booking);
        setSyncTime(booking.getId());

        /*Complaints*/
        try{
            // Complaints are read from the local database for the logged-in user and this booking.
            // The section is hidden when the list is null or empty.
            List<Complaint> allBookingComplaints = Complaint.getAllBookingComplaints(MainApplication.getLoginUser(),booking.getId());
            if(allBookingComplaints != null && !allBookingComplaints.isEmpty()){
                BookingDetailsComplaintListAdapter complaintListAdapter = new BookingDetailsComplaintListAdapter(allBookingComplaints);
                llComplaints.setVisibility(View.VISIBLE);
                complaintList.setAdapter(complaintListAdapter);
                complaintList.setExpanded(true);
            }else {
                llComplaints.setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Add-service flow. Editing requires one of the booking's services to be assigned to the
        // logged-in user, then the edit rules must pass. An awaiting-update booking with no action
        // for today first forces a status change. Otherwise AddServiceActivity opens with request
        // code 1001, after the contractor's own services are downloaded if none are cached yet.
        addService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try{
                    boolean isAllowEdit = BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId());
                    if(isAllowEdit){

                        boolean canEdit = Utils.editRulesNew(booking);
					
                        if(canEdit){

                            // The status is compared case-insensitively with a string resource.
                            // For example, an awaiting-update booking with no entry from
                            // getTodayDatesWithAction gets the update-required dialog instead of
                            // the service screen.
                            if(booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_awaiting_update)) && BookingMultipleDays.getTodayDatesWithAction(booking.getId()).isEmpty()){
                                MsgWrapper.updateRequiredDialog(new UpdateAction() {
                                    @Override
                                    public void onUpdate(DialogInterface dialog) {
                                        dialog.dismiss();
                                        try {
                                            // The dialog acts on MainApplication.sLastActivity,
                                            // cast to the booking details activity. A different
                                            // foreground activity makes the cast throw, and the
                                            // exception is caught and reported.
                                            if(MainApplication.sLastActivity != null){
                                                ((BookingDetailesActivityNew)MainApplication.sLastActivity).openChangeStatusBookingDetailsDialog();
                                            }
                                        }catch (Exception e){
                                            dialog.dismiss();
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                });
                            }else {
                                // A count of zero means the contractor's service list is not
                                // stored locally yet. It is then fetched from the server before
                                // the add-service screen opens, and that fetch needs a connection.
                                final long contractorServicesCount = ContractorServices.getContractorServicesCount(MainApplication.getLoginUser());
                                if(contractorServicesCount == 0){
                                    if(MainApplication.isConnected){
                                        MsgWrapper.showRingProgress(pb_add_service,addService);
                                        // saveContractorServices runs on a worker thread. The
                                        // progress ring is dismissed from that thread, and only
                                        // the activity start is posted to the UI thread.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                HelloActivity.saveContractorServices();
                                                MsgWrapper.dismissRingProgress(pb_add_service,addService);


                                                if(MainApplication.sLastActivity != null){
                                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                Intent intent = new Intent(addService.getContext(), AddServiceActivity.class);
                                                                intent.putExtra("bookingId", booking.getId());
                                                                // Request code 1001 is matched in onActivityResult,
                                                                // which reloads the booking from the database and
                                                                // refreshes the services list in place.
                                                                startActivityForResult(intent,1001);
                                                            }catch (Exception e){
                                                                e.printStackTrace();
                                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                            }

                                                        }
                                                    });
                                                }
                                            }
                                        }).start();
                                    }else{
                                        MsgWrapper.MsgInternetIsOfflineBookingService();
                                    }
                                }else {
                                    try {
                                        Intent intent = new Intent(addService.getContext(), AddServiceActivity.class);
                                        intent.putExtra("bookingId", booking.getId());
                                        startActivityForResult(intent,1001);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            }
                        }else{
                            // When the edit rules refuse, the user may request access instead.
                            // DialogAccessRequestConfirm receives the booking id as a "booking_id"
                            // argument, and the request needs a connection.
                            if(MainApplication.isConnected){
                                try{
                                    DialogAccessRequestConfirm dialogAccessRequestConfirm = new DialogAccessRequestConfirm();
                                    Bundle args = new Bundle();
                                    args.putInt("booking_id",booking.getId());
                                    dialogAccessRequestConfirm.setArguments(args);
                                    dialogAccessRequestConfirm.show(MainApplication.sLastActivity.getSupportFragmentManager(),"AccessRequestConfirm");
                                }catch (Exception e){
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }else {
                                MsgWrapper.MsgInternetIsOfflineRequestAccess();
                            }
                        }
                    }else {
                        // This branch is reached when no service of this booking is assigned to
                        // the logged-in user.
                        MsgWrapper.showSnackBar(v,getString(R.string.bookings_in_job_requests_can_not_be_edited));
                    }
                }catch (Exception e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
        // Opens the full discussion only when online, passing the booking id and the last fetched
        // response, which may still be null. The result comes back with REQUEST_DISCUSSION.
        tv_view_discussion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (MainApplication.isConnected) {
                        Intent int_chat = new Intent(getActivity(), DiscussionBookingActivity.class);
                        int_chat.putExtra("type", "booking");
                        int_chat.putExtra("type_id", booking.getId());
                        int_chat.putExtra("Discussion", AllDiscussionBookingResponse);
                        startActivityForResult(int_chat, REQUEST_DISCUSSION);
                    }
                    else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        nearestBookings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // Opens the nearest-bookings screen for this booking's id, started from this
                    // fragment.
                    Intent intent = new Intent(MainApplication.sLastActivity, NearestBookingActivity.class);
                    intent.putExtra("bookingID", booking.getId());
                    startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        /*Location*/
        llLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recentres the existing map on the booking's own coordinates. googleMap stays
                // null for virtual bookings or until onMapReady, and the resulting exception is
                // caught and reported.
                try{
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(booking.getLat(), booking.getLon()));
                    googleMap.animateCamera(cameraUpdate);

                }catch (Exception e){
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        /*Route*/
        llRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Routing is offered only when addressRules allows the full address. The URI
                    // asks for driving navigation to "lat,lon", for example
                    // "google.navigation:q=-33.8,151.2&mode=d", and it is restricted to the Google
                    // Maps app package.
                    if (Utils.addressRules(booking)) {
                        Uri gmmIntentUri = Uri.parse("google.navigation:q="+booking.getLat()+","+booking.getLon()+"&mode=d");

                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        // resolveActivity returns null when the Maps app is not installed, and the
                        // user then gets a message instead of an ActivityNotFoundException.
                        if (mapIntent.resolveActivity(MainApplication.sLastActivity.getPackageManager()) != null) {
                            MainApplication.sLastActivity.startActivity(mapIntent);
                        } else {
                            MsgWrapper.MsgGoogleMapNotSupported();
                        }
                    }else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);
                        builder.setMessage(R.string.can_not_route);
                        builder.setPositiveButton(getString(R.string.ok_).toUpperCase(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                }catch (Exception e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
        // bookingServiceList is the list instance the adapter holds. refreshBookingServices later
        // changes this same list and notifies the adapter, so it must not be reassigned.
        try {
            if (booking.getBookingService() != null && booking.getBookingService().size()>0){
                bookingServiceList.clear();
                bookingServiceList.addAll(booking.getBookingService());
                bookingDetailsServicesListAdapter = new BookingDetailsServicesListAdapter(this,getActivity(), bookingServiceList);
                lvBookingService.setAdapter(bookingDetailsServicesListAdapter);
                lvBookingService.setExpanded(true);
            }

            // Add-contact flow. It uses the same assignment and edit-rule gates as add-service,
            // plus one more: every service must already be accepted. If not, a snackbar offers to
            // accept the rejected services on the spot.
            add_contact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        boolean isAllowEdit = BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId());
                        if(isAllowEdit){
                            // if service is accepted
                            boolean isAllowAddContact = BookingService.canEditBookingIfServicesIsAccepted(booking.getId());
                            if(isAllowAddContact){
                                boolean canEdit = Utils.editRulesNew(booking);
                                if(canEdit){
                                    try {
                                        AddContactBookingDetailsDialog addContactBookingDetailsDialog = AddContactBookingDetailsDialog.getInstance(booking);
                                        addContactBookingDetailsDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(),"add_contact");
                                    }catch (Exception e){
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }else {
                                    if(MainApplication.isConnected){
                                        try{
                                            DialogAccessRequestConfirm dialogAccessRequestConfirm = new DialogAccessRequestConfirm();
                                            Bundle args = new Bundle();
                                            args.putInt("booking_id",booking.getId());
                                            dialogAccessRequestConfirm.setArguments(args);
                                            dialogAccessRequestConfirm.show(MainApplication.sLastActivity.getSupportFragmentManager(),"AccessRequestConfirm");
                                        }catch (Exception e){
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }else {
                                        MsgWrapper.MsgInternetIsOfflineRequestAccess();
                                    }
                                }
                            }else{
                                /*services must be accepted*/
                                try{
                                    // setDuration(4000) replaces the LENGTH_LONG duration. The
                                    // snackbar text is allowed three lines, so the longer message
                                    // is not cut to the default line count.
                                    Snackbar snackbar = Snackbar.make(v, MainApplication.sLastActivity.getString(R.string.services_must_be_accepted), Snackbar.LENGTH_LONG).setDuration(4000);
                                    TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                                    textView.setMaxLines(3);
                                    snackbar.setAction(R.string.accept, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            try{
                                                // onSuccess is posted to the UI thread because it
                                                // may arrive on another thread. The booking is
                                                // reloaded from the database by id, and every
                                                // section is rebuilt through refreshBooking.
                                                new AcceptAndRejectHandler(booking.getId(),MainApplication.sLastActivity).acceptTheRejectedServices(new OnAcceptServices() {
                                                    @Override
                                                    public void onSuccess() {
                                                        if(MainApplication.sLastActivity != null){
                                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    booking = Booking.getByID(booking.getId());
                                                                    refreshBooking(booking);
                                                                }
                                                            });
                                                        }
                                                    }
                                                });

                                            }catch (Exception e){
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        }
                                    });
                                    snackbar.setActionTextColor(ContextCompat.getColor(MainApplication.getContext(),
                                            R.color.colorPrimary));
                                    snackbar.show();
                                }catch (Exception e){
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        }else {
                            MsgWrapper.showSnackBar(v,getString(R.string.bookings_in_job_requests_can_not_be_edited));
                        }
                    }catch (Exception e){
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });

            // Add-address flow. Unlike the other two buttons it requires a connection before any
            // check runs. It then applies the assignment, accepted-services, edit-rule and
            // awaiting-update gates, plus a service-area check and addressRules.
            tv_add_address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try{
                        if (MainApplication.isConnected) {
                            boolean isAllowEdit = BookingService.canEditBookingIfOneServiceAssignedToLoggedUser(booking.getId());
                            if(isAllowEdit){
                                // if service is accepted
                                boolean isAllowAddContact = BookingService.canEditBookingIfServicesIsAccepted(booking.getId());
                                if(isAllowAddContact){
                                    boolean canEdit = Utils.editRulesNew(booking);
                                    if(canEdit){
                                        if(booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_awaiting_update)) && BookingMultipleDays.getTodayDatesWithAction(booking.getId()).isEmpty()){
                                            MsgWrapper.updateRequiredDialog(new UpdateAction() {
                                                @Override
                                                public void onUpdate(DialogInterface dialog) {
                                                    dialog.dismiss();
                                                    try {
                                                        if(MainApplication.sLastActivity != null){
                                                            ((BookingDetailesActivityNew)MainApplication.sLastActivity).openChangeStatusBookingDetailsDialog();
                                                        }
                                                    }catch (Exception e){
                                                        dialog.dismiss();
                                                        e.printStackTrace();
                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                    }
                                                }
                                            });
                                        }
                                        else {
                                            // isAllowServices gates the address editor. When it
                                            // fails, the user is told they do not provide this
                                            // service in this city.
                                            if(Utils.isAllowServices(booking)){
                                                if (Utils.addressRules(booking)){
                                                    try {
                                                        // Opens the address editor in add mode for the job
                                                        // address, with position -1 passed alongside isAdd.
                                                        // The screen starts without a result request, so the
                                                        // host must call refreshBookingAddress for the list
                                                        // to change.
                                                        Intent intent = new Intent(MainApplication.sLastActivity, AddEditBookingAddressActivity.class);
                                                        intent.putExtra("booking_id", booking.getId());
                                                        intent.putExtra("isJobAddress", true);
                                                        intent.putExtra("isAdd", true);
                                                        intent.putExtra("position", -1);
                                                        startActivity(intent);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                    }
                                                }else {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);
                                                    builder.setMessage(R.string.customer_address_can_not_edited);
                                                    builder.setPositiveButton(getString(R.string.ok_).toUpperCase(), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                    AlertDialog alertDialog = builder.create();
                                                    alertDialog.show();
                                                }
                                            }else {
                                                MsgWrapper.showAlertDialog(getResources().getString(R.string.edit_denied), getResources().getString(R.string.you_do_not_provide_this_service_in_this_city), getActivity());
                                            }
                                        }
                                    }else {
                                        if(MainApplication.isConnected){
                                            try{
                                                DialogAccessRequestConfirm dialogAccessRequestConfirm = new DialogAccessRequestConfirm();
                                                Bundle args = new Bundle();
                                                args.putInt("booking_id",booking.getId());
                                                dialogAccessRequestConfirm.setArguments(args);
                                                dialogAccessRequestConfirm.show(MainApplication.sLastActivity.getSupportFragmentManager(),"AccessRequestConfirm");
                                            }catch (Exception e){
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        }else {
                                            MsgWrapper.MsgInternetIsOfflineRequestAccess();
                                        }
                                    }
                                }else{
                                    /*services must be accepted*/
                                    try{
                                        Snackbar snackbar = Snackbar.make(v, MainApplication.sLastActivity.getString(R.string.services_must_be_accepted), Snackbar.LENGTH_LONG).setDuration(4000);
                                        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                                        textView.setMaxLines(3);
                                        snackbar.setAction(R.string.accept, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                try{
                                                    new AcceptAndRejectHandler(booking.getId(),MainApplication.sLastActivity).acceptTheRejectedServices(new OnAcceptServices() {
                                                        @Override
                                                        public void onSuccess() {
                                                            if(MainApplication.sLastActivity != null){
                                                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        booking = Booking.getByID(booking.getId());
                                                                        refreshBooking(booking);
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });

                                                }catch (Exception e){
                                                    e.printStackTrace();
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                }
                                            }
                                        });
                                        snackbar.setActionTextColor(ContextCompat.getColor(MainApplication.getContext(),
                                                R.color.colorPrimary));
                                        snackbar.show();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            }else {
                                MsgWrapper.showSnackBar(v,getString(R.string.bookings_in_job_requests_can_not_be_edited));
                            }
                        }else {
                            MsgWrapper.MsgNoInternetConnection();
                        }
                    }catch (Exception e){
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });

            // True when at least one service is rejected and not accepted. The loop never breaks,
            // but the result is the same as stopping at the first match.
            boolean hasRejectedService = false;
            try {
                if (booking.getBookingService() != null) {
                    List<BookingService> bookingServices = new ArrayList<>(booking.getBookingService());
                    for(BookingService bookingService : bookingServices){
                        if(bookingService.getIs_rejected() && !bookingService.getIs_accepted()){
                            hasRejectedService = true;
                        }
                    }
                }
                // The rejection-answer view is shown for such a booking or for a job request. The
                // update-form answers are rendered next from the same booking.
                showAnswerRejectView(hasRejectedService);
                setUpdateBookingAnswer(booking);


            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Shows the "last update" label followed by the booking's last update time, only when the
     * foreground activity is the booking details screen. Any failure leaves the label empty.
     */
    private void setSyncTime(int booking_id) {
        try{
            if(MainApplication.sLastActivity instanceof BookingDetailesActivityNew){
                String time = MainApplication.sLastActivity.getString(R.string.last_update) + Utils.getBookingLastUpdateTime(booking_id);
                syncTime.setText(time);
            }

        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            syncTime.setText("");
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1001 is the add-service screen. Any other successful result that carries
        // isDiscussionSend=true reloads the discussion preview. The discussion branch keys on that
        // extra, not on REQUEST_DISCUSSION.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            booking = Booking.getByID(booking_id);
            refreshBookingServices(booking);
        }
        else if(resultCode == Activity.RESULT_OK && data.getBooleanExtra("isDiscussionSend",false)){
            setBookingDiscussion();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs only inside the booking details host. It resumes the map view, initialises the Maps SDK
     * with the activity, then requests the map asynchronously, so onMapReady draws the markers
     * once it arrives.
     */
    private void setMapView() {
        if (getActivity() instanceof BookingDetailesActivityNew) {
            try{
                if(mMapView != null) {
                    mMapView.onResume();
                }

                MapsInitializer.initialize(getActivity());
            }catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            if(mMapView != null) {
                mMapView.getMapAsync(this);
            }
        }
    }

    /**
     * Re-renders every section from a new booking. When lvBookingService is null the views have
     * not been created, and only the field is replaced. The map markers and the discussion preview
     * are not redrawn here.
     */
    public void refreshBooking(Booking booking) {
        if(booking != null){
            try{
                this.booking = booking;
                if (lvBookingService != null) {
                    setBookingColor();
                    setFreeParking();

                    setDescription(booking);

                    // An empty or null service list leaves the previous adapter and rows on
                    // screen.
                    if (booking.getBookingService() != null && booking.getBookingService().size() > 0) {
                        bookingServiceList.clear();
                        bookingServiceList.addAll(booking.getBookingService());
                        bookingDetailsServicesListAdapter = new BookingDetailsServicesListAdapter(this,getActivity(), bookingServiceList);
                        lvBookingService.setAdapter(bookingDetailsServicesListAdapter);
                        lvBookingService.setExpanded(true);
                    }

                    setContacts();
                    setProperties(booking);
                    setAddress(booking);
                    getImages(booking);
                    boolean hasRejectedService = false;
                    if (booking.getBookingService() != null) {
                        List<BookingService> bookingServices = new ArrayList<>(booking.getBookingService());
                        for(BookingService bookingService : bookingServices){
                            if(bookingService.getIs_rejected() && !bookingService.getIs_accepted()){
                                hasRejectedService = true;
                            }
                        }
                    }
                    showAnswerRejectView(hasRejectedService);
                    setUpdateBookingAnswer(booking);
                    setContractorShareNew(booking);
                    setSyncTime(booking.getId());
                }
            }catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides the description when it is null, empty or only "<p><br></p>". Otherwise it strips
     * empty div and paragraph breaks, converts the HTML to text, trims it, and turns each pair of
     * newlines into one. For example, "a\n\nb" becomes "a\nb", while "a\n\n\n\nb" becomes "a\n\nb"
     * after this single pass.
     */
    private void setDescription(Booking booking) {
        try{
            if(tvViewDesc != null){
                if (booking.getDescription() == null || booking.getDescription().equalsIgnoreCase("")
                        || booking.getDescription().equalsIgnoreCase("<p><br></p>")) {
                    tvViewDesc.setVisibility(View.GONE);
                } else {
                    String sDesc = ("" + Utils.fromHtml(booking.getDescription().replace("<div><br></div>", "").replace("<p><br></p>", ""))).trim();
                    final String lessTxt="View Less";
                    final String moreTxt="View More";
                    StringBuilder desc=new StringBuilder(sDesc);
                    desc=new StringBuilder((desc.toString().replaceAll("\n\n", "\n")));

                    tvViewDesc.setText(desc.toString());

                    // A one-element array so the posted Runnable below can read the label chosen
                    // on this thread.
                    final String[] when = {moreTxt};

                    // Expanded state: no line limit, " View Less" appended after the text, and
                    // setSpanClick makes that label a clickable link. LinkMovementMethod is what
                    // lets the TextView deliver span clicks.
                    if(isExpand){
                        tvViewDesc.setMaxLines(Integer.MAX_VALUE);
                        tvViewDesc.setEllipsize(null);
                        when[0] = lessTxt;

                        String text=tvViewDesc.getText() +" "+when[0];
                        tvViewDesc.setText(text);
                        tvViewDesc.setMovementMethod(LinkMovementMethod.getInstance());
                        setSpanClick(tvViewDesc, when[0]);
                    }else {
                        // Collapsed state: three lines at most. The truncation waits for a posted
                        // Runnable because getLayout() returns null until the TextView has been
                        // laid out.
                        tvViewDesc.setMaxLines(3);
                        when[0] = moreTxt;
                        // Cut the third line short so "... View More" fits at its end
                        tvViewDesc.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Only descriptions longer than three lines get truncated.
                                    // Shorter ones keep their text and show no View More link.
                                    if(tvViewDesc != null && tvViewDesc.getLayout() != null && tvViewDesc.getLayout().getLineCount() > 3){
                                        int lineEndIndex = tvViewDesc.getLayout().getLineEnd(2);
                                        // The 4 is the length of "... ". With a third line ending
                                        // at character 120 and "View More" (9 chars), the text
                                        // keeps chars 0 to 106 and appends "... View More", 120
                                        // chars in all. When 13 is not less than the line end, the
                                        // text is left unchanged.
                                        String text = when[0].length() + 4 >= lineEndIndex  ? tvViewDesc.getText().toString() : tvViewDesc.getText().subSequence(0, lineEndIndex - (when[0].length() + 4)) + "... " + when[0];
                                        tvViewDesc.setText(text);
                                        tvViewDesc.setMovementMethod(LinkMovementMethod.getInstance());
                                        setSpanClick(tvViewDesc, when[0]);
                                    }

                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Loads the customer's properties from the server and marks the values chosen for this
     * booking. It only runs when online and the logged-in user has properties enabled; otherwise
     * the section is hidden. Progress and results are posted back through
     * MainApplication.sLastActivity.
     */
    public void setProperties(final Booking booking) {
        this.booking = booking;
        if(MainApplication.isConnected && MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isHas_properties()){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final ArrayList<Serializable> list;
                        list = new ArrayList<Serializable>();

                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pb_properties.setVisibility(View.VISIBLE);
                                rv_properties.setVisibility(View.GONE);
                            }
                        });

                        // Without a customer the request is sent with customer id 0.
                        int customerID=0;
                        if (booking.getCustomer() != null)
                            customerID = booking.getCustomer().getId();

                        GetCustomerProperties getCustomerProperties=RequestWrapper.getCustomerProperties("contractor",MainApplication.getLoginUser().getAccess_token(),customerID,booking.getId());

                        if(getCustomerProperties != null && getCustomerProperties.isSuccess() && getCustomerProperties.getCustomerProperities() != null && !getCustomerProperties.getCustomerProperities().isEmpty()){
                            ArrayList<String> propertiesIds = new ArrayList<>();
                            // Collects every selected value id from the booking's comma-separated
                            // value_ids strings. For example, "3,5" and "8" yield ["3", "5", "8"].
                            if(booking.getSelectedProperties() != null && !booking.getSelectedProperties().isEmpty()){
                                ArrayList<BookingSelectedProperties> selectedProperties = new ArrayList<>(booking.getSelectedProperties());
                                for(int i1 = 0; i1 < selectedProperties.size(); i1++){
                                    String ids = selectedProperties.get(i1).getValue_ids();
                                    if(ids != null && !ids.equalsIgnoreCase("")){
                                        List<String> items = new ArrayList<String>(Arrays.asList(ids.trim().split(",")));
                                        propertiesIds.addAll(items);
                                    }
                                }
                            }

                            // Builds a flat list in which each property is followed by its values
                            // whose customer_property_id is among the selected ids. Each such
                            // value is tagged with its parent property_id and checked. For
                            // example, property A with values 3, 4 and 5, and selection [3, 5],
                            // gives [A, 3, 5].
                            for(int i1 = 0; i1 < getCustomerProperties.getCustomerProperities().size(); i1++){
                                list.add(getCustomerProperties.getCustomerProperities().get(i1));
                                if( getCustomerProperties.getCustomerProperities().get(i1).getValues() != null && !getCustomerProperties.getCustomerProperities().get(i1).getValues().isEmpty()){
                                    for(int i2 = 0; i2 < getCustomerProperties.getCustomerProperities().get(i1).getValues().size(); i2++){
                                        if(propertiesIds.contains(String.valueOf(getCustomerProperties.getCustomerProperities().get(i1).getValues().get(i2).getCustomer_property_id()).trim())){
                                            getCustomerProperties.getCustomerProperities().get(i1).getValues().get(i2).setProperty_id(getCustomerProperties.getCustomerProperities().get(i1).getProperty_id());
                                            getCustomerProperties.getCustomerProperities().get(i1).getValues().get(i2).setChecked(true);
                                            list.add(getCustomerProperties.getCustomerProperities().get(i1).getValues().get(i2));
                                        }
                                    }
                                }
                            }

                            // A successful response with an empty result list hides both the
                            // spinner and the list.
                            if(!list.isEmpty()){
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {

                                            // Properties are editable only when the booking's
                                            // customer has the user role "contractor".
                                            boolean isEditable = (booking.getCustomer() != null &&  booking.getCustomer().getUser_role() != null && booking.getCustomer().getUser_role().equalsIgnoreCase("contractor"));

                                            rv_properties.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity));
                                            // When the adapter saves from this screen,
                                            // onSuccessFromBooking runs setProperties again with
                                            // the returned booking, which fetches and rebuilds the
                                            // whole list. The other two callbacks do nothing here.
                                            BookingPropertiesAdapter bookingPropertiesAdapter = new BookingPropertiesAdapter(getActivity(), list,booking.getCustomer().getId() , booking_id, isEditable, booking.getStatus(),true, propertiesIds, new OnSaveCustomerProperties() {
                                                @Override
                                                public void onSuccess() {

                                                }

                                                @Override
                                                public void onSuccessFromBooking(Booking mBooking) {
                                                    setProperties(mBooking);
                                                }

                                                @Override
                                                public void onEditFromBookingDetails(int propertyId, String propertyValuesIds, int customer_id, int bookingId) {

                                                }
                                            });
                                            rv_properties.setAdapter(bookingPropertiesAdapter);
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                // Posted after the adapter Runnable. Both go through the same
                                // UI-thread queue, so the list becomes visible only after its
                                // adapter is set.
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pb_properties.setVisibility(View.GONE);
                                        rv_properties.setVisibility(View.VISIBLE);
                                    }
                                });
                            }else {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pb_properties.setVisibility(View.GONE);
                                        rv_properties.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }else {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pb_properties.setVisibility(View.GONE);
                                    rv_properties.setVisibility(View.GONE);
                                }
                            });
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }else {
            // Offline, or for users without properties, the section is hidden. This also goes
            // through runOnUiThread because setProperties can be called from adapter callbacks.
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pb_properties.setVisibility(View.GONE);
                    rv_properties.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Builds the contacts list with the customer themselves first, as a synthetic CustomerContact
     * with id -1 copied from the customer's name, phone, mobile and email fields. The customer's
     * stored contacts follow it. Nothing is set when the booking has no customer.
     */
    private void setContacts() {
        try{
            if(booking.getCustomer() != null){
                ArrayList<CustomerContact> customerContacts;
                if(booking.getCustomer().getCustomerContacts() != null){
                    customerContacts = new ArrayList<>(booking.getCustomer().getCustomerContacts());
                }else {
                    customerContacts = new ArrayList<>();
                }
                CustomerContact customerContact=new CustomerContact();
                customerContact.setTitle("");
                customerContact.setUser_role(booking.getCustomer().getUser_role());
                customerContact.setFirst_name(booking.getCustomer().getFirst_name1());
                customerContact.setLast_name(booking.getCustomer().getLast_name1());
                customerContact.setPhone1(booking.getCustomer().getPhone1());
                customerContact.setPhone2(booking.getCustomer().getPhone2());
                customerContact.setPhone3(booking.getCustomer().getPhone3());
                customerContact.setMobile1(booking.getCustomer().getMobile1());
                customerContact.setMobile2(booking.getCustomer().getMobile2());
                customerContact.setMobile3(booking.getCustomer().getMobile3());

                customerContact.setEmail1( booking.getCustomer().getEmail1());
                customerContact.setEmail2( booking.getCustomer().getEmail2());
                customerContact.setEmail3(booking.getCustomer().getEmail3());
                customerContact.setCustomer(booking.getCustomer());
                customerContact.setId(-1);
                customerContacts.add(0,customerContact);


                BookingDetailsContactListAdapter bookingDetailsContactListAdapter = new BookingDetailsContactListAdapter(getActivity(),booking, customerContacts);
                lvContactInfo.setAdapter(bookingDetailsContactListAdapter);
                lvContactInfo.setExpanded(true);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The row appears only when the logged-in user has free parking display enabled. A
     * free_parking value of 1 shows yes, and any other value shows no.
     */
    private void setFreeParking() {
        try{
            if(MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_free_parking()){
                ll_free_parking.setVisibility(View.VISIBLE);
                if(tv_free_parking != null){
                    if(booking.getFree_parking() == 1){
                        tv_free_parking.setText(R.string.yes);
                    }else {
                        tv_free_parking.setText(R.string.no);
                    }
                }
            }else {
                ll_free_parking.setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Virtual bookings have no location, so the map and job address sections are hidden and
     * googleMap stays unset. For other bookings the map is cleared, configured and given markers.
     * Zoom gestures are allowed only when addressRules shows the full address.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        if (this.booking.getBusiness_type() != null && this.booking.getBusiness_type() == Booking.BusinessType.virtual) {
            setNoAddress();
        }
        else {
            googleMap.clear();
            this.googleMap = googleMap;
            googleMap.getUiSettings().setCompassEnabled(true);
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
            googleMap.getUiSettings().setMapToolbarEnabled(true);
            googleMap.getUiSettings().setScrollGesturesEnabled(true);

            if(booking != null && Utils.addressRules(booking)){
                googleMap.getUiSettings().setZoomGesturesEnabled(true);

            }else {
                googleMap.getUiSettings().setZoomGesturesEnabled(false);
            }

            addMarker();
        }
    }

    /**
     * Restores the default icon on the previous marker and paints the clicked one in the primary
     * colour. The job address line then shows the address whose coordinate matches the marker.
     * Returning true consumes the click, so the map does not run its default behaviour of centring
     * and opening the info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        try {
            if (lastMarker != null) {
                lastMarker.setIcon(markIcon);
            }
            lastMarker = marker;
            lastMarker.setIcon(BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary))));
            // The marker's address index is read from the position of its coordinate among the
            // booking's addresses, in their order. That index is then used to pick an entry from
            // the booking's addresses.
            List<LatLng> keys = new ArrayList<>();
            // The keys are built in the same iteration order as the list copied below, so an index
            // found in keys picks the matching address. For example, with addresses A(1,2) and
            // B(3,4), a click at (3,4) gives index 1 and shows B. For duplicate coordinates
            // indexOf returns the first.
            for (BookingAddress address : booking.getAddresses())
                keys.add(new LatLng(address.getLat(), address.getLon()));
            for (Map.Entry<LatLng, ArrayList<String>> entry : mMarkerDataHashMap.entrySet()) {
                if (entry.getKey().equals(marker.getPosition())) {

                    int i = keys.indexOf(entry.getKey());
                    if(booking != null && booking.getAddresses() != null && !booking.getAddresses().isEmpty())
                        setAddressWithRule(new ArrayList<>(booking.getAddresses()).get(i));

                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return true;
    }

    /**
     * Used for virtual bookings: hides both the job address block and the map container.
     */
    private void setNoAddress() {
        ll_job_address.setVisibility(View.GONE);
        rl_booking_map.setVisibility(View.GONE);
    }

    /**
     * Redraws all markers from scratch. It clears the map and the marker map, adds one marker per
     * booking address with the status-coloured icon, and groups titles by coordinate. When more
     * than one distinct point exists, the camera fits all points after the map has loaded.
     */
    private void addMarker() {
        try {
            if(googleMap != null){
                googleMap.clear();
                mMarkerDataHashMap = new HashMap<>();
                lastMarker = null;
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                // booking.getAddresses() must not be null here. A null throws, and the outer catch
                // leaves the map without markers.
                if(booking != null && !booking.getAddresses().isEmpty()){
                    ArrayList<BookingAddress> bookingAddressList = new ArrayList<>(booking.getAddresses());
                    if(!bookingAddressList.isEmpty()){
                        for (int i = 0; i < bookingAddressList.size(); i++) {
                            LatLng latLng = new LatLng(bookingAddressList.get(i).getLat(), bookingAddressList.get(i).getLon());
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.title(bookingAddressList.get(i).getBooking_address());
                            markerOptions.snippet(getResources().getString(R.string.app_name));
                            markerOptions.position(latLng);
                            markerOptions.icon(markIcon);
                            try {
                                // Each address starts a 1 ms camera move to it at zoom level 10,
                                // so with no bounds fit the camera ends over the last address.
                                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10), 1, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Marker m = googleMap.addMarker(markerOptions);
                            builder.include(latLng);
                            isIncludedPoint = true;
                            // With a single address that marker starts as the highlighted one, so
                            // the next click on it simply repaints the same marker.
                            if(bookingAddressList.size() == 1){
                                lastMarker = m;
                            }

                            try {
                                // Several addresses at the same coordinate add their titles to one
                                // list instead of creating separate keys.
                                if (mMarkerDataHashMap.containsKey(latLng)) {
                                    mMarkerDataHashMap.get(latLng).add(m.getTitle());

                                } else {
                                    ArrayList<String> list = new ArrayList<>();
                                    list.add(m.getTitle());
                                    mMarkerDataHashMap.put(latLng, list);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
                try {
                    googleMap.setOnMarkerClickListener(this);
                    // This overload takes bounds, width, height and padding. The screen width is
                    // the width, 220 dp converted by Utils.dp2pxInt is the height, and 12% of the
                    // width is the padding. For example, a 1080 px wide screen gives a padding of
                    // (int) 129.6 = 129 px.
                    if (isIncludedPoint && mMarkerDataHashMap.size()>1) {
                        LatLngBounds rectBound = builder.build();
                        int width = getResources().getDisplayMetrics().widthPixels;
                        int paddingTop = Utils.dp2pxInt(220);
                        int paddingBottom = (int) (width * 0.12);
                        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(rectBound, width, paddingTop,paddingBottom);

                        // The fit is deferred until the map has finished loading, and a later call
                        // to addMarker replaces this callback.
                        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {
                                try{
                                    googleMap.animateCamera(cu);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the shared booking and fetches its photos on a worker thread. Offline, or when the
     * request throws, the photos block is hidden. Otherwise the response, which may be null, goes
     * to setImage on the UI thread.
     */
    public void getImages(final Booking booking){
        this.booking = booking;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    if(MainApplication.isConnected){
                        final GetBookingImagesResponse getBookingImagesResponse = RequestWrapper.getBookingImages(booking.getId());
                        if(MainApplication.sLastActivity != null){
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setImage(getBookingImagesResponse);
                                }
                            });
                        }
                    }else {
                        hideViewPhotos();
                    }

                }catch (Exception e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    hideViewPhotos();
                }
            }
        }).start();
    }

    /**
     * Called from worker threads, so the visibility change is posted to the foreground activity's
     * UI thread. Nothing happens when no activity is recorded.
     */
    private void hideViewPhotos() {
        if(MainApplication.sLastActivity != null){
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        if(viewPhotos != null){
                            viewPhotos.setVisibility(View.GONE);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }


                }
            });
        }
    }

    /**
     * Shows the photos block only for an authorised response with at least one usable image. For
     * example, three results where one has thumbnail path "0" give a two-page slider. Null,
     * unauthorised or empty responses hide the block.
     */
    public void setImage(GetBookingImagesResponse getBookingImagesResponse) {
        try {
            if(getBookingImagesResponse != null && getBookingImagesResponse.getAuthrezed()){
                List<Image> images = getBookingImagesResponse.getResult();
                if(images != null && !images.isEmpty()){
                    this.images.clear();
                    for (int i = 0; i < images.size(); i++) {
                        Image imageObject = images.get(i);
                        imageObject.setBooking(booking);
                        if(!imageObject.getThumbnailPath().equals("0")){
                            this.images.add(imageObject);
                        }
                        // Shows the block as soon as the first usable image is kept. The check
                        // after the loop decides the final visibility.
                        if(this.images.size()>0){
                            viewPhotos.setVisibility(View.VISIBLE);
                        }
                    }
                    if (this.images.size() > 0) {
                        viewPhotos.setVisibility(View.VISIBLE);
                    }
                    else {
                        viewPhotos.setVisibility(View.GONE);
                    }
                    adapter = new ImageSliderAdapter(getContext(), this.images);
                    sliderPager.setAdapter(adapter);
                }else {
                    viewPhotos.setVisibility(View.GONE);
                }
            }else {
                viewPhotos.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    /**
     * Backing list shared with BookingDetailsServicesListAdapter. It is only cleared and refilled,
     * never reassigned, so the adapter keeps seeing its contents.
     */
    private ArrayList<BookingService> bookingServiceList = new ArrayList<>();
    /**
     * Refreshes the services rows in place through notifyDataSetChanged, without building a new
     * adapter. A booking with no services leaves the previous rows unchanged.
     */
    public void refreshBookingServices(Booking booking) {
        try{
            this.booking = booking;
            if(booking != null){
                if (booking.getBookingService() != null && booking.getBookingService().size()>0){
                    bookingServiceList.clear();
                    bookingServiceList.addAll(booking.getBookingService());
                    if(bookingDetailsServicesListAdapter!= null)
                        bookingDetailsServicesListAdapter.notifyDataSetChanged();

                    if(lvBookingService != null)
                        lvBookingService.setExpanded(true);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Entry point after the address editor changes data: replaces the shared booking and rebuilds
     * only the address list and the job address line.
     */
    public void refreshBookingAddress(Booking booking) {
        try{
            this.booking = booking;
            setAddress(booking);

        }catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Virtual bookings hide the address sections. Other bookings get the list of all addresses,
     * and the job address line shows the first one. The add button is hidden once three or more
     * addresses exist, and this class never makes it visible again.
     */
    private void setAddress(Booking booking) {
        try{
            if (booking.getBusiness_type() != null && booking.getBusiness_type() == Booking.BusinessType.virtual) {
                setNoAddress();
            }
            else {
                ArrayList<BookingAddress> bookingAddressList = new ArrayList<>(booking.getAddresses());

                if(!bookingAddressList.isEmpty()){

                    rl_booking_address.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity));
                    BookingAddressAdapter bookingAddressAdapter = new BookingAddressAdapter(MainApplication.sLastActivity,bookingAddressList);
                    rl_booking_address.setAdapter(bookingAddressAdapter);
                    if(bookingAddressList.size() >= 3){
                        tv_add_address.setVisibility(View.GONE);
                    }
                    setAddressWithRule(bookingAddressList.get(0));
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the job address line from one address. When addressRules allows, the line is the full
     * address; otherwise only suburb, postcode and state. Blank parts are skipped. For example,
     * unit "4", number "12", street "High St", suburb "Hill", postcode "2000" and state "NSW" give
     * "4, 12 High St Hill 2000 NSW ", while the restricted form gives "Hill 2000 NSW ". Both keep
     * a trailing space.
     */
    private void setAddressWithRule(BookingAddress a) {
        StringBuilder address = new StringBuilder();
        if (Utils.addressRules(booking)) {
            if (a.getUnit_lot_number() != null && !a.getUnit_lot_number().trim().equalsIgnoreCase("")) {
                address.append(a.getUnit_lot_number());
                address.append(", ");
            }
            if (a.getStreet_number() != null && !a.getStreet_number().trim().equalsIgnoreCase("")) {
                address.append(a.getStreet_number());
                address.append(" ");
            }
            if (a.getStreet_address() != null && !a.getStreet_address().trim().equalsIgnoreCase("")) {
                address.append(a.getStreet_address());
                address.append(" ");
            }
            if (a.getSuburb() != null && !a.getSuburb().trim().equalsIgnoreCase("")) {
                address.append(a.getSuburb());
                address.append(" ");
            }
            if (a.getPostcode() != null && !a.getPostcode().trim().equalsIgnoreCase("")) {
                address.append(a.getPostcode());
                address.append(" ");
            }
            if (a.getState() != null && !a.getState().trim().equalsIgnoreCase("")) {
                address.append(a.getState());
                address.append(" ");
            }
        } else {
            if (a.getSuburb() != null && !a.getSuburb().trim().equalsIgnoreCase("")) {
                address.append(a.getSuburb());
                address.append(" ");
            }
            if (a.getPostcode() != null && !a.getPostcode().trim().equalsIgnoreCase("")) {
                address.append(a.getPostcode());
                address.append(" ");
            }
            if (a.getState() != null && !a.getState().trim().equalsIgnoreCase("")) {
                address.append(a.getState());
                address.append(" ");
            }
        }
        tvJobAddressOnMap.setText(address.toString());
    }

    /**
     * Entry point after a contact change: rebuilds the contacts list and reloads the properties,
     * because the properties request uses the booking's customer.
     */
    public void refreshBookingCustomerContact(Booking booking) {

        try{
            this.booking = booking;
            setContacts();
            setProperties(booking);

        }catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    private ExpandableHeightListView lvBookingService, lvContactInfo;

    /**
     * The view is shown when some service was rejected and not yet accepted, or when the booking
     * is a job request, and setAnswerRejectView then fills it. setAnswerRejectView can still hide
     * it again when there are no answers and no comment.
     */
    public void showAnswerRejectView(boolean isAnswerReject) {
        try{
            if(llAnswerQuestionsView != null){
                if (isAnswerReject || booking.isJob_request()) {
                    llAnswerQuestionsView.setVisibility(View.VISIBLE);
                    setAnswerRejectView(booking);
                } else {
                    llAnswerQuestionsView.setVisibility(View.GONE);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shown only online and when the booking has update answers. The list interleaves a "Form"
     * header string with each form's answers. For example, form ids [7, 9] give "Form0", the
     * answers of 7, "Form1", then the answers of 9. The answer lookups use the booking_id field,
     * not the argument's id.
     */
    private void setUpdateBookingAnswer(Booking booking) {
        try{
            if(MainApplication.isConnected){
                ll_update_booking_answer.setVisibility(View.VISIBLE);
                List<UpdateBookingAnswer> updateBookingAnswers = new ArrayList<>( booking.getUpdateBookingAnswers());
                ArrayList<Serializable> updateBookingAnswerList = new ArrayList<>();
                if(!updateBookingAnswers.isEmpty()){
                    ll_update_booking_answer.setVisibility(View.VISIBLE);
                    List<Integer> formIdList = UpdateBookingAnswer.getFormIdList(String.valueOf(booking_id));
                    if(formIdList != null && !formIdList.isEmpty()){
                        for (int i = 0; i < formIdList.size(); i++) {
                            updateBookingAnswerList.add("Form" + i);
                           updateBookingAnswerList.addAll(UpdateBookingAnswer.getAnswersByFormId(formIdList.get(i),String.valueOf(booking_id)));
                        }
                    }
                    rl_update_booking_answer.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity));
                    BookingDetailsUpdateBookingAnswerAdapter updateBookingAnswerAdapter = new BookingDetailsUpdateBookingAnswerAdapter(this, updateBookingAnswerList);
                    rl_update_booking_answer.setAdapter(updateBookingAnswerAdapter);
                }else {
                    ll_update_booking_answer.setVisibility(View.GONE);
                }
            }else {
                ll_update_booking_answer.setVisibility(View.GONE);
            }
        }catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * optionAnswer groups the answers of multiple-choice questions by question id. indexList
     * collects every answer after the first for a question, so only one row per question is
     * rendered. Both are cleared at the start of each render.
     */
    private SparseArray<List<RejectedAnswers>> optionAnswer = new SparseArray<List<RejectedAnswers>>();
    private List<RejectedAnswers> indexList = new ArrayList<>();
    /**
     * Rebuilds the rejection question rows from the local database. It removes old rows, groups
     * multiple-choice answers, inflates one row per question, and then shows the general rejection
     * comment when it is not blank.
     */
    private void setAnswerRejectView(Booking booking) {
        try {
            optionAnswer.clear();
            indexList.clear();
            if (this.llAnswerQuestions.getChildCount()!=0)
                this.llAnswerQuestions.removeAllViews();
            List<RejectedAnswers> list=RejectedAnswers.getAllRejectedAnswersByBookingID(booking.getId());
            // With no stored answers, the view shows only the general comment, or is hidden
            // entirely when the comment is missing or blank.
            if (list==null || list.size()==0){
                List<RejectedQuestionsComments> commentList=RejectedQuestionsComments.getRejectedCommentByBookingID(booking.getId());
                if (commentList!=null && !commentList.isEmpty() && !commentList.get(0).getComment().trim().equalsIgnoreCase("")) {
                    this.txtOthersValue.setText(commentList.get(0).getComment());
                    this.llAnswerQuestionsOthers.setVisibility(View.VISIBLE);
                    this.llAnswerQuestionsView.setVisibility(View.VISIBLE);
                }else {
                    this.llAnswerQuestionsOthers.setVisibility(View.GONE);
                    this.llAnswerQuestionsView.setVisibility(View.GONE);
                }

                return;
            }
            this.llAnswerQuestionsView.setVisibility(View.VISIBLE);
            // Group answers of multiple-choice questions; only the first answer of each question keeps its own row
            for (int i = 0; i <list.size() ; i++) {
                RejectedAnswers answer = list.get(i);
                final RejectQuestions.RejectQuestionsType type = RejectQuestions.getRejectedQuestionsTypeByQuestionsID(answer.getQuestion_id());
                if (type!=null && type == RejectQuestions.RejectQuestionsType.multiple) {
                    // Example: answers q5:a, q5:b and text q7:c give optionAnswer {5: [a, b]} and
                    // indexList [b]. After the removal below, the rows are q5 listing a and b, and
                    // q7 listing c.
                    List<RejectedAnswers> tempList = optionAnswer.get(answer.getQuestion_id());
                    if (tempList == null) {
                        tempList = new ArrayList<>();
                    }else {
                        indexList.add(answer);
                    }
                    tempList.add(answer);
                    optionAnswer.put(answer.getQuestion_id(), tempList);
                }
            }
            list.removeAll(indexList);
            for (final RejectedAnswers a:list) {
                // Each question gets its own inflated row with the question text. Its answers are
                // added as child views below the question.
                View view = View.inflate(MainApplication.sLastActivity, R.layout.row_answer_question, null);
                final LinearLayout llAnswerAnswer = view.findViewById(R.id.llAnswerAnswer);
                TextView txtAnswerQuestion = view.findViewById(R.id.txtRejectQuestion);
                txtAnswerQuestion.setText(RejectQuestions.getListRejectedQuestionsByQuestionsID(a.getQuestion_id()));
                final RejectQuestions.RejectQuestionsType type = RejectQuestions.getRejectedQuestionsTypeByQuestionsID(a.getQuestion_id());
                if (type!=null) {
                    switch (type) {
                        // A text answer holds its own value, decoded by
                        // Utils.decodeRequestObjects. Its optional "others" comment is shown only
                        // when it is not blank.
                        case text:
                            try {
                                LayoutInflater inflater = (LayoutInflater) MainApplication.sLastActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                if (inflater != null) {
                                    final View vwInflater = inflater.inflate(R.layout.row_answer_answers, null);
                                    final TextView txtAnswers = vwInflater.findViewById(R.id.txtAnsweAnswers);
                                    final LinearLayout llComments=vwInflater.findViewById(R.id.ll_answer_questions_others);
                                    final TextView  txtComments=vwInflater.findViewById(R.id.txt_others_value);
                                    txtAnswers.setText(Utils.decodeRequestObjects(a.getAnswers()));
                                    llAnswerAnswer.addView(vwInflater);
                                    if (a.getOthers()!=null && !a.getOthers().trim().equalsIgnoreCase("")){
                                        llComments.setVisibility(View.VISIBLE);
                                        txtComments.setText(Utils.decodeRequestObjects(a.getOthers()));
                                    }else {
                                        llComments.setVisibility(View.GONE);
                                    }
                                }
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                            break;
                        case multiple:
                            // A multiple-choice row lists every grouped answer for its question.
                            // Each answer value is looked up as an option id to get the option
                            // text.
                            for (final RejectedAnswers o:optionAnswer.get(a.getQuestion_id())) {
                                try {
                                    LayoutInflater inflater = (LayoutInflater) MainApplication.sLastActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    if (inflater != null) {
                                        final View vwInflater = inflater.inflate(R.layout.row_answer_answers, null);
                                        final LinearLayout llComments=vwInflater.findViewById(R.id.ll_answer_questions_others);
                                        final TextView  txtComments=vwInflater.findViewById(R.id.txt_others_value);
                                        final TextView txtAnswers = vwInflater.findViewById(R.id.txtAnsweAnswers);
                                        String OptionsValue = RejectedOptions.getListRejectedOptionsByOptionsID(o.getAnswers());
                                      // Both branches fill the answer view the same way: the
                                      // option text, which may be null, plus the decoded "others"
                                      // comment when it is not blank.
                                      if ( OptionsValue==null || OptionsValue.toLowerCase().trim().equalsIgnoreCase("other")){
                                          txtAnswers.setText(OptionsValue);
                                          llAnswerAnswer.addView(vwInflater);
                                          if (o.getOthers()!=null && !o.getOthers().trim().equalsIgnoreCase("")){
                                              llComments.setVisibility(View.VISIBLE);
                                              txtComments.setText(Utils.decodeRequestObjects(o.getOthers()));
                                          }else {
                                              llComments.setVisibility(View.GONE);
                                          }
                                      }else {
                                          txtAnswers.setText(OptionsValue);
                                            llAnswerAnswer.addView(vwInflater);
                                        if (o.getOthers()!=null && !o.getOthers().trim().equalsIgnoreCase("")){
                                            llComments.setVisibility(View.VISIBLE);
                                            txtComments.setText(Utils.decodeRequestObjects(o.getOthers()));
                                        }else {
                                            llComments.setVisibility(View.GONE);
                                        }
                                      }
                                    }

                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    e.printStackTrace();
                                }
                            }
                            break;

                    }
                }
                this.llAnswerQuestions.addView(view);
            }
            // The general comment is read again after the rows are built, because this path does
            // not reuse the earlier lookup.
            this.llAnswerQuestionsOthers.setVisibility(View.GONE);
            List<RejectedQuestionsComments> commentList=RejectedQuestionsComments.getRejectedCommentByBookingID(booking.getId());
            if (commentList!=null && !commentList.isEmpty() && !commentList.get(0).getComment().trim().equalsIgnoreCase("")) {
                this.txtOthersValue.setText(commentList.get(0).getComment());
                this.llAnswerQuestionsOthers.setVisibility(View.VISIBLE);
            }else {
                this.llAnswerQuestionsOthers.setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Request code for the discussion screen. onActivityResult does not compare against it; the
     * reload is keyed on the isDiscussionSend extra instead.
     */
    private int REQUEST_DISCUSSION = 222;
    /**
     * Fetches page 1 of the booking discussion on a worker thread and hands the response to the
     * host activity. It then shows the participants' avatars, the message count and a pager of
     * messages. The preview and the chat badge are cleared when there are no messages or the
     * response is missing or unauthorised.
     */
    private void setBookingDiscussion() {
        try{
            if(rvParticipants != null){
                rvParticipants.setHasFixedSize(true);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                rvParticipants.setLayoutManager(layoutManager);
            }
            if(ll_replay_to_office != null){
                ll_replay_to_office.setVisibility(View.GONE);
            }

            if (booking!=null){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            if (MainApplication.isConnected) {
                                // Offline, no request is made and the previous response, possibly
                                // null, is reused below.
                                AllDiscussionBookingResponse = RequestWrapper.getDiscussionBookingByPageNumber(booking.getId(),"booking",1);
                            }
                            bookingDetailesActivityNew.setDiscussionBooking(AllDiscussionBookingResponse);
                            if(MainApplication.sLastActivity != null){
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try{
                                            if (AllDiscussionBookingResponse!= null && AllDiscussionBookingResponse.getAuthrezed()) {

                                                conversationList.clear();
                                                for (int i = 0; i <AllDiscussionBookingResponse.getConversation_users().size(); i++) {
                                                     conversationList.add(AllDiscussionBookingResponse.getConversation_users().get(i).getAvatar());
                                                }
                                                conversationAdapter = new DiscussionImagesListAdapter(conversationList, getActivity());
                                                rvParticipants.setAdapter(conversationAdapter);
                                                ll_replay_to_office.setVisibility(View.VISIBLE);
                                                if ( AllDiscussionBookingResponse.getResult() != null && !AllDiscussionBookingResponse.getResult().isEmpty()) {
                                                    // The count is the size of the first page only. For
                                                    // example, five messages show "(5)" and set the chat
                                                    // badge to 5.
                                                    tv_discussion_count.setText("(" + AllDiscussionBookingResponse.getResult().size() + ")");
                                                    pagerAdapter = new BookingDiscussionViewPagerAdapter(sliderPagerReplayToOffice, getActivity(), AllDiscussionBookingResponse.getResult());
                                                    sliderPagerReplayToOffice.setAdapter(pagerAdapter);
                                                    bookingDetailesActivityNew.setChatBadgeView(AllDiscussionBookingResponse.getResult().size());

                                                }
                                                else {
                                                    bookingDetailesActivityNew.setChatBadgeView(0);

                                                    tv_discussion_count.setText("");
                                                    ll_replay_to_office.setVisibility(View.GONE);

                                                }
                                            }
                                            else {
                                                bookingDetailesActivityNew.setChatBadgeView(0);

                                                ll_replay_to_office.setVisibility(View.GONE);
                                            }

                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Updates the earnings card on the UI thread, using the share stored on the booking. For
     * example, with a share of 200, a total of 0 shows not paid, 50 shows partial payment, and 200
     * or 250 shows fully paid. A negative total matches no branch and leaves the status text as it
     * was.
     */
    private void setContractorPayment(final double total_paid) {
        if(MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof BookingDetailesActivityNew){
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        if(booking != null){
                            share_amount = booking.getmContractor_share();
                            // The amount is the currency symbol from Utils.setCurrency followed by
                            // the share formatted with Utils.precision.
                            String amount = Utils.setCurrency() + Utils.precision.format(share_amount);
                            tv_share_amount.setText(amount);
                            if (total_paid == 0) {
                                tv_share_status.setText(MainApplication.sLastActivity.getString(R.string.not_paid));
                            } else if (total_paid > 0 && total_paid < share_amount) {
                                tv_share_status.setText(MainApplication.sLastActivity.getString(R.string.partial_payment));
                            } else if(total_paid >= share_amount){
                                tv_share_status.setText(MainApplication.sLastActivity.getString(R.string.fully_paid));
                            }
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Enables or disables the assign-invoice button on the UI thread, using the payments passed
     * in.
     */
    private void assignInvoiceButtonState(final ArrayList<BookingContractorPayment> bookingContractorPayments) {
        if(MainApplication.sLastActivity != null){
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        boolean state = checkAssignInvoiceButtonState(bookingContractorPayments);
                        if(tv_assign_invoice != null){
                            tv_assign_invoice.setEnabled(state);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The button stays enabled when there are no payments, or when none of them has an invoice
     * status of "assigned" or "paid" (compared case-insensitively). For example, statuses
     * [pending, paid] disable it.
     */
    private boolean checkAssignInvoiceButtonState(ArrayList<BookingContractorPayment> bookingContractorPayments) {
        if(bookingContractorPayments == null){
            return true;
        }
        if(bookingContractorPayments.isEmpty()){
            return true;
        }
        for(BookingContractorPayment bookingContractorPayment : bookingContractorPayments){
            if(bookingContractorPayment.getContractor_invoice_status().equalsIgnoreCase("assigned")
                    || bookingContractorPayment.getContractor_invoice_status().equalsIgnoreCase("paid")){
                return false;
            }
        }
        return true;
    }

    /**
     * Fills the earnings card when the user is allowed to see the fieldworker share, and hides it
     * otherwise. Online, the share and payments come from the server and replace the stored
     * copies. Offline, the stored payments are summed. The button handlers are wired on every
     * call.
     */
    private void setContractorShareNew(final Booking mBooking) {

        if(mBooking != null){
            if(MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_fieldworker_share()){
                // Job requests hide the assign-invoice button. This check reads the shared booking
                // field, not mBooking.
                if(booking.isJob_request()){
                    tv_assign_invoice.setVisibility(View.GONE);
                }else {
                    tv_assign_invoice.setVisibility(View.VISIBLE);
                }
                if(MainApplication.isConnected){
                    cv_my_earnings.setVisibility(View.VISIBLE);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on a worker thread. Only a success response with a contractor
                            // share updates anything; other response types leave the card as it
                            // was.
                            final BookingContractorPaymentResponse bookingContractorPaymentResponse = RequestWrapper.getBookingContractorPayment(mBooking.getId());
                            if(bookingContractorPaymentResponse != null && bookingContractorPaymentResponse.getType() != null){
                                switch (bookingContractorPaymentResponse.getType()) {
                                    case success:
                                        try{
                                            if(bookingContractorPaymentResponse.getContractorShare() != null){

                                                // The share is written to the database, the shared
                                                // booking and share_amount. The stored payments for
                                                // this booking are deleted before the fresh ones are
                                                // saved with the booking id, so the local copy
                                                // mirrors the server. For example, payments of 50
                                                // and 30 give total_paid 80.
                                                Booking.updateBookingContractorShare(mBooking.getId(), bookingContractorPaymentResponse.getContractorShare().getContractor_share());
                                                booking.setmContractor_share(bookingContractorPaymentResponse.getContractorShare().getContractor_share());
                                                share_amount = bookingContractorPaymentResponse.getContractorShare().getContractor_share();
                                                BookingContractorPayment.delete(mBooking.getId());

                                                assignInvoiceButtonState(new ArrayList<>(bookingContractorPaymentResponse.getContractorShare().getContractor_payments()));

                                                double total_paid = 0.0;
                                                if(bookingContractorPaymentResponse.getContractorShare().getContractor_payments() != null){
                                                    ArrayList<BookingContractorPayment> list = new ArrayList<>(bookingContractorPaymentResponse.getContractorShare().getContractor_payments());
                                                    if(!list.isEmpty()){
                                                        for(BookingContractorPayment bookingContractorPayment : list){
                                                            bookingContractorPayment.setBooking_id(mBooking.getId());
                                                            BookingContractorPayment.save(bookingContractorPayment);
                                                            total_paid = total_paid + bookingContractorPayment.getAmount_paid();
                                                        }
                                                    }
                                                }

                                                setContractorPayment(total_paid);
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }).start();
                }else {
                    // Offline fallback: the total is summed from payments saved by an earlier
                    // online load. An empty or null result counts as 0 and keeps the button
                    // enabled.
                    double total_paid = 0.0;
                    List<BookingContractorPayment> bookingContractorPayment = BookingContractorPayment.getBookingContractorPayment(mBooking.getId());
                    if(bookingContractorPayment != null && !bookingContractorPayment.isEmpty()){
                        for(BookingContractorPayment b : bookingContractorPayment){
                            total_paid = total_paid + b.getAmount_paid();
                        }
                    }else {
                        bookingContractorPayment = new ArrayList<>();
                    }

                    assignInvoiceButtonState((ArrayList<BookingContractorPayment>) bookingContractorPayment);

                    setContractorPayment(total_paid);
                }

                try{
                    if(tv_breakdown != null){
                        tv_breakdown.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(MainApplication.sLastActivity, BreakDownPaymentsActivity.class);
                                intent.putExtra("booking_id", mBooking.getId());
                                // Passes share_amount as it stands at click time, which the
                                // network thread may have updated since this listener was set.
                                intent.putExtra("share_amount", share_amount);
                                MainApplication.sLastActivity.startActivity(intent);
                            }
                        });
                    }

                    if(tv_payment_terms != null){
                        tv_payment_terms.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getPaymentTerms();
                            }
                        });
                    }

                    if(tv_assign_invoice != null){
                        tv_assign_invoice.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                if(MainApplication.isConnected){
                                    Intent intent = new Intent(MainApplication.sLastActivity, AssignInvoiceActivity.class);
                                    // Passes the booking_id field, which may differ from
                                    // mBooking's id if the shared booking was replaced by another
                                    // one.
                                    intent.putExtra("booking_id",booking_id);
                                    startActivity(intent);
                                }else {
                                    MsgWrapper.MsgNoInternetConnection();
                                }
                            }
                        });
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }


            } else {
                // Hides the card on the UI thread, only when the foreground activity is the
                // booking details screen.
                hiddenBookingContractorShare();
            }
        }
    }

    private void hiddenBookingContractorShare() {
        if(MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof BookingDetailesActivityNew){
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        cv_my_earnings.setVisibility(View.GONE);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Fetches the payment terms on a worker thread with the user's access token, showing a
     * progress ring on the link meanwhile. A "text" type opens PaymentTermsDialog, provided the
     * host activity is present and not finishing. A "file" type opens the returned value as a URI
     * with ACTION_VIEW. Any other type only clears the progress.
     */
    private void getPaymentTerms() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (MainApplication.isConnected) {
                    try {
                        MsgWrapper.showRingProgress(pb_payment_terms, tv_payment_terms);
                        final PaymentTerms paymentTerms = RequestWrapper.getPaymentTerms(MainApplication.getLoginUser().getAccess_token());

                        if (paymentTerms != null) {
                            MsgWrapper.dismissRingProgress(pb_payment_terms, tv_payment_terms);
                            if (paymentTerms.getPaymentTermsType() != null && paymentTerms.getPaymentTermsType().trim().equals("text")) {
                                if(MainApplication.sLastActivity != null){
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try{
                                                DialogFragment dialogFragment = PaymentTermsDialog.getInstance(paymentTerms);
                                                if(getActivity() != null && !getActivity().isFinishing()){
                                                    dialogFragment.show(getActivity().getSupportFragmentManager(), "PAYMENTTERMS");
                                                }
                                            }catch (Exception e){
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        }
                                    });
                                }
                            } else if (paymentTerms.getPaymentTermsType() != null
                                    && paymentTerms.getPaymentTermsType().trim().equals("file")) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(paymentTerms.getPaymentTerms()));
                                startActivity(i);
                            }
                        }else {
                            MsgWrapper.dismissRingProgress(pb_payment_terms, tv_payment_terms);
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                        MsgWrapper.dismissRingProgress(pb_payment_terms, tv_payment_terms);
                        // Any failure while fetching or opening the terms shows a generic server
                        // error after the progress ring is cleared.
                        MsgWrapper.MsgServerErrors();
                    }
                } else {
                    MsgWrapper.dismissRingProgress(pb_payment_terms, tv_payment_terms);
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        }).start();
    }

    /**
     * Tints the four action links with the booking's status colour. An exception leaves their
     * current colours.
     */
    private void setBookingColor(){

        try{
            int color = AllowedBookingStatus.getColorByStatus(booking.getStatus());
            addService.setTextColor(color);
            add_contact.setTextColor(color);
            tv_view_discussion.setTextColor(color);
            tv_add_address.setTextColor(color);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Pull-to-refresh handler; all the work is in updatedData.
     */
    private void refresh() {
        updatedData();
    }

    /**
     * Stops the swipe-refresh spinner. The spinner is not stopped when no foreground activity is
     * recorded, because updatedData then never reaches this method.
     */
    private void onLoadComplete() {

        srl_booking_detailes_activity.setRefreshing(false);
    }

    /**
     * Runs the app-wide sync on a worker thread, then reloads this booking from the database on
     * the UI thread and passes it to the host callback. The spinner stops even when the sync
     * failed, as long as a foreground activity exists.
     */
    public void updatedData(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Utils.getSyncData();
                }catch (Exception e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                if(MainApplication.sLastActivity != null){
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(bookingDetailsCallBack != null){
                                    bookingDetailsCallBack.refreshBooking(Booking.getByID(booking.getId()));
                                }

                                onLoadComplete();

                            }catch (Exception e){
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Forwards the resume to the map view, as MapView requires. It then resolves the booking again
     * if it is still missing, with the same dashboard redirect as onCreateView when no id exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (mMapView!=null) {
                mMapView.onResume();
            }
        }catch (Exception e) {
                e.printStackTrace();
        }

        if(booking == null){
            if(booking_id != null){
                booking=Booking.getByID(booking_id);
            } else {
                startActivity(new Intent(getContext(),ContractorDashBoardNew.class));
                if(getActivity() != null){
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * The map view must receive the pause together with the fragment, after super.onPause, so its
     * rendering stops while hidden.
     */
    @Override
    public void onPause() {
        try {
            super.onPause();
            if(mMapView != null) {
                mMapView.onPause();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Forwards the destroy so the map view releases its resources when the fragment goes away.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if(mMapView != null) {
                mMapView.onDestroy();
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Forwards the low-memory signal, as MapView requires from its host.
     */
    @Override
    public void onLowMemory() {
        try {


            super.onLowMemory();
            if(mMapView != null) {
                mMapView.onLowMemory();
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Makes the first occurrence of the label `when` in the TextView's text a clickable span in
     * the status colour. The text is then replaced with the spannable. A click flips isExpand and
     * rebuilds the description from booking.getDescription() with the same cleanup as
     * setDescription. Each branch calls this method again to attach a span to the new label.
     */
    private void setSpanClick(final TextView tv_service_desc, String when) {
        try {
            String stringText=tv_service_desc.getText().toString();
            SpannableStringBuilder ssb = new SpannableStringBuilder(tv_service_desc.getText().toString());


            if(stringText.contains(when)) {
                ssb.setSpan(new MySpannable(AllowedBookingStatus.getColorByStatus(booking!=null?booking.getStatus():"")) {
                    @Override
                    public void onClick(View widget) {
                        try{
                            // Expanding shows all lines and appends " View Less". Collapsing
                            // restores three lines and waits for layout to truncate the text
                            // before adding "... View More".
                            if (!isExpand) {
                                isExpand = true;
                                tv_service_desc.setMaxLines(Integer.MAX_VALUE);
                                tv_service_desc.setEllipsize(null);
                                final String lessTxt="View Less";
                                final String[] when = {lessTxt};
                                StringBuilder desc = new StringBuilder(("" + Utils.fromHtml(booking.getDescription().replace("<div><br></div>", "").replace("<p><br></p>", ""))).trim());
                                desc = new StringBuilder((desc.toString().replaceAll("\n\n", "\n")));
                                desc = new StringBuilder(desc.toString() + " " + when[0]);
                                tv_service_desc.setText(desc.toString());
                                tv_service_desc.setMovementMethod(LinkMovementMethod.getInstance());
                                tv_service_desc.invalidate();
                                setSpanClick(tv_service_desc,when[0]);
                            } else {
                                isExpand = false;
                                tv_service_desc.setMaxLines(3);
                                final String moreTxt="View More";
                                final String[] when = {moreTxt};
                                StringBuilder desc =new StringBuilder(("" + Utils.fromHtml(booking.getDescription().replace("<div><br></div>", "").replace("<p><br></p>", ""))).trim());
                                desc = new StringBuilder((desc.toString().replaceAll("\n\n", "\n")));
                                tv_service_desc.setText(desc.toString());
                                tv_service_desc.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Same arithmetic as in setDescription: the text is
                                            // cut so "... " plus the label ends at the end of the
                                            // third line. There is no line-count check here, and a
                                            // null layout throws into the catch below.
                                            int lineEndIndex = tv_service_desc.getLayout().getLineEnd(2);
                                            String text = when[0].length() + 4 >= lineEndIndex  ? tv_service_desc.getText().toString() : tv_service_desc.getText().subSequence(0, lineEndIndex - (when[0].length() + 4)) + "... " + when[0];
                                            tv_service_desc.setText(text);
                                            tv_service_desc.setMovementMethod(LinkMovementMethod.getInstance());
                                            tv_service_desc.invalidate();
                                            setSpanClick(tv_service_desc,when[0]);

                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                });

                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }, stringText.indexOf(when), stringText.indexOf(when) + when.length(), 0);
            }
            // The spannable is set even when the label was not found, so the text stays the same
            // but loses any earlier span.
            tv_service_desc.setText(ssb);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
