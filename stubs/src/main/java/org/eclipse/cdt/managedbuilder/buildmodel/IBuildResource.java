/*
 * Stand-in for CDT (see README): only the members that the Memory Allocation view and its helpers call.
 */
package org.eclipse.cdt.managedbuilder.buildmodel;

import org.eclipse.core.runtime.IPath;

public interface IBuildResource {
	/** The step that makes this resource, or null for a source. */
	IBuildStep getProducerStep();
	
	/** The workspace path, or null for a resource outside the workspace. */
	IPath getFullPath();
}
