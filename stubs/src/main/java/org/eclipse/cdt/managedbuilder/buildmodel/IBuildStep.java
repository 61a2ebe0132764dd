/*
 * Stand-in for CDT (see README): only the members that the Memory Allocation view and its helpers call.
 */
package org.eclipse.cdt.managedbuilder.buildmodel;

public interface IBuildStep {
	IBuildResource[] getInputResources();
}
