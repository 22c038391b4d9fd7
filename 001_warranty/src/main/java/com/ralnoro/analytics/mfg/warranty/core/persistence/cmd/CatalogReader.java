/*
 * Reads single entries from one schema and catalog through a catalog task, serving as a
 * ResourceReader. Schema and catalog are fixed at construction, so each read call supplies only
 * the entry name, and the content comes back as a String. A missing entry is logged and yields
 * null, while other I/O or queue failures become WarrantyException with the catalog read error
 * code.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.cmd;

import com.ralnoro.analytics.mfg.queue.wsps.sascat.TaskWspsSasCatalog;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.util.ResourceReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class CatalogReader implements ResourceReader
    {
    private static final String INFO_MSG = "Reading catalog {0}.{1}.{2}"; 
    private static final String NOT_FOUND_MSG = "Catalog {0}.{1}.{2} not found";
    
    private String _schemaName;
    private String _catalogName;
        
    private TaskWspsSasCatalog _task;
    
    private static Logger _logger = Logger.getLogger(CatalogReader.class.getName());
    
    public CatalogReader(String schemaName, String catalogName, TaskWspsSasCatalog task)
	{
	_schemaName = schemaName;
	_catalogName = catalogName;
	_task = task;
	}
    
    /* (non-Javadoc)
     * @see com.ralnoro.analytics.mfg.warranty.core.util.ResourceReader#read(java.lang.String)
     */
    public Object read(String resourceName) throws WarrantyException
        {
        try
            {
    	    // The guard skips building the formatted message when info logging is off.
    	    if (_logger.isInfoEnabled())
	        {
    	        _logger.info(MessageFormat.format(INFO_MSG, 
    		   						new Object[] { _schemaName, 
						       _catalogName,
						       resourceName} ));
	        }
    	    
    	    String content = _task.readCatalogEntry(_schemaName, _catalogName, resourceName);
            return content;
            }
        catch (FileNotFoundException fnfe)
    	    {
    	    // This clause comes ahead of the IOException clause, whose exception it extends, so a
    	    // missing entry is logged with its stack trace and returned as null rather than
    	    // thrown. Callers must therefore handle a null result.
    	    _logger.error(MessageFormat.format(NOT_FOUND_MSG, new Object[] {_schemaName,
		    _catalogName,
		    resourceName}), fnfe);
    	    return null;
    	    }
        catch (IOException ioe)
	    {
            throw new WarrantyException(ErrorCode.ANAL_RESULT_CATALOG_READ_ERROR, ioe);
	    }
        catch (QueuingException qe)
            {
            throw new WarrantyException(ErrorCode.ANAL_RESULT_CATALOG_READ_ERROR, qe);        
            }
        }
    }
