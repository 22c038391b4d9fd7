/*
 * Holds the list of fixed images that an analysis view shows, and keeps that list non-null from
 * construction onward.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import java.util.ArrayList;
import java.util.List;

/**
 * A view showing fixed images (ImageDescriptor).
 */
public class StaticImageView extends AnalysisView {
	private static final long serialVersionUID = 16448L;

	private List _images = new ArrayList();

	public List getImages() {
		return _images;
	}

	/**
	 * A null argument becomes a new empty list, so getImages never returns null. Any other list is
	 * stored as given and shared with the caller.
	 */
	public void setImages(List images) {
		_images = images == null ? new ArrayList() : images;
	}
}
