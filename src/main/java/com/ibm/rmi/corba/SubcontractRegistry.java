/* The server subcontracts by id. */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerSubcontract;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.CORBA.BAD_PARAM;

/**
 * Keeps one server subcontract instance per subcontract id. Lookups by id or by object key read
 * the same map, so a later registration replaces what they return.
 */
public class SubcontractRegistry {
  private ORB orb;
  private Map<Integer, ServerSubcontract> subcontracts = new ConcurrentHashMap<>();
  /**
   * Holds the last registered version for each id. A new registration must carry a strictly higher
   * version to take effect.
   */
  private Map<Integer, Integer> versions = new ConcurrentHashMap<>();

  public SubcontractRegistry(ORB orb) { this.orb = orb; }

  /**
   * Registering version 1 twice returns true and then false. The class must have a public
   * constructor that takes the ORB. Any reflective failure becomes BAD_PARAM and leaves both maps
   * as they were.
   */
  public synchronized boolean registerServerSubcontract(String className, int scId, int version) {
    Integer registered = versions.get(scId);
    if (registered != null && registered >= version) return false;
    try {
      subcontracts.put(scId, (ServerSubcontract) Class.forName(className).getConstructor(ORB.class).newInstance(orb));
    } catch (ReflectiveOperationException e) {
      throw new BAD_PARAM(e.toString());
    }
    // The version is recorded only after the instance was built, so a failed load does not block a
    // later attempt.
    versions.put(scId, version);
    return true;
  }

  public ServerSubcontract getServerSubcontract(int scId) { return subcontracts.get(scId); }

  public ServerSubcontract getServerSubcontract(ObjectKey key) {
    return getServerSubcontract(key.getSubcontractId());
  }
}
