/*
 * Represents a prompt in a business model, holding a prompt definition and, optionally, the
 * attribute descriptor it was built from. On write, the definition is serialized under a
 * "PromptModel" subelement. If there is no definition, the descriptor is wrapped in an entity and
 * serialized there instead. Reading reverses either form: consumeRelatedObjects accepts an entity
 * or a definition, and readDefinitionV1 parses entity XML from an attribute. When an entity is
 * read, the definition is rebuilt from the extracted descriptor. Labels, descriptions, localizable
 * properties, expression type and usability checks are taken from the definition when one is set.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.entities.AttributeGroupInterface;
import com.ralnoro.entities.Entity;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.entities.persist.EntityConverter;
import com.ralnoro.entities.persist.EntityPersistenceUtility;
import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.FolderItem;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.prompts.ValidationEntry;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.definitions.shared.SharedPromptDefinitionInterface;
import com.ralnoro.services.information.metadata.prompt.PersistenceFactoryWithServices;
import com.ralnoro.storage.editableproperties.MultiLocaleProperties;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.log.LoggerFactoryInterface;
import com.ralnoro.util.xmlpersist.impl.LocalizablePersistableString;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Adds prompt and folder-item roles to the localizable business-object base. The descriptor and
 * definition fields are stored independently, so either, both or neither may be set.
 */
