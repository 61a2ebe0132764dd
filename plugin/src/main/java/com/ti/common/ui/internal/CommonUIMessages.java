/*
 * Loads the expand-all and collapse-all labels into these static fields from the message bundle
 * named after this class.
 */
package com.ti.common.ui.internal;

import org.eclipse.osgi.util.NLS;

public class CommonUIMessages extends NLS {
	public static String btnExpandAll_label;
	public static String btnCollapseAll_label;
	
	static {
		NLS.initializeMessages(CommonUIMessages.class.getName(), CommonUIMessages.class);
	}
}
