/*
 * Loads named resources from one fixed directory and picks the reader by extension. jpeg and jpg
 * files are read through FileUtil; xml files are read through XMLUtil. Any other name returns null
 * without error, and so does a file that does not exist, so callers cannot tell those cases apart.
 * I/O failures are rethrown as WarrantyException carrying the file path.
 */
package com.ralnoro.analytics.mfg.warranty.core.util;

import com.ralnoro.analytics.mfg.queueapi.client.XMLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileReader
    implements ResourceReader
{
    /**
     * Each pattern must match the whole lowercased name, so report.XML counts as text. Because
     * [^.]+? allows no dots, a name such as a.b.xml matches neither pattern and reads as null.
     */
    private final static String TEXT_FILE_TYPES = "[^.]+?\\.((xml))";
    private final static String BINARY_FILE_TYPES = "[^.]+?\\.((jpeg)|(jpg))";
    private final File _dir;



    public FileReader(File dir)
    {
        if (dir == null)
            throw new IllegalArgumentException("null directory");
        _dir = dir;
    }



    public Object read(String fileName)
        throws WarrantyException
    {
        Object rval = null;
        File file = new File(_dir, fileName);

        try
        {
            System.out.println("FileReader.read: " + file.getPath());
            if (file.exists())
            {
                InputStream istream = new FileInputStream(file);
                try
                {
                    if (isBinaryFile(fileName))
                    {
                        rval = FileUtil.readInputStream(istream);
                    }
                    else if (isTextFile(fileName))
                    {
                        rval = XMLUtil.readInputStream(istream);
                    }
                }
                finally
                {
                    // Runs even when reading throws; a close failure is an IOException and is
                    // wrapped the same way.
                    istream.close();
                }
            }
        }
        catch (IOException e)
        {
            throw new WarrantyException(file.getPath(), e);
        }

        return rval;
    }



    private boolean isTextFile(String fileName)
    {
        return fileName.toLowerCase().matches(TEXT_FILE_TYPES);
    }



    private boolean isBinaryFile(String fileName)
    {
        return fileName.toLowerCase().matches(BINARY_FILE_TYPES);
    }
}
