/*
 * Shows a profile screen: a header with avatar, name and completeness bar above three pages in a
 * ViewPager with tabs. onCreate binds the views and reuses any fragments the FragmentManager
 * restored. It fills the header from the cached ProfileSignelton response, or else from the
 * logged-in user. A tap on the avatar starts two results in a row: the gallery pick
 * (REQUEST_LIBRARY), then the crop (REQUEST_CROP_IMAGE), whose uri goes to uploadAvatar. Other
 * request codes are passed on by range to the fragment that owns them. The static shouldScroll
 * flag is written by the app bar offset listener and read wherever other code checks it.
 */
package au.jallemex.app.activity.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.camera.CropImageActivity;
import au.jallemex.app.fragment.profilefragments.MainProfileFragment;
import au.jallemex.app.fragment.profilefragments.ToolsTabFragment;
import au.jallemex.app.fragment.profilefragments.WorkingHourContractorServicesFragment;
import au.jallemex.app.interfaces.CallbackRefreshProfile;
import au.jallemex.app.service.UploadImageService;
import au.jallemex.app.singleton.ProfileSignelton;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.view.CircleTransform;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

/**
 * The field worker's profile: a header with the avatar, name and profile completeness, and three
 * tabs, the account details (MainProfileFragment), services and working hours
 * (WorkingHourContractorServicesFragment) and tools (ToolsTabFragment). "childPosition" picks the
 * tab to open. Tapping the avatar picks a photo from the gallery, crops it and uploads it through
 * UploadImageService. The tabs start their edit screens from this activity, so their results are
 * passed on to them here.
 */
public class ProfileActivity extends BaseActivity implements CallbackRefreshProfile {

    /**
     * The tab lists scroll only while the header is collapsed; while it shows, they stay at the
     * top so a swipe first folds the header away.
     */
    public static boolean shouldScroll = true;

    /**
     * These two codes are checked before the fragment ranges in onActivityResult, so a fragment
     * request code equal to 1 or 777 would be taken by the pick or crop branch and never reach its
     * fragment.
     */
    private static final int REQUEST_LIBRARY = 1;
    private static final int REQUEST_CROP_IMAGE = 777;

    TextView tv_back, tv_profile_name, tv_completeness;
    ImageView iv_profile_image;
    ProgressBar pb_completeness;
    AppBarLayout appbar_profile;
    TabLayout tab_profile;
    ViewPager vp_profile;
    MainProfileFragment mainProfileFragment;
    WorkingHourContractorServicesFragment servicesFragment;
    ToolsTabFragment toolsTabFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        tv_back = findViewById(R.id.tv_back);
        tv_profile_name = findViewById(R.id.tv_profile_name);
        tv_completeness = findViewById(R.id.tv_completeness);
        iv_profile_image = findViewById(R.id.iv_profile_image);
        pb_completeness = findViewById(R.id.pb_completeness);
        appbar_profile = findViewById(R.id.appbar_profile);
        tab_profile = findViewById(R.id.tab_profile);
        vp_profile = findViewById(R.id.vp_profile);

