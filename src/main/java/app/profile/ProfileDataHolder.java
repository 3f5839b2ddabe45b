package app.profile;

import api.ProfileDataResponse;

import hd.m_2;

/**
 * Event posted on a successful update; ProfileUpdater never builds one for a null response.
 */
public final class ProfileDataHolder {
    private ProfileDataResponse profileData;

    public ProfileDataHolder(ProfileDataResponse profileDataResponse) {
        m_2.f(profileDataResponse, "profileDataResponse");
        this.profileData = profileDataResponse;
    }

    public final ProfileDataResponse getProfileData() {
        return this.profileData;
    }
}
