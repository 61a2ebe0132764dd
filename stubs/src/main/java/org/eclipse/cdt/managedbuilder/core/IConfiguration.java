/*
 * Stand-in for CDT (see README): only the members that the Memory Allocation view and its helpers call.
 */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IResource;

public interface IConfiguration {
	String getName();
	
	String getArtifactName();
	
	IToolChain getToolChain();
	
	/** The project. */
	IResource getOwner();
}
