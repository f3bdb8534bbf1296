/*
 * Implements InnerIdSupplier with every method declared native, so the Java side only holds the
 * Context from the constructor, a flag that starts false, a listener slot and three strings that
 * start empty; all reading and updating of that state happens in native code.
 */
package com.bun.miitmdid.c.d;

import android.content.Context;

import com.bun.supplier.InnerIdSupplier;
import com.bun.supplier.SupplierListener;

public class a implements InnerIdSupplier {
    private Context a;

    private boolean e = false;
    private SupplierListener f;
    private String b = "";
    private String c = "";
    private String d = "";

    public a(Context context) {
        this.a = context;
    }

    /**
     * These three static natives take the instance as an explicit first argument instead of
     * running as instance methods.
     */
    static native Context access$4200(a supplier);

    static native String access$5100(a supplier, String value);

    static native void access$5200(a supplier);

    @Override
    public native boolean isSupported();

    private native void b();

    @Override
    public native void a(SupplierListener listener);

    @Override
    public native boolean a();

    @Override
    public native String getOAID();

    @Override
    public native String getVAID();

    @Override
    public native String getAAID();

    @Override
    public native String getUDID();

    @Override
    public native void shutDown();
}
