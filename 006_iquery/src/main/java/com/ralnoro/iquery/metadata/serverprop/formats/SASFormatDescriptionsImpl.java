/*
 * Indexes format descriptions by category and by name. The constructor keeps the category map and
 * copies each description into a flat list and a map keyed by upper-case base name.
 */
package com.ralnoro.iquery.metadata.serverprop.formats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The format descriptions, kept by category and by upper-case base name.
 */
class SASFormatDescriptionsImpl implements SASFormatDescriptions
{
	private final Map<SASFormatCategory, List<SASFormatDescription>> _byCategory;
	private final Map<String, SASFormatDescription> _byName = new HashMap<String, SASFormatDescription>();
	private final List<SASFormatDescription> _all = new ArrayList<SASFormatDescription>();

	SASFormatDescriptionsImpl(Map<SASFormatCategory, List<SASFormatDescription>> formatsByTypes)
	{
		// Kept by reference, so later changes to the caller's lists show in category lookups but
		// not in the flat list or the name map.
		_byCategory = formatsByTypes;
		for (List<SASFormatDescription> list : formatsByTypes.values())
		{
			for (SASFormatDescription desc : list)
			{
				_all.add(desc);
				// A later description with the same upper-case name replaces the earlier one here,
				// but both stay in the flat list.
				_byName.put(desc.getBaseFormatName().toUpperCase(), desc);
			}
		}
	}

	public List<SASFormatDescription> getAllSASFormatDescriptions()
	{
		return Collections.unmodifiableList(_all);
	}

	public List<SASFormatDescription> getSASFormatDescriptions(SASFormatCategory type)
	{
		List<SASFormatDescription> list = _byCategory.get(type);
		return list == null ? Collections.<SASFormatDescription>emptyList() : Collections.unmodifiableList(list);
	}

	public SASFormatDescription getFormatDescription(String baseFormatName)
	{
		// Trims and upper-cases the name, so " comma " finds the COMMA entry.
		return baseFormatName == null ? null : _byName.get(baseFormatName.trim().toUpperCase());
	}
}
