package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.AttributeDescriptor;
import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModelReferenceInfo;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.ChangeHistoryItem;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.KeyRelationships;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.impl.DOMUtilities;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.InformationMapPersistor;
import com.ralnoro.iquery.metadata.impl.OMRUtilities;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.ForeignKey;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Key;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASOlapServer;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.UniqueKey;
import com.ralnoro.iquery.metadata.physical.oma.OMAPrimaryKey;
import com.ralnoro.iquery.metadata.physical.oma.OMATable;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.metadata.remote.PhysicalTable;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.FilterComponent;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.w3c.dom.Element;

/**
 * This class is the implementation of the InformationMap Interface and serves
 * as the entry point into the business model. New instances are obtained via
 * the newInformationMap factory methods.
 * 
 * @see com.ralnoro.iquery.metadata.business.InformationMap
 */

public class InformationMapImpl extends BusinessModelImpl implements InformationMap {

    // -----------------------------------------------------------------------
    // Data
    // -----------------------------------------------------------------------

    private MapFolderImpl rootMapFolder;
    private BriefInformationMap briefMap;
    private List keywords = new ArrayList();
    private List changeHistory = new ArrayList();

    // map of various info/extensions associated with the information map
    private Map attributes = new HashMap();

    // hashtables for the various model artifact
    private Hashtable items = new Hashtable();
    /**
     * items maps each filed business item to its folder; folders maps each registered folder to
     * the list of its items. The add and remove methods below keep both tables in step. Being
     * Hashtables, neither table accepts null keys or values.
     */
    private Hashtable folders = new Hashtable();

    // Entity that stores extended attributes on the business model...
    private EntityInterface extendedAttributes;

    // data locale
    private Locale dataLocale;

    // static template used to get keyed relationships from information map.
    private final String KEY_INDEX_TEMPLATE = "<TEMPLATES><PhysicalTable>    <Columns/>    <Indexes/>    <UniqueKeys/>    <ForeignKeys/></PhysicalTable><Column>    <ForeignKeyAssociations/>    <Indexes/>    <Keys/>    <UniqueKeyAssociations/></Column><Index>    <Columns/></Index><ForeignKey>    <KeyAssociations/>    <PartnerUniqueKey/>    <KeyedColumns/></ForeignKey><UniqueKey>    <ForeignKeys/>    <KeyedColumns/></UniqueKey><KeyAssociation>    <ForeignKeyColumn/>    <OwningForeignKey/>    <UniqueKeyColumn/></KeyAssociation></TEMPLATES>";

    // xml tags for datalocale
    static final String ELEMENT_DATA_LOCALE = "DataLocale";
    static final String ELEMENT_EXTENDED_ATTR = "ExtendedAttribute";
    static final String ATTR_LOCALE_LANGUAGE = "language";
    static final String ATTR_LOCALE_COUNTRY = "country";
    static final String ATTR_LOCALE_VARIANT = "variant";

    public static final String ATTR_TIMESTAMP = "timestamp";
    public static final String ATTR_TIMEZONE_ID = "timezoneID";
    public static final String ATTR_ENTITY = "entity";
    public static final String ATTR_KEY = "key";
    public static final String ATTR_VALUE = "value";

    // System-specific line separator
    private static final String linesep = System.getProperty("line.separator");

    // == Constructors ==========================================================

    /**
     * The method to construct a new Information Map
     * 
     * @param iqmsi
     *            the intelligent query metadata service interface.
     * @param sci
     *            the session content interface.
     * @return newly created information map business object.
     */
    public static InformationMap newInformationMap(IntelligentQueryMetadataServiceInterface iqmsi,
            SessionContextInterface sci) {
        return new InformationMapImpl(iqmsi, sci);
    }

    /**
     * The method to construct a new Information Map, the locale of the
     * InformationMap may be specified.
     * 
     * @param iqmsi
     *            intelligent query metadata service interface
     * @param sci
     *            session context interface
     * @param locale
     * @return newly created information map business object.
     */
    public static InformationMap newInformationMap(IntelligentQueryMetadataServiceInterface iqmsi,
            SessionContextInterface sci, Locale locale) {
        return new InformationMapImpl(iqmsi, sci, locale);
    }

    /**
     * Constructs the InformationMap object with the default locale as data
     * locale. The root folder is also created on construction
     * 
     * @param iqmsi
     *            the metadata service used to communicate with the service
     *            implementation
     * @param sci
     *            the session context interface to create the session under
     */
    protected InformationMapImpl(IntelligentQueryMetadataServiceInterface iqmsi, SessionContextInterface sci) {
        // The default locale is read once here; later changes to the JVM default do not affect
        // this map.
        this(iqmsi, sci, Locale.getDefault());
    }

    /**
     * Constructs the InformationMap object with the given data locale. The
     * root folder is also created on construction
     * 
     * @param iqmsi
     *            the metadata service used to communicate with the service
     *            implementation
     * @param sci
     *            the session context interface to create the session under
     * @param locale
     *            the data locale; must not be null
     */
    protected InformationMapImpl(IntelligentQueryMetadataServiceInterface iqmsi, SessionContextInterface sci,
            Locale locale) {
        // The language requires super to come first, so the null-locale check runs only after base
        // construction.
        super(sci, iqmsi);

        if (locale == null) {
            String msg = IQMetadataResourceBundle.getStringResource("InformationMap.NullLocale.txt");
            throw new IllegalArgumentException(msg);
        }

        // After this, the root folder is created with a null parent and registered, so items can
        // be filed into it at once.
        dataLocale = locale;

        // no extended attributes yet
        extendedAttributes = null;

        // create the root map folder
        rootMapFolder = new MapFolderImpl(this, null);

        // add this to folders
        addMapFolder(rootMapFolder);
    }

    // == Methods ===============================================================

    public BriefInformationMap getBriefMap() throws MetadataException {
        return briefMap;
    }

    public void setBriefMap(BriefInformationMap map) {
        briefMap = map;
    }

    public BusinessModelReferenceInfo getReferenceInfo() {

        String id = this.getID();
        String absolutePath = null;

        // The path stays null when there is no brief map, no path, or a failed lookup. The
        // reference is still built from the ID alone.
        if (briefMap != null) {
            try {
                PathUrl pu = briefMap.getPathUrl();
                if (pu != null) {
                    absolutePath = pu.toString();
                }
            } catch (ServiceException e) {
                // intentionally left blank
            } catch (RemoteException e) {
                // intentionally left blank
            }
        }

        BusinessModelReferenceInfo bmri = new BusinessModelReferenceInfoImpl(this, id, absolutePath,
                "InformationService PathUrl");

        return bmri;
    }

    public MapFolder getRootMapFolder() throws MetadataException {
        return rootMapFolder;
    }