        // The field is static and outlives any one activity, so it is reset here in case an
        // earlier instance left it false.
        shouldScroll = true;
        appbar_profile.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset is 0 when the header is fully shown and falls to minus the scroll
                // range when it is collapsed. With a range of 300, an offset of -300 gives 300 >=
                // 300, so true; -120 gives false. A range of 0 makes this always true.
                shouldScroll = -verticalOffset >= appBarLayout.getTotalScrollRange();
            }
        });

        // Fresh fragments are made first and then swapped for any the FragmentManager restored
        // after recreation. FragmentPagerAdapter reuses restored fragments by tag and does not
        // call getItem for them, so without the swap these fields would point at fragments that
        // are never attached. Forwarded results would then reach the wrong instances.
        mainProfileFragment = new MainProfileFragment();
        servicesFragment = new WorkingHourContractorServicesFragment();
        toolsTabFragment = new ToolsTabFragment();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MainProfileFragment) {
                mainProfileFragment = (MainProfileFragment) fragment;
            } else if (fragment instanceof WorkingHourContractorServicesFragment) {
                servicesFragment = (WorkingHourContractorServicesFragment) fragment;
            } else if (fragment instanceof ToolsTabFragment) {
                toolsTabFragment = (ToolsTabFragment) fragment;
            }
        }
        // A limit of 2 keeps all three pages alive. The fields therefore stay attached while
        // another tab is showing, and forwarded results always find a live fragment.
        vp_profile.setOffscreenPageLimit(2);
        vp_profile.setAdapter(new ProfilePagerAdapter(getSupportFragmentManager()));
        tab_profile.setupWithViewPager(vp_profile);
        // The default is 0. An out-of-range value such as -1 or 5 is ignored, so the first tab
        // stays selected.
        int childPosition = getIntent().getIntExtra("childPosition", 0);
        if (childPosition >= 0 && childPosition < 3) {
            vp_profile.setCurrentItem(childPosition);
        }

        // The cached profile takes priority over the login user. If neither exists, the name and
        // avatar stay as the layout set them.
        ProfileResponse profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
        if (profileResponse != null && profileResponse.getUserProfileObject() != null) {
            tv_profile_name.setText(profileResponse.getUserProfileObject().getDisplay_name());
            RefreshProfile(profileResponse.getUserProfileObject().getAvatar());
        } else if (MainApplication.getLoginUser() != null) {
            tv_profile_name.setText(MainApplication.getLoginUser().getUsername());
            RefreshProfile(MainApplication.getLoginUser().getAvatar());
        }
        // Completeness comes only from the cache, so without it the bar keeps its layout value.
        setCompleteness();

        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        iv_profile_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery opens only when online, because the picked image is uploaded right
                // after cropping.
                if (MainApplication.isConnected) {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(photoPickerIntent, REQUEST_LIBRARY);
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });
    }

    /**
     * Shows the completeness held by the cached profile.
     */
    public void setCompleteness() {
        ProfileResponse profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
        if (profileResponse != null && profileResponse.getUserProfileObject() != null) {
            RefreshCompleteness(profileResponse.getUserProfileObject().getProfileCompleteness());
        }
    }

    @Override
    public void RefreshCompleteness(Integer profileCompleteness) {
        // A null value shows as 0. The number goes to setProgress unchanged, so its scale is the
        // bar's maximum.
        int completeness = profileCompleteness != null ? profileCompleteness : 0;
        pb_completeness.setProgress(completeness);
        tv_completeness.setText(getString(R.string.profile_completeness, completeness));
    }

    @Override
    public void RefreshProfile(String avatar) {
        // A null, empty or whitespace-only avatar shows the default icon. Otherwise the path is
        // joined through Utils.getLink with RequestWrapper.PROTOCOL_PATH and drawn as a circle,
        // with the default icon while loading and on error.
        if (avatar != null && !avatar.trim().equalsIgnoreCase("")) {
            Picasso.get().load(Utils.getLink(RequestWrapper.PROTOCOL_PATH, avatar)).placeholder(R.drawable.ic_user_avatar)
                    .error(R.drawable.ic_user_avatar).transform(new CircleTransform()).into(iv_profile_image);
        } else {
            iv_profile_image.setImageResource(R.drawable.ic_user_avatar);
        }
    }

    /**
     * Shows the photo just uploaded from its local uri.
     */
    public void refreshImageProfile(String uri) {
        // A null uri leaves whatever image is already shown.
        if (uri != null) {
            Picasso.get().load(Uri.parse(uri)).placeholder(R.drawable.ic_user_avatar)
                    .error(R.drawable.ic_user_avatar).transform(new CircleTransform()).into(iv_profile_image);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LIBRARY) {
            // Nothing continues unless the pick returned RESULT_OK with a uri. A cancelled pick
            // ends the chain here.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                Intent intent = new Intent(this, CropImageActivity.class);
                intent.putExtra("uri", data.getData().toString());
                startActivityForResult(intent, REQUEST_CROP_IMAGE);
            }
        } else if (requestCode == REQUEST_CROP_IMAGE) {
            // The crop screen hands back the cropped image's uri in getData, and that uri is what
            // gets uploaded.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                uploadAvatar(data.getData().toString());
            }
        } else if (requestCode >= MainProfileFragment.REQUEST_UPDATE_ACCOUNT && requestCode <= MainProfileFragment.REQUEST_EDIT_CUSTOM_FIELD) {
            mainProfileFragment.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode >= ToolsTabFragment.ADD_VEHICLE_CODE && requestCode <= ToolsTabFragment.EDIT_DELETE_EQUIPMENT_CODE) {
            toolsTabFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The new photo shows at once and goes up in UploadImageService (location 2, the contractor
     * avatar), which redraws it here once the server has it.
     */
    private void uploadAvatar(String path) {
        // If building or starting the service throws, the error goes to Crashlytics. The preview
        // set on the next line stays on screen.
        try {
            refreshImageProfile(path);
            Intent uploadImage = new Intent(this, UploadImageService.class);
            uploadImage.putExtra("image_uri", path);
            uploadImage.putExtra("UploadImageLocation", 2);
            startService(uploadImage);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * getItem returns the activity's own fields rather than new fragments, so the fragments paged
     * here are the same ones onActivityResult forwards to.
     */
    private class ProfilePagerAdapter extends FragmentPagerAdapter {

        ProfilePagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // The default branch serves position 2. getCount limits positions to 0..2.
            switch (position) {
                case 0:
                    return mainProfileFragment;
                case 1:
                    return servicesFragment;
                default:
                    return toolsTabFragment;
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.profile_tab_account);
                case 1:
                    return getString(R.string.profile_tab_services);
                default:
                    return getString(R.string.profile_tab_tools);
            }
        }
    }
}
