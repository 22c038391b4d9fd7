/* Stand-in for the vendor platform's converter from entity attributes to prompts (see README, "Stand-ins"). */
package com.ralnoro.entities.persist;

import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.prompts.PromptValues;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.DateDefinition;
import com.ralnoro.prompts.definitions.DoubleDefinition;
import com.ralnoro.prompts.definitions.IntegerDefinition;
import com.ralnoro.prompts.definitions.PromptDefinition;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.definitions.TextDefinition;
import com.ralnoro.prompts.groups.TransparentGroup;
import com.ralnoro.util.log.LoggerFactoryInterface;

import java.sql.Types;
import java.util.Collections;
import java.util.Locale;
import java.util.prefs.BackingStoreException;

/**
 * Turns entity attributes into prompt definitions (text, integer, number or date after the
 * attribute's SQL type; named and identified by the prefix plus the attribute name) and an entity
 * into prompt values holding its attribute values.
 */
public class EntityConverter {
	public static final EntityConverter DEFAULT_INSTANCE = new EntityConverter();

	public PromptDefinitionInterface newPromptDefinition(AttributeDescriptorInterface descriptor,
			LoggerFactoryInterface logger, String prefix) {
		int sqlType = descriptor.getType() == null ? Types.VARCHAR : descriptor.getType().getSQLType();
		PromptDefinition d;
		Object defaultValue = descriptor.getDefault();
		switch (sqlType) {
		case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: case Types.BIGINT:
			d = new IntegerDefinition();
			defaultValue = defaultValue == null ? null : Integer.valueOf(descriptor.getDefault().trim());
			break;
		case Types.DOUBLE: case Types.FLOAT: case Types.REAL: case Types.NUMERIC: case Types.DECIMAL:
			d = new DoubleDefinition();
			defaultValue = defaultValue == null ? null : Double.valueOf(descriptor.getDefault().trim());
			break;
		case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
			d = new DateDefinition();
			defaultValue = null;
			break;
		default:
			d = new TextDefinition();
		}
		String name = (prefix == null ? "" : prefix) + descriptor.getName();
		d.setPromptName(name);
		d.setPromptID(name);
		String desc = descriptor.getDescription(Locale.getDefault());
		d.setPromptLabel(desc != null ? desc : descriptor.getName(), Locale.ROOT);
		d.setHidden(!descriptor.isVisible());
		if (defaultValue != null)
			d.setDefaultValue(Collections.singletonList(defaultValue));
		if (EntityHelper.isMultipleValuesAllowed(descriptor, null))
			d.setMaximumValueCount(0);
		return d;
	}

	/**
	 * Prompt values with one definition per attribute (but the key), set to the entity's values;
	 * BackingStoreException when an attribute or value does not convert.
	 */
	public PromptValuesInterface newPromptValues(EntityInterface entity, LoggerFactoryInterface logger, String prefix)
			throws BackingStoreException {
		TransparentGroup group = new TransparentGroup();
		PromptValues values = new PromptValues(group);
		if (entity == null)
			return values;
		try {
		for (AttributeDescriptorInterface a : entity.getAttributeDescriptors()) {
			if ("entityKey".equals(a.getName()))
				continue;
			try {
				PromptDefinitionInterface d = newPromptDefinition(a, logger, prefix);
				group.addPromptDefinition(d);
				Object v = entity.getAttribute(a.getName());
				if (v != null)
					values.setPromptValue(d, v);
			} catch (InvalidPromptValueException | IllegalArgumentException e) {
				BackingStoreException b = new BackingStoreException("Attribute " + a.getName() + ": " + e.getMessage());
				b.initCause(e);
				throw b;
			}
		}
		} catch (java.rmi.RemoteException e) {
			BackingStoreException b = new BackingStoreException(e.getMessage());
			b.initCause(e);
			throw b;
		}
		return values;
	}
}
