/*
 * Runs a VpnService whose only route is the fake resolver address, so the reader thread sees just
 * the queries sent there. Each IPv4 UDP packet to port 53 is copied off the tunnel and handed to a
 * pool of four threads. The pool either builds an NXDOMAIN reply from the query or relays it to
 * the upstream resolver set in preferences, then writes the answer back as an IPv4/UDP packet.
 * onStartCommand establishes the tunnel before the reader starts; stop() closes it and clears the
 * shared running reference. The block set is rebuilt by load() on every non-stop start command and
 * swapped in whole.
 */
package app.sylavo;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * DNS filter. The tunnel only routes a fake DNS server (10.111.222.1); UDP/53 to it is
 * intercepted, and names on the block-list are answered NXDOMAIN. Everything else is
 * forwarded to a real resolver over a socket that is `protect()`ed so it bypasses the tunnel (no
 * loop).
 */
public class DnsVpn extends VpnService implements Runnable {
  /**
   * Serves both as the tunnel's DNS server and as its single /32 route, so only traffic to this
   * address enters the tunnel.
   */
  static final String VDNS = "10.111.222.1";
  /**
   * Holds the live instance once the tunnel is up and is cleared in stop();
   * AppLockPlugin.vpnRunning reads it by reflection.
   */
  static volatile DnsVpn running;
  /**
   * tun is the tunnel descriptor and th the reader thread; the pool caps concurrent lookups at
   * four, with further queries waiting in its queue. The pool is shut down only in onDestroy.
   */
  Thread th; ParcelFileDescriptor tun; ExecutorService pool = Executors.newFixedThreadPool(4);
  /**
   * volatile because load() replaces the whole set while pool threads call blocked(); readers see
   * either the old set or the new one, never one still being filled.
   */
  volatile Set<String> block = new HashSet<>();

  // bundled categories
  static final String[] SOCIAL = {"instagram.com","cdninstagram.com","tiktok.com","tiktokv.com","facebook.com","fbcdn.net","x.com","twitter.com","snapchat.com","reddit.com"};
  /**
   * A category list joins the block set only when block_cats contains the category word, and
   * blocked() then also matches every subdomain of each entry.
   */
  static final String[] ADULT  = {"pornhub.com","xvideos.com","xnxx.com","xhamster.com","onlyfans.com","redtube.com","youporn.com"};
  static final String[] GAMBLING = {"bet365.com","1xbet.com","melbet.com","stake.com","betway.com","22bet.com","pokerstars.com"};
  static final String[] ADS = {"doubleclick.net","googlesyndication.com","googleadservices.com","adservice.google.com",
      "app-measurement.com","adnxs.com","applovin.com","unityads.unity3d.com","ads.mopub.com",
      "adcolony.com","inmobi.com","taboola.com","outbrain.com","criteo.com","pubmatic.com",
      "rubiconproject.com","moatads.com","scorecardresearch.com","appsflyer.com","adjust.com"};

  void load() {
    Set<String> block = new HashSet<>();
    android.content.SharedPreferences sp = Rules.sp(this);
    // Custom domains are trimmed and lowercased to match blocked(); bad JSON leaves them out, but
    // categories are still added.
    try { org.json.JSONArray a = new org.json.JSONArray(sp.getString("block_domains", "[]")); for (int i=0;i<a.length();i++) block.add(a.getString(i).trim().toLowerCase()); } catch (Exception e) {}
    // Categories are found by substring, so any separator works: social,ads turns on both lists.
    String cats = sp.getString("block_cats", "");
    if (cats.contains("social")) block.addAll(Arrays.asList(SOCIAL));
    if (cats.contains("adult")) block.addAll(Arrays.asList(ADULT));
    if (cats.contains("gambling")) block.addAll(Arrays.asList(GAMBLING));
    if (cats.contains("ads")) block.addAll(Arrays.asList(ADS));
    this.block = block;
  }
  /**
   * Checks the name, then drops its leftmost label and checks again: a.b.example.com tests
   * a.b.example.com, b.example.com, example.com and com, and returns false once no dot is left.
   */
  boolean blocked(String name) {
    name = name.toLowerCase();
    while (true) { if (block.contains(name)) return true; int i = name.indexOf('.'); if (i < 0) return false; name = name.substring(i + 1); }
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent, as on a sticky restart, is treated as a start.
    if (intent != null && "stop".equals(intent.getAction())) { stop(); return START_NOT_STICKY; }
    load();
    // load() has already run, so a repeat start only refreshes the block set.
    if (tun != null) return START_STICKY; // already running
    try {
      Builder b = new Builder().setSession("SylaVo focus filter")
        .addAddress("10.111.222.2", 32)
        .addDnsServer(VDNS)
        .addRoute(VDNS, 32)          // only DNS goes into the tunnel — all other traffic bypasses it
        .setBlocking(true);
      // Keeps this app's own traffic out of the tunnel; a failure here is ignored and the tunnel
      // is still built.
      try { b.addDisallowedApplication(getPackageName()); } catch (Exception e) {}
      tun = b.establish();
      if (tun == null) { stopSelf(); return START_NOT_STICKY; } // no consent
      // running is set before the reader starts, so vpnRunning reports true as soon as packets can
      // be read.
      running = this;
      th = new Thread(this, "dnsvpn"); th.start();
    } catch (Exception e) { stopSelf(); }
    return START_STICKY;
  }
  /**
   * The guards on tun and th let it run again from onDestroy after a stop action or revoke.
   */
  void stop() { running = null; try { if (tun != null) tun.close(); } catch (Exception e) {} tun = null; if (th != null) th.interrupt(); stopSelf(); }
  @Override public void onDestroy() { stop(); pool.shutdownNow(); super.onDestroy(); }
  /**
   * Called when VPN permission is withdrawn; the tunnel is closed the same way as for a stop
   * request.
   */
  @Override public void onRevoke() { stop(); }

