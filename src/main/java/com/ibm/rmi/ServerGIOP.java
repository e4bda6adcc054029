/* The server side of GIOP. */
package com.ibm.rmi;

public interface ServerGIOP {
}
