/*
 * A modal dialog for choosing a link info file, either by typing a path or through a native file
 * chooser that fills the same text field. Each change to the text re-checks the path and enables
 * OK only while it names an existing regular file. OK starts disabled because the field starts
 * empty. okPressed stores the file, and getSelectedLinkInfoFile gives it after the dialog has
 * closed, or null when it was cancelled.
 */
package com.ti.ccstudio.project.ui.views.internal.memalloc;

import com.ti.ccstudio.project.ui.views.internal.ProjectViewsMessages;

import java.io.File;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Chooses an XML link info file; OK is enabled only for an existing file.
 */
public class OpenLinkInfoFileDialog extends Dialog {
	private Text txtFile;
	private File selectedLinkInfoFile;
	
	// ---------------------------------------------------------------------------------------------- //
	// Constructors
	// ---------------------------------------------------------------------------------------------- //
	
	public OpenLinkInfoFileDialog(Shell parentShell) {
		super(parentShell);
	}
	
	// ---------------------------------------------------------------------------------------------- //
	// Methods
	// ---------------------------------------------------------------------------------------------- //
	
	public File getSelectedLinkInfoFile() {
		return selectedLinkInfoFile;
	}
	
	private File getFile() {
		// The text is trimmed, so spaces around a pasted path still match; empty text gives a File
		// for which isFile is false.
		return new File(txtFile.getText().trim());
	}
	
	// ---------------------------------------------------------------------------------------------- //
	// Dialog
	// ---------------------------------------------------------------------------------------------- //
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(ProjectViewsMessages.openLinkInfoFileDialog_title);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite cmp = (Composite)super.createDialogArea(parent);
		// The three columns hold the label, the text field and the Browse button.
		cmp.setLayout(new GridLayout(3, false));
		new Label(cmp, SWT.NONE).setText(ProjectViewsMessages.openLinkInfoFileDialog_lbl_file);
		txtFile = new Text(cmp, SWT.BORDER);
		final GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.widthHint = 400;
		txtFile.setLayoutData(gd);
		// A directory or a missing path disables OK. The listener also runs when the Browse button
		// sets the text.
		txtFile.addModifyListener(e -> getButton(IDialogConstants.OK_ID).setEnabled(getFile().isFile()));
		final Button btnBrowse = new Button(cmp, SWT.PUSH);
		btnBrowse.setText(ProjectViewsMessages.openLinkInfoFileDialog_btn_browse);
		btnBrowse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final FileDialog d = new FileDialog(getShell(), SWT.OPEN);
				// The first filter is the default, so XML files are listed first, with every file
				// as the other choice.
				d.setFilterExtensions(new String[] { "*.xml", "*" });
				// A cancelled chooser gives null, which leaves the typed text unchanged.
				final String path = d.open();
				if (path != null) {
					txtFile.setText(path);
				}
			}
		});
		return cmp;
	}
	
	@Override
	protected Control createContents(Composite parent) {
		final Control contents = super.createContents(parent);
		// Buttons exist only after super.createContents, so they can be disabled only here.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		return contents;
	}
	
	@Override
	protected void okPressed() {
		// The path is read while the text field still exists, before super.okPressed closes the
		// dialog.
		selectedLinkInfoFile = getFile();
		super.okPressed();
	}
}
