// Stand-in for the LY super-SDK's ShareParams: the share type and the image to share.
package com.ly.sdk;

import android.graphics.Bitmap;

public class ShareParams {
    private int shareType;
    private Bitmap bmp;

    public int getShareType() {
        return shareType;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public Bitmap getBmp() {
        return bmp;
    }

    public void setBmp(Bitmap bmp) {
        this.bmp = bmp;
    }
}
