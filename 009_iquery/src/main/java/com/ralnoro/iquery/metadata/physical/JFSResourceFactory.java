package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.util.ArrayList;

/**
 * Factory for constructing JFS Resource object for a given Metadata object. This is
 * supposed to be the only JFSResouce Object factory used within the JFS Access Path
 * implementation. It is a convenience.
 */
public class JFSResourceFactory {

    // Pairs of (metadata interface, JFS resource implementation)
    private static final ArrayList mappings = new ArrayList();

    /**
     * Class objects are looked up by name once and cached here. A missing class raises
     * NoClassDefFoundError through classForName, which fails class initialization.
     */
    static Class storedProcessInterfaceClass;
    static Class jfsStoredProcessClass;
    static Class jfsResourceFactoryClass;
    static Class jfsResourceClass;

    static {
        // Entries must be added in pairs, interface first and implementation second, because the
        // lookup below steps through the list by two.
        mappings.add((storedProcessInterfaceClass == null ? (storedProcessInterfaceClass = classForName("com.ralnoro.services.storedprocess.metadata.StoredProcessInterface")) : storedProcessInterfaceClass));
        mappings.add((jfsStoredProcessClass == null ? (jfsStoredProcessClass = classForName("com.ralnoro.iquery.metadata.physical.jfs.JFSStoredProcess")) : jfsStoredProcessClass));
    }

    /**
     * Based on the Metadata object passed, constuct and return a corresponding
     * JFS Resouce implementation.
     * @param metadataInterface a Metadata Interface to the JFS Resource.
     * @return JFSResource implementation, or null if none is mapped.
     */
    public static JFSResource newJFSResource(MetadataInterface metadataInterface)
        throws MetadataException {

        JFSResource newInstance = null;

        // Get the list of implemented interfaces
        Class [] clazzes = metadataInterface.getClass().getInterfaces();
        // Index of the matching implementation entry, or -1 when no interface matched.
        int c = -1;
        // getInterfaces lists only interfaces declared by the object's own class, not those
        // inherited from superclasses.
        int cnt = clazzes.length;
        int y = mappings.size();

        Class currentInterface;

        // Figure out which interface matches this Metadata Object
        for (int x = 0; x < cnt; x++) {

            currentInterface = clazzes[x];
            // Even indexes hold interfaces, so z visits only those.
            for (int z = 0; z < y; z+=2) {
                
                // Test to see if both interfaces match
                if (currentInterface.equals((Class)mappings.get(z))) {
                    // The implementation sits right after its interface. A match at index 0 gives
                    // 1.
                    c = z + 1;
                    // take em down and break out
                    x = cnt;
                    // Setting both indexes to their limits ends both loops at the first match.
                    // Interface declaration order decides which mapping wins.
                    z = y;
                }
            }
        }

        // With no mapping, null is returned and only a debug message is written.
        if ( c == -1) {

            if (Logger.isDebugEnabled((jfsResourceFactoryClass == null ? (jfsResourceFactoryClass = classForName("com.ralnoro.iquery.metadata.physical.JFSResourceFactory")) : jfsResourceFactoryClass))) {
                Logger.debug("No MetadataResource defined for the MetadataInterface  " + metadataInterface.getClass(), (jfsResourceFactoryClass == null ? (jfsResourceFactoryClass = classForName("com.ralnoro.iquery.metadata.physical.JFSResourceFactory")) : jfsResourceFactoryClass));
            }

        } else  {

            try {
                // Construct instance of resource and return it ...
                Class clazz = (Class)mappings.get(c);
                // The implementation needs a public constructor taking exactly the mapped
                // interface type. A missing constructor, a throwing constructor or a failed cast
                // is logged and wrapped below.
                newInstance = (JFSResource)clazz.getConstructor(((Class)mappings.get(c-1))).newInstance(metadataInterface);


            } catch (Exception exception) {

                // Log the exception
                Logger.error(IQMetadataResourceBundle.getStringResource("JFSResourceFactory.ExceptionCreatingMetadataObj.txt"), (jfsResourceClass == null ? (jfsResourceClass = classForName("com.ralnoro.iquery.metadata.physical.JFSResource")) : jfsResourceClass), exception);

                // Wrap the exception
                throw new MetadataException(exception, null);
            }
        }

        return newInstance;
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError so it can be used in static
     * initialization without a checked exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
