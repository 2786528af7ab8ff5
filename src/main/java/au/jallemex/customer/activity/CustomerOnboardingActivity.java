/*
 * Shows a four-image onboarding pager with Next, Skip and Finish buttons, asks for location
 * permission when the user leaves the first page, and then opens the customer login screen.
 * setReference fills the pager and sets dotsCount, which the click, page and permission callbacks
 * use to find the last page and the next index. isScrollFromNext and position are shared between
 * those callbacks: a permission request started by Next advances the page once the answer arrives,
 * while one started by swiping does not. Skip, Finish and Back all leave through
 * doActionAfterOnBoardingFinish, which requires location services to be on.
 */
package au.jallemex.customer.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.ExtensiblePageIndicator;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.service.GPSTracker;
import au.jallemex.customer.adapter.CustomerOnboardingAdapter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import io.nlopez.smartlocation.SmartLocation;

public class CustomerOnboardingActivity extends CustomerBaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ViewPager pager_images;
    private TextView tv_Next, tv_Skip;
    /**
     * Page count reported by the adapter; it stays 0 if setReference fails, so the single-page
     * layout in onCreate is then not applied.
     */
    private int dotsCount;
    private ExtensiblePageIndicator pager_indicator;
    /**
     * True while a move off page 0 was started by Next; it is cleared when page 1 is selected and
     * read by onRequestPermissionsResult to decide whether to advance.
     */
    private boolean isScrollFromNext = false;
    private TextView tv_Finish;
    /**
     * Last selected page index, kept so onPageScrollStateChanged can tell when a drag starts on
     * page 0.
     */
    private int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_onboarding);

        // Hides the status bar: API 30 and above use the insets controller, and older versions
        // fall back to the fullscreen window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController insetsController =
                    getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.statusBars());
            }
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        pager_images = (ViewPager) findViewById(R.id.pager_introduction);
        tv_Next = (TextView) findViewById(R.id.tv_Next);
        tv_Finish = (TextView) findViewById(R.id.tv_FINISH);
        tv_Skip = (TextView) findViewById(R.id.tv_Skip);
        pager_indicator = (ExtensiblePageIndicator) findViewById(R.id.viewPagerCountDots);

        tv_Next.setOnClickListener(this);
        tv_Finish.setOnClickListener(this);
        tv_Skip.setOnClickListener(this);
        // Must run after the views are found, because it attaches the adapter and indicator and
        // sets dotsCount, which the check below reads.
        setReference();

        // With a single page there is nothing to step through, so only Finish is shown and the
        // dots are hidden but keep their space.
        if (dotsCount == 1) {
            tv_Next.setVisibility(View.GONE);
            tv_Finish.setVisibility(View.VISIBLE);
            tv_Skip.setVisibility(View.GONE);
            pager_indicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the adapter from the drawable array, binds the indicator to the pager with fixed
     * colours and sizes, registers this activity for page changes, and records the page count
     * last. Any failure goes to Crashlytics and leaves dotsCount unchanged.
     */
    public void setReference() {
        try {
            // please add all images to this image array to display respectively
            Integer[] images = new Integer[4];
            images[0] = R.drawable.onboard1;
            images[1] = R.drawable.onboard2;
            images[2] = R.drawable.onboard3;
            images[3] = R.drawable.onboard4;

            CustomerOnboardingAdapter adapter_images = new CustomerOnboardingAdapter(CustomerOnboardingActivity.this, images);
            pager_images.setAdapter(adapter_images);
            pager_images.setCurrentItem(0);

            pager_indicator.setActiveColor(ContextCompat.getColor(this, R.color.color_gray_333));
            pager_indicator.setInactiveColor(ContextCompat.getColor(this, R.color.color_gray_333_transparent_30));
            pager_indicator.getActivePaint().setColor(ContextCompat.getColor(this, R.color.color_gray_333));
            pager_indicator.getInactivePaint().setColor(ContextCompat.getColor(this, R.color.color_gray_333_transparent_30));
            pager_indicator.initViewPager(pager_images);
            pager_images.addOnPageChangeListener(this);
            pager_indicator.setCircleRadius(10);
            pager_indicator.setCirclePadding(20);
            dotsCount = adapter_images.getCount();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_Next:
                // On the first page, Next asks for location permission before moving; the flag
                // tells onRequestPermissionsResult to advance once the user answers.
                if (pager_images.getCurrentItem() == 0) {
                    isScrollFromNext = true;
                    try {
                        // Below API 23, location permission is granted at install, so the page
                        // advances directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!CheckAndRequestPermission.hasLocationPermission()) {
                                CheckAndRequestPermission.requestLocationPermission(CustomerOnboardingActivity.this);
                            } else {
                                // Moves one page forward while the index is below dotsCount; with
                                // four pages, index 2 becomes 3.
                                pager_images.setCurrentItem((pager_images.getCurrentItem() < dotsCount) ? pager_images.getCurrentItem() + 1 : 0);
                            }
                        } else {
                            pager_images.setCurrentItem((pager_images.getCurrentItem() < dotsCount) ? pager_images.getCurrentItem() + 1 : 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    pager_images.setCurrentItem((pager_images.getCurrentItem() < dotsCount) ? pager_images.getCurrentItem() + 1 : 0);
                }
                break;
            // Skip and Finish share the same exit path.
            case R.id.tv_Skip:
                doActionAfterOnBoardingFinish();
                break;
            case R.id.tv_FINISH:
                doActionAfterOnBoardingFinish();
                break;
        }
    }

    @Override
    public void onPageSelected(int position) {
        try {
            this.position = position;
            // Reaching page 1 ends a Next-driven move, so later permission results no longer
            // advance the pager.
            if (position == 1) {
                isScrollFromNext = false;
            }
            // On the last page Finish replaces Next; with four pages that is position 3, since 3 +
            // 1 equals dotsCount.
            if ((position + 1) == dotsCount) {
                tv_Next.setVisibility(View.GONE);
                tv_Finish.setVisibility(View.VISIBLE);
            } else {
                tv_Next.setVisibility(View.VISIBLE);
                tv_Finish.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // State 0 is ViewPager's idle state, so this runs when a drag or settle begins on page 0
        // that Next did not start. It asks for location permission without moving the page itself.
        if (position == 0 && state != 0 && isScrollFromNext == false) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!CheckAndRequestPermission.hasLocationPermission()) {
                        CheckAndRequestPermission.requestLocationPermission(CustomerOnboardingActivity.this);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // doActionAfterOnBoardingFinish opens login and finishes this activity, or shows the
        // enable-GPS prompt and keeps the user here.
        doActionAfterOnBoardingFinish();
    }

    /**
     * Leaves onboarding only when location services are on; otherwise GPSTracker's enablingGPS
     * prompt is shown and the activity stays open.
     */
    public void doActionAfterOnBoardingFinish() {
        GPSTracker checking = new GPSTracker(CustomerOnboardingActivity.this);
        if (!SmartLocation.with(CustomerOnboardingActivity.this).location().state().locationServicesEnabled()) {
            checking.enablingGPS();
        } else {
            Intent intent = new Intent(CustomerOnboardingActivity.this, CustomerLoginNewActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.handleTheNotch(CustomerOnboardingActivity.this);
        // Publishes this activity as MainApplication.sLastActivity, which other screens such as
        // the send-email activity use for string lookups.
        MainApplication.sLastActivity = CustomerOnboardingActivity.this;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 3 is the only one handled. The page advances whenever the request came from
        // Next, whether or not permission was granted. A grant with location services off then
        // prompts to enable GPS.
        switch (requestCode) {
            case 3:
                if (isScrollFromNext) {
                    pager_images.setCurrentItem((pager_images.getCurrentItem() < dotsCount) ? pager_images.getCurrentItem() + 1 : 0);
                }
                // Only the first result is checked; the length guard covers the empty array
                // Android returns when the request is interrupted.
                if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    GPSTracker checking = new GPSTracker(CustomerOnboardingActivity.this);
                    if (!SmartLocation.with(CustomerOnboardingActivity.this).location().state().locationServicesEnabled()) {
                        checking.enablingGPS();
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