    public MapFolder getMapFolderContaining(BusinessItem item) throws MetadataException {
        // Returns null for an item that was never filed. A null item throws NullPointerException
        // because Hashtable rejects null keys.
        return (MapFolder) items.get(item);
    }

    public List getBusinessItemsNotInMapFolders() throws MetadataException {
        List unfiledItems = new ArrayList();

        // get folder items
        List folderItems = getObjects(false, BusinessItem.class);

        // look for the folder item in list of the map folders
        int size = folderItems.size();
        for (int i = 0; i < size; i++) {
            BusinessItem item = (BusinessItem) folderItems.get(i);
            // An item counts as unfiled when it is absent from the items table.
            if (items.containsKey(item) == false) {
                unfiledItems.add(item);
            }
        }

        return unfiledItems;
    }

    public void addKeyword(String keyword) {
        // Duplicates are allowed.
        keywords.add(keyword);
    }

    public List getKeywords() {
        // return copy
        return new ArrayList(keywords);
    }

    /**
     * The list is copied, so later changes to the caller's list have no effect. A null list throws
     * NullPointerException from the ArrayList constructor.
     */
    public void setKeywords(List keywords) {
        // clear out old list and get new one
        this.keywords = new ArrayList(keywords);
    }

    public void removeKeyword(String keyword) {
        // Removes only the first matching occurrence.
        keywords.remove(keyword);
    }

    public List getChangeHistory() throws MetadataException {
        return new ArrayList(changeHistory);
    }

    void setChangeHistory(List history) throws MetadataException {
        // We aren't going to check that each list item has the correct type
        // because this method is used internally and even if there is a
        // mismatch type before hitting the persistentor we would end up
        // throwing the metadata exception anyway. As such clients pulling
        // the list from getChangeHistory() are only going to get valid changeHistory items.
        changeHistory = new ArrayList(history);
    }

    public Map getAttributes() throws MetadataException {
        return new HashMap(attributes);
    }

    /**
     * A null map clears the attributes. The copy is shallow, so values are shared with the caller.
     */
    public void setAttributes(Map attributes) throws MetadataException {
        if (attributes != null) {
            this.attributes = new HashMap(attributes);
        } else {
            this.attributes = new HashMap();
        }
    }

    public void setLabel(String label) throws MetadataException {
        // parse through string to validate the contents
        if (label != null) {
            int size = label.length();
            // Any ISO control character (U+0000 to U+001F or U+007F to U+009F) is rejected. The
            // message gives a 1-based position; e.g. "ab\tc" reports 3. A null label skips the
            // scan and goes to the base class.
            for (int i = 0; i < size; i++) {
                char character = label.charAt(i);
                if (Character.isISOControl(character)) {
                    String msg = IQMetadataResourceBundle.getMessageString("InformationMapImpl.InvalidLabelChars.fmt.txt",
                            new String[] { Integer.toString(i + 1) });
                    throw new MetadataException(msg);
                }
            }
        }
        super.setLabel(label);
    }

    public Locale getDataLocale() {
        return dataLocale;
    }

    public void setExtendedAttributes(EntityInterface extendedAttrs) throws MetadataException {
        extendedAttributes = extendedAttrs;
    }

    public EntityInterface getExtendedAttributes() {
        return extendedAttributes;
    }

    /**
     * This method adds the MapFolderImpl to the InformationMapImpl inner tables
     * 
     * @param folder
     *            - mapfolderimpl to be added.
     */
    void addMapFolder(MapFolder folder) {
        folders.put(folder, new ArrayList());
    }

    /**
     * This method gets the items associated with a map folder.
     * 
     * @param folder
     *            - mapfolderimpl
     * @return list of items in a folder.
     */
    List getMapFolderItems(MapFolder folder) {
        return (List) folders.get(folder);
    }

    /**
     * This method adds a business item to a mapfolder
     * 
     * @param item
     *            - BusinessItemImpl
     * @param folder
     *            - the folder to add item to
     */
    void addBusinessItemToMapFolder(BusinessItem item, MapFolder folder) {

        // need to check if the folder already contains the item.
        // remove the item from the folder first. then add to new one.
        if (items.containsKey(item)) {
            // This keeps an item in at most one folder: the old folder's list loses the item
            // before it is mapped to the new folder.
            Object object = items.get(item);
            List itemFolder = (List) folders.get(object);
            itemFolder.remove(item);
        }

        // now add to new map folder
        items.put(item, folder);
        // The target folder must already be registered with addMapFolder. Otherwise the lookup
        // gives null and add throws NullPointerException, with items already pointing at the
        // folder.
        List mapFolderItems = (List) folders.get(folder);
        mapFolderItems.add(item);
    }

    /**
     * This method remove a folder from inner tables
     * 
     * @param folder
     *            - MapFolderImpl to be removed
     */
    void removeMapFolder(MapFolder folder) {
        if (folder != null) {
            // Only the folder's entry is dropped. Items mapped to this folder stay in items unless
            // removeAllBusinessItems ran first.
            folders.remove(folder);
        }
    }

    void removeBusinessItem(BusinessItem item, MapFolder folder) {
        if ((item != null) && (folder != null)) {
            // Does nothing when folder is null, which is what getMapFolderContaining returns for
            // an unfiled item.
            items.remove(item);
            List mapFolderItems = (List) folders.get(folder);
            mapFolderItems.remove(item);
        }
    }

    List removeAllBusinessItems(MapFolder folder) {
        List returnList = new ArrayList();
        if (folder != null) {
            // The folder must be registered; otherwise the list is null and iterator() throws
            // NullPointerException.
            List mapFolderItems = getMapFolderItems(folder);
            // Removing through the iterator empties the folder's own list in place, and the folder
            // stays registered. The returned items keep the folder's order.
            Iterator itr = mapFolderItems.iterator();
            while (itr.hasNext()) {
                BusinessItem item = (BusinessItem) itr.next();
                items.remove(item);
                returnList.add(item);
                itr.remove();
            }
        }

        return returnList;

    }

