/* The default, socket transport. */
package com.ibm.rmi.iiop;

import com.ibm.rmi.*;

import java.io.*;
import java.net.ServerSocket;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.CORBA.COMM_FAILURE;

class PluggableTransport implements TransportInterface {
  private ORB orb;
  private RequestHandler handler;
  /**
   * Listening sockets by listener type. createListener binds at most one per type.
   */
  private Map<Integer, ServerSocket> listeners = new ConcurrentHashMap<>();
  /**
   * Every listening socket and accepted connection still open, so that shutdown can close them
   * all.
   */
  private Set<Closeable> open = ConcurrentHashMap.newKeySet();

  PluggableTransport(ORB orb, RequestHandler handler) {
    this.orb = orb;
    this.handler = handler;
  }

  /**
   * Starts listener type 0 on demand and advertises the port it actually bound, which differs from
   * the setting when the port is 0 and the system picks one.
   */
  public Profile getServerIIOPProfile() {
    createListener(0);
    return new Profile(orb.getORBServerHost(), listeners.get(0).getLocalPort(), null);
  }

  /**
   * Synchronized so two callers cannot both bind a socket for the same type. Each type binds the
   * ListenerPort property, or a system-chosen port when it is unset; a bind failure becomes
   * COMM_FAILURE.
   */
  public synchronized void createListener(int type) {
    if (listeners.containsKey(type)) return;
    String port = orb.getProperty("com.ibm.CORBA.ListenerPort");
    try {
      ServerSocket socket = new ServerSocket(port == null ? 0 : Integer.parseInt(port), orb.getSocketQueueDepth());
      listeners.put(type, socket);
      listen(socket, handler);
    } catch (IOException e) {
      throw new COMM_FAILURE(e.toString());
    }
  }

  public void destroyListener(int type) {
    ServerSocket socket = listeners.remove(type);
    if (socket != null) close(socket);
  }

  /**
   * Closing a listening socket ends its accept loop, and closing a connection ends its serve loop.
   */
  public void shutdown() {
    listeners.clear();
    for (Closeable c : open) close(c);
  }

  /**
   * Gives each listener a daemon thread that accepts connections, and each connection another
   * daemon thread that runs serve. A connection leaves the open set when serve returns. Accept
   * errors are ignored, and the loop keeps going until the socket is closed.
   */
  void listen(final ServerSocket socket, final RequestHandler handler) {
    open.add(socket);
    start(() -> {
      while (!socket.isClosed()) {
        try {
          Connection c = new Connection(orb, socket.accept(), handler);
          open.add(c);
          // When the ORB has a socket timer, the timer may close this connection once it has been
          // idle long enough.
          if (orb.getSocketTimer() != null) orb.getSocketTimer().watch(c);
          start(() -> {
            c.serve();
            open.remove(c);
          });
        } catch (IOException e) {
        }
      }
    });
  }

  private static void start(Runnable work) {
    Thread thread = new Thread(work);
    thread.setDaemon(true);
    thread.start();
  }

  private static void close(Closeable c) {
    try {
      c.close();
    } catch (IOException e) {
    }
  }
}
