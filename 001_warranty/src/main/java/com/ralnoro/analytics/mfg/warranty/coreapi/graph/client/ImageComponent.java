package com.ralnoro.analytics.mfg.warranty.coreapi.graph.client;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * The components a graph view is drawn as (one per graph).
 */
public class ImageComponent {
	private final List<JComponent> _images;

	public ImageComponent(List<JComponent> images) {
		_images = images == null ? new ArrayList<JComponent>() : images;
	}

	public List<JComponent> getImages() {
		return _images;
	}
}