    // 
    // key relationship needs to be from information map level because key
    // relationship could be crossing more than one server.
    // 
    public KeyRelationships getKeyRelationships() throws MetadataException {

        RepositoryInterface ri = null;
        FilterComponent filter;
        // This default is sent only when no OMA object is found. Each OMA table overwrites it with
        // its metadata type, so the last table wins and one type covers the whole request.
        String type = "PHYSICALTABLE";

        // get list of data tables from the information map.
        List tables = getObjects(true, DataSourceTable.class);

        try {

            // create filter structure
            filter = new FilterComponent();
            filter.setAggregation(1);

            // iterate through list of data tables, creating filters
            for (Iterator i = tables.iterator(); i.hasNext();) {

                DataSourceTable dst = (DataSourceTable) i.next();
                Table table = dst.getTable();

                // check if table is OMA
                if (table instanceof OMATable) {

                    // get repository interface for alter metadata
                    if (ri == null) {
                        // Only one repository is used for the request: the first non-null one
                        // found. Tables from other repositories still add their Id components to
                        // the same filter.
                        ri = getRepositoryForTable(table);
                    }

                    // filter to get physical tables, get keys.
                    OMATable olt = (OMATable) table;
                    Root omaObject = (Root) olt.getOMAObject();
                    if (omaObject != null) {
                        type = omaObject.getCMetadataType();

                        // One Id component is added per table, so every table goes into the single
                        // repository call below.
                        FilterComponent ftmp = new FilterComponent("Id", 0, omaObject.getFQID());

                        filter.addComponent(ftmp);
                    } else {

                        // Unable to get corresponding OMA object.
                        String msg = IQMetadataResourceBundle.getMessageString(
                                "BusinessModelObjectImplObjectNotResolved.fmt.txt", new String[] { olt.getLabel() });

                        Logger.warn(msg, this.getClass());
                    }
                }
            }

            if (ri != null) {
                // The template lists, for each physical table, its columns, indexes, unique keys
                // and foreign keys with their associations. This request runs before any business
                // key is built below.
                OMRUtilities.reGetObjectsWithTemplate(ri, type, KEY_INDEX_TEMPLATE, 8192, filter);
            } else {

                // No repository was fetched. Need to log error message.
                String msg = IQMetadataResourceBundle.getStringResource("InformationMap.NullRepositoryType.txt");

                // With no repository nothing is fetched, but the method still builds keys below
                // and does not throw.
                Logger.warn(msg, this.getClass());
            }
        }

        catch (RemoteException e) {
            // Remote and service failures are logged, then wrapped in MetadataException before any
            // key is built.
            Logger.error(e.getLocalizedMessage(), this, e);
            throw new MetadataException(e, null);
        }

        catch (ServiceException e) {
            Logger.error(e.getLocalizedMessage(), this, e);
            throw new MetadataException(e, null);
        }

        // Now we have constructed all of the objects we will create the objects
        KeyRelationshipsImpl keyRelationship = new KeyRelationshipsImpl();

        // iterate through list of data tables each
        // get list of unique keys and list of foreign keys for each of the
        // tables.
        for (Iterator i = tables.iterator(); i.hasNext();) {

            // A table whose physical table is not an OMATable still gets an entry, with empty
            // unique and foreign key lists.
            DataSourceTable dst = (DataSourceTable) i.next();
            List uniqueKeys = createBusinessUniqueKeys(dst);
            List foreignKeys = createBusinessForeignKeys(dst);

            // create unique key and list of foreign keys, and add it to key
            // relationship object
            keyRelationship.addTableAndKeys(dst, uniqueKeys, foreignKeys);
        }

        // return the final object
        return (KeyRelationships) keyRelationship;

    }

    /**
     * Dependents reported by the base class are unfiled too. An item in no folder is skipped
     * because its folder lookup yields null.
     */
    public synchronized List removeBusinessItem(BusinessItem item) throws MetadataException {

        // call base class to auto remove any dependent items from the model
        List removedItems = super.removeBusinessItem(item);

        // remove item from the folder
        removeBusinessItem(item, getMapFolderContaining(item));

        // now turn around and remove all of the dependents from this side
        Iterator iter = removedItems.iterator();
        while (iter.hasNext()) {
            BusinessItem removedItem = (BusinessItem) iter.next();
            removeBusinessItem(removedItem, getMapFolderContaining(removedItem));
        }
        return removedItems;
    }

    /**
     * Create a new DataItem, based on the PhysicalResource provided. The item
     * is not automatically added ot the InformationMap -- clients must
     * explicitly add the item to the map if desired.
     * 
     * @return a new DataItem
     * @param physicalObject
     *            the PhysicalResource to base the new DataItem off of
     */
    public DataItem newDataItem(PhysicalResource physicalObject) throws MetadataException {
        // The read-only check runs before the item is created, so nothing is built for a read-only
        // map.
        readOnlyCheck();
        DataItemImpl item = new DataItemImpl(this);
        item.baseItemOnResource(physicalObject);
        return item;
    }

    /**
     * Create a list of data items that represent an entire data source. For
     * data source tables, create a data item for each column; for cubes,
     * measures and hierachies become items. The items are not automatically
     * added ot the InformationMap -- clients must explicitly add the items to
     * the map if desired.
     * 
     * @return list of data items based on the data source
     * @param source
     *            the DataSource to get data items from
     */
    public List newDataItems(DataSource source) throws MetadataException {
        readOnlyCheck();
        List list = new ArrayList();

        // if have a DataSourceTable, extract its columns into DataItem objects
        if (source instanceof DataSourceTable) {
            List columns = ((DataSourceTable) source).getColumns();
            Iterator iter = columns.iterator();
            while (iter.hasNext()) {
                Object element = iter.next();
                // Every element must be a Column. The new items are not added to the map.
                list.add(newDataItem((Column) element));
            }
        }

        // else have a DataSourceCube, so extract its measures
        // and hierarchies into DataItem objects
        else if (source instanceof DataSourceCube) {
            DataSourceCube cube = (DataSourceCube) source;

            List dimensions = cube.getDimensions();
            for (int i = 0; i < dimensions.size(); i++) {
                Dimension dim = (Dimension) (dimensions.get(i));

                // if have a measure dimension, extract the measures as items
                if (dim.getDimensionType() == 1) {
                    List measures = cube.getMeasures();
                    for (int j = 0; j < measures.size(); j++) {
                        list.add(newDataItem((Measure) (measures.get(j))));
                    }
                }

                // else have a dimension, extract the hierarchies as items
                else {
                    List hiers = dim.getHierarchies();
                    for (int j = 0; j < hiers.size(); j++) {
                        list.add(newDataItem((Hierarchy) (hiers.get(j))));
                    }
                }
            }
        }

        // else have a new type of DataSource that is currently
        // not understood, so return empty list
        return list;
    }

