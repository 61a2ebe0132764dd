/*
 * Builds an empty, 8-pixel-high label that spans a whole row as vertical spacing.
 */
package com.ti.common.ui.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class CommonUIUtil {
	/**
	 * A blank row that spans all columns of the parent's GridLayout.
	 */
	public static Control createSpace(Composite parent) {
		final Label space = new Label(parent, SWT.NONE);
		// The parent must already use a GridLayout, or this cast throws ClassCastException;
		// spanning numColumns makes the spacer fill the row.
		final GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, ((GridLayout)parent.getLayout()).numColumns, 1);
		gd.heightHint = 8;
		space.setLayoutData(gd);
		return space;
	}
}
