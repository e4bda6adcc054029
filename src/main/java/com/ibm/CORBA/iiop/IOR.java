/* An object reference: type id and IIOP profile. */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.Profile;

/**
 * A null profile marks the nil reference.
 */
public class IOR {
  private String typeId;
  private Profile profile;

  public IOR(String typeId, Profile profile) {
    this.typeId = typeId;
    this.profile = profile;
  }

  /**
   * Reads the type id, a profile count, then a tag and encapsulation for each profile; every body
   * is consumed, but only tag 0 becomes a Profile, and a later tag 0 replaces an earlier one.
   */
  public IOR(CDRInputStream in) {
    typeId = in.read_string();
    Profile iiop = null;
    for (int n = in.read_ulong(); n > 0; n--) {
      int tag = in.read_ulong();
      CDRInputStream body = in.read_encapsulation();
      if (tag == 0) iiop = new Profile(body);
    }
    profile = iiop;
  }

  public void write(CDROutputStream out) {
    out.write_string(typeId);
    // The nil reference is written as zero profiles; otherwise as one tagged 0.
    out.write_ulong(profile == null ? 0 : 1);
    if (profile != null) {
      out.write_ulong(0);
      profile.write(out);
    }
  }

  public String getTypeId() { return typeId; }
  public Profile getProfile() { return profile; }
}