    /**
     * Create a DataSourceCube based on the given cube. If the supplied
     * arguments cannot be matched to objects with the cube repository,
     * MetadataException will be thrown.
     * 
     * @return a new DataSourceCube
     * @param repositoryName
     *            label of the Repository
     * @param serverLabel
     *            label of the SASOlapServer
     * @param schemaLabel
     *            label of the CubeSchema
     * @param cubeLabel
     *            label of the Cube
     */
    public DataSourceCube newDataSourceCube(String repositoryName, String serverLabel, String schemaLabel,
            String cubeLabel) throws MetadataException {
        // The read-only check runs before any server lookup, so nothing is fetched for a read-only
        // map.
        readOnlyCheck();
        DataSourceCube dataSource = null;
        SASOlapServer server = null;
        OlapSchema cubeSchema = null;
        Cube cube = null;

        List filter = new ArrayList();
        filter.add(SASOlapServer.class);

        // retrieve the list of SASOlapServers from the repository
        IntelligentQueryMetadataServiceInterface ims;
        // A new metadata service is obtained on every call, independent of the one given to the
        // constructor.
        ims = IntelligentQueryMetadataServiceFactory.newService();
        List list = ims.getSoftwareServers(this.getSession(), repositoryName, filter);

        // walk the list of servers and try to find an exact match with
        // the specified cube
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            SASOlapServer sosrv = (SASOlapServer) iter.next();
            // The first server with a matching label wins. The breaks end the search there, so a
            // later server with the same label is never tried, even if the first one lacks the
            // schema.
            if (sosrv.getLabel().equals(serverLabel)) {
                server = sosrv;
                // find the matching schema on this server
                List schemas = sosrv.getOlapSchemas();
                for (Iterator iterator = schemas.iterator(); iterator.hasNext();) {
                    OlapSchema schema = (OlapSchema) iterator.next();
                    if (schema.getLabel().equals(schemaLabel)) {
                        cubeSchema = schema;
                        // found the schema, now find the cube
                        List cubes = schema.getCubes();
                        for (Iterator it = cubes.iterator(); it.hasNext();) {
                            Cube acube = (Cube) it.next();
                            // Cubes are matched on getCubeName, not getLabel, and the requested
                            // name becomes the data source's label.
                            if (acube.getCubeName().equals(cubeLabel)) {
                                // have an exact match
                                cube = acube;
                                // create a data source object for this cube
                                dataSource = newDataSourceCube(server, cubeSchema, cube);
                                // set the supplied name of the cube as the
                                // label of the data source object
                                dataSource.setLabel(cubeLabel);
                                break;
                            }
                        }
                        break;
                    }
                }

                break;
            }
        }

        // check that we found an exact match for the server
        if (server == null) {
            // The checks run server, then schema, then cube, so the message names the first level
            // that failed. A null label matches nothing, because equals(null) is false.
            String msg = IQMetadataResourceBundle.getMessageString("InformationMapImpl.ServerNotFound.fmt.txt",
                    new String[] { serverLabel });
            throw new MetadataException(msg);
        }

        // check that we found an exact match for the Schema
        if (cubeSchema == null) {
            String msg = IQMetadataResourceBundle.getMessageString("InformationMapImpl.SchemaNotFound.fmt.txt",
                    new String[] { schemaLabel, serverLabel });
            throw new MetadataException(msg);
        }

        // check that we found an exact match for the Cube
        if (cube == null) {
            String msg = IQMetadataResourceBundle.getMessageString("InformationMapImpl.CubeNotFound.fmt.txt",
                    new String[] { cubeLabel, schemaLabel, serverLabel });
            throw new MetadataException(msg);
        }

