package com.ti.ccstudio.project.core.util;

import com.ti.common.project.core.util.CTIProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class ProjectCoreUtils {
	// ---------------------------------------------------------------------------------------------- //
	// Constants
	// ---------------------------------------------------------------------------------------------- //
	
	/* The ids of the linkers' options that name the XML link info file end so. */
	private static final String OPTION_ID_SUFFIX__XML_LINK_INFO = "XML_LINK_INFO";
	
	// ---------------------------------------------------------------------------------------------- //
	// Methods
	// ---------------------------------------------------------------------------------------------- //
	
	public static IOption getXMLLinkInfoOption(ITool linker) {
		for (final IOption option : linker.getOptions()) {
			if (option.getId().endsWith(OPTION_ID_SUFFIX__XML_LINK_INFO)) {
				return option;
			}
		}
		return null;
	}
	
	/**
	 * The location of the XML link info file that the project's active configuration writes,
	 * taken relative to its build folder, or null when that is not set.
	 */
	public static IPath getXMLLinkInfoPath(IProject project) {
		final IConfiguration configuration = CTIProjectCoreUtils.getActiveBuildConfiguration(project);
		if (configuration == null) {
			return null;
		}
		final ITool linker = CTIProjectCoreUtils.getLinkerTool(configuration.getToolChain());
		final IOption option = linker != null ? getXMLLinkInfoOption(linker) : null;
		if (option == null) {
			return null;
		}
		try {
			String value = option.getStringValue().trim();
			if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			}
			if (value.length() == 0) {
				return null;
			}
			final IPath path = Path.fromOSString(value);
			return path.isAbsolute() ? path : CTIProjectCoreUtils.getBuildDirectory(configuration).append(path);
		} catch (BuildException e) {
			return null;
		}
	}
}
