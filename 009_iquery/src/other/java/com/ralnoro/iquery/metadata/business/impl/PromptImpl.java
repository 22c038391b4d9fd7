package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.entities.Entity;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.entities.persist.EntityPersistenceUtility;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.FolderItem;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.util.Logger;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Defines a prompt for filtering data.
 * 
 * A Prompt is a special form of a BusinessModelItem that consists of a Name, Id, and Description and an Attribute descriptor.
 * At this level Prompts do not know they type of Expression (String, Date, etc)
 * 
 * @see ExpressionImpl
 */
public class PromptImpl extends BusinessModelObjectImpl implements Prompt, FolderItem {
  /**
   * The name of the element which defines a prompt.
   */
  public static final String ELEMENT_PROMPT = "Prompt";

  /**
   * The name of the element which indicates a prompt reference.
   */
  public static final String ELEMENT_PROMPT_USE = "PromptUse";

  /**
   * Stays null until it is set or read from a non-empty entity attribute. While null, the prompt
   * reports itself unusable and write() emits no entity attribute.
   */
  private AttributeDescriptorInterface attributeDescriptor;
  
  // These are tags used to store the information about the prompt in the XML file.
  private static final String ATTR_ENTITY = "entity";

  /**
   * Creates a new instance with no <code>attributeDescriptor</code> yet.
   * 
   * @param businessModel the business model containing this prompt
   */
  PromptImpl(BusinessModelImpl businessModel) {
    // The attribute descriptor is left null. It must be set before getExpressionType() can be
    // called.
    super(businessModel);
  }

  /**
   * Create a new instance with parameters
   *
   * @param busmod The model to which this prompt will belong
   * @param name The name for this prompt
   * @param description A description for the meaning of this prompt
   * @param id The id of this object which is unique within this business model
   */
  PromptImpl(BusinessModelImpl busmod, String name, String id, String description) {
    // Hook this prompt back to the model which contains it
    super(busmod, name, id, description);
  }

  /**
   * returns the attribute descriptor for this prompt which understands the column or table for the prompt
   * 
   * @return the metadata attribute descriptor for this prompt
   */
  public AttributeDescriptorInterface getAttributeDescriptor() {
    return attributeDescriptor;
  }
  
  /**
   * Sets the attribute descriptor for this prompt which understands the column or table for the prompt
   * 
   * @param attributeDescriptor the metadata attribute descriptor to be associated with this prompt 
   */
  public void setAttributeDescriptor (AttributeDescriptorInterface attributeDescriptor) {
    this.attributeDescriptor = attributeDescriptor;
  }
  

  /**
   * Implements/overrides method in <code>ExpressionReferencer</code> to return type of this prompt, derived from
   * the SQL type of its attribute descriptor.
   */
  public int getExpressionType() {
      int sqlType = 0;
      // Dereferences attributeDescriptor with no check, so it needs a descriptor to be present.
      // The SQL type of the descriptor's type is mapped to an expression type by ExpressionUtil.
      return ExpressionUtil.getExprType( attributeDescriptor.getType().getSQLType());
  }
  

  /**
   * Starts from the parent's reasons and appends to that same list. The only reason added here is
   * a missing attribute descriptor.
   */
  public List getReasonsUnusable() {
    // Add in any counters from our parent classes
    List answer = super.getReasonsUnusable();
    
    // Check to see whether we have an attribute descritor yet
    if (attributeDescriptor == null) {
      // The identity string is the single argument for the message format.
      answer.add(new Reason(this, 2, 68, "PromptImpl.AttributeDescriptorNotSet.fmt.txt", new String[] { getIdentityString() }));
    }
    
    
    // Finally return the reasons which we have found
    return answer;
  }


  /**
   * Replaces simple references by delegating to the four-argument form with listener notification enabled.
   *
   * @see #replaceResource(BusinessModelResource, BusinessModelResource, BusinessModel, boolean)
   *
   * @param oldres the previous resource reference
   * @param newres the new resource reference
   * @param mechanism A collection of tools that assist resolving a resource
   * 
   * @throws MetadataException
   */
  public void replaceResource(BusinessModelResource oldres, BusinessModelResource newres, BusinessModel mechanism) throws MetadataException {
    // Because the four-argument form is empty, this call never changes the prompt or notifies
    // anyone.
    replaceResource(oldres, newres, mechanism, true);
  }

