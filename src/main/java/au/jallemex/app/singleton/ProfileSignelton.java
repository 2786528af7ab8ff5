package au.jallemex.app.singleton;

import au.jallemex.app.api.respone.profile.ProfileResponse;

/**
 * Holds the contractor's profile as last loaded from the web service, so the profile screens
 * share one copy.
 */
public enum ProfileSignelton {
    INSTANCE;

    private ProfileResponse profileResponse;

    public ProfileResponse getProfileResponse() {
        return profileResponse;
    }

    public void setProfileResponse(ProfileResponse profileResponse) {
        this.profileResponse = profileResponse;
    }
}
