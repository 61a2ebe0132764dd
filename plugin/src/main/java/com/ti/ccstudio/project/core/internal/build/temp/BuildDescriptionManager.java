/*
 * Builds an in-memory build description for a managed-build configuration by walking its project's
 * files, and maps build entries back to workspace resources. createBuildDescription fills a map
 * keyed by file-system location, holding one source entry and one object entry per matching file,
 * and returns a description that answers each lookup with that map's get. Each object entry's
 * producer is a compile step that yields its source entry as its only resource, while source
 * entries have no producer. findResourceForBuildResource resolves an entry's workspace path, which
 * only source entries carry.
 */
package com.ti.ccstudio.project.core.internal.build.temp;

import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.buildmodel.IBuildDescription;
import org.eclipse.cdt.managedbuilder.buildmodel.IBuildResource;
import org.eclipse.cdt.managedbuilder.buildmodel.IBuildStep;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class BuildDescriptionManager {
	// ---------------------------------------------------------------------------------------------- //
	// Constants
	// ---------------------------------------------------------------------------------------------- //
	
	/* The sources that the compiler builds, and the objects it makes of them. */
	private static final List<String> SOURCE_EXTENSIONS = Arrays.asList("c", "cpp", "cc", "cxx", "asm");
	/**
	 * This replaces the source's own extension, so main.c and main.cpp in one folder share one
	 * object key, and whichever file the visit reaches last keeps it.
	 */
	private static final String OBJECT_EXTENSION = "obj";
	
	// ---------------------------------------------------------------------------------------------- //
	// Methods
	// ---------------------------------------------------------------------------------------------- //
	
	/**
	 * The build of the configuration: each source of its project is compiled, in one step, into
	 * the object at the same project-relative path in the build folder. For example main.c gives
	 * Debug/main.obj. The delta and flags are not used: the whole description is made each time.
	 */
	public static IBuildDescription createBuildDescription(IConfiguration configuration, IResourceDelta delta, int flags) throws CoreException {
		// A missing configuration gives no description at all rather than an empty one.
		if (configuration == null) {
			return null;
		}
		// This is a file-system location, so object keys are locations just as the source keys put
		// below are.
		final IPath buildDirectory = CTIProjectCoreUtils.getBuildDirectory(configuration);
		final Map<IPath, IBuildResource> buildResources = new HashMap<IPath, IBuildResource>();
		configuration.getOwner().getProject().accept(resource -> {
			// getFileExtension gives null for a name without a dot, which the list never contains;
			// the match is case-sensitive, so main.C is skipped.
			if (resource instanceof IFile && SOURCE_EXTENSIONS.contains(resource.getFileExtension())) {
				// The workspace path lets findResourceForBuildResource map this entry back; the
				// null producer marks it as an input that no step makes.
				final IBuildResource source = new BuildResource(resource.getFullPath(), null);
				final IBuildStep compileStep = () -> new IBuildResource[] { source };
				buildResources.put(resource.getLocation(), source);
				// For src/util.cpp with the build folder at /ws/p/Debug, the key is
				// /ws/p/Debug/src/util.obj; the object entry has no workspace path.
				buildResources.put(buildDirectory.append(resource.getProjectRelativePath().removeFileExtension().addFileExtension(OBJECT_EXTENSION)), new BuildResource(null, compileStep));
			}
			// Returning true makes the visit descend into every folder, the build folder included.
			return true;
		});
		// The map is captured by the returned description; a path that was never put gives null.
		return buildResources::get;
	}
	
	/**
	 * Gives null for object entries, which carry no workspace path, and findMember also gives null
	 * when nothing exists at the path.
	 */
	public static IResource findResourceForBuildResource(IBuildResource buildResource) {
		if (buildResource.getFullPath() == null) {
			return null;
		}
		return ResourcesPlugin.getWorkspace().getRoot().findMember(buildResource.getFullPath());
	}
	
	// ---------------------------------------------------------------------------------------------- //
	// Data Structures
	// ---------------------------------------------------------------------------------------------- //
	
	private static class BuildResource implements IBuildResource {
		private final IPath fullPath;
		private final IBuildStep producerStep;
		
		/**
		 * Either argument may be null: sources pass no step and objects pass no path.
		 */
		public BuildResource(IPath fullPath, IBuildStep producerStep) {
			this.fullPath = fullPath;
			this.producerStep = producerStep;
		}
		
		public IBuildStep getProducerStep() {
			return producerStep;
		}
		
		public IPath getFullPath() {
			return fullPath;
		}
	}
}
