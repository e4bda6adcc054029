/* A CDR stream for a call inside one process. */
package com.ibm.rmi.iiop;

public class ColocatedOutputStream extends CDROutputStream {
  private FragmentObserver observer;
  private ClassLoader loader;

  public ColocatedOutputStream(ORB orb, FragmentObserver observer, ClassLoader loader) {
    super(orb);
    this.observer = observer;
    this.loader = loader;
  }

  public void close() { observer.streamClosed(toByteArray(), loader); }
}
