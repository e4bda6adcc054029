/* A transport: listeners and the profile they serve. */
package com.ibm.rmi.iiop;

import com.ibm.rmi.Profile;

public interface TransportInterface {
  Profile getServerIIOPProfile();
  void createListener(int type);
  void destroyListener(int type);
  void shutdown();
}
