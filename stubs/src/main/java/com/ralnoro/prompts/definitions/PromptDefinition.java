/* Stand-in for the vendor platform's base prompt definition (see README, "Stand-ins"). */
package com.ralnoro.prompts.definitions;

import com.ralnoro.MissingValues;
import com.ralnoro.SpecialValues;
import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.prompts.UserInfo;
import com.ralnoro.prompts.ValidationEntry;
import com.ralnoro.storage.valueprovider.ValueProviderInterface;
import com.ralnoro.util.Guid;
import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.SupportedSpecialValues;
import com.ralnoro.util.SupportedSpecialValuesInterface;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.impl.AbstractPersistence;
import com.ralnoro.util.xmlpersist.impl.LocalizablePersistableString;
import com.ralnoro.util.xmlpersist.impl.PersistHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Holds what every prompt definition has: name, id, labels and descriptions, flags, default
 * value, value count limits, selection order, page size, accepted special values and value
 * provider. Subclasses add their type's constraints through {@link #checkOne}, {@link #writeMore}
 * and {@link #readMore}.
 */
public abstract class PromptDefinition extends AbstractPersistence implements ValueProviderDefinitionInterface,
		SelectableDefinitionInterface, SupportedSpecialValuesInterface {
	private String _name;
	private String _id = Guid.makeGuid();
	private LocalizablePersistableString _labels = new LocalizablePersistableString();
	private LocalizablePersistableString _descriptions = new LocalizablePersistableString();
	private boolean _hidden;
	private boolean _fixed;
	private boolean _allowUserValues = true;
	private boolean _selectionOrdered;
	private int _pageSize;
	private int _minValueCount;
	private int _maxValueCount = 1;
	private List<Object> _defaultValue;
	private SupportedSpecialValues _specialValues;
	private ValueProviderInterface _valueProvider;
	private UserInfo _userInfo = new UserInfo();

	public String getPromptName() {
		return _name;
	}

	public void setPromptName(String name) {
		_name = name;
	}

	public String getPromptID() {
		return _id;
	}

	public void setPromptID(String id) {
		_id = id;
	}

	public LocalizableString getPromptLabels() {
		return _labels;
	}

	public LocalizableString getPromptDescriptions() {
		return _descriptions;
	}

	public String getPromptLabel(Locale locale) {
		String s = _labels.getText(locale);
		return s != null ? s : _name;
	}

	public void setPromptLabel(String label, Locale locale) {
		_labels.setText(label, locale);
	}

	public String getPromptDescription(Locale locale) {
		return _descriptions.getText(locale);
	}

	public void setPromptDescription(String description, Locale locale) {
		_descriptions.setText(description, locale);
	}

	public boolean isHidden() {
		return _hidden;
	}

	public void setHidden(boolean hidden) {
		_hidden = hidden;
	}

	public boolean isFixed() {
		return _fixed;
	}

	public void setFixed(boolean fixed) {
		_fixed = fixed;
	}

	public void setAllowUserValues(boolean allow) {
		_allowUserValues = allow;
	}

	public void setSelectionOrdered(boolean ordered) {
		_selectionOrdered = ordered;
	}

	public void setPageSize(int pageSize) {
		_pageSize = pageSize;
	}

	public int getMinimumValueCount() {
		return _minValueCount;
	}

	public void setMinimumValueCount(int count) {
		_minValueCount = count;
	}

	public int getMaximumValueCount() {
		return _maxValueCount;
	}

	public void setMaximumValueCount(int count) {
		_maxValueCount = count;
	}

	public int getSelectionType() {
		return _maxValueCount == 1 ? SINGLE_SELECTION : _selectionOrdered ? MULTIPLE_ORDERED_SELECTION : MULTIPLE_SELECTION;
	}

	/** The default value: null, the single value, or the list of values for multiple selection. */
	public Object getDefaultValue() {
		if (_defaultValue == null || _defaultValue.isEmpty())
			return null;
		return getSelectionType() == SINGLE_SELECTION ? _defaultValue.get(0) : new ArrayList<Object>(_defaultValue);
	}

	public void setDefaultValue(List<Object> values) {
		_defaultValue = values == null ? null : new ArrayList<Object>(values);
	}

	public SupportedSpecialValues getSupportedSpecialValues() {
		return _specialValues;
	}

	public void setSupportedSpecialValues(SupportedSpecialValues values) {
		_specialValues = values;
	}

	public ValueProviderInterface getValueProvider() {
		return _valueProvider;
	}

	public void setValueProvider(ValueProviderInterface provider) {
		_valueProvider = provider;
	}

	public UserInfo getUserInfo() {
		return _userInfo;
	}

	public abstract DataTypeInterface getPromptDataType();

	@SuppressWarnings("unchecked")
	public <T> List<T> getReferencedResources(Class<T> type, boolean recursive) {
		List<T> out = new ArrayList<T>();
		if (_valueProvider instanceof ReferencingProvider)
			for (Object o : ((ReferencingProvider) _valueProvider).getReferencedObjects())
				if (type.isInstance(o))
					out.add((T) o);
		return out;
	}

	/** A value provider that refers to objects of the host (e.g. data items). */
	public interface ReferencingProvider {
		List<Object> getReferencedObjects();
	}

	public Collection<ValidationEntry> validateDefinition(Locale locale) {
		List<ValidationEntry> out = new ArrayList<ValidationEntry>();
		if (_name == null || _name.trim().isEmpty())
			out.add(new ValidationEntry("The prompt has no name."));
		if (_minValueCount < 0 || (_maxValueCount > 0 && _minValueCount > _maxValueCount))
			out.add(new ValidationEntry("Prompt " + _name + ": the minimum value count " + _minValueCount
					+ " does not fit the maximum " + _maxValueCount + "."));
		if (!_allowUserValues && _valueProvider == null)
			out.add(new ValidationEntry("Prompt " + _name + " allows no user values and has no value provider."));
		if (_defaultValue != null) {
			try {
				validateValue(_defaultValue);
			} catch (InvalidPromptValueException e) {
				out.add(new ValidationEntry("Prompt " + _name + ": default value: " + e.getMessage()));
			}
		}
		return out;
	}

	/**
	 * Checks a value (a single value, or a list or array for multiple selection) against the
	 * value count and the type's constraints. Special values pass when accepted.
	 */
	public Object validateValue(Object value) throws InvalidPromptValueException {
		List<Object> values = value instanceof Collection ? new ArrayList<Object>((Collection<?>) value)
				: value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
				: value == null ? Collections.emptyList() : Collections.singletonList(value);
		if (values.size() < _minValueCount)
			throw new InvalidPromptValueException("Prompt " + _name + " needs at least " + _minValueCount + " value(s).");
		if (_maxValueCount > 0 && values.size() > _maxValueCount)
			throw new InvalidPromptValueException("Prompt " + _name + " takes at most " + _maxValueCount + " value(s).");
		for (Object v : values) {
			if (v instanceof MissingValues) {
				if (_specialValues == null || !_specialValues.isMissingValuesSupported())
					throw new InvalidPromptValueException("Prompt " + _name + " does not accept missing values.");
			} else if (v instanceof SpecialValues) {
				if (_specialValues == null || !_specialValues.isAllSupported())
					throw new InvalidPromptValueException("Prompt " + _name + " does not accept " + v + ".");
			} else if (v != null) {
				checkOne(v);
			}
		}
		return value;
	}

	/** Checks one ordinary value against the type's constraints. */
	protected abstract void checkOne(Object value) throws InvalidPromptValueException;

	protected InvalidPromptValueException invalid(Object value, String why) {
		return new InvalidPromptValueException("Prompt " + _name + ": value " + value + " " + why + ".");
	}

	public Object clone() {
		try {
			PromptDefinition c = (PromptDefinition) super.clone();
			c._labels = (LocalizablePersistableString) _labels.clone();
			c._descriptions = (LocalizablePersistableString) _descriptions.clone();
			c._defaultValue = _defaultValue == null ? null : new ArrayList<Object>(_defaultValue);
			c._userInfo = new UserInfo();
			for (java.util.Map.Entry<String, String> e : _userInfo.asMap().entrySet())
				c._userInfo.put(e.getKey(), e.getValue());
			return c;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	protected final void writeContent(Element e, PromptsWritingContext context) throws BackingStoreException {
		e.setAttribute("name", _name == null ? "" : _name);
		e.setAttribute("promptId", _id);
		e.setAttribute("hidden", Boolean.toString(_hidden));
		e.setAttribute("fixed", Boolean.toString(_fixed));
		e.setAttribute("allowUserValues", Boolean.toString(_allowUserValues));
		e.setAttribute("selectionOrdered", Boolean.toString(_selectionOrdered));
		e.setAttribute("pageSize", Integer.toString(_pageSize));
		e.setAttribute("minValueCount", Integer.toString(_minValueCount));
		e.setAttribute("maxValueCount", Integer.toString(_maxValueCount));
		if (_specialValues != null) {
			e.setAttribute("missingSupported", Boolean.toString(_specialValues.isMissingValuesSupported()));
			e.setAttribute("allSupported", Boolean.toString(_specialValues.isAllSupported()));
			e.setAttribute("otherSupported", Boolean.toString(_specialValues.isOtherSupported()));
		}
		Element labels = e.getOwnerDocument().createElement("Labels");
		_labels.write(labels, context);
		e.appendChild(labels);
		Element descs = e.getOwnerDocument().createElement("Descriptions");
		_descriptions.write(descs, context);
		e.appendChild(descs);
		for (java.util.Map.Entry<String, String> u : _userInfo.asMap().entrySet()) {
			Element ue = e.getOwnerDocument().createElement("UserInfo");
			ue.setAttribute("key", u.getKey());
			ue.setTextContent(u.getValue());
			e.appendChild(ue);
		}
		if (_defaultValue != null)
			PersistHelper.writeValue(e, "DefaultValue", _defaultValue, context);
		if (_valueProvider instanceof AbstractPersistence)
			PersistHelper.writeValue(e, "ValueProvider", _valueProvider, context);
		writeMore(e, context);
	}

	@SuppressWarnings("unchecked")
	protected final void readContent(Element e, PromptsReadingContext context) throws SAXException {
		_name = e.getAttribute("name");
		_id = e.getAttribute("promptId");
		_hidden = Boolean.parseBoolean(e.getAttribute("hidden"));
		_fixed = Boolean.parseBoolean(e.getAttribute("fixed"));
		_allowUserValues = Boolean.parseBoolean(e.getAttribute("allowUserValues"));
		_selectionOrdered = Boolean.parseBoolean(e.getAttribute("selectionOrdered"));
		_pageSize = Integer.parseInt(e.getAttribute("pageSize"));
		_minValueCount = Integer.parseInt(e.getAttribute("minValueCount"));
		_maxValueCount = Integer.parseInt(e.getAttribute("maxValueCount"));
		if (e.hasAttribute("missingSupported")) {
			_specialValues = new SupportedSpecialValues();
			_specialValues.setMissingValuesSupported(Boolean.parseBoolean(e.getAttribute("missingSupported")));
			_specialValues.setAllSupported(Boolean.parseBoolean(e.getAttribute("allSupported")));
			_specialValues.setOtherSupported(Boolean.parseBoolean(e.getAttribute("otherSupported")));
		}
		Element labels = PersistHelper.child(e, "Labels");
		if (labels != null && PersistHelper.child(labels, null) != null)
			_labels = LocalizablePersistableString.read(PersistHelper.child(labels, null));
		Element descs = PersistHelper.child(e, "Descriptions");
		if (descs != null && PersistHelper.child(descs, null) != null)
			_descriptions = LocalizablePersistableString.read(PersistHelper.child(descs, null));
		for (Element ue : PersistHelper.children(e, "UserInfo"))
			_userInfo.put(ue.getAttribute("key"), ue.getTextContent());
		Element dv = PersistHelper.child(e, "DefaultValue");
		if (dv != null)
			_defaultValue = (List<Object>) PersistHelper.readValue(dv, context);
		Element vp = PersistHelper.child(e, "ValueProvider");
		if (vp != null)
			_valueProvider = (ValueProviderInterface) PersistHelper.readValue(vp, context);
		readMore(e, context);
	}

	/** Writes the type's own constraints as attributes or children of e. */
	protected abstract void writeMore(Element e, PromptsWritingContext context) throws BackingStoreException;

	/** Reads what {@link #writeMore} wrote. */
	protected abstract void readMore(Element e, PromptsReadingContext context) throws SAXException;

	public String toString() {
		return getClass().getSimpleName() + "[" + _name + "]";
	}
}
