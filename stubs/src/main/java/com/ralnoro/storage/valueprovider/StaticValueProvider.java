/* Stand-in for the vendor's storage client library: StaticValueProvider, a fixed list of values per locale. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.valueprovider;

import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.util.ValueItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StaticValueProvider implements ValueProviderInterface {
	private final Map<Locale, List<ValueItem>> _values = new HashMap<Locale, List<ValueItem>>();
	private DataTypeInterface _dataType;
	private boolean _valueDisplayed;

	public StaticValueProvider() {}

	public void setValues(List<ValueItem> values, Locale locale) {
		_values.put(locale, new ArrayList<ValueItem>(values));
	}

	/** The values of the locale; those of its language, or of the default locale, when it has none. */
	public List getValues(Locale locale) throws ValueProviderException {
		List<ValueItem> v = _values.get(locale);
		if (v == null && locale != null) v = _values.get(new Locale(locale.getLanguage()));
		if (v == null) v = _values.get(Locale.getDefault());
		if (v == null && _values.size() == 1) v = _values.values().iterator().next();
		return v == null ? new ArrayList<ValueItem>() : new ArrayList<ValueItem>(v);
	}

	public void setDataType(DataTypeInterface dataType) { _dataType = dataType; }
	public void setValueDisplayed(boolean displayed) { _valueDisplayed = displayed; }
}
