/*
 * Builds the customer's side drawer: it inflates the drawer layout, forwards taps on its rows to a
 * DrawerListener taken from the host in onAttach, and shows the customer's avatar. The avatar link
 * is read from the "CUSTOMER_SETTING" preferences in onResume and kept in image_url, which the
 * long-press handler and showFullAvatar then use to show the photo full screen. The switch-account
 * row builds a contractor sign-up URL from the company id and the stored customer id, and opens
 * SignUpActivity with it. setBookingNum lets the host write a booking number into the drawer once
 * its view exists.
 */
package au.jallemex.customer.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.SignUpActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.view.CircleTransform;
import au.jallemex.customer.interfaces.DrawerListener;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

import java.util.Locale;

public class BookingDetailsDrawerFragment extends Fragment {

    /**
     * Host callback, set only in onAttach when the host implements DrawerListener and null
     * otherwise. The row handlers check it for null before calling it.
     */
    DrawerListener drawerListener;
    public ImageView iv_avatar;
    /**
     * Found by the id tv_username and filled only through setBookingNum. It stays null until
     * onViewCreated runs.
     */
    TextView tv_BokNum;
    /**
     * image_url is the avatar link read in the latest onResume. shown_avatar is the link last
     * given to Picasso, so the same link is not loaded twice into the drawer.
     */
    String image_url, shown_avatar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.customer_not_today_drawer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Booking Number
        tv_BokNum = view.findViewById(R.id.tv_username);

        // Logout layout
        RelativeLayout rl_logout = view.findViewById(R.id.rl_logout);

        // InviteFriends layout
        RelativeLayout rl_invite_friends = view.findViewById(R.id.rl_invite_friends);

        // FAQ layout
        RelativeLayout rl_faq = view.findViewById(R.id.rl_faq);

        // Help layout
        RelativeLayout rl_help = view.findViewById(R.id.rl_help);

        // Avatar ImageView
        iv_avatar = view.findViewById(R.id.iv_avatar);

        // Switch account layout
        RelativeLayout rl_switch_account = view.findViewById(R.id.rl_switch_account);

        // Work with
        TextView work_with = (TextView) view.findViewById(R.id.work_with);
        // The label joins the work_with string and the app name with one space between them.
        work_with.setText(getString(R.string.work_with) + " " + getString(R.string.app_name));

        // Get customer id
        SharedPreferences customerSettingsPreferences = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", 0);
        // The id is read once, when the view is created, and the switch-account listener keeps
        // that value. A missing key gives 0, which then goes into the URL as customer_id=0.
        final int customer_id = customerSettingsPreferences.getInt("customer_id", 0);

