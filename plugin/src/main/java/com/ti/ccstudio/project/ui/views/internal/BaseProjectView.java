package com.ti.ccstudio.project.ui.views.internal;

import com.ti.ccstudio.project.ui.views.internal.widgets.GraphPalette;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.util.Objects;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * The base of views that show the project of the workbench selection. Only a project with build
 * info counts; any other selection counts as no project. Until there is something to show, the
 * view shows its start screen, whose rows of instructions the subclass fills.
 */
public abstract class BaseProjectView extends ViewPart {
	// ---------------------------------------------------------------------------------------------- //
	// Variables
	// ---------------------------------------------------------------------------------------------- //
	
	/* The project the view shows; getContextProject looks it up while it is null. */
	protected IProject contextProject;
	/* The start screen: a column of instruction rows. */
	protected Composite cmpStart;
	
	private final StackLayout stackLayout = new StackLayout();
	private Composite cmpStack;
	private Control content;
	/* The project of the workbench selection. */
	private IProject selectedProject;
	
	private final ISelectionListener selectionListener = (part, selection) -> {
		final IProject project = toProject(part, selection);
		if (!Objects.equals(project, selectedProject)) {
			selectedProject = project;
			clearContext();
			updateView();
		}
	};
	
	/* A build that writes the link info file, or saved build settings, update the view. */
	private final IResourceChangeListener resourceListener = event -> PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
		if (cmpStack != null && !cmpStack.isDisposed()) {
			updateView();
		}
	});
	
	// ---------------------------------------------------------------------------------------------- //
	// Methods
	// ---------------------------------------------------------------------------------------------- //
	
	@Override
	public void createPartControl(Composite parent) {
		cmpStack = new Composite(parent, SWT.NONE);
		cmpStack.setLayout(stackLayout);
		cmpStart = new Composite(cmpStack, SWT.NONE);
		cmpStart.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
		cmpStart.setLayout(new GridLayout());
		content = doCreatePartControl(cmpStack);
		createActions(getViewSite().getActionBars());
		
		final ISelectionService selectionService = getSite().getWorkbenchWindow().getSelectionService();
		selectedProject = toProject(getSite().getPage().getActivePart(), selectionService.getSelection());
		selectionService.addSelectionListener(selectionListener);
		ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceListener, IResourceChangeEvent.POST_CHANGE);
		updateView();
	}
	
	@Override
	public void setFocus() {
		cmpStack.setFocus();
	}
	
	@Override
	public void dispose() {
		getSite().getWorkbenchWindow().getSelectionService().removeSelectionListener(selectionListener);
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceListener);
		super.dispose();
	}
	
	protected IProject getContextProject() {
		if (contextProject == null) {
			contextProject = selectedProject;
		}
		return contextProject;
	}
	
	protected void clearContext() {
		contextProject = null;
	}
	
	protected void updateView() {
		final IProject project = getContextProject();
		doUpdateView(project);
		updateActions();
		final String description = doGetContentDescription(project);
		setContentDescription(description != null ? description : "");
	}
	
	protected void updateActions() {
		doUpdateActions(getContextProject());
	}
	
	/**
	 * Shows the start screen instead of the content, or the content again.
	 */
	protected void showStartupScreen(boolean show) {
		stackLayout.topControl = show ? cmpStart : content;
		cmpStack.layout();
	}
	
	/**
	 * Shows or hides one row of the start screen; a hidden row takes no room.
	 */
	protected void showStartupInstruction(Control instruction, boolean show) {
		instruction.setVisible(show);
		((GridData)instruction.getLayoutData()).exclude = !show;
		cmpStart.layout();
	}
	
	/**
	 * The value of a number such as "0x1f" or "31", or -1 for text that is no number, such as the
	 * "???" of a missing tag.
	 */
	protected static long toLong(String str) {
		try {
			return Long.decode(str.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
	
	/**
	 * The project of an editor's file or of the first selected resource, if it has build info. Any
	 * other selection keeps the project that was selected before.
	 */
	private IProject toProject(IWorkbenchPart part, ISelection selection) {
		final IResource resource;
		if (part instanceof IEditorPart) {
			resource = ((IEditorPart)part).getEditorInput().getAdapter(IFile.class);
		} else if (selection instanceof IStructuredSelection) {
			resource = Adapters.adapt(((IStructuredSelection)selection).getFirstElement(), IResource.class);
		} else {
			return selectedProject;
		}
		final IProject project = resource != null ? resource.getProject() : null;
		return CTIProjectCoreUtils.getActiveBuildConfiguration(project) != null ? project : null;
	}
	
	// ---------------------------------------------------------------------------------------------- //
	// Hooks
	// ---------------------------------------------------------------------------------------------- //
	
	protected abstract String doGetContentDescription(IProject contextProject);
	
	protected abstract void createActions(IActionBars actionBars);
	
	/**
	 * Creates the content control as a direct child of the given parent.
	 */
	protected abstract Control doCreatePartControl(Composite parent);
	
	protected abstract void doUpdateView(IProject contextProject);
	
	protected abstract void doUpdateActions(IProject contextProject);
}
