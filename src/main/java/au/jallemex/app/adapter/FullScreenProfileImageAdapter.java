/*
 * A ViewPager adapter for full-screen profile pictures, shown inside a DialogViewImageProfile.
 * Each page inflates a layout that holds a zoomable image, a hidden name label and a spinner, and
 * image taps are passed to the dialog. When the first entry equals the site's avatar folder URL
 * with no file name, every page shows the bundled avatar without loading. Otherwise each entry is
 * loaded through Picasso, with bare paths loaded as files, and the image fades in when the load
 * succeeds. destroyItem recycles background bitmaps in the container and removes the page.
 */
package au.jallemex.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;

import au.jallemex.app.R;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.DialogViewImageProfile;

import com.ortiz.touchview.TouchImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Class handling view swipe of full screen image
 */
public class FullScreenProfileImageAdapter extends PagerAdapter {

    private Activity activity;
    private ArrayList<String> _imagePaths;
    private DialogFragment dialogViewImage;
    /**
     * Written into the name label on each page, but that label is then hidden.
     */
    private String Name;

    int id = 0;

    /**
     * Constructor
     *
     * @param activity
     * @param dialogViewImage
     * @param imagePaths
     * @param name
     * @param id
     */
    public FullScreenProfileImageAdapter(Activity activity, DialogFragment dialogViewImage, ArrayList<String> imagePaths, String name, int id) {
        this.activity = activity;
        this.Name = name;
        this._imagePaths = imagePaths;
        this.id = id;
        this.dialogViewImage = dialogViewImage;
    }

    @Override
    public int getCount() {
        // Page count follows the stored list, which is the caller's list and not a copy.
        return this._imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Falls back to the application context's inflater when the activity returns none.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = null;
        if (inflater != null) {
            viewLayout = inflater.inflate(R.layout.view_image_profile_dialog, container, false);
        } else {
            LayoutInflater inflater1 = LayoutInflater.from(MainApplication.getContext());
            viewLayout = inflater1.inflate(R.layout.view_image_profile_dialog, container, false);
        }


        final TouchImageView imgDisplay =  viewLayout.findViewById(R.id.iv_display);
        TextView tv_name = viewLayout.findViewById(R.id.tv_name);
        final ProgressBar pb = (ProgressBar) viewLayout.findViewById(R.id.pb_loading_image);
        tv_name.setText(Name);
        // The name is set and then hidden at once, so the label never shows from this code.
        tv_name.setVisibility(View.GONE);
        imgDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps reach only a DialogViewImageProfile; a null dialog or a dialog of another
                // type ignores them.
                if (dialogViewImage != null && dialogViewImage instanceof DialogViewImageProfile) {
                    ((DialogViewImageProfile) dialogViewImage).setImageTap();
                }
            }
        });
        imgDisplay.setVisibility(View.GONE);
        pb.setVisibility(View.VISIBLE);
        // Compares the first entry, not the entry at this position, case-insensitively with the
        // avatar folder URL that has no file name, so a match puts the placeholder avatar on every
        // page. getCount keeps this from running on an empty list.
        if (_imagePaths.get(0).equalsIgnoreCase(RequestWrapper.PROTOCOL_PATH + RequestWrapper.SITE + "/uploads/user_pic/thumb_medium/")) {
            imgDisplay.setImageResource(R.drawable.ic_user_avatar);
            pb.setVisibility(View.GONE);
            imgDisplay.setVisibility(View.VISIBLE);
        } else {
            // Under the file scheme, an entry with a scheme of its own (a photo picked from the library)
            // loads as given, a bare path (the camera's photo) as a file.
            String imagePath = _imagePaths.get(position).replace("file://", "");
            if (!imagePath.contains("://")) {
                Picasso.get().load("file://" + imagePath).into(imgDisplay, new Callback() {
                    @Override
                    public void onSuccess() {
                        pb.setVisibility(View.GONE);
                        imgDisplay.setVisibility(View.VISIBLE);
                        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
                        imgDisplay.setAnimation(animation);
                        animation.start();
                    }

                    // On failure the spinner stays visible and the image stays hidden.
                    @Override
                    public void onError(Exception e) {

                    }
                });
            } else {
                Picasso.get().load(imagePath).into(imgDisplay, new Callback() {
                    @Override
                    public void onSuccess() {
                        pb.setVisibility(View.GONE);
                        imgDisplay.setVisibility(View.VISIBLE);
                        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
                        imgDisplay.setAnimation(animation);
                        animation.start();
                    }

                    // Same as the file branch: a failed load leaves the spinner showing.
                    @Override
                    public void onError(Exception e) {

                    }
                });
            }
        }
        container.addView(viewLayout);

        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Walks all of the container's children, not only the destroyed page, and recycles any
        // BitmapDrawable background it finds.
        for (int i = 0; i < container.getChildCount(); i++) {
            View unbindView = (View) container.getChildAt(i);
            if (unbindView != null) {
                TouchImageView imageView = unbindView.findViewById(R.id.iv_display);
                Drawable drawable = imageView.getBackground();
                if (drawable != null && drawable instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    bitmapDrawable.getBitmap().recycle();
                }
            }
        }
        // The cast requires the page layout's root to be a LinearLayout.
        container.removeView((LinearLayout) object);
    }
}
