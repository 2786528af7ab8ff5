/*
 * Shows a list of image paths in a full-screen pager dialog, opening at a chosen page, with a
 * toolbar that can slide out and back. onCreate takes the paths, start page and two adapter values
 * from the arguments. onCreateDialog builds the pager with FullScreenImageAdapter and hands it
 * this fragment. setImageTap is public and toggles the toolbar: it slides up out of view, or back
 * down.
 */
package au.jallemex.customer.dialog;

import android.animation.Animator;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.adapter.ExtensiblePageIndicator;
import au.jallemex.customer.adapter.FullScreenImageAdapter;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class DialogViewImage extends DialogFragment

{

    /**
     * Starts as an empty list, so the size check in onCreateDialog works even without arguments.
     */
    private ArrayList<String> imagePath = new ArrayList<>();
    private int position = 0;
    /**
     * This field and URL_TYPE are read from the arguments and passed to the adapter as is.
     */
    private int videoListSize = 0;
    private int URL_TYPE = 0;
    private ViewPager pager;
    FullScreenImageAdapter adapter;
    private ExtensiblePageIndicator extensiblePageIndicator;


    private ViewGroup rl_toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // All four values are read only when "fullSizeImages" exists. Otherwise even position
        // stays 0.
        if(getArguments() != null && getArguments().getStringArrayList("fullSizeImages") != null)
        {

                imagePath = getArguments().getStringArrayList("fullSizeImages");
                position = getArguments().getInt("position");
                videoListSize = getArguments().getInt("videoListSize");
                URL_TYPE = getArguments().getInt("URL_TYPE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {

        if (null != getDialog().getWindow())
        {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        // A transparent window background leaves only the layout's own drawing visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Adds nothing to the saved state. After recreation, onCreate reads the arguments again,
        // so the pager reopens at the original position rather than the last page viewed.
        super.onSaveInstanceState(outState);
    }


    @Override

    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

        Dialog dialog = new Dialog(getActivity());
        View ratingView = View.inflate(getActivity(), R.layout.customer_view_images_pager, null);
        TextView tv_back = ratingView.findViewById(R.id.tv_back);
        rl_toolbar = ratingView.findViewById(R.id.rl_toolbar);

        // On API 21 and up, the toolbar gets a 24dp top margin; at a density of 2.0 that is 48px.
        // Below API 21 the margin is 0.
        if (Build.VERSION.SDK_INT >= 21)
        {
            int topMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
            CustomerUtils.setMarginTop((ViewGroup.MarginLayoutParams) rl_toolbar.getLayoutParams(), topMarginPx);
        }
        else
        {
            CustomerUtils.setMarginTop((ViewGroup.MarginLayoutParams) rl_toolbar.getLayoutParams(), 0);
        }

        extensiblePageIndicator = ratingView.findViewById(R.id.flexibleIndicator);
        // The white-circle style is set before initViewPager binds the indicator to the pager.
        extensiblePageIndicator.initViewWhiteCircle();

        // A single image hides the indicator. An empty list leaves it visible.
        if(imagePath.size() == 1)
        {
            extensiblePageIndicator.setVisibility(View.GONE);
        }

        pager = ratingView.findViewById(R.id.pager);

        // The adapter receives this fragment along with the paths and both values from the
        // arguments.
        adapter = new FullScreenImageAdapter(getActivity(), DialogViewImage.this, imagePath, URL_TYPE, videoListSize);


        pager.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // displaying selected image first
        pager.setCurrentItem(position);
        // Bound only after the adapter and current page are set, so the indicator starts on the
        // selected page.
        extensiblePageIndicator.initViewPager(pager);


        tv_back.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // dismissAllowingStateLoss avoids the IllegalStateException that dismiss throws
                // after the state is saved.
                DialogViewImage.this.dismissAllowingStateLoss();
            }
        });


        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()

        {

            @Override
            public void onPageSelected(int pos)
            {
                // Tracks the visible page in memory only; it is not written to the saved state.
                position = pos;

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2)
            {


            }


            @Override
            public void onPageScrollStateChanged(int pos) {

                // Called when the scroll state changes:
                // SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING, SCROLL_STATE_SETTLING

            }


        });

        // A tap outside the content cancels the dialog.
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            // The feature request comes before setContentView, because requesting it afterwards
            // throws.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(ratingView);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    public void setImageTap()
    {
        // Checks visibility, not animation state. While the hide animation runs, the toolbar is
        // still VISIBLE, so another tap starts the hide again.
        if(rl_toolbar.getVisibility() == View.VISIBLE)
        {
            hideToolBar();
        }
        else
        {
            showToolBar();
        }

    }

    private void showToolBar()
    {
        try
        {
            // Each call replaces the animator's listener. Show sets VISIBLE at animation start, so
            // the slide down is seen.
            ViewPropertyAnimator viewPropertyAnimator = rl_toolbar.animate().setListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animator) {

                    rl_toolbar.setVisibility(View.VISIBLE);

                }

                @Override
                public void onAnimationEnd(Animator animator) {

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            viewPropertyAnimator.translationY(0).setInterpolator(new DecelerateInterpolator()).start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }


    }

    private void hideToolBar()
    {
        try
        {

            ViewPropertyAnimator viewPropertyAnimator = rl_toolbar.animate().setListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    rl_toolbar.setVisibility(View.GONE);

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            // Moves the toolbar up by its bottom edge in the parent. With a 48px top margin and a
            // 112px height, getBottom is 160, so translationY -160 lifts it fully above the top.
            viewPropertyAnimator.translationY(-(rl_toolbar.getBottom())).setInterpolator(new AccelerateInterpolator()).start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }


    }
}
