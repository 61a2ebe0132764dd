/*
 * Stand-in for CDT (see README): only the members that the Memory Allocation view and its helpers call.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IOption {
	String getId();
	
	String getStringValue() throws BuildException;
	
	void setValue(String value) throws BuildException;
}
