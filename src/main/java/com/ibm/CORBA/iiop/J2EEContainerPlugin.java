/* The plugin of the container hosting the ORB. */
package com.ibm.CORBA.iiop;

public interface J2EEContainerPlugin {
  void checkShutdown();
  void checkDestroy();
}
