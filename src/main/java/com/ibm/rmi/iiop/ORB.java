/*
 * Extends the base ORB with an IIOP transport and acts as the request handler for incoming calls.
 * The constructor picks a transient server id different from the previous ORB's, builds one
 * GIOPImpl that serves as both client and server GIOP, renames an unnamed or "main" creating
 * thread, and registers a JVM shutdown hook that stops the transport. Incoming requests reach
 * process, which maps the object key to a server subcontract and dispatches to it;
 * lookupLocalObject uses the same registry to hand back a servant directly when an IOR points at
 * this ORB. Initial references consult registered Current creators before the superclass. shutdown
 * and destroy are synchronized, ask the container plugin for permission and then advance the ORB
 * state.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.CurrentCreator;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.Profile;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.poa.DelegateImpl;
import com.ibm.rmi.poa.POAManagerImpl;
import com.ibm.rmi.ras.Trace;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.Remote;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Current;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableServer.Servant;

/**
 * The IIOP ORB implementation of both the RMI ORB
 * and the CORBA ORB.
 */

public abstract class ORB extends com.ibm.rmi.corba.ORB
                          implements RequestHandler
{
  /**
   * Class name passed to every Trc call below as the source class.
   */
  private final static String CLASS =  ORB.class.getName() ;

  /**
   * The overall GIOP implementation
   */

  protected GIOPImpl giopTransport;

  /**
   * Chosen in the constructor and used by getServerId and getORBId whenever the superclass reports
   * no server id or ORB id.
   */
  private int transientServerId = 0; // assigned if servers is is not known
  /**
   * Thread group of the thread that constructed this ORB, captured once and returned unchanged by
   * threadGroup().
   */
  protected ThreadGroup threadGroup;
  /**
   * Milliseconds modulo 1,000,000 at class load, so at most six digits; it becomes the "P=" part
   * of the thread name set in the constructor.
   */
  public static long orbLoadTime = (System.currentTimeMillis() % 1000000);

  /*
   * Ensure Transient Server Ids are always unique.
   */
  protected static int lastTransientServerId = -1;
  /**
   * Monitor guarding lastTransientServerId, so that two ORBs constructed at once cannot both
   * compare against and store the same previous id.
   */
  private static final Object lock_obj = new Object();

  /**
   * Counts ORB instances constructed in this JVM; each new ORB takes the current value as its own
   * number and then increments it.
   */
  public static int instanceCounter = 0 ;
  public int thisInstanceNumber ;

  /**
   * getClientGIOP
   * Returns the GIOP implementation used for client-side requests.
   */

  public ClientGIOP getClientGIOP ()
  {
    // The single GIOPImpl implements both ClientGIOP and ServerGIOP, so the client and server
    // getters return the same object after checkState passes.
    checkState();

    return giopTransport;
  }

  /**
   * getServerGIOP
   * Returns the GIOP implementation used for server-side requests.
   */

  public ServerGIOP getServerGIOP ()
  {
    checkState();

    return giopTransport;
  }

  /**
   * Delegates to the GIOPImpl's transport interface; the server profile, listener creation and
   * destruction, and both shutdown paths all reach the transport through this method.
   */
  public TransportInterface getTransport()
  {
    checkState();
    return giopTransport.getTransportInterface();
  }

  public boolean useChannelFramework() {
    return useCFW() ;
  }

  /**
   * setTransportMode
   * Selects the channel framework or the pluggable transport.
   */
  public void setTransportMode () {
      // Tells the shared GIOPImpl which transport to use according to useCFW(); nothing in this
      // class calls it, so the mode stays as GIOPImpl sets it until this is called.
      if (useCFW()) {
          if (Trc.isLoggable(1024L)) {
              Trc.info(1024L, "ChannelFramework", CLASS, "setTransportMode:380");
          }
          giopTransport.useChannelFrameworkTransport() ;
      } else {
          if (Trc.isLoggable(1024L)) {
              Trc.info(1024L, "Pluggable", CLASS, "setTransportMode:384");
          }
          giopTransport.usePluggableTransport() ;
      }
  }

  public Profile getServerIIOPProfile()
  {
    return getTransport().getServerIIOPProfile();
  }

  /**
   * The functions below override the ones in the superclass so that we return IIOP-specific objects.
   */


  protected com.ibm.CORBA.iiop.CDRInputStream newInputStream()
  {
    // Each stream factory builds its stream inside doPrivileged, so the stream constructor runs
    // with this code's permissions whatever the caller's; this variant starts with a fresh
    // 1024-byte buffer and a size of 1024.
    return (com.ibm.CORBA.iiop.CDRInputStream)
      AccessController.doPrivileged( new PrivilegedAction ()
      {
        public Object run()
        {
          return new CDRInputStream(ORB.this,new byte[1024], 1024);
        }
      }
    );
  }

  /**
   * Wraps the caller's buffer; only the first size bytes are meant to be read, and the array is
   * passed to the stream as is.
   */
  protected com.ibm.CORBA.iiop.CDRInputStream newInputStream( final byte[] buffer, final int size )
  {
    return (com.ibm.CORBA.iiop.CDRInputStream)
      AccessController.doPrivileged( new PrivilegedAction ()
      {
        public Object run()
        {
          return new CDRInputStream(ORB.this,buffer,size);
        }
      }
    );
  }

  protected com.ibm.CORBA.iiop.CDRInputStream newInputStream( final byte[] buffer, final int size, final int charCodeSet, final int wcharCodeSet )
  {
    return (com.ibm.CORBA.iiop.CDRInputStream)
      AccessController.doPrivileged( new PrivilegedAction ()
      {
        public Object run()
        {
          return new CDRInputStream(ORB.this,buffer,size, charCodeSet, wcharCodeSet);
        }
      }
    );
  }

  protected com.ibm.CORBA.iiop.CDRInputStream newInputStream( final byte[] buffer, final int size, final boolean littleEndian )
  {
    return (com.ibm.CORBA.iiop.CDRInputStream)
      AccessController.doPrivileged( new PrivilegedAction ()
      {
        public Object run()
        {
          return new CDRInputStream(ORB.this,buffer,size,littleEndian);
        }
      }
    );
  }

  protected com.ibm.CORBA.iiop.CDRInputStream newInputStream( final byte[] buffer, final int size, final boolean littleEndian, final int charCodeSet, final int wcharCodeSet )
  {
    return (com.ibm.CORBA.iiop.CDRInputStream)
      AccessController.doPrivileged( new PrivilegedAction ()
      {
        public Object run()
        {
          return new CDRInputStream(ORB.this,buffer,size,littleEndian, charCodeSet, wcharCodeSet);
        }
      }
    );
  }

  protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream()
  {
    return (com.ibm.CORBA.iiop.CDROutputStream)
      AccessController.doPrivileged( new PrivilegedAction ()
      {
        public Object run()
        {
          return new CDROutputStream(ORB.this);
        }
      }
    );
  }

  /**
   * Colocated variant: the observer and class loader are handed straight to the stream, which is
   * typed ColocatedOutputStream rather than a CDR type.
   */
  protected ColocatedOutputStream newOutputStream(final FragmentObserver observer, final ClassLoader loader)
  {
    return (ColocatedOutputStream)
      AccessController.doPrivileged( new PrivilegedAction ()
      {
        public Object run()
        {
          return new ColocatedOutputStream(ORB.this, observer, loader);
        }
      }
    );
  }

  protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream( final byte GIOPMajor, final byte GIOPMinor )
    {
      return (com.ibm.CORBA.iiop.CDROutputStream)
        AccessController.doPrivileged( new PrivilegedAction ()
          {
            public Object run()
              {
                return new CDROutputStream(ORB.this, GIOPMajor,GIOPMinor);
              }
          }
          );
    }

  protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream( final int charCodeSet, final int wcharCodeSet)
  {
    return (com.ibm.CORBA.iiop.CDROutputStream)
      AccessController.doPrivileged( new PrivilegedAction ()
      {
        public Object run()
        {
          return new CDROutputStream(ORB.this, charCodeSet, wcharCodeSet);
        }
      }
    );
  }

  /**
   * Builds an output stream bound to the given connection, so written data can be sent on it; the
   * overload below also fixes the GIOP major and minor version.
   */
  protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream( final Connection c )
  {
    return (com.ibm.CORBA.iiop.IIOPOutputStream)
    AccessController.doPrivileged( new PrivilegedAction ()
    {
      public Object run()
      {
        return new IIOPOutputStream(ORB.this, c);
      }
    }
    );
  }

  protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream( final Connection c, final byte GIOPMajor, final byte GIOPMinor )
  {
    return (com.ibm.CORBA.iiop.IIOPOutputStream)
      AccessController.doPrivileged( new PrivilegedAction ()
      {
        public Object run() {
          return new IIOPOutputStream(ORB.this, c, GIOPMajor, GIOPMinor);
        }
      }
    );
  }

    
   
  /**
   * Returns the effective server id, which is the configured one whenever the superclass reports a
   * non-negative id, not necessarily the transient id.
   */
  public int getTransientServerId() 
  {
      return getServerId();
  }
  
  public String getORBId()
  {
    // Falls back to the transient id in lowercase hex when no ORB id is configured; for example
    // 0x1A2B gives "1a2b", and a negative id gives eight hex digits.
    String id = super.getORBId() ;
    if ( id == null ) {
      return Integer.toHexString( transientServerId );
    } else {
      return id ;
    }
  }

  public int getServerId()
  {
    // A negative value from the superclass means no server id is configured, so the transient id
    // is used; lookupLocalObject compares object keys against this value.
    int serverId = super.getServerId();
    if (serverId < 0) {
      return transientServerId;
    } else {
      return serverId;
    }
  }

  public Interceptor[] getInterceptors()
  {
    // The superclass returns the manager untyped; it is cast to this package's InterceptorManager,
    // which lists the registered portable interceptors.
    return ((InterceptorManager)getInterceptorManager())
      .getInterceptors() ;
  }

  public boolean registerServerSubcontract(String className,
                                           int scId,
                                           int version)
  {
    // Adds a server subcontract class under the given id and version in the registry that process,
    // locate and lookupLocalObject consult.
    return getSubcontractRegistry()
      .registerServerSubcontract (className, scId, version);
  }

  public ServerResponse process (ServerRequest serverRequest)
  {

    if (Trc.isLoggable(512L)) {
      Trc.begin1(512L, "serverRequest=", serverRequest, CLASS, "process:611");
    }

    // The request is assumed to be a ServerRequestReader; any other ServerRequest implementation
    // fails here with ClassCastException.
    ServerRequestReader iiopReq = (ServerRequestReader)serverRequest;
    ObjectKey key = iiopReq.getObjectKeyObject();

    if (Trc.isLoggable(512L)) {
      Trc.info(512L, "got object key: ", key, CLASS, "process:617");
    }
    ServerSubcontract subcontract =
      subcontractRegistry.getServerSubcontract(key);
    
    if (Trc.isLoggable(512L)) {
      Trc.info(512L, "got server subcontract: ", subcontract, CLASS, "process:622");
    }

    // An unknown key is answered with a reply carrying an OBJ_ADAPTER system exception marked
    // COMPLETED_NO instead of throwing, so the caller still gets a reply to send.
    if (subcontract == null)
    {
        return iiopReq.createSystemExceptionResponse(
            new OBJ_ADAPTER(1229126529, CompletionStatus.COMPLETED_NO));
    }

    try
    {

      return subcontract. dispatch (iiopReq);

    }
    catch (ForwardRequestWrapper f)
    {
      // A servant-side forward request becomes a location-forward reply that carries the IOR of
      // the forward target, so the client retries there.
      return iiopReq.createLocationForward(objectToIOR(f.forward.forward));
    }
  }

    /**
     * Finds the IOR for the specified object key through its subcontract.
     *
     * @param key the object key to locate
     * @return the IOR located by the subcontract for the key
     */

    public IOR locate( ObjectKey key ) 
    {
        // Unlike process, a missing subcontract here throws OBJECT_NOT_EXIST to the caller rather
        // than building a reply.
        ServerSubcontract subcontract =
            subcontractRegistry.getServerSubcontract( key );

        if ( subcontract == null ) {
            throw new OBJECT_NOT_EXIST( "Couldn't find subcontract for key "
                    + key,
                    1229126533,
                    CompletionStatus.COMPLETED_NO );
        } 
        else {
            return subcontract.locate( key );
        }
    }

  public ThreadGroup threadGroup()
  {
    return threadGroup;
  }

  /**
   * Attempt to resolve in a truly local fashion, without ever making a remote call, using the
   * address information provided in the IOR. If the object is not local (the transport address is not us),
   * then this returns a null so the caller knows it needs to make a remote call.<p>
   */

    protected org.omg.CORBA.Object lookupLocalObject (Class interfaceDef, Class stubClass,
                                                    IOR ior, ObjectKey key)
  {
     // Every check below returns null for "not local", so the caller falls back to a remote call;
     // only a servant that passes all of them is returned.
     if (Trc.isLoggable(512L)) {
          Trc.begin1(512L, interfaceDef, CLASS, "lookupLocalObject:669");
     }

    Profile iiopProfile = ior.getProfile();

    // Is this a local object? Note we catch the exceptions that may be thrown
    // while resolving the server host.

    String host = iiopProfile.getHost();
    // Host names are compared case-insensitively first; only on a mismatch are both resolved to IP
    // addresses, so "HOST" and "host" match without a lookup.
    if (!host.equalsIgnoreCase(getORBServerHost()))
    {
      try
      {
        if (!iiopProfile.getHostIPAddress().equals(InetAddress.getByName(getORBServerHost()).getHostAddress()))
	{
          if (Trc.isLoggable(512L)) {
               Trc.complete(512L, "host = ", host, " - returning null.", CLASS, "lookupLocalObject:690");
          }

          return null ;
        }
      }
      catch (UnknownHostException unknownHostException)
      {
        if (Trc.isLoggable(1024L)) {
             Trc.fail("host = ", host, " - returning null.", CLASS, "lookupLocalObject:696");
        }
        // A host that cannot be resolved is treated as not local rather than as an error.
        return null ;
      }
      catch (INTERNAL internalException)
      {
        Throwable cause = internalException.getCause() ;
        // Resolution failures can also arrive wrapped in INTERNAL; only that wrapped case maps to
        // null, and every other INTERNAL propagates.
        if (cause != null && cause instanceof UnknownHostException)
        {
          if (Trc.isLoggable(1024L)) {
               Trc.fail("host = ", host, " - returning null.", CLASS, "lookupLocalObject:703");
          }
          return null ;
        }
        else
        {
          throw internalException ;
        }
      }
    }

    // Now make sure this is really OUR object

    int serverId = key.getServerId() ;
    // Same host is not enough, because another ORB on this machine has a different server id; the
    // key's id must equal this ORB's effective id.
    if (serverId != getServerId())
    {
      if (Trc.isLoggable(512L)) {
           Trc.complete(512L, "serverId=0x",
                    Trc.hex(serverId), " - returning null",
                    CLASS, "lookupLocalObject:718");
      }
      return null ;
    }

    // Check with the subcontract.

    ServerSubcontract subcontract =
      subcontractRegistry.getServerSubcontract(key);
    if (subcontract == null)
    {
      if (Trc.isLoggable(512L)) {
           Trc.complete(512L, "no subcontract for ObjectKey=", key,
                    " - returning null", CLASS, "lookupLocalObject:730");
      }
      return null;
    }

    // Check to make sure we really support servants

    if (!subcontract.isServantSupported()) {
      // A subcontract that cannot hand out servants leaves the call on the remote path even though
      // the object is local.
      if (Trc.isLoggable(512L)) {
           Trc.complete(512L, "servant not supported - returning null",
                    CLASS, "lookupLocalObject:738");
      }
      return null;
    }

    // Get the servant

    Object servant = subcontract.getServant(key);
    // The servant is cast to org.omg.CORBA.Object on return, so a servant of any other type fails
    // with ClassCastException rather than null.
    if (servant == null) {
      if (Trc.isLoggable(512L)) {
           Trc.complete(512L, "no servant for ObjectKey=", key, ":returning null",
                    CLASS, "lookupLocalObject:746");
      }
      return null;
    }

    if (Trc.isLoggable(512L)) {
         Trc.complete(512L, servant.getClass().getName(), ", CL:",
                  servant.getClass().getClassLoader(), CLASS, "lookupLocalObject:752");
    }

    return (org.omg.CORBA.Object)servant;
  }

  /**
   * Default implementation: connects nothing and returns null.
   * @param remote local object used to localize the object.
   */
  
  public java.lang.Object connectRemote ( Remote  remote, boolean wasBoundToNamingService)  {
    return null;
  }

  // initial reference table

  private Hashtable currentCreators = new Hashtable() ;
  /**
   * Looks up the creator registered for the name and asks it for a Current; a name with no creator
   * yields null, which resolve_initial_references takes to mean "ask the superclass".
   */
  protected Current get_current( String type ) {
    CurrentCreator creator = (CurrentCreator) currentCreators.get(type) ;
    if (creator != null)
    {
      return creator.create_current() ;
    }
    else
    {
      return null ;
    }
  }
    
  public org.omg.CORBA.Object resolve_initial_references(String identifier)
  throws InvalidName {
    if (Trc.isLoggable(512L)) {
         Trc.begin1(512L, identifier, CLASS, "resolve_initial_references:820");
    }

    // Registered Current creators are tried first, so one registered under a name the superclass
    // also knows shadows the superclass entry.
    org.omg.CORBA.Object object = get_current (identifier) ;
    if (object == null)
    {
      object = super.resolve_initial_references( identifier );
    }

    if (Trc.isLoggable(512L)) {
         Trc.complete(512L, object, CLASS, "resolve_initial_references:829");
    }

    return object ;
 }

    /**
     * Adds only entry and exit tracing around the superclass lookup of a remote initial reference.
     */
    protected org.omg.CORBA.Object resolve_initial_references_remote(
            final String identifier, final String[] modifierList )
            throws InvalidName
    {
        if ( Trc.isLoggable( 512L ) ) {
            Trc.beginN( 512L, identifier, "modifierList=",
                        modifierList, CLASS,
                        "resolve_initial_references_remote:840" );
        } // if Trc.isLoggable

        org.omg.CORBA.Object object =
            super.resolve_initial_references_remote( identifier, modifierList );

        if ( Trc.isLoggable( 512L ) ) {
            Trc.complete( 512L, object, CLASS,
                "resolve_initial_references_remote:846" );
        } // if Trc.isLoggable

        return object;
    } // resolve_initial_references_remote

  
  public String[] list_initial_services()
  {
    // The result holds the Current names first, in Hashtable enumeration order, then the
    // superclass names; a name in both lists appears twice.
    String [] superNames = super.list_initial_services() ;
    int numCurrents = currentCreators.size() ;
    
    String[] names = new String[ numCurrents + superNames.length ] ;

    // Starting at -1 with pre-increment fills from index 0; with 2 creators and 3 superclass
    // names, indices 0-1 get creators and 2-4 the superclass names.
    int i = -1;
    Enumeration keys = currentCreators.keys() ;
    while (keys.hasMoreElements())
      names[++i] = (String)keys.nextElement();

    for ( int j=0; j<superNames.length; j++ )
      names[++i] = superNames[j];
    
    return names;          
  } 
  
  protected void registerCurrentCreator( String type, CurrentCreator creator ) 
  {        
      // A second registration under the same type replaces the earlier creator.
      currentCreators.put( type, creator );
  }  

  protected ORB()
  {
    super();

    // Captured before anything else so threadGroup() reports the group of the constructing thread.
    threadGroup = Thread.currentThread().getThreadGroup();

    // Busy-waits on the clock until its low 32 bits differ from the last id issued and from -1;
    // two ORBs built in the same millisecond make the second spin until the clock moves on.
    synchronized(lock_obj) {
      do {
        transientServerId = (int)(System.currentTimeMillis() & 0xffffffffL);
      } while (transientServerId == -1 || transientServerId == lastTransientServerId);
      lastTransientServerId = transientServerId;
    }

    // Built after the server id is chosen; the ORB is passed twice, once as ORB and once as
    // RequestHandler.
    giopTransport = new GIOPImpl(this,this);

    synchronized(lock_obj) { thisInstanceNumber = instanceCounter++ ; }

    String name = Thread.currentThread().getName() ;
    // Only a thread with a null, empty or "main" name is renamed; with orbLoadTime 123456 and
    // instance 0 the name becomes "P=123456:O=0:CT".
    if ( null == name || 0 == name.length() || name.equals( "main" ) ) {
        // First thread in this ORB instance.  Name it.
        final String threadName = "P=" + orbLoadTime + ':' +
            "O=" + thisInstanceNumber + ":CT" ;

        AccessController.doPrivileged( new PrivilegedAction() {
            public Object run() {
                Thread.currentThread().setName( threadName );
                return null;
            } // run
        } ); // doPrivileged
    }

    // Register a shutdown hook that shuts down the transport on exit.

    try {
      // The hook stops the transport if the JVM exits without shutdown; shutdown removes it again,
      // and if registration fails exitHook stays null and the error is only traced.
      exitHook =
        (Thread) AccessController.doPrivileged( new PrivilegedAction() {
          public Object run() {
            Thread exitHook = new Thread() {
              public void run() {
                try {
                  // Shutdown giop transport.
                  ORB.this.getTransport().shutdown();
                } catch (Exception ex) { /* ignore */ }
              }
            };

            Runtime.getRuntime().addShutdownHook( exitHook );
            return exitHook;
          }
        });
    } catch (Exception ex) {
      // doPrivileged wraps checked exceptions, so the cause is unwrapped before tracing.
      if (ex instanceof PrivilegedActionException) ex = ((PrivilegedActionException)ex).getException();
      if (Trc.isLoggable(1024L)) {
           Trc.info(1024L, ex, CLASS, "<init>:315");
      }
    }

    try {
      // getDeclaredMethod sees only methods declared on the concrete runtime class, so this is
      // true only when that subclass itself declares connectRemote(Remote, boolean); otherwise the
      // exception leaves it false.
      hasOldConnectRemote = (null !=
        getClass().getDeclaredMethod( "connectRemote", oldConnectRemoteArgs ));
    }
    catch ( Exception ex ) {
      /* ignored */
    }
  }

    public void set_delegate(java.lang.Object wrapper)
  {
    // Servants get a new POA DelegateImpl tied to this ORB; every other wrapper goes to the
    // superclass.
    if (wrapper instanceof Servant) {
      DelegateImpl delegate = new DelegateImpl(this);
      ((Servant)wrapper)._set_delegate(delegate);
    } else super.set_delegate(wrapper);
  }

  /**
   * Parameter types of connectRemote(Remote, boolean), used by the reflective check at the end of
   * the constructor.
   */
  private static final Class oldConnectRemoteArgs[] = {
      Remote.class,
      boolean.class
  };
  protected boolean hasOldConnectRemote;

  /**
   * This and the following pass-through overrides are redeclared in this package; protected access
   * also covers the declaring package, so classes in com.ibm.rmi.iiop can call them.
   */
  protected String getProperty( final String key ) {
      return super.getProperty(key);
  }

  protected int getFragmentSize () {
      return super.getFragmentSize();
  }

  protected int getBufferSize () {
      return super.getBufferSize();
  }

  /**
   * Returns the same value as getBufferSize; no separate receive size is read.
   */
  public int getReceiveBufferSize () {
  	return super.getBufferSize();
  }

  public ThreadPool getThreadPool () {
  	return super.getThreadPool();
  }
    
  protected ObjectImpl getCodeBaseServant( PartnerVersion version )
  {
    return super.getCodeBaseServant( version );
  }

  protected ServiceContext getPartnerServiceCtx( ) {
      return super.getPartnerServiceCtx();
  }

  protected CodeSetComponentInfo getCodeSetComponentInfo() {
      return super.getCodeSetComponentInfo();
    }

  protected int getSocketQueueDepth() {
      return super.getSocketQueueDepth();
    }

  private ServiceContext streamFormatCtx = null;
  /**
   * Built on first use and cached, so every later call returns the same ServiceContext object.
   */
  protected ServiceContext getStreamFormatVersionCtx()
  {
    if (streamFormatCtx == null) {
      com.ibm.CORBA.iiop.CDROutputStream output = newOutputStream();
      // The encapsulation starts with the byte-order flag, followed by the single version octet.
      output.putEndian();
      output.write_octet((byte)2);
      // 17 is the stream format version service context id
      streamFormatCtx =
        new com.ibm.rmi.ServiceContext(17, output.toByteArray());
      // The bytes are copied out by toByteArray before the stream's buffer is released; reversing
      // these steps would read a released buffer.
      output.releaseBuffer();
    }
    return streamFormatCtx;
  }

  protected boolean getAlwaysUseOMG4796() {
      return super.getAlwaysUseOMG4796();
  }

  protected boolean getAllowUserInterrupt() {
      return super.getAllowUserInterrupt();
  }

  public void createListener(int type)
  {
    getTransport().createListener(type);
  }

  public void destroyListener(int type)
  {
    getTransport().destroyListener(type);
  }

  protected void createBootstrapServer(Properties props)
  {
    new BootstrapServer(this, props);
  }

  protected void createBootstrapServer(int bootstrapPort, Properties props)
  {
    new BootstrapServer(this, bootstrapPort, props);
  }

  public boolean isShortExceptionDetails()
  {
    // Any value counts, even "false": only the property's presence enables short details.
    return propList.getProperty("com.ibm.CORBA.ShortExceptionDetails") != null;
  }

  // comm trace methods

  private boolean commTraceEnabled = false;
  private boolean commTraceVarSet = false;

  protected boolean CommTraceIsEnabled() {
    // Reads the properties only on the first call; after that, or after enableCommTrace or
    // disableCommTrace, the cached flag is returned and the property is ignored.
    if (!commTraceVarSet) {
      commTraceVarSet = true;

      String commTraceStr = propList.getProperty("com.ibm.CORBA.CommTrace");

      // Only "true", in any case, enables tracing; a missing or other value leaves it off.
      commTraceEnabled = (commTraceStr != null) ? commTraceStr.equalsIgnoreCase("true") : false;

      if (propList.getProperty("com.ibm.CORBA.CommTraceSplit") != null) {
        // Trace.split is static, so this turns on split tracing for every ORB in the JVM, and
        // nothing here sets it back.
        Trace.split = true;
      }
    }

    return commTraceEnabled;
  }

  protected void enableCommTrace() {
    commTraceVarSet = true;
    commTraceEnabled = true;

    if (propList.getProperty("com.ibm.CORBA.CommTraceSplit") != null) {
      Trace.split = true;
    }
  }

  protected void disableCommTrace() {
    commTraceVarSet = true;
    commTraceEnabled = false;
  }

  /**
   * Hook registered by the constructor; shutdown deregisters it so the transport is not shut down
   * a second time at JVM exit.
   */
  private Thread exitHook = null;

  public synchronized void shutdown(boolean doWait)
  {
    if (Trc.isLoggable(1024L)) {
         Trc.begin(1024L, CLASS, "shutdown");
    }

    //Check inside to see if shutdown is permitted, and throw exception if not
    final J2EEContainerPlugin saveJ2EEPlugin = getJ2EEContainerPlugin();

    // The container plugin may veto shutdown by throwing NO_PERMISSION, which is recorded with
    // ffdc and rethrown before any state changes.
    try {

        if (saveJ2EEPlugin != null) {

            saveJ2EEPlugin.checkShutdown();
        }

    }
    catch (final NO_PERMISSION nex) {

        Trc.ffdc( nex, CLASS, "shutdown:1088" );

        throw nex;
    }

    checkState();

    int state = getState();
    // Only the first shutdown from state 1 or 2 does the transport work; a later call skips this
    // block but still runs the servant cleanup and sets state 4.
    if (state == 1 || state == 2)
    {
      setState(3);

      // POA specific shutdown
      try {
          // A BAD_INV_ORDER carrying minor 1330446342 from the POA shutdown is replaced by one
          // with message SERVANT_MANAGER_EXISTS and minor 1330446339; any other minor propagates
          // unchanged.
          POAManagerImpl.shutdown( this, doWait );
      } catch ( BAD_INV_ORDER ex ) {
          if ( ex.minor == 1330446342 ) {
              throw new BAD_INV_ORDER( "SERVANT_MANAGER_EXISTS",
                  1330446339,
                  CompletionStatus.COMPLETED_NO );
          } else {
              throw ex;
          }
      }

      synchronized (shutdownObj) {
        // notify wakes one thread waiting on shutdownObj, once state 3 is set and the POAs are
        // shut down.
        shutdownObj.notify();
      }

      try {
         if ( exitHook != null ) {
            // removeShutdownHook throws IllegalStateException once the JVM is already exiting;
            // that and any other failure is only traced so shutdown continues.
            Runtime.getRuntime().removeShutdownHook( exitHook );
         }

      } catch (Exception ex) {
        if (Trc.isLoggable(512L)) {
             Trc.info(512L, ex, CLASS, "shutdown:1120");
        }
      }

      getTransport().shutdown();

      // The thread pool is cleaned only when the work queue is in use, after the transport has
      // stopped.
      if (useWorkQueue())
        getThreadPool().cleanup();

      if (getSocketTimer() != null)
        getSocketTimer().setShutdownPending();
    }

    // The subcontract registered under id 0 is checked by exact class, so servants are destroyed
    // only when it is a ServerDelegate and not a subclass.
    ServerSubcontract subcontract =
      getSubcontractRegistry().getServerSubcontract(0);

    if (subcontract.getClass() == ServerDelegate.class)
    {
      // clean up any servants for CORBA objects
      if (Trc.isLoggable(512L)) {
             Trc.info(512L, Trc.clz(this), "shutdown:1135");
      }
      ((ServerDelegate)subcontract).destroyAllServants();
    }

    setState(4);

    if (Trc.isLoggable(1024L)) {
         Trc.complete(1024L, CLASS, "shutdown");
    }
   
  }

  public synchronized void destroy()
  {
    if (Trc.isLoggable(1024L)) {
         Trc.begin(1024L, CLASS, "destroy");
    }

    //Check inside to see if destroy is permitted, and throw exception if not
    final J2EEContainerPlugin saveJ2EEPlugin = getJ2EEContainerPlugin();

    // First, check if we are allowed to invoke destroy on the ORB.
    try {

        // Same permission check as shutdown, done before any state change so a denied destroy
        // leaves the ORB as it was.
        if (saveJ2EEPlugin != null) {
            saveJ2EEPlugin.checkDestroy();
        }

    }
    catch (final NO_PERMISSION nex) {

        Trc.ffdc( nex, CLASS, "destroy:1174" );
        throw nex;
    }

    int state = getState();
    if (state == 1 || state == 2)
    {
      // The ORB monitor is reentrant, so calling the synchronized shutdown from here is allowed;
      // waiting is requested.
      shutdown(true);
    }

    // verify that we are not servicing an invocation
    if (servicing_an_invocation())
    {
      throw new BAD_INV_ORDER("ORB destroying while servicing a request", 1330446339, CompletionStatus.COMPLETED_NO);
    }

    // Set only after shutdown has completed and the servicing check has passed.
    setState(5);

    if (Trc.isLoggable(1024L)) {
         Trc.complete(1024L, CLASS, "destroy");
    }
  }

  private boolean servicing_an_invocation() {
     return false;
  }
}
