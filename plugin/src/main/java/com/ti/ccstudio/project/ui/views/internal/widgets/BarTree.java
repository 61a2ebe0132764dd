package com.ti.ccstudio.project.ui.views.internal.widgets;

import com.ti.ccstudio.project.ui.views.internal.ProjectViewsMessages;

import java.text.NumberFormat;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A tree whose rows carry size bars: column 0 holds the name, column 1 the bar in the row's
 * colour, column 2 the figures. A top-level row's bar shows its used space against its total; a
 * child's bar shows its size against its parent's total, or against its parent's size where the
 * parent is itself a child.
 */
public class BarTree {
	private static final String DATA__BAR = "BAR";
	
	// ---------------------------------------------------------------------------------------------- //
	// Data Structures
	// ---------------------------------------------------------------------------------------------- //
	
	private static class Bar {
		public final RGB rgb;
		public final long value;
		public final long scale;
		public final long childScale;
		
		public Bar(RGB rgb, long value, long scale, long childScale) {
			this.rgb = rgb;
			this.value = value;
			this.scale = scale;
			this.childScale = childScale;
		}
	}
	
	// ---------------------------------------------------------------------------------------------- //
	// Variables
	// ---------------------------------------------------------------------------------------------- //
	
	private final Tree tree;
	private String units = "";
	
	// ---------------------------------------------------------------------------------------------- //
	// Constructors
	// ---------------------------------------------------------------------------------------------- //
	
	public BarTree(Composite parent) {
		tree = new Tree(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		new TreeColumn(tree, SWT.LEFT).setWidth(280);
		new TreeColumn(tree, SWT.LEFT).setWidth(160);
		new TreeColumn(tree, SWT.LEFT).setWidth(220);
		// With custom drawing hooked, GTK draws no row's own foreground, so column 0 is drawn here.
		tree.addListener(SWT.EraseItem, event -> {
			if (event.index == 0) {
				event.detail &= ~SWT.FOREGROUND;
			}
		});
		tree.addListener(SWT.PaintItem, this::paintItem);
	}
	
	// ---------------------------------------------------------------------------------------------- //
	// Methods
	// ---------------------------------------------------------------------------------------------- //
	
	public void setUnits(String units) {
		this.units = units;
	}
	
	public Tree getTree() {
		return tree;
	}
	
	public void clear() {
		tree.removeAll();
	}
	
	/**
	 * Begins a fill of the emptied tree, which endUpdate ends.
	 */
	public void startUpdate() {
		tree.setRedraw(false);
		tree.removeAll();
	}
	
	public void endUpdate() {
		tree.setRedraw(true);
	}
	
	public void dispose() {
		if (!tree.isDisposed()) {
			tree.dispose();
		}
	}
	
	/**
	 * A top-level row with a bar of used against total; -1 for either gives a row without figures.
	 */
	public TreeItem addItem(String name, long used, long total, RGB rgb) {
		final TreeItem item = new TreeItem(tree, SWT.NONE);
		item.setText(0, name);
		if (used >= 0 && total >= 0) {
			item.setText(2, NLS.bind(ProjectViewsMessages.barTree_lbl_usedOfTotal, new Object[] { format(used), format(total), units }));
		}
		item.setData(DATA__BAR, new Bar(rgb, used, total, total));
		return item;
	}
	
	/**
	 * A child row with a bar in the given colour.
	 */
	public TreeItem addItem(String name, long size, RGB rgb, TreeItem parent) {
		final TreeItem item = new TreeItem(parent, SWT.NONE);
		item.setText(0, name);
		if (size >= 0) {
			item.setText(2, NLS.bind(ProjectViewsMessages.barTree_lbl_size, format(size), units));
		}
		item.setData(DATA__BAR, new Bar(rgb, size, ((Bar)parent.getData(DATA__BAR)).childScale, size));
		return item;
	}
	
	/**
	 * A child row with a bar in its parent's colour.
	 */
	public TreeItem addItem(String name, long size, TreeItem parent) {
		return addItem(name, size, ((Bar)parent.getData(DATA__BAR)).rgb, parent);
	}
	
	private static String format(long value) {
		return NumberFormat.getIntegerInstance().format(value);
	}
	
	private void paintItem(Event event) {
		final TreeItem item = (TreeItem)event.item;
		if (event.index == 0) {
			final boolean selected = (event.detail & SWT.SELECTED) != 0;
			event.gc.setForeground(selected ? tree.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT) : item.getForeground(0));
			event.gc.drawText(item.getText(0), event.x + 2, event.y + (event.height - event.gc.getFontMetrics().getHeight()) / 2, true);
			return;
		}
		final Bar bar = (Bar)item.getData(DATA__BAR);
		if (event.index != 1 || bar == null || bar.value < 0 || bar.scale <= 0) {
			return;
		}
		final Rectangle bounds = item.getBounds(1);
		final int width = bounds.width - 8, height = bounds.height - 6;
		final GC gc = event.gc;
		gc.setBackground(GraphPalette.INSTANCE.get(bar.rgb));
		gc.fillRectangle(bounds.x + 4, bounds.y + 3, (int)(width * Math.min(bar.value, bar.scale) / bar.scale), height);
		gc.setForeground(tree.getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
		gc.drawRectangle(bounds.x + 4, bounds.y + 3, width, height);
	}
}
