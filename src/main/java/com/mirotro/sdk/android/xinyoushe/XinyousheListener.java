/*
 * Receives init, login and show results as a Response; the tests read its code, which is 0 after a
 * successful init.
 */
package com.mirotro.sdk.android.xinyoushe;

public interface XinyousheListener {
    void ResponseInit(Response response);

    void ResponseLogin(Response response);

    void ResponseShow(Response response);
}
