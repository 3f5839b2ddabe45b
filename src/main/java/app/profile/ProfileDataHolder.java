/*
 * Wraps a successful profile response so it can be posted on the event bus; a null response is
 * rejected at construction.
 */
package app.profile;

import api.ProfileDataResponse;

import kotlin.jvm.internal.Intrinsics;

public final class ProfileDataHolder {
    private ProfileDataResponse profileData;

    public ProfileDataHolder(ProfileDataResponse profileDataResponse) {
        Intrinsics.checkNotNullParameter(profileDataResponse, "profileDataResponse");
        this.profileData = profileDataResponse;
    }

    /**
     * getProfileData and getResponse return the same object.
     */
    public final ProfileDataResponse getProfileData() {
        return this.profileData;
    }

    public final ProfileDataResponse getResponse() {
        return this.profileData;
    }
}
