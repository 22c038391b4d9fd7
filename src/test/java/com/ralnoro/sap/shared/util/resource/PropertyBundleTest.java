/*
 * Checks the root property bundle: a known key returns its text, while an unknown key throws
 * PropertyNotFoundException from getString and also from the ServiceException constructor, which
 * therefore looks its key up when constructed.
 */
package com.ralnoro.sap.shared.util.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnoro.sap.shared.util.service.ServiceException;

import org.junit.jupiter.api.Test;

class PropertyBundleTest
{
	/** The code's own error for an invalid (unknown) key name. */
	@Test
	void unknownKeyIsRefused()
	{
		IPropertyBundle bundle = PropertyBundleFactory.getRootR3SharedPropertyBundle();
		assertEquals("Select a single table.", bundle.getString("R3SDUtil.MultRowSelect.txt"));
		assertThrows(PropertyNotFoundException.class, () -> bundle.getString("No.Such.Key.txt"));
		assertThrows(PropertyNotFoundException.class, () -> new ServiceException("No.Such.Key.txt"));
	}
}
