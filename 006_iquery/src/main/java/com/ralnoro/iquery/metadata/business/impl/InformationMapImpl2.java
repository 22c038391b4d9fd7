package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModelReferenceInfo;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.ChangeHistoryItem;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterCascadeRule;
import com.ralnoro.iquery.metadata.business.FilterSet;
import com.ralnoro.iquery.metadata.business.FilterSetMember;
import com.ralnoro.iquery.metadata.business.FilterSetRuleItems;
import com.ralnoro.iquery.metadata.business.FilterSetRulesContainer;
import com.ralnoro.iquery.metadata.business.ForeignKey;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.KeyRelationships;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.UniqueKey;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.OMRBriefInformationMap;
import com.ralnoro.iquery.metadata.impl.cache.TextStoreMgr;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Key;
import com.ralnoro.iquery.metadata.physical.OMAWrapper;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.jfs.JFSStoredProcess;
import com.ralnoro.iquery.metadata.physical.oma.OMAPrimaryKey;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.metadata.resourceutil.physical.PhysicalResourceResolutionTypeComparator;
import com.ralnoro.iquery.metadata.resourceutil.physical.ResourceReplacementProxy;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.Preconditions;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.Text;
import com.ralnoro.metadata.remote.TextStore;
import com.ralnoro.metadata.remote.Transformation;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.AuthResult;
import com.ralnoro.services.information.FilterComponent;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.UnexpectedLocalizationException;
import com.ralnoro.util.UsageVersion;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.JarURLConnection;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Adds map-specific state and persistence to the business model base. It also serves as the
 * FilterSetRulesContainer, so filter sets can ask it for the session rules, and for the session
 * rules combined with the general rules, of one member.
 */
public class InformationMapImpl2 extends AbstractBusinessModel implements InformationMap, FilterSetRulesContainer{


    /**
     * Length limit on the description held by the brief object. fetchMap uses it to decide whether
     * the brief description is only a truncated copy of the full one before letting it override
     * the description parsed from the XML.
     */
    private static final int MAX_OMR_DESC_LENGTH = 200;




    /**
     * Null for a map that has never been saved or read from a repository. write sets it only after
     * a successful commit, and fetchMap sets it on the map it builds. getReferenceInfo,
     * getRepository, save(String), _getOmrPermission, getLocales and loadAllLocalizableProperties
     * all take a different path when it is null.
     */
    private BriefInformationMap briefMap;



    /**
     * Copied on every get and set, so callers never share this list. fetchMap replaces it with the
     * brief object's keywords after parsing.
     */
    private List<String> keywords = new ArrayList<String>();
    /**
     * Written under KeyValueAttributes only when it holds at least one entry.
     * consumeRelatedObjects replaces this instance only when such an element was read, so a map
     * without one keeps the empty mapping created here.
     */
    private StringOnlyKeyValuesMapping _attributes = new StringOnlyKeyValuesMapping();

    /**
     * Written as a foreign object under an ExtendedAttributes subelement and read back from that
     * same name, or from the V1 reader.
     */
    private EntityInterface extendedAttributes;

    /**
     * Combined with the session permission rules in getCombinedFilterSetRuleList. It may stay
     * null, in which case only the session rules count.
     */
    private FilterSet _generalFilterSet = null;

    /**
     * Makes loadAllLocalizableProperties read from the repository once per instance. It is set
     * before reading starts, so a failed attempt is not retried.
     */
    private boolean _loadedLocalizableProperties = false;

    /**
     * String constant used to wrap strings passed to audit log
     */
    private static final String SQ = "\"";
    /**
     * Stands in for the folder value in audit records when the folder or its path is unknown. SQ
     * wraps every real value in double quotes, so NA matches that quoted form.
     */
    private static final String NA = "\"N/A\"";


    /**
     * Receives a single empty info message per save or open. Everything worth auditing travels in
     * the ThreadContext keys set just before the call.
     */
    private static final Logger _auditLogger = LogManager.getLogger("com.ralnoro.iquery.audit");

    private static final Logger _logger = LogManager.getLogger(InformationMapImpl2.class);

    /**
     * Gates timing messages around map reading. Both readInNewMap entry points measure elapsed
     * milliseconds only when it is debug enabled.
     */
    private static final Logger _perfMRLogger = LogManager.getLogger("com.ralnoro.iquery.perf.MapReading");

    /**
     * Summary and detail loggers for the read flow. The summary one gates the start and end timing
     * of each readInNewMap variant, and the detail one gates the SAX parse timing in readSAXV2.
     */
    private static final Logger _persistRFSLogger = LogManager.getLogger("com.ralnoro.iquery.metadata.persist.readflow.summary");
    private static final Logger _persistRFDLogger = LogManager.getLogger("com.ralnoro.iquery.metadata.persist.readflow.details");
    private static final Logger _sessionLogger = LogManager.getLogger("com.ralnoro.services.session.SessionService");
    /**
     * Uses the logger category of AbstractModel, so fetchMap's messages about version failures and
     * cache use appear under that category.
     */
    private static final Logger _amLogger = LogManager.getLogger(AbstractModel.class);

    /**
     * Values put into the audit ThreadContext as actionID: the save constant by write, the open
     * constant by readInNewMap(brief).
     */
    private static final int KEYACTIONS_SAVE_ID = 3;
    private static final int KEYACTIONS_OPEN_ID = 4;

    /**
     * Template passed to reGetObjectsWithTemplate in getKeyRelationships. For each physical type
     * it names the associations to bring back, so one repository call returns tables together with
     * their columns, indexes, unique keys, foreign keys and key associations.
     * createBusinessUniqueKeys and createBusinessForeignKeys then walk these.
     */
    private static final String KEY_INDEX_TEMPLATE =
        "<TEMPLATES>" +

        "<PhysicalTable>" +
            "    <Columns/>" +
            "    <Indexes/>" +
            "    <UniqueKeys/>" +
            "    <ForeignKeys/>" +
        "</PhysicalTable>" +

        "<Column>" +
            "    <ForeignKeyAssociations/>" +
            "    <Indexes/>" +
            "    <Keys/>" +
            "    <UniqueKeyAssociations/>" +
        "</Column>" +

        "<Index>" +
            "    <Columns/>" +
        "</Index>" +

        "<ForeignKey>" +
            "    <KeyAssociations/>" +
            "    <PartnerUniqueKey/>" +
            "    <KeyedColumns/>" +
        "</ForeignKey>" +

        "<UniqueKey>" +
            "    <ForeignKeys/>" +
            "    <KeyedColumns/>" +
        "</UniqueKey>" +

        "<KeyAssociation>" +
            "    <ForeignKeyColumn/>" +
            "    <OwningForeignKey/>" +
            "    <UniqueKeyColumn/>" +
        "</KeyAssociation>" +

        "</TEMPLATES>";



    /**
     * writerPropertyList wraps each stored property list in these two markers, and getPropertyList
     * strips them by their lengths. Changing either string breaks reading of lists written
     * earlier.
     */
    static final String CDATA_OPEN = "<![CDATA[" ;
    static final String CDATA_CLOSE = "]]>" ;



    /**
     * Unlike the protected constructors, this one passes nothing to the superclass and skips the
     * locale check.
     */
    InformationMapImpl2()
    {
    }




    /**
     * Factory method for new information maps.  Instances returned will have a
     * default computational locale.
     *
     * @param service
     * @param session
     * @return
     */
    public static InformationMap newInformationMap(
            IntelligentQueryMetadataServiceInterface service,
            SessionContextInterface session) {
        // Uses the two-argument constructor, so the map takes the session's default computational
        // locale.
        return new InformationMapImpl2(service, session);
    }

    public static InformationMap newInformationMap(
            IntelligentQueryMetadataServiceInterface service,
            SessionContextInterface session, Locale dataLocale) {
        // Lets the caller choose the map's computational locale instead of the session default.
        return new InformationMapImpl2(service, session, dataLocale);
    }







    protected InformationMapImpl2(IntelligentQueryMetadataServiceInterface service, SessionContextInterface session) {
        // Resolves the default computational locale from the session and then follows the same
        // path as an explicit locale.
        this(service, session, LocaleUtilities.getDefaultComputationalLocale(session));
    }





    protected InformationMapImpl2(IntelligentQueryMetadataServiceInterface service, SessionContextInterface session,
            Locale locale) {
        super(session, service, locale);
        // The locale check can only follow the super call, because Java requires the superclass
        // constructor first.
        Preconditions.ensureNonNull(locale, "locale");
        extendedAttributes = null;
    }



    /**
     * @see com.ralnoro.iquery.metadata.business.InformationMap#getBriefMap()
     */
    @Override
    public BriefInformationMap getBriefMap() throws MetadataException
	{
		// May be null; see the field.
		return briefMap;
	}






    /**
     * @see com.ralnoro.iquery.metadata.business.InformationMap#setBriefMap(com.ralnoro.iquery.metadata.business.BriefInformationMap)
     */
    @Override
    public void setBriefMap(BriefInformationMap bmap) {
        briefMap = bmap;
    }


    /**
     * Gets the reference information to uniquely identify the map.
     */
    @Override
    public AbstractModelReference getModelReference() throws MetadataException {
        // Casts the value built by getReferenceInfo, which in this class is always a
        // BusinessModelReferenceInfoImpl.
        return (AbstractModelReference)getReferenceInfo();
    }





    @Override
    public BusinessModelReferenceInfo getReferenceInfo()
    {
        // The location is chosen in this order: an unresolved map reports
        // getLocationWhenUnresolved. A resolved map reports its brief map's PathUrl as a string. A
        // map that was never saved gets a null location.
        String businessModelID = getID();
        PathUrl path = null;
        String location = null;

        if (isUnresolved())
        {
            location = getLocationWhenUnresolved();
        }
        else if (briefMap != null)
        {
            // Failures while reading the path are swallowed rather than thrown, so a reference can
            // always be built, only without its location.
            try {
                path = briefMap.getPathUrl();
                if (path != null)
                {
                    location = path.toString();
                }
            }
            catch (ServiceException e)
            {
                // Ignore - location won't be filled in (will be null)
            }
            catch (RemoteException e)
            {
                // Ignore - location won't be filled in (will be null)
            }
        }

        // The last argument names the kind of location passed, here the path URL from the
        // information service.
        return new BusinessModelReferenceInfoImpl(this, businessModelID, location, "InformationService PathUrl");
    }







    /**
     * adds a keyword String to the keywords list
     *
     * @param keyword
     *            The keyword String to add to the keywords list
     */
    public void addKeyword(String keyword) {
        // Duplicates and nulls are accepted as given. isPersistable later checks the runtime type
        // of each entry.
        keywords.add(keyword);
    }



    /**
     * @return a copy of the keywords list
     */
    public List<String> getKeywords() {
        assert keywords != null;
        // Returns a fresh copy, so edits by the caller do not reach the map.
        return new ArrayList<String>(keywords);
    }



    /**
     * @param keywords
     *            used to set keywords
     */
    public void setKeywords(List<String> keywords) {
        assert keywords != null;
        // Stores a copy, so later edits to the caller's list do not reach the map.
        this.keywords = new ArrayList<String>(keywords);
    }



    /**
     * removes a keyword String from keywords list
     *
     * @param keyword
     *            The keyword String to remove from the keywords list
     */
    public void removeKeyword(String keyword) {
        // List.remove(Object) removes only the first equal entry. When a keyword was added twice,
        // one copy stays.
        keywords.remove(keyword);
    }

    @Override
    public Map<String, String> getAttributes()
        throws MetadataException
    {
        // Returns whatever the mapping's get yields. setAttributes never stores a null map.
        return _attributes.get();
    }

    @Override
    public void setAttributes(Map<String, String> attributeMap)
        throws MetadataException
    {
        // A null argument clears the attributes by storing an empty map, so getAttributes does not
        // hand back null through this path.
        if (attributeMap != null)
        {
            _attributes.set(attributeMap);
        }
        else
        {
            _attributes.set(Collections.<String, String>emptyMap());
        }
    }


    @Override
    public void setLabel(String label)
    throws MetadataException {
    	// Reject labels containing control characters
    	if(label!=null){
    		// The label is scanned for ISO control characters before the superclass sees it. A
    		// null label skips the scan and goes straight to super.setLabel.
    		for (int i = 0 ; i < label.length(); i++){

    		  if (Character.isISOControl(label.charAt(i) ) ){

    		    // The position in the message is 1-based. For "ab\tc" the tab sits at index 2, so
    		    // the message reports 3.
    		    MessageFormatter reasonMsg = IQModelImplUtilities.getMessageFormatter("InformationMapImpl.InvalidLabelChars.fmt.txt", Integer.toString(i+1));
    			throw new MetadataException(reasonMsg);
    		  }
    		}
    	}
    	// Reached only when no control character was found.
    	super.setLabel(label);
    }

    /**
     * @see com.ralnoro.iquery.metadata.business.InformationMap#setExtendedAttributes(com.ralnoro.entities.EntityInterface)
     */
    @Override
    public void setExtendedAttributes(EntityInterface attrEntity) throws MetadataException
    {
        this.extendedAttributes = attrEntity;
    }

    /**
     * @see com.ralnoro.iquery.metadata.business.InformationMap#getExtendedAttributes()
     */
    @Override
    public EntityInterface getExtendedAttributes()
    {
        return extendedAttributes;
    }


