/*
 * Stand-in for CDT (see README): only the members that the Memory Allocation view and its helpers call.
 */
package org.eclipse.cdt.core.dom.ast;

public interface IASTFileLocation {
	/** The OS path of the file. */
	String getFileName();
	
	int getNodeOffset();
	
	int getNodeLength();
}
