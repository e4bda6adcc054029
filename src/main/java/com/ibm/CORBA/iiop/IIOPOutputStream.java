/* A GIOP message being written. */
package com.ibm.CORBA.iiop;

public interface IIOPOutputStream extends ServerResponse {
}
