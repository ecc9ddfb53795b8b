/*
 * Robolectric shadow of android.net.VpnService.Builder, standing in for the device's VPN layer,
 * which Robolectric lacks: the framework Builder parses addresses with Android-only calls and hands
 * the interface to a connectivity service that isn't there. Addresses, routes and DNS servers given
 * as text are parsed here and passed on to the framework's own checks, apps are looked up in the
 * package manager, and establish() opens a file under the app's cache directory as the new
 * interface's descriptor. No packets pass through it.
 * Registered in src/test/resources/robolectric.properties.
 */
package com.belnovo.diodos.device;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder builder;

    /** A numeric address, as the system accepts it; a host name is refused. */
    private static InetAddress numeric(String address) {
        if (!address.matches("[0-9a-fA-F:.]+")) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address, e);
        }
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder.addDnsServer(numeric(address));
    }

    /** Allowed and disallowed apps must be installed; the package manager says which are. */
    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    /** The interface: a file standing in for the tun device. */
    @Implementation
    protected ParcelFileDescriptor establish() {
        File tun = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun0");
        try {
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException("Open " + tun, e);
        }
    }
}
