/*
 * Drives the Memory Allocation view end to end on the UI thread. One-time set-up imports a copy of
 * the example project, builds it so its link info file exists, and adds two bare projects. Each
 * test opens its own view instance and acts through Project Explorer selections, the view's
 * actions, dialogs and start-screen links. It then checks the tree's rows, the start screen or the
 * saved state. The page, the projects and the link info path are static and shared, so a test that
 * changes the example must leave it as the others expect; reset only clears the stored range
 * choice and the selection. Modal dialogs are handled by queuing work on a display timer before
 * the action that opens them, and asynchronous updates are awaited by pumping the event loop.
 */
package com.ti.ccstudio.project.ui.views.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.views.internal.ProjectViewsMessages;
import com.ti.ccstudio.project.ui.views.internal.memalloc.FilterMemoryRangesDialog;
import com.ti.ccstudio.project.ui.views.internal.memalloc.MemoryAllocationView;
import com.ti.ccstudio.project.ui.views.internal.memalloc.OpenLinkInfoFileDialog;
import com.ti.ccstudio.project.ui.views.internal.widgets.BarTree;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.ui.internal.CommonUIMessages;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the Memory Allocation view, through the workbench, on a copy of the example project
 * (example/, named by the system property example.dir) and on its link info file.
 */
public class MemoryAllocationViewTest {
	private static final String VIEW_ID = "com.ti.ccstudio.project.ui.views.MemoryAllocationView";
	/**
	 * Project property in which the view keeps its choice of shown ranges; the tests see "<ALL>",
	 * "<DEFAULT>", a comma-ended name list such as "RAM," or an empty string for none.
	 */
	private static final QualifiedName PROP__SHOW = new QualifiedName("MemoryAllocationView", "SHOW");
	private static final String ORPHANS = ProjectViewsMessages.memoryAllocationView_orphanedGroups;
	/**
	 * Settings in the .buildsettings properties form: one active configuration, Debug, whose tool
	 * chain the view reports as unsupported.
	 */
	private static final String GNU_SETTINGS = "configurations = Debug\nactiveConfiguration = Debug\nDebug.toolChain = org.gnu.toolchain\n";
	
	private static IWorkbenchPage page;
	private static IProject example;
	private static IProject other;
	private static IProject plain;
	/**
	 * The link info file as a plain file in the copy, for views bound to a file rather than to a
	 * project.
	 */
	private static File linkInfoFile;
	
	// ---------------------------------------------------------------------------------------------- //
	// Set-up
	// ---------------------------------------------------------------------------------------------- //
	
