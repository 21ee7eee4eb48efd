/*
 * Runs the VPN side of the native engine: it builds the tunnel interface from an OwnPlan, holds
 * the tun descriptor, plan and native handle, and tears all three down. onCreate publishes the
 * instance through OwnEngine.service and opens OwnEngine.serviceReady. stopEngine, reached from
 * stop, onRevoke and onDestroy, stops the native engine, closes the descriptor and reports state 0
 * to OwnEngine.stateListener.
 */
package app.evvatro.vpn.own;

import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import adblock.VpnCompat;

import net.AllowedIp;
import net.OwnPlan;

public final class OwnEngineService extends VpnService {
    public ParcelFileDescriptor tunFd;
    public OwnPlan config;
    /**
     * Native engine handle; 0 means no engine is running.
     */
    public long handle;

    /**
     * Only configures the builder and leaves establishing the interface to the caller;
     * setBlocking(false) makes the resulting tun descriptor non-blocking.
     */
    public final VpnService.Builder createBuilder(OwnPlan config) {
        VpnService.Builder builder = new VpnService.Builder().setSession("One Coalescent").setMtu(config.mtu).setBlocking(false);
        for (AllowedIp ip : config.addresses) {
            builder.addAddress(ip.address, ip.prefix);
        }
        for (String dns : config.dnsServers) {
            builder.addDnsServer(dns);
        }
        for (AllowedIp allowedIp : config.allowedIps) {
            builder.addRoute(allowedIp.address, allowedIp.prefix);
        }
        // A failing package does not end the loop, so the remaining exclusions still apply.
        for (String app : config.excludedApps) {
            try {
                builder.addDisallowedApplication(app);
            } catch (Throwable ignored) {
                // Packages that cannot be excluded are skipped.
            }
        }
        if (Build.VERSION.SDK_INT >= 29) {
            VpnCompat.disableMetered(builder);
        }
        return builder;
    }

    /** createBuilder, as TunnelManager calls it. */
    public final VpnService.Builder newBuilder(OwnPlan plan) {
        return createBuilder(plan);
    }

    /** stopEngine, as TunnelManager calls it. */
    public final void stop() {
        stopEngine();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // If the process is killed, the system does not restart the service
        // on its own.
        return START_NOT_STICKY;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        OwnEngine.service = this;
        OwnEngine.serviceReady.countDown();
    }

    /**
     * Being synchronized and zeroing the handle means repeated calls from stop, onRevoke and
     * onDestroy stop the native engine only once, though the listener gets 0 on each call.
     */
    public final synchronized void stopEngine() {
        long handle = this.handle;
        if (handle != 0L) {
            OwnEngine.nativeStop(handle);
        }
        this.handle = 0L;

        try {
            ParcelFileDescriptor parcelFileDescriptor = this.tunFd;
            if (parcelFileDescriptor != null) {
                parcelFileDescriptor.close();
            }
        } catch (Throwable ignored) {
            // Closing the tunnel is best effort.
        }
        this.tunFd = null;
        this.config = null;
        OwnEngine.stateListener.accept(0);
        stopSelf();
    }

    /**
     * VpnService.protect sends this socket's traffic outside the tunnel and returns false if that
     * fails.
     */
    public final boolean protectSocket(int fd) {
        return protect(fd);
    }

    public final void engineState(int state) {
        OwnEngine.stateListener.accept(state);
    }

    @Override
    public final void onRevoke() {
        stopEngine();
        super.onRevoke();
    }

    @Override
    public final void onDestroy() {
        stopEngine();
        // The static is cleared only if it still points here, so a newer instance created
        // meanwhile stays published.
        if (OwnEngine.service == this) {
            OwnEngine.service = null;
        }
        super.onDestroy();
    }
}
