/*
 * Shows a list of image paths from the fragment arguments as a full-screen swipeable pager inside
 * a borderless dialog, opening at a given page. onCreate reads the arguments. onCreateDialog
 * builds the pager, page indicator and toolbar and wires them together. onCreateView only adjusts
 * the window of the dialog that onCreateDialog built. setImageTap slides the toolbar up out of
 * view or back down, and both slides run on the toolbar's single view animator.
 */
package au.jallemex.app.dialog.newbooking;

import android.animation.Animator;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.ExtensiblePageIndicator;
import au.jallemex.app.adapter.newbooking.FullScreenImageAdapter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

public class DialogViewImage extends DialogFragment {
    private ViewPager pager;
    private FullScreenImageAdapter adapter;
    private ArrayList<String> imagePath = new ArrayList<>();
    private int position = 0;
    private TextView tvBack;
    private ExtensiblePageIndicator extensiblePageIndicator;
    private ViewGroup rl_toolbar;
    private int videoListSize=0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreateView runs after onCreateDialog, so getDialog() already returns the dialog built
        // there; the transparent background replaces the window's default one behind the
        // full-screen layout.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read only when the "fullSizeImages" list is present; otherwise the list
        // stays empty and position and videoListSize stay 0.
        if (getArguments() != null && getArguments().getStringArrayList("fullSizeImages") != null) {
            imagePath = getArguments().getStringArrayList("fullSizeImages");
            // position is the page the pager opens on; videoListSize is only passed on to the
            // adapter.
            position = getArguments().getInt("position");
            videoListSize= getArguments().getInt("videoListSize");
        }
    }

    @NotNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        View view = View.inflate(getActivity(), R.layout.customer_view_images_pager, null);
        tvBack = view.findViewById(R.id.tv_back);
        rl_toolbar = view.findViewById(R.id.rl_toolbar);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Do something for lollipop and above versions
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
            // 24 dp is converted to pixels for the screen density and truncated to int, so a
            // density of 2.0 gives 48 px; API 21 and up get that top margin, older versions get 0.
            Utils.setMarginTop((ViewGroup.MarginLayoutParams)rl_toolbar.getLayoutParams(), height);
        } else{
            // do something for phones running an SDK before lollipop
            Utils.setMarginTop((ViewGroup.MarginLayoutParams)rl_toolbar.getLayoutParams(), 0);
        }

        extensiblePageIndicator = view.findViewById(R.id.flexibleIndicator);
        extensiblePageIndicator.initViewWhiteCircle();

        // Hidden only when there is exactly one image.
        if (imagePath.size() == 1) {
            extensiblePageIndicator.setVisibility(View.GONE);
        }

        pager = view.findViewById(R.id.pager);
        adapter = new FullScreenImageAdapter(getActivity(), this, imagePath,videoListSize);
        pager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // setCurrentItem must follow setAdapter, because the pager has no pages to move to before
        // an adapter is set; the indicator is bound only after that.
        pager.setCurrentItem(position);

        extensiblePageIndicator.initViewPager(pager);

        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Tracks the page the user swipes to, overwriting the starting index taken from
                // the arguments.
                DialogViewImage.this.position = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            // requestFeature must run before any content is set on the window, or Android throws,
            // so the title bar is removed before setContentView.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    /**
     * Chooses by current visibility: a visible toolbar is hidden, a gone one is shown again.
     */
    public void setImageTap() {
        if(rl_toolbar.getVisibility()==View.VISIBLE){
            hideToolBar();
        }else{
            showToolBar();
        }
    }

    private void showToolBar() {
        try {
            // setListener replaces the listener left by the last hide on the same animator, so the
            // GONE-at-end step does not fire after this show.
            rl_toolbar.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // Made visible at the start so the slide back to translationY 0 can be seen;
                    // the decelerating interpolator eases it into place.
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
            }).translationY(0).setInterpolator(new DecelerateInterpolator()).start();
        }catch (Exception e){
            // A failure while starting the animation is printed and recorded with Crashlytics
            // instead of reaching the tap handler.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void hideToolBar() {
        try {
            rl_toolbar.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The slide moves the toolbar up by its bottom coordinate, so a bottom of 180
                    // px gives translationY -180 and puts it fully above its parent's top; it
                    // becomes GONE only once that slide ends.
                    rl_toolbar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).translationY(-rl_toolbar.getBottom()).setInterpolator(new AccelerateInterpolator()).start();
        }catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
