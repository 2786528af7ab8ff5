/*
 * Shows a fieldworker profile as swipeable tabs under a collapsing app bar. Its custom title fades
 * out once the bar is at least half collapsed and fades back in when the bar expands again. Tab
 * titles come from a string array and are passed to TabPagerFieldworkerAdapter, which backs the
 * ViewPager that the TabLayout is bound to. The back control finishes the activity.
 */
package au.jallemex.customer.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.adapter.TabPagerFieldworkerAdapter;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

public class FieldworkerDetailsActivity extends CustomerBaseActivity {
    TabLayout tabs;
    AppBarLayout appBarLayout;
    Toolbar toolbar;
    ViewPager viewPager;
    TabPagerFieldworkerAdapter profileAdapter;
    CoordinatorLayout cdRoot;
    TextView tvTitle, tv_contractor_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivty_fieldworker_details);
        CustomerUtils.setHardwareAcceleratedON(getWindow());

        cdRoot = findViewById(R.id.cd_root);
        toolbar = findViewById(R.id.toolbar);
        appBarLayout = findViewById(R.id.app_bar);
        viewPager = findViewById(R.id.vp_fieldworker);
        tvTitle = findViewById(R.id.tv_title);
        TextView ta_back = findViewById(R.id.tv_back);
        tv_contractor_name = findViewById(R.id.tv_contractor_name);
        //for immersive status bar
        if (Build.VERSION.SDK_INT >= 21) {
            // From API 21 the status bar is tinted with the dark primary color, and the root fits
            // system windows so the content is laid out clear of the bar.
            getWindow().setStatusBarColor(ContextCompat.getColor(FieldworkerDetailsActivity.this, R.color.colorPrimaryDark));
            cdRoot.setFitsSystemWindows(true);

        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The toolbar's own title is hidden, since tvTitle is the title that gets animated.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        String[] profile_tabs = getResources().getStringArray(R.array.fieldworkers_profile_tabs);
        profileAdapter = new TabPagerFieldworkerAdapter(getSupportFragmentManager(), profile_tabs);
        // Keeps up to seven pages on each side of the current one alive, so swiping between the
        // profile tabs does not rebuild their fragments.
        viewPager.setOffscreenPageLimit(7);
        viewPager.setAdapter(profileAdapter);
        tabs = findViewById(R.id.tabs);
        // Binding the tabs to the pager takes the tab titles from the adapter and keeps tab
        // selection and swiping in step.
        tabs.setupWithViewPager(viewPager);
        initCollapsingToolbar();


        tv_contractor_name.setText("Jordan");


        ta_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes the activity directly, without going through onBackPressed.
                finish();
            }
        });

    }

    /**
     * Attaches an app bar offset listener that fades tvTitle. isShow records whether the title is
     * currently faded out, so the fade-in runs only after a fade-out.
     */
    private void initCollapsingToolbar() {
        try {

            appBarLayout.setExpanded(true);
            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                boolean isShow = false;
                int scrollRange = -1;

                @Override
                public void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The total scroll range is measured once, on the first offset
                            // callback, and reused afterwards.
                            if (scrollRange == -1) {
                                scrollRange = appBarLayout.getTotalScrollRange();
                            }

                            // Example: a range of 400 gives a threshold of 200, and integer
                            // division gives 200 for 401 as well. An offset of -250 is past it and
                            // fades the title out; a later offset of -100 with isShow set fades it
                            // back in.
                            if (Math.abs(verticalOffset) >= Math.abs(scrollRange / 2)) {
                                AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                                anim.setDuration(1200);
                                // Fill-after keeps the view at the animation's final alpha once
                                // the 1200 ms run ends.
                                anim.setFillAfter(true);
                                anim.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                tvTitle.startAnimation(anim);
                                // The text color is also set to transparent, so the title stays
                                // hidden whatever state the animation is in.
                                tvTitle.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.transparent));

                                isShow = true;
                            } else if (isShow) {
                                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                                anim.setDuration(1200);
                                anim.setFillAfter(true);
                                anim.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                tvTitle.startAnimation(anim);
                                // Restores white text to match the fade-in.
                                tvTitle.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_white));
                                isShow = false;
                            }
                        }
                    });

                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
}
