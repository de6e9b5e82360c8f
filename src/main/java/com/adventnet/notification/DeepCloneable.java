/*
 * Makes clone public for Cloneable implementers, callable through this type.
 */
package com.adventnet.notification;

public interface DeepCloneable extends Cloneable { 
	public Object clone() throws CloneNotSupportedException ;
}
