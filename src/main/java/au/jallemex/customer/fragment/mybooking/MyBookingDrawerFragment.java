/*
 * Builds the customer's side menu. It inflates the drawer layout, looks up each row in
 * onViewCreated, and sends most taps to the MenuDrawerListener that onAttach takes from the host
 * context. The switch-account row is the exception: it changes label, icon and action based on the
 * IS_CUSTOMER_FIELDWORKER flag in the CUSTOMER_SETTING preferences. The avatar is loaded from
 * those same preferences in onResume and again on demand through setUserImage, while setUserName
 * fills the name label. Both setters do nothing until onViewCreated has assigned the views.
 */
package au.jallemex.customer.fragment.mybooking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.SignUpActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.view.CircleTransform;
import au.jallemex.customer.activity.LoginActivity;
import au.jallemex.customer.interfaces.MenuDrawerListener;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

import java.util.Locale;

public class MyBookingDrawerFragment extends Fragment {


    /**
     * Assigned only in onAttach, and only when the host implements the interface. Otherwise it
     * stays null, and every click handler checks for that before calling it.
     */
    MenuDrawerListener drawerListener;
   public ImageView imgAvatar;
    TextView tvUserName;
    TextView tvMakeBooking;
    TextView work_with;
    /**
     * These view fields are null until onViewCreated runs. setUserName and setUserImage guard only
     * their own view against that case.
     */
    RelativeLayout rlMyBooking,rlSupportAndFeedback,rlNotification,rlPromotions, rlInviteFriends, rlLogout,rlPayment,rl_switch_account;
    RelativeLayout rlChat;
    LinearLayout ll_profile;
    RelativeLayout rl_profile;
     RelativeLayout rl_change_language;


    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.customer_my_booking_drawer, container, false);
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvUserName = (TextView) view.findViewById(R.id.tv_username);
        imgAvatar = (ImageView) view.findViewById(R.id.iv_avatar);
        tvMakeBooking = (TextView) view.findViewById(R.id.tv_make_booking);
        rlLogout = (RelativeLayout) view.findViewById(R.id.rl_logout);
        rlPayment = (RelativeLayout) view.findViewById(R.id.rl_payment);
        rlMyBooking = (RelativeLayout) view.findViewById(R.id.rl_my_booking);
        rlNotification = (RelativeLayout) view.findViewById(R.id.rl_notification);
        rlPromotions = (RelativeLayout) view.findViewById(R.id.rl_promotions);
        rlSupportAndFeedback = (RelativeLayout) view.findViewById(R.id.rl_support_feedback);
        rlInviteFriends = (RelativeLayout) view.findViewById(R.id.rl_invite_friends);
        rlChat = (RelativeLayout) view.findViewById(R.id.rl_chat);
        ll_profile = (LinearLayout) view.findViewById(R.id.ll_profile);
        rl_profile = (RelativeLayout) view.findViewById(R.id.rl_profile);
        rl_switch_account = (RelativeLayout) view.findViewById(R.id.rl_switch_account);
        work_with = (TextView) view.findViewById(R.id.work_with);
        ImageView imgSwitchAccount = (ImageView) view.findViewById(R.id.iv_switch_account);

        rl_change_language = (RelativeLayout) view.findViewById(R.id.rl_change_language);

        // These settings are read through MainApplication.sLastActivity, not the fragment's own
        // context. A missing customer_id becomes 0, and the sign-up URL below carries that 0 as it
        // is.
        SharedPreferences customSetting = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        boolean isFieldWorker = customSetting.getBoolean("IS_CUSTOMER_FIELDWORKER", false);
        int customer_id = customSetting.getInt("customer_id", 0);

        String text;
        // A field worker gets a switch into working mode through the login screen. Any other
        // customer gets a link to the contractor sign-up page instead.
        if (isFieldWorker) {
            text = getString(R.string.switch_to_working_mode);
            imgSwitchAccount.setImageResource(R.drawable.ic_swap_horiz_black_24dp);
            rl_switch_account.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This return comes before anything else, so with no listener a tap on this
                    // row starts no activity and logs nothing out.
                    if (drawerListener == null)
                        return;
                    SharedPreferences pref = MainApplication.sLastActivity.getSharedPreferences("universal_login_data", Context.MODE_PRIVATE);
                    String username = pref.getString("username", "");
                    String password = pref.getString("password", "");
                    // The stored username and password, or empty strings when absent, go to
                    // LoginActivity together with the switch flag. The customer session is then
                    // ended through onLogOutClickWithoutRestart, after the new activity has been
                    // requested.
                    Intent mainIntent = new Intent(MainApplication.sLastActivity, LoginActivity.class);
                    mainIntent.putExtra("switchFromCustomerToContractor", true);
                    mainIntent.putExtra("email", username);
                    mainIntent.putExtra("password", password);
                    startActivity(mainIntent);
                    drawerListener.onLogOutClickWithoutRestart();
                }
            });
        } else {
            String label = getString(R.string.work_with);
            text = label + " " + getString(R.string.app_name);
            imgSwitchAccount.setImageResource(R.drawable.ic_work);
            rl_switch_account.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Locale.US keeps the formatted digits ASCII. The int customer_id fills a %s
                    // slot through its string form, so customer_id 42 ends the URL with
                    // "&customer_id=42". The value is the one read when the view was created, not
                    // re-read on each tap.
                    String customerToContractorUrl = String.format(
                            Locale.US,
                            RequestWrapper.PROTOCOL_PATH + RequestWrapper.SITE + "/contractor/index/sign-up?company_id=%s&customer_id=%s",
                            Constants.COMPANY_ID,
                            customer_id
                    );
                    // Unlike the field-worker branch, this path does not depend on drawerListener.
                    Intent intent = new Intent(MainApplication.sLastActivity, SignUpActivity.class);
                    intent.putExtra("url", customerToContractorUrl);
                    startActivity(intent);
                }
            });
        }

        // The label is set once, after either branch has chosen its text.
        work_with.setText(text);

        rlLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each handler below follows the same steps: disable the tapped view, call the
                // matching listener method if a listener exists, then pass the view to
                // CustomerUtils.enableClick. That last step runs whether or not a listener was
                // present.
                rlLogout.setEnabled(false);
                if (drawerListener != null)
                    drawerListener.onLogOutClick();
                CustomerUtils.enableClick(rlLogout);
            }
        });

        // The promotions row is hidden, but its click handler is still attached below. Making the
        // row visible again would restore its behaviour without other changes.
        rlPromotions.setVisibility(View.GONE);


        tvMakeBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvMakeBooking.setEnabled(false);
                if (drawerListener != null)
                    drawerListener.onMakeBookingClick();
                CustomerUtils.enableClick(tvMakeBooking);
            }
        });

        rlSupportAndFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlSupportAndFeedback.setEnabled(false);
                if (drawerListener != null)
                    drawerListener.onSupportAndFeedbackClick();
                CustomerUtils.enableClick(rlSupportAndFeedback);
            }
        });
        rlMyBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlMyBooking.setEnabled(false);
                if (drawerListener != null)
                    drawerListener.onMyBookingClick();
                CustomerUtils.enableClick(rlMyBooking);
            }
        });
        rlNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlNotification.setEnabled(false);
                if (drawerListener != null)
                    drawerListener.onNotificationClick();
                CustomerUtils.enableClick(rlNotification);
            }
        });

        rlPromotions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlPromotions.setEnabled(false);
                if (drawerListener != null)
                    drawerListener.onPromotionClick();
                CustomerUtils.enableClick(rlPromotions);
            }
        });

        rlInviteFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlInviteFriends.setEnabled(false);
                if (drawerListener != null)
                    drawerListener.onInviteFriendsClick();
                CustomerUtils.enableClick(rlInviteFriends);
            }
        });

        rlPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlPayment.setEnabled(false);
                if (drawerListener != null)
                    drawerListener.onPaymentClick();
                CustomerUtils.enableClick(rlPayment);
            }
        });

        // Both the profile container and the profile row lead to onProfileClick. Each one disables
        // and hands on only its own view.
        ll_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_profile.setEnabled(false);
                if (drawerListener != null)
                    drawerListener.onProfileClick();
                CustomerUtils.enableClick(ll_profile);
            }
        });

        rl_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_profile.setEnabled(false);
                if (drawerListener != null)
                    drawerListener.onProfileClick();
                CustomerUtils.enableClick(rl_profile);
            }
        });

        rlChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlChat.setEnabled(false);
                if (drawerListener != null)
                    drawerListener.onChatClick();
                CustomerUtils.enableClick(rlChat);
            }
        });
    }

    @Override
    public void onResume () {
        super.onResume();
        try {
            // This read goes through MainApplication.getContext() rather than sLastActivity, but
            // uses the same preference file and key. Reloading on every resume picks up an avatar
            // that changed while the fragment was in the background.
            String avatar = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE).getString("avatar", "");

            if (avatar!=null && !avatar.equalsIgnoreCase("")) {
                // The image URL is built from PROTOCOL_PATH and the stored value through
                // Utils.getLink. The default avatar shows while loading and replaces the image on
                // failure, and CircleTransform is applied before the result goes into imgAvatar.
                Picasso.get().load(Utils.getLink(RequestWrapper.PROTOCOL_PATH,avatar)).placeholder(R.drawable.ic_user_avatar).error(R.drawable.ic_user_avatar).transform(new CircleTransform()).into(imgAvatar);

            } else {
                // With no stored avatar, the error drawable set here is what the view shows when
                // this load does not succeed.
                Picasso.get().load("file://").error(R.drawable.ic_user_avatar).into(imgAvatar);
            }




        } catch (Exception e) {
            // The exception is recorded and printed but not rethrown, so onResume completes even
            // if the image request fails to start.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();

        }

    }

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement MenuDrawerListener leaves drawerListener null. The
            // fragment still works, but it ignores the listener-driven taps.
            if (context instanceof MenuDrawerListener)
                drawerListener = (MenuDrawerListener) context;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();

        }
    }

    /**
     * The name is not stored anywhere else. A call made before onViewCreated, or one that arrives
     * after tvUserName is gone, is simply dropped.
     */
    public void setUserName (String user_name) {
        try {
            if (tvUserName != null)
                tvUserName.setText(user_name);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();

        }
    }

    /**
     * Repeats the avatar loading done in onResume so a caller can refresh the picture right away.
     * It skips the work when imgAvatar has not been assigned yet.
     */
    public void setUserImage () {
        try {
            if (imgAvatar != null) {
                String avatar = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE).getString("avatar", "");

                if (avatar!=null && !avatar.equalsIgnoreCase("")) {
                    Picasso.get().load(Utils.getLink(RequestWrapper.PROTOCOL_PATH,avatar)).placeholder(R.drawable.ic_user_avatar).error(R.drawable.ic_user_avatar).transform(new CircleTransform()).into(imgAvatar);

                } else {
                    Picasso.get().load("file://").error(R.drawable.ic_user_avatar).into(imgAvatar);
                }


            }
        } catch (Exception e) {
            // Failures are recorded to Crashlytics and printed instead of reaching the caller.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();

        }
    }
}
