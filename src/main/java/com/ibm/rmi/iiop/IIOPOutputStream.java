/* A GIOP message to send on a connection. */
package com.ibm.rmi.iiop;

import java.nio.ByteBuffer;

public class IIOPOutputStream extends CDROutputStream implements com.ibm.CORBA.iiop.IIOPOutputStream {
  Connection connection;
  boolean responseExpected = true;

  public IIOPOutputStream(ORB orb, Connection connection) { this(orb, connection, (byte) 1, (byte) 2); }

  public IIOPOutputStream(ORB orb, Connection connection, byte major, byte minor) {
    super(orb, major, minor);
    this.connection = connection;
    // Reserves the 12-byte header with the magic and version. The flags byte stays 0, meaning
    // big-endian; send fills in the type and size.
    write_octet_array(new byte[] { 'G', 'I', 'O', 'P', major, minor, 0, 0, 0, 0, 0, 0 }, 0, 12);
  }

  /**
   * Writes the type into byte 7 and the length after the header into bytes 8 to 11. ByteBuffer
   * writes big-endian by default, which matches the zero flags byte. A 4-byte body gives a size of
   * 4.
   */
  public void send(int messageType) {
    byte[] msg = toByteArray();
    ByteBuffer.wrap(msg).put(7, (byte) messageType).putInt(8, msg.length - 12);
    connection.send(msg);
  }
}
