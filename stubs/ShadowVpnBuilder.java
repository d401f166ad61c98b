// Stand-in for Android's libcore under Robolectric: VpnService.Builder's String overloads parse the address with an
// Android-only JDK method (NoSuchMethodError on a desktop JVM). These hand on to the InetAddress overloads, which work.
package app.sylavo;

import android.net.VpnService;

import java.net.InetAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
  @RealObject VpnService.Builder real;

  /**
   * Bad addresses throw UnknownHostException here, where Android throws IllegalArgumentException.
   */
  @Implementation protected VpnService.Builder addAddress(String a, int prefix) throws Exception { return real.addAddress(InetAddress.getByName(a), prefix); }
  @Implementation protected VpnService.Builder addDnsServer(String a) throws Exception { return real.addDnsServer(InetAddress.getByName(a)); }
  @Implementation protected VpnService.Builder addRoute(String a, int prefix) throws Exception { return real.addRoute(InetAddress.getByName(a), prefix); }
}
