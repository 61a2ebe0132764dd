/*
 * Stand-in for CDT (see README): only the members that the Memory Allocation view and its helpers call.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IToolChain {
	String getId();
	
	ITool[] getTools();
}
