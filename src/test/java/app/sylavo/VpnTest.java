/*
 * Tests the blocker call and DnsVpn: asking consent, setting up the tunnel through a shadowed VPN
 * management binder, switching it off, and the replies answer builds. loaded stores block_domains
 * and block_cats and calls load before answering; query builds a question packet for a name, and
 * wrap puts a reply into an IPv4 UDP packet built from the request's header.
 */
package app.sylavo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.*;
import android.os.*;
import com.android.internal.net.*;
import java.io.*;
import java.net.*;
import java.util.*;
import org.junit.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

public class VpnTest extends BridgeTest {
  @Test public void blockerAsksConsentThenStartsAndStopsTheTunnel() throws Exception {
    // A non-null prepare intent means consent is still needed, so blocker reports needsConsent and
    // starts no service.
    ShadowVpnService.setPrepareResult(new Intent("consent"));
    assertTrue(data("blocker", "{\"on\":true,\"domains\":[\"example.com\"]}").getBoolean("needsConsent"));
    assertNull(shadowOf(app).getNextStartedService());
    VpnConfig[] cfg = new VpnConfig[1];
    ParcelFileDescriptor tun = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_ONLY);
    Robolectric.buildService(DnsVpn.class).create().startCommand(0, 1);   // no consent
    // Started without consent, the service leaves info reporting vpn false.
    assertFalse(data("info", "{}").getBoolean("vpn"));
    // establishVpn records the config and returns a temp-file descriptor as the tunnel.
    ShadowServiceManager.addBinderService(Context.VPN_MANAGEMENT_SERVICE, IVpnManager.class, new IVpnManager.Default() {
      @Override public ParcelFileDescriptor establishVpn(VpnConfig c) { cfg[0] = c; return tun; }
    });
    ShadowVpnService.setPrepareResult(null);
    assertTrue(data("blocker", "{\"on\":true,\"domains\":[\"example.com\"],\"cats\":\"social\"}").getBoolean("on"));
    // Domains are stored as a JSON array under block_domains.
    assertEquals("[\"example.com\"]", Rules.sp(app).getString("block_domains", null));
    ServiceController<DnsVpn> vpn = Robolectric.buildService(DnsVpn.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    assertEquals("SylaVo focus filter [10.111.222.2/32] [10.111.222.1] 10.111.222.1/32 1",
      cfg[0].session + " " + cfg[0].addresses + " " + cfg[0].dnsServers + " " + cfg[0].routes.get(0).getDestination() + " " + cfg[0].routes.size());
    assertTrue(data("info", "{}").getBoolean("vpn"));
    call("blocker", "{\"on\":false}");
    // on false starts the service again; that intent, as start id 2, turns the tunnel off.
    vpn.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    assertFalse(data("info", "{}").getBoolean("vpn"));
    assertTrue(vpn.destroy().get().pool.isShutdown());
  }

  static byte[] query(int id, String name) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.write(new byte[]{0, (byte) id, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0}, 0, 12);
    for (String l : name.split("\\.")) { o.write(l.length()); o.write(l.getBytes(), 0, l.length()); }
    o.write(new byte[]{0, 0, 1, 0, 1}, 0, 5);
    return o.toByteArray();
  }

  DnsVpn loaded(String cats) {
    Rules.sp(app).edit().putString("block_domains", "[\"Example.com\"]").putString("block_cats", cats).commit();
    DnsVpn vpn = Robolectric.buildService(DnsVpn.class).create().get();
    vpn.load();
    return vpn;
  }

  @Test public void listedNamesGetNxdomainInAnIpv4UdpReply() throws Exception {
    DnsVpn vpn = loaded("social,ads");
    byte[] nx = vpn.answer(query(42, "www.example.com"));
    assertEquals(42, nx[1]);
    assertEquals(3, nx[3] & 0xf);                                        // NXDOMAIN
    assertEquals(3, vpn.answer(query(1, "m.tiktok.com"))[3] & 0xf);      // social, chosen
    assertFalse(vpn.blocked("pornhub.com") || vpn.blocked("notexample.com"));   // adult is not chosen

    byte[] req = new byte[40];
    req[0] = 0x45; req[9] = 17;
    // Bytes 12 to 19 hold the source and destination addresses, bytes 20 to 23 the source and
    // destination ports.
    System.arraycopy(new byte[]{10, 111, (byte) 222, 2, 10, 111, (byte) 222, 1, 1, 2, 0, 53}, 0, req, 12, 12);
    byte[] out = vpn.wrap(req, 20, nx);
    // The reply swaps both addresses and both ports, and its payload starts at byte 28, after 20
    // header and 8 UDP bytes.
    assertArrayEquals(new byte[]{10, 111, (byte) 222, 1, 10, 111, (byte) 222, 2, 0, 53, 1, 2}, Arrays.copyOfRange(out, 12, 24));
    assertArrayEquals(nx, Arrays.copyOfRange(out, 28, out.length));
    int sum = 0;
    for (int i = 0; i < 20; i += 2) sum += ((out[i] & 0xff) << 8) | (out[i + 1] & 0xff);
    // Summing the header's 16-bit words with the carry folded back must give 0xffff, which holds
    // only if the checksum field is right.
    assertEquals(0xffff, (sum & 0xffff) + (sum >> 16));
  }

  @Test public void otherNamesGoToTheResolverSet() throws Exception {
    DnsVpn vpn = loaded("social");
    try (DatagramSocket resolver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      // The upstream resolver and port now point at the loopback socket.
      Rules.sp(app).edit().putString("dns_upstream", "127.0.0.1").putInt("dns_port", resolver.getLocalPort()).commit();
      new Thread(() -> {   // a resolver that answers: no error, no records
        try {
          DatagramPacket p = new DatagramPacket(new byte[512], 512); resolver.receive(p);
          byte[] r = Arrays.copyOf(p.getData(), p.getLength()); r[2] = (byte) 0x81; r[3] = (byte) 0x80;
          resolver.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
        } catch (Exception e) {}
      }).start();
      byte[] a = vpn.answer(query(7, "pornhub.com"));
      // The adult domain is not in a chosen category, so it is forwarded: the resolver's reply
      // comes back with id 7 and flags byte 0x80.
      assertEquals(7, a[1]); assertEquals((byte) 0x80, a[3]);
    }
  }
}