        // SWITCH TO CONTRACTOR ACCOUNT
        rl_switch_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The query carries Constants.COMPANY_ID and the customer id, so a customer id of
                // 42 ends the URL with "&customer_id=42". Locale.US keeps the formatting the same
                // whatever the device locale is.
                String url =  String.format(Locale.US, RequestWrapper.PROTOCOL_PATH + RequestWrapper.SITE + "/contractor/index/sign-up?company_id=%s&customer_id=%s", Constants.COMPANY_ID, customer_id);
                Intent signUpIntent = new Intent(MainApplication.sLastActivity, SignUpActivity.class);
                signUpIntent.putExtra("url", url);
                startActivity(signUpIntent);
                // The listener is told to log out without a restart right after the sign-up screen
                // has been started.
                drawerListener.onLogOutClickWithoutRestart();

            }
        });


        // INVITE FRIENDS CLICKLISTENER
        rl_invite_friends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawerListener != null) drawerListener.onInviteFriendsClick();
            }
        });

        // LOGOUT CLICKLISTENER
        rl_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawerListener != null) drawerListener.onLogOutClick();
            }
        });

        // FAQ CLICKLISTENER
        rl_faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawerListener != null) drawerListener.onFaqClick();
            }
        });

        // HELP CLICKLISTENER
        rl_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawerListener != null) drawerListener.onHelpClick();
            }
        });

        // UPDATE AVATAR CLICK LISTENER
        iv_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawerListener != null) drawerListener.onUpdateAvatar();
            }
        });

        // CREATE ACCOUNT CLICK LISTENER
        TextView btn_create_account = view.findViewById(R.id.btn_create_account);
        btn_create_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawerListener != null) drawerListener.onCreateAccountClick();
            }
        });

        // MAKE BOOKING CLICK LISTENER
        TextView btn_make_booking = view.findViewById(R.id.btn_make_booking);
        btn_make_booking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawerListener != null) drawerListener.onMakeBookingClick();
            }
        });

        // AVATAR LONG CLICK LISTENER
        iv_avatar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The full view opens only when onResume found a non-empty link. Returning true
                // consumes the long press, so the ordinary click, the avatar update, does not fire
                // after it.
                if (image_url != null && !image_url.equalsIgnoreCase("")) {
                    showFullAvatar();
                }
                return true;
            }
        });

    }

    /**
     * LayoutInflater.inflate with a non-null root attaches the popup layout to that root and
     * returns the root. With no view of that id in the last activity, it returns the inflated
     * layout itself. img_pop_avatar is then looked up in whichever view came back.
     */
    private void showFullAvatar() {
        LayoutInflater inflater = MainApplication.sLastActivity.getLayoutInflater();
        // Inflate the custom layout/view
        View customView = inflater.inflate(R.layout.popup_window_avatar, (ViewGroup) MainApplication.sLastActivity.findViewById(R.id.ll_popup_window));

        final ImageView avatar = customView.findViewById(R.id.img_pop_avatar);
        Animation popInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.dialog_in);
        // setAnimation plays the pop-in when the image is first drawn inside the popup.
        avatar.setAnimation(popInAnimation);

        // The popup covers the whole window, so a touch anywhere reaches the interceptor below.
        final PopupWindow pop_avatar = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        pop_avatar.showAtLocation(customView, Gravity.CENTER, 0, 0);

        // Dismiss the popup with an animation on the first touch
        pop_avatar.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only ACTION_DOWN starts the pop-out. The popup is dismissed in onAnimationEnd,
                // so the image finishes animating before it goes. Returning true consumes that
                // touch, while other actions return false and go on as normal.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    Animation popOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.dialog_out);
                    avatar.startAnimation(popOutAnimation);
                    popOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            pop_avatar.dismiss();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    return true;
                }
                return false;
            }
        });

        // The full-size photo is loaded without CircleTransform, unlike the drawer avatar. Picasso
        // loads it asynchronously, so the placeholder shows until the image arrives and stays if
        // loading fails.
        Picasso.get()
                .load(Utils.getLink(RequestWrapper.PROTOCOL_PATH, image_url))
                .placeholder(R.drawable.ic_add_profile_avatar)
                .error(R.drawable.ic_add_profile_avatar)
                .into(avatar);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set customer's avatar
        Context application = MainApplication.getContext();
        SharedPreferences preferences = application.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        // The avatar is re-read on every resume and loaded when its link has changed, so a change
        // saved while another screen was in front shows up when the drawer returns, and a photo
        // just chosen stays shown until its upload stores the new link. A missing key gives "",
        // which skips loading.
        image_url = preferences.getString("avatar", "");
        if (image_url != null && !image_url.equalsIgnoreCase("") && !image_url.equals(shown_avatar)) {
            shown_avatar = image_url;
            // CircleTransform crops the drawer avatar to a circle, and the same placeholder
            // drawable covers both the loading and the error state.
            Picasso.get()
                    .load(Utils.getLink(RequestWrapper.PROTOCOL_PATH, image_url))
                    .placeholder(R.drawable.ic_add_profile_avatar)
                    .error(R.drawable.ic_add_profile_avatar)
                    .transform(new CircleTransform())
                    .into(iv_avatar);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Both onAttach overloads assign the same field. When the framework calls both for one
        // host, the second call just stores the same object again.
        if (context instanceof DrawerListener) {
            drawerListener = (DrawerListener) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof DrawerListener) {
            drawerListener = (DrawerListener) activity;
        }
    }

    /**
     * Called before onViewCreated, this does nothing because tv_BokNum is still null. Any
     * exception thrown while setting the text is printed and sent to Crashlytics rather than
     * rethrown.
     */
    public void setBookingNum(String bookingNum) {
        try {
            if (tv_BokNum != null) {
                tv_BokNum.setText(bookingNum);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }
}
