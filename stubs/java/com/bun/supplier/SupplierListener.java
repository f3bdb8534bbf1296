// Stand-in for the device-id SDK's SupplierListener: only the type com.bun.miitmdid.c.d.a keeps and takes.
package com.bun.supplier;

public interface SupplierListener {
}
