/*
 * Wraps two platform calls: marking a VPN builder as unmetered, and putting the companion service
 * in the foreground with a notification under the microphone service type.
 */
package adblock;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.net.VpnService;

import app.evvatro.vpn.CompanionService;

public abstract class VpnCompat {
    public static void disableMetered(VpnService.Builder vpn) {
        vpn.setMetered(false);
    }

    public static void startForegroundNotification(CompanionService service, Notification note) {
        service.startForeground(4001, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }
}
