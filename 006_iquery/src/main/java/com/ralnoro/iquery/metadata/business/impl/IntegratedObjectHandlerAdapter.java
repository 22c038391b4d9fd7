package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.prompts.util.PromptContentHandler;
import com.ralnoro.util.log.LoggerFactoryInterface;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * This class is intended as a wrapper for {@link EntityHandler} and
 * {@link PromptContentHandler}, so that both kinds of handlers can be treated
 * alike even though neither one is a subclass of the other.
 */
public class IntegratedObjectHandlerAdapter implements ObjectProvider {
    /**
     * Creates an adapter around a new {@link EntityHandler} or
     * {@link PromptContentHandler} for the given element.
     * @param elementName the name of the element to be handled next by this
     *            handler.
     * @param readingContext the current context for reading metadata. It is
     *            needed to be able to create a properly-initialized
     *            promptsreadingcontext.
     * @return An adapter for an integrated object content handler, or
     *         <code>null</code> if no content handler is available for the
     *         element.
     * @throws SAXException if creating the content handler fails.
     * @see EntityHandler
     * @see PromptContentHandler
     */
    public static IntegratedObjectHandlerAdapter newAdapterForElement(
        String elementName,
        ReadingContextV2 readingContext) throws SAXException {
        // This stays null when no handler exists for the element, so callers must check for null.
        IntegratedObjectHandlerAdapter out = null;

        ContentHandler handler;
        handler = getIntegratedObjectContentHandler(elementName, readingContext);
        if (handler != null) {
            out = new IntegratedObjectHandlerAdapter(handler);
        }
        return out;
    }

    private ContentHandler _handler;

    /**
     * Constructor.
     * @param handler A reference to a non-null entity or prompt handler.
     * @throws IQueryServicesRuntimeException if handler is not a valid content
     *             handler
     */
    private IntegratedObjectHandlerAdapter(ContentHandler handler) {
        // Only entity and prompt handlers are accepted. newAdapterForElement never passes null
        // here, because it checks first.
        if (!(handler instanceof EntityHandler)
            && (!(handler instanceof PromptContentHandler))) {
            MessageFormatter formatter = IQMetadataResourceBundle
                .getMessageFormatter(
                    "IntegratedObjectHandlerAdapter.InvalidContentHandler.fmt.txt",
                    handler.getClass().getName());
            throw new IQueryServicesRuntimeException(formatter);
        }

        _handler = handler;
    }

    /**
     * Returns the ContentHandler that was passed to this object at constructor
     * time.
     * @return The ContentHandler that was passed to this object at constructor
     *         time.
     */
    public ContentHandler getContentHandler() {
        return _handler;
    }

    /**
     * Checks whether the wrapped content handler is done parsing. A prompt
     * handler is done once its object is available.
     * @return <code>true</code> if the content handler is finished
     *         <code>false</code> otherwise.
     */
    public boolean isDone() {
    	// A prompt handler has no done flag, so a non-null object counts as done. Any other
    	// handler type reports false.
    	boolean out = false;
        if (_handler instanceof EntityHandler) {
        	out = ((EntityHandler) _handler).isDone();
        }
        else if (_handler instanceof PromptContentHandler) {
        	out = ((PromptContentHandler)_handler).getObject() != null;
        }
        return out;
    }
    

    /**
     * Returns the object being built or <code>null</code> if the object is not
     * available yet.
     * @return the object being built or <code>null</code> if not available yet.
     */
    public Object getObject() {
    	Object out = null;
    	// This is null while the entity or prompt object is still being built.
    	if (_handler instanceof EntityHandler) {
    		out = ((EntityHandler)_handler).getEntity();
    	}
    	else if (_handler instanceof PromptContentHandler) {
    		out = ((PromptContentHandler)_handler).getObject();
    	}
        return out;
    }

    /**
     * Creates the content handler for the given element: an EntityHandler for
     * an Entity element, otherwise a prompt handler.
     * @param elementName name of the element to be parsed next.
     * @param readingContext the current reading context for parsing metadata.
     * @return a PromptHandler or EntityHandler, or <code>null</code> if no
     *         prompt handler supports the element.
     * @throws SAXException if creating the content handler fails.
     */
    private static ContentHandler getIntegratedObjectContentHandler(
        String elementName,
        ReadingContextV2 readingContext) throws SAXException {
        ContentHandler out = null;

        Object o;
        // Only the exact name "Entity" gets an EntityHandler, built on the document the context
        // reuses. Every other name goes to the prompt factory, which may return null.
        if ("Entity".equals(elementName)) {
            o = new EntityHandler(readingContext.getDocToReuseForReadingEntities());
        } else {
            LoggerFactoryInterface pvLogger = 
                readingContext.getPromptsLogger();
            PromptsReadingContext prc = readingContext
                .getReusedPromptsReadingContext();
            o = PromptContentHandler.newHandlerForElement2(elementName,
                pvLogger, prc);
        }
        // Both branches must yield a ContentHandler, or this cast fails.
        out = (ContentHandler) o;

        return out;
    }
}