        // return the DataSourceCube object
        return dataSource;
    }

    /**
     * Create a DataSourceTable based on the given table. If the supplied
     * arguments cannot be matched to objects with the table repository,
     * MetadataException will be thrown.
     * 
     * @return a new DataSourceTable
     * @param repositoryName
     *            label of the Repository
     * @param serverLabel
     *            label of the SASWorkspaceServer
     * @param libraryLabel
     *            label of the SASLibrary
     * @param tableLabel
     *            label of the Table
     */
    public DataSourceTable newDataSourceTable(String repositoryName, String serverLabel, String libraryLabel,
            String tableLabel) throws MetadataException {
        readOnlyCheck();
        DataSourceTable dataSource = null;
        SASWorkspaceServer server = null;
        SASLibrary library = null;
        Table table = null;

        List filter = new ArrayList();
        filter.add(SASWorkspaceServer.class);

        // retrieve the list of SASWorkspaceServers from the repository
        IntelligentQueryMetadataServiceInterface ims;
        ims = IntelligentQueryMetadataServiceFactory.newService();
        List list = ims.getSoftwareServers(this.getSession(), repositoryName, filter);

        // walk the list of servers and try to find an exact match with
        // the specified table
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            SASWorkspaceServer swsrv = (SASWorkspaceServer) iter.next();
            // Same rule as for cubes: the first workspace server with this label ends the search.
            if (swsrv.getLabel().equals(serverLabel)) {
                server = swsrv;
                // find the matching library on this server
                List libraries = swsrv.getSasLibraries();
                for (Iterator iterator = libraries.iterator(); iterator.hasNext();) {
                    SASLibrary lib = (SASLibrary) iterator.next();
                    if (lib.getLabel().equals(libraryLabel)) {
                        library = lib;
                        // found the library, now find the table
                        List tables = lib.getAccessibleTables();
                        for (Iterator it = tables.iterator(); it.hasNext();) {
                            Table atab = (Table) it.next();
                            // Tables are matched on getLabel among the library's accessible tables
                            // only.
                            if (atab.getLabel().equals(tableLabel)) {
                                // have an exact match
                                table = atab;
                                // create a data source object for this table
                                dataSource = newDataSourceTable(server, library, table);
                                // set the supplied name of the table as the
                                // label of the data source object
                                dataSource.setLabel(tableLabel);
                                break;
                            }
                        }
                        break;
                    }
                }

                break;
            }
        }

        // check that we found an exact match for the server
        if (server == null) {
            String msg = IQMetadataResourceBundle.getMessageString("InformationMapImpl.ServerNotFound.fmt.txt",
                    new String[] { serverLabel });
            throw new MetadataException(msg);
        }

        // check that we found an exact match for the Library
        if (library == null) {
            String msg = IQMetadataResourceBundle.getMessageString("InformationMapImpl.SchemaNotFound.fmt.txt",
                    new String[] { libraryLabel, serverLabel });
            throw new MetadataException(msg);
        }

        // check that we found an exact match for the Table
        if (table == null) {
            String msg = IQMetadataResourceBundle.getMessageString("InformationMapImpl.TableNotFound.fmt.txt",
                    new String[] { tableLabel, libraryLabel, serverLabel });
            throw new MetadataException(msg);
        }

        // return the DataSourceTable object
        return dataSource;
    }

    /**
     * Persists this <code>InformationMap</code> into the given folder.
     * 
     * <p>
     * A new change history entry will be added to the
     * <code>InformationMap</code>. This entry's timestamp will be of the time
     * of the save, and its time zone will be the default time zone of the
     * client computer. The change history entry will contain the user of the
     * session as the user name, and <code>changeSummary</code> as the
     * description. If the save fails, the previous change history is restored.
     * 
     * <p>
     * This method is synchronized, to prevent its execution from being
     * interleaved with more calls to save() on the same
     * <code>InformationMap</code>.
     * 
     * <p>
     * If the state of this <code>InformationMap</code> is such that it cannot
     * be persisted (as determined by isPersistable()) an exception will be
     * thrown.
     * 
     * <p>
     * Overwriting an existing map in the folder requires write metadata
     * permission on that map; creating a new one requires write metadata
     * permission on the folder.
     * 
     * @param container
     *            The <code>FolderInterface</code> to persist this model in.
     * 
     * @param changeSummary
     *            The human comment to set as the description of the change
     *            history event generated by this save.
     * 
     * @return A BriefInformationMap that identifies this persisted model in the
     *         metadata server.
     * 
     * @throws IllegalArgumentException
     *             if the passed-in <code>FolderInterface</code> is null.
     * @throws MetadataException
     *             if persisting the model fails.
     */
    public synchronized BriefInformationMap save(FolderInterface container, String changeSummary)
            throws MetadataException {

        if (container == null) {
            String msg = IQMetadataResourceBundle.getStringResource("InformationMapImpl.NullSaveToFolder.txt");
            throw new IllegalArgumentException(msg);
        }

        // Both this check and the null-folder check run before the snapshot, so these failures
        // leave the history unchanged.
        if (!isPersistable()) {
            String msg = IQMetadataResourceBundle.getStringResource("InformationMapImpl.NotPersistable.txt");
            throw new MetadataException(msg);
        }

        // The snapshot is taken before the new entry is appended. getChangeHistory returns a copy,
        // so the append below leaves the snapshot untouched and the catch blocks can restore it.
        List orig = getChangeHistory();
        try {

            BriefInformationMap oldBriefMap = null;

            // The existing map is looked up by this map's label. If found, it is passed to the
            // persistor and the update permission is checked; otherwise the folder's create
            // permission is checked.
            oldBriefMap = (BriefInformationMap) container.getItemByType(this.getLabel(), "BriefInformationMap");

            // If overwriting existing Information Map, check for metadata write
            // privs.
            if (oldBriefMap != null) {
                if (!oldBriefMap.isAuthorized("WriteMetadata")) {
                    String msg = IQMetadataResourceBundle
                            .getStringResource("InformationMapImpl.NotAuthorizedToUpdate.txt");

                    throw new MetadataException(msg);
                }
            }

            // else new object, check if has privilege to
            // write to this folder.
            else {
                if (!container.isAuthorized("WriteMetadata")) {
                    String msg = IQMetadataResourceBundle
                            .getStringResource("InformationMapImpl.NotAuthorizedToCreate.txt");
                    throw new MetadataException(msg);
                }
            }

            // create change history item
            ChangeHistoryItem newItem = new ChangeHistoryItem(new Date(), TimeZone.getDefault().getID());

            // get user name from session context interface and user context
            // interface
            String userName = this.getSession().getUserContext().getName();

            // set user name on change history item
            if (userName == null) {
                // A null user name or summary is stored as an empty string, so every entry carries
                // both values.
                userName = "";
            }
            newItem.setUserName(userName);

            // get user description
            if (changeSummary == null) {
                changeSummary = "";
            }
            newItem.setDescription(changeSummary);

            // add this item to change history
            changeHistory.add(newItem);

            // write business model to the metadata layer (repository and
            // information service)
            InformationMapPersistor persistor = InformationMapPersistor.newPersistor(container.getRepository());
            // briefMap is replaced only when write returns. On failure it keeps its previous
            // value, so save(String) still finds the old folder.
            briefMap = persistor.write(this, oldBriefMap, container, this.getSession());

            return briefMap;

        } catch (MetadataException me) {
            // Only these three exception types restore the history. An unchecked exception from
            // the persistor leaves the new entry in place.
            this.setChangeHistory(orig);
            throw me;
        } catch (ServiceException e) {
            this.setChangeHistory(orig);
            throw new MetadataException(e, null);
        } catch (RemoteException e) {
            this.setChangeHistory(orig);
            throw new MetadataException(e, null);
        }
    }

    /**
     * Persists this <code>InformationMap</code> into the folder it was
     * previously saved in.
     * <p>
     * <code>InformationMap</code> folder is determined internally
     * 
     * @throws MetadataException
     * 
     * @see #save(FolderInterface,String)
     */
    public synchronized BriefInformationMap save(String changeSummary) throws MetadataException {

        try {

            // the map must have been saved before to know its folder
            if (briefMap != null) {

                // The folder is taken from the brief map's parents. Zero parents or several, e.g.
                // a map linked into two folders, fail with the count in the message rather than
                // picking one.
                List list = briefMap.getParents();
                // exactly one parent folder is required
                if (list.size() == 1) {
                    // Delegating keeps the permission checks, the new history entry and the
                    // rollback in one place.
                    return this.save((FolderInterface) list.get(0), changeSummary);
                }
                else {
                    String msg = IQMetadataResourceBundle.getMessageString(
                            "InformationMapImpl.NotExactlyOneFolderContainingMap.fmt.txt",
                            new String[] { Integer.toString(list.size()) });
                    throw new MetadataException(msg);
                }
            }
            // else the map was never saved
            else {
                String msg = IQMetadataResourceBundle.getStringResource("InformationMapImpl.MapNotPreviouslySaved.txt");

                throw new MetadataException(msg);
            }
        } catch (ServiceException e) {
            throw new MetadataException(e, null);
        } catch (RemoteException e) {
            throw new MetadataException(e, null);
        }
    }

    /**
     * Child elements are written in this order: data locale, extended attributes, root folder,
     * change history, attributes. Read dispatches on tag names, so it does not rely on this order.
     * The version attribute is set last, on the map's own element.
     */
    public Element write(Element parent, BusinessModelResourceList rlist) throws MetadataException {
        Element elem = super.write(parent, rlist);

        // write out data locale
        writeLocale(elem);

        // write out extended attributes
        writeExtendedAttributes(elem);

        // write out map folder
        rootMapFolder.write(elem, rlist);

        // write out change history
        writeChangeHistory(elem);

        // write out information map attributes
        writeInformationMapAttributes(elem);

        // write the root node version
        IQObjectConvenience.setModelVersionAttr(elem, "ver", rlist.getModelVersion());

        return elem;
    }

    private void writeChangeHistory(Element elem) throws MetadataException {

        Element subElem = DOMUtilities.newSubelement(elem, "ChangeHistoryList");

        for (Iterator iterator = changeHistory.iterator(); iterator.hasNext();) {
            Object object = (Object) iterator.next();
            // Entries that are not ChangeHistoryItem objects are skipped silently.
            if (object instanceof ChangeHistoryItem) {
                ChangeHistoryItem item = (ChangeHistoryItem) object;
                Date date = item.getTimestamp();
                String timeZoneID = item.getTimeZoneID();
                String userName = item.getUserName();
                String description = item.getDescription();
                // The timestamp is written as epoch milliseconds, e.g. "0" for
                // 1970-01-01T00:00:00Z. readChangeHistory parses it back with Long.parseLong.
                Element changeElem = DOMUtilities.newSubelement(subElem, "ChangeHistoryItem");

                // write out attributes
                DOMUtilities.setAttr(changeElem, ATTR_TIMESTAMP, String.valueOf(date.getTime()));
                DOMUtilities.setAttr(changeElem, ATTR_TIMEZONE_ID, timeZoneID);
                DOMUtilities.setAttr(changeElem, "label", userName);
                DOMUtilities.setAttr(changeElem, "desc", description);
            }
        }
    }

    private void writeInformationMapAttributes(Element elem) throws MetadataException {

        Element subElem = DOMUtilities.newSubelement(elem, "InformationMapAttributeList");

        Iterator itr = attributes.keySet().iterator();

        while (itr.hasNext()) {

            // get key
            Object object = (Object) itr.next();
            // Only pairs with a String key and a String value are written; other pairs are dropped
            // without notice. isPersistable rejects such pairs before save goes ahead.
            if (object instanceof String) {
                String key = (String) object;

                // get key value
                Object value = attributes.get(key);
                if (value instanceof String) {
                    String svalue = (String) value;

                    // write out attributes
                    Element attrElem = DOMUtilities.newSubelement(subElem, "AttributeItem");
                    DOMUtilities.setAttr(attrElem, ATTR_KEY, key);
                    DOMUtilities.setAttr(attrElem, ATTR_VALUE, svalue);
                }
            }

        }
    }

    private void writeExtendedAttributes(Element element) {
        try {

            // if extended attrs is not null.
            if (extendedAttributes != null) {

                // The extended attributes are only written out if they hold
                // more than a lone "entityKey" attribute.
                boolean writeNeeded = false;
                AttributeDescriptorInterface[] attrDescs = extendedAttributes.getAttributeDescriptors();
                // Nothing is written for zero descriptors, or for a single descriptor named
                // entityKey in any letter case. Two or more descriptors are always written.
                if (attrDescs.length > 1) {
                    writeNeeded = true;
                } else if (attrDescs.length == 1) {
                    AttributeDescriptor attrDesc = (AttributeDescriptor) attrDescs[0];
                    if (!attrDesc.getName().equalsIgnoreCase("entityKey")) {
                        writeNeeded = true;
                    }
                }

                // if write needed write it.
                if (writeNeeded) {
                    Element attrElem = DOMUtilities.newSubelement(element, ELEMENT_EXTENDED_ATTR);
                    DOMUtilities.setEntityAttr(attrElem, ATTR_ENTITY, extendedAttributes);
                }
            }
        } catch (Exception e) {
            // Any failure here is logged and swallowed, so the rest of the map is still written,
            // without the extended attributes.
            String message = IQMetadataResourceBundle.getStringResource("ExtendedAttributes.ErrorWritingEntity.txt");
            Logger.error(message, this, e);
        }
    }

    private void writeLocale(Element elem) throws MetadataException {

        // After construction or readLocale this is never null. An empty country and variant are
        // written as empty strings.
        if (dataLocale != null) {

            Element subElem = DOMUtilities.newSubelement(elem, ELEMENT_DATA_LOCALE);

            DOMUtilities.setAttr(subElem, ATTR_LOCALE_LANGUAGE, dataLocale.getLanguage());
            DOMUtilities.setAttr(subElem, ATTR_LOCALE_COUNTRY, dataLocale.getCountry());
            DOMUtilities.setAttr(subElem, ATTR_LOCALE_VARIANT, dataLocale.getVariant());
        }

    }

    /**
     * Reading appends to the change history and adds to the attributes rather than replacing them.
     * Reading into a map that already holds data merges the two. Unknown child tags are ignored.
     */
    public void read(Element parent, Map klm, String doomedLabel) throws MetadataException {

        // read class
        super.read(parent, klm, new HashMap(), doomedLabel);

        // read map folder and items within the folders.
        List children = DOMUtilities.getSubelements(parent);
        for (int i = 0; i < children.size(); i++) {

            Element child = (Element) children.get(i);
            String tag = child.getTagName();

            if (tag.equals("MapFolder")) {
                rootMapFolder.read(child, klm);
            } else if (tag.equals("ChangeHistoryList")) {
                readChangeHistory(child);
            } else if (tag.equals("InformationMapAttributeList")) {
                readInformationMapAttributes(child);
            } else if (tag.equals(ELEMENT_DATA_LOCALE)) {
                readLocale(child);
            } else if (tag.equals(ELEMENT_EXTENDED_ATTR)) {
                readExtendedAttributes(child);
            }
        }
    }

    /*
     * Reads the information map, using the repository name of the brief map if
     * there is one.
     */
    public void read(Element parent, Map klm) throws MetadataException {

        String label = null;

        try {
            if (briefMap != null) {
                RepositoryInterface ri = briefMap.getRepository();
                if (ri != null) {
                    // The repository's IS name is passed on as the label argument. It stays null
                    // when there is no brief map or no repository.
                    label = ri.getISName();
                }
            }
        } catch (RemoteException e) {
            throw new MetadataException(e, null);
        }

        read(parent, klm, label);
    }

    private void readLocale(Element child) {
        if (child != null) {
            String language = DOMUtilities.getAttr(child, ATTR_LOCALE_LANGUAGE);
            String country = DOMUtilities.getAttr(child, ATTR_LOCALE_COUNTRY);
            String variant = DOMUtilities.getAttr(child, ATTR_LOCALE_VARIANT);

            // a missing country or variant becomes an empty string
            String ctry = "";
            String vari = "";

            if (country != null) {
                ctry = country;
            }

            if (variant != null) {
                vari = variant;
            }

            // Only country and variant are defaulted. A missing language makes the Locale
            // constructor throw NullPointerException.
            dataLocale = new Locale(language, ctry, vari);
        } else {
            dataLocale = Locale.getDefault();
        }

    }

    private void readChangeHistory(Element child) throws MetadataException {

        List children = DOMUtilities.getSubelements(child);
        for (int i = 0; i < children.size(); i++) {

            Element changeElem = (Element) children.get(i);
            String tag = changeElem.getTagName();

            // Only ChangeHistoryItem children are read. Each needs a numeric timestamp, or
            // Long.parseLong throws NumberFormatException, which is unchecked and not wrapped in
            // MetadataException.
            if (tag.equals("ChangeHistoryItem")) {

                // get attributes from the element
                String timestamp = DOMUtilities.getAttr(changeElem, ATTR_TIMESTAMP);
                String timeZoneID = DOMUtilities.getAttr(changeElem, ATTR_TIMEZONE_ID);
                String userName = DOMUtilities.getAttr(changeElem, "label");
                String description = DOMUtilities.getAttr(changeElem, "desc");

                // convert the timestamp to a long
                long longTimeStamp = Long.parseLong(timestamp);

                // create change history item
                ChangeHistoryItem historyChange = new ChangeHistoryItem(new Date(longTimeStamp), timeZoneID);

                // set user name and description
                historyChange.setUserName(userName);
                historyChange.setDescription(description);

                // add history item to history list.
                changeHistory.add(historyChange);
            }
        }
    }

    private void readInformationMapAttributes(Element child) throws MetadataException {

        List children = DOMUtilities.getSubelements(child);
        for (int i = 0; i < children.size(); i++) {

            Element attrElement = (Element) children.get(i);
            String tag = attrElement.getTagName();

            // A later item with the same key replaces an earlier one.
            if (tag.equals("AttributeItem")) {

                // get attributes from the element
                String key = DOMUtilities.getAttr(attrElement, ATTR_KEY);
                String value = DOMUtilities.getAttr(attrElement, ATTR_VALUE);

                // update attributes
                attributes.put(key, value);
            }
        }
    }

    private void readExtendedAttributes(Element child) {
        extendedAttributes = DOMUtilities.getEntityAttr(child, ATTR_ENTITY);
    }

    public boolean isPersistable() {

        Logger.debug(">> InformationMap isPersistable", this);
        // The base class checks run first; this class's checks run only if they pass.
        boolean okSoFar = super.isPersistable();

        if (!okSoFar) {
            return false;
        }

        try {
            // Keys come from a copy but values are read from the live map. Both key and value must
            // be Strings, so a null value fails the check.
            Iterator it = this.getAttributes().keySet().iterator();
            while (okSoFar && it.hasNext()) {

                Object key = it.next();
                Object value = attributes.get(key);
                if (!(key instanceof String)) {
                    okSoFar = false;
                }

                // only String values are allowed
                if (!(value != null && value instanceof String)) {
                    okSoFar = false;
                }
            }
        } catch (MetadataException e) {
            // A failure to copy the attributes counts as not persistable instead of propagating.
            okSoFar = false;
        }

        // Every keyword must be a String, since addKeyword's list can receive any object through
        // setKeywords.
        for (Iterator it = keywords.iterator(); okSoFar && it.hasNext();) {
            Object key = it.next();
            if (!(key instanceof String)) {
                okSoFar = false;
            }
        }

        // The folder check runs last, and only when every other check has passed.
        if (okSoFar) {
            okSoFar = rootMapFolder.isPersistable();
        }
        Logger.debug("<< InformationMap ", this);
        return okSoFar;
    }

    public String toString() {
        StringBuffer buff = new StringBuffer();

        // The output starts with a line separator.
        buff.append(linesep).append("InformationMap name: ").append(getLabel()).append(", desc: ")
                .append(getDescription());
        buff.append(linesep).append("InformationMap contents: ").append(rootMapFolder.toString());

        return buff.toString();
    }

    protected String getWriteElementName() {
        return "InformationMap";
    }

    private RepositoryInterface getRepositoryForTable(Table table) throws MetadataException, RemoteException {
        RepositoryInterface ri = null;

        BriefInformationMap localBriefMap = getBriefMap();
        // A brief map's repository is used even when it returns null. The OMA fallback runs only
        // when no brief map is set.
        if (localBriefMap != null) {

            ri = localBriefMap.getRepository();
        }

        // The data source had to be copied from a working map.
        // Try to get the repository interface from OMA object.
        else if (table != null && table instanceof OMATable) {
            PhysicalTable oma = (PhysicalTable) ((OMATable) table).getOMAObject();
            SessionContextInterface ssci = this.getSession();

            if (oma != null) {
                ri = OMRUtilities.getRepositoryFromObject(oma, ssci);
            }
        }

        return ri;
    }

    private List createBusinessUniqueKeys(DataSourceTable businessTable) throws MetadataException {

        // create list to hold business obejcts
        List uniqueKeys = IQObjectConvenience.newList();

        Table physicalTable = businessTable.getTable();
        if (physicalTable instanceof OMATable) {

            List physicalUniqueKeys = physicalTable.getKeys(UniqueKey.class);
            Iterator itr = physicalUniqueKeys.iterator();
            while (itr.hasNext()) {

                UniqueKey physicalUniqueKey = (UniqueKey) itr.next();
                com.ralnoro.iquery.metadata.business.UniqueKey uniqueKey = createBusinessUniqueKey(businessTable,
                        physicalUniqueKey);

                if (uniqueKey != null) {
                    uniqueKeys.add(uniqueKey);
                }
            }

        }

        return uniqueKeys;
    }

    private com.ralnoro.iquery.metadata.business.UniqueKey createBusinessUniqueKey(DataSourceTable businessTable,
            UniqueKey physicalUniqueKey) throws MetadataException {

        com.ralnoro.iquery.metadata.business.UniqueKey businessUniqueKey = null;
        List businessTables = this.getObjects(true, DataSourceTable.class);
        List businessForeignKeys = IQObjectConvenience.newList();
        List businessQualifiedColumns = null;
        List physicalQC = businessTable.getColumns();

        businessQualifiedColumns = getQualifiedColumnsForKey(physicalQC, physicalUniqueKey);
        // Returns null when this data source exposes none of the key's columns; callers must skip
        // a null result.
        if (businessQualifiedColumns.isEmpty()) {
            // No columns that match, so don't even bother...
            return businessUniqueKey;
        }

        List foreignKeys = physicalUniqueKey.getForeignKeys();
        Iterator itr = foreignKeys.iterator();
        while (itr.hasNext()) {
            ForeignKey foreignKey = (ForeignKey) itr.next();

            // Several data sources in the map can share the physical table that holds this foreign
            // key. Each such data source gets its own business foreign key.
            List dsTables = getKeyTables(businessTables, foreignKey);
            Iterator itr2 = dsTables.iterator();
            while (itr2.hasNext()) {
                DataSourceTable dsTable = (DataSourceTable) itr2.next();
                List dskc = IQObjectConvenience.newList();
                dskc = getQualifiedColumnsForKey(dsTable.getColumns(), foreignKey);

                if (dskc.isEmpty()) {
                    // must have at least one matching pair to be valid
                    continue;
                }

                List bfkc = getQualifiedColumnsForColumnPairs(foreignKey, businessQualifiedColumns, dskc);

                if (!bfkc.isEmpty()) {
                    ForeignKeyImpl businessForeignKey = new ForeignKeyImpl(foreignKey, dsTable, dskc, bfkc);
                    businessForeignKeys.add(businessForeignKey);
                }
            }
        }

        boolean isPrimary = false;
        if (physicalUniqueKey instanceof OMAPrimaryKey) {
            isPrimary = true;
        }

        // The unique key needs the finished foreign-key list, and each foreign key needs the
        // unique key. The foreign keys are therefore back-linked in the loop below, after
        // construction.
        businessUniqueKey = new UniqueKeyImpl(physicalUniqueKey, businessTable, businessQualifiedColumns,
                businessForeignKeys, isPrimary);

        for (Iterator iter = businessForeignKeys.iterator(); iter.hasNext();) {
            com.ralnoro.iquery.metadata.business.ForeignKey businessFK = (com.ralnoro.iquery.metadata.business.ForeignKey) iter
                    .next();

            businessFK.setUniqueKey(businessUniqueKey);
        }

        return businessUniqueKey;
    }

    private List getKeyTables(List tables, Key key) throws MetadataException {

        List dsTables = IQObjectConvenience.newList();
        Class clzz;

        // Any key that is not a ForeignKey is looked up among the tables' UniqueKey entries.
        if (key instanceof ForeignKey) {
            clzz = ForeignKey.class;
        } else {
            clzz = UniqueKey.class;
        }

        for (Iterator iterator = tables.iterator(); iterator.hasNext();) {
            DataSourceTable dst = (DataSourceTable) iterator.next();
            Table tab = dst.getTable();

            // Membership uses the list's contains, so the match follows the key type's equals.
            if (tab.getKeys(clzz).contains(key)) {
                dsTables.add(dst);
            }
        }

        return dsTables;
    }

    private List getQualifiedColumnsForColumnPairs(ForeignKey physicalForeignKey, List physicalColumnsUK,
            List physicalColumnsFK) throws MetadataException {

        List qualifiedColumns = IQObjectConvenience.newList();
        List physicalUK = IQObjectConvenience.newList();
        List physicalFK = IQObjectConvenience.newList();

        for (Iterator iterator = physicalColumnsUK.iterator(); iterator.hasNext();) {
            QualifiedColumn qCol = (QualifiedColumn) iterator.next();
            physicalUK.add(qCol.getColumn());
        }

        for (Iterator iterator = physicalColumnsFK.iterator(); iterator.hasNext();) {
            QualifiedColumn qCol = (QualifiedColumn) iterator.next();
            physicalFK.add(qCol.getColumn());
        }

        List pairs = physicalForeignKey.getColumnPairs();
        for (Iterator iter = pairs.iterator(); iter.hasNext();) {
            // Element 0 of each pair is the unique-key column and element 1 the foreign-key
            // column, and the result arrays keep that order. Pairs with either side null are
            // skipped, so the result can be empty even when both input lists are not.
            Column[] pair = (Column[]) iter.next();
            Column cUK = pair[0];
            Column cFK = pair[1];

            if ((cUK != null) && (cFK != null)) {
                // Unlike the identity match that built these lists, this lookup uses equals
                // through indexOf. A pair whose column is missing from its list is skipped.
                int idx1 = physicalUK.indexOf(cUK);
                int idx2 = physicalFK.indexOf(cFK);
                if ((idx1 < 0) || (idx2 < 0)) {
                    continue;
                }

                QualifiedColumn[] pair2 = new QualifiedColumn[2];
                pair2[0] = (QualifiedColumn) physicalColumnsUK.get(idx1);
                pair2[1] = (QualifiedColumn) physicalColumnsFK.get(idx2);
                qualifiedColumns.add(pair2);
            }
        }

        return qualifiedColumns;
    }

    private List getQualifiedColumnsForKey(List physicalColumns, Key physicalUniqueKey) throws MetadataException {
        List qualifiedColumns = IQObjectConvenience.newList();

        List columns = physicalUniqueKey.getColumns();
        for (Iterator iterator = columns.iterator(); iterator.hasNext();) {
            Column col = (Column) iterator.next();
            Iterator it2 = physicalColumns.iterator();
            while (it2.hasNext()) {
                QualifiedColumnImpl qCol = (QualifiedColumnImpl) it2.next();
                // Matches by identity, not equals: a qualified column counts only when it wraps
                // the very Column object the key lists. Key columns that the data source does not
                // expose are dropped. The result keeps the key's column order but may be shorter
                // than the key; e.g. a three-column key with one exposed column gives a
                // one-element list.
                if (qCol.getColumn() == col) {
                    qualifiedColumns.add(qCol);
                    break;
                }
            }
        }

        return qualifiedColumns;
    }

    private List createBusinessForeignKeys(DataSourceTable businessTable) throws MetadataException {

        // create list to hold business objects
        List foreignKeys = IQObjectConvenience.newList();

        // create list of business tables
        List businessTables = this.getObjects(true, DataSourceTable.class);

        Table physicalTable = businessTable.getTable();
        if (physicalTable instanceof OMATable) {

            List physicalForeignKeys = physicalTable.getKeys(ForeignKey.class);
            Iterator itr = physicalForeignKeys.iterator();
            while (itr.hasNext()) {

                ForeignKey foreignKey = (ForeignKey) itr.next();

                // A foreign key with no referenced unique key is skipped and produces no business
                // key.
                UniqueKey physicalUK = foreignKey.getUniqueKey();
                if (physicalUK != null) {
                    List dsTables = getKeyTables(businessTables, physicalUK);
                    Iterator itr2 = dsTables.iterator();
                    while (itr2.hasNext()) {
                        DataSourceTable dsTable = (DataSourceTable) itr2.next();
                        com.ralnoro.iquery.metadata.business.UniqueKey businessUniqueKey = null;
                        List businessQCUK = null;
                        List forQC = null;

                        // Each call builds a new unique key object. A foreign key found here is
                        // therefore linked to a different instance from the one
                        // createBusinessUniqueKeys returns for the same physical key.
                        businessUniqueKey = createBusinessUniqueKey(dsTable, physicalUK);
                        businessQCUK = getQualifiedColumnsForKey(dsTable.getColumns(), physicalUK);
                        forQC = getQualifiedColumnsForKey(businessTable.getColumns(), foreignKey);

                        // This is the same column test createBusinessUniqueKey applies before it
                        // returns null. When the test passes, businessUniqueKey is non-null, so
                        // setUniqueKey below never receives null.
                        if (businessQCUK.isEmpty() || forQC.isEmpty()) {
                            // no matching columns, skip this table
                            continue;
                        }

                        List bfkc = getQualifiedColumnsForColumnPairs(foreignKey, businessQCUK, forQC);
                        if (!bfkc.isEmpty()) {
                            com.ralnoro.iquery.metadata.business.ForeignKey businessFK = new ForeignKeyImpl(foreignKey,
                                    businessTable, forQC, bfkc);
                            businessFK.setUniqueKey(businessUniqueKey);
                            foreignKeys.add(businessFK);
                        }
                    }
                }
            }
        }

        return foreignKeys;
    }

}