  /**
   * Overrides the {@link com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModelItem#replaceResource(BusinessModelResource, BusinessModelResource, BusinessModel, boolean)}
   * method; a prompt has nothing to replace, so this does nothing.
   *
   * @param oldres the previous resource reference
   * @param newres the new resource reference
   * @param mechanism A collection of tools that assist resolving a resource
   * @param notifyListeners whether listeners would be notified of the change (unused here)
   * 
   * @throws MetadataException 
   */
  public void replaceResource (BusinessModelResource oldres,
                               BusinessModelResource newres,
                               BusinessModel mechanism,
                               boolean notifyListeners)
          throws MetadataException
  {
  }

  /**
   * Part of the unique id generation strategy for prompts.  Returns the prefix to use when auto-generating an id
   * for a prompt object during model creation.  
   *
   * @return the id prefix for prompts
   */
  protected String getDefaultIDPrefix() {
    return "P_";
  }

  /**
   * Used when writing as a prompt-defining element.
   * 
   * @see AbstractBusinessModelItem#getWriteElementName()
   */
  protected String getWriteElementName() {
    return ELEMENT_PROMPT;
  }

  /**
   * Used when writing as a prompt-referencing element.
   * 
   * @see AbstractBusinessModelItem#getWriteUseElementName()
   */
  protected String getWriteUseElementName() {
    return ELEMENT_PROMPT_USE;
  }  
  
  /**
   * Returns a list to satisfy the signature of the method in the parent class but it always returns an empty List.
   * 
   * @param resourceType the class of the resource to find
   * @param searchForUsesOnly the kind of resource use to search for
   */
  public List getResources (Class resourceType, int searchForUsesOnly) {
    // A new list is built on every call, so callers may modify it without affecting other callers.
    return new ArrayList();
  }
  
  
  /**
   * Returns an empty list since a prompt does not REFER to any other object, it is referenced by objects
   * 
   * @see com.ralnoro.iquery.metadata.business.ReferenceReplacementHandler#getDirectlyReferencedItems()
   */
  public List getDirectlyReferencedItems() {
      return IQObjectConvenience.newList();
  }
  
  
  /**
   * This persists a prompt to XML.
   * 
   * @param owningElement The element which owns the Prompt xml element
   * @param xrlist The XRList in which we register our writes
   */
  public Element write (Element owningElement, BusinessModelResourceList xrlist) throws MetadataException {
    
    // Call the superclass implementation of this write.
    Element newEl = super.write(owningElement, xrlist);
    
    // Add all the attributes for this object
    if (attributeDescriptor != null) {
      
        // Make sure that nothing bad has happend to the prompt
        if (attributeDescriptor.getName() == null) {
          // Fails the whole write rather than persist a descriptor that has no name.
          throw new MetadataException(IQMetadataResourceBundle.getStringResource("PromptImplNullAttribute.txt"));
        }
        
        // Serialize the objectinto a variable for storage
        Map properties = new HashMap(2,0.9f);
        // The persistence utility fills the properties map, and the version is taken from there.
        String entity = attributeDescritorToString(attributeDescriptor, properties);
        
        // Get the version and insure that it is between the acceptable version numbers
        String version = (String) properties.get("version");
        // When no version is reported, the version check is skipped and the model version is left
        // alone.
        if (version != null) {
          
          // Get the version info from the object we are about to insert and compare it to our supported version of prompts
          ModelVersion modelVersion = new ModelVersion(version);
          ModelVersion supportedVersion = ModelVersion.THIS_SOFTWARE_VERSION;
          // Rejects an entity whose version is later than this software. An accepted version is
          // passed on to the list so the model version can be adjusted.
          if (supportedVersion.laterThanOrSame (modelVersion) == false) {
              String errorMessage = IQMetadataResourceBundle.getMessageString ("UnsupportedEntityVersion.fmt.txt", new String[] { version });
              throw new MetadataException (errorMessage);
          } else {
              // Set the version in case we were lower.
              xrlist.adjustModelVersion (modelVersion);
          } // if version is >supportedVersion
        }   // if version exists 
        
        // Finally if we haven't thrown an exception set the data attribute for the prompt
        IQObjectConvenience.setAttr(newEl, ATTR_ENTITY, entity);
      
    } // if attributeDescriptor exists
    
    // Return the element we wrote
    return newEl;
  }  
  
  
  /**
   * Persists the attributeDescriptor object to a String for writing in XML
   * 
   * @param attributeDescriptor the metadata attribute descriptor to persist
   * @param props receives properties of the persisted entity, such as its version
   * @return the string containing the persisted attributeDescriptor object
   */
  private String attributeDescritorToString(AttributeDescriptorInterface attributeDescriptor, Map props) {
    Entity theEntity = new Entity();
    // The entity holds its own key descriptor next to this one. stringToAttributeDescriptor
    // expects exactly that pair.
    theEntity.setEntityKey("");
    theEntity.getAttributeGroup().addAttributeDescriptor(attributeDescriptor, 0);    
    
    // props may be null; clone() passes null when it does not need the version.
    return EntityPersistenceUtility.writeXMLToString(theEntity, props);
  }  

