package com.ti.ccstudio.project.ui.views.internal;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ProjectViewsImages {
	/**
	 * The descriptor of an icon of this plug-in, for example "icons/elcl16/remove.gif".
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		final ImageRegistry registry = ProjectViewsPlugin.getDefault().getImageRegistry();
		ImageDescriptor descriptor = registry.getDescriptor(path);
		if (descriptor == null) {
			descriptor = AbstractUIPlugin.imageDescriptorFromPlugin(ProjectViewsPlugin.PLUGIN_ID, path);
			registry.put(path, descriptor);
		}
		return descriptor;
	}
	
	/**
	 * The shared image of an icon of this plug-in: the caller does not dispose it.
	 */
	public static Image getImage(String path) {
		getImageDescriptor(path);
		return ProjectViewsPlugin.getDefault().getImageRegistry().get(path);
	}
}
