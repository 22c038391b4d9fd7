/* Stand-in for the vendor platform's search filter component: a condition on an attribute, or an AND/OR of components (see README, "Stand-ins"). */
package com.ralnoro.services.information;

import com.ralnoro.metadata.remote.CMetadata;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * A condition "attribute equals value" (comparison 0), or, made with no arguments, a group of
 * components joined by AND (aggregation 0, the default) or OR (aggregation 1). The attribute
 * "Id" is the object's id, "Name" its name; others are attributes of the object.
 */
public class FilterComponent {
	public static final int EQUALS = 0;
	public static final int AND = 0;
	public static final int OR = 1;

	private final String attribute;
	private final int comparison;
	private final String value;
	private final List<FilterComponent> components = new ArrayList<FilterComponent>();
	private int aggregation = AND;

	public FilterComponent() {
		this(null, EQUALS, null);
	}

	public FilterComponent(String attribute, int comparison, String value) {
		if (comparison != EQUALS) {
			throw new IllegalArgumentException("Only the comparison EQUALS (0) is supported: " + comparison);
		}
		this.attribute = attribute;
		this.comparison = comparison;
		this.value = value;
	}

	public void addComponent(FilterComponent component) {
		components.add(component);
	}

	/** 0 AND, 1 OR. */
	public void setAggregation(int aggregation) {
		this.aggregation = aggregation;
	}

	/** Whether the object meets this component. */
	public boolean matches(CMetadata object) throws RemoteException {
		if (attribute != null) {
			String actual = "Id".equalsIgnoreCase(attribute) ? object.getFQID()
				: "Name".equalsIgnoreCase(attribute) ? object.getName() : object.attribute(attribute);
			if (!(value == null ? actual == null : value.equals(actual))) {
				return false;
			}
		}
		if (components.isEmpty()) {
			return true;
		}
		for (FilterComponent component : components) {
			boolean met = component.matches(object);
			if (aggregation == OR && met) {
				return true;
			}
			if (aggregation != OR && !met) {
				return false;
			}
		}
		return aggregation != OR;
	}
}