  /**
   * This method reads (deserializes) the attributeDescriptor object from the given element
   * 
   * @param el the element holding this object
   * @param mapping holds all the resources by id to assist in resource resolution
   */
  public void read(Element el, Map mapping) throws MetadataException {
    // Set the defaults
    reinit();

    // Read and insure we got a name and description
    super.read(el, mapping);
    
    // Now get our data and read that from the passed object.
    String entity = IQObjectConvenience.getAttr(el, ATTR_ENTITY);
    // A missing or empty attribute leaves the descriptor null. reinit() has already reset the
    // other state.
    this.attributeDescriptor = stringToAttributeDescriptor (entity);
  }

  /**
   * Create a metdata attribute descriptor from a stored XML persisted string (PersistedEntity)
   * 
   * @param xmlString the XML persisted string
   * @return the metadata attribute descriptor
   */
  private AttributeDescriptorInterface stringToAttributeDescriptor (String xmlString) throws MetadataException { 
    AttributeDescriptorInterface answer = null;
    
    try {
      // A null or empty string returns null with no error.
      if (xmlString != null && xmlString.length() > 0) {
        EntityInterface newEntity = null;
        try {
          newEntity = EntityPersistenceUtility.createEntityFromXML(xmlString);
        } catch (Exception e) {
          String message = IQMetadataResourceBundle.getMessageString("PromptImpl.PersistenceFailedReadingEntity.fmt.txt", new String[] { xmlString.toString() });
          Logger.error(message, this, e);
          // The message, which includes the XML, is logged; the original exception is then wrapped
          // as the cause.
          throw new MetadataException(e, null);
        }
        
        // The entity holds the entity key descriptor plus the descriptor we persisted;
        // we keep the one that is not the key.
        AttributeDescriptorInterface[] list = newEntity.getAttributeDescriptors();
        
        // Stays null unless the entity holds exactly two descriptors, so any other count reads
        // back as no descriptor.
        AttributeDescriptorInterface entityDescriptor = null;
        
        // Only an entity with exactly two descriptors is accepted
        if (list.length == 2) {
          
          // Get all the descriptors out and hold the ones we need 
          for (int i=0; i<list.length; i++) {
            // Keeps the descriptor not named "entityKey". If neither is named that, the later one
            // wins.
            AttributeDescriptorInterface desc = list[i];
            
            // Hold the non-Key attribute as our entity table or column data
            if (desc.getName().equals("entityKey") == false) {
              entityDescriptor = desc;
            }
          } // for all the descriptors
          
          answer = entityDescriptor;
        } // If the size can be matched
      } // string contained an entity
    } catch (RemoteException re) {
      // A RemoteException from the entity or descriptor calls becomes a MetadataException.
      throw new MetadataException(re, IQMetadataResourceBundle.getStringResource("PromptImplBadAttributeGroup.txt"));
    }
    
    return answer;
  }
  
  /**
   * Clone a Prompt.
   * @return a clone of this Prompt
   */
  public Object clone() throws CloneNotSupportedException {
    // The descriptor has no clone(), so it is round-tripped through XML. The copy then holds its
    // own instance and does not share one with this prompt.
    PromptImpl copy = (PromptImpl)super.clone();
    
    // Since the attributeDescriptor does not have a clone() method I will persist and unpersist it
    String xmlEntity = attributeDescritorToString(attributeDescriptor, null);
    try {
      copy.attributeDescriptor = stringToAttributeDescriptor(xmlEntity);
    } catch (MetadataException me) {
      // Wrap this in a clone exception.
      String message = IQMetadataResourceBundle.getMessageString("PromptImpl.CannotClonePrompt.fmt.txt", new String[] { getIdentityString() });
      CloneNotSupportedException cns = new CloneNotSupportedException(message);
      // The MetadataException is kept as the cause of the CloneNotSupportedException.
      cns.initCause(me);
      throw cns;
    }
    
    return copy;
  }


}
