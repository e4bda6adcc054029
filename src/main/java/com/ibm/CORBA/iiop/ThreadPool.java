/* Runs requests when the work queue is on. */
package com.ibm.CORBA.iiop;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
  private ExecutorService executor = Executors.newCachedThreadPool(r -> new Thread(r, "ThreadPool"));

  public void execute(Runnable work) { executor.execute(work); }
  public void cleanup() { executor.shutdownNow(); }
}
