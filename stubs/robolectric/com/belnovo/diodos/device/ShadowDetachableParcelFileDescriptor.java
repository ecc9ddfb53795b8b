/*
 * Robolectric's shadow of android.os.ParcelFileDescriptor, with detachFd, which it lacks (the
 * framework's own reaches into Android-only FileDescriptor members): the raw descriptor is handed
 * over and the file stays open for its new owner, as on the device. TunService hands the VPN
 * interface (see ShadowVpnServiceBuilder) on to the core this way. Registered in
 * src/test/resources/robolectric.properties.
 */
package com.belnovo.diodos.device;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() {
        return getFd();
    }
}
