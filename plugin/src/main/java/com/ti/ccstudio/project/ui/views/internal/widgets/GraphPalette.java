/*
 * Shared palette that turns RGB values into SWT Colors and parses colour attributes from link info
 * files. get caches one Color per distinct RGB in a map, so equal RGB values, which compare by
 * their components, reuse the same Color. getRGB maps a name or a #RRGGBB string to an RGB and
 * otherwise gives the caller's fallback.
 */
package com.ti.ccstudio.project.ui.views.internal.widgets;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

public class GraphPalette {
	/**
	 * All callers share this one instance, and with it one cache.
	 */
	public static final GraphPalette INSTANCE = new GraphPalette();
	
	// ---------------------------------------------------------------------------------------------- //
	// Constants
	// ---------------------------------------------------------------------------------------------- //
	
	public static final RGB RGB__BACKGROUND = new RGB(255, 255, 255);
	public static final RGB RGB__RED = new RGB(230, 80, 70);
	public static final RGB RGB__GREEN = new RGB(100, 190, 90);
	public static final RGB RGB__CYAN = new RGB(90, 190, 220);
	
	/* The colour names that the color attributes of a link info file may give. */
	private static final Map<String, RGB> NAMED_RGBS = Map.of(
		"red", RGB__RED, "green", RGB__GREEN, "cyan", RGB__CYAN, "blue", new RGB(70, 110, 220),
		"magenta", new RGB(200, 90, 200), "yellow", new RGB(240, 210, 60), "orange", new RGB(245, 150, 50),
		"gray", new RGB(160, 160, 160), "grey", new RGB(160, 160, 160));
	
	// ---------------------------------------------------------------------------------------------- //
	// Variables
	// ---------------------------------------------------------------------------------------------- //
	
	private final Map<RGB, Color> colours = new HashMap<RGB, Color>();
	
	// ---------------------------------------------------------------------------------------------- //
	// Methods
	// ---------------------------------------------------------------------------------------------- //
	
	public Color get(RGB rgb) {
		// The first request for an RGB creates its Color; later requests return the cached one.
		return colours.computeIfAbsent(rgb, Color::new);
	}
	
	/**
	 * The RGB of a colour name such as "cyan", or of "#RRGGBB", or the fallback when the colour is
	 * absent or not understood.
	 */
	public static RGB getRGB(String colour, RGB fallback) {
		if (colour == null) {
			return fallback;
		}
		// Locale.ENGLISH keeps the lower-casing independent of the user's locale, so " CYAN"
		// becomes "cyan".
		colour = colour.trim().toLowerCase(Locale.ENGLISH);
		if (NAMED_RGBS.containsKey(colour)) {
			return NAMED_RGBS.get(colour);
		}
		// Exactly six hex digits are needed; for example "#1E90ff" becomes 0x1e90ff, giving red
		// 30, green 144 and blue 255, while "#fff" falls back.
		if (colour.matches("#[0-9a-f]{6}")) {
			final int rgb = Integer.parseInt(colour.substring(1), 16);
			// The parsed value fits in 24 bits, so the red part needs no mask.
			return new RGB(rgb >> 16, (rgb >> 8) & 0xff, rgb & 0xff);
		}
		return fallback;
	}
}
