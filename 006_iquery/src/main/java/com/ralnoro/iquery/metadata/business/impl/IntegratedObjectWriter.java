/*
 * Writes prompt definitions, prompt groups, other persistable objects, localizable strings and
 * entities as new child elements of a DOM node. Each write goes through the caller's
 * WritingContext, which supplies the prompts writing context and holds the referenced private
 * prompts and the model version. When the context reports a write to OMR, a prompt definition is
 * stored as a private prompt object and only an AssociatedPromptUse reference goes into the XML.
 * An entity without meaningful content adds no element. An entity that reports a version raises
 * the context's model version, or fails if that version is newer than this software.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.entities.persist.EntityPersistenceUtility;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroupInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.prompt.OMRPromptDefinitionInterface;
import com.ralnoro.services.information.metadata.prompt.PromptsPersistUtil;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.xmlpersist.PersistenceInterface;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The purpose of this class is to provide a convenient way to write
 * into an XML document prompt objects, entities and localizable strings,
 * to skip entities without meaningful content, and to adjust the model
 * version of the resulting XML document if some of the objects imply a
 * newer version.
 */
class IntegratedObjectWriter {
    
    static final String XML_LANG_ATTR_TAG = "xml:lang";
    
    
    private static final Logger _logger = LogManager.getLogger(IntegratedObjectWriter.class);
    
    /**
     * Created once when the class loads. The constructor is private, so getInstance is the only
     * way to reach it. Every field is static and final or read-only after class loading, so all
     * per-write state lives in the WritingContext passed to each call.
     */
    private static IntegratedObjectWriter _singletonInstance = 
        new IntegratedObjectWriter();
    
    /**
     * The external identity returned by addReferencedPrivatePrompt is appended to this prefix. For
     * example, identity "P1" gives the name "Private Prompt. ID in XML: P1".
     */
    static final String 
        PRIVATE_PROMPT_NAME_PREFIX = "Private Prompt. ID in XML: ";

    /**
     * Only the keys are meaningful; each value is null, which HashMap permits. Both maps are made
     * unmodifiable once filled, so they can be shared by every write.
     */
    private static Map 
        PROMPT_WRITING_OPTIONS,
        PROMPTGROUP_WRITING_OPTIONS;
    
    static {
        PROMPT_WRITING_OPTIONS = new HashMap( 4 );
        
        PROMPT_WRITING_OPTIONS.put(
            "PROMPT_VALUES_XML_WRITE_ALL_DEFINITIONS", 
            null );
        
        PROMPT_WRITING_OPTIONS.put( 
            "removeUnreferencedPersistenceIDs", 
            null );

        PROMPT_WRITING_OPTIONS = 
            Collections.unmodifiableMap( PROMPT_WRITING_OPTIONS );
        
        // Starts as a copy of the prompt options, so the putAll must run after those options are
        // complete. Prompt groups therefore get every prompt option plus the refs-not-definitions
        // key.
        PROMPTGROUP_WRITING_OPTIONS = new HashMap( 4 );
        
        PROMPTGROUP_WRITING_OPTIONS.putAll( PROMPT_WRITING_OPTIONS );
        
        PROMPTGROUP_WRITING_OPTIONS.put( 
            "PROMPT_GROUP_XML_WRITE_REFS_NOT_DEFINITIONS", 
            null );

        PROMPTGROUP_WRITING_OPTIONS = 
            Collections.unmodifiableMap( PROMPTGROUP_WRITING_OPTIONS );
    }
    
    public static IntegratedObjectWriter getInstance() {
        return _singletonInstance;
    }
    
    private IntegratedObjectWriter() {
        super();
    }

    /**
     * A null object writes nothing, not even the subelement. Prompt definitions go to writePrompt.
     * Any other object gets a new subelement, and prompt groups use the group options instead of
     * the prompt options.
     */
    void writeUnderNewSubelement(
        PersistenceInterface persistenceInterface, 
        Node parentNode, 
        WritingContext writingContext,
        String newSubelementName) 
    throws MetadataException {
        if ( persistenceInterface != null ) {
            if ( persistenceInterface instanceof PromptDefinitionInterface ) {
                writePrompt(
                    (PromptDefinitionInterface)persistenceInterface, 
                    parentNode, 
                    writingContext,
                    newSubelementName);
            } else { //some other persistable object than prompt
                // The subelement is attached to the parent before write runs, so it stays in the
                // parent even if write throws.
                Element newSubelement = 
                    IQModelImplUtilities.newSubelement(parentNode, newSubelementName);
                
                final Map writingOptions;
                
                if (persistenceInterface instanceof PromptGroupInterface ) {
                    writingOptions = PROMPTGROUP_WRITING_OPTIONS;
                } else {
                    writingOptions = PROMPT_WRITING_OPTIONS;
                }

                // Obtained from the writing context on each call, with the option map chosen
                // above.
                PromptsWritingContext promptWritingContext = 
                    writingContext.
                        getReusedPromptsWritingContext( 
                            writingOptions );
                try {
                    persistenceInterface.write( 
                        newSubelement, promptWritingContext );
                }
                catch (BackingStoreException e) {
                    // The storage failure is wrapped so callers only have to handle
                    // MetadataException.
                    throw new MetadataException(e);
                }
            }
        }
    }
    
