package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The result of an analysis run: its views (AnalysisView) and the resources they show, by ID
 * (XML data or image bytes). Data views are given the resource they refer to.
 */
public class AnalysisResult implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final Map _resources;
	private final List _views;

	public AnalysisResult(Map resources, List views) {
		_resources = resources == null ? new HashMap() : resources;
		_views = views == null ? new ArrayList() : views;
		attachResources(_views);
	}

	public List getViews() {
		return _views;
	}

	private void attachResources(List views) {
		for (Iterator it = views.iterator(); it.hasNext();) {
			Object v = it.next();
			if (v instanceof DataView) {
				DataView dv = (DataView) v;
				if (dv.getData() == null && dv.getDataId() != null) {
					dv.setData(_resources.get(dv.getDataId()));
				}
			}
			else if (v instanceof CompositeView) {
				attachResources(((CompositeView) v).getViews());
			}
			else if (v instanceof StaticImageView) {
				for (Iterator im = ((StaticImageView) v).getImages().iterator(); im.hasNext();) {
					ImageDescriptor d = (ImageDescriptor) im.next();
					if (d.getImage() == null) {
						d.setImage(_resources.get(d.getResourceId()));
					}
				}
			}
		}
	}
}
