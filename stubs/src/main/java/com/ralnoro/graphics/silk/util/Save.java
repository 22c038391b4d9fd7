/* Stand-in for the vendor platform's chart image export (renders a Swing component to BMP or PNG with the JDK's imaging) (see README, "Stand-ins"). */
package com.ralnoro.graphics.silk.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

/** Saves components as images. */
public final class Save {
	/** Image type code for BMP. */
	public static final int BMP = 0;
	/** Image type code for PNG. */
	public static final int PNG = 3;

	private Save() {
	}

	/**
	 * Paints the component at its current size (at least 1x1) on a white background and writes
	 * the image to out as BMP (type 0) or PNG (any other type). Works headless.
	 */
	public static void saveAsImage(JComponent component, OutputStream out, int type) {
		int w = Math.max(1, component.getWidth()), h = Math.max(1, component.getHeight());
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, w, h);
			component.doLayout();
			component.printAll(g);
		} finally {
			g.dispose();
		}
		try {
			if (!ImageIO.write(img, type == BMP ? "bmp" : "png", out))
				throw new IOException("No image writer for type " + type);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
