package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.io.Serializable;

/**
 * An image of a result, by resource ID, with its bytes once loaded.
 */
public class ImageDescriptor implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final ID _resourceId;
	private Object _image;

	public ImageDescriptor(ID resourceId) {
		_resourceId = resourceId;
	}

	public ID getResourceId() {
		return _resourceId;
	}

	/** The image bytes, or null when not loaded. */
	public Object getImage() {
		return _image;
	}

	public void setImage(Object image) {
		_image = image;
	}
}
