// Stand-in for the phone's VPN socket protection under Robolectric: VpnService.protect(DatagramSocket) reads the
// socket's fd with an Android-only JDK method. Here no tunnel captures the socket, so it is reported protected.
package app.sylavo;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Always reports protected, unlike Android, where protect can fail.
 */
@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {
  @Implementation protected boolean protect(DatagramSocket s) { return true; }
}
