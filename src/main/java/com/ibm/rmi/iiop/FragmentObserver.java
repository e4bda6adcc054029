/* Gets a closed ColocatedOutputStream's bytes. */
package com.ibm.rmi.iiop;

public interface FragmentObserver {
  void streamClosed(byte[] data, ClassLoader loader);
}
