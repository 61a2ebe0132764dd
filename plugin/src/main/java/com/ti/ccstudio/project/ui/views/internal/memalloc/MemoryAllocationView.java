/*
 * Shows how a linker placed code and data in memory, as a tree of memory areas, their logical
 * groups and the object components inside them, each row with a size bar. The data comes from an
 * XML link information file. A SAX parse fills four section handlers with records keyed by id, and
 * updateTree resolves their id references lazily through those indexes to build the tree. The
 * input type decides where the file comes from: the active project's configured link-info path, a
 * pinned project and build configuration, or a file the user chose; the input type survives
 * restarts through the view memento. The memory areas to show are persisted per project and edited
 * through the Show menu, the filter dialog and the Remove action. Double-clicking a component
 * opens the source file its object was compiled from.
 */
package com.ti.ccstudio.project.ui.views.internal.memalloc;

import com.ti.ccstudio.project.core.internal.build.temp.BuildDescriptionManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.views.internal.BaseProjectView;
import com.ti.ccstudio.project.ui.views.internal.ProjectViewsImages;
import com.ti.ccstudio.project.ui.views.internal.ProjectViewsMessages;
import com.ti.ccstudio.project.ui.views.internal.ProjectViewsPlugin;
import com.ti.ccstudio.project.ui.views.internal.widgets.BarTree;
import com.ti.ccstudio.project.ui.views.internal.widgets.GraphPalette;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.ui.internal.CommonUIMessages;
import com.ti.common.ui.util.CommonUIUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.model.CoreModelUtil;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.managedbuilder.buildmodel.IBuildDescription;
import org.eclipse.cdt.managedbuilder.buildmodel.IBuildResource;
import org.eclipse.cdt.managedbuilder.buildmodel.IBuildStep;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MemoryAllocationView extends BaseProjectView {
	// The input types.
	private enum InputType {
		/**
		 * ACTIVE_CONTEXT follows the base view's selected project, BUILD_CONFIGURATION pins one
		 * project and configuration, and LINK_INFO_FILE reads a file chosen by the user.
		 */
		ACTIVE_CONTEXT,
		BUILD_CONFIGURATION,
		LINK_INFO_FILE;
		
		// ------------------------------------------------------------------------------------------ //
		// Methods
		// ------------------------------------------------------------------------------------------ //
		
		public static InputType fromString(String str) {
			// Null, blank or unknown names all fall back to ACTIVE_CONTEXT, so an unreadable
			// memento value yields the default input. Matching ignores case and surrounding space,
			// e.g. " link_info_file " gives LINK_INFO_FILE.
			if (str == null || (str = str.trim()).length() == 0) {
				return ACTIVE_CONTEXT;
			}
			try {
				return valueOf(str.toUpperCase(Locale.ENGLISH));
			} catch (IllegalArgumentException e) {
				return ACTIVE_CONTEXT;
			}
		}
	}
	
	// ---------------------------------------------------------------------------------------------- //
	// Data Structures
	// ---------------------------------------------------------------------------------------------- //
	
	private static class InputFile {
		/**
		 * One input_file record of the link information. name, file and path hold the text of the
		 * matching child elements, and kind tells an archive member from a plain object file.
		 */
		public final String name;
		public final String file;
		public final String path;
		public final Kind kind;
		
		// ------------------------------------------------------------------------------------------ //
		// Constructors
		// ------------------------------------------------------------------------------------------ //
		
		public InputFile(String name, String file, String path, Kind kind) {
			this.name = name;
			this.file = file;
			this.path = path;
			this.kind = kind;
		}
		
		// ------------------------------------------------------------------------------------------ //
		// Methods
		// ------------------------------------------------------------------------------------------ //
		
		public String getLabel() {
			// Archive members are shown as archive<member>, e.g. file lib.a with name x.o gives
			// "lib.a<x.o>"; other inputs show their name alone.
			if (kind == Kind.ARCHIVE) {
				return MessageFormat.format("{0}<{1}>", file, name);
			} else {
				return name;
			}
		}
		
		public IPath getObjectFile() {
			// Only plain object files resolve to a path, made by appending the file name to the
			// directory, e.g. path src and file main.obj give src/main.obj. Archive members return
			// null, so they get no source link.
			if (kind == Kind.OBJECT) {
				return Path.fromOSString(path).append(file);
			}
			return null;
		}
		
		// ------------------------------------------------------------------------------------------ //
		// Sub-types
		// ------------------------------------------------------------------------------------------ //
		
		public enum Kind {
			ARCHIVE,
			OBJECT;
			
			public static Kind fromString(String str) {
				// Case is ignored, so "archive" gives ARCHIVE. Any failure, including a null
				// string throwing from toUpperCase, yields OBJECT.
				try {
					return valueOf(str.toUpperCase(Locale.ENGLISH));
				} catch (Exception e) {
					return OBJECT;
				}
			}
		}
	}
	
	private static class ObjectComponent {
		/**
		 * refInputFile is the id of an input_file record, or null for the placeholders that
		 * flattenGroups makes for overlay members.
		 */
		public final String name;
		public final long size;
		public final String refInputFile;
		
		// ------------------------------------------------------------------------------------------ //
		// Constructors
		// ------------------------------------------------------------------------------------------ //
		
		public ObjectComponent(String name, long size, String refInputFile) {
			this.name = name;
			this.size = size;
			this.refInputFile = refInputFile;
		}
		
		// ------------------------------------------------------------------------------------------ //
		// Methods
		// ------------------------------------------------------------------------------------------ //
		
		public String getLabel(Map<String, InputFile> inputFileIndex) {
			// The input file is looked up by id. When it is missing the bare component name is
			// used; otherwise the input label is followed by the name in parentheses, e.g.
			// "main.obj (.text:main)".
			InputFile inf = inputFileIndex.get(refInputFile);
			if (inf == null) {
				return name;
			} else {
				return MessageFormat.format("{0} ({1})", inf.getLabel(), name);
			}
		}
		
		public IPath getObjectFile(Map<String, InputFile> inputFileIndex) {
			// Yields a path only when the referenced input is a plain object file, which is what
			// resolveToSourceFile needs to find the compiling step.
			InputFile inf = inputFileIndex.get(refInputFile);
			if (inf == null) {
				return null;
			} else {
				return inf.getObjectFile();
			}
		}
	}
	
	private static class LogicalGroup {
		/**
		 * A logical_group or overlay record. refObjectComponents and refLogicalGroups keep the raw
		 * idref strings in document order and are resolved only on demand.
		 */
		public final String name;
		public final long size;
		public final String colour;
		public final String display;
		public final List<String> refObjectComponents;
		public final List<String> refLogicalGroups;
		public final boolean isOverlay;
		
		/**
		 * Resolved lists, built on first use and then cached. flattenGroups replaces the contents
		 * of an overlay with placeholder components.
		 */
		private List<ObjectComponent> contents;
		private List<LogicalGroup> subGroups;
		
		// ------------------------------------------------------------------------------------------ //
		// Constructors
		// ------------------------------------------------------------------------------------------ //
		
		public LogicalGroup(String name, long size, String colour, String display, List<String> refObjectComponents, List<String> refLogicalGroups, boolean isOverlay) {
			this.name = name;
			this.size = size;
			this.colour = colour;
			// A group without a display attribute counts as "no", which keeps it out of the
			// orphaned-groups section of updateTree.
			this.display = display != null ? display : "no";
			this.refObjectComponents = refObjectComponents;
			this.refLogicalGroups = refLogicalGroups;
			this.isOverlay = isOverlay;
		}
		
		// ------------------------------------------------------------------------------------------ //
		// Methods
		// ------------------------------------------------------------------------------------------ //
		
		public List<ObjectComponent> getContents(Map<String, ObjectComponent> objectComponentIndex) {
			// Resolves the component ids once through the given index, drops ids with no record,
			// and caches the result, so later calls ignore the index argument.
			if (contents == null) {
				contents = new LinkedList<ObjectComponent>();
				for (String refObjectComponent : refObjectComponents) {
					final ObjectComponent oc = objectComponentIndex.get(refObjectComponent);
					if (oc != null) {
						contents.add(oc);
					}
				}
			}
			return contents;
		}
		
		public List<LogicalGroup> getSubGroups(Map<String, LogicalGroup> logicalGroupIndex) {
			// Same lazy resolution as getContents, applied to the sub-group ids; the cached list
			// is what flattenGroups walks.
			if (subGroups == null) {
				subGroups = new LinkedList<LogicalGroup>();
				for (String refLogicalGroup : refLogicalGroups) {
					final LogicalGroup lg = logicalGroupIndex.get(refLogicalGroup);
					if (lg != null) {
						subGroups.add(lg);
					}
				}
			}
			return subGroups;
		}

		public static List<LogicalGroup> flattenGroups(Collection<LogicalGroup> groups, Map<String, LogicalGroup> logicalGroupIndex) {
			// Replaces nested groups by their leaves, depth first and in order, so every group row
			// sits directly under its top-level row. A group without sub-groups is kept as is. An
			// ordinary group with sub-groups is replaced by its flattened sub-groups. An overlay
			// stays one row whose contents become one placeholder component per sub-group,
			// carrying that sub-group's name and size. Example: A holds B and overlay C, and C
			// holds D and E; the result is B and C, and C lists D and E as components.
			final List<LogicalGroup> flattenedGroups = new LinkedList<LogicalGroup>();
			for (final LogicalGroup group : groups) {
				final List<LogicalGroup> subGroups = group.getSubGroups(logicalGroupIndex);
				if (subGroups.isEmpty()) {
					flattenedGroups.add(group);
				} else {
					if (group.isOverlay) {
						// Overwrites any cached contents. The placeholders carry no input file id,
						// so their label is the sub-group name.
						group.contents = new LinkedList<ObjectComponent>();
						for (final LogicalGroup subGroup : subGroups) {
							group.contents.add(new ObjectComponent(subGroup.name, subGroup.size, null));
						}
						flattenedGroups.add(group);
					} else {
						flattenedGroups.addAll(flattenGroups(subGroups, logicalGroupIndex));
					}
				}
			}
			return flattenedGroups;
		}
	}
	
	private static class MemoryArea {
		/**
		 * A memory_area of the placement map. length is its capacity, usedSpace the bytes placed
		 * in it, and refLogicalGroups the ids of its top-level groups.
		 */
		public final String name;
		public final long length;
		public final long usedSpace;
		public final String colour;
		public final String display;
		public final List<String> refLogicalGroups;
		
		private List<LogicalGroup> contents;
		
		// ------------------------------------------------------------------------------------------ //
		// Constructors
		// ------------------------------------------------------------------------------------------ //
		
		public MemoryArea(String name, long length, long usedSpace, String colour, String display, List<String> refLogicalGroups) {
			this.name = name;
			this.length = length;
			this.usedSpace = usedSpace;
			this.colour = colour;
			// A memory area without a display attribute counts as "yes", so it belongs to the
			// default set of ranges shown.
			this.display = display != null ? display : "yes";
			this.refLogicalGroups = refLogicalGroups;
		}
		
		// ------------------------------------------------------------------------------------------ //
		// Methods
		// ------------------------------------------------------------------------------------------ //
		
		public List<LogicalGroup> getContents(Map<String, LogicalGroup> logicalGroupIndex) {
			// Resolves the group ids once and drops unknown ones. It then flattens nested groups
			// so each returned group maps to one tree row. The result is cached.
			if (contents == null) {
				contents = new LinkedList<LogicalGroup>();
				for (String refLogicalGroup : refLogicalGroups) {
					final LogicalGroup lg = logicalGroupIndex.get(refLogicalGroup);
					if (lg != null) {
						contents.add(lg);
					}
				}
				contents = LogicalGroup.flattenGroups(contents, logicalGroupIndex);
			}
			return contents;
		}
	}
	
	/**
	 * Top-level SAX handler. It buffers the title text itself and hands each of the four list
	 * sections to its own handler; after the parse, that handler's index or list holds the parsed
	 * records.
	 */
	private class MainContentHandler extends DefaultHandler {
		public String title;
		public final CH_InputFileList chInputFileList = new CH_InputFileList();
		public final CH_ObjectComponentList chObjectComponentList = new CH_ObjectComponentList();
		public final CH_LogicalGroupList chLogicalGroupList = new CH_LogicalGroupList();
		public final CH_PlacementMap  chPlacementMap = new CH_PlacementMap();
		/**
		 * ctx_tag names the open section and ctx_delegate is its handler. ctx_buffer collects
		 * title text while a title element is open.
		 */
		private String ctx_tag;
		private StringBuilder ctx_buffer;
		private ContentHandler ctx_delegate;
		
		// ------------------------------------------------------------------------------------------ //
		// Methods
		// ------------------------------------------------------------------------------------------ //
		
		public void reset() {
			// Clears all parsed records and the parse state. doUpdateView calls this before each
			// parse and when no file is available, so records from a previous file are not shown.
			title = null;
			chInputFileList.index.clear();
			chObjectComponentList.index.clear();
			chLogicalGroupList.index.clear();
			chPlacementMap.list.clear();
			ctx_tag = null;
			ctx_buffer = null;
			ctx_delegate = null;
		}
		
		// ------------------------------------------------------------------------------------------ //
		// DefaultHandler
		// ------------------------------------------------------------------------------------------ //
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Inside a section every start tag, nested ones included, goes to that section's
			// handler. The section's own start tag is not forwarded, so handlers only see the
			// records inside it.
			if (ctx_delegate != null) {
				ctx_delegate.startElement(uri, localName, qName, attributes);
				return;
			}
			if ("title".equals(qName)) {
				ctx_buffer = new StringBuilder();
			} else if ("input_file_list".equals(qName)) {
				ctx_tag = qName;
				ctx_delegate = chInputFileList;
			} else if ("object_component_list".equals(qName)) {
				ctx_tag = qName;
				ctx_delegate = chObjectComponentList;
			} else if ("logical_group_list".equals(qName)) {
				ctx_tag = qName;
				ctx_delegate = chLogicalGroupList;
			} else if ("placement_map".equals(qName)) {
				ctx_tag = qName;
				ctx_delegate = chPlacementMap;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// The section's end tag is checked first and ends delegation without being passed on.
			// Any other end tag inside a section goes to the handler.
			if (qName.equals(ctx_tag)) {
				ctx_tag = null;
				ctx_delegate = null;
				return;
			}
			if (ctx_delegate != null) {
				ctx_delegate.endElement(uri, localName, qName);
				return;
			}
			// title is set only here, so it stays null for a file without a title element.
			if ("title".equals(qName)) {
				title = ctx_buffer.toString();
				ctx_buffer = null;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// Text goes to the title buffer while a title is open, and also to the active section
			// handler, which decides itself which element it belongs to.
			if (ctx_buffer != null) {
				ctx_buffer.append(ch, start, length);
			}
			if (ctx_delegate != null) {
				ctx_delegate.characters(ch, start, length);
			}
		}
	}
	
	/**
	 * Builds the input file index, keyed by the id attribute of each input_file, with name, file,
	 * path and kind taken from the child elements' text.
	 */
	private class CH_InputFileList extends TextBufferingHandler {
		public final Map<String, InputFile> index;
		private String ctx_id;
		
		// ------------------------------------------------------------------------------------------ //
		// Constructors
		// ------------------------------------------------------------------------------------------ //
		
		private CH_InputFileList() {
			index = new HashMap<String, InputFile>();
		}
		
		// ------------------------------------------------------------------------------------------ //
		// DefaultHandler
		// ------------------------------------------------------------------------------------------ //
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// The super call opens a text buffer for every tag, which getText later reads.
			super.startElement(uri, localName, qName, attributes);
			if ("input_file".equals(qName)) {
				ctx_id = attributes.getValue("id");
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// super.endElement stops text capture before the record is built. A later input_file
			// with the same id replaces the earlier entry.
			super.endElement(uri, localName, qName);
			if ("input_file".equals(qName)) {
				final String name = getText("name");
				final String file = getText("file");
				final String path = getText("path");
				final InputFile.Kind kind = InputFile.Kind.fromString(getText("kind"));
				index.put(ctx_id, new InputFile(name, file, path, kind));
				ctx_id = null;
			}
		}
	}
	
	/**
	 * Builds the object component index by id. input_file_ref supplies the component's input file
	 * id; it is cleared with each record, so a component without one gets null.
	 */
	private class CH_ObjectComponentList extends TextBufferingHandler {
		public final Map<String, ObjectComponent> index;
		private String ctx_id;
		private String ctx_refInputFile;
		
		// ------------------------------------------------------------------------------------------ //
		// Constructors
		// ------------------------------------------------------------------------------------------ //
		
		private CH_ObjectComponentList() {
			index = new HashMap<String, ObjectComponent>();
		}
		
		// ------------------------------------------------------------------------------------------ //
		// DefaultHandler
		// ------------------------------------------------------------------------------------------ //
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if ("object_component".equals(qName)) {
				ctx_id = attributes.getValue("id");
			} else if ("input_file_ref".equals(qName)) {
				ctx_refInputFile = attributes.getValue("idref");
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			if ("object_component".equals(qName)) {
				final String name = getText("name");
				// A missing size element reaches toLong as the marker text returned by getText.
				final long size = toLong(getText("size"));
				index.put(ctx_id, new ObjectComponent(name, size, ctx_refInputFile));
				ctx_id = null;
				ctx_refInputFile = null;
			}
		}
	}
	
	/**
	 * Handles logical_group and overlay records alike; the element name alone sets isOverlay.
	 * Reference ids are collected only between a record's start and end tags.
	 */
	private class CH_LogicalGroupList extends TextBufferingHandler {
		public final Map<String, LogicalGroup> index;
		private String ctx_id;
		private String ctx_colour;
		private String ctx_display;
		private List<String> ctx_refObjectComponents;
		private List<String> ctx_refLogicalGroups;
		
		// ------------------------------------------------------------------------------------------ //
		// Constructors
		// ------------------------------------------------------------------------------------------ //
		
		private CH_LogicalGroupList() {
			index = new HashMap<String, LogicalGroup>();
		}
		
		// ------------------------------------------------------------------------------------------ //
		// DefaultHandler
		// ------------------------------------------------------------------------------------------ //
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if ("logical_group".equals(qName) || "overlay".equals(qName)) {
				ctx_id = attributes.getValue("id");
				ctx_colour = attributes.getValue("color");
				ctx_display = attributes.getValue("display");
				ctx_refObjectComponents = new LinkedList<String>();
				ctx_refLogicalGroups = new LinkedList<String>();
			} else if ("object_component_ref".equals(qName)) {
				// A reference outside any group is ignored, since the list is null there.
				if (ctx_refObjectComponents != null) {
					ctx_refObjectComponents.add(attributes.getValue("idref"));
				}
			} else if ("logical_group_ref".equals(qName)) {
				if (ctx_refLogicalGroups != null) {
					ctx_refLogicalGroups.add(attributes.getValue("idref"));
				}
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			// Stored by id, and all per-record state is cleared afterwards so the next record
			// starts empty.
			if ("logical_group".equals(qName) || "overlay".equals(qName)) {
				final String name = getText("name");
				final long size = toLong(getText("size"));
				final boolean isOverlay = "overlay".equals(qName);
				index.put(ctx_id, new LogicalGroup(name, size, ctx_colour, ctx_display, ctx_refObjectComponents, ctx_refLogicalGroups, isOverlay));
				ctx_id = null;
				ctx_colour = null;
				ctx_display = null;
				ctx_refObjectComponents = null;
				ctx_refLogicalGroups = null;
			}
		}
	}
	
	/**
	 * Collects memory areas in document order, which is the order updateTree shows them in and the
	 * order kept in allRanges.
	 */
	private class CH_PlacementMap extends TextBufferingHandler {
		public final List<MemoryArea> list;
		private String ctx_colour;
		private String ctx_display;
		private List<String> ctx_refLogicalGroups;
		
		// ------------------------------------------------------------------------------------------ //
		// Constructors
		// ------------------------------------------------------------------------------------------ //
		
		private CH_PlacementMap() {
			list = new LinkedList<MemoryArea>();
		}

		// ------------------------------------------------------------------------------------------ //
		// DefaultHandler
		// ------------------------------------------------------------------------------------------ //
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if ("memory_area".equals(qName)) {
				ctx_colour = attributes.getValue("color");
				ctx_display = attributes.getValue("display");
				ctx_refLogicalGroups = new LinkedList<String>();
			} else if ("logical_group_ref".equals(qName)) {
				// Only logical_group_ref elements inside a memory_area are recorded. The name,
				// length and used_space come from child element text at the end tag.
				if (ctx_refLogicalGroups != null) {
					ctx_refLogicalGroups.add(attributes.getValue("idref"));
				}
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			if ("memory_area".equals(qName)) {
				final String name = getText("name");
				final long length = toLong(getText("length"));
				// length and used_space feed the bar of the memory area row in updateTree.
				final long usedSpace = toLong(getText("used_space"));
				list.add(new MemoryArea(name, length, usedSpace, ctx_colour, ctx_display, ctx_refLogicalGroups));
				ctx_colour = null;
				ctx_display = null;
				ctx_refLogicalGroups = null;
			}
		}
	}
	
	/**
	 * Base for the section handlers. It keeps the text of the most recent element of each tag
	 * name, so subclasses read child values with getText when the enclosing record ends. Example:
	 * for <object_component><name>f</name><size>12</size></object_component>, getText("name")
	 * gives f and getText("size") gives 12 at the object_component end tag.
	 */
	private abstract class TextBufferingHandler extends DefaultHandler {

		private final Map<String, StringBuffer> buffers = new HashMap<String, StringBuffer>();
		private String ctx_tag;
		
		// ------------------------------------------------------------------------------------------ //
		// Methods
		// ------------------------------------------------------------------------------------------ //
		
		public String getText(String tag) {
			// Returns the text of the last element seen with this tag, or the marker "???" when no
			// such element has appeared.
			final StringBuffer buffer = buffers.get(tag);
			if (buffer != null) {
				return buffer.toString();
			}
			return "???";
		}
		
		// ------------------------------------------------------------------------------------------ //
		// DefaultHandler
		// ------------------------------------------------------------------------------------------ //
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Each start tag opens a fresh buffer under its name, replacing the text of an earlier
			// element with the same tag.
			ctx_tag = qName;
			buffers.put(qName, new StringBuffer());
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Capture stops at any end tag, so only text between an element's start tag and the
			// next start or end tag is kept.
			ctx_tag = null;
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (ctx_tag != null) {
				buffers.get(ctx_tag).append(ch, start, length);
			}
		}
	}
	
	// ---------------------------------------------------------------------------------------------- //
	// Constants
	// ---------------------------------------------------------------------------------------------- //
	
	private static final QualifiedName PROP__SHOW = new QualifiedName(MemoryAllocationView.class.getSimpleName(), "SHOW");
	/**
	 * SHOW__ALL and SHOW__DEFAULT are the values stored in the PROP__SHOW project property for the
	 * two preset choices. SET__ALL and SET__DEFAULT are empty marker sets that updateTree tests by
	 * identity; being empty, they match nothing through contains.
	 */
	private static final String SHOW__ALL = "<ALL>", SHOW__DEFAULT = "<DEFAULT>";
	/**
	 * Keys for data attached to component rows: the source file to open and, for .text components,
	 * the function name to reveal.
	 */
	private static final String DATA__SOURCE_FILE = "SOURCE_FILE";
	private static final String DATA__SYMBOL = "SYMBOL";
	
	// IMemento common keys.
	private static final String MEM__INPUT_TYPE = "INPUT_TYPE";
	
	// IMemento keys for INPUT_TYPE = BUILD_CONFIGURATION.
	private static final String MEM__PROJECT_NAME = "PROJECT_NAME";
	private static final String MEM__CONFIG_NAME = "CONFIG_NAME";
	
	// IMemento keys for INPUT_TYPE = LINK_INFO_FILE.
	private static final String MEM__FILE_PATH = "FILE_PATH";
	
	// ---------------------------------------------------------------------------------------------- //
	// Static Variables
	// ---------------------------------------------------------------------------------------------- //
	
	private static final Set<String> SET__ALL = new HashSet<String>(), SET__DEFAULT = new HashSet<String>();
	
	// ---------------------------------------------------------------------------------------------- //
	// Variables
	// ---------------------------------------------------------------------------------------------- //

	private BarTree tree;
	/**
	 * Instruction rows of the start screen. doUpdateActions shows them according to what is still
	 * missing before a link info file can be found.
	 */
	private Control cmpStart_selectProject;
	private Control cmpStart_unsupportedToolChain;
	private Control cmpStart_setLinkInfoPath;
	private Control cmpStart_buildProject;
	/**
	 * Cached build configuration and build description for the context project; clearContext
	 * resets both unless the view is pinned.
	 */
	private IConfiguration contextBuildConfiguration;
	private IBuildDescription buildDescription;
	
	/* Where the view takes its input from. */
	private InputType inputType = InputType.ACTIVE_CONTEXT;
	
	/* Link information. */
	private final MainContentHandler saxContentHandler = new MainContentHandler();
	/**
	 * allRanges holds every memory area not marked never, defaultRanges those marked yes, and
	 * shownRanges those currently in the tree, all in document order. updateTree rebuilds all
	 * three.
	 */
	private final Set<String> allRanges = new LinkedHashSet<String>();
	private final Set<String> shownRanges = new LinkedHashSet<String>();
	private final Set<String> defaultRanges = new LinkedHashSet<String>();
	/**
	 * The file last parsed and its modification time, which let doUpdateView skip reparsing an
	 * unchanged file. In LINK_INFO_FILE mode the file is also the input itself.
	 */
	private File currentLinkInfoFile;
	private long currentLinkInfoFileTimestamp;
	/**
	 * The shown-range choice used when there is no context project, for example in LINK_INFO_FILE
	 * mode; with a project, the persisted property wins.
	 */
	private Set<String> showRanges = SET__DEFAULT;
	
	/**
	 * Kept as fields so doUpdateActions can enable and check them after each update.
	 */
	private IAction showAllAction;
	private IAction showDefaultsAction;
	private IAction showFiltersAction;
	private IAction openLinkInfoFileAction;
	private IAction removeAction;
	private IAction pinViewAction;
	
	/**
	 * We store the SAX parser factory for caching purposes.
	 * Once instantiated, SAXParsers are re-usable.
	 */
	private SAXParserFactory saxParserFactory;
	/**
	 * Created once together with the factory and reused, after a reset, for every parse.
	 */
	private SAXParser saxParser;
	
	// ---------------------------------------------------------------------------------------------- //
	// Methods
	// ---------------------------------------------------------------------------------------------- //
	
	/* (non-Javadoc)
	 * @see com.ti.ccstudio.project.ui.views.internal.BaseProjectView#init(org.eclipse.ui.IViewSite, org.eclipse.ui.IMemento)
	 */
	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		// A secondary id marks views opened by the new-view action, e.g. id 2 appends " <2>" to
		// the part name so the copies can be told apart.
		super.init(site, memento);
		if (site.getSecondaryId() != null) {
			setPartName(getPartName() + MessageFormat.format(" <{0}>", site.getSecondaryId()));
		}
		if (memento != null) {
			// Restores the input type saved by saveState, then checks that the saved project and
			// configuration, or the saved file, still exist. If they do not, the view falls back
			// to following the active context.
			inputType = InputType.fromString(memento.getString(MEM__INPUT_TYPE));
		}
		boolean inputFound = false;
		if (inputType == InputType.BUILD_CONFIGURATION) {
			// memento is non-null here, since the input type can only differ from ACTIVE_CONTEXT
			// after being read from it.
			final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(memento.getString(MEM__PROJECT_NAME));
			if (project == null || !project.exists()) {
				// Project does not exist (anymore?)
			} else {
				final IConfiguration configuration = CTIProjectCoreUtils.findBuildConfigurationByName(memento.getString(MEM__CONFIG_NAME), project);
				if (configuration == null) {
					// Build configuration does not exist (anymore?)
				} else {
					// Setting the context fields directly pins the view to this configuration;
					// clearContext leaves them alone while inputType is BUILD_CONFIGURATION.
					contextProject = project;
					contextBuildConfiguration = configuration;
					inputFound = true;
				}
			}
		} else if (inputType == InputType.LINK_INFO_FILE) {
			final File file = new File(memento.getString(MEM__FILE_PATH));
			if (!file.isFile()) {
				// File does not exist (anymore?)
			} else {
				currentLinkInfoFile = file;
				inputFound = true;
			}
		}
		if (!inputFound) {
			inputType = InputType.ACTIVE_CONTEXT;
		}
	}

	/* (non-Javadoc)
	 * @see com.ti.ccstudio.project.ui.views.internal.BaseProjectView#saveState(org.eclipse.ui.IMemento)
	 */
	@Override
	public void saveState(IMemento memento) {
		super.saveState(memento);
		// Stores only the keys init needs for the current input type; in ACTIVE_CONTEXT mode
		// nothing else is saved.
		memento.putString(MEM__INPUT_TYPE, inputType.toString());
		if (inputType == InputType.BUILD_CONFIGURATION) {
			memento.putString(MEM__PROJECT_NAME, getContextProject().getName());
			memento.putString(MEM__CONFIG_NAME, getContextBuildConfiguration().getName());
		} else if (inputType == InputType.LINK_INFO_FILE) {
			memento.putString(MEM__FILE_PATH, currentLinkInfoFile.getAbsolutePath());
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ti.ccstudio.project.ui.views.internal.BaseProjectView#dispose()
	 */
	@Override
	public void dispose() {
		try {
			// The finally block disposes the base view even if disposing the tree throws.
			tree.dispose();
		} finally {
			super.dispose();
		}
	}
	
	//-----------------------------------------------------------------------------------//
	//  Interface - BaseProjectView
	//-----------------------------------------------------------------------------------//
	
	@Override
	protected String doGetContentDescription(IProject contextProject) {
		// In file mode the description names the file. Otherwise it is the parsed title, or null
		// when the file had no title or nothing was parsed.
		if (inputType == InputType.LINK_INFO_FILE) {
			return "File: " + currentLinkInfoFile.getAbsolutePath();
		}
		if (saxContentHandler.title != null) {
			return saxContentHandler.title;
		}
		return null;
	}

	@Override
	protected void createActions(IActionBars actionBars) {
		// Drops the selected top-level rows from the shown set and turns the remainder into an
		// explicit set, persisted on the project when there is one. Example: with all of A, B and
		// C shown and B removed, the property becomes "A,C,". Selecting the orphaned-groups row
		// removes nothing, as its label is not a range name.
		removeAction = new Action(ProjectViewsMessages.memoryAllocationView_action_remove, ProjectViewsImages.getImageDescriptor("icons/elcl16/remove.gif")) {
			@Override
			public void run() {
				final IProject project = getContextProject();
				try {
					for (final TreeItem item : tree.getTree().getSelection()) {
						shownRanges.remove(item.getText());
					}
					// A copy is needed because updateTree clears and refills shownRanges.
					showRanges = new LinkedHashSet<String>(shownRanges);
					if (project != null) {
						project.setPersistentProperty(PROP__SHOW, encodeShowProperty(allRanges, shownRanges));
					}
					updateTree(project);
					updateActions();
				} catch (CoreException e) {
					// That didn't work...
				}
			}
		};
		removeAction.setDisabledImageDescriptor(ProjectViewsImages.getImageDescriptor("icons/dlcl16/remove.gif"));
		
		actionBars.getToolBarManager().add(removeAction);
		actionBars.getToolBarManager().add(new Separator());
		actionBars.getToolBarManager().add(new Action(CommonUIMessages.btnExpandAll_label, ProjectViewsImages.getImageDescriptor("icons/elcl16/expand_all.gif")) {
			@Override
			public void run() {
				// Expands every row recursively, not only the top level.
				for (final TreeItem item : tree.getTree().getItems()) {
					expand(item);
				}
			}
			
			private void expand(TreeItem item) {
				item.setExpanded(true);
				for (final TreeItem child : item.getItems()) {
					expand(child);
				}
			}
		});
		actionBars.getToolBarManager().add(new Action(CommonUIMessages.btnCollapseAll_label, ProjectViewsImages.getImageDescriptor("icons/elcl16/collapse_all.gif")) {
			@Override
			public void run() {
				for (final TreeItem item : tree.getTree().getItems()) {
					collapse(item);
				}
			}

			private void collapse(TreeItem item) {
				item.setExpanded(false);
				for (final TreeItem child : item.getItems()) {
					collapse(child);
				}
			}
		});
		actionBars.getToolBarManager().add(new Separator());
		actionBars.getToolBarManager().add(new Action(ProjectViewsMessages.newViewAction_label, ProjectViewsImages.getImageDescriptor("icons/elcl16/new_view.gif")) {
			@Override
			public void run() {
				final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				try {
					// Tries secondary ids 1, 2, 3 and so on, and opens the view under the first id
					// not already in use. With views 1 and 3 open, a new view gets id 2.
					for (int i = 1;;i++) {
						final String secondaryId = Integer.toString(i);
						if (page.findViewReference("com.ti.ccstudio.project.ui.views.MemoryAllocationView", secondaryId) == null) {
							page.showView("com.ti.ccstudio.project.ui.views.MemoryAllocationView", secondaryId, IWorkbenchPage.VIEW_ACTIVATE);
							break;
						}
					}
				} catch (PartInitException e) {
					// That didn't work...
				}
			}
		});
		
		pinViewAction = new Action(ProjectViewsMessages.pinViewAction_label, IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				// Checking pins the current project and configuration by switching to
				// BUILD_CONFIGURATION, which makes clearContext keep them. Unchecking returns to
				// following the active context and drops the cached context before refreshing.
				inputType = pinViewAction.isChecked() ? InputType.BUILD_CONFIGURATION : InputType.ACTIVE_CONTEXT;
				if (inputType == InputType.ACTIVE_CONTEXT) {
					clearContext();
					updateView();
				} else {
					final IProject project = getContextProject();
					try {
						// Pinning does not change the input file, so only the tree and the actions
						// are refreshed.
						updateTree(project);
						updateActions();
					} catch (CoreException e) {
						// That didn't work...
					}
				}
			}
		};
		pinViewAction.setImageDescriptor(ProjectViewsImages.getImageDescriptor("icons/elcl16/pin_view.gif"));
		pinViewAction.setDisabledImageDescriptor(ProjectViewsImages.getImageDescriptor("icons/dlcl16/pin_view.gif"));
		actionBars.getToolBarManager().add(pinViewAction);
		
		final IMenuManager showMenu = new MenuManager(ProjectViewsMessages.memoryAllocationView_menu_show, "menu.show");
		
		showAllAction = new Action(ProjectViewsMessages.memoryAllocationView_action_showAll, IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				final IProject project = getContextProject();
				try {
					// The marker set is kept and the preset token persisted, so the project shows
					// every listed range, including ones that appear after later builds.
					showRanges = SET__ALL;
					if (project != null) {
						project.setPersistentProperty(PROP__SHOW, SHOW__ALL);
					}
					updateTree(project);
					updateActions();
				} catch (CoreException e) {
					// That didn't work...
				}
			}
		};
		showDefaultsAction = new Action(ProjectViewsMessages.memoryAllocationView_action_showDefault, IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				final IProject project = getContextProject();
				try {
					// Default means areas whose display is yes or unset, as collected in
					// defaultRanges.
					showRanges = SET__DEFAULT;
					if (project != null) {
						project.setPersistentProperty(PROP__SHOW, SHOW__DEFAULT);
					}
					updateTree(project);
					updateActions();
				} catch (CoreException e) {
					// That didn't work...
				}
			}
		};
		showFiltersAction = new Action(ProjectViewsMessages.memoryAllocationView_action_showFilters, ProjectViewsImages.getImageDescriptor("icons/elcl16/filter.gif")) {
			@Override
			public void run() {
				final IProject project = getContextProject();
				try {
					// The dialog gets all ranges and the shown ones and returns the chosen set;
					// cancelling changes nothing. When the choice covers every range,
					// encodeShowProperty stores the all token instead of a list.
					final FilterMemoryRangesDialog d = new FilterMemoryRangesDialog(allRanges, shownRanges, getSite().getShell());
					if (d.open() != Window.OK) {
						return;
					}
					showRanges = d.getMemoryRangesToShow();
					if (project != null) {
						project.setPersistentProperty(PROP__SHOW, encodeShowProperty(allRanges, d.getMemoryRangesToShow()));
					}
					updateTree(project);
					updateActions();
				} catch (CoreException e) {
					// That didn't work...
				}
			}
		};
		
		showMenu.add(showAllAction);
		showMenu.add(showDefaultsAction);
		showMenu.add(new Separator());
		showMenu.add(showFiltersAction);
		actionBars.getMenuManager().add(showMenu);
		
		openLinkInfoFileAction = new Action(ProjectViewsMessages.memoryAllocationView_action_bindToLinkInfoFile, ProjectViewsImages.getImageDescriptor("icons/elcl16/open_xml_file.gif")) {
			@Override
			public void run() {
				// Binds the view to a chosen file. LINK_INFO_FILE makes getContextProject return
				// null and getContextLinkInfoFile return this file, and clearContext drops the
				// cached configuration before the view reloads.
				final OpenLinkInfoFileDialog d = new OpenLinkInfoFileDialog(getSite().getShell());
				if (d.open() != Window.OK) {
					return;
				}
				currentLinkInfoFile = d.getSelectedLinkInfoFile();
				inputType = InputType.LINK_INFO_FILE;
				clearContext();
				updateView();
			}
		};
		actionBars.getMenuManager().add(new Separator());
		actionBars.getMenuManager().add(openLinkInfoFileAction);
		
		tree.getTree().addMenuDetectListener(new MenuDetectListener() {
			@Override
			public void menuDetected(MenuDetectEvent event) {
				// The context menu is rebuilt on every request. The old one is disposed first, and
				// no new menu is set while Remove is disabled.
				Menu m = tree.getTree().getMenu();
				if (m != null) {
					m.dispose();
				}
				if (!removeAction.isEnabled()) {
					return;
				}
				m = new Menu(tree.getTree());
				final MenuItem mi = new MenuItem(m, SWT.NONE);
				mi.setText(ProjectViewsMessages.memoryAllocationView_action_remove);
				mi.setImage(ProjectViewsImages.getImage("icons/elcl16/remove.gif"));
				mi.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						removeAction.run();
					}
				});
				tree.getTree().setMenu(m);
			}
		});
		
		tree.getTree().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Only component rows whose object file resolved to a workspace source file carry
				// this data, so double-clicking any other row does nothing.
				final IFile sourceFile = (IFile)e.item.getData(DATA__SOURCE_FILE);
				final String symbol = (String)e.item.getData(DATA__SYMBOL);
				if (sourceFile != null) {
					try {
						final ITextEditor editor = (ITextEditor)IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), sourceFile);
						if (symbol != null) {
							boolean symbolFound = false;
							// To reveal the symbol, the file's AST is searched for a top-level
							// function definition whose declarator name equals it and whose
							// location is this very file; the first match is selected.
							final ITranslationUnit tu = CoreModelUtil.findTranslationUnit(sourceFile);
							if (tu != null) {
								try {
									final IASTTranslationUnit astTu = tu.getAST();
									searchDeclarations:
									for (final IASTDeclaration decl : astTu.getDeclarations()) {
										if (decl instanceof IASTFunctionDefinition) {
											final IASTName declaratorName = ((IASTFunctionDefinition)decl).getDeclarator().getName();
											if (declaratorName.getRawSignature().equals(symbol)) {
												final IASTFileLocation location = declaratorName.getFileLocation();
												if (location.getFileName().equals(sourceFile.getLocation().toOSString())) {
													editor.selectAndReveal(location.getNodeOffset(), location.getNodeLength());
													symbolFound = true;
													break searchDeclarations;
												}
											}
										}
									}
								} catch (CoreException e1) {
									// Nothing to do here
								}
							}
							// Without a match, or without a symbol, the editor selects the start
							// of the file.
							if (!symbolFound) {
								editor.selectAndReveal(0, 0);
							}
						} else {
							editor.selectAndReveal(0, 0);
						}
					} catch (PartInitException e1) {
						// File could not be opened...
					}
				}
			}
		});
	}
	
	@Override
	protected Control doCreatePartControl(Composite parent) {
		// Selection changes re-evaluate the actions, in particular whether Remove applies to the
		// selection.
		tree = new BarTree(parent);
		tree.setUnits(ProjectViewsMessages.baseProjectView_lbl_bytes);
		tree.getTree().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateActions();
			}
		});
		
		//--------------------------------------------------------------------------------------//
		//  Create custom start-instructions.
		//--------------------------------------------------------------------------------------//
		
		final Label lblNote = new Label(cmpStart, SWT.WRAP);
		// cmpStart is the base view's start screen composite. The rows built below are toggled by
		// doUpdateActions through showStartupInstruction.
		lblNote.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		lblNote.setText(ProjectViewsMessages.memoryAllocationView_description);
		lblNote.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
		
		Composite cmp;
		Label lbl;
		
		cmp = new Composite(cmpStart, SWT.NONE);
		GridLayout glCmp = new GridLayout();
		glCmp.marginWidth = 0; glCmp.marginHeight = 0;
		cmp.setLayout(glCmp);
		cmp.setLayoutData(new GridData());
		cmp.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
		cmpStart_selectProject = cmp;
		
		CommonUIUtil.createSpace(cmp).setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
		lbl = new Label(cmp, SWT.NONE);
		lbl.setText(ProjectViewsMessages.memoryAllocationView_msg_selectProject);
		lbl.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
		
		cmp = new Composite(cmpStart, SWT.NONE);
		glCmp = new GridLayout();
		glCmp.marginWidth = 0; glCmp.marginHeight = 0;
		cmp.setLayout(glCmp);
		cmp.setLayoutData(new GridData());
		cmp.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
		cmpStart_unsupportedToolChain = cmp;
		
		CommonUIUtil.createSpace(cmp).setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
		lbl = new Label(cmp, SWT.NONE);
		lbl.setText(ProjectViewsMessages.memoryAllocationView_msg_unsupportedToolChain);
		lbl.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
		
		cmp = new Composite(cmpStart, SWT.NONE);
		glCmp = new GridLayout(2, false);
		glCmp.marginWidth = 0; glCmp.marginHeight = 0;
		cmp.setLayout(glCmp);
		cmp.setLayoutData(new GridData());
		cmp.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
		cmpStart_setLinkInfoPath = cmp;
		
		CommonUIUtil.createSpace(cmp).setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
		
		lbl = new Label(cmp, SWT.NONE);
		lbl.setText(ProjectViewsMessages.memoryAllocationView_msg_setLinkInfoPath1);
		lbl.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
		Link lnk = new Link(cmp, SWT.NONE);
		lnk.setText(ProjectViewsMessages.memoryAllocationView_msg_setLinkInfoPath2);
		lnk.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
		lnk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Turns on the linker's XML link info option with a quoted file name built from
				// the artifact name, e.g. artifact app gives "app_linkInfo.xml", then saves the
				// build settings. It returns early when there is no project, configuration or
				// linker tool.
				final IProject project = getContextProject();
				if (project == null) {
					return;
				}
				final IConfiguration configuration = getContextBuildConfiguration();
				if (configuration == null) {
					return;
				}
				final ITool linkerTool = CTIProjectCoreUtils.getLinkerTool(configuration.getToolChain());
				if (linkerTool == null) {
					return;
				}
				try {
					CTIProjectCoreUtils.setBuildOption(linkerTool, ProjectCoreUtils.getXMLLinkInfoOption(linkerTool), CTIProjectCoreUtils.quote(configuration.getArtifactName() + "_linkInfo.xml"));
					CTIProjectCoreUtils.saveBuildInfo(project);
				} catch (BuildException e1) {
					// That didn't work...
				}
			}
		});
		
		cmp = new Composite(cmpStart, SWT.NONE);
		glCmp = new GridLayout(2, false);
		glCmp.marginWidth = 0; glCmp.marginHeight = 0;
		cmp.setLayout(glCmp);
		cmp.setLayoutData(new GridData());
		cmp.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
		cmpStart_buildProject = cmp;
		
		CommonUIUtil.createSpace(cmp).setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
		
		lbl = new Label(cmp, SWT.NONE);
		lbl.setText(ProjectViewsMessages.memoryAllocationView_msg_buildProject1);
		lbl.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
		lnk = new Link(cmp, SWT.NONE);
		lnk.setText(ProjectViewsMessages.memoryAllocationView_msg_buildProject2);
		lnk.setBackground(GraphPalette.INSTANCE.get(GraphPalette.RGB__BACKGROUND));
		lnk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Builds incrementally in a background Job so the UI thread is not blocked;
				// failures are ignored and the job returns OK.
				new Job("") {
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						try {
							getContextProject().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
						} catch (CoreException e) {
							// Does not seem to be a real project / does not work...
						}
						return Status.OK_STATUS;
					}
				}.schedule();
			}
		});
		
		return tree.getTree();
	}
	
	@Override
	protected void doUpdateView(IProject contextProject) {
		// With no readable link info file, the tree and all parsed state are cleared, the recorded
		// file included, so the next file found is parsed anew.
		final File linkInfoFile = getContextLinkInfoFile(contextProject);
		if (linkInfoFile == null) {
			tree.clear();
			allRanges.clear();
			shownRanges.clear();
			defaultRanges.clear();
			saxContentHandler.reset();
			currentLinkInfoFile = null;
			currentLinkInfoFileTimestamp = 0l;
			return;
		}
		final long linkInfoFileTimestamp = linkInfoFile.lastModified();
		// Reparses only when the file or its modification time changed. The pair is recorded
		// before parsing, so a file that fails to parse is not tried again until it changes.
		if (linkInfoFile.equals(currentLinkInfoFile)) {
			if (linkInfoFileTimestamp == currentLinkInfoFileTimestamp) {
				return;
			}
		}
		this.currentLinkInfoFile = linkInfoFile;
		this.currentLinkInfoFileTimestamp = linkInfoFileTimestamp;
		try {
			// Fetch reusable SAXParser.
			synchronized (this) {
				// The factory and parser are made once under the view's lock. If creating the
				// parser throws, the exception is logged below and saxParser stays null, which
				// makes later updates return early.
				if (saxParserFactory == null) {
					saxParserFactory = SAXParserFactory.newInstance();
					// Do not resolve external entities or DTDs.
					disableFeature(saxParserFactory, "http://xml.org/sax/features/external-general-entities");
					disableFeature(saxParserFactory, "http://xml.org/sax/features/external-parameter-entities");
					disableFeature(saxParserFactory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
					saxParser = saxParserFactory.newSAXParser();
				}
			}
			if (saxParser == null) {
				return;
			}
			// Both the handler and the parser are reset so nothing from the previous parse carries
			// over.
			saxContentHandler.reset();
			saxParser.reset();
			saxParser.parse(linkInfoFile, saxContentHandler);
			updateTree(contextProject);
		} catch (Exception x) {
			ProjectViewsPlugin.log(x);
		}
	}
	
	/**
	 * Setting a feature the parser does not support throws; that is ignored so parsing can still
	 * go ahead.
	 */
	private static void disableFeature(SAXParserFactory factory, String feature) {
		try {
			factory.setFeature(feature, false);
		} catch (Exception e) {
			// Feature not supported by this parser.
		}
	}
	
	private void updateTree(IProject contextProject) throws CoreException {
		// Runs between startUpdate and endUpdate, with endUpdate in finally so the update is
		// closed even when a step throws. The range sets are rebuilt from scratch each time.
		tree.startUpdate();
		try {
			allRanges.clear();
			shownRanges.clear();
			defaultRanges.clear();
			// With a project, the persisted property decides what to show; without one, the
			// in-memory choice is used.
			Set<String> toShow = showRanges;
			if (contextProject != null) {
				toShow = decodeShowProperty(contextProject.getPersistentProperty(PROP__SHOW));
			}
			// Orphans are logical groups not referenced directly by any memory area, which
			// includes groups reachable only as sub-groups of others. Because display defaults to
			// no, an orphan is listed only with an explicit display other than never or no, under
			// one red root row.
			final Set<String> claimedLogicalGroups = new HashSet<String>();
			for (final MemoryArea ma : saxContentHandler.chPlacementMap.list) {
				claimedLogicalGroups.addAll(ma.refLogicalGroups);
			}
			final Set<String> orphanedLogicalGroups = new LinkedHashSet<String>(saxContentHandler.chLogicalGroupList.index.keySet());
			orphanedLogicalGroups.removeAll(claimedLogicalGroups);
			final Set<LogicalGroup> shownOrphanedLogicalGroups = new LinkedHashSet<LogicalGroup>();
			for (final String lgId : orphanedLogicalGroups) {
				final LogicalGroup lg = saxContentHandler.chLogicalGroupList.index.get(lgId);
				if (lg == null || "never".equals(lg.display) || "no".equals(lg.display)) {
					continue;
				}
				shownOrphanedLogicalGroups.add(lg);
			}
			if (!shownOrphanedLogicalGroups.isEmpty()) {
				final TreeItem tiMA = tree.addItem(ProjectViewsMessages.memoryAllocationView_orphanedGroups, -1l, -1l, GraphPalette.RGB__RED);
				for (final LogicalGroup lg : LogicalGroup.flattenGroups(shownOrphanedLogicalGroups, saxContentHandler.chLogicalGroupList.index)) {
					final TreeItem tiLG = tree.addItem(lg.name, lg.size, GraphPalette.getRGB(lg.colour, GraphPalette.RGB__RED), tiMA);
					for (final ObjectComponent oc : lg.getContents(saxContentHandler.chObjectComponentList.index)) {
						final TreeItem ti = tree.addItem(oc.getLabel(saxContentHandler.chInputFileList.index), oc.size, tiLG);
						final IFile sourceFile = resolveToSourceFile(oc.getObjectFile(saxContentHandler.chInputFileList.index));
						if (sourceFile != null) {
							ti.setForeground(0, Display.getDefault().getSystemColor(SWT.COLOR_LINK_FOREGROUND));
							ti.setData(DATA__SOURCE_FILE, sourceFile);
							// For code sections the symbol is the text after the last colon, e.g.
							// .text:main gives main, which the double-click handler looks for in
							// the source file.
							if (oc.name.startsWith(".text:")) {
								ti.setData(DATA__SYMBOL, oc.name.substring(oc.name.lastIndexOf(':') + 1));
							}
						}
					}
				}
			}
			for (final MemoryArea ma : saxContentHandler.chPlacementMap.list) {
				// never hides an area completely, also from allRanges and the filter dialog. yes
				// adds it to the defaults. Any other value lists the area but shows it only when
				// chosen.
				if ("never".equals(ma.display)) {
					continue;
				}
				if ("yes".equals(ma.display)) {
					defaultRanges.add(ma.name);
				}
				allRanges.add(ma.name);
				// The empty branch means the area is shown: the all marker shows every listed
				// area, the default marker shows the defaults, and an explicit set shows its own
				// names.
				if (toShow == SET__ALL || 
				    (toShow == SET__DEFAULT && defaultRanges.contains(ma.name)) ||
				    toShow.contains(ma.name)) {
				} else {
					continue;
				}
				shownRanges.add(ma.name);
				// Area rows draw used space against length, with green passed as the fallback
				// colour; group rows fall back to cyan.
				final TreeItem tiMA = tree.addItem(ma.name, ma.usedSpace, ma.length, GraphPalette.getRGB(ma.colour, GraphPalette.RGB__GREEN));
				for (final LogicalGroup lg : ma.getContents(saxContentHandler.chLogicalGroupList.index)) {
					final TreeItem tiLG = tree.addItem(lg.name, lg.size, GraphPalette.getRGB(lg.colour, GraphPalette.RGB__CYAN), tiMA);
					for (final ObjectComponent oc : lg.getContents(saxContentHandler.chObjectComponentList.index)) {
						final TreeItem ti = tree.addItem(oc.getLabel(saxContentHandler.chInputFileList.index), oc.size, tiLG);
						final IFile sourceFile = resolveToSourceFile(oc.getObjectFile(saxContentHandler.chInputFileList.index));
						if (sourceFile != null) {
							ti.setForeground(0, Display.getDefault().getSystemColor(SWT.COLOR_LINK_FOREGROUND));
							ti.setData(DATA__SOURCE_FILE, sourceFile);
							if (oc.name.startsWith(".text:")) {
								ti.setData(DATA__SYMBOL, oc.name.substring(oc.name.lastIndexOf(':') + 1));
							}
						}
					}
				}
			}        
		} finally {
			tree.endUpdate();
		}
	}
	
	@Override
	protected void doUpdateActions(IProject contextProject) {
		// Computed from the context project, the conditions build on each other: a selected
		// project, then a TI tool chain, then a configured link info path, then an existing file.
		final ICommonTypes.ToolChain toolChain = CTIProjectCoreUtils.getToolChain(contextProject);
		final IPath xmlLinkInfoPath = ProjectCoreUtils.getXMLLinkInfoPath(contextProject);
		final File linkInfoFile = getContextLinkInfoFile(contextProject);
		
		final boolean projectSelected = contextProject != null;
		final boolean toolChainSupported = projectSelected && (toolChain == ICommonTypes.ToolChain.TI);
		final boolean linkInfoPathSet = projectSelected && xmlLinkInfoPath != null && !xmlLinkInfoPath.isEmpty();
		final boolean linkInfoAvailable = linkInfoFile != null;
		
		// The Show items are enabled only once ranges exist, that is, after a file was parsed.
		showAllAction.setEnabled(!allRanges.isEmpty());
		showDefaultsAction.setEnabled(!defaultRanges.isEmpty());
		showFiltersAction.setEnabled(!allRanges.isEmpty());
		
		showAllAction.setChecked(false);
		showDefaultsAction.setChecked(false);
		// Defaults are tested first, so when every range is a default range only Show Defaults is
		// checked.
		if (!defaultRanges.isEmpty() && defaultRanges.equals(shownRanges)) {
			showDefaultsAction.setChecked(true);
		} else if (!allRanges.isEmpty() && allRanges.equals(shownRanges)) {
			showAllAction.setChecked(true);
		}
		
		// Remove is allowed only when something is selected and every selected row is top level;
		// group and component rows cannot be removed.
		boolean allowRemove = tree.getTree().getSelectionCount() > 0;
		for (final TreeItem ti : tree.getTree().getSelection()) {
			if (ti.getParentItem() != null) {
				allowRemove = false;
				break;
			}
		}
		removeAction.setEnabled(allowRemove);
		
		// Pin starts disabled and unchecked. It is enabled when a project and configuration are
		// known and checked when pinned. In file mode it stays checked and names the file while
		// one is available.
		pinViewAction.setEnabled(false);
		pinViewAction.setChecked(false);
		pinViewAction.setToolTipText(ProjectViewsMessages.pinViewAction_label);
		if (inputType == InputType.ACTIVE_CONTEXT || inputType == InputType.BUILD_CONFIGURATION) {
			if (projectSelected && getContextBuildConfiguration() != null) {
				pinViewAction.setEnabled(true);
				if (inputType == InputType.BUILD_CONFIGURATION) {
					pinViewAction.setChecked(true);
					pinViewAction.setToolTipText(NLS.bind(ProjectViewsMessages.pinViewAction_label_pinnedTo, MessageFormat.format("{0} [{1}]", contextProject.getName(), getContextBuildConfiguration().getName())));
				} else {
					pinViewAction.setToolTipText(NLS.bind(ProjectViewsMessages.pinViewAction_label_pinTo, MessageFormat.format("{0} [{1}]", contextProject.getName(), getContextBuildConfiguration().getName())));
				}
			}
		} else if (inputType == InputType.LINK_INFO_FILE && linkInfoAvailable) {
			pinViewAction.setEnabled(true);
			pinViewAction.setChecked(true);
			pinViewAction.setToolTipText(NLS.bind(ProjectViewsMessages.pinViewAction_label_pinnedTo, linkInfoFile.getName()));
		}
		
		// The start screen replaces the tree whenever no link info file is available, and each
		// instruction row appears when its own condition holds.
		final boolean showStartupScreen = !linkInfoAvailable;
		showStartupScreen(showStartupScreen);
		if (showStartupScreen) {
			showStartupInstruction(cmpStart_selectProject, !projectSelected);
			showStartupInstruction(cmpStart_unsupportedToolChain, projectSelected && !toolChainSupported);
			showStartupInstruction(cmpStart_setLinkInfoPath, toolChainSupported && !linkInfoPathSet);
			showStartupInstruction(cmpStart_buildProject, linkInfoPathSet && !linkInfoAvailable);
		}
	}
	
	/**
	 * A bound file wins. Otherwise the project's configured link info path is used, and only when
	 * it names an existing regular file.
	 */
	private File getContextLinkInfoFile(IProject contextProject) {
		if (inputType == InputType.LINK_INFO_FILE) {
			return currentLinkInfoFile;
		}
		if (contextProject == null) {
			return null;
		}
		final IPath xmlLinkInfoPath = ProjectCoreUtils.getXMLLinkInfoPath(contextProject);
		if (xmlLinkInfoPath == null || xmlLinkInfoPath.isEmpty()) {
			return null;
		}
		final File linkInfoFile = xmlLinkInfoPath.toFile();
		if (!linkInfoFile.isFile()) {
			return null;
		}
		return linkInfoFile;
	}
	
	/**
	 * Maps an object file back to its single source. Relative paths are taken from the build
	 * directory of the context configuration. The build description then gives the step that
	 * produced the object, and that step's one input is mapped to a workspace resource. A missing
	 * piece, or a step with more or fewer than one input, gives null. Example: src/main.obj
	 * becomes <build dir>/src/main.obj before the lookup.
	 */
	private IFile resolveToSourceFile(IPath objectFilePath) {
		if (objectFilePath == null) {
			return null;
		}
		if (!objectFilePath.isAbsolute()) {
			final IConfiguration configuration = getContextBuildConfiguration();
			if (configuration == null) {
				return null;
			}
			final IPath buildDirectory = CTIProjectCoreUtils.getBuildDirectory(configuration);
			if (buildDirectory == null) {
				return null;
			}
			objectFilePath = buildDirectory.append(objectFilePath);
		}
		final IBuildDescription bd = getBuildDescription();
		if (bd == null) {
			return null;
		}
		final IBuildResource objectBuildResource = bd.getBuildResource(objectFilePath);
		if (objectBuildResource == null) {
			return null;
		}
		final IBuildStep compileStep = objectBuildResource.getProducerStep();
		if (compileStep == null) {
			return null;
		}
		final IBuildResource[] sourceBuildResources = compileStep.getInputResources();
		if (sourceBuildResources == null || sourceBuildResources.length != 1) {
			return null;
		}
		final IResource sourceResource = BuildDescriptionManager.findResourceForBuildResource(sourceBuildResources[0]);
		if (sourceResource instanceof IFile) {
			return (IFile)sourceResource;
		}
		return null;
	}
	
	@Override
	protected IProject getContextProject() {
		// In file mode the view has no project, so project-based persistence of the shown ranges
		// is skipped.
		if (inputType == InputType.LINK_INFO_FILE) {
			return null;
		}
		return super.getContextProject();
	}
	
	private IConfiguration getContextBuildConfiguration() {
		// Uses the pinned or cached configuration; otherwise it takes the project's active one and
		// caches it until clearContext.
		if (contextBuildConfiguration == null) {
			final IProject project = getContextProject();
			if (project != null) {
				contextBuildConfiguration = CTIProjectCoreUtils.getActiveBuildConfiguration(project);
			}
		}
		return contextBuildConfiguration;
	}
	
	private IBuildDescription getBuildDescription() {
		// Built on first use for the context configuration and then cached. If creation fails it
		// stays null and is tried again on the next call.
		if (buildDescription == null) {
			try {
				buildDescription = BuildDescriptionManager.createBuildDescription(getContextBuildConfiguration(), null, 0);
			} catch (CoreException e) {
				// Nothing we can do about it.
			}
		}
		return buildDescription;
	}
	
	@Override
	protected void clearContext() {
		// A pinned view keeps its project, configuration and build description. Otherwise they are
		// dropped and the show choice returns to the defaults.
		if (inputType == InputType.BUILD_CONFIGURATION) {
			return;
		}
		super.clearContext();
		contextBuildConfiguration = null;
		buildDescription = null;
		showRanges = SET__DEFAULT;
	}
	
	private static Set<String> decodeShowProperty(String propShow) {
		// Null or the default token gives the default marker, and the all token gives the all
		// marker. Any other value is split on commas with blank tokens skipped, e.g. "A,C," gives
		// A and C.
		final Set<String> toShow = new HashSet<String>();
		if (propShow == null || SHOW__DEFAULT.equals(propShow)) {
			return SET__DEFAULT;
		}
		if (SHOW__ALL.equals(propShow)) {
			return SET__ALL;
		}
		for (String tok : propShow.split(",")) {
			if (tok == null || (tok = tok.trim()).length() == 0) {
				continue;
			}
			toShow.add(tok);
		}
		return toShow;
	}
	
	private static String encodeShowProperty(Set<String> allRanges, Set<String> shownRanges) {
		// Writes the all token when every range is shown, otherwise each shown name followed by a
		// comma, e.g. A and C out of A, B and C give "A,C,"; decodeShowProperty reverses this.
		if (allRanges.equals(shownRanges)) {
			return SHOW__ALL;
		}
		final StringBuilder sb = new StringBuilder();
		for (final String range : shownRanges) {
			sb.append(range + ',');
		}
		return sb.toString();
	}
}
