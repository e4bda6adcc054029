/* Stand-in: POA manager shutdown; there are no POA managers. */
package com.ibm.rmi.poa;

public class POAManagerImpl {
  public static void shutdown(org.omg.CORBA.ORB orb, boolean waitForCompletion) {
  }
}