  @Override public void run() {
    try (FileInputStream in = new FileInputStream(tun.getFileDescriptor());
         FileOutputStream out = new FileOutputStream(tun.getFileDescriptor())) {
      byte[] buf = new byte[32767];
      while (!Thread.interrupted() && tun != null) {
        int n = in.read(buf); if (n <= 0) continue;
        // Copied because buf is overwritten by the next read while the pool task still uses the
        // packet.
        final byte[] packet = Arrays.copyOf(buf, n);
        if ((packet[0] >> 4) != 4 || packet[9] != 17) continue;          // IPv4 + UDP only
        // The header length is counted in 32-bit words: 0x45 gives 5 × 4 = 20 bytes, so the UDP
        // header starts at offset 20.
        int ihl = (packet[0] & 0xf) * 4;
        // The destination port is bytes 2 and 3 of the UDP header, big-endian.
        int dport = ((packet[ihl+2] & 0xff) << 8) | (packet[ihl+3] & 0xff);
        if (dport != 53) continue;                                        // only the fake-DNS hop is routed
        // The DNS message starts after the 8-byte UDP header.
        final byte[] query = Arrays.copyOfRange(packet, ihl+8, n);
        // A lookup can block for up to the 4 s socket timeout, so it runs off the reader thread;
        // any failure drops that query with no reply.
        pool.execute(() -> {
          try {
            byte[] resp = answer(query);
            if (resp == null) return;
            byte[] reply = wrap(packet, ihl, resp);
            // Serializes writes so two replies are never interleaved in the tunnel.
            synchronized (out) { out.write(reply); }
          } catch (Exception e) { }
        });
      }
    } catch (Exception e) { }
  }

  String qname(byte[] q) {
    StringBuilder sb = new StringBuilder(); int p = 12;
    while (p < q.length && q[p] != 0) { int len = q[p] & 0xff; if (sb.length() > 0) sb.append('.');
      sb.append(new String(q, p + 1, Math.min(len, q.length - p - 1))); p += len + 1; }
    return sb.toString();
  }

  byte[] answer(byte[] query) throws Exception {
    // Too short for a DNS header; returning null makes the task send nothing.
    if (query.length < 12) return null;
    String name = qname(query);
    if (blocked(name)) {
      // The clone keeps the ID and the question; 0x81 marks a response with recursion desired, and
      // 0x83 adds recursion available with response code 3.
      byte[] r = query.clone(); r[2] = (byte) 0x81; r[3] = (byte) 0x83; return r; // NXDOMAIN
    }
    try (DatagramSocket s = new DatagramSocket()) {
      protect(s);                                      // bypass the tunnel → real resolver reachable
      // If upstream stays silent, receive throws after 4000 ms and the query goes unanswered.
      s.setSoTimeout(4000);
      s.send(new DatagramPacket(query, query.length, InetAddress.getByName(Rules.sp(this).getString("dns_upstream", "1.1.1.1")), Rules.sp(this).getInt("dns_port", 53)));
      // Replies longer than 4096 bytes are cut at the buffer size.
      byte[] resp = new byte[4096]; DatagramPacket rp = new DatagramPacket(resp, resp.length);
      s.receive(rp); return Arrays.copyOf(resp, rp.getLength());
    }
  }

  byte[] wrap(byte[] req, int ihl, byte[] dns) {
    // Always a 20-byte IPv4 header plus an 8-byte UDP header: a 100-byte answer gives a total of
    // 128, written as 0x00 0x80 into the length field.
    int total = 20 + 8 + dns.length;
    byte[] o = new byte[total];
    // IPv4 header
    o[0] = 0x45; o[2] = (byte) (total >> 8); o[3] = (byte) total; o[6] = 0x40; o[8] = 64; o[9] = 17;
    // The reply goes back to the sender, so the request's source and destination addresses swap
    // places.
    System.arraycopy(req, 16, o, 12, 4); System.arraycopy(req, 12, o, 16, 4); // swap src/dst IP
    // Header checksum: the ten 16-bit words are summed with the checksum field still 0, carries
    // are folded into the low 16 bits, and the result is inverted.
    int sum = 0; for (int i = 0; i < 20; i += 2) sum += ((o[i] & 0xff) << 8) | (o[i+1] & 0xff);
    while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16); sum = ~sum; o[10] = (byte) (sum >> 8); o[11] = (byte) sum;
    // UDP header (swap ports)
    o[20] = req[ihl + 2]; o[21] = req[ihl + 3]; o[22] = req[ihl]; o[23] = req[ihl + 1];
    int ulen = 8 + dns.length; o[24] = (byte) (ulen >> 8); o[25] = (byte) ulen; // checksum left 0 (optional for v4)
    // The DNS payload follows at offset 28, right after both headers.
    System.arraycopy(dns, 0, o, 28, dns.length);
    return o;
  }
}
