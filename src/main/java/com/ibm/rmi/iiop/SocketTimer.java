/* Closes idle inbound connections. */
package com.ibm.rmi.iiop;

import java.util.Timer;
import java.util.TimerTask;

public class SocketTimer extends Timer {
  private long timeout;

  public SocketTimer(long timeoutMillis) {
    // A daemon timer, so it does not keep the JVM running.
    super(true);
    timeout = timeoutMillis;
  }

  /**
   * Checks every timeout milliseconds. Once the connection has gone unused that long, it is closed
   * and its task stops.
   */
  void watch(final Connection connection) {
    schedule(new TimerTask() {
      public void run() {
        if (System.currentTimeMillis() - connection.lastUsed >= timeout) {
          connection.close();
          cancel();
        }
      }
    }, timeout, timeout);
  }

  /**
   * Cancels the whole timer, so every watch stops.
   */
  public void setShutdownPending() { cancel(); }
}
