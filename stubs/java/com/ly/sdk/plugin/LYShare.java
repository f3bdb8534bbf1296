// Stand-in for the LY super-SDK's LYShare: records each share it is asked for.
package com.ly.sdk.plugin;

import com.ly.sdk.ShareParams;
import com.ly.sdk.log.Log;

import java.util.ArrayList;
import java.util.List;

public class LYShare {
    private static final LYShare instance = new LYShare();

    /** The shares asked for, oldest first. */
    public final List<ShareParams> shared = new ArrayList<>();

    public static LYShare getInstance() {
        return instance;
    }

    public void share(ShareParams params) {
        Log.i("LYSDK", "share type " + params.getShareType());
        shared.add(params);
    }
}
