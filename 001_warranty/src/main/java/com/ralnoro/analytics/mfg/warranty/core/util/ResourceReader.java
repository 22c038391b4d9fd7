package com.ralnoro.analytics.mfg.warranty.core.util;

import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

/**
 * Reads a named resource (an XML document, an image, ...) from wherever the implementation keeps
 * them: a directory, the server's catalog.
 */
public interface ResourceReader
{
    /**
     * @param resourceName name of the resource to read
     * @return the resource contents (a String for text, a byte[] for binary), or null when the
     *         resource does not exist
     * @throws WarrantyException if the resource exists but cannot be read
     */
    public Object read(String resourceName)
        throws WarrantyException;
}
