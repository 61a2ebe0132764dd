/*
 * Stand-in for CDT's managed builder (see README), in place of the tool chain: it runs make in
 * the active configuration's build folder, so the project's makefile compiles and links.
 */
package org.eclipse.cdt.managedbuilder.core;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class MakeBuilder extends IncrementalProjectBuilder {
	@Override
	protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException {
		if (kind == AUTO_BUILD) {
			// As CDT's managed builder by default, it does not build on resource save.
			return null;
		}
		final IProject project = getProject();
		final IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
		if (info == null || info.getDefaultConfiguration() == null) {
			return null;
		}
		final IFolder folder = project.getFolder(info.getDefaultConfiguration().getName());
		project.deleteMarkers(IMarker.PROBLEM, false, IResource.DEPTH_ZERO);
		String error;
		try {
			final Process make = new ProcessBuilder("make").directory(folder.getLocation().toFile()).redirectErrorStream(true).start();
			error = new String(make.getInputStream().readAllBytes(), Charset.defaultCharset());
			if (make.waitFor() == 0) {
				error = null;
			}
		} catch (IOException | InterruptedException e) {
			error = e.toString();
		}
		if (error != null) {
			final IMarker marker = project.createMarker(IMarker.PROBLEM);
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
			marker.setAttribute(IMarker.MESSAGE, "make failed: " + error);
		}
		folder.refreshLocal(IResource.DEPTH_INFINITE, monitor);
		return null;
	}
}
