package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview;

import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputField;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValue;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Checks the current values of input fields against each field's validator: text values must
 * parse, typed values must format. The result maps the ID of each field that has invalid values
 * to the list of its invalid InputFieldValues; valid fields do not appear in it.
 */
public class InputFieldValueValidator extends DomainObjectHandler {
	private static final Logger _logger = Logger.getLogger(InputFieldValueValidator.class.getName());

	public InputFieldValueValidator(SQLUtil sqlUtil, Connection dbx) {
		super(sqlUtil, dbx);
	}

	/**
	 * Validates the current values of the given input fields.
	 *
	 * @param inputFields list of InputField
	 * @param stopAtFirstInvalidField true to stop at the first field found invalid
	 * @return map of field ID to the list of its invalid values; empty when all are valid
	 * @throws WarrantyException if a field is of an unexpected class
	 */
	public Map validate(List inputFields, boolean stopAtFirstInvalidField) throws WarrantyException {
		Map invalid = new HashMap();
		if (inputFields == null) {
			return invalid;
		}
		Iterator itr = inputFields.iterator();
		while (itr.hasNext()) {
			Object o = itr.next();
			if (!(o instanceof InputField)) {
				throw new WarrantyException("Not an input field: " + o);
			}
			InputField field = (InputField) o;
			List badValues = validate(field);
			if (!badValues.isEmpty()) {
				invalid.put(field.getId(), badValues);
				if (stopAtFirstInvalidField) {
					break;
				}
			}
		}
		return invalid;
	}

	/**
	 * @return the invalid current values of one field; empty when the field has no validator
	 */
	private List validate(InputField field) {
		List badValues = new ArrayList(0);
		InputFieldValidator validator = field.getValidator();
		List values = field.getCurrentValues();
		if (validator == null || values == null) {
			return badValues;
		}
		Iterator itr = values.iterator();
		while (itr.hasNext()) {
			InputFieldValue value = (InputFieldValue) itr.next();
			Object actual = value == null ? null : value.getActualValue();
			// Empty values are the business of the field's minimum value count, not of the validator.
			if (actual == null || (actual instanceof String && ((String) actual).trim().length() == 0)) {
				continue;
			}
			try {
				if (actual instanceof String) {
					validator.parseValue((String) actual);
				} else {
					validator.formatValue(actual);
				}
			} catch (IllegalArgumentException e) {
				if (_logger.isDebugEnabled()) {
					_logger.debug("Invalid value '" + actual + "' for input field " + field.getName() + ": " + e.getMessage());
				}
				badValues.add(value);
			}
		}
		return badValues;
	}
}
