/*
 * Stand-in for CDT (see README): only the members that the Memory Allocation view and its helpers call.
 */
package org.eclipse.cdt.managedbuilder.buildmodel;

import org.eclipse.core.runtime.IPath;

public interface IBuildDescription {
	/** The build resource at the given file system location, or null. */
	IBuildResource getBuildResource(IPath location);
}
