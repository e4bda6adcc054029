/* An object key: subcontract id, server id, object id. */
package com.ibm.CORBA.iiop;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Equality and hash go by the byte contents, so two keys with equal bytes find the same map entry.
 */
public final class ObjectKey {
  private byte[] bytes;

  /**
   * The array is kept, not copied, so changing it later changes this key's hash.
   */
  public ObjectKey(byte[] bytes) { this.bytes = bytes; }

  public ObjectKey(int scId, int serverId, int objectId) {
    // Three big-endian ints in 12 bytes: (0, 5, 1) gives 00000000 00000005 00000001.
    this(ByteBuffer.allocate(12).putInt(scId).putInt(serverId).putInt(objectId).array());
  }

  public byte[] getBytes() { return bytes; }
  public int getSubcontractId() { return id(0); }
  public int getServerId() { return id(4); }
  /**
   * Keys shorter than 8 bytes, such as the 4-byte "INIT" key, report -1 for both ids.
   */
  private int id(int at) { return bytes.length < 8 ? -1 : ByteBuffer.wrap(bytes).getInt(at); }
  public boolean equals(Object o) { return o instanceof ObjectKey && Arrays.equals(bytes, ((ObjectKey) o).bytes); }
  public int hashCode() { return Arrays.hashCode(bytes); }
  public String toString() { return HexFormat.of().formatHex(bytes); }
}
