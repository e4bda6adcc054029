/* An IIOP profile: host, port, object key. */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.*;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.omg.CORBA.INTERNAL;

public class Profile {
  private String host;
  private int port;
  private ObjectKey key;

  public Profile(String host, int port, ObjectKey key) {
    this.host = host;
    this.port = port;
    this.key = key;
  }

  /**
   * Skips the two version octets, reads the host, then the port as unsigned (a stored short of
   * -15536 becomes 50000) and the key; tagged components after the key are left unread.
   */
  public Profile(CDRInputStream in) {
    in.read_octet();
    in.read_octet();
    host = in.read_string();
    port = in.read_ushort() & 0xffff;
    key = new ObjectKey(in.read_octet_sequence());
  }

  public void write(CDROutputStream out) {
    // The body goes into its own encapsulation: endian flag, version 1.2, host, port, key and a
    // zero component count, then the whole of it as an octet sequence; the caller writes the
    // profile tag first.
    CDROutputStream body = out.newEncapsulation();
    body.write_octet((byte) 1);
    body.write_octet((byte) 2);
    body.write_string(host);
    body.write_ushort((short) port);
    body.write_octet_sequence(key.getBytes());
    body.write_ulong(0);
    out.write_octet_sequence(body.toByteArray());
  }

  public String getHost() { return host; }
  public int getPort() { return port; }
  public ObjectKey getObjectKey() { return key; }

  /**
   * An unresolvable host becomes INTERNAL with the lookup failure as its cause.
   */
  public String getHostIPAddress() {
    try {
      return InetAddress.getByName(host).getHostAddress();
    } catch (UnknownHostException e) {
      INTERNAL internal = new INTERNAL(e.toString());
      internal.initCause(e);
      throw internal;
    }
  }
}
