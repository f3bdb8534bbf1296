// Stand-in for the device-id SDK's InnerIdSupplier: the members com.bun.miitmdid.c.d.a implements.
package com.bun.supplier;

public interface InnerIdSupplier {
    boolean isSupported();

    void a(SupplierListener listener);

    boolean a();

    String getOAID();

    String getVAID();

    String getAAID();

    String getUDID();

    void shutDown();
}
