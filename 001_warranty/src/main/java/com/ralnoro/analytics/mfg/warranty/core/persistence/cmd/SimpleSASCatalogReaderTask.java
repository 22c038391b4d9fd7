/*
 * Reads one catalog entry, named by library, catalog and entry, and passes it on as an inter-task
 * result. The inherited execute calls doExecute, which reads the entry and passes the text through
 * processContent. The returned object is stored under getResultName, which falls back to a fixed
 * name when no output parameter name was given. Subclasses override processContent to turn the
 * text into another object; by default, the text is returned unchanged.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.cmd;

import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.text.Message;

public class SimpleSASCatalogReaderTask extends BaseSASCatalogTask
    {
    protected static final String ERROR = "Failed to read {0}.{1}.{2}";

    protected String _catalogLibName;
    protected String _catalogName;
    protected String _catalogFileName;
    protected String _itcOutputParamName;
    
    public SimpleSASCatalogReaderTask(SessionInfo si, String catalogLibName, String catalogName, String catalogFileName)
	{
	this(si, catalogLibName, catalogName, catalogFileName, null);
	}

    public SimpleSASCatalogReaderTask(SessionInfo si, String catalogLibName, String catalogName, String catalogFileName, String itcOutputParamName)
	{
	super(si);
	// The three catalog names are required; only the output result name may be null.
	if (catalogLibName == null)
	    {
	    throw new IllegalArgumentException("null catalogLibName");
	    }
	if (catalogName == null)
	    {
	    throw new IllegalArgumentException("null catalogName");
	    }
	if (catalogFileName == null)
	    {
	    throw new IllegalArgumentException("null catalogFileName");
	    }
	if (itcOutputParamName == null)
	    {
	    // Reassigning the parameter itself is what lets the default reach the field assignment
	    // below.
	    itcOutputParamName = "itcDefaultSasCatalogReaderOut";
	    }
	
	_catalogLibName = catalogLibName;
	_catalogName = catalogName;
	_catalogFileName = catalogFileName;
	_itcOutputParamName = itcOutputParamName;
	}

    @Override
    public String getResultName()
	{
	return _itcOutputParamName;
	}

    @Override
    protected Object doExecute() throws WarrantyException, QueuingException
	{
	Object content = null;
	
        try
            {
	    String contentStr = readCatalogEntry(_catalogLibName, _catalogName, _catalogFileName);
	    content = processContent(contentStr);
	    return content;
            }
        catch (Exception ioe)
            {
            // Any failure from the read or from processContent, checked or unchecked, is wrapped
            // with the cause kept. The message names all three parts; for names a, b and c it
            // reads "Failed to read a.b.c".
            throw new WarrantyException(Message.format(ERROR, new Object[] {_catalogLibName, _catalogName, _catalogFileName}), ioe);
            }
	}
    
    protected Object processContent(String content) throws Exception
	{
	// by default does no processing
	return content;
	}
    }