	@BeforeClass
	public static void importProjects() throws Exception {
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		final IWorkspace workspace = ResourcesPlugin.getWorkspace();
		final java.nio.file.Path source = java.nio.file.Path.of(System.getProperty("example.dir"));
		final java.nio.file.Path copy = Files.createTempDirectory("example");
		try (Stream<java.nio.file.Path> files = Files.walk(source)) {
			for (final java.nio.file.Path file : (Iterable<java.nio.file.Path>)files::iterator) {
				// The link info file is left out, so the file the views read is the one the build
				// below writes.
				if (!file.endsWith("example_linkInfo.xml")) {
					// Files.walk lists each directory before its contents, and copying a directory
					// creates it empty, so each target folder exists before its files. The first
					// path is the source root, which resolves to the existing temp directory,
					// hence REPLACE_EXISTING.
					Files.copy(file, copy.resolve(source.relativize(file)), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		final IProjectDescription description = workspace.loadProjectDescription(new Path(copy.resolve(".project").toString()));
		example = workspace.getRoot().getProject(description.getName());
		example.create(description, null);
		example.open(null);
		// Until this full build the copy has no Debug/example_linkInfo.xml, which linkInfoFile
		// names.
		example.build(IncrementalProjectBuilder.FULL_BUILD, null);
		linkInfoFile = copy.resolve("Debug/example_linkInfo.xml").toFile();
		// A project whose configuration uses another tool chain.
		other = workspace.getRoot().getProject("other");
		other.create(null);
		other.open(null);
		// Only this settings file gives the project a configuration.
		other.getFile(".buildsettings").create(new ByteArrayInputStream(GNU_SETTINGS.getBytes()), true, null);
		// A project that has build configurations only while a test gives it some.
		plain = workspace.getRoot().getProject("plain");
		plain.create(null);
		plain.open(null);
	}
	
	@Before
	public void reset() throws Exception {
		// With the range choice cleared the example shows its default ranges, and with nothing
		// selected a new unpinned view starts on the select-project instruction.
		example.setPersistentProperty(PROP__SHOW, null);
		select(null);
	}
	
	// ---------------------------------------------------------------------------------------------- //
	// Jobs
	// ---------------------------------------------------------------------------------------------- //
	
	@Test
	public void showsLinkInfoFile() throws Exception {
		// Each test uses its own secondary id, so it gets a separate view instance that no other
		// test has pinned or bound.
		final MemoryAllocationView view = showView("file");
		final boolean[] okEnabled = openLinkInfoFile(view, linkInfoFile);
		assertFalse("OK is enabled for an empty path", okEnabled[0]);
		assertTrue(okEnabled[1]);
		assertEquals("File: " + linkInfoFile.getAbsolutePath(), view.getContentDescription());
		// VECTORS is "never" shown, RAM is no default, .cinit is a display="no" orphan and the
		// overlay's sub-groups have no display attribute.
		assertEquals(orphanRows() + flashRows(), rows(view));
	}
	
	@Test
	public void followsSelectedProject() throws Exception {
		final MemoryAllocationView view = showView("follow");
		select(example);
		assertEquals(orphanRows() + flashRows(), rows(view));
		assertEquals("Link information for example.out", view.getContentDescription());
		// The link info file that a rebuild writes: .text:main takes the new size of main.c.
		example.getFile("main.c").appendContents(new ByteArrayInputStream("/* Changed. */\n".getBytes()), true, false, null);
		example.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		// flashRows is evaluated again on each poll, so the expectation uses main.c's new length
		// and only matches once the view has reloaded after the build.
		waitFor(() -> rows(view).equals(orphanRows() + flashRows()));
	}
	
	@Test
	public void startScreenLeadsToBuild() throws Exception {
		final MemoryAllocationView view = showView("start");
		// Nothing is selected after reset, so the start screen asks for a project.
		assertInstruction(view, "cmpStart_selectProject");
		select(other);
		assertInstruction(view, "cmpStart_unsupportedToolChain");
		// The example without its link info option and file.
		final ITool linker = CTIProjectCoreUtils.getLinkerTool(CTIProjectCoreUtils.getActiveBuildConfiguration(example).getToolChain());
		CTIProjectCoreUtils.setBuildOption(linker, ProjectCoreUtils.getXMLLinkInfoOption(linker), "");
		// Writes the emptied option to .buildsettings, so the view sees a project with no link
		// info path.
		CTIProjectCoreUtils.saveBuildInfo(example);
		example.getFile("Debug/example_linkInfo.xml").delete(true, null);
		select(example);
		assertInstruction(view, "cmpStart_setLinkInfoPath");
		clickLink(view, "cmpStart_setLinkInfoPath");
		// Read straight from disk, so the check sees what was written, in key = value form with
		// the value in quotes.
		final String settings = Files.readString(example.getFile(".buildsettings").getLocation().toFile().toPath());
		assertTrue(settings, settings.contains(".XML_LINK_INFO = \"example_linkInfo.xml\"\n"));
		// The build instruction appears asynchronously after the link is clicked.
		waitFor(() -> instruction(view, "cmpStart_buildProject").getVisible());
		assertInstruction(view, "cmpStart_buildProject");
		// This click builds the project, which writes the link info file again and leaves the
		// example built with its option set.
		clickLink(view, "cmpStart_buildProject");
		waitFor(() -> rows(view).equals(orphanRows() + flashRows()));
	}
	
	@Test
	public void choosesRangesAndKeepsThemOnTheProject() throws Exception {
		// Selecting before the view opens binds the view to the example from the start.
		select(example);
		final MemoryAllocationView view = showView("ranges");
		run(view, ProjectViewsMessages.memoryAllocationView_action_showAll);
		assertEquals(Arrays.asList(ORPHANS, "FLASH", "RAM"), topRows(view));
		assertEquals("<ALL>", example.getPersistentProperty(PROP__SHOW));
		run(view, ProjectViewsMessages.memoryAllocationView_action_showDefault);
		assertEquals(Arrays.asList(ORPHANS, "FLASH"), topRows(view));
		assertEquals("<DEFAULT>", example.getPersistentProperty(PROP__SHOW));
		// The filter, with FLASH checked and RAM not, turned round.
		onDialog(FilterMemoryRangesDialog.class, shell -> {
			for (final TableItem item : find(shell, Table.class).getItems()) {
				item.setChecked(!item.getChecked());
			}
			click(button(shell, IDialogConstants.OK_ID));
		});
		run(view, ProjectViewsMessages.memoryAllocationView_action_showFilters);
		assertEquals(Arrays.asList(ORPHANS, "RAM"), topRows(view));
		assertEquals("RAM,", example.getPersistentProperty(PROP__SHOW));
		// Remove, on a top-level row.
		final Tree tree = tree(view);
		// Row 0 is the orphaned groups and row 1 is RAM. setSelection sends no selection event, so
		// one is sent here for the view to enable Remove.
		tree.setSelection(tree.getItem(1));
		tree.notifyListeners(SWT.Selection, new Event());
		assertTrue(action(view, ProjectViewsMessages.memoryAllocationView_action_remove).isEnabled());
		run(view, ProjectViewsMessages.memoryAllocationView_action_remove);
		assertEquals(Arrays.asList(ORPHANS), topRows(view));
		assertEquals("", example.getPersistentProperty(PROP__SHOW));
		// Selecting another project and back makes the view read the stored choice again.
		select(other);
		select(example);
		assertEquals(Arrays.asList(ORPHANS), topRows(view));
		// A stored list is read without blanks and empty names.
		example.setPersistentProperty(PROP__SHOW, " RAM,, FLASH ,");
		select(other);
		select(example);
		// FLASH still comes before RAM although the list names RAM first, so row order does not
		// follow the stored order.
		assertEquals(Arrays.asList(ORPHANS, "FLASH", "RAM"), topRows(view));
	}
	
	@Test
	public void pinKeepsProjectAndSavedStateRestoresInput() throws Exception {
		select(example);
		final MemoryAllocationView view = showView("pin");
		// run flips the check state first, so this pins the view to the example's active
		// configuration.
		run(view, ProjectViewsMessages.pinViewAction_label);
		select(other);
		assertEquals(orphanRows() + flashRows(), rows(view));
		assertEquals(NLS.bind(ProjectViewsMessages.pinViewAction_label_pinnedTo, "example [Debug]"), action(view, ProjectViewsMessages.pinViewAction_label).getToolTipText());
		XMLMemento memento = restore(view);
		assertEquals("example", memento.getString("PROJECT_NAME"));
		assertEquals("Debug", memento.getString("CONFIG_NAME"));
		
		final MemoryAllocationView fileView = showView("pinFile");
		openLinkInfoFile(fileView, linkInfoFile);
		memento = restore(fileView);
		assertEquals(linkInfoFile.getAbsolutePath(), memento.getString("FILE_PATH"));
		
		// Unpinned, the view follows a project that has lost its build configurations meanwhile.
		final IFile settings = plain.getFile(".buildsettings");
		// plain gets a configuration only for this part, so its view can be pinned.
		settings.create(new ByteArrayInputStream(GNU_SETTINGS.getBytes()), true, null);
		select(plain);
		final MemoryAllocationView plainView = showView("pinPlain");
		run(plainView, ProjectViewsMessages.pinViewAction_label);
		// With the settings file gone, ManagedBuildManager.getBuildInfo finds a changed stamp and
		// no file, and gives null for plain.
		settings.delete(true, null);
		run(plainView, ProjectViewsMessages.pinViewAction_label);
		assertFalse(action(plainView, ProjectViewsMessages.pinViewAction_label).isEnabled());
		assertInstruction(plainView, "cmpStart_unsupportedToolChain");
	}
	
	@Test
	public void newViewOpensNumberedView() throws Exception {
		run(showView("new"), ProjectViewsMessages.newViewAction_label);
		// The new view takes secondary id "1", and that number also appears in its title.
		final IViewReference reference = page.findViewReference(VIEW_ID, "1");
		assertNotNull(reference);
		assertEquals("Memory Allocation <1>", reference.getTitle());
		// Hidden so the extra view does not stay on the page for other tests.
		page.hideView(reference);
	}
	
	@Test
	public void doubleClickOpensSource() throws Exception {
		select(example);
		final MemoryAllocationView view = showView("source");
		final Event event = new Event();
		// Under the default ranges, row 1 is FLASH, then .text, then its first entry.
		event.item = tree(view).getItem(1).getItem(0).getItem(0);
		assertEquals("main.obj (.text:main)", ((TreeItem)event.item).getText());
		// A DefaultSelection event with the item set is what a double-click sends.
		tree(view).notifyListeners(SWT.DefaultSelection, event);
		final ITextEditor editor = (ITextEditor)page.getActiveEditor();
		assertEquals(example.getFile("main.c"), editor.getEditorInput().getAdapter(IFile.class));
		assertEquals("main", ((ITextSelection)editor.getSelectionProvider().getSelection()).getText());
		// Closed without saving, so later tests start with no editor.
		page.closeAllEditors(false);
	}
	
	@Test
	public void expandsAndCollapsesAll() throws Exception {
		select(example);
		final MemoryAllocationView view = showView("expand");
		run(view, CommonUIMessages.btnExpandAll_label);
		// Five rows have children: the orphaned groups, the outer .stack, FLASH, .text and
		// UNION_1; leaves cannot expand.
		assertEquals(5, countExpanded(tree(view).getItems()));
		run(view, CommonUIMessages.btnCollapseAll_label);
		assertEquals(0, countExpanded(tree(view).getItems()));
	}
	
	// ---------------------------------------------------------------------------------------------- //
	// Rules
	// ---------------------------------------------------------------------------------------------- //
	
	@Test
	public void showsWhatABrokenFileHolds() throws Exception {
		final MemoryAllocationView view = showView("broken");
		// A C source is not link info, so the view shows no rows.
		openLinkInfoFile(view, example.getFile("main.c").getLocation().toFile());
		assertEquals("", rows(view));
		// A file cut off inside a section, as while the linker still writes it.
		final File cut = File.createTempFile("linkInfo", ".xml");
		Files.writeString(cut.toPath(), "<link_info><input_file_list><input_file>");
		openLinkInfoFile(view, cut);
		final File file = File.createTempFile("linkInfo", ".xml");
		Files.writeString(file.toPath(), "<link_info><placement_map><memory_area><name>RAM</name><length>0x100</length></memory_area></placement_map></link_info>");
		openLinkInfoFile(view, file);
		// A memory area with a length but nothing placed in it gives a RAM row with an empty
		// figures column.
		assertEquals("RAM | \n", rows(view));
	}
	
	// ---------------------------------------------------------------------------------------------- //
	// Helpers
	// ---------------------------------------------------------------------------------------------- //
	
	private static String orphanRows() {
		// Expected orphaned-group rows in rows() form: the group row, its .stack row and a nested
		// .stack row.
		return ORPHANS + " | \n  .stack | 512 bytes\n    .stack | 512 bytes\n";
	}
	
	private static String flashRows() {
		// The expected size of .text:main is main.c's length in bytes, read at each call so it
		// follows the comment that followsSelectedProject appends.
		final long mainSize = example.getFile("main.c").getLocation().toFile().length();
		// FLASH's 640 used bytes are .text's 512 plus UNION_1's 128, the larger of its two
		// overlays at 128 and 96 bytes.
		return "FLASH | 640 of 32,768 bytes\n"
			+ "  .text | 512 bytes\n"
			+ "    main.obj (.text:main) | " + mainSize + " bytes\n"
			+ "    main.obj (.text:blink) | 64 bytes\n"
			+ "    libc.a<memcpy.obj> (.text) | 36 bytes\n"
			+ "  UNION_1 | 128 bytes\n"
			+ "    .ovly_a | 128 bytes\n"
			+ "    .ovly_b | 96 bytes\n";
	}
	
	private static MemoryAllocationView showView(String secondaryId) throws Exception {
		final MemoryAllocationView view = (MemoryAllocationView)page.showView(VIEW_ID, secondaryId, IWorkbenchPage.VIEW_ACTIVATE);
		// Lets the view finish the UI work it queued while opening, before the test inspects it.
		dispatch();
		return view;
	}
	
	/** Selects the element, or nothing, in the Project Explorer. */
	private static void select(Object element) throws Exception {
		// Showing the Project Explorer also activates it, and unpinned views follow what is
		// selected there.
		final ISetSelectionTarget explorer = (ISetSelectionTarget)page.showView(IPageLayout.ID_PROJECT_EXPLORER);
		explorer.selectReveal(element != null ? new StructuredSelection(element) : StructuredSelection.EMPTY);
		dispatch();
	}
	
	/** Binds the view to the file through its dialog; gives whether OK was enabled before and after the path was typed. */
	private static boolean[] openLinkInfoFile(MemoryAllocationView view, File file) {
		final boolean[] okEnabled = new boolean[2];
		// The work waits on a timer because the action below opens the dialog modally and only
		// returns once it has closed.
		onDialog(OpenLinkInfoFileDialog.class, shell -> {
			final Button ok = button(shell, IDialogConstants.OK_ID);
			okEnabled[0] = ok.isEnabled();
			// setText fires the Text's modify listeners, which is where OK gets enabled.
			find(shell, Text.class).setText(file.getPath());
			okEnabled[1] = ok.isEnabled();
			click(ok);
		});
		run(view, ProjectViewsMessages.memoryAllocationView_action_bindToLinkInfoFile);
		return okEnabled;
	}
	
	/** The view's saved state, saved again by a new view that was initialised with it. */
	private static XMLMemento restore(MemoryAllocationView view) throws Exception {
		final XMLMemento saved = XMLMemento.createWriteRoot("view");
		view.saveState(saved);
		final MemoryAllocationView restored = new MemoryAllocationView();
		// The new view shares the shown view's site but creates no controls, so what it saves next
		// is only what init took from the memento.
		restored.init(view.getViewSite(), saved);
		final XMLMemento memento = XMLMemento.createWriteRoot("view");
		restored.saveState(memento);
		return memento;
	}
	
	private static IAction action(MemoryAllocationView view, String text) {
		final IActionBars actionBars = view.getViewSite().getActionBars();
		final List<IContributionItem> items = new ArrayList<IContributionItem>(Arrays.asList(actionBars.getToolBarManager().getItems()));
		items.addAll(Arrays.asList(actionBars.getMenuManager().getItems()));
		// The "menu.show" submenu must exist, or the cast and getItems fail before any search.
		items.addAll(Arrays.asList(((IMenuManager)actionBars.getMenuManager().find("menu.show")).getItems()));
		for (final IContributionItem item : items) {
			if (item instanceof ActionContributionItem && text.equals(((ActionContributionItem)item).getAction().getText())) {
				return ((ActionContributionItem)item).getAction();
			}
		}
		throw new AssertionError("No action " + text);
	}
	
	/** Runs the action as its button or menu item does. */
	private static void run(MemoryAllocationView view, String text) {
		final IAction action = action(view, text);
		// A check-box button or menu item flips the check state before running the action, and a
		// direct run call does not, so the flip is done here.
		if (action.getStyle() == IAction.AS_CHECK_BOX) {
			action.setChecked(!action.isChecked());
		}
		action.run();
		dispatch();
	}
	
	/** Does the work on the dialog of the given type once it is open. */
	private static void onDialog(Class<?> type, Consumer<Shell> work) {
		final Display display = Display.getCurrent();
		// The timer fires inside the modal dialog's own event loop. A JFace window keeps itself in
		// its shell's data, which is how the dialog is recognised.
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				for (final Shell shell : display.getShells()) {
					if (type.isInstance(shell.getData())) {
						work.accept(shell);
						return;
					}
				}
				// The dialog is not open yet, so this tries again in 100 ms and keeps re-arming
				// until a matching shell appears.
				display.timerExec(100, this);
			}
		});
	}
	
	private static <T extends Control> T find(Composite parent, Class<T> type) {
		// Searches depth-first in child order, testing each child before its own children; the
		// first match wins, and null means none.
		for (final Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			final T found = child instanceof Composite ? find((Composite)child, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
	
	private static Button button(Composite parent, int id) {
		for (final Control child : parent.getChildren()) {
			// A JFace dialog stores each button's id as an Integer in the button's data, so OK is
			// found by IDialogConstants.OK_ID.
			if (child instanceof Button && Integer.valueOf(id).equals(child.getData())) {
				return (Button)child;
			}
			final Button found = child instanceof Composite ? button((Composite)child, id) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
	
	private static void click(Control control) {
		// Sends a bare Selection event to the listeners, as a click would, with no real mouse
		// input.
		control.notifyListeners(SWT.Selection, new Event());
	}
	
	/** A private field of the view: its tree or one of its start instructions. */
	private static Object field(MemoryAllocationView view, String name) {
		try {
			// If a field of the view is renamed, this throws AssertionError, so the names used
			// here must match the view's private fields.
			final Field field = MemoryAllocationView.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(view);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
	
	private static Control instruction(MemoryAllocationView view, String name) {
		return (Control)field(view, name);
	}
	
	/** The start screen shows this instruction alone. */
	private static void assertInstruction(MemoryAllocationView view, String name) {
		// The tree must be hidden and only the named one of the four instructions visible. Each
		// instruction is its own assert message, so a failure names it.
		assertFalse(tree(view).getVisible());
		for (final String instruction : new String[] { "cmpStart_selectProject", "cmpStart_unsupportedToolChain", "cmpStart_setLinkInfoPath", "cmpStart_buildProject" }) {
			assertEquals(instruction, instruction.equals(name), instruction(view, instruction).getVisible());
		}
	}
	
	private static void clickLink(MemoryAllocationView view, String instruction) {
		click(find((Composite)instruction(view, instruction), Link.class));
		dispatch();
	}
	
	private static Tree tree(MemoryAllocationView view) {
		return ((BarTree)field(view, "tree")).getTree();
	}
	
	/** Each row as "name | figures", indented by its depth. */
	private static String rows(MemoryAllocationView view) {
		final StringBuilder sb = new StringBuilder();
		appendRows(tree(view).getItems(), "", sb);
		return sb.toString();
	}
	
	private static void appendRows(TreeItem[] items, String indent, StringBuilder sb) {
		for (final TreeItem item : items) {
			// Column 0 gives the name and column 2 the figures, indented by two spaces per depth:
			// FLASH gives "FLASH | 640 of 32,768 bytes" and its child "  .text | 512 bytes".
			sb.append(indent + item.getText(0) + " | " + item.getText(2) + '\n');
			appendRows(item.getItems(), indent + "  ", sb);
		}
	}
	
	private static List<String> topRows(MemoryAllocationView view) {
		final List<String> rows = new ArrayList<String>();
		for (final TreeItem item : tree(view).getItems()) {
			rows.add(item.getText());
		}
		return rows;
	}
	
	private static int countExpanded(TreeItem[] items) {
		int n = 0;
		for (final TreeItem item : items) {
			// Counts expanded rows at every depth, including rows under a collapsed parent.
			n += (item.getExpanded() ? 1 : 0) + countExpanded(item.getItems());
		}
		return n;
	}
	
	private static void dispatch() {
		// readAndDispatch returns false once no event is queued; it does not wait for background
		// work, which is what waitFor is for.
		while (Display.getCurrent().readAndDispatch()) {
			// Until no event is left.
		}
	}
	
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("Timed out", System.currentTimeMillis() < end);
			// Fails after 30 seconds. It sleeps 20 ms only when no event was waiting, so queued UI
			// updates are handled at once.
			if (!Display.getCurrent().readAndDispatch()) {
				Thread.sleep(20);
			}
		}
	}
}
