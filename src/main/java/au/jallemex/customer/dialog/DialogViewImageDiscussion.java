/*
 * Shows discussion images in a full-screen pager dialog with a "current/total" counter and a
 * toolbar that can slide out. newInstance stores the image list and start page in the arguments,
 * and onCreate reads them back. onCreateDialog hides the bottom bar, the close button and both
 * arrows, then binds FullScreenImageDiscussionAdapter, which receives this fragment. The counter
 * follows page changes. setImageTap slides the toolbar up out of view, or back down.
 */
package au.jallemex.customer.dialog;

import android.animation.Animator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.adapter.ExtensiblePageIndicator;
import au.jallemex.customer.adapter.FullScreenImageDiscussionAdapter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class DialogViewImageDiscussion extends DialogFragment

{

    /**
     * Set only from the arguments in onCreate; the adapter and the counter both read its size.
     */
    private List<String> images;
    private String fullImageName;
    private int position = 0;
    private ViewPager pager;
    FullScreenImageDiscussionAdapter adapter;
    private ExtensiblePageIndicator extensiblePageIndicator;

    /**
     * onCreateDialog declares a local Dialog with the same name, which hides this field inside
     * that method.
     */
    AlertDialog dialog;

    private ViewGroup rl_bottoms;
    private Toolbar activity_full_image_toolBar;
    private TextView rightArrow;

    /**
     * The images and the page to open go in the arguments under the keys onCreate reads.
     */
    public static DialogViewImageDiscussion newInstance(int position, ArrayList<String> images) {
        DialogViewImageDiscussion dialog = new DialogViewImageDiscussion();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("images", images);
        // The key spelling "CurrentPossition" has to match the one read in onCreate.
        bundle.putInt("CurrentPossition", position);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(getArguments() != null)
        {
            position = getArguments().getInt("CurrentPossition");
            // The ArrayList from the bundle is stored as a List; without arguments images stays
            // null.
            images =  (List<String>) getArguments().getStringArrayList("images");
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
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("imgPath", fullImageName);
    }


    @Override

    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

        Dialog dialog = new Dialog(getActivity());
        View ratingView = View.inflate(getActivity(), R.layout.view_images_pager, null);

        TextView ta_close = ratingView.findViewById(R.id.ta_close);
        extensiblePageIndicator =  ratingView.findViewById(R.id.flexibleIndicator);

        pager = ratingView.findViewById(R.id.pager);

        TextView tv_left_arrow = ratingView.findViewById(R.id.tv_left_arrow);
        rightArrow = ratingView.findViewById(R.id.tv_right_arrow);
        TextView activity_full_image_taBack = ratingView.findViewById(R.id.activity_full_image_taBack);
        TextView activity_full_image_tvImageNumber = ratingView.findViewById(R.id.activity_full_image_tvImageNumber);
        activity_full_image_toolBar = ratingView.findViewById(R.id.activity_full_image_toolBar);

        rl_bottoms = ratingView.findViewById(R.id.rl_bottoms);
        // These four controls are hidden, leaving the pager, indicator, toolbar, back button and
        // counter in use.
        rl_bottoms.setVisibility(View.GONE);
        ta_close.setVisibility(View.GONE);
        rightArrow.setVisibility(View.GONE);
        tv_left_arrow.setVisibility(View.GONE);


        // The adapter receives this fragment along with the list.
        adapter = new FullScreenImageDiscussionAdapter(getActivity(), DialogViewImageDiscussion.this, images);


        pager.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // displaying selected image first
        pager.setCurrentItem(position);
        // Bound after the adapter and the current page are set, so the indicator starts on the
        // opening page.
        extensiblePageIndicator.initViewPager(pager);
        // The counter is 1-based: position 2 in a list of 5 shows "3/5".
        activity_full_image_tvImageNumber.setText((position+1)+"/"+images.size());

        activity_full_image_taBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss avoids the exception dismiss throws once the state is
                // saved.
                DialogViewImageDiscussion.this.dismissAllowingStateLoss();
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()

        {

            @Override
            public void onPageSelected(int pos)
            {
                // Recomputed on each page change; for the first of 4 pages it shows "1/4".
                activity_full_image_tvImageNumber.setText((pos+1)+"/"+images.size());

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
            // The no-title request has to come before setContentView, or the window throws.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(ratingView);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    public void setImageTap()
    {
        // Checks visibility, which stays VISIBLE until the hide animation ends, so a quick second
        // tap hides the toolbar again.
        if(activity_full_image_toolBar.getVisibility() == View.VISIBLE)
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
            // Replaces any earlier listener. Visibility is set at animation start so the slide
            // down is seen.
            ViewPropertyAnimator viewPropertyAnimator = activity_full_image_toolBar.animate().setListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animator) {

                    activity_full_image_toolBar.setVisibility(View.VISIBLE);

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

            ViewPropertyAnimator viewPropertyAnimator = activity_full_image_toolBar.animate().setListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    activity_full_image_toolBar.setVisibility(View.GONE);

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            // Moves the toolbar up by its bottom coordinate. With a top of 0 and a height of 56px,
            // translationY -56 lifts it just out of view.
            viewPropertyAnimator.translationY(-(activity_full_image_toolBar.getBottom())).setInterpolator(new AccelerateInterpolator()).start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }


    }
}
