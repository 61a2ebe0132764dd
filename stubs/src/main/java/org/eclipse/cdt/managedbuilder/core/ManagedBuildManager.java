/*
 * Stand-in for CDT (see README): a project's build settings live in the properties file
 * .buildsettings in its folder, which getBuildInfo reads and saveBuildInfo writes.
 */
package org.eclipse.cdt.managedbuilder.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;

public class ManagedBuildManager {
	public static final String SETTINGS_FILE = ".buildsettings";
	
	private static final Map<IProject, BuildInfo> buildInfos = new HashMap<IProject, BuildInfo>();
	
	// ---------------------------------------------------------------------------------------------- //
	// Methods
	// ---------------------------------------------------------------------------------------------- //
	
	/**
	 * The build info of the resource's project, or null when the project has no settings file.
	 * The file is read again when it has changed since.
	 */
	public static synchronized IManagedBuildInfo getBuildInfo(IResource resource) {
		final IProject project = resource.getProject();
		final IFile file = project.getFile(SETTINGS_FILE);
		BuildInfo info = buildInfos.get(project);
		if (info == null || info.stamp != file.getModificationStamp()) {
			info = null;
			if (file.exists()) {
				try (InputStream in = file.getContents(true)) {
					final Properties settings = new Properties();
					settings.load(in);
					info = new BuildInfo(project, settings, file.getModificationStamp());
				} catch (CoreException | IOException e) {
					ILog.of(ManagedBuildManager.class).error("Cannot read " + file.getFullPath(), e);
				}
			}
			buildInfos.put(project, info);
		}
		return info;
	}
	
	public static synchronized boolean saveBuildInfo(IProject project, boolean force) {
		final BuildInfo info = buildInfos.get(project);
		if (info == null) {
			return false;
		}
		final IFile file = project.getFile(SETTINGS_FILE);
		try {
			file.setContents(new ByteArrayInputStream(info.toString().getBytes(StandardCharsets.ISO_8859_1)), true, true, null);
			info.stamp = file.getModificationStamp();
			return true;
		} catch (CoreException e) {
			ILog.of(ManagedBuildManager.class).error("Cannot write " + file.getFullPath(), e);
			return false;
		}
	}
	
	// ---------------------------------------------------------------------------------------------- //
	// Data Structures
	// ---------------------------------------------------------------------------------------------- //
	
	/**
	 * The settings file holds "configurations" (names separated by blanks), "activeConfiguration"
	 * and for each configuration C: "C.toolChain" (its id), "C.artifactName", "C.tools" (ids
	 * separated by blanks) and "C.T.O" for option O of tool T.
	 */
	private static class BuildInfo implements IManagedBuildInfo, IManagedProject {
		private final IConfiguration[] configurations;
		private IConfiguration active;
		private long stamp;
		
		private BuildInfo(final IProject project, Properties settings, long stamp) {
			final String[] names = settings.getProperty("configurations", "").trim().split("\\s+");
			this.configurations = new IConfiguration[names.length];
			this.stamp = stamp;
			for (int i = 0; i < names.length; i++) {
				final String name = names[i];
				final String[] toolIds = settings.getProperty(name + ".tools", "").trim().split("\\s+");
				final ITool[] tools = new ITool[toolIds.length];
				for (int t = 0; t < toolIds.length; t++) {
					tools[t] = new Tool(toolIds[t], name + '.' + toolIds[t] + '.', settings);
				}
				final String toolChainId = settings.getProperty(name + ".toolChain", "");
				final String artifactName = settings.getProperty(name + ".artifactName", project.getName());
				configurations[i] = new IConfiguration() {
					private final IToolChain toolChain = new IToolChain() {
						public String getId() { return toolChainId; }
						public ITool[] getTools() { return tools; }
					};
					public String getName() { return name; }
					public String getArtifactName() { return artifactName; }
					public IToolChain getToolChain() { return toolChain; }
					public IResource getOwner() { return project; }
				};
				if (name.equals(settings.getProperty("activeConfiguration"))) {
					active = configurations[i];
				}
			}
		}
		
		public IConfiguration getDefaultConfiguration() {
			return active;
		}
		
		public IManagedProject getManagedProject() {
			return this;
		}
		
		public IConfiguration[] getConfigurations() {
			return configurations;
		}
		
		/** The settings in the file's form. */
		@Override
		public String toString() {
			final StringBuilder names = new StringBuilder(), sb = new StringBuilder();
			for (final IConfiguration c : configurations) {
				names.append(' ').append(c.getName());
				final StringBuilder toolIds = new StringBuilder(), options = new StringBuilder();
				for (final ITool tool : c.getToolChain().getTools()) {
					toolIds.append(' ').append(tool.getId());
					for (final IOption option : tool.getOptions()) {
						options.append(c.getName() + '.' + tool.getId() + '.' + option.getId() + " = " + ((Option)option).value + '\n');
					}
				}
				sb.append(c.getName() + ".toolChain = " + c.getToolChain().getId() + '\n');
				sb.append(c.getName() + ".artifactName = " + c.getArtifactName() + '\n');
				sb.append(c.getName() + ".tools =" + toolIds + '\n').append(options);
			}
			return "configurations =" + names + "\nactiveConfiguration = " + (active != null ? active.getName() : "") + '\n' + sb;
		}
	}
	
	private static class Tool implements ITool {
		private final String id;
		private final IOption[] options;
		
		private Tool(String id, String prefix, Properties settings) {
			this.id = id;
			final List<IOption> options = new ArrayList<IOption>();
			for (final String key : settings.stringPropertyNames()) {
				if (key.startsWith(prefix)) {
					options.add(new Option(key.substring(prefix.length()), settings.getProperty(key)));
				}
			}
			this.options = options.toArray(new IOption[options.size()]);
		}
		
		public String getId() {
			return id;
		}
		
		public IOption[] getOptions() {
			return options;
		}
	}
	
	/**
	 * Every option here holds plain text, so getStringValue and setValue accept it for any option
	 * and never throw, whereas in CDT these throw BuildException when the option is not of a
	 * string type.
	 */
	private static class Option implements IOption {
		private final String id;
		private String value;
		
		private Option(String id, String value) {
			this.id = id;
			this.value = value;
		}
		
		public String getId() {
			return id;
		}
		
		public String getStringValue() {
			return value;
		}
		
		public void setValue(String value) {
			this.value = value;
		}
	}
}
