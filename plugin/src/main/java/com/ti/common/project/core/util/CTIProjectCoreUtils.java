/*
 * Helpers over CDT managed build data for a project. getBuildInfo turns away null or inaccessible
 * projects, and the lookups of the active configuration, a configuration by name and the tool
 * chain kind all go through it, giving null where there is no build info. Other helpers find a
 * linker by its id, set and save options, and give a configuration's build folder.
 */
package com.ti.common.project.core.util;

import com.ti.common.core.ICommonTypes;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.osgi.util.NLS;

public class CTIProjectCoreUtils {
	// ---------------------------------------------------------------------------------------------- //
	// Constants
	// ---------------------------------------------------------------------------------------------- //
	
	/* The ids of the TI tool chains, and of their linkers, start or end so. */
	private static final String TOOL_CHAIN_ID_PREFIX__TI = "com.ti.";
	/**
	 * A tool counts as a linker when its id ends with this suffix.
	 */
	private static final String TOOL_ID_SUFFIX__LINKER = ".linker";
	
	// ---------------------------------------------------------------------------------------------- //
	// Methods
	// ---------------------------------------------------------------------------------------------- //
	
	/**
	 * The tool chain of the project's active configuration, or null for a project without build
	 * info.
	 */
	public static ICommonTypes.ToolChain getToolChain(IProject project) {
		final IConfiguration configuration = getActiveBuildConfiguration(project);
		if (configuration == null) {
			return null;
		}
		// The match is case-sensitive, so only an id such as com.ti.x counts as TI.
		if (configuration.getToolChain().getId().startsWith(TOOL_CHAIN_ID_PREFIX__TI)) {
			return ICommonTypes.ToolChain.TI;
		}
		return ICommonTypes.ToolChain.OTHER;
	}
	
	/**
	 * The default configuration serves as the active one.
	 */
	public static IConfiguration getActiveBuildConfiguration(IProject project) {
		final IManagedBuildInfo buildInfo = getBuildInfo(project);
		return buildInfo != null ? buildInfo.getDefaultConfiguration() : null;
	}
	
	/**
	 * The first configuration whose name equals the given one exactly; null when there is no build
	 * info or no match.
	 */
	public static IConfiguration findBuildConfigurationByName(String name, IProject project) {
		final IManagedBuildInfo buildInfo = getBuildInfo(project);
		if (buildInfo != null) {
			for (final IConfiguration configuration : buildInfo.getManagedProject().getConfigurations()) {
				if (configuration.getName().equals(name)) {
					return configuration;
				}
			}
		}
		return null;
	}
	
	public static ITool getLinkerTool(IToolChain toolChain) {
		// When several tools match, the order of getTools decides which one is returned.
		for (final ITool tool : toolChain.getTools()) {
			if (tool.getId().endsWith(TOOL_ID_SUFFIX__LINKER)) {
				return tool;
			}
		}
		return null;
	}
	
	public static void setBuildOption(ITool tool, IOption option, String value) throws BuildException {
		// A missing option becomes a BuildException that names the tool, so the tool must not be
		// null.
		if (option == null) {
			throw new BuildException(NLS.bind("The tool {0} has no such option.", tool.getId()));
		}
		option.setValue(value);
	}
	
	public static String quote(String str) {
		// The quotes are added without escaping; getXMLLinkInfoPath strips such a pair when it
		// reads the option back.
		return '"' + str + '"';
	}
	
	public static void saveBuildInfo(IProject project) {
		ManagedBuildManager.saveBuildInfo(project, true);
	}
	
	/**
	 * The file system location of the folder that the configuration builds in: the project's
	 * folder named after the configuration.
	 */
	public static IPath getBuildDirectory(IConfiguration configuration) {
		// getFolder gives a handle whether or not the folder exists; for configuration Debug of a
		// project at /ws/p this gives /ws/p/Debug.
		return configuration.getOwner().getProject().getFolder(configuration.getName()).getLocation();
	}
	
	private static IManagedBuildInfo getBuildInfo(IProject project) {
		// A closed or missing project gives null without asking the build manager.
		if (project == null || !project.isAccessible()) {
			return null;
		}
		return ManagedBuildManager.getBuildInfo(project);
	}
}
