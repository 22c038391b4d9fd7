package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.entities.AttributeGroupInterface;
import com.ralnoro.entities.AttributeSetException;
import com.ralnoro.entities.Entity;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.entities.persist.EntityConverter;
import com.ralnoro.entities.persist.EntityPersistenceUtility;
import com.ralnoro.iquery.execution.util.StoredProcessUtils;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.FilterSetMember;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.StoredProcess;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.prompts.PromptDefinitionReference;
import com.ralnoro.prompts.PromptUtil;
import com.ralnoro.prompts.PromptValueNotFoundException;
import com.ralnoro.prompts.PromptValues;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroupInterface;
import com.ralnoro.prompts.groups.TransparentGroup;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.prompt.PersistenceFactoryWithServices;
import com.ralnoro.services.storedprocess.StoredProcess2Interface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import com.ralnoro.util.MutableUserInfoInterface;
import com.ralnoro.util.log.LoggerFactoryInterface;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.prefs.BackingStoreException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This class represents the query prompts.
 */
class QueryPrompts
        implements PropertyChangeListener {

    private DataSelectionImpl _query = null;
    private EntityInterface _entity;
    private PromptValuesInterface _promptValues;
    private boolean _isEntityStillValid = false;
    private boolean _isParameterizedValuesValid = false;
    private boolean _promptValuesResolved = false;

    // Logger is static to prevent multiple instances of logger (each with identical settings) for each instance of Query
    private static final Logger _logger = LogManager.getLogger(QueryPrompts.class);

    /**
     * QueryPrompts constructor.
     *
     * @param query A reference to the containing query.
     */
    QueryPrompts(DataSelectionImpl query) {

        _query = query;
        // Registering here makes every query change invalidate the cached prompt values and
        // entity. The listener stays attached until dispose or finalize.
        _query.addListener(this);
    }

    /**
     * Get the parameterized values that should be used for the default instance.
     *
     * @param locale The language to be used.
     * @param effectiveObjectCache The cache to be used with effective objects.
     */
    protected PromptValuesInterface getParameterizedValues(EffectiveObjectsCache effectiveObjectCache, Locale locale) {

        PromptValuesInterface results = null;

        // Cached values are returned only while no query change has been seen since the last
        // rebuild.
        if (_isParameterizedValuesValid && (_promptValues != null)) {
            results = _promptValues;
        } else {
            /* Get all of the prompts used in the query */
            PromptGroupInterface mdPrompts = getPrompts(effectiveObjectCache, locale);

            // There are three cases. With no values yet, build them from the current prompts. With
            // values already reconciled, only merge the group. With values just loaded from XML
            // (not yet resolved), first swap in current definitions by prompt ID so saved
            // selections are kept, then merge.
            if (_promptValues == null) {
                _promptValues = new PromptValues(mdPrompts);
            } else if (_promptValuesResolved) {
                PromptUtil.applyPromptGroupToPromptValues(_promptValues, mdPrompts);
            } else {
                resolvedPromptValues(_promptValues, mdPrompts);
            }

            addParameterizedStoredProcesses(_promptValues);

            _isParameterizedValuesValid = true;
            // This must stay after addParameterizedStoredProcesses, which reads the flag: on the
            // first rebuild after loading, a false value there forces every stored process to be
            // fetched again, even one whose timestamp has not changed.
            _promptValuesResolved = true;

            /* Place SERVER INIT parameter into prompt values tree */
            setServer(_promptValues);

            results = _promptValues;
        }

        return results;
    }

    /**
     * Get the prompts associated with this query. This prompt group will not contain dependent prompts in stored processes associated with the query.
     *
     * @param effectiveObjectCache The cache to be used with effective objects.
     * @param labelLocale The label locale to be used for the prompts.
     *
     * @return The query prompts.
     */
    private PromptGroupInterface getPrompts(EffectiveObjectsCache effectiveObjectCache, Locale labelLocale) {

        TransparentGroup prompts = new TransparentGroup();
        prompts.setPromptGroupLabel(_query.getLabel(), labelLocale);

        List<Prompt> promptsUsed = getBusinessPrompts(effectiveObjectCache);

        /* Get the prompt definition from the Prompt business object */
        for (Prompt prompt : promptsUsed) {
            PromptDefinitionInterface pd = prompt.getPromptDefinition();
            if (pd != null) {
                prompts.addPromptDefinition(pd);
            }
        }
        return prompts;
    }

    /**
     * Get the business model prompts associated with this query.
     *
     * @param effectiveObjectCache The cache to be used with effective objects.
     *
     * @return The business model prompts.
     */
    private List<Prompt> getBusinessPrompts(EffectiveObjectsCache effectiveObjectCache) {

        List<Prompt> bmoPrompts = null;
        // A LinkedHashSet drops a prompt used in both places and keeps first-seen order. Prefilter
        // prompts come first, then prompts of referenced business model objects.
        LinkedHashSet<Prompt> promptsUsed = new LinkedHashSet<>();

        /* Get prompts used on document filters */
        Map<FilterSetMember, List<Prompt>> promptsUsedByDataSources = _query.getPromptsInDataSourcePrefilters(effectiveObjectCache);

        Set<FilterSetMember> prefilterDataSources = promptsUsedByDataSources.keySet();
        for (FilterSetMember filterSetMember : prefilterDataSources) {
            List<Prompt> valueList = promptsUsedByDataSources.get(filterSetMember);
            promptsUsed.addAll(valueList);
        }

        /*
         * Get the prompts defined on the explicitly referenced business model objects.
         */
        List<BusinessModelObject> objs = _query.getAllExplicitlyReferencedBusinessModelObjects();
        for (BusinessModelObject bmo : objs) {
            bmoPrompts = bmo.getResources(Prompt.class, BusinessModel.SEARCH_THRU_ALL);
            promptsUsed.addAll(bmoPrompts);
        }

        return new ArrayList<Prompt>(promptsUsed);
    }

    /**
     * Add the parameterization of the Stored Processes to the prompt values.
     *
     * @param dsPromptValues The prompt values to update with the stored process information.
     */
    protected void addParameterizedStoredProcesses(PromptValuesInterface dsPromptValues) {

        /* We need to link the stored processes used by the query rules to a node of the prompts tree */
        List<RunStoredProcess> storedProcessesUsed = _query.getParameterizedStoredProcesses();

        /*
         * Initialize the list of unused stored process prompt sub trees to be removed from the dsPromptValues prompt group at the end
         * of processing.
         */
        List<PromptValuesInterface> allSPPromptValues = StoredProcessUtils.retrieveStoredProcessPromptValues(dsPromptValues);

        Iterator<RunStoredProcess> it = storedProcessesUsed.iterator();

        while (it.hasNext()) {
            // Reset for each stored process, so one failure is reported only once and does not
            // affect the others.
            boolean error = false; // handle possible error when attempting to get service stored process
            RunStoredProcess runStoredProcess = it.next();

            if (runStoredProcess.isUsableInQuery()) {

                /* Link the object to the node of the prompt tree using the user info */
                StoredProcess iqStoredProcess = runStoredProcess.getStoredProcess();

                if (iqStoredProcess != null) {

                    StoredProcessInterface smartObjStoredProcess = iqStoredProcess.getStoredProcessInterface();

                    try {

                        /*
                         * Determine if the parameterization of the stored process has already been attempted (it may have failed).
                         * This unfortunately requires also looking at the timestamp of the stored process to see if it has been changed
                         * since the last attempt to resolve it's parameterization.
                         */
                        PromptValuesInterface spPromptValues = StoredProcessUtils.retrieveStoredProcessPromptValues(runStoredProcess,
                                dsPromptValues);

                        boolean updatePromptValues = true;
                        if (spPromptValues != null) {
                            MutableUserInfoInterface userInfo = spPromptValues.getMutableUserInfo();
                            // This is read back as a long in milliseconds, matching how it is
                            // written at line 270.
                            String modDate = userInfo.get("spTimestampRef");
                            if (modDate != null) {
                                if (!StoredProcessUtils.hasStoredProcessBeenUpdated(smartObjStoredProcess, Long.parseLong(modDate))) {
                                    updatePromptValues = false;
                                    // We need to remove this sub tree from the unused stored process list
                                    allSPPromptValues.remove(spPromptValues);
                                }
                            }
                        }

                        // Refetch when the stored process changed since its subtree was stamped,
                        // or when the values came from persistence and have not been reconciled
                        // yet.
                        if (updatePromptValues || !_promptValuesResolved) {
                            /* Get the stored process from the server */
                            StoredProcess2Interface serviceStoredProcess = StoredProcessUtils.createStoredProcessFromMetadata(smartObjStoredProcess,
                                    _query);

                            if (serviceStoredProcess != null) {
                                /* Attempt to populate the stored process prompts from previous values */
                                if (spPromptValues == null) {
                                    spPromptValues = serviceStoredProcess.getPromptValues();
                                } else {
                                    serviceStoredProcess.setParameterValues(spPromptValues);
                                    // Remove the old sub tree; it is replaced by the refreshed prompt values
                                    dsPromptValues.removePromptValuesDelegate(spPromptValues);
                                    spPromptValues = serviceStoredProcess.getPromptValues();
                                }

                                if (spPromptValues != null) {
                                    List<PromptDefinitionInterface> spPromptDefinitions = spPromptValues.getPromptGroup().getPromptDefinitions(true);
                                    // Only add the PromptValues delegate if it has prompt definitions.
                                    if (!spPromptDefinitions.isEmpty()) {
                                        /* Create an new node in the Query prompt values tree */
                                        dsPromptValues.addPromptValuesDelegate(spPromptValues);

                                        /*
                                         * We will use the user info attribute, so we can identify the entries that represent SP
                                         * prompt values.
                                         *
                                         * The place holder tag for the run stored process that utilizes this prompt set is the "spValueRef".
                                         */
                                        MutableUserInfoInterface userInfo = spPromptValues.getMutableUserInfo();
                                        userInfo.put("spValueRef", runStoredProcess.getID());
                                        Date modDate = smartObjStoredProcess.getModifyDate();
                                        // The modify date is stored as epoch milliseconds in text
                                        // form. For example, a date 1,500 ms after the epoch is
                                        // stored as "1500".
                                        userInfo.put("spTimestampRef", Long.toString(modDate.getTime()));
                                    }
                                }
                            } else {
                                error = true;
                            }
                        }
                    } catch (ServiceException se) {
                        _logger.debug("Exception trying to get a stored process object from a smart object", se);
                        error = true;
                    } catch (RemoteException re) {
                        _logger.debug("Exception trying to get a stored process object from a smart object", re);
                        error = true;
                    } catch (InvalidIDException iie) {
                        _logger.debug("The IQ run stored process object has an invalid id", iie);
                        error = true;
                    }

                } else {
                    error = true;
                }

                // The error flag covers a missing IQ stored process, a null service object and the
                // caught service exceptions. Each case only logs a warning, and the loop goes on
                // with the next stored process.
                if (error) {
                    logStoredProcessErrorMsg(runStoredProcess);
                }
            }
        }

        // Remove any unused / empty PromptValues from dsPromptValues
        if (allSPPromptValues != null && !allSPPromptValues.isEmpty()) {
            for (PromptValuesInterface promptValuesInterface : allSPPromptValues) {
                dsPromptValues.removePromptValuesDelegate(promptValuesInterface);
            }
        }
    }

    /**
     * Reuse the necessary prompt values.
     *
     * @param promptValues The original prompt values.
     * @param mdPrompts The new prompt values.
     */
    private void resolvedPromptValues(PromptValuesInterface promptValues, PromptGroupInterface mdPrompts) {

        /* Replace matching prompt definitions between the old and the new prompt values */
        List<PromptDefinitionInterface> prmptDefs = mdPrompts.getPromptDefinitions(true);
        for (Iterator<PromptDefinitionInterface> it = prmptDefs.iterator(); it.hasNext();) {
            PromptDefinitionInterface promptDef = it.next();

            try {
                // This keeps the existing value while updating its definition. A missing prompt ID
                // means the prompt is new, and it is added by the merge below. An invalid value is
                // only logged, and the loop continues.
                PromptDefinitionReference.replaceDefinitionByPromptID(promptValues, promptDef);

            } catch (PromptValueNotFoundException e) {
                /* This is acceptable behavior if the prompt definition is indeed new */
                if (_logger.isDebugEnabled()) {
                    _logger.debug("The prompt definition " + promptDef.getPromptName() + " is new");
                }
            } catch (InvalidPromptValueException e) {
                if (_logger.isEnabled(Level.WARN)) {
                    String msg = IQModelImplUtilities.getMessage("QueryPrompts.InvalidPromptValue.fmt.txt", e);
                    _logger.warn(msg);
                }
            }
        }

        /* Merge prompt groups to account for any newly added or removed prompt definitions from the query. */
        PromptUtil.applyPromptGroupToPromptValues(_promptValues, mdPrompts);
    }

    /**
     * Gets the prompt definitions of the stored processes used by the query.
     *
     * @return Prompt definitions of the stored processes used by the query. Never null.
     */
    public Collection<PromptDefinitionInterface> getDependentStoredProcessPrompts() {
        // A fresh cache is used for each call and is cleared even when the lookup throws.
        final EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
        try {
            return getDependentStoredProcessPrompts(effectiveObjectCache);
        } finally {
            effectiveObjectCache.clear();
        }
    }

    /**
     * Gets the prompt definitions of the stored processes used by the query.
     *
     * @param effectiveObjectCache The cache to be used with effective objects.
     *
     * @return Prompt definitions of the stored processes used by the query. Never null.
     */
    public Collection<PromptDefinitionInterface> getDependentStoredProcessPrompts(final EffectiveObjectsCache effectiveObjectCache) {

        final Locale labelLocale = LocaleUtilities.getDefaultViewerLocale(_query);

        Collection<PromptDefinitionInterface> result = null;

        /* Stored processes used by the query rules */
        final List<RunStoredProcess> storedProcessesUsed = _query.getEffectiveRules(RunStoredProcess.class);

        // Parameterization, which may contact the server for stored processes, is only triggered
        // when the query has stored process rules.
        if (!storedProcessesUsed.isEmpty()) {
            final PromptValuesInterface promptValues = getParameterizedValues(effectiveObjectCache, labelLocale);

            final Iterator<RunStoredProcess> it = storedProcessesUsed.iterator();
            while (it.hasNext()) {

                final RunStoredProcess runStoredProcess = it.next();

                if (runStoredProcess.isUsableInQuery()) {
                    /*
                     * Collect the prompt definitions of the stored process parameterization, if any.
                     */
                    final PromptValuesInterface spPromptValues = StoredProcessUtils.retrieveStoredProcessPromptValues(runStoredProcess,
                            promptValues);

                    if (spPromptValues != null) {
                        final PromptGroupInterface spPromptGroup = spPromptValues.getPromptGroup();
                        final List<PromptDefinitionInterface> spPromptDefinitions = spPromptGroup.getPromptDefinitions(true);

                        if (result == null) {
                            result = new ArrayList<PromptDefinitionInterface>();
                        }

                        result.addAll(spPromptDefinitions);
                    }
                } else {
                    // Unusable stored processes are reported here. Usable ones without a subtree
                    // in the prompt values are passed over without a message.
                    logStoredProcessErrorMsg(runStoredProcess);
                }
            }
        }

        if (result == null) {
            // Collections.emptyList() is immutable, so callers must not add to the result when no
            // stored process contributed definitions.
            result = Collections.emptyList();
        }

        return result;
    }

    /**
     * Adds the SERVER initialization parameter to the prompt values sub tree if reachable.
     *
     * @param promptValues The prompt values that will hold the SERVER initialization parameter.
     */
    private void setServer(PromptValuesInterface promptValues) {

        try {
            // This runs on every rebuild. When the auth server lookup fails, the error is only
            // logged and the values are returned without a SERVER parameter.
            _promptValues.setInitParameter("SERVER", _query.getAuthServer());
        } catch (MetadataException e) {
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(e.getLocalizedMessage());
            }
        }
    }

    private void logStoredProcessErrorMsg(RunStoredProcess sp) {
        String errorMsg = IQModelImplUtilities.getMessage("DataSelectionImpl.UnusableStoredProcess.fmt.txt", sp);

        if (_logger.isEnabled(Level.WARN)) {
            _logger.warn(errorMsg);
        }
    }

    /**
     * Get the prompts, attributes combination that has been defined in this query.
     */
    @SuppressWarnings("unchecked")
    protected EntityInterface getEntityBasedPrompts() {

        // The first call creates an empty entity and builds it. Later calls return it unchanged
        // until a property change clears _isEntityStillValid.
        if (_entity == null) {
            _entity = new Entity();
        } else if (_isEntityStillValid == true) {
            return _entity;
        }

        try {

            // The current attribute values are copied before the attribute group is extended, so
            // earlier user selections can be applied again below. This cast requires _entity to be
            // an Entity whose delegate is a HashMap.
            HashMap<String, Object> userSelectedValues = new HashMap<>((HashMap<String, Object>) ((Entity) _entity).getDelegate());

            /*
             * The query entity contains all the prompt definitions that will generate GUI components that will allow a user to alter
             * values present in the query.
             */

            /* Get all prompts from the BO and the stored processes used */

            List<BusinessModelObject> objs = _query.getAllExplicitlyReferencedBusinessModelObjects();

            List<Prompt> promptsUsed = new ArrayList<Prompt>();

            for (BusinessModelObject bmo : objs) {
                List<Prompt> bmoPrompts = bmo.getResources(Prompt.class, BusinessModel.SEARCH_THRU_ALL);
                Utils.addButNoDuplicates(promptsUsed, bmoPrompts);
            }

            List<RunStoredProcess> storedProcessesUsed = new ArrayList<RunStoredProcess>();
            // objs is reused here to hold the run stored process rules, and duplicates are
            // dropped.
            objs = new ArrayList<BusinessModelObject>(_query.getEffectiveRules(RunStoredProcess.class));
            Utils.addButNoDuplicates(storedProcessesUsed, objs);

            /* Attribute descriptors collected from the prompts of BO and SP */
            List<AttributeDescriptorInterface> attributeDescriptors = new ArrayList<AttributeDescriptorInterface>();

            /* Get all the attribute descriptors for prompts of BO */
            for (Iterator<Prompt> it = promptsUsed.iterator(); it.hasNext();) {
                Prompt prompt = it.next();
                AttributeDescriptorInterface ad = prompt.getAttributeDescriptor();

                if (ad != null) {
                    attributeDescriptors.add(ad);
                }
            }

            /* Get all the attribute descriptors for prompts of SP */
            for (Iterator<RunStoredProcess> it = storedProcessesUsed.iterator(); it.hasNext();) {
                try {
                    RunStoredProcess runStoredProcess = it.next();

                    /* Skip stored processes of another business model when the query's model is a look-through data selection */
                    if (runStoredProcess.getBusinessModel() == _query.getBusinessModel()
                            || !(_query.getBusinessModel() instanceof LookThroughDataSelection)) {

                        if (runStoredProcess.isUsableInQuery()) {

                            StoredProcess iqStoredProcess = runStoredProcess.getStoredProcess();

                            if (iqStoredProcess != null) {

                                StoredProcessInterface smartObjStoredProcess = iqStoredProcess.getStoredProcessInterface();

                                // A new service object is created from the query session for each
                                // stored process on every rebuild.
                                com.ralnoro.services.storedprocess.StoredProcessInterface serviceStoredProcess = smartObjStoredProcess.newServiceObject(_query.getSession());

                                AttributeDescriptorInterface spAttribDesc[] = serviceStoredProcess.getParameters();

                                if (spAttribDesc != null && spAttribDesc.length > 0) {

                                    for (AttributeDescriptorInterface element : spAttribDesc) {
                                        Utils.addButNoDuplicates(attributeDescriptors, element);
                                    }
                                }
                            }
                        } else {
                            if (_logger.isEnabled(Level.WARN)) {

                                String errorMsg = IQModelImplUtilities.getMessage("DataSelectionImpl.UnusableStoredProcess.fmt.txt",
                                        runStoredProcess);
                                _logger.warn(errorMsg);
                            }
                        }
                    }
                } catch (RemoteException re) {
                    _logger.debug("Exception trying to get a stored process object from a smart object", re);
                } catch (ServiceException se) {
                    _logger.debug("Exception trying to get a stored process object from a smart object", se);
                }
            }

            AttributeGroupInterface attrGroup = _entity.getAttributeGroup();

            if (attrGroup != null) {
                for (Iterator<AttributeDescriptorInterface> it = attributeDescriptors.iterator(); it.hasNext();) {

                    AttributeDescriptorInterface attrDesc = it.next();

                    // Identity-driven prompts are neither added to the attribute group nor given a
                    // value.
                    if (!this.isIdentityDrivenPrompt(attrDesc)) {
                        String attrDescName = attrDesc.getName();

                        if (!attrGroup.containsAttributeDescriptorNamed(attrDescName, false)) {
                            // Descriptors are only ever added, never removed. Attributes of
                            // prompts that the query no longer uses stay in the group.
                            attrGroup.addAttributeDescriptor(attrDesc, -1);
                        }

                        /* Place the current value in entity */
                        Object value = userSelectedValues.get(attrDescName);
                        // Values the entity now rejects are dropped with a debug message, for
                        // example a choice removed from a modified stored process.
                        if (value != null) {
                            try {
                                _entity.setAttribute(attrDescName, value);
                            } catch (AttributeSetException ase) {
                                // Log and account for this value not being found.
                                // This could happen since the stored process could have been modified since the
                                // last time the query entity existed.
                                if (_logger.isDebugEnabled()) {
                                    _logger.debug("The value " + value + " for the attribute descriptor " + attrDescName
                                            + " is no long valid.", ase);
                                }
                            }
                        }
                    }
                }
            }

        } catch (RemoteException re) {
            _logger.debug("Exception trying to create an query _entity", re);
        }

        // The entity is marked valid even when the rebuild stopped on a RemoteException. It is
        // then returned as is until the query changes again.
        _isEntityStillValid = true;

        return _entity;
    }

    protected boolean isIdentityDrivenPrompt(AttributeDescriptorInterface attr) {
        boolean identityDriven = false;

        if (attr != null) {
            String promptType = null;

            try {
                promptType = (String) attr.getSupplementalProperty("IQ_Prompt_Type");

                // The match ignores case. A missing property, or one that throws
                // IllegalArgumentException, means the prompt is not identity driven.
                if (promptType != null && "IDENTITYDRIVEN".equalsIgnoreCase(promptType)) {
                    identityDriven = true;
                }
            } catch (IllegalArgumentException iae) {
                identityDriven = false;
            }
        }

        return identityDriven;
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        final EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
        try {
            Locale xmlLocale = LocaleUtilities.getDefaultPersistenceLocale();
            // Writing forces a full parameterization in the persistence locale, so labels are
            // stored in that locale.
            PromptValuesInterface promptValues = getParameterizedValues(effectiveObjectCache, xmlLocale);
            List delegates = promptValues.getPromptValuesDelegates();
            PromptGroupInterface promptGroup = promptValues.getPromptGroup();

            // Ensure we do not write out prompt
            // stuff at all if the prompts are not actually used anywhere in the query.
            if (!promptGroup.getPromptDefinitions(true).isEmpty()
                    || (delegates != null && !delegates.isEmpty())) {

                AbstractBase.writeForeignObjectUnderNewSubelement(promptGroup, thisElement, writingContext, "PromptOrdering");
                AbstractBase.writeForeignObjectUnderNewSubelement(promptValues, thisElement, writingContext, "QueryPrompts");
            }
        } finally {
            effectiveObjectCache.clear();
        }
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        // The entity form takes precedence. When QueryEntity is present, QueryPrompts and
        // PromptOrdering are not consumed.
        _entity = (EntityInterface) riHolder.consumeForeignObject("QueryEntity");

        if (_entity != null) {
            try {
                LoggerFactoryInterface pvLogger = PersistenceFactoryWithServices.newLoggerFactory(_query.getSession());
                _promptValues = EntityConverter.DEFAULT_INSTANCE.newPromptValues(_entity, pvLogger, "");

                // Prompt Group label is potentially hidden. There is no point in keeping this information
                if (_promptValues.getPromptGroup().isPromptGroupHidden()) {
                    _promptValues.getPromptGroup().setPromptGroupHidden(false);
                }

            } catch (BackingStoreException bse) {
                throw new SAXException(bse);
            }
        } else {
            _promptValues = (PromptValuesInterface) riHolder.consumeForeignObject("QueryPrompts");
            // PromptOrdering is consumed but not kept, since the ordering is rebuilt from the
            // query on the next parameterization.
            riHolder.consumeForeignObject("PromptOrdering");
        }

        // Loaded values are unreconciled. The next getParameterizedValues call replaces their
        // definitions by prompt ID and refetches every stored process.
        _promptValuesResolved = false;
    }

    /**
     * Reads the query prompts XML representation from the Query Rule.
     *
     * @param queryEntityElement XML representation of the entity.
     *
     * @throws MetadataException
     */
    protected void readQueryPrompts(Element queryEntityElement) throws MetadataException {

        if (queryEntityElement != null) {
            String xmlEntity = IQModelImplUtilities.getAttr(queryEntityElement, "value");
            _entity = EntityPersistenceUtility.createEntityFromXML(xmlEntity);

            try {
                LoggerFactoryInterface pvLogger = PersistenceFactoryWithServices.newLoggerFactory(_query.getSession());
                _promptValues = EntityConverter.DEFAULT_INSTANCE.newPromptValues(_entity, pvLogger, "");

                // Prompt Group label is potentially hidden. There is no point in keeping this information
                if (_promptValues.getPromptGroup().isPromptGroupHidden()) {
                    _promptValues.getPromptGroup().setPromptGroupHidden(false);
                }

                // As in consumeRelatedObjects, the loaded values must be reconciled with the
                // current query before use.
                _promptValuesResolved = false;
            } catch (BackingStoreException bse) {
                throw new MetadataException(IQModelImplUtilities.getMessageFormatter("QueryPrompts.ErrorConvertingEntity.txt", xmlEntity),
                        bse);
            }
        }
    }

    /**
     * Allows the query prompts to be aware that a change in the query has occurred.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {

        /* Any change in the query needs to trigger a parameterization */
        _isEntityStillValid = false;
        // Every property change clears both caches, whatever the property, so the next access
        // rebuilds them.
        _isParameterizedValuesValid = false;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (_query != null) {
            _query.removeListener(this);
        }
    }

    /**
     * Help GC by doing the dispose().
     */
    void dispose() {
        // After dispose, _query is null and most methods dereference it, so the object must not be
        // used again. finalize then skips a second removal.
        if (_query != null) {
            _query.removeListener(this);
        }

        _query = null;
        _entity = null;
        _promptValues = null;
    }
}