    /**
     * Works in two phases. First, the repository objects of every OMA-wrapped table are gathered
     * into one filter and fetched with KEY_INDEX_TEMPLATE in a single call, so keys and columns
     * are loaded together. Second, business unique and foreign keys are built for each resolved
     * table. Repository failures become MetadataException, and tables still unresolved get no
     * entry in the result.
     */
    @Override
    public KeyRelationships getKeyRelationships() throws MetadataException
    {

        RepositoryInterface repository = null;
        // This default type is used only until a resolved table supplies its own type. With
        // several tables, the last resolved one decides the type passed to the fetch.
        String jomaType = "PHYSICALTABLE";
        // Read once and walked twice: once to collect IDs for the fetch, and once to build the
        // keys.
        List<DataSourceTable> dataSourceTables = getObjects(true, DataSourceTable.class);
        boolean empty = true;
        MessageFormatter unresolvedMsg = null;


        try {
            // One parent component collects an "Id" subcomponent per table, so every table is
            // fetched by the single reGetObjectsWithTemplate call below.
            FilterComponent mainFilterComponent = new FilterComponent();
            mainFilterComponent.setAggregation(1);

            for(DataSourceTable dataSourceTable : dataSourceTables) {
                Table table = dataSourceTable.getTable();

                // Tables that are not OMA wrappers add nothing to the fetch, but phase two still
                // builds keys for them when they are resolved.
                if(table instanceof OMAWrapper) {
                    OMAWrapper wrapper = (OMAWrapper)table;
                    Root jomaObject = (Root)wrapper.getOMAObject();

                    // A wrapper with no underlying object is treated as unresolved. It is only
                    // logged here, and a message is kept for the failure case below.
                    if(jomaObject !=null) {
                        jomaType = jomaObject.getCMetadataType();
                        FilterComponent subFilterComponent = new FilterComponent("Id", 0, jomaObject.getFQID());
                        mainFilterComponent.addComponent(subFilterComponent);
                        empty = false;
                    } else {

                        if (_logger.isEnabled(Level.WARN)) {
                            Object[] args = new Object[] {table};
                            unresolvedMsg = IQModelImplUtilities
                                .getMessageFormatter("BusinessModelObjectImplObjectNotResolved.fmt.txt", args);
                            _logger.warn(unresolvedMsg.toString());
                        }
                    }
                }
            }

            // getRepository falls back from the brief map to data source repositories and then to
            // the user's authentication repository, so it is null only when all of those fail.
            repository = getRepository();

            if(repository != null) {
                // The fetch runs only when at least one table contributed an ID.
                if(!empty) {
                    IQModelImplUtilities.reGetObjectsWithTemplate(repository, jomaType, KEY_INDEX_TEMPLATE,
                            532480, mainFilterComponent);
                }  else {
                    // With nothing to fetch, the unresolved-table message kept above, if any,
                    // becomes the failure. A map with no tables at all falls through and returns
                    // empty relationships.
                    if(unresolvedMsg != null ) {
                        throw new MetadataException(unresolvedMsg);
                    }
                }
            } else {
                if (_logger.isEnabled(Level.WARN)) {
                    String msg = IQModelImplUtilities.getMessage("InformationMap.NullRepositoryType.txt");
                    _logger.warn(msg);
                }
            }

        } catch (RemoteException e) {
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(e.getLocalizedMessage(), e);
            }
            throw new MetadataException(e);
        } catch (ServiceException e) {
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(e.getLocalizedMessage(), e);
            }
            throw new MetadataException(e);
        }

        // Phase two uses the keys now loaded on each physical table.
        KeyRelationshipsImpl keyRelationships = new KeyRelationshipsImpl();

        for(DataSourceTable dataSourceTable : dataSourceTables) {
            Table table = dataSourceTable.getTable();

            // Unresolved tables are skipped, so their keys are neither built nor listed.
            if (!table.isUnresolved()) {
                List<UniqueKey> businessUniqueKeys = createBusinessUniqueKeys(dataSourceTable);
                List<ForeignKey> businessForeignKeys = createBusinessForeignKeys(dataSourceTable);
                keyRelationships.addTableAndKeys(dataSourceTable, businessUniqueKeys, businessForeignKeys);
            }
        }

        return keyRelationships;
    }




    /**
     * Removes a business item. If it is contained by any other items, they will
     * be removed. The items that are removed get returned. Otherwise, an empty
     * list gets returned if no items are removed
     *
     * @param businessItem the item to remove
     * @throws MetadataException
     */
    @Override
    public synchronized List<BusinessItem> removeBusinessItem(BusinessItem businessItem) throws MetadataException{
        // The superclass removes the item and reports its dependents. This class then removes the
        // item, and each dependent, from whichever map folder holds it, so folders stop referring
        // to removed items. The dependents are returned to the caller.
        List<BusinessItem> dependantItems = super.removeBusinessItem(businessItem);
        // Remove a single item
        MapFolder folder = getMapFolderContaining(businessItem);
        removeBusinessItem(businessItem, folder);

        // remove all dependent items affected by the removal of this item
        for (BusinessItem item : dependantItems) {
            // Each dependent is looked up separately, because dependents may sit in different
            // folders than the item itself.
            folder = getMapFolderContaining(item);
            removeBusinessItem(item, folder);
        }
        return dependantItems;
    }

    /*
     * (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.InformationMap#newFilterCascadeRule()
     */
    @Override
    public FilterCascadeRule newFilterCascadeRule() throws MetadataException
    {
        // Always throws, so callers of this map cannot create filter cascade rules.
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.InformationMap#save(com.ralnoro.services.information.metadata.FolderInterface, java.lang.String)
     */
    @Override
    public synchronized Map<String, String> save(
        FolderInterface folderToSaveInto,
        String changeHistoryDescription,
        Map<String, String> saveOptions)
    throws MetadataException {

        // The options are copied, or replaced by an empty map when null, and validated before
        // anything else. An unknown key, or a value other than true or false, fails with
        // IQueryServicesIllegalArgumentException even when the folder argument is null.
        Map<String, String> validatedOptions = (saveOptions == null) ? Collections.<String,String>emptyMap() : new HashMap<String, String>(saveOptions);
        verifySaveOptions(validatedOptions);
        Preconditions.ensureNonNull(folderToSaveInto, "folderToSaveInto");
        // The label becomes the object name in the folder, so it is checked here before any
        // repository work starts.
        String mapName = this.getLabel();



        // An empty label fails the same way as a null one.
        if ((mapName==null) || (mapName.length() == 0))
        {
            MessageFormatter formatter = IQModelImplUtilities.getMessageFormatter(
                    "InformationMapImpl.CannotSaveWithNullOrEmptyName.txt");
            throw new MetadataException(formatter);
        }
        else
        {
            // Sixty characters is the upper limit. A 61-character label fails, and a 60-character
            // one passes.
            if (mapName.length() > 60)
            {
                MessageFormatter formatter = IQModelImplUtilities.getMessageFormatter(
                        "InformationMapImpl.NameIsLongerThan60CharMax.fmt.txt", mapName);
                throw new MetadataException(formatter);
            }

            // write the model
            return write(folderToSaveInto, changeHistoryDescription, briefMap, validatedOptions);
        }
    }

    @Override
    public BriefInformationMap save(
        FolderInterface folderToSaveInto,
        String changeHistoryDescription)
    throws MetadataException {
        // Discards the messages returned by the three-argument save and returns the brief object
        // that write stored in briefMap.
        save(folderToSaveInto, changeHistoryDescription, Collections.<String,String>emptyMap());
        return getBriefMap();
    }

    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.InformationMap#save(java.lang.String)
     */
    @Override
    public  synchronized BriefInformationMap save(String changeHistoryDescription) throws MetadataException {
        // Saves into the folder that currently owns the previously saved map. The repository
        // errors from looking up that folder are wrapped as MetadataException.
        try {
            FolderInterface folderToSaveInto = null;

            // Check if the map was previously saved.
            if (briefMap == null) {
                MessageFormatter errorMsg = IQModelImplUtilities.getMessageFormatter(
                "InformationMapImpl.MapNotPreviouslySaved.txt");
                throw new MetadataException(errorMsg);
            }

            folderToSaveInto = briefMap.getOwningFolder();
            return save(folderToSaveInto, changeHistoryDescription);
        } catch (ServiceException e) {
            throw new MetadataException(e);
        } catch (RemoteException e) {
            throw new MetadataException(e);
        }
    }



    /**
     * Writes out the map to the metadata repository.
     *
     * @param folderToSaveInto
     * @param changeNote a String used to add notes to the change history.
     * @param readFromSmartObject smart object that the model was read from. Can be null if the model doesn't exist in OMR.
     * @return A Map of messages to display to the user contained as key/value pairs.
     */
     private Map<String, String> write(
             FolderInterface folderToSaveInto, String changeNote,
             MetadataInterface readFromSmartObject,
             Map<String, String> saveOptions)
     throws MetadataException
     {
         // Messages for the caller. The only entry added here is SaveResultedInVersionIncrease,
         // set by writetimeVersionIncreaseCheck.
         Map<String, String> saveOperationResultsForUser = new HashMap<String, String>();
         BriefInformationMap outBriefObject = null;
         // Acts as a flag for failure cleanup. It is non-null from the moment change history is
         // touched until the repository update succeeds, and the finally block runs
         // cleanupFromFailedWrite whenever it is still set.
         FailedWriteCleanupInfo cleanupInfo = null;


         try
         {
             // Prompt JOMA objects associated with the map being replaced, if any.
             List promptsFromReplacedMap = null;


             //
             // Determine object that is being replaced in the operating folder, if any
             //
             MetadataInterface briefObjectToReplace = null;

             // Do version check
             if((readFromSmartObject != null) && (!readFromSmartObject.isCompatible())) {

                 // The version check runs only for a map read from a repository object that this
                 // software cannot write over. A new map, with null readFromSmartObject, skips it.
                 UsageVersion versionFromMapOriginallyRead = readFromSmartObject.getUsageVersion();


                 Object[] args = new Object[] {getLabel(),
                                               versionFromMapOriginallyRead,
                                               OMRBriefInformationMap.CURRENT_VERSION };
                 MessageFormatter formatter = IQModelImplUtilities.getMessageFormatter(
                         "InformationMapImpl.WriteOverNotAllowedBecauseRunningOlderSoftware.fmt.txt", args);
                 throw new MetadataException(formatter);
             }

             //
             // Get repository of folder to save into.  Validate that this will not save into
             // a non metadata server repository, which is not supported.
             //
             RepositoryInterface ri = folderToSaveInto.getRepository();


             // Only metadata-server repositories are accepted. Any other folder repository fails
             // before change history or cleanup state is touched.
             if(ri instanceof OMIRepositoryInterface) {
                 // Normal flow...

             } else {

                 MessageFormatter formatter = IQModelImplUtilities.getMessageFormatter(
                 "AbstractModel.NonMetadataServerRepositoryTypeNotSupported.txt");
                 throw new MetadataException(formatter);
             }

             //
             // Prepare to update change history.
             //

             cleanupInfo = new FailedWriteCleanupInfo();



             // The history entry is added to the in-memory list before the XML is written, so the
             // saved XML already contains this save's entry. cleanupInfo receives the list so a
             // failed write can undo the addition.
             ChangeHistoryItem historyItem = newChangeHistoryItem(changeNote);

             _changeHistory.add(historyItem);
             cleanupInfo.setUpdatedChangeHistory(_changeHistory);



             //
             // Write map, using common writing routine.
             //
             ModelWritingInput input = new ModelWritingInput(true, false);
             // The same repository object goes to the model writer and to the cleanup record, so
             // both act on one repository.
             OMIRepositoryInterface repos = (OMIRepositoryInterface)ri;
             input.setRepository(repos);
             cleanupInfo.setRepository(repos);
             input.setCleanupInfo(cleanupInfo);
             // Produces the model element along with the prompts, repository resources, localized
             // property map and model version that the later steps use.
             ModelWritingResults writeResults = writeModelUnderAndFinalizeXML(input);


             //
             // Unload output bundle values; compute items that we will be linking (adding to)
             //
             Element modelElement          = writeResults.getElement();





             // Stored text layout: the eight-character prefix from getStoredTextPrefix, then an
             // XML declaration, then the serialized model. fetchMap compares the prefix as a
             // number, and getMapXML removes exactly eight characters, so the prefix length must
             // stay eight.
             StringBuffer mapXMLBuffer = new StringBuffer();
             mapXMLBuffer.append(getStoredTextPrefix()).append("<?xml version='1.0' encoding='UTF-8'?>");
             mapXMLBuffer.append(IQModelImplUtilities.toString(modelElement));
             String mapXML = mapXMLBuffer.toString();
             // Prompts created while writing. They become the output object's prompts later,
             // inside the synchronized block.
             List privatePromptsCreated = writeResults.getPrivateExternalPromptsNeedingAssociations();
             // Flattened list of table, cube and stored-process objects that the saved map should
             // point to as transformation sources.
             List transformationSourcesToLinkTo = computeTransformationSources(writeResults.getMetadataRepositoryResources());





             // An existing InformationMap with the same label in the target folder means this save
             // replaces it. Otherwise a new object is created.
             briefObjectToReplace = (BriefInformationMap)folderToSaveInto.getItemByType(getLabel(),"InformationMap");

             //
             // Check permission to write
             //
             checkAuthorizationToWrite(briefObjectToReplace, folderToSaveInto, repos);

             boolean replacingObject = (briefObjectToReplace != null);

             // The larger of the XML model's version and the metadata format version. This is the
             // value written to the object and checked against the previous version.
             UsageVersion usageVersionToWrite = getUsageVersionToWrite(writeResults);


             //
             // Create new or get existing object, depending on replacing flag.
             //
             Transformation topLevelJomaObj = null;
             MetadataInterface smartObjectToSaveTo = null;

             // New map: a Transformation named after the label is created, given the role and
             // public type, and wrapped as a smart object. Notes from the object the map was read
             // from are copied onto it, so saving a read map into another folder keeps its
             // localized property notes.
             if (!replacingObject)
             {
                 topLevelJomaObj = (Transformation)newOmrObject("Transformation", repos, getLabel());
                 topLevelJomaObj.setTransformRole(getOMRTransformRole());
                 topLevelJomaObj.setPublicType(getPublicTypeToWrite());
                 smartObjectToSaveTo = repos.factoryProcess(topLevelJomaObj);
                 moveNotes(readFromSmartObject, topLevelJomaObj);

                 // Setup values for audit logging (to the extent they are relevant as a new write)
                 ThreadContext.put("actionType", "New");
             }
             else
             {
                 // Replacement: the existing object is reused. Its current prompts are remembered,
                 // to be deleted once the new write has committed.
                 smartObjectToSaveTo = briefObjectToReplace;
                 promptsFromReplacedMap = smartObjectToSaveTo.getPrompts();
                 // Only a Transformation can hold a map. Any other repository type is reported
                 // through staticPersistenceError.
                 Root omrObject = (Root)(smartObjectToSaveTo.getRepositoryEntity());
                 if (!(omrObject instanceof Transformation)){
                     staticPersistenceError(IQModelImplUtilities.getMessageFormatter("OMRInformationMapPersistor.PersistingToNonTransformationObj.txt"));
                 }
                 topLevelJomaObj = (Transformation)omrObject;
                 double previousVersionEncoded = topLevelJomaObj.getUsageVersion();
                 // The stored version is a double. It is decoded and compared with the version to
                 // write, and an increase not allowed by the save options throws here, before
                 // anything in the repository has changed.
                 UsageVersion previousVersion = UsageVersion.decode(previousVersionEncoded);



                 //
                 // Enforce the write-time version increase rules
                 //
                     writetimeVersionIncreaseCheck(usageVersionToWrite, previousVersion, saveOptions, saveOperationResultsForUser);


                 // Setup values for audit logging (to the extent they are relevant as a replace write)
                 ThreadContext.put("actionType", "Replace");

             }

            // Both branches above should yield a BriefInformationMap. The else branch turns
            // anything else into a MetadataException that names the class.
            if (smartObjectToSaveTo instanceof BriefInformationMap){
                outBriefObject = (BriefInformationMap)smartObjectToSaveTo;
            }
            else
            {
                //
                // Should never happen -- earlier checks should have thrown with a better message
                //
                Object[] args = new Object [] { (smartObjectToSaveTo==null)?"null":(smartObjectToSaveTo.getClass().getName()) };
                MessageFormatter formatter = IQModelImplUtilities.getMessageFormatter(
                        "InformationMapImpl.FailedToCreateProperObjectType.fmt.txt", args);
                throw new MetadataException(formatter);
            }


            // The same synchronization object is taken by fetchMap, so a read of this map cannot
            // interleave with this write inside the same process.
            Object syncObject = getSynchronizationObject(outBriefObject, getSession());


            // Everything that changes the repository object, up to the commit, runs under this
            // lock.
            synchronized (syncObject) {

               //
               // If replacing a map in OMR, re-read it using the same template as the read flow
               // before making any changes.
               //
               if (replacingObject) {
                   // Re-reads the replaced object with the same late-binding template the read
                   // flow uses: prompts, persistence-locale notes, source code and keywords. The
                   // updates below then apply to the object's current state.
                   topLevelJomaObj = (Transformation)readCompositeObjectFromOmr(topLevelJomaObj, repos, lateBindingTemplate(InformationMapImpl2.READ_TEMPLATE_LATE_BINDING));

                   // Double check we got the transform role we expect...
                   String transformRole = topLevelJomaObj.getTransformRole();
                   // Guards against a same-named Transformation that does not carry the
                   // information map role.
                   if (transformRole == null || !transformRole.equals(getOMRTransformRole())){
                       staticPersistenceError(IQModelImplUtilities.getMessageFormatter("OMRInformationMapPersistor.PersistingToNonInfoMapTransObj.txt"));
                   }
               }





               // The name comes from the label, which save has already checked against the
               // 60-character limit.
               topLevelJomaObj.setName(getLabel());
               topLevelJomaObj.setDesc(getDescription());
               topLevelJomaObj.setUsageVersion(usageVersionToWrite.encode());
               topLevelJomaObj.setPublicType(getPublicTypeToWrite());
               // Marks the object as written in the current format. getMapText refuses to read
               // objects whose flag is zero or less.
               topLevelJomaObj.setIsUserDefined(1); // 1 is CMetadata.TRUE




               // Prepare stored text store (create a new one, or update the old one if we already have it)
               //
               TextStore omrTextStore = null;;
               // A replaced map keeps its existing text store, so no extra TextStore object is
               // created. A new map gets a new one named after the label.
               Text sourceCode = topLevelJomaObj.getSourceCode();

               if (sourceCode instanceof TextStore) {
                   omrTextStore = (TextStore)sourceCode;
               } else {
                   omrTextStore = (TextStore)newOmrObject("TextStore", repos, getLabel());
               }



               // The whole prefixed XML string is stored as a single text value.
               omrTextStore.setStoredText(mapXML);

               // Refresh the prompts on the output object.
               outBriefObject.setPrompts(privatePromptsCreated);


               // Links the text store as the transformation's source code. getMapText later reads
               // it back from there.
               topLevelJomaObj.setSourceCode(omrTextStore);


               // Writes one note per locale that has properties. See writeLocalizedTextStore.
               writeLocalizedTextStore(topLevelJomaObj, writeResults, repos);

               // Link the transformation sources, skipping objects that no longer exist
               transformationSourcesToLinkTo = filterNonWriteAccessibleObjs(transformationSourcesToLinkTo, repos);
               // The source association is cleared and refilled, so sources dropped from the model
               // are unlinked and only live objects are linked.
               AssociationList t = topLevelJomaObj.getTransformationSources();
               t.clear();
               t.addAll(transformationSourcesToLinkTo);


               //
               // Add to folder (if new)
               //
               if (!replacingObject) {
                   // Only new maps are added to the folder. A replaced map is already in it.
                   folderToSaveInto.addItem(outBriefObject);
               }

               //
               // Commit the updates to OMR.
               // cleanupInfo is cleared only once all steps succeeded.
               //
               outBriefObject.update();
               // Reached only after the update succeeded, so the finally block no longer cleans
               // up.
               cleanupInfo = null;

               //
               // Clean up the text store from the cache
               //
               removeJomaObjectFromItsStores(omrTextStore);
           }


           // Prompts from the replaced map are removed after the lock is released. For a new map
           // the list is null.
           deletePromptsQuietly(promptsFromReplacedMap, repos);
         }
         catch (RemoteException e){
             // Each repository failure is logged and rethrown as MetadataException, and the
             // finally block still runs cleanup for a failed write.
             _logger.error("", e);
             throw new MetadataException(e);
         }
         catch (ServiceException e) {
             _logger.error("", e);
             throw new MetadataException(e);
         }
         catch (MdException e) {
             _logger.error("", e);
             throw new MetadataException(e);
         } finally {
             // cleanup as indicated by cleanupInfo
             if(cleanupInfo != null) {
                 // Write did not finish successfully
                 cleanupInfo.cleanupFromFailedWrite();
             }

         }






         // Reached only without an exception, so briefMap changes only when the save has
         // committed.
         briefMap = outBriefObject;




         //
         // Set log values and write
         //
         try {
             // Audit folder value: the path is quoted and given a leading slash. For example
             // "Shared/Maps" becomes "\"/Shared/Maps\"", and a null path becomes "\"N/A\"".
             String folderPath = null;
             folderPath = folderToSaveInto.getPath();

             if (folderPath != null) {
                 folderPath = SQ +
                         (folderPath.indexOf("/") == 0 ? folderPath : "/" + folderPath)
                         + SQ;
             } else {
                 // folder path is null, set it to N/A
                 folderPath = NA;
             }

             // A failure in any of these lookups skips the keys after it. actionType was already
             // set to New or Replace during the write.
             ThreadContext.put("sessionID", this.getSession().getEntityKey());
             ThreadContext.put("user", this.getSession().getUserContext().getResolvedUserId());
             ThreadContext.put("map", SQ + briefMap.getName() + SQ);
             ThreadContext.put("transID", briefMap.getReposId());
             ThreadContext.put("folder", folderPath);
         } catch (RemoteException e) {
             // Ignore, the respective item won't be logged
         } catch (ServiceException e) {
             // Ignore, the respective item won't be logged
         }

         // Fills in the save-specific keys, then writes the audit record.
         ThreadContext.put("actionID", String.valueOf(KEYACTIONS_SAVE_ID));
         ThreadContext.put("action", "Save");

         _auditLogger.info("");

         // Empty unless a version increase was detected.
         return saveOperationResultsForUser;
     }




    /**
     * Copies the notes, which include localized property text stores, from the repository object
     * the map was read from onto a newly created Transformation. It does this only when the source
     * is a live OMRBriefInformationMap whose entity is a Transformation, and does nothing
     * otherwise.
     */
    private void moveNotes(MetadataInterface readFromSmartObject, Transformation newTransform) throws RemoteException, MdException {
        if (readFromSmartObject != null && newTransform != null && readFromSmartObject instanceof OMRBriefInformationMap && (!readFromSmartObject.isDeleted()) && (!readFromSmartObject.isDestroyed())) {
            Root omrObject = (Root)(((OMRBriefInformationMap)readFromSmartObject).getRepositoryEntity());

            if (omrObject instanceof Transformation) {
                Transformation transformation = (Transformation)omrObject;
                // getNotes(true) takes the source's notes. AssociationListUtil.copy builds the
                // copy for the new Transformation.
                AssociationList oldNotes = transformation.getNotes(true);
                AssociationList copyOfNotes = AssociationListUtil.copy(newTransform, oldNotes);
                newTransform.setNotes(copyOfNotes, 16);
            }
        }
    }

    /**
     * Stores each locale's property list as a TextStore note with the role LocaleProperties, named
     * by the locale string. Existing notes with a matching name are overwritten, and missing ones
     * are added. Locales whose property list is empty are skipped, and an empty property map
     * changes nothing.
     */
    private void writeLocalizedTextStore(Transformation transform,  ModelWritingResults modelWritingResults, OMIRepositoryInterface repos) throws RemoteException, MdException, ServiceException {
        HashMap<Locale, PropertyList> propMap = modelWritingResults.getPropertyMap();
        if (propMap.isEmpty()) {
            // no properties to write out
            return ;
        }

        // getPropertyList later finds notes by name only, and the read template filters them by
        // this role together with the name.
        String textRole = "LocaleProperties";
        // Fetched once. size is captured before the loops, so notes appended in this call are
        // never searched again.
        AssociationList notes = transform.getNotes(true);
        int size = notes.size();

        // With no existing notes, nothing can match, so every non-empty locale gets a new note.
        if(size == 0) {
            // easy - add them all
            Iterator<java.util.Map.Entry<Locale, PropertyList>> iter = propMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Locale, PropertyList> entry = iter.next();
                Locale loc = entry.getKey();
                PropertyList propList = entry.getValue();
                // Locales with empty property lists get no note.
                if (propList.isEmpty() == false) {
                    String txt = writerPropertyList(propList);
                    // The note's name is the Locale toString form, such as "en_US". getLocales
                    // splits names of that form back into locales.
                    TextStore textStore = (TextStore)newOmrObject("TextStore", repos, loc.toString());
                    textStore.setTextRole(textRole);
                    textStore.setStoredText(txt);
                    notes.add(textStore);
                }
            }

        } else {
            // less easy - check existing and update where possible
            Iterator<java.util.Map.Entry<Locale, PropertyList>> iter = propMap.entrySet().iterator();
            // Each locale is matched against the notes that existed before the call. With notes
            // [en_US] and properties for en_US and fr, en_US is overwritten and a new fr note is
            // appended.
            while (iter.hasNext()) {
                Map.Entry<Locale, PropertyList> entry = iter.next();
                Locale loc = entry.getKey();
                PropertyList propList = entry.getValue();
                if (propList.isEmpty() == false) {
                    boolean found = false;
                    String txt = writerPropertyList(propList);
                    String locStr = loc.toString();

                    // look to see if there is an OMR text store object that matches current locale
                    for (int i = 0; i < size; i++) {
                        // Every existing note is cast to TextStore, and names are compared
                        // case-insensitively. All notes that match get the new text, not only the
                        // first.
                        TextStore textStore = (TextStore)notes.get(i);
                        if (locStr.equalsIgnoreCase(textStore.getName())) {
                            textStore.setStoredText(txt);
                            found = true;
                        }
                    }

                    // No existing note matched, so a new one is created the same way as in the
                    // first branch.
                    if (found == false) {
                        // didn't find so make a new one
                        TextStore textStore = (TextStore)newOmrObject("TextStore", repos, loc.toString());
                        textStore.setTextRole(textRole);
                        textStore.setStoredText(txt);
                        notes.add(textStore);
                    }

                }
            }
        }
    }

    /**
     * Serializes one property list into the CDATA-wrapped form that getPropertyList unwraps.
     */
    private String writerPropertyList(PropertyList propList) {
        // Initial capacity only; the writer grows as needed.
        final StringWriter writer = new StringWriter(32);
        writer.append(CDATA_OPEN);
        // An IOException is ignored, so a failure inside save yields the markers with whatever
        // text was written before the failure.
        try {
            propList.save(writer);
        }
        catch (final IOException e) {
        }
        writer.append(CDATA_CLOSE);
        // Trimming the buffer only releases spare capacity; the text is unchanged.
        final StringBuffer txt = writer.getBuffer();
        txt.trimToSize();
        String propString = txt.toString();
        // reduce \r\n line endings to \n
        propString = propString.replaceAll("\r", "");
        // The line above removes every carriage return, so "a=1\r\nb=2" is stored as "a=1\nb=2"
        // whatever the platform.
        return propString;
    }

    /**
     * Checks the permissions a save needs. A new map needs WriteMemberMetadata on the folder. A
     * replacement needs WriteMetadata on the existing object. Either case additionally needs
     * repository-wide WriteMetadata when new repository objects will be created.
     */
    private void checkAuthorizationToWrite(MetadataInterface briefObjectToReplace, FolderInterface folderToSaveInto,
            OMIRepositoryInterface repos) throws MetadataException,
            ServiceException, RemoteException
    {
         boolean newMap = (briefObjectToReplace == null);

         // Check for needed permissions: folder member write for new maps, object write for replacements
         if(newMap) {
             // Creating a map adds a member to the folder, so the folder's permission is checked
             // rather than an object's.
             if(!folderToSaveInto.isAuthorized("WriteMemberMetadata")) {
                 // If not authorized to write to folder, fail
                 throw new MetadataException(IQModelImplUtilities.getMessageFormatter("InformationMapImpl.NotAuthorizedToCreate.txt"));
             }
         } else {
             // A replacement changes the existing object, so that object's own permission is
             // checked.
             if(!briefObjectToReplace.isAuthorized("WriteMetadata")) {
                 // If not authorized to update the existing map, fail
                 throw new MetadataException(IQModelImplUtilities.getMessageFormatter("InformationMapImpl.NotAuthorizedToUpdate.txt"));
             }
         }

         // see if the write needs rights to create new objects in the repository
         if(willCreateOMRObjectsWhenWriting(newMap)) {
             // The message names the map and the repository's default name.
             if(!(repos.isUserAuthorizedInRepository("WriteMetadata"))) {
                 MessageFormatter messageFormatter = IQModelImplUtilities.getMessageFormatter("InformationMapImpl.CannotCreateNewObjectsInRepository.fmt.txt", this.getLabel(), repos.getDefaultRepositoryName());
                 throw new MetadataException(messageFormatter);
             }
         }
    }

     /**
     * Returns true if write will cause new map object to be created or some prompts replaced.
     * Used with permissions for write check
     */
    private boolean willCreateOMRObjectsWhenWriting(boolean newMapIsBeingCreated) {
        // New repository objects are expected for a new map, or whenever the model holds at least
        // one prompt. Prompts are written as separate repository objects.
        return (newMapIsBeingCreated || (getObjects(false, Prompt.class).size() > 0));
    }

    /**
     * Keeps only Root objects whose smart wrapper reports them alive. Dead ones are logged through
     * warnNoLongerExists, while non-Root entries and those without a wrapper are dropped silently.
     * The input order is kept.
     */
    private List filterNonWriteAccessibleObjs(List jomaObjects, OMIRepositoryInterface repos) throws ServiceException, RemoteException {
        // Sized for the best case, where everything is kept.
        List out = new ArrayList(jomaObjects.size());
        for (Iterator it = jomaObjects.iterator(); it.hasNext();) {
            Object jomaObject = it.next();
            if (jomaObject instanceof Root) {
                MetadataInterface mi = repos.factoryProcess(jomaObject);
                if (mi != null) {
                    // An object deleted since the map was read would otherwise be linked as a
                    // transformation source.
                    if (!mi.isObjectAlive()) {
                        warnNoLongerExists(mi);
                    } else {
                        out.add(jomaObject);
                    }
                }
            }
        }
        return out;
    }

    /**
     * Builds a warning naming the dead object's type and name. Each is replaced by the localized
     * "Unknown" text if the remote lookup fails, so the warning can always be built.
     */
    private void warnNoLongerExists(MetadataInterface mi) {
        String type = null;
        String name = null;

        // Type and name are fetched independently, so one failing lookup does not lose the other.
        try {
            type = mi.getType();
        } catch (RemoteException e) {
            type = IQModelImplUtilities.getMessage("Unknown.txt");
        }

        try {
            name = mi.getName();
        } catch (RemoteException e) {
            name = IQModelImplUtilities.getMessage("Unknown.txt");
        }

        if (_logger.isEnabled(Level.WARN)) {
            MessageFormatter formatter = IQModelImplUtilities.getMessageFormatter(
                    "InformationMapImpl.ObjectNoLongerExists.fmt.txt", type, name);
            _logger.warn(formatter.toString());
        }
    }

    /**
     * Tests for version increase and if it is not allowed, throws exception.
     * Also, if actual increase, sets flag in save results Map to synch up state of client.
     *
     * @param usageVersionToWrite
     * @param previousVersion
     * @param saveOptions
     * @param saveOperationResultsForUser
     * @throws MetadataException
     */
    private void writetimeVersionIncreaseCheck(UsageVersion usageVersionToWrite, UsageVersion previousVersion, Map<String, String> saveOptions, Map<String,String> saveOperationResultsForUser) throws MetadataException
    {
        // Version increases are enforced only when the stored version is at least VERSION_92. Maps
        // stored with an older version are overwritten without this check and without the increase
        // flag.
        if (previousVersion.compareTo(IQUsageVersions.VERSION_92) >= 0) {
            // Only the major and minor parts take part in the comparison below.
            int majorVersionToWrite = usageVersionToWrite.getMajorVersion();
            int previousMajorVersion = previousVersion.getMajorVersion();

            // A major increase needs AllowMajorVersionIncrease=true. With it, the minor part is
            // not checked at all.
            if (majorVersionToWrite > previousMajorVersion) {
                boolean allowMajorVersionIncrease = shouldWeAllowMajorVersionIncrease(saveOptions);
                if(!allowMajorVersionIncrease)
                {
                    if (_logger.isDebugEnabled()) _logger.debug("SAVE of information map failed because it would upgrade the major version number from " + previousVersion.toString() + " to " + usageVersionToWrite.toString() + " and save option allowing this was not set.");
                    // Fail the save if the version of the map would be upgraded
                    Object[] args = new Object [] { this };
                    MessageFormatter formatter = IQModelImplUtilities.getMessageFormatter(
                    "InformationMapImpl.WriteOverNotAllowedBecauseItWouldUpgradeMajorVersion.fmt.txt", args);
                    // Attached as a not-persistable Reason, so callers can inspect why the save
                    // failed as well as read the message.
                    Reason reason = new Reason(this, Reason.REASON_NOT_PERSISTABLE, 234, formatter);
                    MetadataException e = new MetadataException(formatter, Arrays.asList(new Reason[] { reason }));
                    throw e;
                }
            }
            else if (majorVersionToWrite == previousMajorVersion)
            {
                // Same major part: a minor increase needs AllowMinorVersionIncrease=true. For
                // example, stored 2.1 and writing 2.3 fails without that option, while writing 2.1
                // or 2.0 passes.
                int minorVersionToWrite = usageVersionToWrite.getMinorVersion();
                int previousMinorVersion = previousVersion.getMinorVersion();

                // Read from the already validated save options; a missing key counts as false.
                boolean allowMinorVersionIncrease = shouldWeAllowMinorVersionIncrease(saveOptions);

                if(minorVersionToWrite > previousMinorVersion && !allowMinorVersionIncrease)
                {
                    if (_logger.isDebugEnabled()) _logger.debug("SAVE of information map failed because it would upgrade the minor version number from " + previousVersion.toString() + " to " + usageVersionToWrite.toString() + " and save option allowing this was not set.");
                    // Fail the save if the version of the map would be upgraded
                    Object[] args = new Object [] { this };
                    MessageFormatter formatter = IQModelImplUtilities.getMessageFormatter(
                    "InformationMapImpl.WriteOverNotAllowedBecauseItWouldUpgradeMinorVersion.fmt.txt", args);
                    // Same structure as the major case, with its own message.
                    Reason reason = new Reason(this, Reason.REASON_NOT_PERSISTABLE, 235, formatter);
                    MetadataException e = new MetadataException(formatter, Arrays.asList(new Reason[] { reason }));
                    throw e;

                }
            }



            // Report any version increase upon write
            if (previousVersion.compareTo(usageVersionToWrite) < 0) {
                // Any overall increase that got this far is reported, so the caller can bring its
                // own state in line. Equal or lower versions add nothing.
                saveOperationResultsForUser.put("SaveResultedInVersionIncrease",  "true");
            }
        }
    }









     /**
      * Reports the brief map's absolute path. Unlike getReferenceInfo, failures here are thrown as
      * MetadataException rather than ignored. An unsaved map yields null.
      */
     @Override
     protected String getLocationWhenNotUnresolved() throws MetadataException {

         String out = null;

         if (briefMap != null)
         {
             try
             {
                 PathUrl path = briefMap.getPathUrl();

                 if (path != null)
                 {
                     // getAbsolutePath is used here, whereas getReferenceInfo uses the PathUrl's
                     // toString.
                     out = path.getAbsolutePath();
                 }
             }
             catch (RemoteException e)
             {
                 throw new MetadataException(e);
             }
             catch (ServiceException e)
             {
                 throw new MetadataException(e);
             }
         }

         return out;
     }

     /**
      * Returns the smart object related to this map, or null if it
      * is not persisted.
      */
     @Override
     protected MetadataInterface getSmartObject() {
         // The brief map serves as the smart object, so a map that has not been persisted yields
         // null.
         return briefMap;
     }

     @Override
     protected boolean hasPersistedStorageLocation() {
         // A brief map alone is enough to count as persisted, even when the superclass has no
         // location of its own.
         return super.hasPersistedStorageLocation() || (briefMap != null);
     }


     /**
      * @see AbstractBase#writeDefinition(Element,
      *      WritingContext)
      */
     @Override
     protected void writeDefinition(Element thisElement,
                                    WritingContext writingContext) throws MetadataException{
         // Writes the superclass content first. Then come extended attributes, key/value
         // attributes (only when at least one exists), the general filter set, and an
         // iqSvcsJarVersion attribute recording the implementation version of the jar holding this
         // class.
         super.writeDefinition(thisElement,writingContext);
         writeForeignObjectUnderNewSubelement(extendedAttributes,
                 thisElement, writingContext, "ExtendedAttributes");
         // Skipping an empty mapping keeps the element out of the XML. consumeRelatedObjects
         // handles that absence by keeping its default mapping.
         if(_attributes != null && _attributes.count() > 0) {
             writeRelatedObject(_attributes, thisElement, writingContext,
                     "KeyValueAttributes");
         }
         writeRelatedObject(_generalFilterSet, thisElement, writingContext, "GeneralFilterSet");

         // Setting the jar version number -- to store for possible debugging only
         String jarVersion = getJarVersionToWrite();
         // The empty-default helper is used for the attribute, matching how consumeAttributes
         // reads it.
         IQModelImplUtilities.setAttrWithEmptyDefault(thisElement, "iqSvcsJarVersion", jarVersion);
     }

     /**
      * @see AbstractBase#consumeAttributes(AttributesProvider)
      */
     @Override
     public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
         // The jar version attribute is consumed and its value discarded, because reading needs
         // nothing from it.
         super.consumeAttributes(attrsProvider);
         attrsProvider.consumeAttrEmptyDefault("iqSvcsJarVersion");
     }

     /**
      * @see AbstractBase#consumeRelatedObjects(RelatedObjectListsHolder)
      */
     @Override
     public void consumeRelatedObjects(RelatedObjectListsHolder rih) throws SAXException {
         super.consumeRelatedObjects(rih);
         // The extended attributes are always overwritten, with null when the element is absent.
         extendedAttributes = (EntityInterface) rih.consumeForeignObject(
                 "ExtendedAttributes");
         StringOnlyKeyValuesMapping attributes = (StringOnlyKeyValuesMapping) rih
                 .consumeObject("KeyValueAttributes");
         // Only a present KeyValueAttributes element replaces the current mapping; its absence
         // keeps the empty default.
         if(attributes != null) {
             this._attributes = attributes;
         }
         // Unlike the attributes, the general filter set is assigned even when absent, which
         // leaves it null.
         this._generalFilterSet = (FilterSet)rih.consumeObject("GeneralFilterSet");
     }

     /*
      * (non-Javadoc)
      * @see com.ralnoro.iquery.metadata.business.impl.AbstractModel#adjustTopSubelementsOrder(java.util.ArrayList)
      */
     @Override
     protected void adjustTopSubelementsOrder(ArrayList<String> priorityElementNames)
     {
         // Appends these element names in this order to the list the superclass uses to place
         // top-level subelements first.
         priorityElementNames.add("ContainedItems");
         priorityElementNames.add("RootFolder");
         priorityElementNames.add("DataLocale");
         priorityElementNames.add("KeyValueAttributes");
         priorityElementNames.add("ChangeHistory");
     }


     /*
      * (non-Javadoc)
      * @see com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModel#readDefinitionV1(org.w3c.dom.Element, com.ralnoro.iquery.metadata.business.impl.ReadingContext)
      */
     @Override
     protected void readDefinitionV1(Element thisElement,
             ReadingContext readingContext)
             throws MetadataException
     {
         // After the shared V1 content, reads the extended attributes and general filter set. It
         // then scans the direct subelements for the attribute list and the data locale; an
         // element that appears twice is applied twice, so the last one wins.
         super.readDefinitionV1(thisElement, readingContext);

         extendedAttributes = v1_readExtendedAttributes(thisElement);
         readGeneralFilterSetV1(thisElement, readingContext);

         List<Element> subelements = IQModelImplUtilities.getSubelements(thisElement);
         int size = subelements.size();

         for (int i = 0; i < size; ++i)
         {
             Element subelement = subelements.get(i);
             String elementName = subelement.getTagName();
             if (elementName.equals("InformationMapAttributeList"))
             {
                 this.readInformationMapAttributesV1(subelement);
             }
             else if (elementName.equals("DataLocale"))
             {
                 // The V1 data locale becomes the map's computational locale.
                 this.readLocaleV1(subelement);
             }
         }
     }

     /*
      * (non-Javadoc)
      * @see com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModel#resolveExternalDependenciesV1(com.ralnoro.iquery.metadata.business.impl.ReadingContext)
      */
     @Override
     protected void resolveExternalDependenciesV1(ReadingContext resolutionContext)
     throws MetadataException
     {
         // External resources are bound through a resolver built on the reading context. Whether
         // it actually resolves them follows the context's flag.
         InformationMapExternalResourceResolver handler = new InformationMapExternalResourceResolver(resolutionContext);

         // Set flag to do the work, and then call main
         handler.setDoResolve(resolutionContext.isDoResolveExternalResources());
         handler.bindExternalResources();
     }


     /*
      * (non-Javadoc)
      * @see com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModel#read(org.w3c.dom.Element, java.util.Map)
      */
     @Override
     public void read(Element elMapModel, Map availableResources) throws MetadataException {
         // Always throws; maps are read through the static readInNewMap methods instead.
         throw new UnsupportedOperationException();
     }







     /**
      * Method to read a information map from the metadata repository.
      *
      * @param briefMap - OMR backed brief holder of the map
      * @param iqService
      * @param session
      * @return A factory results object which has the map object and possibly DataSourceTable modifications.
      * @throws MetadataException
      */
     public static FactoryResultsImpl readInNewMap(BriefInformationMap briefMap, IntelligentQueryMetadataServiceInterface iqService, SessionContextInterface session) throws MetadataException {
         // The default reads the whole map and resolves external resources.
         return readInNewMap(briefMap, iqService, session, false, true);
     }



     /**
      * Reads a saved map through fetchMap, then records an Open audit event and optional timing.
      * externalOnly limits parsing to the map's external resources section.
      */
     public static FactoryResultsImpl readInNewMap(BriefInformationMap briefMap, IntelligentQueryMetadataServiceInterface iqService, SessionContextInterface session, boolean externalOnly, boolean doResolveExternalResources)
     throws MetadataException {
         // start is set by whichever timing logger is enabled. With both enabled, the second
         // assignment wins and both reported durations start there.
         long start = 0;
         long end = 0;
         if (_persistRFSLogger.isDebugEnabled()) {
             ExtraLoggingContexts.debugLogReadFlowSummary(">> InformationMapImpl2.readNewMap(BriefInformationMap)");
             start = System.currentTimeMillis();
         }

         if (_perfMRLogger.isDebugEnabled()) {
             ExtraLoggingContexts.debugLogMapReadingPerformance("> Reading (fetching and parsing) infomap from briefMap: " + briefMap.toString());
             start = System.currentTimeMillis();
         }

         // Parsing, caching and applying the brief's properties all happen in fetchMap.
         FactoryResultsImpl results = fetchMap(briefMap, iqService, session, externalOnly, doResolveExternalResources);

         // Set log values and write
         try {
             String folderPath = null;
             // Audit folder value, following the same quoting and leading-slash rule as write,
             // with "\"N/A\"" when the folder or its path is missing.
             FolderInterface folder = briefMap.getParent();

             if (folder != null) {
                 folderPath = folder.getPath();
                 if (folderPath != null) {
                     folderPath = SQ +
                             (folderPath.indexOf("/") == 0 ? folderPath : "/" + folderPath)
                             + SQ;
                 } else {
                     // folder path is null, set it to N/A
                     folderPath = NA;
                 }
             } else {
                 // folder is null, set it to N/A
                 folderPath = NA;
             }

             // A failure in any of these lookups skips the keys after it, while the action keys
             // below are still set.
             ThreadContext.put("sessionID", session.getEntityKey());
             ThreadContext.put("user", session.getUserContext().getResolvedUserId());
             ThreadContext.put("map", SQ + briefMap.getName() + SQ);
             ThreadContext.put("transID", briefMap.getReposId());
             ThreadContext.put("folder", folderPath);
         } catch (RemoteException e) {
             // Ignore, the respective item won't be logged
         } catch (ServiceException e) {
             // Ignore, the respective item won't be logged
         }

         ThreadContext.put("actionID", String.valueOf(KEYACTIONS_OPEN_ID));
         ThreadContext.put("action", "Open");
         // Marks the open as a read of a saved map, alongside the open action ID.
         ThreadContext.put("actionType", "Persisted");

         _auditLogger.info("");


         // fetchMap performance logging...
         if (_persistRFSLogger.isDebugEnabled()) {
             end = System.currentTimeMillis();
             ExtraLoggingContexts.debugLogReadFlowSummary("<< InformationMapImpl2.readNewMap(BriefInformationMap): " + (end - start) + "ms");
         }

         if (_perfMRLogger.isDebugEnabled()) {
             end = System.currentTimeMillis();
             ExtraLoggingContexts.debugLogMapReadingPerformance("< done reading (" + (end - start) + "ms)");
         }

         return results;
     }






     /**
      * Builds a new map from an already parsed DOM element. The ver attribute chooses the V2 DOM
      * flow or the old V1 flow. External resources are handled however the reading contexts
      * default, and no data source table modifications are returned.
      */
     public static InformationMapImpl2 readInNewMap(Element mapElement, Map linkedResources,
             IntelligentQueryMetadataServiceInterface iqService,
             SessionContextInterface session)
     throws MetadataException
     {
         long timestamp = 0;


         // Performance debug logging...
         if (_persistRFSLogger.isDebugEnabled()) {
             timestamp = System.currentTimeMillis();
             ExtraLoggingContexts.debugLogReadFlowSummary(">> InformationMapImpl2.readNewMap(Element)");
         }



         // instantiate
         ExtraLoggingContexts.debugLogReadFlowDetails("start instantiatioInformationMapImplImpl2");
         // Created with the session's default computational locale. The V1 flow may change it
         // later through a DataLocale element.
         InformationMapImpl2 outMap = new InformationMapImpl2(iqService, session);
         ExtraLoggingContexts.debugLogReadFlowDetails("end   instantiation of InformationMapImpl2");



         // quick check to see which XML version...
         ModelVersion version = IQModelImplUtilities.getModelVersionAttr(mapElement, "ver");
         // checkModelVersion decides from the ver attribute whether the V2 flow applies.
         boolean v2XML = outMap.checkModelVersion(version);




         if(v2XML)
         {
             ExtraLoggingContexts.debugLogReadFlowSummary("  V2 XML recognized.  Using DOM V2 parsing flow -- DOM because API was given DOM.");

             // The element is fed straight into the V2 handler, skipping both the string parse and
             // the SAX path.
             ReadingContextV2 readingContext = new ReadingContextV2(outMap);
             outMap.readDOMV2(mapElement, readingContext);

         }
         else
         {
             ExtraLoggingContexts.debugLogReadFlowSummary("  V1 XML recognized.  Using old V1 parsing flow.");

            // V1 reading goes through its own reading context type.
            InformationMapReadingContext readingContext = new InformationMapReadingContext(outMap);
            outMap.readV1(mapElement, readingContext);


         }

         if (_persistRFSLogger.isDebugEnabled()) {
             long elapsedTime = System.currentTimeMillis() - timestamp;
             ExtraLoggingContexts.debugLogReadFlowSummary("<< InformationMapImpl2.readNewMap(Element): " + elapsedTime + "ms (does not include DOM parse time)");
         }
         return outMap;
     }










     /**
      * Method to read a information map from a java String.
      *
      * @param mapText
      * @param iqService
      * @param session
      * @return A factory results object which has the map object and possibly DataSourceTable modifications.
      * @throws MetadataException
      */
     public static FactoryResultsImpl readInNewMap(
             String mapText,
             IntelligentQueryMetadataServiceInterface iqService,
             SessionContextInterface session,
             boolean doResolveExternalResources,
             boolean doProcessExternalResourcesOnly,
             List privatePromptSmartObjectsAttachedToModelInMetadataServer,
             // Caller already knows the text is V2 XML, so the version check can be skipped
             boolean versionAlreadyChecked,
             MetadataServerInterface metadataServer)
     throws MetadataException
     {

         // Builds a new map from map XML text. The version is taken from the caller or from a
         // quick SAX pass. V2 text goes through readV2, with optional trimming to the external
         // resources section. V1 text is parsed to DOM and read by readV1. The data source table
         // modifications made during V2 reading are returned with the map.
         long timestamp = 0;



         // Performance debug logging...
         if (_persistRFSLogger.isDebugEnabled()) {
             timestamp = System.currentTimeMillis();
             ExtraLoggingContexts.debugLogReadFlowSummary(">> InformationMapImpl2.readNewMap(String) " +
                     "   String size = " + mapText.length());
         }



         // instantiate
         ExtraLoggingContexts.debugLogReadFlowDetails("start instantiation of InformationMapImpl2");
         InformationMapImpl2 outMap = new InformationMapImpl2(iqService, session);
         ExtraLoggingContexts.debugLogReadFlowDetails("end   instantiation of InformationMapImpl2");




         // quick check to see which XML version...
         ExtraLoggingContexts.debugLogReadFlowDetails("start quick determination of model version");
         boolean v2XML;
         ModelVersion modelVersion = null;
         // Callers such as fetchMap pass true only when they have established that the text is V2,
         // which avoids a second SAX pass.
         if(versionAlreadyChecked)
         {
             v2XML = true;
         }
         else
         {
             // Parses only until the version is known; see quickGetModelVersion.
             modelVersion = quickGetModelVersion(mapText);
             v2XML = outMap.checkModelVersion(modelVersion);
         }
         ExtraLoggingContexts.debugLogReadFlowDetails("end   quick determination of model version");


         // Filled in by each branch: the V2 reading context's modifications, or an empty list for
         // V1.
         List<? extends DataSourceTable.ReadModification> dstModifications;

         if(v2XML)
         {
             ExtraLoggingContexts.debugLogReadFlowSummary("  V2 XML recognized.  Using new V2 parsing flow.");


             // The metadata server is passed on so external resources can be resolved against it.
             ReadingContextV2 readingContext = new ReadingContextV2(outMap, metadataServer);
             readingContext.setDoResolveExternalResources(doResolveExternalResources);

             String xmlToParse = mapText;

             // Processing "External Resources only" is needed to recognize and associate metadata proxies (prompts)
             // to the model.
             if (doProcessExternalResourcesOnly) {
                 // Trims the text to the root element and its external resources before parsing,
                 // so only external references and prompts are processed.
                 xmlToParse = getMapExternalResourcesString(v2XML, mapText);
             }

             // Prompt smart objects already attached to the saved map are handed to the reader so
             // it can associate them with the model's prompts. The V1 branch does not pass them.
             readingContext.setAssociatedPromptSmartObjects(privatePromptSmartObjectsAttachedToModelInMetadataServer);
             // Chooses DOM or SAX parsing; see readV2.
             outMap.readV2(xmlToParse, readingContext);

             // V2 parsing can introduce DST modifications
             dstModifications = readingContext.getDSTReadMods();
         }
         else
         {
             ExtraLoggingContexts.debugLogReadFlowSummary("  V1 XML recognized.  Using old V1 parsing flow.");
             // The same trimming applies, but with the V1 element name for external resources.
             String externalString = mapText;
             if (doProcessExternalResourcesOnly) {
                 externalString = getMapExternalResourcesString(v2XML, mapText);
             }
             // V1 reading always needs a DOM tree, so the text is parsed in full here.
             Document doc = IQModelImplUtilities.newDocument(externalString);
             Element mapElement = doc.getDocumentElement();

             InformationMapReadingContext readingContext = new InformationMapReadingContext(outMap, metadataServer);
             readingContext.setDoResolveExternalResources(doResolveExternalResources);
             outMap.readV1(mapElement, readingContext);

             // No DST modifications possible with V1 reading
             dstModifications = Collections.<DataSourceTable.ReadModification>emptyList();
         }



         if (_persistRFSLogger.isDebugEnabled()) {
             long elapsedTime = System.currentTimeMillis() - timestamp;
             ExtraLoggingContexts.debugLogReadFlowSummary("<< InformationMapImpl2.readNewMap(String): " + elapsedTime + "ms");
         }


         // Packs the map and its modifications for the map factory.
         return new FactoryResultsImpl(outMap, dstModifications);
     }

     /**
     * Since the external resources element name changed from V1 to V2, get start/end framing text to pick out just
     * the external resources from the map text.
     * @param mapText
     * @return
     * @throws MetadataException
     */
    private static String getMapExternalResourcesString(boolean v2XML, String mapText)
    throws MetadataException {

        // start by getting the external resources framing to pick out
        int endOfInfoMapTag = -1;
        // Keeps the text up to and including the opening root tag, then the external resources
        // element, then everything from the closing root tag on. The rest is cut. For example
        // "<InformationMap
        // v='2'><A/><ExternalResources>x</ExternalResources><B/></InformationMap>" becomes
        // "<InformationMap v='2'><ExternalResources>x</ExternalResources></InformationMap>".
        int startOfExternalResourcesTag = -1;
        int endOfExternalResourcesTag = -1;
        int startOfEndInfoMapTag = -1;
        int endOfInfoMap = -1;


        // Get the framing element to use
        String infoMapElement = null;
        String externalResourcesElement = null;
        // Both versions use the same root element name. Only the name of the external resources
        // element differs.
        if(v2XML) {
            infoMapElement = "InformationMap";
            externalResourcesElement = "ExternalResources";
        } else {
            infoMapElement = "InformationMap";
            externalResourcesElement = "ExternalResourceList";
        }

        // String constants
        String startInfoMapElement = "<" + infoMapElement;
        String startExternalResources = "<" + externalResourcesElement;
        String endExternalResources = "</" + externalResourcesElement  + ">";
        String endInfoMapElement = "</" + infoMapElement  + ">";

        // Anything before the root tag, such as an XML declaration, is kept, because the first
        // piece starts at index 0.
        int startIndex = mapText.indexOf(startInfoMapElement);
        // The root tag ends at the first '>' after its name; the +1 includes that character.
        endOfInfoMapTag = mapText.indexOf('>',startIndex + startInfoMapElement.length()) +1;
        startOfExternalResourcesTag = mapText.indexOf(startExternalResources, endOfInfoMapTag);
        // The closing tag is searched for from the opening one. A missing closing tag gives -1, so
        // the text is returned untouched.
        int endExternResIndex = mapText.indexOf(endExternalResources, startOfExternalResourcesTag);

        // no external resources to parse
        if (endExternResIndex <= 0) {
            return mapText;
        }

        // Index just past the closing external resources tag, where the cut-out piece ends.
        endOfExternalResourcesTag = endExternResIndex + endExternalResources.length();
        // The closing root tag is searched for after the external resources, so any subelements
        // between them are dropped.
        startOfEndInfoMapTag = mapText.indexOf(endInfoMapElement, endOfExternalResourcesTag);
        endOfInfoMap = mapText.length();

        // Sized to the original text, which the result cannot exceed.
        StringBuffer pS = new StringBuffer(mapText.length());
        pS.append(mapText.substring(0, endOfInfoMapTag));
        pS.append(mapText.substring(startOfExternalResourcesTag, endOfExternalResourcesTag));
        pS.append(mapText.substring(startOfEndInfoMapTag, endOfInfoMap));
        String externalString = pS.toString();

        return externalString;
    }



    /**
     * Parses V2 XML text into this map, with SAX by default or DOM when useDOMWhenReadingMap says
     * so. Parser configuration, I/O and SAX failures all become MetadataException.
     */
    private void readV2(String mapText, ReadingContextV2 readingContext)
     throws MetadataException {
        try {
                ExtraLoggingContexts.debugLogReadFlowDetails("Begin creating InputSource to parse");
                // Both paths read from this one InputSource over the string.
                InputSource inputSource = new InputSource(new StringReader(mapText));
                ExtraLoggingContexts.debugLogReadFlowDetails("end   creating InputSource to parse");

            // Override -- use DOM parser instead of SAX
            if(useDOMWhenReadingMap()) {

                // The DOM path builds a full tree first and then hands it to the same DOM reader
                // readInNewMap(Element) uses.
                ExtraLoggingContexts.debugLogReadFlowSummary("  USER OVERRIDE to use DOM instead of SAX for parsing V2 XML.");


                ExtraLoggingContexts.debugLogReadFlowDetails("begin getting DOM parser");
                // Parser instances come from IQModelImplUtilities, so configuration is shared with
                // the other readers.
                DocumentBuilder domParser = IQModelImplUtilities.getDOMParser();
                ExtraLoggingContexts.debugLogReadFlowDetails("end   getting DOM parser");

                ExtraLoggingContexts.debugLogReadFlowDetails("before calling DOM parser");
                Document doc = domParser.parse(inputSource);
                ExtraLoggingContexts.debugLogReadFlowSummary("  Done creating DOM tree from XML string.");
                ExtraLoggingContexts.debugLogReadFlowDetails("after  calling DOM parser");

                ExtraLoggingContexts.debugLogReadFlowDetails("before dispensing DOM");
                // Uses the same DOM reader as the Element entry point.
                this.readDOMV2(doc.getDocumentElement(), readingContext);
                ExtraLoggingContexts.debugLogReadFlowDetails("after  dispensing DOM");
            } else {

                ExtraLoggingContexts.debugLogReadFlowSummary("  Parsing model V2 XML using SAX.");
                // The SAX path builds the model while parsing, without a full tree.
                this.readSAXV2(inputSource, readingContext);
            }
        } catch (ParserConfigurationException e) {
            throw new MetadataException(e);
        } catch (IOException e) {
            throw new MetadataException(e);
        } catch (SAXException e) {
            throw new MetadataException(e);
        }
    }

    private void readDOMV2(Element mapElement, ReadingContextV2 readingContext)
    throws MetadataException {

        // Feeds a DOM element through the same V2 handler the SAX path uses, then runs the shared
        // post-processing.
        XMLV2ModelHandler xmlHandler = new XMLV2ModelHandler(readingContext);

        // The Element overload of pushXMLAndPostProcess.
        pushXMLAndPostProcess(mapElement, xmlHandler, readingContext);



    }

    private void readSAXV2(InputSource inputSource, ReadingContextV2 readingContext)
                                                                throws MetadataException {
        ExtraLoggingContexts.debugLogReadFlowDetails("begin creating handler");
        // A new handler per read. It carries the reading context, which collects read results such
        // as data source table modifications.
        XMLV2ModelHandler xmlHandler = new XMLV2ModelHandler(readingContext);

        // Timed only when the detail logger is debug enabled.
        long time = 0;
        if(_persistRFDLogger.isDebugEnabled()) {
            ExtraLoggingContexts.debugLogReadFlowDetails("end   creating handler");
            ExtraLoggingContexts.debugLogReadFlowDetails("begin SAX parsing & model creation");
            time = System.currentTimeMillis();
        }

        // The InputSource overload; parsing and model creation happen together here.
        pushXMLAndPostProcess(inputSource, xmlHandler, readingContext);

        if(_persistRFDLogger.isDebugEnabled()) {
            long elapsedTime = System.currentTimeMillis() - time;
            ExtraLoggingContexts.debugLogReadFlowDetails("end   SAX parsing & model creation: " + elapsedTime + "ms");
        }
    }



     /**
      * Finds the model version by SAX-parsing the text with a handler that stops the parse as soon
      * as it has the version. The SAXException that results is then the normal exit. A parse that
      * finishes without finding a version returns null.
      */
     private static ModelVersion quickGetModelVersion(String mapText)
     throws MetadataException
     {
         ModelVersion out = null;

         // The handler records the version for later retrieval through getModelVersion.
         XMLV2VersionHandler handler = new XMLV2VersionHandler();
         InputSource inputSource = new InputSource(new StringReader(mapText));

         try
         {
             SAXParser parser = IQModelImplUtilities.getSAXParser();
             // Normally ends by throwing; see the catch below.
             parser.parse(inputSource, handler);
         }
         catch(ParserConfigurationException e)
         {
             throw new MetadataException(e);
         }
         catch(SAXException e)
         {
             // SAX parsing is normally stopped early by the handler via an exception,
             // but SAX also uses exceptions for real errors.
             // If the handler found a version, the exception was the early bailout.
             out = handler.getModelVersion();

             // No version found means the exception was a real parse error, so it is rethrown
             // wrapped.
             if(out == null)
             {
                 // The original SAXException is kept as the cause.
                 throw new MetadataException(e);
             }
         }
         catch(IOException e)
         {
             throw new MetadataException(e);
         }

         return out;
     }


     /**
      * Reads two system properties, looking at the second only when the first is unset. Any value
      * other than "0" turns DOM parsing on: "1" or "true" selects DOM, "0" keeps SAX, and leaving
      * both unset also keeps SAX.
      */
     private static boolean useDOMWhenReadingMap()
     {
         //
         // External override to use the DOM parsing flow instead of SAX.
         // Property turned off if set to "0"
         //
         String prop = System.getProperty("SASQueryServices.ReadMapsUsingDom", null);
         // The second property is a fallback name for the same switch.
         if(prop==null)
         {
             prop = System.getProperty("SAS.IQ.READ.MAPS.USING.DOM");
         }

         // Override flag is not set, off if set with "0", otherwise use the flag
         boolean forceToUseDOM = (prop!=null && !prop.equals("0"));

         // Any value other than "0" counts as on, including an empty string.
         return forceToUseDOM;
     }


     /**
      * Sets the computational locale from a V1 DataLocale element. A missing country or variant
      * becomes "". A null element falls back to the default persistence locale.
      */
     private void readLocaleV1(Element dataLocaleElement)
     {
         Locale v1DataLocale = null;
         if(dataLocaleElement!=null)
         {
             String language = IQModelImplUtilities.getAttr(dataLocaleElement, "language");
             String country = IQModelImplUtilities.getAttr(dataLocaleElement, "country");
             String variant = IQModelImplUtilities.getAttr(dataLocaleElement, "variant");
             // Example: language "fr" with no country or variant gives new Locale("fr", "", "").
             v1DataLocale = new Locale(language, country == null ? "" : country, variant == null ? "" : variant);
         }
         else
         {
             // readDefinitionV1 calls this only with an element it found, so this branch serves
             // other callers.
             v1DataLocale = LocaleUtilities.getDefaultPersistenceLocale();
         }

         // The V1 data locale is applied as the computational locale.
         this.setComputationalLocale(v1DataLocale);
     }



     /**
      * Read attributes.
      */

     private void readInformationMapAttributesV1(Element elAttributesList) throws MetadataException
     {
         // Insertion order keeps attributes in document order. A repeated key keeps its first
         // position but takes the later value.
         LinkedHashMap<String,String> attributesRead = new LinkedHashMap<String,String>();

         List<Element> subelements = IQModelImplUtilities.getSubelements(elAttributesList);
         for (Element sub : subelements) {
             String elementName = sub.getTagName();
             // Only AttributeItem children count; other children are ignored.
             if ("AttributeItem".equals(elementName))
             {
                 String key = IQModelImplUtilities.getAttr(sub, "key");
                 String value = IQModelImplUtilities.getAttr(sub, "value");
                 // Key and value come from the key and value attributes of each item.
                 attributesRead.put(key, value);
             }
         }

         // Replaces the whole attribute set rather than merging into it.
         _attributes.set(attributesRead);
     }








       /*
      * (non-Javadoc)
      * @see com.ralnoro.iquery.metadata.business.impl.AbstractBase#isPersistable()
      */
     @Override
     public boolean isPersistable()
     {
         // A map is persistable when the superclass says so and every keyword entry is a String at
         // runtime, since entries can arrive through raw-typed code.
         _logger.debug(">> InformationMap isPersistable");
         // A false result from the superclass returns at once, skipping the keyword scan.
         boolean persistable = super.isPersistable();

         if(persistable==false)
         {
             return false;
         }

         Iterator it = keywords.iterator();

         // Stops at the first entry that is not a String.
         while(persistable && it.hasNext())
         {
             Object obj = it.next();

             if(!(obj instanceof String))
             {
                 persistable = false;
             }
         }

         _logger.debug("<< InformationMap ");
         return persistable;
     }




    @Override
    public String toString() {
        // Shows the label, which may be null for an unnamed map.
        return this.getLabel();
    }


    /**
     * Used only by toDebugString to separate its lines.
     */
    private static final String linesep = System.getProperty("line.separator");
    /**
     * Written as the Transformation's transform role and checked on replacement. Subclasses can
     * supply another role through getOMRTransformRole.
     */
    static final String INFORMATION_MAP_TRANSFORM_ROLE = "InformationMap";
    /**
     * Late-binding read template that includes SourceCode. write uses it when re-reading a
     * replaced map, and fetchMap uses it when the stored text is not cached.
     */
    protected static final String READ_TEMPLATE_LATE_BINDING = "<TEMPLATES><Transformation><Prompts/><Notes search=\"@TextRole=''LocaleProperties'' and @Name=''{0}''\"/><SourceCode/><Keywords/></Transformation></TEMPLATES>";
    /**
     * Same template without SourceCode. fetchMap uses it when the cache already holds the stored
     * text, so the text is not fetched again.
     */
    private static final String READ_TEMPLATE_LATE_BINDING_NO_SOURCE = "<TEMPLATES><Transformation><Prompts/><Notes search=\"@TextRole=''LocaleProperties'' and @Name=''{0}''\"/><Keywords/></Transformation></TEMPLATES>";
    /**
     * Eight-character prefix written before the XML. fetchMap compares the first eight characters
     * of stored text to this value as integers to decide whether the version check can be skipped.
     */
    public static final String XML_PERSISTENCE_SYNTAX_VERSION_LATER_THAN_912 = "00000007";

    // MessageFormat fills {0} of a late-binding read template with the persistence locale and
    // turns each doubled single quote into one. The Notes search therefore reads
    // @TextRole='LocaleProperties' and @Name='<locale>'.
    private static String lateBindingTemplate(String template) {
        // Formats the template on each call, so the current default persistence locale is used.
        return MessageFormat.format(template, new Object [] { LocaleUtilities.getDefaultPersistenceLocale() });
    }

    /*
     * (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.impl.AbstractBase#toDebugString()
     */
    @Override
    public String toDebugString()
    {


        // A failure to read the root folder is not thrown. The folder prints as "null" instead.
        MapFolder rootFolder;
        try {
            rootFolder = getRootMapFolder();
        } catch (MetadataException e) {
            rootFolder = null;
        }

        // Two lines, each preceded by the platform line separator: the name and description, then
        // the root folder's string form.
        return linesep + "InformationMap name: " + getLabel() + ", desc: " + getDescription() +
               linesep + "InformationMap contents: " + String.valueOf(rootFolder);
    }

    @Override
    protected String getDefinitionElementName()
    {
        // Root element name for this model's XML. It matches the element that
        // getMapExternalResourcesString frames.
        return "InformationMap";
    }



    /*
     * (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.impl.AbstractModel#getRepository()
     */
    @Override
    public RepositoryInterface getRepository() throws MetadataException {
        // Chooses a repository in this order: the brief map's repository, then the last OMI
        // repository among the data sources, then the user's authentication repository. Remote and
        // service failures become MetadataException.
        RepositoryInterface repository = null;
        try {
            // getBriefMap returns the briefMap field, so this local holds the same value.
            BriefInformationMap briefMap = getBriefMap();

            if (briefMap != null) {
                repository = briefMap.getRepository();
            } else {
                // if there is no brief map then walk through all the DataSources and
                // try to find an OMR repository one. If there is more than one, the
                // last one processed will be returned
                List<DataSource> allTables = getObjects(GETOBJECTS_INCLUDE_HIDDEN,
                        DataSource.class);
                // All data sources are visited, so with several OMI repositories the last one
                // visited wins.
                for (DataSource ds: allTables) {
                    RepositoryInterface repos = getRepositoryForDataSource(ds);
                    // Non-OMI repositories are ignored here; getRepositoryForDataSource can return
                    // them.
                    if (repos instanceof OMIRepositoryInterface) {
                        repository = repos;
                    }
                }
            }

            if (repository == null ) {
                // edge case such as a totally new map or one with no tables;
                // fall back to the user's authentication repository
                SessionContextInterface session = getSession();
                // Without a session or user context, the result stays null.
                if (session != null) {
                    UserContextInterface user = session.getUserContext();
                    if (user != null) {
                        try {
                            // A service failure here is logged and wrapped like the remote
                            // failures below.
                            repository = user.getAuthRepository();
                        } catch (ServiceException e) {
                            if (_logger.isEnabled(Level.ERROR)) {
                                _logger.error(e.getLocalizedMessage(), e);
                            }
                            throw new MetadataException(e);
                        }
                    }

                }
            }

            // May still be null when every source failed.
            return repository;
        } catch (RemoteException e) {
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(e.getLocalizedMessage(), e);
            }
            throw new MetadataException(e);
        }
    }

    /**
     * This is a helper method to return a repository object instance based on a
     * passed in DataSource object. This returns
     * null if the required wrapped objects are missing.
     *
     * @param dataSource
     *            the DataSource which will be used to find the repository
     * @return a RepositoryInterface wrapper or null.
     * @throws MetadataException
     *             if server communication fails for some reason
     * @throws RemoteException
     *             if the OMA (remote) level has a problem
     */
    private RepositoryInterface getRepositoryForDataSource(DataSource dataSource)
    throws MetadataException, RemoteException {

        // Only tables and cubes wrapped as OMAWrapper lead to a repository. Other data sources, or
        // wrappers without an underlying object, yield null.
        RepositoryInterface repository =  null;
        CMetadata cMeta = null;

        // Each kind of data source exposes its wrapped resource through its own getter.
        if (dataSource instanceof DataSourceTable) {
            DataSourceTable dst = (DataSourceTable)dataSource;
            Table table = dst.getTable();

            if (table != null && table instanceof OMAWrapper) {
                OMAWrapper wrapper = (OMAWrapper)table;
                cMeta = wrapper.getOMAObject();
            }

        }

        else if (dataSource instanceof DataSourceCube) {
            // The cube branch mirrors the table branch.
            DataSourceCube dsc = (DataSourceCube)dataSource;
            Cube cube = dsc.getCube();
            if (cube != null && cube instanceof OMAWrapper) {
                OMAWrapper wrapper = (OMAWrapper)cube;
                cMeta = wrapper.getOMAObject();
            }
        }

        // Do the work
        if (cMeta != null) {
            SessionContextInterface session = getSession();
            // The repository comes from the underlying object and the session; it may be of any
            // repository type.
            repository = IQModelImplUtilities.getRepositoryFromObject(cMeta, session);
        }

        // might return a non-OMR one unless caller does instanceof checking
        return repository;
    }

    /**
     * Turns each physical unique key of the table into a business unique key. Keys whose columns
     * are not among the table's qualified columns produce null and are left out.
     */
    private List<UniqueKey> createBusinessUniqueKeys(DataSourceTable dataSourceTable)
        throws MetadataException
    {
        Table table = dataSourceTable.getTable();
        // The physical and business key types share a simple name, so the physical one is written
        // out in full.
        List<com.ralnoro.iquery.metadata.physical.UniqueKey> physicalUniqueKeys =
            table.getKeys(com.ralnoro.iquery.metadata.physical.UniqueKey.class);
        // Sized for the case where every physical key maps.
        ArrayList<UniqueKey> businessUniqueKeys = new ArrayList<UniqueKey>(physicalUniqueKeys.size());

        for (com.ralnoro.iquery.metadata.physical.UniqueKey uniqueKey: physicalUniqueKeys)
        {
            // Returns null when none of the key's columns are qualified columns of this data
            // source table.
            UniqueKey businessUniqueKey = createBusinessUniqueKey(dataSourceTable, uniqueKey);;
            if (businessUniqueKey != null)
            {
                businessUniqueKeys.add(businessUniqueKey);
            }
        }

        return businessUniqueKeys;
    }

    /**
     * Builds one business unique key with its referencing business foreign keys. For each physical
     * foreign key that points at this key, each data source table holding it is tried. A foreign
     * key is kept only when at least one column pair matches qualified columns on both sides.
     * Finally every kept foreign key is pointed back at the new unique key.
     */
    private UniqueKey createBusinessUniqueKey(DataSourceTable dataSourceTable, com.ralnoro.iquery.metadata.physical.UniqueKey physicalUniqueKey)
        throws MetadataException
    {
        InformationMap informationMap = this;
        // Every data source table in the map is a candidate holder of a referencing foreign key.
        List<DataSourceTable> dataSourceTables = informationMap.getObjects(
            true, DataSourceTable.class);
        List<ForeignKey> busForeignKeys = new ArrayList<ForeignKey>();
        // An empty list means the key's columns are not exposed through this table, so no key is
        // built and null is returned.
        List<QualifiedColumn> qualifiedColumnsForUniqueKey =
            getQualifiedColumnsForKey(dataSourceTable.getQualifiedColumns(), physicalUniqueKey);
        UniqueKey businessUniqueKey = null;

        if (!qualifiedColumnsForUniqueKey.isEmpty())
        {
            List<com.ralnoro.iquery.metadata.physical.ForeignKey> physForeignKeys = physicalUniqueKey.getForeignKeys();
            for (com.ralnoro.iquery.metadata.physical.ForeignKey physFK: physForeignKeys)
            {
                // A physical table used by two data source tables gives two candidates, and each
                // can yield its own business foreign key.
                List<DataSourceTable> foreignKeyTables = getKeyTables(dataSourceTables, physFK);
                for (DataSourceTable foreignKeyTable: foreignKeyTables)
                {
                    List<QualifiedColumn> qualifiedColumnsForForeignKey =
                        getQualifiedColumnsForKey(foreignKeyTable.getQualifiedColumns(), physFK);
                    // A foreign key whose columns are not qualified columns of that table is
                    // skipped.
                    if (!qualifiedColumnsForForeignKey.isEmpty())
                    {
                        List<QualifiedColumn[]> columnPairs =
                            getQualifiedColumnsForColumnPairs(
                                physFK, qualifiedColumnsForUniqueKey, qualifiedColumnsForForeignKey);
                        if (!columnPairs.isEmpty())
                        {
                            // Built only when at least one column pair matched.
                            ForeignKey businessForeignKey =
                                new ForeignKeyImpl(physFK, foreignKeyTable, qualifiedColumnsForForeignKey, columnPairs);
                            busForeignKeys.add(businessForeignKey);
                        }
                    }
                }
            }

            // The business key is marked primary exactly when the physical key is an
            // OMAPrimaryKey.
            boolean isPrimary = physicalUniqueKey instanceof OMAPrimaryKey;
            businessUniqueKey =
                new UniqueKeyImpl(physicalUniqueKey, dataSourceTable, qualifiedColumnsForUniqueKey, busForeignKeys, isPrimary);
            // The back-links can only be set after the unique key exists, so it is created first.
            for (ForeignKey busFK: busForeignKeys)
            {
                busFK.setUniqueKey(businessUniqueKey);
            }
        }

        return businessUniqueKey;
    }

    /**
     * Returns every data source table whose physical table lists the given key, compared with
     * List.contains. The key's own kind picks whether foreign or unique keys are searched, so a
     * foreign key is looked up only among foreign keys.
     */
    private List<DataSourceTable> getKeyTables(List<? extends DataSourceTable> dataSourceTables, Key key) throws MetadataException
    {
        // Sized for the usual single match; it grows when a table is used more than once.
        ArrayList<DataSourceTable> returnTables = new ArrayList<DataSourceTable>(1);
        // Anything that is not a physical foreign key is searched for among unique keys.
        Class<? extends Key> keyType = (key instanceof com.ralnoro.iquery.metadata.physical.ForeignKey)?com.ralnoro.iquery.metadata.physical.ForeignKey.class:com.ralnoro.iquery.metadata.physical.UniqueKey.class;

        for (DataSourceTable dst: dataSourceTables)
        {
            Table table = dst.getTable();
            // Keys are read from the physical table, so tables unresolved in the first phase of
            // getKeyRelationships contribute none.
            List<? extends Key> keysFromTable = table.getKeys(keyType);
            if (keysFromTable.contains(key))
            {
                returnTables.add(dst);
            }
        }

        return returnTables;
    }


    /**
     * Maps each physical column pair of the foreign key to a pair of qualified columns, unique
     * side first. Pairs with a null side, or a column that is not among the given qualified
     * columns, are skipped. For example, with unique columns [A, B], foreign columns [X] and
     * physical pairs (A, X) and (B, Y), only (A, X) is returned.
     */
    private List<QualifiedColumn[]> getQualifiedColumnsForColumnPairs(
        com.ralnoro.iquery.metadata.physical.ForeignKey foreignKey,
        List<QualifiedColumn> qualifiedColumnsForUniqueKey,
        List<QualifiedColumn> qualifiedColumnsForForeignKey)
        throws MetadataException
    {
        List<QualifiedColumn[]> columnPairs =
            new ArrayList<QualifiedColumn[]>();
        // Parallel lists of the underlying columns, so an indexOf position here picks the matching
        // qualified column.
        List<Column> uniqueColumns = new ArrayList<Column>();
        List<Column> foreignColumns = new ArrayList<Column>();
        for (QualifiedColumn qc : qualifiedColumnsForUniqueKey)
        {
            uniqueColumns.add(qc.getColumn());
        }
        for (QualifiedColumn qc : qualifiedColumnsForForeignKey)
        {
            foreignColumns.add(qc.getColumn());
        }
        // Pairs come from the physical foreign key; the order of the result follows them.
        List<Column[]> physicalPairs = foreignKey.getColumnPairs();
        for (Column[] columns: physicalPairs) {
            // Each physical pair is [unique-key column, foreign-key column]. Pairs with a null
            // side, or a side missing from the table, are skipped.
            Column uniqueColumn = columns[0];
            // Positions are found with indexOf, so Column.equals decides a match.
            Column foreignColumn = columns[1];
            if (uniqueColumn != null && foreignColumn != null)
            {
                int uniquePosition = uniqueColumns.indexOf(uniqueColumn);
                int foreignPostion = foreignColumns.indexOf(foreignColumn);
                if (uniquePosition < 0 || foreignPostion < 0)
                {
                    continue;
                }
                // Unique side first, then foreign side, the same order as the physical pair.
                QualifiedColumn[] qualifiedColumns = {
                    qualifiedColumnsForUniqueKey.get(uniquePosition),
                    qualifiedColumnsForForeignKey.get(foreignPostion)};
                columnPairs.add(qualifiedColumns);
            }
        }
        return columnPairs;
    }

    /**
     * Selects, in the key's column order, the qualified columns whose underlying column is the
     * same instance as a key column. Key columns with no match are skipped, so the result may be
     * shorter than the key, or empty.
     */
    private List<QualifiedColumn> getQualifiedColumnsForKey(
        List<QualifiedColumn> qualifiedColumnsFromTable, Key physicalKey)
        throws MetadataException
    {
        List<Column> physKeyColumns = physicalKey.getColumns();
        ArrayList<QualifiedColumn> qualifiedColumnsForKey =
            new ArrayList<QualifiedColumn>();

        for (Column physKeyColumn: physKeyColumns)
        {
            // Only the first matching qualified column is taken for each key column.
            for (QualifiedColumn qc: qualifiedColumnsFromTable)
            {
                // The cast assumes every qualified column in the map is a QualifiedColumnImpl.
                QualifiedColumnImpl qcImpl = (QualifiedColumnImpl)qc;
                // Compared by reference rather than equals, unlike the indexOf lookups in
                // getQualifiedColumnsForColumnPairs.
                if (qcImpl.getColumn() == physKeyColumn)
                {
                    qualifiedColumnsForKey.add(qc);
                    break;
                }
            }
        }

        return qualifiedColumnsForKey;
    }

    /**
     * Builds the business foreign keys declared on one data source table. For each physical
     * foreign key with a referenced unique key, every data source table holding that unique key is
     * a target. A foreign key is created for a target when both sides have qualified columns and
     * at least one column pair matches.
     */
    private List<ForeignKey> createBusinessForeignKeys(DataSourceTable dataSourceTable)
        throws MetadataException
    {
        InformationMap informationMap = this;
        Table table = dataSourceTable.getTable();
        // All data source tables are candidate holders of the referenced unique key.
        List<DataSourceTable> dataSourceTables = informationMap.getObjects(
            true, DataSourceTable.class);

        List<com.ralnoro.iquery.metadata.physical.ForeignKey> physForeignKeys =
            table.getKeys(com.ralnoro.iquery.metadata.physical.ForeignKey.class);
        ArrayList<ForeignKey> busForeignKeys = new ArrayList<ForeignKey>(physForeignKeys.size());

        for (com.ralnoro.iquery.metadata.physical.ForeignKey physForeignKey: physForeignKeys)
        {
            // Physical foreign keys without a referenced unique key are skipped.
            com.ralnoro.iquery.metadata.physical.UniqueKey physicalUniqueKey =
                physForeignKey.getUniqueKey();
            if (physicalUniqueKey != null)
            {
               List<DataSourceTable> uniqueKeyTables = getKeyTables(dataSourceTables, physicalUniqueKey);
               for (DataSourceTable uniqueKeyTable: uniqueKeyTables)
               {
                   UniqueKey businessUniqueKey = null;
                   // Built fresh for each target, separately from the unique keys made in
                   // createBusinessUniqueKeys. It can be null when the key's columns are not
                   // exposed.
                   businessUniqueKey = createBusinessUniqueKey(uniqueKeyTable, physicalUniqueKey);

                   List<QualifiedColumn> qualifiedColumnsForUniqueKey =
                       getQualifiedColumnsForKey(uniqueKeyTable.getQualifiedColumns(), physicalUniqueKey);
                   List<QualifiedColumn> qualifiedColumnsForForeignKey =
                       getQualifiedColumnsForKey(dataSourceTable.getQualifiedColumns(), physForeignKey);
                   // Both sides need at least one qualified column before pairs are worth
                   // matching.
                   if (!qualifiedColumnsForUniqueKey.isEmpty() &&
                       !qualifiedColumnsForForeignKey.isEmpty()) {
                       List<QualifiedColumn[]> qualifiedColumnPairs =
                           getQualifiedColumnsForColumnPairs(
                               physForeignKey,
                               qualifiedColumnsForUniqueKey, qualifiedColumnsForForeignKey);
                       if (!qualifiedColumnPairs.isEmpty())
                       {
                           ForeignKey businessForeignKey =
                               new ForeignKeyImpl(
                                   physForeignKey, dataSourceTable, qualifiedColumnsForForeignKey, qualifiedColumnPairs);
                           // The link may be null when no business unique key could be built for
                           // the target.
                           businessForeignKey.setUniqueKey(businessUniqueKey);
                           busForeignKeys.add(businessForeignKey);
                       }
                   }
               }
            }
        }

        return busForeignKeys;
    }

    /**
     * Subclasses can override this to store and check a different transform role.
     */
    protected String getOMRTransformRole() {
        return INFORMATION_MAP_TRANSFORM_ROLE;
    }


    /**
     * Subclasses can override the prefix; it must stay eight characters for getMapXML and
     * fetchMap.
     */
    protected String getStoredTextPrefix() {
        return XML_PERSISTENCE_SYNTAX_VERSION_LATER_THAN_912;
    }





    @Override
    public FilterSet getGeneralFilterSet() throws MetadataException {
        // May be null; see the field.
        return _generalFilterSet;
    }


    @Override
    public void setGeneralFilterSet(FilterSet filterSet) throws MetadataException {
        // changeableCheck runs first, so a rejected change leaves the old filter set in place. A
        // successful change fires a change event, and null is accepted.
        changeableCheck();
        this._generalFilterSet = filterSet;
        fireChangeEvent("general filterset changed");

}


    @Override
    public FilterSet newFilterSet() throws MetadataException {
        changeableCheck();
        // The new filter set is bound to this map, but it is not installed as the general filter
        // set.
        return new FilterSetImpl(this);
    }
    /**
     * Creates a new <code>FilterSetRuleItems</code> object, a collection of rules and/or rulesets.
     *
     * @param itemsList
     *            the rule items to collect
     * @param union
     *            whether the items are combined as a union
     * @return A new <code>FilterSetRuleItems</code> object.
     */
    @Override
    public FilterSetRuleItems newFilterSetRuleItems(List itemsList,
            boolean union) throws MetadataException {
        changeableCheck();
        // The same changeability check applies as for filter sets.
        return new FilterSetRuleItemsImpl(itemsList, union);
    }



    private void readGeneralFilterSetV1(Element parentElement, ReadingContext readingContext)
    throws MetadataException {
        // Looks for the item under a GeneralFilterSet subelement, accepting only a FilterSet.
        _generalFilterSet  = (FilterSet)v1_readItemUnderSubelement(parentElement, readingContext, "GeneralFilterSet", new Class[]{FilterSet.class});
    }

    /**
     * Returns the rule items derived from the permission conditions that apply
     * to the current user for this map, or null if there are none.
     * The permission conditions are looked up from the metadata server first.
     *
     * @param filterSetMember
     *            the member whose rule items are collected
     * @return the combined rule items, or null
     * @throws MetadataException
     */
    @Override
    public FilterSetRuleItems getSessionFilterSetRuleList(
            FilterSetMember filterSetMember) throws MetadataException {
        // The permission conditions are fetched first, which throws when read access is denied.
        // The resulting list is then used by the two-argument overload.
        List pcValues = new ArrayList();

            pcValues =  getOmrPermissionConditions(pcValues);
        return getSessionFilterSetRuleList(filterSetMember,pcValues);
    }
    /**
     * Adds the read permission conditions for this map to the given list and returns it.
     * Throws an exception if the user is not allowed to read the map.
     *
     * @param permConds
     *            list that receives the permission conditions
     * @return the given list
     * @throws MetadataException
     */
    public List getOmrPermissionConditions(List permConds)
            throws MetadataException {

        // Asks the repository whether the user may read this map, adding any permission conditions
        // to permConds. On denial it logs and throws, naming the user, the label and the map's
        // path; the path becomes "" when it cannot be read.
        SessionContextInterface session = getSession();
        // A map that was never saved is always allowed and adds no conditions.
        boolean allowedQueryReadAccess = _getOmrPermission(permConds);

        if (allowedQueryReadAccess==false) {

            UserContextInterface user = null;

            // Stays empty when there is no user context.
            String userName = "";
            try {
                user = session.getUserContext();
                if (user != null) {
                    userName = user.getName();
                }
            } catch (RemoteException e) {
                // The user lookup can fail only on this denial path. Its failure replaces the
                // denial message with an error about the user context.
                MessageFormatter logMsg = IQModelImplUtilities.getMessageFormatter(
                "InformationMapImpl.ErrorGettingUserContext.fmt.txt");

                if (_logger.isDebugEnabled()) {
                    if (_sessionLogger.isDebugEnabled()) {
                        _sessionLogger.debug(logMsg.toString());
                    } else {
                        _logger.debug(logMsg.toString());
                    }
                }
                throw new MetadataException(logMsg, e);
            }

            Object[] logMsgArgs;
            // Any failure while reading the path, including a missing brief map, falls back to an
            // empty path.
            try {
                logMsgArgs = new Object[]
                    {userName, this.getLabel(), getBriefMap().getPathUrl().getAbsolutePath()};
            } catch (Exception ex) {
                // we're only going for best info available here so if we have any exception, go for less info;
                logMsgArgs = new Object[]
                    {userName, this.getLabel(), ""};
            }
            MessageFormatter logMsg = IQModelImplUtilities.getMessageFormatter(
            "InformationMapImpl.ErrorMissingReadFlag.fmt.txt",
            logMsgArgs);
            if (_logger.isEnabled(Level.WARN)) {
                if (_sessionLogger.isEnabled(Level.WARN)) {
                    _sessionLogger.warn(logMsg.toString());
                } else {
                    _logger.warn(logMsg.toString());
                }
            }
            // Thrown after logging, so a denied read never returns a list.
            throw new MetadataException(logMsg);
        }

        return permConds;
    }

    /**
     * Returns the rule items derived from the given permission conditions,
     * or null if there are none.
     *
     * @param filterSetMember
     *            the member whose rule items are collected
     * @param pcValues
     *            the permission condition values (filter set IDs)
     * @return the combined rule items, or null
     * @throws MetadataException
     */
    @Override
    public FilterSetRuleItems getSessionFilterSetRuleList(
            FilterSetMember filterSetMember, List pcValues) throws MetadataException {

        // Turns each non-empty condition value into rule items by treating it as a business rule
        // ID. A single result is returned directly, and several are wrapped as a union. No
        // conditions, or none that yield items, gives null.
        FilterSetRuleItems combinedFilters = null;

        // Returns early before any user lookup, so maps without conditions never touch the
        // session.
        if (pcValues == null || pcValues.size() == 0) {
            // if there are no permissions to process, return nothing
            return null;
        }

        UserContextInterface user = null;

        String userName = "";

        // The user name is only needed for the messages that getRuleItems throws.
        try {
            user = getSession().getUserContext();
            if (user != null) {
                userName = user.getName();
            }
        } catch (RemoteException e) {
            MessageFormatter logMsg = IQModelImplUtilities.getMessageFormatter("InformationMapImpl.ErrorGettingUserContext.fmt.txt");

            if (_logger.isDebugEnabled()) {
                if (_sessionLogger.isDebugEnabled()) {
                    _sessionLogger.debug(logMsg.toString());
                } else {
                    _logger.debug(logMsg.toString());
                }
            }

            throw new MetadataException(logMsg, e);
        }


        // Map each permission condition to its rule items
        List ruleItemsToCombine = new ArrayList();
        for (int index = 0; index < pcValues.size(); index++) {
            // Each value is cast to String.
            String pcValue = (String)pcValues.get(index);

            // Empty or null values are skipped. For example ["fs1", "", "fs2"] is looked up as fs1
            // and fs2.
            if (pcValue != null && pcValue.length() > 0) {
                // Throws when a value names no business rule, or names one that is not a filter
                // set.
                FilterSetRuleItems pcRuleItems = this.getRuleItems(userName, pcValue, filterSetMember);
                if(pcRuleItems != null && pcRuleItems.size() > 0) {
                    ruleItemsToCombine.add(pcRuleItems);
                }
            }

        }



        // Combine the rule items of all permission conditions
        if (ruleItemsToCombine.size() == 1) {
            // One result is returned as it is, without being wrapped.
            combinedFilters = (FilterSetRuleItems)ruleItemsToCombine.get(0);
        } else if (ruleItemsToCombine.size() > 1) {
            // Several results are wrapped with the union flag set to true.
            combinedFilters = new FilterSetRuleItemsImpl(ruleItemsToCombine, true);
        }


        return combinedFilters;
    }



    /**
     * Looks up the business rule named by a permission condition and returns its rule items for
     * the given member, or null when it has none. A missing rule or a rule that is not a FilterSet
     * is logged and thrown, naming the user and the lookup value.
     */
    private FilterSetRuleItems getRuleItems(String userName, String lookupID, FilterSetMember filterSetMember) throws MetadataException {

        BusinessRule rule = this.getBusinessRuleByID(lookupID);
        FilterSetRuleItems filters;

        if (rule != null) {
            if (rule instanceof FilterSet) {
                // The list holds at most one entry; see _getEffectiveListOfRuleItems.
                List<FilterSetRuleItems> list = _getEffectiveListOfRuleItems((FilterSet)rule, filterSetMember);
                if (list.size() == 1) {
                    filters = list.get(0);
                } else {
                    // An empty list is wrapped without the union flag and flattened, and an empty
                    // result becomes null below.
                    FilterSetRuleItems f1 = new FilterSetRuleItemsImpl(list, false);
                    filters = FilterSetRuleItemsImpl.flattenFilterSetRuleItems(f1);
                }
            } else {
                // Error - permission condition lookup value does not correspond to a FilterSet object
                Object[] logMsgArgs = {userName, lookupID, rule.getIdentityString()};

                // The message also names what the ID actually refers to.
                MessageFormatter logMsg = IQModelImplUtilities.getMessageFormatter(
                        "InformationMapImpl.ErrorWrongTypeInPermissionCondition.fmt.txt", logMsgArgs);

                if (_logger.isDebugEnabled()) {
                    if (_sessionLogger.isDebugEnabled()) {
                        _sessionLogger.debug(logMsg.toString());
                    } else {
                        _logger.debug(logMsg.toString());
                    }
                }

                throw new MetadataException(logMsg);
            }
        } else { // No BusinessRule found for the permission condition lookup value
            MessageFormatter logMsg = IQModelImplUtilities.getMessageFormatter(
                    "InformationMapImpl.ErrorInvalidValueInPermissionCondition.fmt.txt",
                    userName, lookupID);

            if (_logger.isDebugEnabled()) {
                if (_sessionLogger.isDebugEnabled()) {
                    _sessionLogger.debug(logMsg.toString());
                } else {
                    _logger.debug(logMsg.toString());
                }
            }

            throw new MetadataException(logMsg);
        }

        // only return filters if there are elements
        if(filters == null || filters.size()==0) {
            // The null check above turns a missing or empty result into null, so callers only see
            // rule items with elements.
            filters = null;
        }

        return filters;
    }

    /**
     * Return a list with the rule items of the given FilterSet for the
     * specified filterSetMember, if there are any.
     *
     * @param filterSet
     *            FilterSet object to be used in collecting the rules
     * @return List consisting of the FilterSet rule items
     */
    private ArrayList<FilterSetRuleItems> _getEffectiveListOfRuleItems(FilterSet filterSet,
            FilterSetMember filterSetMember) throws MetadataException {

        // Returns a list of at most one element: the filter set's items for the member, when there
        // are any. It is empty for a null filter set or when there are no items.
        ArrayList<FilterSetRuleItems> list = new ArrayList<FilterSetRuleItems>();
        if (filterSet != null) {
            FilterSetRuleItems ruleItems = filterSet.getFilterSetRuleItems(filterSetMember);
            // Items of size zero are left out, so an empty list means there is nothing to apply.
            if (ruleItems != null && ruleItems.size() > 0)
                list.add(ruleItems);
        }

        return list;
    }

    /**
     * Returns an object representing the combination of the general filter set
     * rules for the specified <code>filterSetMember</code> and the session
     * permission condition rules. The permission conditions are looked up
     * from the metadata server first.
     *
     * @param filterSetMember
     *            A <code>FilterSet</code> or <code>FilterSetRuleItem</code>
     *            object, usually a <code>CubeItem</code> object
     *
     * @return an object of type <code>FilterSetRuleItems</code> or null
     * @throws MetadataException
     */
    @Override
    public FilterSetRuleItems getCombinedFilterSetRuleList(
            FilterSetMember filterSetMember) throws MetadataException {
        // Fetches permission conditions first, throwing when read is denied, then combines them
        // with the general filter set's rules.
        List pcValues = new ArrayList();
            pcValues =  getOmrPermissionConditions(pcValues);
        // The combination rules are in the two-argument overload.
        return getCombinedFilterSetRuleList(filterSetMember,pcValues);

    }

    /**
     * Returns an object representing the combination of the general filter set
     * rules for the specified <code>filterSetMember</code> and the session
     * permission condition rules.
     *
     * @param filterSetMember
     *            A <code>FilterSet</code> or <code>FilterSetRuleItem</code>
     *            object, usually a <code>CubeItem</code> object
     * @param pcValues
     *            the permission condition values
     *
     * @return an object of type <code>FilterSetRuleItems</code> or null
     * @throws MetadataException
     */
    @Override
    public FilterSetRuleItems getCombinedFilterSetRuleList(
            FilterSetMember filterSetMember, List pcValues)
            throws MetadataException {

        // Combines the general filter set's items for the member with the session rule items. One
        // source is returned as it is. Two are wrapped without the union flag and flattened. With
        // neither, an empty list is wrapped and flattened.
        FilterSetRuleItems filters = null;
        // The general filter set may be null, which contributes nothing.
        List list = _getEffectiveListOfRuleItems(this._generalFilterSet,
                filterSetMember);
        // Null when there are no permission conditions or none yield items.
        FilterSetRuleItems sessionFilterRuleItems = getSessionFilterSetRuleList(
                filterSetMember,pcValues);
        if (sessionFilterRuleItems != null)
            list.add(sessionFilterRuleItems);

        // A single source needs no wrapper.
        if (list.size() == 1) {
            filters = (FilterSetRuleItems)list.get(0);
        } else {
            filters = new FilterSetRuleItemsImpl(list, false);
            // Flattening is applied only to the wrapped combination.
            filters = FilterSetRuleItemsImpl.flattenFilterSetRuleItems(filters);
        }

        return filters;
    }


    /**
     * Checks read permission on this map and collects its permission conditions.
     * The session and user arguments are not used.
     * @param session
     * @param user
     * @param permConds
     * @return true if read access is allowed
     */
    public boolean getOmrPermissionForUser(SessionContextInterface session,
            UserContextInterface user, List permConds) throws MetadataException {
        // Only the permission conditions list matters; the session and user arguments are ignored.
        return _getOmrPermission(permConds);

    }


    private boolean _getOmrPermission(List permConds) throws MetadataException
    {
        getSession();

        // A map with no brief map has no repository object to check, so it is allowed without
        // conditions.
        BriefInformationMap briefMap = this.getBriefMap();
        if(briefMap ==null)
        {
            return true; // let new objects through
        }

            boolean isAllowed = false;

            // See if the permission provider has any permission conditions as strings to use
            try {
                // The map's repository ID identifies the Transformation in the resource URI below.
                String reposId = briefMap.getReposId();
                final String READ_PERMISSION = "Read";
                final String OMR_URI_TRANSFORMATION_PREFIX = "OMSOBJ:Transformation/";


                if(_logger.isDebugEnabled()) {
                    Object[] startingMsgArgs = new Object[] {this.getLabel(), reposId};
                    String startingMsg = IQModelImplUtilities.getMessage(
                    "InformationMapImpl.ReadPerm.fmt.txt", startingMsgArgs);


                    if(_sessionLogger.isDebugEnabled()){
                        _sessionLogger.debug(startingMsg);
                    }else{
                        _logger.debug(startingMsg);
                    }
                }

                // The brief map's repository is assumed to be an OMI repository.
                OMIRepositoryInterface omrServer = (OMIRepositoryInterface)briefMap.getRepository();

                // The URI is the fixed prefix followed by the repository ID, for example
                // "OMSOBJ:Transformation/" + reposId.
                String resourceURI = OMR_URI_TRANSFORMATION_PREFIX + reposId;

                // Asks for the Read permission and any conditions attached to it in a single call.
                AuthResult answer = omrServer.isAuthorizedWithConditions( "", resourceURI, READ_PERMISSION);
                

                isAllowed = answer.isAuthorized();
                String permCond = answer.getConditions();

                // Conditions are collected only when access is granted. On denial the list is left
                // unchanged.
                if(isAllowed) {
                    if(permCond !=null && permCond.length() > 0) {


                        if(_logger.isInfoEnabled()) {
                            Object[] logMsgArgs = {this.getLabel(), permCond};
                            String logMsg = IQModelImplUtilities.getMessage(
                            "InformationMapImpl.PermCond.fmt.txt", logMsgArgs);

                            if(_sessionLogger.isDebugEnabled()){
                                _sessionLogger.info(logMsg);
                            }else{
                                _logger.info(logMsg);
                            }
                        }

                        // Split the answer into the individual permission conditions
                        final String MARKER = "<!--CONDITION-->";
                        // The answer is split on the marker, and each piece is trimmed. Empty
                        // pieces are dropped, so " fsA <!--CONDITION--><!--CONDITION-->fsB "
                        // yields "fsA" and "fsB".
                        String remainingConds = permCond;
                        boolean done = false;
                        String oneCond;
                        // The loop ends after the piece following the last marker is handled.
                        while(!done) {
                            int markerPos = remainingConds.indexOf(MARKER);
                            if(markerPos==-1) {
                                oneCond = remainingConds;
                                done = true;
                            } else {
                                oneCond = remainingConds.substring(0, markerPos);
                                remainingConds = remainingConds.substring(markerPos + MARKER.length());
                            }

                            oneCond = oneCond.trim();
                            if(oneCond.length() > 0) {
                                // Appended to the caller's list, so earlier entries in it are
                                // kept.
                                permConds.add(oneCond);
                            }
                        }

                        if(_logger.isDebugEnabled()) {
                            String msg = IQModelImplUtilities.getMessage(
                            "InformationMapImpl.PermCondSize.fmt.txt", this.getLabel(), Integer.toString(permConds.size()));

                            if(_sessionLogger.isDebugEnabled()){
                                _sessionLogger.debug(msg);
                            }else{
                                _logger.debug(msg);
                            }
                        }
                    } else {
                        // Access granted without conditions
                        if(_logger.isInfoEnabled()) {
                            String msg = IQModelImplUtilities.getMessage(
                            "InformationMapImpl.AuthPermit.fmt.txt", this.getLabel());

                            if(_sessionLogger.isInfoEnabled()){
                                _sessionLogger.info(msg);
                            }else{
                                _logger.info(msg);
                            }
                        }
                    }
                } else {
                    // Log decision
                    if(_logger.isDebugEnabled()) {
                        String msg = IQModelImplUtilities.getMessage(
                        "InformationMapImpl.AuthDeny.fmt.txt", this.getLabel(), reposId);

                        if(_sessionLogger.isDebugEnabled()){
                            _sessionLogger.debug(msg);
                        }else{
                            _logger.debug(msg);
                        }
                    }
                }

                // Returned after logging for both outcomes; denial is turned into an exception by
                // getOmrPermissionConditions.
                return isAllowed;

            } catch (RemoteException ex) {
                // Remote and service failures are both logged as warnings and thrown with the
                // label in the message.
                MessageFormatter msg = IQModelImplUtilities.getMessageFormatter(
                "InformationMapImpl.RMIFailAuthCheck.fmt.txt", this.getLabel());
                if (_logger.isEnabled(Level.WARN)) {
                    if(_sessionLogger.isEnabled(Level.WARN)){
                        _sessionLogger.warn(msg.toString(), ex);
                    }else{
                        _logger.warn(msg.toString(), ex);
                    }
                }
                throw new MetadataException(msg, ex);

            } catch (ServiceException ex) {
                MessageFormatter msg = IQModelImplUtilities.getMessageFormatter(
                "InformationMapImpl.ServiceFailAuthCheck.fmt.txt", this.getLabel());
                if (_logger.isEnabled(Level.WARN)) {
                    if(_sessionLogger.isEnabled(Level.WARN)){
                        _sessionLogger.warn(msg.toString(), ex);
                    }else{
                        _logger.warn(msg.toString(), ex);
                    }
                }
                throw new MetadataException(msg, ex);
            }
    }

    /**
     * Returns the prompts whose definition is marked as identity driven.
     *
     * {@inheritDoc}
     */
    @Override
    public List<Prompt> getIdentityDrivenPropertyPrompts() throws MetadataException
    {
        // Walks all prompts, including hidden ones, and keeps those whose definition's user info
        // contains IDENTITYDRIVEN. Prompts without a definition are skipped.
        List<Prompt> identityPrompts = new ArrayList<Prompt>();
        List<Prompt> allPrompts = this.getObjects(GETOBJECTS_INCLUDE_HIDDEN, Prompt.class);
        Iterator<Prompt> allIter = allPrompts.iterator();
        while (allIter.hasNext()) {
            Prompt p = allIter.next();
            PromptDefinitionInterface pd = p.getPromptDefinition();

            if (pd != null && pd.getUserInfo().contains("IDENTITYDRIVEN")) {
                identityPrompts.add(p);
            }
        }

        return identityPrompts;
    }

    /**
     * Get the public type for this map type. Allows subclass override with
     * different public subtypes to be created and returned.
     * @return
     */
    protected String getPublicTypeToWrite() {
        // Relational unless the map's structure reports OLAP. The result is written on both new
        // and replaced objects.
        final String out = "InformationMap.Relational";


        StructureOfData struct = getStructure();
        if(struct.isOLAP()) {

            return "InformationMap.OLAP";
        }

        return out;
    }



    private UsageVersion getUsageVersionToWrite(
            ModelWritingResults modelWritingResults)
    {
        // The version written is the larger of the version of the written XML model and the
        // metadata format version, so it is never below VERSION_92.
        ModelVersion modelVersion = modelWritingResults.getModelVersion();
        UsageVersion versionOfModelCapturedAsXML = modelVersion.getEquivalentUsageVersion();
        UsageVersion metadataFormatVersion = getMetadataFormatVersion();
        // IQUsageVersions.max picks the larger of the two.
        UsageVersion wholeInfoMapVersion = IQUsageVersions.max(versionOfModelCapturedAsXML,
                metadataFormatVersion);

        // The maximum of the metadata format version and the XML version
        return wholeInfoMapVersion;
    }

    /**
     * Get the version of the metadata format.
     * @return
     */
    private UsageVersion getMetadataFormatVersion()
    {
        // Fixed format version; it is also the threshold at which writetimeVersionIncreaseCheck
        // starts enforcing.
        return IQUsageVersions.VERSION_92;
    }


    private static List computeTransformationSources(List flattenedOMAResources)
    throws RemoteException, MdException
    {
        // Collects the underlying repository objects of tables and cubes that are OMA wrappers,
        // and of stored processes whose repository entity is a CMetadata. Input order is kept and
        // duplicates are not removed. Other resources, and wrappers with no underlying object, are
        // left out.
        List jomaObjectsToSetInTransformationSources = new ArrayList();

        int count = flattenedOMAResources.size();
        for(int i=0; i<count; i++) {
            Object resource = flattenedOMAResources.get(i);

            // A wrapper that is neither a table nor a cube is not linked.
            if(resource instanceof OMAWrapper && ((resource instanceof Table) || (resource instanceof Cube))) {
                CMetadata underlyingOmrObject = ((OMAWrapper)resource).getOMAObject();
                if(underlyingOmrObject!=null) {
                    jomaObjectsToSetInTransformationSources.add(underlyingOmrObject);
                }
            } else if(resource instanceof JFSStoredProcess) {
                // A stored process is linked through its smart object's repository entity rather
                // than through a wrapper.
                MetadataInterface smartObject = ((JFSStoredProcess)resource).getMetadataInterface();
                if(smartObject!=null) {
                    Object underlyingObject = smartObject.getRepositoryEntity();
                    if(underlyingObject instanceof CMetadata) {
                        jomaObjectsToSetInTransformationSources.add(underlyingObject);
                    }
                }
            }
        }

        return jomaObjectsToSetInTransformationSources;
    }


    /**
     * Creates a history entry dated now, with the session user's name and the change note. A null
     * note or user name becomes "", and without a session or user context the name stays "".
     */
    private ChangeHistoryItem newChangeHistoryItem(String changeNote)
    throws RemoteException {
        // Account for null change history description.
        if(changeNote==null) {
            // Replaces a null note, so the entry always has a description.
            changeNote = "";
        }

        // Set the date.
        ChangeHistoryItem historyItem = new ChangeHistoryItem(new Date());

        // Get user name.
        String userName = "";
        // The session may be absent; then the user name stays empty.
        SessionContextInterface session = getSession();
        if(session!=null)
        {
            UserContextInterface user = session.getUserContext();
            if(user!=null)
            {
                userName = user.getName();
                if(userName==null)
                {
                    userName = "";
                }
            }
        }

        // Stored as "" rather than null in every case above.
        historyItem.setUserName(userName);
        historyItem.setDescription(changeNote);

        return historyItem;
    }


    /**
     * Get the implementation version from the manifest of the jar this class
     * was loaded from, to be persisted as a bookmark in the map.
     */
    private String getJarVersionToWrite()
    {
        // Reads the Implementation-Version from the manifest of the jar this class was loaded
        // from. It falls back to "NotAvailable" when there is no jar, no manifest or no such
        // attribute, for example when running from class directories.
        String output = null;

        // Uses the runtime class, so a subclass loaded from another jar reports that jar.
        Manifest iqServicesJarManifest = loadManifestForClass(this.getClass());

        if(iqServicesJarManifest!=null)
        {
            Attributes manifestAttrs = iqServicesJarManifest.getMainAttributes();
            if(manifestAttrs!=null)
            {
                // Main attributes only; per-entry attributes are not consulted.
                output = manifestAttrs.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            }
        }

        if(output==null)
        {
            output = "NotAvailable";

        }

        return output;
    }



    /**
     * Reads the saved map behind a brief object. It checks that this software can read it, then
     * takes the stored text from the cache or the repository under the map's lock and parses it.
     * The brief object's name, description, keywords and persistence-locale properties are then
     * applied to the new map. Service, remote and repository failures become MetadataException.
     */
    private static FactoryResultsImpl fetchMap(BriefInformationMap briefMap,
            IntelligentQueryMetadataServiceInterface iqService,
            SessionContextInterface session, boolean externalOnly, boolean doResolveExternal)
    throws MetadataException {
        FactoryResultsImpl results = null;
        InformationMapImpl2 map = null;

       try {
           // Refuses only when the object is neither fully compatible nor read compatible; read
           // compatibility alone is enough to read.
           if((!briefMap.isCompatible()) && (!briefMap.isReadCompatible())) {
               String mapName = "";
               try
               {
                   mapName = briefMap.getName();
               }
               catch(RemoteException e)
               {
                   // give up on getting the name for the message
               }

               // The debug message gives the stored and current versions, using null when the
               // version lookup fails.
               if(_amLogger.isDebugEnabled()) {
                   UsageVersion version = null;

                   try
                   {
                       version = briefMap.getUsageVersion();
                   }
                   catch(RemoteException e)
                   {
                       // give up on getting the version for the log message
                   }


                   _amLogger.debug("Tried to read map named " + mapName +
                                   " but failed because it is version " + version +
                                   " and tried reading it with software that recognizes version " +
                                   OMRBriefInformationMap.CURRENT_VERSION);
               }

               // The message names the map, or "" when its name could not be read.
               Object[] args = new Object [] { mapName };
               throw new MetadataException(IQModelImplUtilities.getMessageFormatter(
               "OMRBriefInformationMap.SavedWithMoreRecentSoftware.fmt.txt", args));
           }


           // Entity and repository come from the brief object. The entity is replaced below by the
           // template re-read.
           Transformation transformation = (Transformation)briefMap.getRepositoryEntity();
           OMIRepositoryInterface repos = (OMIRepositoryInterface)briefMap.getRepository();

           String storedText = null;

           // Only properties for this locale are loaded here. loadAllLocalizableProperties loads
           // the rest on demand.
           Locale locale = LocaleUtilities.getDefaultPersistenceLocale();

           // Guard against concurrent writes of the same map while reading it
           Object syncObject = getSynchronizationObject(briefMap, session);
           // Same lock as write, so a read does not see a save halfway through.
           synchronized(syncObject)
           {
               // A cache hit means the source code can be left out of the repository read below.
               storedText = getStoredTextFromCache(briefMap, repos);
               // Only read the source code from OMR when the cache has no text
               String template = lateBindingTemplate((storedText == null) ? READ_TEMPLATE_LATE_BINDING
                    : InformationMapImpl2.READ_TEMPLATE_LATE_BINDING_NO_SOURCE);

                   // Always re-reads the composite object, because prompts, notes and keywords are
                   // needed even when the text came from the cache.
                   transformation = (Transformation)readCompositeObjectFromOmr(transformation, repos, template);

                // Only the log message depends on the cache result.
                if(storedText == null)
                {
                    _amLogger.debug("Done getting map's XML from OMR.");
                } else {
                    _amLogger.debug("Done map, XML from cache, remainder from OMR.");
                }


               if(storedText == null)
               {
                   // Reads and checks the stored text, then stores it in the cache for later reads
                   // of the same map.
                   storedText = getMapText(transformation);
                   setStoredTextInCache(briefMap, storedText);
               }

               // Drops the eight-character prefix; the prefix is still examined below.
               String mapXML = getMapXML(storedText);
               // Prompts already attached to the saved map are handed to the reader.
               List privatePrompts = briefMap.getPrompts();

                // The version check can be skipped when the map is known to be V2 or newer
                UsageVersion version = briefMap.getUsageVersion();
                // The version check is skipped only when the stored usage version's major part is
                // above zero and the prefix number is at least that of the current prefix.
                boolean versionAlreadyChecked = version.getMajorVersion()>0;
                try
                {
                    // The prefix is the first eight characters of the stored text;
                    // sanityCheckStoredText has already ensured there are more than eight.
                    String xmlVersion = storedText.substring(0, 8);
                    // Example: the prefix "00000006" parses as 6, which is below 7, so the quick
                    // version check runs.
                    if(Integer.valueOf(xmlVersion).intValue() < Integer.valueOf(XML_PERSISTENCE_SYNTAX_VERSION_LATER_THAN_912).intValue())
                    {
                        versionAlreadyChecked = false;
                    }
                }
                catch(NumberFormatException nfe)
                {
                    // A prefix that is not a number, such as the start of an XML declaration, also
                    // forces the check.
                    versionAlreadyChecked = false;
                }


               // The server is passed so external resources can be resolved against it.
               MetadataServerInterface metadataServer = (MetadataServerInterface)repos.getServer();


               // Note the argument order: doResolveExternal comes before externalOnly in this
               // overload.
               results = readInNewMap(mapXML, iqService, session, doResolveExternal, externalOnly, privatePrompts, versionAlreadyChecked, metadataServer);

           }

           // The map was created by readInNewMap(String), so the cast always holds.
           map = (InformationMapImpl2)results.getMap();
           // Binds the brief object, so later saves of this map replace the same repository
           // object.
           map.setBriefMap(briefMap);

           // The label comes from the repository object's name, overriding any label in the XML.
           map.setLabel(briefMap.getName());

           // The brief description may be a truncated copy of the full description
           String briefMapDescription = briefMap.getDescription();
           // A null brief description is treated as "" for the comparison below.
           if (briefMapDescription == null){
               briefMapDescription = "";
           }

           // The full description parsed from the XML, or "" when there is none.
           String fullMapDescription = map.getDescription();
           if (fullMapDescription == null){
               fullMapDescription = "";
           }


           // The brief description wins when the full one does not start with it, or when the
           // brief one is shorter than the limit while the full one reaches it. For example, brief
           // "Sales" and full "Sales by region" keep the full one. A 150-character brief with a
           // 250-character full description starting with it switches to the brief one. Brief
           // "New" with full "Old text" switches as well.
           if ((!fullMapDescription.startsWith(briefMapDescription)) ||
                   ( (briefMapDescription.length() < MAX_OMR_DESC_LENGTH) &&
                           (fullMapDescription.length() >= MAX_OMR_DESC_LENGTH) )) {
               // The map's description becomes the brief object's text.
               map.setDescription(briefMapDescription);
           }

           // Set the keywords from the brief
           List keywords = ListUtils.newList(briefMap.getKeywords());
           // The brief object's keywords replace any keywords read from the XML.
           map.setKeywords(keywords);

           // Read and apply localized properties for the persistence locale
           String propertyList = getPropertyList(transformation, locale);
           // No note for the persistence locale leaves the properties as parsed.
           if (propertyList != null)
           {
               final StringReader reader = new StringReader(propertyList);
               final PropertyMap pmap = new PropertyMap();
               try
               {
                   // An I/O failure while loading is ignored, and the properties for that locale
                   // are then not set.
                   pmap.load(reader);
                   map.setLocalizableProperties(locale, pmap);
               }
               catch (final IOException e)
               {
               }
           }
       } catch (ServiceException e) {
           // Each failure is logged under the AbstractModel category and rethrown wrapped.
           _amLogger.error("", e);
           throw new MetadataException(e);
       } catch (RemoteException e) {
           _amLogger.error("", e);
           throw new MetadataException(e);
       } catch (MdException e) {
           _amLogger.error("", e);
           throw new MetadataException(e);
       }
        // Holds the parsed map, now carrying the brief object's values.
        return results;
    }

    /**
     * The property list is stored as a text store in notes. Return the properties text for the locale.
     *
     * @param transformation
     * @param locale
     * @return
     * @throws RemoteException
     * @throws MdException
     * @throws MetadataException
     * @throws ServiceException
     */
    private static String getPropertyList(Transformation transformation, Locale locale) throws RemoteException, MdException, MetadataException, ServiceException
    {
        // Returns the text of the first TextStore note whose name matches the locale string,
        // ignoring case, with the CDATA markers removed and the rest trimmed. It returns null when
        // no note matches.
        String result = null;
        // Non-TextStore notes are filtered out of a snapshot, so later changes to the notes do not
        // affect this loop.
        List<TextStore> notes = AssociationListUtil.filteredSnapshot(transformation.getNotes(), TextStore.class);

        if (! notes.isEmpty())
        {
            final String locStr = locale.toString();
            for (TextStore textStore : notes)
            {
                // Example: locale en_US matches a note named "EN_US".
                if (locStr.equalsIgnoreCase(textStore.getName()))
                {
                    result = textStore.getStoredText();
                    break;
                }
            }
        }

        // shave off the CDATA markup
        if (result != null)
        {
            // Relies on the text starting and ending with the markers, as writerPropertyList
            // writes it. "<![CDATA[a=1\n]]>" becomes "a=1".
            result = result.substring(CDATA_OPEN.length(), result.length() - CDATA_CLOSE.length()).trim();
        }
        return result;
    }

    /**
     * Strips the 8-character version prefix from the stored text.
     */
    private static String getMapXML(String storedTextFromOMR){

        // Drops the first eight characters, the prefix written by write, leaving the XML.
        return storedTextFromOMR.substring(8);
    }





    /**
     * Get the stored text out of the transformation's TextStore object,
     * confirming it exists and is sane.
     * @param transformation
     * @return
     * @throws RemoteException
     * @throws MdException
     * @throws MetadataException
     */
    private static String getMapText(Transformation transformation)
            throws RemoteException, MdException,  MetadataException {

        // Rejects objects not flagged as user defined; write always sets the flag to 1.
        if(transformation.getIsUserDefined() <= 0) {
                    throw new MetadataException(IQModelImplUtilities.getMessageFormatter("AbstractModel.PreRelese912VersionNotReadable.txt"));
        }

        // Get text store and the text in it
        TextStore omrTextStore = (TextStore)transformation.getSourceCode();
        // Stays null when there is no text store, and sanityCheckStoredText then fails on it.
        String storedText = null;
        // The map XML lives in the TextStore linked as source code.
        if(omrTextStore != null) {
            storedText = omrTextStore.getStoredText();
        } else {
            // A missing text store is reported through staticPersistenceError with the
            // Transformation's name.
            staticPersistenceError(IQModelImplUtilities.getMessageFormatter("OMRInformationMapPersistor.NoTextStoreObj.fmt.txt",
                    transformation.getName()));
        }

        // The text store object is dropped from its stores once its text has been taken.
        removeJomaObjectFromItsStores(omrTextStore);

        // Ensures the text can hold the eight-character prefix plus content before callers take
        // substrings of it.
        sanityCheckStoredText(storedText);

        return storedText;
    }



    /**
     * Checks that the stored text is long enough to hold the version prefix and content.
     */
    private static void sanityCheckStoredText(String storedText)
    throws MetadataException {

        // Nine characters is the minimum: the eight-character prefix and at least one more.
        if((storedText==null) || (storedText.length()<9)) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("OMRInformationMapPersistor.InvalidInfoMapHeader.txt"));
        }
    }







    // --- Cache utility routines
    private static String getStoredTextFromCache(BriefInformationMap briefInfoMap, RepositoryInterface repos) throws ServiceException, RemoteException {

        // Get standard cache instance
        TextStoreMgr cacheMgr = TextStoreMgr.instance();

        // Make call
        return cacheMgr.getMapText(briefInfoMap, repos);
    }



    /**
     * Stores the map text in the shared TextStoreMgr cache under the brief object.
     * getStoredTextFromCache reads that cache back on later fetches.
     */
    private static void setStoredTextInCache(BriefInformationMap briefInfoMap, String storedText) throws IllegalStateException, ServiceException, RemoteException {

        // Get standard cache instance
        TextStoreMgr cacheMgr = TextStoreMgr.instance();

        // Make call
        cacheMgr.storeMapText(briefInfoMap, storedText);
    }



    /**
     * Loads the manifest of the jar the given class was loaded from,
     * or returns null if it is not loaded from a jar.
     */
    private static Manifest loadManifestForClass(Class c)
    {
        // Returns the manifest of the jar a class was loaded from, or null for a null class, a
        // non-jar resource, or an I/O failure.
        Manifest outputManifest=null;

        // A null class returns null at once.
        if (c==null) return outputManifest;

        // drill down to base type
        while(c.isArray()) {
            // Arrays are unwrapped to their innermost component type, so int[][] becomes int.
            c = c.getComponentType();
        }

        // Primitives have no class file, so Integer's is used in their place.
        if (c.isPrimitive()) c = Integer.class;
        String className = c.getName();
        // Builds the absolute resource path, so com.x.Foo becomes "/com/x/Foo.class".
        String path = "/" + className.replace('.', '/') + ".class";
        URL url = c.getResource(path);
        // Only a jar: URL can have a manifest; classes from directories return null.
        if (url!=null && "jar".equals(url.getProtocol())) {
            try {
                Object o = url.openConnection();
                if (o instanceof JarURLConnection) {
                    // A missing manifest leaves the result null.
                    Manifest mf = ((JarURLConnection)o).getManifest();
                    if (mf!=null) outputManifest = mf;
                }
            } catch (IOException e) {
            }
        }

        return outputManifest;
    }

    /**
     * Returns the map's items that are resources, walking down from the map without descending
     * past column managers or qualified columns.
     */
    public List getReplaceableObjects() {
        // Barrier types are included in the result, but nothing below them is visited.
        Class [] barrierTypes = new Class [] { ColumnManagerImpl2.class, QualifiedColumn.class };
        // The walk returns every model item reached; the loop below keeps only resource
        // relationships.
        List mapItems = getItemsUsedWithinThisMap(barrierTypes);

        // filter for just resources
        ListIterator it = mapItems.listIterator();
        while (it.hasNext()) {
            Object obj = it.next();
            // Removal goes through the iterator, so the list can be changed while it is walked.
            if (! (obj instanceof ResourceRelationshipInterface) ) {
                it.remove();
            }
        }

        return mapItems;
    }

    /**
     * Collects the items the map refers to directly. Each one is added, and for any that is not of
     * a barrier type, everything it refers to further down is added as well, without passing
     * through barrier-type objects. The result comes from an IdentityList with null entries
     * removed.
     */
    private List getItemsUsedWithinThisMap(Class[] inclusiveBarrierTypes) {
        //
        // Recursively walk down from the map adding in all objs, not descending past barrier type objs.
        //

        List directlyRefdItems = new ArrayList();
        // Fills the list with the map's direct references; only AbstractModelItem entries are
        // used.
        accumulateDirectlyReferencedItems(directlyRefdItems);

        // Accumulates into an IdentityList before the result is converted to a plain list.
        IdentityList accumulator = new IdentityList();
        Iterator it = directlyRefdItems.iterator();
        while(it.hasNext()) {
            Object obj = it.next();

            // Non-model objects among the direct references are ignored.
            if (obj instanceof AbstractModelItem) {

                AbstractModelItem itemRefdByMap = (AbstractModelItem)obj;
                // Barrier items are still included themselves; only the descent below them stops.
                accumulator.add(itemRefdByMap); // add self

                // Only non-barrier items are expanded.
                if (! itemIsBarrierType(itemRefdByMap, inclusiveBarrierTypes) ) {
                    // Not a barrier item -- so add all items recursively referenced
                    // without going through barrier objects.
                    List items = itemRefdByMap.getRecursivelyReferencedItemsInDownwardDefinition(inclusiveBarrierTypes, this, ModelItem.class);
                    // The recursive lookup is given the same barriers, this map and ModelItem as
                    // its target type.
                    accumulator.addAll(items);
                }

            }
        }

        // Removes null from the accumulated items before returning.
        accumulator.remove(null);

        // The list is converted once at the end.
        return accumulator.toList();
    }

    /**
     * True when the item is an instance of any barrier class. A null item or null barrier array
     * gives false.
     */
    private static boolean itemIsBarrierType(AbstractModelItem item, Class [] barriers) {
        boolean isBarrierType = false;

        if (barriers != null && item != null) {
            // Stops at the first barrier that matches.
            for (int i = 0; i < barriers.length && !isBarrierType; i++) {
                isBarrierType = barriers[i].isInstance(item);
            }
        }

        return isBarrierType;
    }


    /**
     * Replaces references to resources within the map.
     * Entries whose key and value are the same object, or either is null, are ignored.
     *
     * @param changes map of original resource to replacement resource
     * @param processDataSourceTableChanges whether references held by data source tables are replaced too
     * @param logger logger for the replacements made, may be null
     * @throws MetadataException
     */
    public void processResourceReplacementChanges(final Map changes, boolean processDataSourceTableChanges,
            Logger logger) throws MetadataException {

        // Replaces references to resources within the map in two passes through proxies. The first
        // pass swaps each original for a proxy of its replacement, with one proxy per replacement;
        // the second swaps each proxy for the real replacement. Chains therefore do not cascade:
        // with A→B and B→C, references to A end at B and references to B end at C, and A never
        // reaches C.
        List changedResources = new ArrayList();

        // build the list of only actual replacements
        Iterator iter = changes.keySet().iterator();
        // Only real changes are kept: entries whose key and value are both non-null and not the
        // same object.
        while (iter.hasNext()) {
            Object oResource = iter.next();
            Object tResource = changes.get(oResource);
            // Compared by reference, so an equal but distinct replacement still counts as a
            // change.
            if (oResource != null && tResource != null && oResource != tResource) {
                changedResources.add(oResource);
            }
        }

        // PhysicalResourceResolutionTypeComparator fixes the order in which replacements are
        // logged and applied.
        Collections.sort(changedResources,  new PhysicalResourceResolutionTypeComparator());

        // Log replacements
        if (logger != null && logger.isInfoEnabled()) {
            // Each kept replacement is logged with the original's resource type, the original and
            // the replacement.
            Iterator iter1 = changedResources.iterator();
            while (iter1.hasNext()) {
                Object oResource = iter1.next();
                Object tResource = changes.get(oResource);
                // The message also gives the resource type from ExternalResourceType.
                logger.info(IQModelImplUtilities.getMessage("AbstractBusinessModel.ReplaceUnresolvedResource.fmt.txt",
                        ExternalResourceType.getType((PhysicalResource)oResource),
                        oResource, tResource));
            }
        }

        // Nothing is walked when there are no real changes.
        if (! changedResources.isEmpty()) {

            // Keyed by identity, so each replacement object gets exactly one proxy even when
            // equals would match others.
            Map proxyResources = new IdentityHashMap();

            // Walks the map's items, stopping below data source tables; see
            // getObjectsForResourceReplacementWithin.
            List uniqueModelReferencedObjects = getObjectsForResourceReplacementWithin();
            Iterator uiter = uniqueModelReferencedObjects.iterator();
            while (uiter.hasNext()) {
                // On each referenced object ..
                AbstractBase usingObject = (AbstractBase)uiter.next();
                // Every change is applied to every object, so each one replaces its own direct
                // references.
                Iterator iter1 = changedResources.iterator();
                while (iter1.hasNext()) {
                    Object oResource = iter1.next();
                    Object tResource = changes.get(oResource);

                    // find proxy for the change
                    PhysicalResource proxyObject = (PhysicalResource) proxyResources.get(tResource);
                    // Proxies are created lazily and reused for later changes and later objects
                    // with the same replacement.
                    if (proxyObject == null) {
                        proxyObject = (PhysicalResource)ResourceReplacementProxy.createProxy(tResource);
                        proxyResources.put(tResource, proxyObject);
                    }
                    // Data source tables are skipped when processDataSourceTableChanges is false;
                    // the proxy is still created for the second pass.
                    if (! processDataSourceTableChanges && usingObject instanceof DataSourceTable) {
                        // skip DST references when doing columns
                        continue;
                    }

                    // change it (find oResource and replace with proxy of tResource)
                    usingObject.replaceDirectReferencesDuringResourceReplacement(oResource, proxyObject);
                }
            }

            // The second pass runs only after every object has finished the first, so no proxy is
            // swapped back before all originals are gone.
            uiter = uniqueModelReferencedObjects.iterator();
            while (uiter.hasNext()) {
                AbstractBase usingObject = (AbstractBase)uiter.next();

                // Every proxy is swapped back on every object; objects without a proxy reference
                // are left unchanged.
                Iterator iter1 = proxyResources.keySet().iterator();
                while (iter1.hasNext()) {
                    Object t = iter1.next();
                    Object proxyObject = proxyResources.get(t);

                    // The same data source table rule applies in this pass.
                    if (! processDataSourceTableChanges && usingObject instanceof DataSourceTable) {
                        // skip DST references when doing columns
                        continue;
                    }

                    // change it (find proxyObject and replace with actual t resource)
                    usingObject.replaceDirectReferencesDuringResourceReplacement(proxyObject, t);
                }
            }
        }
    }

    /**
     * Walks the map for resource replacement. Data source tables are included, but nothing below
     * them is visited.
     */
    private List getObjectsForResourceReplacementWithin() {
        Class[] inclusiveBarrierTypes = new Class[] {
                DataSourceTableImpl2.class
        };
        // Uses the same walk as getReplaceableObjects, with a different barrier.
        return getItemsUsedWithinThisMap(inclusiveBarrierTypes);
    }


    /**
     * The only accepted save option keys; verifySaveOptions rejects any other key.
     */
    private static final List<String> SAVE_OPTIONS = Arrays.asList("AllowMajorVersionIncrease","AllowMinorVersionIncrease");
    /**
     * Values are compared lowercased, so "TRUE" and "False" are accepted too.
     */
    private static final List<String> SAVE_VALUES = Arrays.asList("true","false");

    /**
     * Throws IQueryServicesIllegalArgumentException on the first unknown key, null value, or value
     * other than true or false in any letter case. An empty map passes.
     */
    private void verifySaveOptions(Map<String,String> saveOptions) {
        /*
               Map found in SaveOption must contain 'true' or 'false' for each key.
         */

        for (Map.Entry<String, String> entry:saveOptions.entrySet()){
            // An unknown key is rejected before its value is looked at.
            if (!SAVE_OPTIONS.contains(entry.getKey())){
                throw new IQueryServicesIllegalArgumentException(
                        IQModelImplUtilities.getMessageFormatter("InformationMapImpl.SaveOptionNotRecognized.fmt.txt",entry.getKey()));
            }

            // A null value is caught before toLowerCase is called on it.
            if (entry.getValue() == null) {
                throw new IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter("InformationMapImpl.InvalidSaveOptionValue.fmt.txt",entry.getKey(), entry.getValue()));
            }

            // Example: "Yes" fails here, while "TRUE" passes.
            if (!SAVE_VALUES.contains(entry.getValue().toLowerCase())){
                throw new IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter("InformationMapImpl.InvalidSaveOptionValue.fmt.txt",entry.getKey(), entry.getValue()));
            }
        }
    }

    /**
     * Check if the InformationMapImpl2#save() method can override upgrading the Major Version of the map.
     * @param saveOptions options passed to InformationMapImpl2#save()
     * @return true if AllowMajorVersionIncrease has been set true
     */
    private boolean shouldWeAllowMajorVersionIncrease(Map<String,String> saveOptions){
        // A missing key gives parseBoolean(null), which is false, so a major increase is refused
        // unless the option is given.
        return Boolean.parseBoolean(saveOptions.get("AllowMajorVersionIncrease"));
    }

    /**
     * Check if the InformationMapImpl2#save() method can override upgrading the Minor Version of the map.
     * @param saveOptions options passed to InformationMapImpl2#save()
     * @return true if AllowMinorVersionIncrease has been set true
     */
    private boolean shouldWeAllowMinorVersionIncrease(Map<String,String> saveOptions){
        // Same rule for the minor part: absent means not allowed.
        return Boolean.parseBoolean(saveOptions.get("AllowMinorVersionIncrease"));
    }

    /**
     * Class used to return information map back to the mapFactory.
     */
    private static class FactoryResultsImpl implements InformationMapFactory.Results {

        /**
         * The map that was read, as returned by getMap.
         */
        private final InformationMapImpl2 _map;
        /**
         * Data source table changes made during reading; empty for the V1 flow.
         */
        private final List<? extends DataSourceTable.ReadModification> _dstMods;

        /**
         * Created only by the readInNewMap methods; the list is stored as passed.
         */
        private FactoryResultsImpl(InformationMapImpl2 map, List<? extends DataSourceTable.ReadModification> dstModificationsDuringRead) {
            this._map = map;
            _dstMods = dstModificationsDuringRead;
        }

        /* (non-Javadoc)
         * @see com.ralnoro.iquery.metadata.business.InformationMapFactory.Results#getDataSourceTableMods()
         */
        @Override
        public Collection<DataSourceTable.ReadModification> getDataSourceTableMods() {
            // ListUtils.newList builds a new list on each call.
            return ListUtils.newList(_dstMods);
        }

        @Override
        public InformationMap getMap() {
            // Declared as the interface type, though it is always an InformationMapImpl2.
            return _map;
        }

    }

    /**
     * Ends a localization session by saving to the map's current folder with a fixed change note.
     * Failures, including a map that was never saved, surface as UnexpectedLocalizationException.
     */
    @Override
    public void endLocalization() throws UnexpectedLocalizationException {
        try {
            // save(String) needs an earlier save or read, because it uses the brief map's owning
            // folder.
            save("Saved with Multi Locale Properties ");
        } catch (MetadataException e) {
            throw new UnexpectedLocalizationException(e);
        }
    }

    /**
     * Lists the locales this map has properties for. A map with a brief object and TextStore notes
     * gives one locale per note name. A map without a brief object, with no such notes, or whose
     * lookup fails falls back to the superclass list.
     */
    @Override
    public Collection<Locale> getLocales()
    {
        Collection<Locale> allLocales;
        // An unsaved map has no notes to inspect.
        if (briefMap == null)
        {
            allLocales = super.getLocales();
        }
        else
        {
        try
        {
            //check for any supported locale
            Transformation transformation = (Transformation) briefMap.getRepositoryEntity();
            // Takes every TextStore note, whatever its text role.
            List<TextStore> notes = AssociationListUtil.filteredSnapshot(transformation.getNotes(true), TextStore.class);
            if (! notes.isEmpty())
            {
                // A LinkedHashSet keeps note order and drops repeated locales.
                allLocales = new LinkedHashSet<Locale>();
                for (TextStore textStore : notes)
                {
                    String sLocale = textStore.getName();
                    // Names are split on underscores or hyphens. "en_US" gives en and US, and
                    // "zh-Hant-TW" gives three parts for language, country and variant.
                    String[] values = sLocale.split("[_-]");
                    final int args = values.length;
                    if (args > 0)
                    {
                        Locale locale = null;
                        // One, two or three parts map to the matching Locale constructor.
                        switch(args)
                        {
                            case 1:
                                locale = new Locale(values[0]);
                                break;
                            case 2:
                                locale = new Locale(values[0], values[1]);
                                break;
                            case 3:
                                locale = new Locale(values[0], values[1], values[2]);
                                break;
                        }
                        // Collected in note order.
                        allLocales.add(locale);
                    }
                }
            }
            else // easy default case
            {
                // With no notes, the superclass decides the locales.
                allLocales = super.getLocales();
            }
        }
        catch (RemoteException e)
        {
            // Remote and repository failures are logged at debug level only, and the superclass
            // list is returned.
            _logger.debug("Exception getting all supported locales ", e);
            allLocales = super.getLocales();
        }
        catch (MdException e)
        {
            _logger.debug("Exception getting all supported locales ", e);
            allLocales = super.getLocales();
        }
        }
        // Never null on these paths, assuming the superclass list is not.
        return allLocales;
    }


    @Override
    public String toXML(int spacesPerIndentation) throws MetadataException
    {
        // Loads the properties of every locale first, so the XML carries all localizations, not
        // just the persistence locale loaded during reading.
        loadAllLocalizableProperties();
        // The XML itself is produced by the superclass.
        return super.toXML(spacesPerIndentation);
    }

    /**
     * Loads the stored properties of every locale from getLocales into the map, once per instance
     * and only for maps with a brief object.
     */
    public void loadAllLocalizableProperties() throws MetadataException
    {
        // Unsaved maps have nothing stored, and repeat calls do nothing.
        if (briefMap != null && ! _loadedLocalizableProperties)
        {
            // Set before the work starts, so an exception part way through is not retried on a
            // later call.
            _loadedLocalizableProperties = true;
            Collection<Locale> locales = getLocales();
            try
            {
                // Reads notes from the current repository entity of the brief object.
                Transformation transformation = (Transformation) briefMap.getRepositoryEntity();
                for (Locale locale: locales)
                {
                    // Locales without a matching note are skipped.
                    String propertyList = getPropertyList(transformation, locale);
                    if (propertyList != null)
                    {
                        final StringReader reader = new StringReader(propertyList);
                        final PropertyMap pmap = new PropertyMap();
                        try
                        {
                            // A load failure skips only that locale; the remaining locales still
                            // load.
                            pmap.load(reader);
                            this.setLocalizableProperties(locale, pmap);
                        }
                        catch (final IOException e)
                        {
                        }
                    }
                }
            }
            catch (ServiceException e) {
                throw new MetadataException(e);
            }
            catch (RemoteException e) {
                throw new MetadataException(e);
            }
            catch (MdException e) {
                throw new MetadataException(e);
            }
        }
    }
}