public class PromptImpl
	extends AbstractLocalizableBusinessModelObject
	implements
		Prompt,
		FolderItem
{
	/**
	 * Binds the prompt to its owning business model. That model's session later supplies the
	 * logger factory when a definition is rebuilt from a descriptor.
	 */
	PromptImpl(final AbstractBusinessModel businessModel)
	{
		super(businessModel);
	}

	public PromptImpl()
	{
	}

	/**
	 * Gets the attributeDescriptor.
	 * 
	 * @return Returns an AttributeDescriptorInterface
	 */
	public AttributeDescriptorInterface getAttributeDescriptor()
	{
		return this.attributeDescriptor;
	}

	/**
	 * Sets the attributeDescriptor.
	 * 
	 * @param attributeDescriptor
	 *            The attributeDescriptor to set
	 */
	public void setAttributeDescriptor(AttributeDescriptorInterface attributeDescriptor)
	{
		// Unlike setPromptDefinition, this fires no change event and does not rebuild the
		// definition, so the two fields can disagree after this call.
		this.attributeDescriptor = attributeDescriptor;
	}

	/**
	 * Gets the promptDefinition.
	 * 
	 * @return Returns an PromptDefinitionInterface
	 */
	public PromptDefinitionInterface getPromptDefinition()
	{
		return this.promptDefinition;
	}

	/**
	 * Sets the promptDefinition.
	 * 
	 * @param promptDefinition
	 *            The promptDefinition to set
	 */
	public void setPromptDefinition(PromptDefinitionInterface promptDefinition)
	{
		// Only a real change, as judged by IQModelImplUtilities.same, stores the value and
		// notifies listeners. Setting an equal definition again fires nothing.
		if (!IQModelImplUtilities.same(this.promptDefinition, promptDefinition))
		{
			this.promptDefinition = promptDefinition;
			fireChangeEvent(EVENT_PROMPT_DEFINITION_CHANGED);
		}
	}

	/*
	 * @see com.ralnoro.iquery.metadata.business.ExpressionElement#getExpressionType()
	 */
	public int getExpressionType()
	{
		// Zero is returned when no definition is set. Otherwise the definition's data type gives
		// an SQL usage code that ExpressionUtil maps to an expression type.
		int returnType = 0;
		if (this.promptDefinition != null)
		{
			int sqlType = this.promptDefinition.getPromptDataType().getExpressionUsage();
			try
			{
				returnType = ExpressionUtil.getExprType(sqlType);
			}
			catch (IQueryServicesRuntimeException e)
			{
				// A mapping failure is logged only at debug level and is not propagated; the
				// method falls back to a fixed type instead.
				if (_logger.isDebugEnabled())
				{
					_logger.debug(e.getMessage());
				}
				// fall back to a fixed expression type
				returnType = 3;
			}
		}
		return returnType;
	}

	/*
	 * @see com.ralnoro.iquery.metadata.impl.AbstractModelObjectImpl#getDefaultIDPrefix()
	 */
	protected String getDefaultIDPrefix()
	{
		// Prefix used when the base class generates IDs for prompts.
		return "P_";
	}

	/*
	 * @see com.ralnoro.iquery.metadata.impl.AbstractModelObjectImpl#getDefinitionElementName()
	 */
	protected String getDefinitionElementName()
	{
		// Name of the XML element under which a prompt's definition is written.
		return "Prompt";
	}

	/*
	 * @see com.ralnoro.iquery.metadata.impl.AbstractModelObjectImpl#writeDefinition(org.w3c.dom.Element,
	 *      com.ralnoro.iquery.metadata.business.WritingContext)
	 */
	public void writeDefinition(Element thisElement,
				    WritingContext writingContext) throws MetadataException
	{
		// first write the others
		super.writeDefinition(thisElement, writingContext);

		// now write the prompt definition
		if (this.promptDefinition != null)
		{
			// The definition takes precedence: when both fields are set, only the definition is
			// written and the descriptor is left out of the output.
			writeForeignObjectUnderNewSubelement(this.promptDefinition, thisElement, writingContext, "PromptModel");
		}
		else if (this.attributeDescriptor != null)
		{
			// an alternative method of storing prompts is to wrap the attributeDescriptor
			// in an EntityInterface and then serialize that EntityInterface.
			if (this.attributeDescriptor.getName() == null)
			{
				// A descriptor with no name aborts the write with a MetadataException, so no
				// PromptModel subelement is produced.
				throw new MetadataException(IQModelImplUtilities.getMessageFormatter(
					"PromptImplNullAttribute.txt"));
			}
			// now serialize
			EntityInterface entity = wrapAttributeDescriptorInEntity(this.attributeDescriptor);
			// Uses the same subelement name as a definition; consumeRelatedObjects tells the two
			// forms apart by the object's runtime type.
			writeForeignObjectUnderNewSubelement(entity, thisElement, writingContext, "PromptModel");
		}
	}

	/* wraps an attributeDescriptor in an Entity */
	private EntityInterface wrapAttributeDescriptorInEntity(AttributeDescriptorInterface ad)
	{
		// The entity gets an empty key and the descriptor is placed at position 0 of its attribute
		// group. On read, transform(EntityInterface) accepts an entity only when it reports
		// exactly two descriptors, one of them named entityKey.
		Entity entity = new Entity();
		entity.setEntityKey("");
		AttributeGroupInterface attGroup = entity.getAttributeGroup();
		attGroup.addAttributeDescriptor(ad, 0);
		return entity;
	}

	/*
	 * @see com.ralnoro.iquery.metadata.impl.AbstractModelObjectImpl#consumeRelatedObjects(com.ralnoro.iquery.metadata.business.RelatedObjectListsHolder)
	 */
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
	{
		super.consumeRelatedObjects(riHolder);
		// Looks up the object stored under the name writeDefinition uses. Null means nothing was
		// written there, and both fields keep their current values.
		Object fObject = riHolder.consumeForeignObject("PromptModel");

		if (fObject != null)
		{
			try
			{
				// if entity then this was a prompt serialized by the alternative method
				if (fObject instanceof EntityInterface)
				{
					// Entity form: the descriptor is extracted first and the definition is then
					// rebuilt from it, so both fields are replaced.
					this.attributeDescriptor = transform((EntityInterface) fObject);
					this.promptDefinition = transform(this.attributeDescriptor);
				}
				// if prompt definition then it was stored directly
				else if (fObject instanceof PromptDefinitionInterface)
				{
					// Direct form: only the definition is assigned, and the descriptor keeps
					// whatever it held before.
					this.promptDefinition = (PromptDefinitionInterface) fObject;
				}
			}
			catch (MetadataException e)
			{
				// SAXException is the only checked exception this method may throw, so the
				// MetadataException is wrapped and kept as the cause.
				SAXException se = new SAXException(e.toString());
				se.initCause(e);
				throw se;
			}
		}
	}

	/*
	 * @see com.ralnoro.iquery.metadata.impl.AbstractModelObjectImpl#readDefinitionV1(org.w3c.dom.Element,
	 *      com.ralnoro.iquery.metadata.business.ReadingContext)
	 */
	public void readDefinitionV1(Element promptElement,
				     ReadingContext readingContext) throws MetadataException
	{
		super.readDefinitionV1(promptElement, readingContext);

		// the 'entity' attribute holds a serialized entity
		String xmlEntity = IQModelImplUtilities.getAttr(promptElement, "entity");

		// Both fields are overwritten whatever they held before. With a missing or empty entity
		// attribute, the descriptor becomes null before the definition is derived from it.
		this.attributeDescriptor = transform(xmlEntity);
		this.promptDefinition = transform(this.attributeDescriptor);
	}

	private PromptDefinitionInterface transform(AttributeDescriptorInterface attributeDescriptor)
	{
		// The logger factory comes from the owning model's session, so this path needs a business
		// model. An empty string is passed as the converter's last argument.
		LoggerFactoryInterface pvLogger = PersistenceFactoryWithServices
			.newLoggerFactory(this.getBusinessModel().getSession());
		return EntityConverter.DEFAULT_INSTANCE.newPromptDefinition(attributeDescriptor, pvLogger, "");
	}

	private AttributeDescriptorInterface transform(String xmlEntity) throws MetadataException
	{
		AttributeDescriptorInterface ad = null;

		// Null or empty XML is not an error: the method returns null.
		if ((xmlEntity != null) && (xmlEntity.length() > 0))
		{
			// not all prompts have entities behind them!
			EntityInterface entity = null;

			try
			{
				// parse the entity
				entity = EntityPersistenceUtility.createEntityFromXML(xmlEntity);
			}
			catch (Exception e)
			{
				// Any parse failure is logged at error level together with the XML text, then
				// rethrown as a MetadataException.
				if (_logger.isEnabled(Level.ERROR))
				{
					String msg = IQMetadataResourceBundle.getMessageString(
						"PromptImpl.PersistenceFailedReadingEntity.fmt.txt", xmlEntity);
					_logger.error(msg, e);
				}
				throw new MetadataException(e);
			}

			// use it to extract the prompt's attribute descriptor
			ad = transform(entity);
		}

		return ad;
	}

	private AttributeDescriptorInterface transform(EntityInterface entity) throws MetadataException
	{
		AttributeDescriptorInterface outAttributeDescriptor = null;

		try
		{
			// Only an entity with exactly two descriptors is accepted; any other count returns
			// null. Within a pair, the last descriptor not named entityKey is returned. For
			// example, [entityKey, region] yields region, and [a, b] yields b.
			AttributeDescriptorInterface[] attrDesList = entity.getAttributeDescriptors();

			// the entity is expected to have two attributes: entityKey and the prompt's attribute
			if (attrDesList.length == 2)
			{
				for (int i = 0; i < attrDesList.length; i++)
				{
					AttributeDescriptorInterface attribDesc = attrDesList[i];

					if (!attribDesc.getName().equals("entityKey"))
					{
						// hold the useful descriptor
						outAttributeDescriptor = attribDesc;
					}
				}
			}
			return outAttributeDescriptor;
		}
		catch (RemoteException re)
		{
			// A RemoteException while reading the descriptors is converted into a
			// MetadataException with a fixed message.
			throw new MetadataException(IQModelImplUtilities
				.getMessageFormatter("PromptImplBadAttributeGroup.txt"), re);
		}
	}

	/*
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException
	{
		// The descriptor is copied by a round trip through entity XML: it is wrapped, written to a
		// string, and parsed back with transform(String).
		PromptImpl clone = (PromptImpl) super.clone();
		if (this.attributeDescriptor != null)
		{
			// copy the descriptor by writing it to XML and reading it back
			EntityInterface entity = wrapAttributeDescriptorInEntity(this.attributeDescriptor);
			String xmlEntity = EntityPersistenceUtility.writeXMLToString(entity, null);
			try
			{
				clone.attributeDescriptor = transform(xmlEntity);
			}
			catch (MetadataException e)
			{
				// A failed parse surfaces as CloneNotSupportedException naming this prompt, with
				// the parse error as its cause.
				CloneNotSupportedException e2 = new CloneNotSupportedException(
					IQMetadataResourceBundle.getMessageString("PromptImpl.CannotClonePrompt.fmt.txt",
						this.getIdentityString()));
				e2.initCause(e);
				throw e2;
			}
		}
		// the prompt definition is cloned separately
		if (this.promptDefinition != null)
		{
			// The definition is copied with its own clone, not rebuilt from the copied descriptor,
			// so the two copies are made independently.
			clone.promptDefinition = (PromptDefinitionInterface) this.promptDefinition.clone();
		}
		return clone;
	}

	protected void accumulateReasonsItemItselfIsUnusable(final List<Reason> reasons)
	{
		// Adds to the base class's reasons. Code 113 is added when no definition is set. Otherwise
		// one code 114 reason is added per validation entry, checked against the model's default
		// viewer locale. A definition that validates cleanly adds nothing.
		super.accumulateReasonsItemItselfIsUnusable(reasons);
		// is there a prompt definition present
		if (this.promptDefinition == null)
		{
			reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 113,
				"PromptImpl.PromptDefinitionNotSet.fmt.txt", this.getIdentityString()));
		}
		else
		{
			// is the prompt definition valid
			final Locale locale = LocaleUtilities.getDefaultViewerLocale(this.getBusinessModel());
			Collection<ValidationEntry> pdErrors = this.promptDefinition.validateDefinition(locale);
			if (!pdErrors.isEmpty())
			{
				for (Iterator<ValidationEntry> it = pdErrors.iterator(); it.hasNext();)
				{
					ValidationEntry next = it.next();
					reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 114,
						"PromptImpl.ReasonText.fmt.txt", next));
				}
			}
		}
	}

	public void replaceResource(BusinessModelResource oldResource,
				    BusinessModelResource newResource,
				    BusinessModel model) throws MetadataException
	{
		// Delegates with recursive set to true. The four-argument overload has an empty body, so
		// neither call changes the prompt.
		replaceResource(oldResource, newResource, model, true);
	}

	/*
	 * Prompts do not replace any resources.
	 */
	public void replaceResource(BusinessModelResource oldResource,
				    BusinessModelResource newResource,
				    BusinessModel model,
				    boolean recursive) throws MetadataException
	{
	}

	/*
	 * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelObjectImpl#accumulateDirectlyReferencedItemsInDownwardDefinition(java.util.List)
	 */
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(
			final List<? super ModelItem> intoList)
	{
		// Adds the business items the definition reports, passing true to getReferencedResources.
		// Nothing is added when there is no definition or when it is a shared definition.
		if (this.promptDefinition != null)
		{
			// shared prompt definitions are not asked for their referenced resources
			if (!(this.promptDefinition instanceof SharedPromptDefinitionInterface))
			{
				intoList.addAll(this.promptDefinition.getReferencedResources(BusinessItem.class, true));
			}
		}
	}

	/*
	 * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelObjectImpl#replaceDirectReferences(java.lang.Object,
	 *      java.lang.Object)
	 */
	protected void replaceDirectReferences(final Object oldObject, final Object newObject)
	{
	// nothing to replace
	}

	protected LocalizableString _getDescriptions()
	{
		// Without a definition, callers get a fresh empty localizable string rather than null.
		// With one, they get the definition's own description object.
		LocalizableString desc = null;
		if (this.promptDefinition != null)
		{
			desc = this.promptDefinition.getPromptDescriptions();
		}
		else
		{
			desc = new LocalizablePersistableString();
		}
		return desc;
	}

	protected LocalizableString _getLabels()
	{
		// Same rule as _getDescriptions, applied to the definition's labels.
		LocalizableString labels = null;
		if (this.promptDefinition != null)
		{
			labels = this.promptDefinition.getPromptLabels();
		}
		else
		{
			labels = new LocalizablePersistableString();
		}
		return labels;
	}

	/**
	 * @see com.ralnoro.iquery.metadata.business.Prompt#getLocalizableProperties(java.util.Locale)
	 */
	public PropertyList getLocalizableProperties(Locale locale) throws MetadataException
	{
		PromptDefinitionInterface promptDef = getPromptDefinition();
		// An empty list is returned when there is no definition or it does not implement
		// MultiLocaleProperties. A null locale selects the overload that takes no locale.
		PropertyList ret = new PropertyList();
		if (promptDef instanceof MultiLocaleProperties)
		{
			if (locale == null)
			{
				ret = ((MultiLocaleProperties) promptDef).getLocalizableProperties();
			}
			else
			{
				ret = ((MultiLocaleProperties) promptDef).getLocalizableProperties(locale);
			}
		}
		return ret;
	}

	/**
	 * @see com.ralnoro.iquery.metadata.business.Prompt#setLocalizableProperties(java.util.Locale,
	 *      com.ralnoro.storage.editableproperties.PropertyMap)
	 */
	public void setLocalizableProperties(Locale locale,
					     PropertyMap map) throws MetadataException
	{
		// The base class applies the map first. Then the nested map stored under this prompt's
		// localization ID, if present, is passed to a MultiLocaleProperties definition. A null
		// locale again selects the overload that takes no locale.
		super.setLocalizableProperties(locale, this, map);
		String locID = getLocalizationID();
		if (map.containsNestedProperty(locID))
		{
			PropertyMap objectMap = map.getNestedProperties(locID);
			PromptDefinitionInterface promptDef = getPromptDefinition();
			if (promptDef instanceof MultiLocaleProperties)
			{
				if (locale == null)
				{
					((MultiLocaleProperties) promptDef).setLocalizableProperties(objectMap);
				}
				else
				{
					((MultiLocaleProperties) promptDef).setLocalizableProperties(locale, objectMap);
				}
			}
		}
	}

	/**
	 * @see com.ralnoro.iquery.metadata.business.Prompt#getLocalizationPrependKey()
	 */
	public String getLocalizationPrependKey()
	{
		// Key segment under which prompts are grouped for localization.
		return "Prompts";
	}

	/**
	 * Event name fired by setPromptDefinition only when the definition actually changes.
	 */
	public static final String EVENT_PROMPT_DEFINITION_CHANGED = "The prompt definition changed.";

	/**
	 * Descriptor the definition may have been built from. It is written out only when no
	 * definition is set.
	 */
	private AttributeDescriptorInterface attributeDescriptor;
	/**
	 * Main state of the prompt: drives labels, descriptions, expression type, validation,
	 * referenced items and serialization.
	 */
	private PromptDefinitionInterface promptDefinition;
	private static final Logger _logger = LogManager.getLogger(PromptImpl.class);

}
