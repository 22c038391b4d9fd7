/* Stand-in for the vendor platform's smart object factory: makes the smart object (MetadataInterface) of a metadata object, by type, from a properties file (see README, "Stand-ins"). */
package com.ralnoro.services.information;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.Metadata;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Properties;

/**
 * The classes of the smart objects are listed in the resource {@value #TYPES_RESOURCE}: a key
 * is a metadata type, or "type@Attribute:value" for the objects of the type with that attribute
 * value; the value is "smart object type,class". The class has a public constructor taking the
 * metadata object. Other objects become plain Metadata objects of their metadata type.
 */
public class Factory {
	public static final String TYPES_RESOURCE = "/com/ralnoro/services/information/factory.properties";

	private static Properties types;

	private static synchronized Properties types() {
		if (types == null) {
			Properties p = new Properties();
			try (InputStream in = Factory.class.getResourceAsStream(TYPES_RESOURCE)) {
				if (in == null) {
					throw new IllegalStateException("resource " + TYPES_RESOURCE + " not found");
				}
				p.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("cannot read " + TYPES_RESOURCE + ": " + e.getMessage(), e);
			}
			types = p;
		}
		return types;
	}

	/** The entry of the factory file for the object: {smart object type, class}, or null. */
	private static String[] entry(CMetadata object) throws RemoteException {
		String type = object.getCMetadataType();
		String found = null;
		for (String key : types().stringPropertyNames()) {
			int at = key.indexOf('@');
			if (at > 0 && key.substring(0, at).equals(type)) {
				String condition = key.substring(at + 1);
				int colon = condition.indexOf(':');
				if (condition.substring(colon + 1).equals(object.attribute(condition.substring(0, colon)))) {
					found = types().getProperty(key);
				}
			}
		}
		if (found == null) {
			found = types().getProperty(type);
		}
		return found == null ? null : found.split("\\s*,\\s*");
	}

	/** The smart object type of the object, e.g. "Folder" for a Tree. */
	public static String getSmartType(CMetadata object) throws RemoteException {
		String[] entry = entry(object);
		return entry == null ? object.getCMetadataType() : entry[0];
	}

	/** The smart object of the metadata object (not yet tied to a repository). */
	public MetadataInterface process(Object repositoryEntity) throws ServiceException, RemoteException {
		if (!(repositoryEntity instanceof CMetadata)) {
			throw new ServiceException("Not a metadata object: " + repositoryEntity);
		}
		String[] entry = entry((CMetadata) repositoryEntity);
		if (entry == null || entry.length < 2) {
			return new Metadata((com.ralnoro.metadata.remote.Root) repositoryEntity);
		}
		try {
			Class<?> smartClass = Class.forName(entry[1]);
			for (Constructor<?> constructor : smartClass.getConstructors()) {
				Class<?>[] parameters = constructor.getParameterTypes();
				if (parameters.length == 1 && parameters[0].isInstance(repositoryEntity)) {
					return (MetadataInterface) constructor.newInstance(repositoryEntity);
				}
			}
			throw new ServiceException(entry[1] + " has no constructor for " + repositoryEntity);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RemoteException) {
				throw (RemoteException) e.getCause();
			}
			throw new ServiceException(e.getCause(), "Cannot make the smart object of " + repositoryEntity);
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new ServiceException(e, "Cannot make the smart object of " + repositoryEntity);
		}
	}
}
