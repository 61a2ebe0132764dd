/*
 * Plug-in activator: the framework calls start and stop, which set and clear the shared instance
 * that getDefault returns. getDefault therefore gives null outside that span.
 */
package com.ti.ccstudio.project.ui.views.internal;

import org.eclipse.core.runtime.ILog;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class ProjectViewsPlugin extends AbstractUIPlugin {
	/**
	 * ProjectViewsImages loads icons from the bundle with this id.
	 */
	public static final String PLUGIN_ID = "com.ti.ccstudio.project.ui.views";
	
	private static ProjectViewsPlugin plugin;
	
	// ---------------------------------------------------------------------------------------------- //
	// Methods
	// ---------------------------------------------------------------------------------------------- //
	
	public static ProjectViewsPlugin getDefault() {
		return plugin;
	}
	
	/**
	 * Writes the throwable to the IDE's log.
	 */
	public static void log(Throwable t) {
		// String.valueOf turns a null message into the text null.
		ILog.of(ProjectViewsPlugin.class).error(String.valueOf(t.getMessage()), t);
	}
	
	// ---------------------------------------------------------------------------------------------- //
	// AbstractUIPlugin
	// ---------------------------------------------------------------------------------------------- //
	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The instance is published only after the superclass has started.
		plugin = this;
	}
	
	@Override
	public void stop(BundleContext context) throws Exception {
		// The instance is cleared before the superclass stops, so callers stop getting it first.
		plugin = null;
		super.stop(context);
	}
}
