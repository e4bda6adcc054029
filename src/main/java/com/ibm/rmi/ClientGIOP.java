/* The client side of GIOP. */
package com.ibm.rmi;

public interface ClientGIOP {
}
