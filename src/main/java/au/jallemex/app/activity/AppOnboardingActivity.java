/*
 * Plays a swipeable walkthrough of images for one of ten app features, chosen by
 * appOnboardingType, and then opens that feature's screen. getOnboardingImages opens every asset
 * file in the feature's folder as an InputStream and appends it to that feature's list.
 * setReference wraps the matching list in an AppOnboardingAdapter, attaches it to the pager and
 * the dot indicator, and records the page count in dotsCount. Page changes switch between the Next
 * and Finish buttons. Skip, Finish and Back each end in doActionAfterOnBoardingFinish, which
 * starts the destination activity with its extras and closes this one. onResume registers this
 * activity as MainApplication.sLastActivity.
 */
package au.jallemex.app.activity;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.activity.profile.ProfileActivity;
import au.jallemex.app.adapter.AppOnboardingAdapter;
import au.jallemex.app.adapter.ExtensiblePageIndicator;
import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Serves as its own page-change listener, registered in setReference, and as the click handler for
 * the Skip, Next and Finish views.
 */
public class AppOnboardingActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ViewPager pager_images;

    /**
     * Must equal one of the ten type constants below, which every switch in this class matches
     * against; the default 0 is ACCESS_MENU_ON_BOARDING_TYPE.
     */
    private int appOnboardingType = 0;
    /**
     * Launch intent, read later for the profile and booking-details extras.
     */
    private Intent intent;

    /**
     * One list of open asset streams per walkthrough. getOnboardingImages appends to the list for
     * the type it is given, and setReference shows the list for appOnboardingType.
     */
    private ArrayList<InputStream> accessMenuOnBoardingImages = new ArrayList<>();
    private ArrayList<InputStream> navigateMenuOnBoardingImages = new ArrayList<>();
    private ArrayList<InputStream> profileOnBoardingImages = new ArrayList<>();
    private ArrayList<InputStream> complaintOnBoardingImages = new ArrayList<>();
    private ArrayList<InputStream> reportOnBoardingImages = new ArrayList<>();
    private ArrayList<InputStream> bookingOnBoardingImages = new ArrayList<>();
    private ArrayList<InputStream> calenderOnBoardingImages = new ArrayList<>();
    private ArrayList<InputStream> messageOnBoardingImages = new ArrayList<>();
    private ArrayList<InputStream> notificationOnBoardingImages = new ArrayList<>();
    private ArrayList<InputStream> bookingDetailsOnBoardingImages = new ArrayList<>();

    /**
     * Type codes 0 to 9. The same value selects the adapter list, the asset folder and the
     * destination screen.
     */
    private final int ACCESS_MENU_ON_BOARDING_TYPE = 0;
    private final int NAVIGATE_MENU_ON_BOARDING_TYPE = 1;
    private final int PROFILE_ON_BOARDING_TYPE = 2;
    private final int COMPLAINT_ON_BOARDING_TYPE = 3;
    private final int REPORT_ON_BOARDING_TYPE = 4;
    private final int BOOKING_ON_BOARDING_TYPE = 5;
    private final int CALENDER_ON_BOARDING_TYPE = 6;
    private final int MESSAGE_ON_BOARDING_TYPE = 7;
    private final int NOTIFICATION_ON_BOARDING_TYPE = 8;
    private final int BOOKING_DETAILS__ON_BOARDING_TYPE = 9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature has to run before setContentView, and the fullscreen flag is set
        // before the layout is inflated, so the walkthrough shows with no title bar or status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_apponboarding);
        // Kept for doActionAfterOnBoardingFinish, which reads its extras.
        intent = getIntent();

    }


    private ExtensiblePageIndicator pager_indicator;
    /**
     * Number of pages in the current adapter, set by setReference. onClick and onPageSelected
     * compare page indexes against it.
     */
    private int dotsCount;

    private AppOnboardingAdapter mAdapter;


    private TextView tv_Next, tv_Finish;

    /**
     * Builds the adapter on the list for appOnboardingType, so getOnboardingImages for that same
     * type has to fill the list first. A type outside 0 to 9 matches no case and leaves mAdapter
     * as it was.
     */
    public void setReference() {

        switch (appOnboardingType) {
            case ACCESS_MENU_ON_BOARDING_TYPE:
                mAdapter = new AppOnboardingAdapter(this, accessMenuOnBoardingImages);
                break;
            case NAVIGATE_MENU_ON_BOARDING_TYPE:
                mAdapter = new AppOnboardingAdapter(this, navigateMenuOnBoardingImages);
                break;
            case PROFILE_ON_BOARDING_TYPE:
                mAdapter = new AppOnboardingAdapter(this, profileOnBoardingImages);
                break;
            case COMPLAINT_ON_BOARDING_TYPE:
                mAdapter = new AppOnboardingAdapter(this, complaintOnBoardingImages);
                break;
            case REPORT_ON_BOARDING_TYPE:
                mAdapter = new AppOnboardingAdapter(this, reportOnBoardingImages);
                break;
            case BOOKING_ON_BOARDING_TYPE:
                mAdapter = new AppOnboardingAdapter(this, bookingOnBoardingImages);
                break;
            case CALENDER_ON_BOARDING_TYPE:
                mAdapter = new AppOnboardingAdapter(this, calenderOnBoardingImages);
                break;
            case MESSAGE_ON_BOARDING_TYPE:
                mAdapter = new AppOnboardingAdapter(this, messageOnBoardingImages);
                break;
            case NOTIFICATION_ON_BOARDING_TYPE:
                mAdapter = new AppOnboardingAdapter(this, notificationOnBoardingImages);
                break;
            case BOOKING_DETAILS__ON_BOARDING_TYPE:
                mAdapter = new AppOnboardingAdapter(this, bookingDetailsOnBoardingImages);
                break;
        }

        // The pager starts at the first page each time it is set up.
        pager_images.setAdapter(mAdapter);
        pager_images.setCurrentItem(0);

        // Active dots are white and inactive ones a transparent white, set both on the indicator
        // and on its paints.
        pager_indicator.setActiveColor(ContextCompat.getColor(this, R.color.white));

        pager_indicator.setInactiveColor(ContextCompat.getColor(this, R.color.color_transparent_white6));
        pager_indicator.getActivePaint().setColor(ContextCompat.getColor(this, R.color.white));

        pager_indicator.getInactivePaint().setColor(ContextCompat.getColor(this, R.color.color_transparent_white6));

        // The indicator is attached only after the pager has its adapter.
        pager_indicator.initViewPager(pager_images);
        // Lets onPageSelected swap Next for Finish on the last page.
        pager_images.addOnPageChangeListener(this);
        // Read after the adapter is attached; with four images dotsCount is 4 and page indexes run
        // 0 to 3.
        dotsCount = mAdapter.getCount();
    }

    @Override
    public void onClick(View view) {
        // Skip and Finish both end the walkthrough the same way, and Next advances one page.
        switch (view.getId()) {
            case R.id.tv_Skip:
                doActionAfterOnBoardingFinish();
                break;
            case R.id.tv_Next:
                // With 4 pages, Next on page 1 moves to page 2. The branch back to page 0 is taken
                // only when the current index is not below dotsCount.
                pager_images.setCurrentItem(pager_images.getCurrentItem() < dotsCount ? pager_images.getCurrentItem() + 1 : 0);
                break;
            case R.id.tv_FINISH:
                doActionAfterOnBoardingFinish();
                break;
        }
    }


    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {

        // With dotsCount 4, selecting page 3 hides Next and shows Finish. Any earlier page shows
        // Next again, so swiping back restores it.
        if (i + 1 == dotsCount) {
            tv_Next.setVisibility(View.GONE);
            tv_Finish.setVisibility(View.VISIBLE);
        } else {
            tv_Next.setVisibility(View.VISIBLE);
            tv_Finish.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }


    @Override
    public void onBackPressed() {
        // The default back handling runs first, then the destination screen is opened as if the
        // walkthrough had been finished.
        super.onBackPressed();
        doActionAfterOnBoardingFinish();
    }

    /**
     * Lists the files in the type's asset folder and opens each one as a stream, appending them to
     * that type's list in the order the asset listing returns. The lists are never cleared here,
     * so a second call for the same type adds the pages again. An IOException from listing or
     * opening goes to the caller and may leave the list partly filled.
     */
    public void getOnboardingImages(int appOnboardingType) throws IOException {
        String basePath = "";
        switch (appOnboardingType) {
            case ACCESS_MENU_ON_BOARDING_TYPE:
                basePath = "onboarding/how_to_access_your_menu_and_features";
                break;
            case NAVIGATE_MENU_ON_BOARDING_TYPE:
                basePath = "onboarding/how_to_navigate_your_menu";
                break;
            case PROFILE_ON_BOARDING_TYPE:
                basePath = "onboarding/how_to_set_up_your_profile";
                break;
            case COMPLAINT_ON_BOARDING_TYPE:
                basePath = "onboarding/how_to_view_your_complaints";
                break;
            case REPORT_ON_BOARDING_TYPE:
                basePath = "onboarding/how_to_view_your_reports";
                break;
            case BOOKING_ON_BOARDING_TYPE:
                basePath = "onboarding/how_to_manage_bookings";
                break;
            case CALENDER_ON_BOARDING_TYPE:
                basePath = "onboarding/how_to_view_your_calendar";
                break;
            case MESSAGE_ON_BOARDING_TYPE:
                basePath = "onboarding/how_to_view_messages";
                break;
            case NOTIFICATION_ON_BOARDING_TYPE:
                basePath = "onboarding/how_to_view_notifications";
                break;
            case BOOKING_DETAILS__ON_BOARDING_TYPE:
                basePath = "onboarding/how_to_view_booking_details";
                break;
        }
        // Each entry is a file name relative to basePath, so it is joined with "/" below.
        String[] fileNames = getAssets().list(basePath);
        ArrayList<String> fileList = new ArrayList<String>(Arrays.asList(fileNames));
        int fileSize = fileList.size();

        // The type switch sits inside the loop and picks the same list on every pass.
        for (int i = 0; i < fileSize; i++) {
            switch (appOnboardingType) {
                case ACCESS_MENU_ON_BOARDING_TYPE:

                    accessMenuOnBoardingImages.add(getAssets().open(basePath + "/" + fileList.get(i)));


                    break;
                case NAVIGATE_MENU_ON_BOARDING_TYPE:
                    navigateMenuOnBoardingImages.add(getAssets().open(basePath + "/" + fileList.get(i)));

                    break;
                case PROFILE_ON_BOARDING_TYPE:
                    profileOnBoardingImages.add(getAssets().open(basePath + "/" + fileList.get(i)));

                    break;
                case COMPLAINT_ON_BOARDING_TYPE:
                    complaintOnBoardingImages.add(getAssets().open(basePath + "/" + fileList.get(i)));
                    break;
                case REPORT_ON_BOARDING_TYPE:
                    reportOnBoardingImages.add(getAssets().open(basePath + "/" + fileList.get(i)));
                    break;
                case BOOKING_ON_BOARDING_TYPE:
                    bookingOnBoardingImages.add(getAssets().open(basePath + "/" + fileList.get(i)));
                    break;
                case CALENDER_ON_BOARDING_TYPE:
                    calenderOnBoardingImages.add(getAssets().open(basePath + "/" + fileList.get(i)));
                    break;
                case MESSAGE_ON_BOARDING_TYPE:
                    messageOnBoardingImages.add(getAssets().open(basePath + "/" + fileList.get(i)));
                    break;
                case NOTIFICATION_ON_BOARDING_TYPE:
                    notificationOnBoardingImages.add(getAssets().open(basePath + "/" + fileList.get(i)));
                    break;
                case BOOKING_DETAILS__ON_BOARDING_TYPE:
                    bookingDetailsOnBoardingImages.add(getAssets().open(basePath + "/" + fileList.get(i)));
                    break;
            }
        }
    }

    /**
     * Opens the screen that belongs to appOnboardingType with a fade transition, then finishes
     * this activity. It finishes even in the cases where no screen was started.
     */
    public void doActionAfterOnBoardingFinish() {

        switch (appOnboardingType) {
            case ACCESS_MENU_ON_BOARDING_TYPE:
                // Stays false when the launch intent lacks the extra.
                boolean isFromLogin = false;

                if (getIntent() != null) {
                    isFromLogin = getIntent().getBooleanExtra("isFromLogin", false);
                }

                Intent iContractorDashBoardActivity = new Intent(AppOnboardingActivity.this, ContractorDashBoardNew.class);
                // Passes notFirstVisit as false and forwards isFromLogin unchanged to the
                // dashboard.
                iContractorDashBoardActivity.putExtra("notFirstVisit", false);
                iContractorDashBoardActivity.putExtra("isFromLogin", isFromLogin);
                startActivity(iContractorDashBoardActivity);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case NAVIGATE_MENU_ON_BOARDING_TYPE:

                Intent iHomesActivity = new Intent(AppOnboardingActivity.this, HomesActivity.class);
                startActivity(iHomesActivity);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case PROFILE_ON_BOARDING_TYPE:
                // Both extras default to 0. ProfileType 0 opens the profile with no extras, 1
                // opens it with childPosition, and any other value opens nothing.
                int profileType = intent.getIntExtra("ProfileType", 0);
                int childPosition = intent.getIntExtra("childPosition", 0);

                // When offline, a no-connection message is shown instead, and the activity still
                // finishes below.
                if (MainApplication.isConnected) {
                    switch (profileType) {
                        case 0:
                            Intent iProfileActivity = new Intent(AppOnboardingActivity.this, ProfileActivity.class);
                            startActivity(iProfileActivity);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            break;
                        case 1:

                            // Either branch starts ProfileActivity with the same childPosition
                            // extra.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                                Intent intentProfileActivity = new Intent(AppOnboardingActivity.this, ProfileActivity.class);
                                intentProfileActivity.putExtra("childPosition", childPosition);
                                startActivity(intentProfileActivity);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            } else {
                                Intent iProfileActivities = new Intent(AppOnboardingActivity.this, ProfileActivity.class);
                                iProfileActivities.putExtra("childPosition", childPosition);
                                startActivity(iProfileActivities);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            }

                            break;
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
                break;
            case COMPLAINT_ON_BOARDING_TYPE:
                // On Lollipop and later the complaints screen starts with a scene-transition
                // bundle; older versions get a plain start.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent icomplaintviews = new Intent(AppOnboardingActivity.this, ComplaintsActivity.class);
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(AppOnboardingActivity.this);
                    startActivity(icomplaintviews, options.toBundle());
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else {

                    Intent iComplaintActivity = new Intent(AppOnboardingActivity.this, ComplaintsActivity.class);
                    startActivity(iComplaintActivity);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                break;
            case REPORT_ON_BOARDING_TYPE:
                Intent intentReportActivity = new Intent(AppOnboardingActivity.this, ReportsActivity.class);
                startActivity(intentReportActivity);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case BOOKING_ON_BOARDING_TYPE:
                // A failure to start the screen is reported to Crashlytics and swallowed, so
                // finish() below still runs.
                try {
                    Intent intentBottomBarBooking = new Intent(AppOnboardingActivity.this, BottomBarBookingActivity.class);
                    startActivity(intentBottomBarBooking);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

                break;
            case CALENDER_ON_BOARDING_TYPE:
                try {
                    Intent intentCalendarActivity = new Intent(AppOnboardingActivity.this, CalendarActivity.class);
                    startActivity(intentCalendarActivity);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

                break;
            case MESSAGE_ON_BOARDING_TYPE:
                try {
                    // Messages open only when online; otherwise a no-connection message is shown.
                    if (MainApplication.isConnected) {
                        Intent intentBottomBarMessages = new Intent(AppOnboardingActivity.this, BottomBarMessagesActivity.class);

                        startActivity(intentBottomBarMessages);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

                break;
            case NOTIFICATION_ON_BOARDING_TYPE:
                try {

                    Intent iCSNotificationActivity = new Intent(AppOnboardingActivity.this, NotificationActivity.class);
                    startActivity(iCSNotificationActivity);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

                break;
            case BOOKING_DETAILS__ON_BOARDING_TYPE:
                Intent iBooking = new Intent(AppOnboardingActivity.this, BookingDetailesActivityNew.class);
                // Forwards the bookingID extra from the launch intent, or 0 when it is absent.
                iBooking.putExtra("bookingID", intent.getIntExtra("bookingID", 0));
                startActivity(iBooking);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
        }

        // Reached after every case, so the walkthrough is removed from the back stack once it
        // ends.
        finish();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as the one that other screens post UI work through.
        // AllPaymentsActivity.setAdapter, for one, runs its updates on
        // MainApplication.sLastActivity.
        MainApplication.sLastActivity = this;

    }
}
