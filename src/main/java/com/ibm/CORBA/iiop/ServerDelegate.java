/* Subcontract 0: the connected CORBA servants. */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.Profile;
import com.ibm.rmi.iiop.ClientDelegate;
import com.ibm.rmi.iiop.ServerRequestReader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.*;

public class ServerDelegate implements ServerSubcontract {
  protected com.ibm.rmi.corba.ORB orb;
  /**
   * Held in a concurrent map because connect, disconnect and dispatch may run on different
   * threads.
   */
  private Map<ObjectKey, ObjectImpl> servants = new ConcurrentHashMap<>();
  /**
   * Object ids start at 1 and are never reused by this delegate.
   */
  private AtomicInteger lastObjectId = new AtomicInteger();

  public ServerDelegate(com.ibm.rmi.corba.ORB orb) { this.orb = orb; }

  /**
   * Builds a key from subcontract 0, the ORB's server id and the next object id, points an IOR at
   * the server profile's host and port, and gives the servant a ClientDelegate so objectToIOR can
   * find its IOR later. The ORB must be a com.ibm.rmi.iiop.ORB with a server profile.
   */
  public void connect(ObjectImpl servant) {
    ObjectKey key = new ObjectKey(0, orb.getServerId(), lastObjectId.incrementAndGet());
    Profile server = ((com.ibm.rmi.iiop.ORB) orb).getServerIIOPProfile();
    IOR ior = new IOR(servant._ids()[0], new Profile(server.getHost(), server.getPort(), key));
    servant._set_delegate(new ClientDelegate(orb, ior));
    servants.put(key, servant);
  }

  public void disconnect(org.omg.CORBA.Object servant) {
    // Finds the key through the servant's delegate, so the servant must have been connected.
    servants.remove(orb.objectToIOR(servant).getProfile().getObjectKey());
  }

  public void destroyAllServants() { servants.clear(); }

  /**
   * A missing servant becomes OBJECT_NOT_EXIST, and that or any SystemException from the servant
   * is turned into a system-exception reply; other exceptions propagate. The request is the
   * servant's ResponseHandler, and the stream it returns must be a ServerResponse.
   */
  public ServerResponse dispatch(ServerRequest serverRequest) {
    ServerRequestReader request = (ServerRequestReader) serverRequest;
    try {
      InvokeHandler servant = (InvokeHandler) getServant(request.getObjectKeyObject());
      if (servant == null) throw new OBJECT_NOT_EXIST("no servant");
      return (ServerResponse) servant._invoke(request.getOperation(), request.getInputStream(), request);
    } catch (SystemException e) {
      return request.createSystemExceptionResponse(e);
    }
  }

  /**
   * Throws OBJECT_NOT_EXIST for an unknown key instead of returning null.
   */
  public IOR locate(ObjectKey key) {
    ObjectImpl servant = servants.get(key);
    if (servant == null) throw new OBJECT_NOT_EXIST("no servant for key " + key);
    return orb.objectToIOR(servant);
  }

  public boolean isServantSupported() { return true; }
  public Object getServant(ObjectKey key) { return servants.get(key); }
}
