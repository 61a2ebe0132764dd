/*
 * Holds the views' user-visible strings as static fields that NLS fills once, when the class is
 * first initialised. Each field's name is the key looked up in the properties bundle that shares
 * this class's name and package. Texts with placeholders are filled in by NLS.bind where they are
 * used.
 */
package com.ti.ccstudio.project.ui.views.internal;

import org.eclipse.osgi.util.NLS;

public class ProjectViewsMessages extends NLS {
	public static String baseProjectView_lbl_bytes;
	/**
	 * BarTree binds this with the formatted size as {0} and the units as {1}.
	 */
	public static String barTree_lbl_size;
	/**
	 * BarTree binds this with used as {0}, total as {1} and the units as {2}.
	 */
	public static String barTree_lbl_usedOfTotal;
	public static String filterMemoryRangesDialog_msg;
	public static String filterMemoryRangesDialog_title;
	public static String memoryAllocationView_action_bindToLinkInfoFile;
	public static String memoryAllocationView_action_remove;
	public static String memoryAllocationView_action_showAll;
	public static String memoryAllocationView_action_showDefault;
	public static String memoryAllocationView_action_showFilters;
	public static String memoryAllocationView_description;
	public static String memoryAllocationView_menu_show;
	public static String memoryAllocationView_msg_buildProject1;
	public static String memoryAllocationView_msg_buildProject2;
	public static String memoryAllocationView_msg_selectProject;
	public static String memoryAllocationView_msg_setLinkInfoPath1;
	public static String memoryAllocationView_msg_setLinkInfoPath2;
	public static String memoryAllocationView_msg_unsupportedToolChain;
	public static String memoryAllocationView_orphanedGroups;
	public static String newViewAction_label;
	public static String openLinkInfoFileDialog_btn_browse;
	public static String openLinkInfoFileDialog_lbl_file;
	public static String openLinkInfoFileDialog_title;
	public static String pinViewAction_label;
	public static String pinViewAction_label_pinnedTo;
	public static String pinViewAction_label_pinTo;
	
	static {
		// The class name is the bundle's base name, so the properties file must sit beside this
		// class under the same name.
		NLS.initializeMessages(ProjectViewsMessages.class.getName(), ProjectViewsMessages.class);
	}
}
