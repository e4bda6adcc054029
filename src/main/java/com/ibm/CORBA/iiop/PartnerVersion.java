/* The version of an ORB. */
package com.ibm.CORBA.iiop;

public class PartnerVersion {
  /**
   * Each part is narrowed to a short, so values above 32767 wrap.
   */
  public short major, minor, extended;

  public PartnerVersion(int major, int minor, int extended) {
    this.major = (short) major;
    this.minor = (short) minor;
    this.extended = (short) extended;
  }
}
