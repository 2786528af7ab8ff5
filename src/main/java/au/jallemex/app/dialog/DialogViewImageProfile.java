/*
 * onCreate copies the arguments into fields and keeps the defaults for any argument that is
 * missing. onCreateDialog builds the pager and hands this fragment to the adapter, which is how
 * photo taps reach setImageTap. A page listener keeps the counter in step with the shown page, and
 * onCreateView only styles the dialog window.
 */
package au.jallemex.app.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.adapter.ExtensiblePageIndicator;
import au.jallemex.app.adapter.FullScreenProfileImageAdapter;

import java.util.ArrayList;

/**
 * Full-screen pager over the photos of a profile item (licence, insurance, vehicle), opened at the
 * tapped photo, with a counter like "2/5" and a toolbar that a tap on the photo hides or shows.
 * The arguments carry "fullSizeImages", "name" and "position".
 */
public class DialogViewImageProfile extends DialogFragment {

    /**
     * These defaults (no photos, an empty name, the first page) are what the dialog uses when no
     * arguments were given.
     */
    private ArrayList<String> images = new ArrayList<>();
    private String name = "";
    private int position = 0;
    /**
     * The toolbar is kept as a field so that setImageTap can reach it later. It stays null until
     * onCreateDialog has run.
     */
    private Toolbar activity_full_image_toolBar;

    public DialogViewImageProfile() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            position = getArguments().getInt("position");
            name = getArguments().getString("name", "");
            // The empty default is replaced only when a list is present. images is therefore never
            // null, and images.size() in the counter can always be read.
            if (getArguments().getStringArrayList("fullSizeImages") != null) {
                images = getArguments().getStringArrayList("fullSizeImages");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            // The transparent background lets only the layout's own content show.
            // SOFT_INPUT_STATE_HIDDEN keeps the keyboard closed.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        View view = View.inflate(getActivity(), R.layout.view_images_pager, null);

        TextView ta_close = view.findViewById(R.id.ta_close);
        ExtensiblePageIndicator extensiblePageIndicator = view.findViewById(R.id.flexibleIndicator);
        ViewPager pager = view.findViewById(R.id.pager);
        TextView tv_left_arrow = view.findViewById(R.id.tv_left_arrow);
        TextView tv_right_arrow = view.findViewById(R.id.tv_right_arrow);
        TextView activity_full_image_taBack = view.findViewById(R.id.activity_full_image_taBack);
        final TextView activity_full_image_tvImageNumber = view.findViewById(R.id.activity_full_image_tvImageNumber);
        activity_full_image_toolBar = view.findViewById(R.id.activity_full_image_toolBar);
        ViewGroup rl_bottoms = view.findViewById(R.id.rl_bottoms);

        // Paging is by swipe only, so the bottom bar, the close button and the arrows are hidden.
        rl_bottoms.setVisibility(View.GONE);
        ta_close.setVisibility(View.GONE);
        tv_left_arrow.setVisibility(View.GONE);
        tv_right_arrow.setVisibility(View.GONE);

        FullScreenProfileImageAdapter adapter = new FullScreenProfileImageAdapter(getActivity(), this, images, name, position);
        pager.setAdapter(adapter);
        // The page is selected after the adapter is attached, so the target page exists. The
        // indicator is initialised after that, once the pager has its pages.
        pager.setCurrentItem(position);
        extensiblePageIndicator.initViewPager(pager);
        // Pages are counted from zero, so the counter adds 1. For example, position 1 with 5
        // photos shows "2/5".
        activity_full_image_tvImageNumber.setText((position + 1) + "/" + images.size());

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                activity_full_image_tvImageNumber.setText((pos + 1) + "/" + images.size());
            }
        });

        activity_full_image_taBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Allowing state loss lets the back button close the dialog even after the
                // activity has saved its state.
                dismissAllowingStateLoss();
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            // The no-title feature must be requested before the content view is set a few lines
            // below; Android rejects the request once content has been added.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    /**
     * Called by the pager adapter when a photo is tapped: slides the toolbar out or back in.
     */
    public void setImageTap() {
        // A tap that arrives before the dialog is built does nothing.
        if (activity_full_image_toolBar == null)
            return;
        if (activity_full_image_toolBar.getVisibility() == View.VISIBLE) {
            // Moving the toolbar up by its bottom edge takes it fully off the top. It becomes GONE
            // only when the animation ends, so it stays visible while it slides.
            activity_full_image_toolBar.animate().translationY(-activity_full_image_toolBar.getBottom())
                    .setInterpolator(new AccelerateInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            activity_full_image_toolBar.setVisibility(View.GONE);
                        }
                    }).start();
        } else {
            // Here it is made visible when the animation starts, so it can be seen sliding back to
            // its resting place at 0.
            activity_full_image_toolBar.animate().translationY(0)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            activity_full_image_toolBar.setVisibility(View.VISIBLE);
                        }
                    }).start();
        }
    }
}