    /**
     * Creates the subelement in both branches. For an OMR write it receives only the
     * AssociatedPromptUse child; otherwise the prompt writes its own content into it.
     */
    private void writePrompt( 
            PromptDefinitionInterface obj, 
            Node parentNode,
            WritingContext writingContext,
            String newSubelementName) 
        throws MetadataException {
        
        if ( obj != null ) {
            Element newSubelement = 
                IQModelImplUtilities.newSubelement( parentNode, newSubelementName );
            
            if ( writingContext.isWriteOperationToOMR() ) { 
                writePromptAsPrivateObject( 
                        obj, newSubelement, writingContext);
            } else {
                PromptsWritingContext promptWritingContext = 
                    writingContext.
                        getReusedPromptsWritingContext( 
                            PROMPT_WRITING_OPTIONS );
                try {
                    obj.write( newSubelement, promptWritingContext );
                }
                catch (BackingStoreException e) {
                    throw new MetadataException(e);
                }
            }
        }
    }

    /**
     * The order matters: the smart object must exist before it can be registered, and registering
     * yields the identity used both in its name and in the ref attribute. Here parentNode is the
     * subelement that writePrompt has just created.
     */
    private void writePromptAsPrivateObject( 
        PromptDefinitionInterface obj, 
        Node parentNode,
        WritingContext writingContext) throws MetadataException {

        try {
            final UserContextInterface user = 
                writingContext.getModel().getSession().getUserContext();

            // Uses a newly created prompts writing context, unlike the other paths, which reuse
            // one from the writing context.
            final PromptsWritingContext promptWritingContext = 
                writingContext.
                    newPromptsWritingContext( PROMPT_WRITING_OPTIONS );

            final OMRPromptDefinitionInterface privatePromptToUse = 
                PromptsPersistUtil.newDefinitionSmartObject( 
                    obj,
                    user,
                    writingContext.getRepository(),
                    "",
                    promptWritingContext );
            
            final String promptExternalIdentity = 
                writingContext.
                    addReferencedPrivatePrompt(privatePromptToUse);
            
            privatePromptToUse.setName(
                PRIVATE_PROMPT_NAME_PREFIX +
                promptExternalIdentity );
            
            Element associatedPromptElement = IQModelImplUtilities.newSubelement(
                    parentNode, "AssociatedPromptUse" );
            
            IQModelImplUtilities.setAttr( associatedPromptElement, 
                "ref", promptExternalIdentity);
            
        } catch (RemoteException e) {
            throw new MetadataException(e);
        } catch (ServiceException e) {
            throw new MetadataException(e);
        }
    }

    /**
     * A string that already implements PersistenceInterface is written as is. Any other string is
     * first copied into a persistable form. Either way the PersistenceInterface overload writes
     * it, so a null result from the copy would write nothing.
     */
    void writeUnderNewSubelement( 
        LocalizableString localizableString, 
        Node parentNode, 
        WritingContext writingContext,
        String newSubelementName ) throws MetadataException {
        
        PersistenceInterface persistableForm = null;
        if ( localizableString
                instanceof 
             PersistenceInterface ) {
            persistableForm = 
                (PersistenceInterface)localizableString;
        } else {
            persistableForm = 
                (PersistenceInterface)IQModelImplUtilities.
                    copyToLocalizablePersistableString( localizableString );
        }
        
        writeUnderNewSubelement( 
            persistableForm, 
            parentNode, 
            writingContext, 
            newSubelementName );
    }

    void writeUnderNewSubelement( 
        EntityInterface entity, 
        Node parentNode, 
        WritingContext writingContext,
        String newSubelementName) throws MetadataException {
    
        // An entity judged to have no meaningful content adds no subelement at all.
        if ( IQModelImplUtilities.hasMeaningfulContent( entity ) ) {
            Element newSubelement = 
                IQModelImplUtilities.newSubelement( parentNode, newSubelementName );
            writeUnder(entity, newSubelement, writingContext);
        }
    }

    /**
     * EntityPersistenceUtility fills the map with the entity's version under the key "version".
     * The version check runs only after the entity has been written, so a rejected entity is
     * already in the DOM when the exception is thrown.
     */
    private void writeUnder(
            EntityInterface entity, 
            Node parentNode, 
            WritingContext writingContext) 
    throws MetadataException {
        final Map mapToPutVersionInto = new HashMap(4, (float) 0.9);
        
        EntityPersistenceUtility.write(
                entity, parentNode, true,
                mapToPutVersionInto );
        
        String 
            entityVersionNumber = (String)
                mapToPutVersionInto.get(
                    "version" );
            
        if ( entityVersionNumber != null ) {
            ModelVersion entityModelVersion = 
                new ModelVersion( entityVersionNumber );
            
            ModelVersion softwareVersion = 
                ModelVersion.THIS_SOFTWARE_VERSION;
            // If this software's version is later than or the same as the entity's, the context's
            // model version is adjusted to the entity's version. An entity newer than the software
            // triggers an UnsupportedEntityVersion message containing its version string.
            if ( softwareVersion.laterThanOrSame(entityModelVersion) ) {
                writingContext.adjustModelVersion( entityModelVersion );
            } else {
                MessageFormatter err = 
                    IQModelImplUtilities.
                        getMessageFormatter( 
                            "UnsupportedEntityVersion.fmt.txt", 
                            entityVersionNumber);
                throw new MetadataException( err );
            }
        } else {
            // A missing version leaves the model version unchanged and is only logged at debug
            // level.
            _logger.debug(
                "Version information for an entity is not available" );
        }
    }

}
