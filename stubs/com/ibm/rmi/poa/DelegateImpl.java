/* Stand-in: the POA delegate of servants; there is no POA. */
package com.ibm.rmi.poa;

import org.omg.CORBA.Object;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * Only orb answers, with the ORB given to the constructor; every other method throws NO_IMPLEMENT,
 * where a real POA delegate answers from the servant's POA.
 */
public class DelegateImpl implements org.omg.PortableServer.portable.Delegate {
  private org.omg.CORBA.ORB orb;

  public DelegateImpl(org.omg.CORBA.ORB orb) { this.orb = orb; }
  public org.omg.CORBA.ORB orb(Servant self) { return orb; }
  public Object this_object(Servant self) { throw new NO_IMPLEMENT(); }
  public POA poa(Servant self) { throw new NO_IMPLEMENT(); }
  public byte[] object_id(Servant self) { throw new NO_IMPLEMENT(); }
  public POA default_POA(Servant self) { throw new NO_IMPLEMENT(); }
  public boolean is_a(Servant self, String repositoryId) { throw new NO_IMPLEMENT(); }
  public boolean non_existent(Servant self) { throw new NO_IMPLEMENT(); }
  public Object get_interface_def(Servant self) { throw new NO_IMPLEMENT(); }
}
