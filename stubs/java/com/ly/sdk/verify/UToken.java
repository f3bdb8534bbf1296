// Stand-in for the LY super-SDK's UToken: the logged-in user (LY user id, the channel's account id, the channel's login data).
package com.ly.sdk.verify;

public class UToken {
    private final long userID;
    private final String sdkUserID;
    private final String extension;

    public UToken(long userID, String sdkUserID, String extension) {
        this.userID = userID;
        this.sdkUserID = sdkUserID;
        this.extension = extension;
    }

    public long getUserID() {
        return userID;
    }

    public String getSdkUserID() {
        return sdkUserID;
    }

    public String getExtension() {
        return extension;
    }
}
