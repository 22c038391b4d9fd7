package com.ralnoro.analytics.mfg.warranty.coreapi.client;

import java.io.Serializable;

/**
 * A color given by its red, green and blue parts, optionally drawn as a gradient.
 */
public class RGBColorModel implements Serializable {
	private static final long serialVersionUID = 16448L;

	private int _red;
	private int _green;
	private int _blue;
	private boolean _hasColorGradient;

	public RGBColorModel(int red, int green, int blue, boolean hasColorGradient) {
		_red = red;
		_green = green;
		_blue = blue;
		_hasColorGradient = hasColorGradient;
	}
}
