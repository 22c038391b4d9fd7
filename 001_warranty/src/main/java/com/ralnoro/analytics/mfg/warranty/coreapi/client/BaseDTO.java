package com.ralnoro.analytics.mfg.warranty.coreapi.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the data transfer objects passed between the mid-tier and its clients.
 */
public abstract class BaseDTO implements Serializable {
	private static final long serialVersionUID = 16448L;

	/**
	 * A new list holding deep copies of the (serializable) items, made by serialization; objects
	 * shared between items stay shared in the copy. A null list gives null.
	 */
	public static List deepCopy(List items) {
		if (items == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(new ArrayList(items));
			out.close();
			return (List) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (IOException e) {
			throw new IllegalStateException("Failed to copy list", e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Failed to copy list", e);
		}
	}
}
