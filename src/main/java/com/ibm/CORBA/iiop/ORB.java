/* The ORB class that users name in org.omg.CORBA.ORBClass. */
package com.ibm.CORBA.iiop;

import java.util.Properties;

public class ORB extends com.ibm.rmi.iiop.ORB {
  protected void set_parameters(String[] args, Properties props) {
    super.set_parameters(args, props);
    setTransportMode();
  }
}
