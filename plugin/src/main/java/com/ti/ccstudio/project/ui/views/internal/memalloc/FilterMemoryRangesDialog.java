/*
 * A modal checklist of memory range names. The caller passes every range and the ones now shown,
 * and createDialogArea adds one row per range in allRanges' iteration order, checked when
 * shownRanges holds it. okPressed copies the checked names into memoryRangesToShow before the
 * dialog closes. The result is read with getMemoryRangesToShow after open returns; after Cancel it
 * stays empty. A shown name missing from allRanges gets no row, so it never comes back.
 */
package com.ti.ccstudio.project.ui.views.internal.memalloc;

import com.ti.ccstudio.project.ui.views.internal.ProjectViewsMessages;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Lists every memory range with a check box; the checked ones are shown.
 */
public class FilterMemoryRangesDialog extends Dialog {
	private final Set<String> allRanges;
	private final Set<String> shownRanges;
	/**
	 * A LinkedHashSet keeps the checked names in table order.
	 */
	private final Set<String> memoryRangesToShow = new LinkedHashSet<String>();
	private Table tblRanges;
	
	// ---------------------------------------------------------------------------------------------- //
	// Constructors
	// ---------------------------------------------------------------------------------------------- //
	
	public FilterMemoryRangesDialog(Set<String> allRanges, Set<String> shownRanges, Shell parentShell) {
		super(parentShell);
		this.allRanges = allRanges;
		this.shownRanges = shownRanges;
	}
	
	// ---------------------------------------------------------------------------------------------- //
	// Methods
	// ---------------------------------------------------------------------------------------------- //
	
	/**
	 * The ranges that were checked when OK was pressed.
	 */
	public Set<String> getMemoryRangesToShow() {
		// This is the dialog's own set rather than a copy.
		return memoryRangesToShow;
	}
	
	// ---------------------------------------------------------------------------------------------- //
	// Dialog
	// ---------------------------------------------------------------------------------------------- //
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(ProjectViewsMessages.filterMemoryRangesDialog_title);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		// The superclass's area is a Composite with a GridLayout, which makes the GridData given
		// to the table valid.
		final Composite cmp = (Composite)super.createDialogArea(parent);
		new Label(cmp, SWT.NONE).setText(ProjectViewsMessages.filterMemoryRangesDialog_msg);
		tblRanges = new Table(cmp, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL);
		final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The hints set the table's starting size in pixels; it still fills and grows with the
		// dialog.
		gd.widthHint = 300;
		gd.heightHint = 200;
		tblRanges.setLayoutData(gd);
		for (final String range : allRanges) {
			final TableItem ti = new TableItem(tblRanges, SWT.NONE);
			ti.setText(range);
			ti.setChecked(shownRanges.contains(range));
		}
		return cmp;
	}
	
	@Override
	protected void okPressed() {
		// The rows are read before super.okPressed closes the dialog and disposes them.
		for (final TableItem ti : tblRanges.getItems()) {
			if (ti.getChecked()) {
				memoryRangesToShow.add(ti.getText());
			}
		}
		super.okPressed();
	}
}
