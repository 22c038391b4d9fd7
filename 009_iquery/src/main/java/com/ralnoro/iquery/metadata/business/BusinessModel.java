package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import javax.annotation.Nonnull;
import java.util.Properties;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.physical.AccessPathToOlapData;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.OlapServer;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * The definition portion of a SAS Business Model.  Provides access to business layer data
 * definitions.  This is effectively an in-memory representation of a business.xml file.
 * <p>
 * BusinessModel and the interfaces of the objects which it references are
 * not intended to be instantiable without a metadata service.  Instead,
 * they are instantiated by using a method on IntelligentQueryMetadataServiceInterface
 * which provides an unresolved implementation (which performs no trips to metadata
 * repositories or metadata services), and then 
 * {@link BusinessModelResource#resolve(IQSessionInterface)}
 * is immediately invoked on it.  (That is, instances of these classes that are
 * returned to a client application are <i>almost certainly resolved</i>.
 * (See {@link BusinessModelResource#isUnresolved()}).
 * </p>
 */
public interface BusinessModel
    extends BusinessModelResource, BusinessModelResourceReferencer
{
    /**
     * Listeners match these event names by string value, so changing the text of any of them stops
     * existing listeners from recognizing the event. setLabel releases this one with a null
     * subject.
     */
    public static final String EVENT_LABEL_CHANGED = "label changed";
    
    /**
     * setDescription releases this as a PropertyChangeEvent to listeners registered through
     * ExtendedAttributes.
     */
    public static final String EVENT_DESCRIPTION_CHANGED =  "description changed";

    /**
     * Names the change of the model's DataSource list. The value is matched as text, like the
     * other event names.
     */
    public static final String EVENT_DATA_SOURCES_CHANGED = "data sources changed";

    /**
     * Names the change of the model's business rule list.
     */
    public static final String EVENT_BUSINESS_RULES_CHANGED = "business rules changed";

    /**
     * Names the change of the model's business item list.
     */
    public static final String EVENT_BUSINESS_ITEMS_CHANGED = "business items changed";

    /**
     * The text is "ID changed" in upper case. BusinessModelObject.EVENT_ID_CHANGED is "id
     * changed", so an equals test for one never matches the other.
     */
    public static final String EVENT_ID_CHANGED = "ID changed";

    /**
     * Names the addition of a child model. It pairs with EVENT_CHILD_REMOVED below.
     */
    public static final String EVENT_CHILD_ADDED = "child business model added";
    
    /**
     * Names the removal of a child model, as done by removeChild.
     */
    public static final String EVENT_CHILD_REMOVED = "child business model removed";

    /**
     * Joins per-model parts of an ID, as in the base+"."+suffix form that generateIntraModelID
     * describes. The same character is listed in INVALID_ID_CHARS, so an ID free of those
     * characters cannot contain the delimiter. A joined ID therefore has exactly one split point
     * per model level.
     */
    public static final String INTERMODEL_ID_DELIMITER = ".";

    /**
     * Characters an ID may not contain. There are twelve entries; '\\' is the single backslash
     * character. '.' is included because it is INTERMODEL_ID_DELIMITER.
     */
    public final static char[] INVALID_ID_CHARS = {'.', '<', '>', '[', ']', '{', '}', '\\', '/', '^', '@', '~'};

    /**
     * Option that can be ORed with other options in {@link #getObjects(int, Class)}
     * to cause that method to include objects in base models.
     * <p>
     * Objects in intermediate models may have IDs longer than objects in further descendents.
     * If so, the longer IDs are returned unless only top level (or one level) objects are being
     * requested.
     * </p>
     */
    public final static int GETOBJECTS_INCLUDE_BASE_MODELS = 1;

    /**
     * Option that can be ORed with other GETOBJECTS options to cause
     * objects marked as hidden to be included.  Used by internal logic
     * of this package to control "pruning" files for writing, complexity
     * metrics of displayed models, etc.
     */
    public final static int GETOBJECTS_INCLUDE_HIDDEN = 2;

    /**
     * Default criteria for {@link #getObjects(int, Class)}, which is zero.
     */
    public final static int GETOBJECTS_DEFAULT_SEARCH_CRITERIA = 0;

    /**
     * SEARCH_NONRECURSIVELY is 0, so ORing it into the search criteria changes nothing. It stands
     * for the absence of the two bits below.
     */
    public static final int SEARCH_NONRECURSIVELY = 0;
    /**
     * Bit value 1, which lets the search descend into subfilters.
     */
    public static final int SEARCH_THRU_SUBFILTERS = 1;
    /**
     * Bit value 2, which lets the search descend into subdata items. It can be combined with the
     * bit above: 1 | 2 = 3.
     */
    public static final int SEARCH_THRU_SUBDATAITEMS = 2;
    /**
     * 0xffff is 65535, which sets the low sixteen bits. It therefore includes
     * SEARCH_THRU_SUBFILTERS and SEARCH_THRU_SUBDATAITEMS and any further bit below 0x10000.
     */
    public static final int SEARCH_THRU_ALL = 0xffff;

    /**
     * Get the label of the model.
     */
    public String getLabel();

    /**
     * Set the label of the model, so long as the current model is either persistent or is a
     * top model (i.e., has a null model base) and therefore can be written as a new
     * metadata object to the metadata installation.
     * <p>
     * The client application must call BusinessModelManipulator.doSimpleCheckin 
     * to save the changed label metadata.
     * </p>
     * <p>
     * Event notification: This method causes BusinessModel.EVENT_LABEL_CHANGED
     * to be released with a null subject.
     * <p/>
     * 
     * @param label The new label.
     * @see MetadataInterface#setLabel(String)
     * @exception MetadataException if this or one of its subsidiaries cannot be persisted,
     * or if the new label is not valid -- i.e., not unique at this level, has special
     * characters, etc.
     */
    public void setLabel(String label) throws MetadataException;

    /**
     * Returns true if the candidate label for a business model is syntactically valid and unique
     * in the current level of containment.
     * <p>
     * NOTE: Because of the way labels in business models are implemented, we are able to
     * generate the same label in different locations in a business model, leaving the responsibility
     * to the user of resolving the ambiguities.  Therefore business model labels are almost
     * always OK in terms of their global validity.  The local validity must be checked only occasionally:
     * if all the business objects in a business model are on the "same level" (e.g., ordinary column
     * data items), where they might still easily lead to ambiguity.
     * </p>
     */
    public boolean isValidLabel(String label);

    /**
     * Get the description of the model.
     */
    public String getDescription();

    /**
     * Set the model description to a new string.
     * <p>
     * Event notification: This method causes BusinessModel.EVENT_DESCRIPTION_CHANGED to be released with a 
     * {@link PropertyChangeEvent} to all listeners registered with {@link ExtendedAttributes#addPropertyChangeListener(java.beans.PropertyChangeListener)}
     * </p>
     * @param description The new description.
     */
    public void setDescription(String description);

    /**
     * Returns the base model, or null if this is a top-level model.
     */
    public BusinessModel getBaseModel();

    /**
     * Get the next higher model in the containment hierarchy, or null if this is a top model.  This
     * is <b>not</b> the same as &quot;base&quot;.
     * 
     * @see #getBaseModel()
     */
    public BusinessModel getParentBusinessModel();

    /**
     * Returns a (not a live list) the immediate models contained in this (i.e. are one level down) that
     * have this as their base.  The order is undefined.
     */
    public List getChildren();

    /**
     * Returns a (not a live list) the models contained in this model (at any lower level) that
     * have this as their base.  The order is undefined.
     */
    public List getDescendents();

    /**
     * Remove the given model from this model's list of children.
     * 
     *
     * @param childModel a business model that is one level below this model, and whose base is this model, 
     * or is null.  If the base of the child is already this model, then it will be set to null at its initiative.
     */
    public void removeChild(BusinessModel childModel);
    
    /**
     * Get the resources of a given type that this model depends on (i.e. uses in its definition).
     * 
     * For example, if resourceClass is JFSTableDef.class, this will return all JFSTables which
     * are used explicitly by Columns in the model's DataSources.  
     * 
     * <p>
     * Resources that are required by the model but do not explicitly
     * materialize as Java objects are included.  Architecturally, this is
     * accomplished by including "readme" resources that are implied.
     * </p>
     * 
     * <p>Issues of returning duplicates of shared resources, or of returning a resource
     * with low importance in an assoication at the same time a resource with very high importance
     * (perhaps, a dimension relationship).  The relative importance of the appearance
     * of the resource, its importance, or both, should not be used to order the resources,
     * but only to filter them (if the importance threshold is higher than that required, 
     * the resource is added to the result).  We may return such duplicates if the
     * implementation of BusinessRule or BusinessItem that are used by this model 
     * return them redundantly and if we don't want to do de-duping.
     * <p/>
     */
    public <T> List<T> getResources(Class<T> type);

    
    /**
     * Get a simple 'science project' datastructure that describes to a caller,
     * without using a lot of resources or running through the whole business model each time,
     * what are basically the facts about the "referencing requirements" of the business
     * model.
     * <p>
     * The purpose of this method is to provide to the user a way to, say, enable
     * or disable GUI elements in such a way as to discourage the creation of
     * references to resources that are not properly addressed by one or more DataSources.
     * </p>
     */
    public BusinessModelReferenceInfo getReferenceInfo();
    
    /**
     * Returns true if this model cannot be updated by calling setters, or by novel creation and
     * addition of sub-objects.
     * <p>
     * A top-level model is in the read-only state when it is being rendered.  This is done by calling
     * this.setReadOnly().
     * </p>
     */
    public boolean isReadOnly();
    
    /**
     * To be called only on a top-level (i.e., isContainedInBusinessModel()==false).
     * This must not be called unless a clone of the model will immediately be done,
     * since setReadOnly cannot be undone.
     */
    public void setReadOnly();

    /**
     * @return true if checkin of the business model is possible (which does not necessarily mean
     * that it is authorized).
     */
    public boolean isPersistable();
    
    /**
     * @exception ImpossibleException if the object has already been persisted (i.e., isPersistable()==true)
     */
    public List getReasonsNotPersistable();

    /**
     * Get the Locale to be used for all the translatable strings in this model.
     */
    public Locale getDataLocale();

    /**
     * Create a "non physical" DataSource of type "Table", which will be located in a given host and schema.
     * 
     * <p>
     * See the newDataSource methods in {@link DataSourceTable} and {@link DataSourceRelationalQuery} for more details, 
     * including assertions it makes about if it is not resolved, what unresolved resources it refers to.
     * </p>
     */

    public DataSourceTable newDataSourceTable(RelationalServer server, RelationalSchema schema, Table table)
        throws MetadataException;

    /**
     * Create a DataSource of type "Table", which corresponds to a &quot;CurrentImpliedServer&quot;
     * table container for the provider of the TableDef.
     * <p>
     * A DBMS driver must exist for the provider of the TableDef supplied
     * as input to this method, or a non-null return code cannot be received.
     * </p>
     * <p>
     * See the newDataSourceTable method for TableDefs wherein the location of the TableDef is specified
     * by means of MetadataStorageDefs and ServerDescriptions, rather than <code>RelationalServer</code>,
     * <code>RelationalSchema</code>, and <code>Table</code>,
     * for more details, including assertions it makes about if it is not resolved, what unresolved resources it refers to.
     * </p>
     */
    public DataSourceTable newDataSourceTable(AccessPath implied, Table impliedOwner)
        throws MetadataException;

    
    /**
     * Create a DataSource of type "RelationalQuery", which defines a virtual table
     * on the basis of a query.
     *  <ul>
     *  <i>Note:</i> This is <b>not</b> a DataSource of type "Query", which
     *  is not implemented (except to define it for dereferencing some of our test files),
     *  and which probably cannot be defined until the business metadata as a whole is
     *  more thoroughly (i.e., non rudimentarily) implemented.
     *  </ul>
     */
    public DataSourceRelationalQuery newDataSourceRelationalQuery(BusinessQuery query) throws MetadataException;

    
    /**
     * Create a "non physical" DataSource of type "Cube", which will be located in a given host and schema.
     * 
     * <p>
     * See the newDataSource methods in {@link DataSourceCube} and {@link DataSourceRelationalQuery} for more details, 
     * including assertions it makes about if it is not resolved, what unresolved resources it refers to.
     * </p>
     */

    public DataSourceCube newDataSourceCube(OlapServer server, OlapSchema schema, Cube cube)
        throws MetadataException;

    /**
     * Create a DataSource of type "Cube", which corresponds to a &quot;CurrentImpliedServer&quot;
     * table container for the provider of the cube.
     * <p>
     * A cube DBMS driver must exist for the provider of the cube supplied
     * as input to this method, or a non-null return code cannot be received.
     * </p>
     * <p>
     * See the newDataSourceCube method for cubes wherein the location of the cube is specified
     * by means of MetadataStorageDefs and ServerDescriptions, rather than <code>OlapServer</code>,
     * <code>OlapSchema</code>, and <code>Cube</code>,
     * for more details, including assertions it makes about if it is not resolved, what unresolved resources it refers to.
     * </p>
     */
    public DataSourceCube newDataSourceCube(AccessPathToOlapData implied, Cube impliedOwner)
        throws MetadataException;

    /**
     * Returns true if the server and schema parts of the DataSource can be referenced, and at least one resource can be referenced.
     * We don't guarantee at this point whether a business-tier service can access the resources by using the
     * MetadataStorageDefs that exist in their access paths or not.
     * 
     * @param source
     * @return 
     */
    public boolean isDataSourceCompatible(DataSource source);

    /**
     * Adds a DataSource to the model, if it doesn't already exist.
     * <p>
     * Note that the DataSource must be resolved when added.  Otherwise it does not participate.
     * </p> 
     * <p>
     * See {@link #newDataSourceTable(AccessPath, Table)} for notes on whether
     * a DataSource is resolved.</p>
     *
     * @param source
     * 
     * @throws MetadataException if the DataSource is not a table based DataSource.
     */
    public void addDataSource(DataSource source) throws MetadataException;

    /**
     * Adds a DataSource to the model, before the specified index.
     * <p>
     * Note that the DataSource must be resolved when added.  Otherwise it does not participate.
     * </p> 
     * <p>
     * See {@link #newDataSourceTable(AccessPath, Table)} for notes on whether
     * a DataSource is resolved.</p>
     *
     * @param index the index into the DataSources.
     * @param source
     * 
     * @throws MetadataException if the DataSource is not a table based DataSource.
     */
    public void addDataSource(int index, DataSource source) throws MetadataException;

    /**
     * Removes a DataSource based on identity. If it is used by other objects, an
     * IllegalArgumentException is thrown.
     * 
     * @return The list of objects which refer to this DataSource.
     * 
     */
    public List removeDataSource(DataSource source) throws MetadataException;

    /**
     * Gets the server properties to use as the context for queries.
     */
    public ServerProperties getServerProperties() throws MetadataException;

    /**
     * Gets the Collection of StoredProcessDefs which can be used after the system has
     * been initialized. Note that these are dynamic objects which "dissapear" if
     * the system goes away; i.e. they are "invalid" if the same system does not exist
     * again. If the system does not support stored processes, then you get back the 
     * empty list.
     * 
     * @return The collection of stored processes. If not available, you get back the empty list.
     */
    public List getAvailableStoredProcesses() throws MetadataException;

    /**
     * Gets the structure of the filters of the business model, either relational or
     * multidimensional, or both.
     * 
     * @return The structure of the data.
     */
    public StructureOfData getStructure();

    /**
     * Creates a join between two tables that is valid within the model.
     * The join is owned by this model. To correspond to metadata constraints,
     * the join takes a very specific form, which should be clear to a user when
     * defining the join.  At creation time, the join has a unique identity
     * that has not been used previously in this metadata.
     * <br/>
     * The joins are not validated by the business model. The client application
     * must ensure that validity is independently maintained.
     * <p>
     * A join is always returned in an unresolved state.   See {@link BusinessModelResource} for
     * discussion of resolution.  Once a join is completely defined, its resolve()
     * method can be invoked at no significant cost.
     * </p>
     */
    public Join newJoin() throws MetadataException;

    /**
     * Attach a new governing to the model if it is possible. A governing
     * is still partially defined when it is returned. The partially defined
     * object is still valid, so that when it is clear what governing means
     * in the context of the results, you can decorate the partially defined object.
     * 
     * <p>
     * The governings are not validated by the business model. The client application
     * must ensure that validity is independently maintained.
     * <p/>
     * 
     */
    public Governing newGoverning() throws MetadataException;


    /**
     * Adds a RunStoredProcess to the model. A RunStoredProcess is
     * not completely defined when it is created. The newly created object is still valid.
     * 
     * <p>
     * The RunStoredProcess are not validated by the business model. The client application
     * must ensure that validity is independently maintained.
     * <p/>
     * 
     */
    public RunStoredProcess newRunStoredProcess() throws MetadataException;


    /**
     * Adds a DrillThroughToDetail to the model. A DrillThroughToDetail is
     * not completely defined when it is created. The newly created object is still valid.
     * 
     * <p>
     * The DrillThroughToDetail are not validated by the business model. The client application
     * must ensure that validity is independently maintained.
     * <p/>
     * 
     */
    public DrillThroughToDetail newDrillThroughToDetail() throws MetadataException;


    /**
     * Adds a BusinessRule to the model.
     * 
     * <p>
     * The BusinessRule is not validated by the business model. The client application
     * must ensure that validity is independently maintained.
     * <p/>
     */
    public void addBusinessRule(BusinessRule rule) throws MetadataException;

    /**
     * Adds a BusinessRule to the model.
     * 
     * <p>
     * The BusinessRule is not validated by the business model. The client application
     * must ensure that validity is independently maintained.
     * <p/>
     */
    public void addBusinessRule(int index, BusinessRule rule) throws MetadataException;

    
    /**
     * Remove the business rule from the business model.
     * <p>
     * This method is a passthrough to a copy-on-write method on the BusinessRules container.
     * </p>
     */
    public List<BusinessRule> removeBusinessRule(BusinessRule businessRule) throws MetadataException;
    
    /**
     * Creates a new DataItem. This will be used to create
     * a new table on the fly. If it is ever validated,
     * the DataItem must be referred to and thus tied to a base object.
     * <p>
     * A DataItem that is not associated with a base object can return true the first
     * time for all its isOKmethods, but is typically not protected against checkin
     * till it is associated with a base object.
     * <p/>
     * 
     */
    public RootDataItem newDataItem() throws MetadataException;

    /**
     * Creates a new DataItemReference to attach to a dataItem
     * within the model. The new DataItemReference is not valid
     * yet until the base item has been added into the BusinessItems
     * of the model.
     */
    public DataItemReference newDataItemReference(DataItem dataItem) throws MetadataException;

    /**
     * Creates a new &quot;empty&quot; filter item. The empty filter
     * returns isPersistable()==false only in its reasons.
     */
    public FilterItem newFilterItem() throws MetadataException;

    /**
     * @return a new containment filter, which is &quot;empty&quot; (i.e., does not yet
     * have any referents), since it is unpersistbale for that reason alone.
     */
    public CompoundFilter newCompoundFilter() throws MetadataException;

    /**
     * @return a new prompt to replace filtering items with.
     */
    public Prompt newPrompt() throws MetadataException;

    /**
     * Adds a business item to the business model.
     * <p>
     * The BusinessItem is not validated by the business model. The client
     * application must ensure that validity is independently maintained.
     * <p/>
     * 
     */
    public void addBusinessItem(BusinessItem item) throws MetadataException;

    /**
     * Adds a business item to the business model, at the indicated location.
     * <p>
     * The BusinessItem is not validated by the business model. The client
     * application must ensure that validity is independently maintained.
     * <p/>
     * 
     */
    public void addBusinessItem(int index, BusinessItem item) throws MetadataException;

    
    /**
     * Remove the business item from the business model.
     * <p>
     * This method is a passthrough to a copy-on-write method on the BusinessItems container.
     * </p>
     */
    public List removeBusinessItem(BusinessItem item) throws MetadataException;
    

    /**
     * Returns true if given item exists as a reference in the BusinessItems. Note
     * that the comparison is based on <b>identity</b>, not equality. As a result, these
     * methods may not find what you wanted since different instances which can
     * indirectly represent the same object are distinct.
     * <p>
     * This is a convenient shorthand for
     * <code>getBusinessItems(true).contains(item)</code>.
     * </p>
     * 
     */
    public boolean contains(BusinessModelObject item);

    /**
     * Returns true if given item exists as a reference supplied in the BusinessItems
     * container. Note that the comparison is based on <b>identity</b>, not equality.
     * As a result, these methods may not find what you wanted, since different
     * instances which can be used to represent the same object are not considered equal.
     * 
     * 
     * @param recursive if true, the contents of non-filter reference items are enumerated.
     * @param item The unique item to determine if it is contained.
     */
    public boolean contains(boolean recursive, BusinessModelObject item);

    
    /** 
     * A basic method for computing a set of objects that depend on a given set of objects -- e.g.,
     * "if I move T to a different DataSource, who's affected?"
     * <p>
     * Search is non-recursive.
     * An IllegalArgumentException is thrown if an object in the supplied set of relevants is in a superior model and not
     * supplied in the supplied &quot;visibleOutsideModel&quot; set, or it is not truly persistent.
     * </p>
     * @param relevant A business object valid for the category
     * @param goalClass the goal class
     * @return the set of needed BusinessItems
     */
    public <T extends BusinessModelObject> List<T> getObjectsBasedOn(BusinessModelObject baseObject, Class<T> type)
        throws MetadataException;

    /**
     * This is a method for computing a set of business objects that belong to the "goal set"
     * for a "persistent relevant set."  That is, those are the business objects 
     * that need to be checked in as a consequasnce of checking in compatible
     * physical objects.
     * 
     * <p>
     * An IllegalArgumentException is thrown if an object in the supplied set of relevants is in a superior model and not
     * supplied in the supplied &quot;visibleOutsideModel&quot; set, or it is not truly persistent(i.e., in a physical
     * container resolvable from the context of this model)
     * </p>
     * @param relevant A persistent physical object valid for the category
     * @param goalClass the goal class
     * @return the set of needed BusinessItems
     */
    public <T extends BusinessModelObject> List<T> getObjectsBasedOn(PhysicalResource baseResource, Class<T> type)
        throws MetadataException;

    /**
     * @return The identifier which is used to identify this model within a particular metadata
     * locale.  This is the &quot;ownID&quot; value discussed in {@link MetadataInterface}.
     */
    public String getID();

    /**
     * Set the metadata identifier which is used to identify this model within a particular 
     * metadata container.  <b>Warning:</b> The identifier is initially set up properly when
     * first created, and is rarely changed thereafter.  The model should only be
     * persisted once the ID is set properly.  It will not be able to be used as a base for
     * other models if the ID is not set properly.
     */
    public void setID(String id) throws MetadataException;

    /**
     * @return The ID if the most base model, or null if this is a top-level (or unattached) model.
     */
    public List getBaseModelIDs();

    /**
     * Search through the DataSources for one having the indicated ID.  Returning the null
     * value is almost never appropriate, since almost any client who exhibits a DataSource ID
     * expects it to be resolvable at the context at which it is consulted.
     *
     * @return The named object or null.
     */
    public DataSource getDataSourceByID(String id) throws MetadataException;

    /**
     * Search through the business rules for one having the indicated ID.  Since
     * such an object is referenced within the definition of another referencer, it is
     * rare to return null.
     *
     * @return The named object or null.
     */
    public BusinessRule getBusinessRuleByID(String id) throws MetadataException;

    /**
     * Search through the business items for one having the indicated ID.  Since
     * such an object is referenced within the definition of another referencer, it is
     * rare to return null.
     *
     * @return The named object or null.
     */
    public BusinessItem getBusinessItemByID(String id) throws MetadataException;

    /**
        * Sees if any business model object has a given ID, <i>typically</i>
        * returning true when a client wants to select a new intra-model ID that is not in use.
        * <p>
        * Sub-models that derive from this model don't have to be consulted, since, if they have an ID
        * that overlaps, the model which is closest to the top of the containment hierarchy &quot;wins&quot;.
        * </p>
        * @returns true if the indicated id is pronounced in use in the current model.
        */
    public boolean isIntraModelIDInUse(String id);

    /**
        * See if IDs are allowed to take a certain String value.
        */
    public boolean isLegalID(String s);

    /**
        * In order to make an ID that is unique across the model hiearchy, return
        * one of the form base+"."+suffix which is not used in the current model hierarchy.
        */
    public String generateIntraModelID(String suffix);

    /**
     * Returns an identity list of the objects of
     * the given class held by the business model.
     * 
     * @param searchCriteria Bit flag criteria, ORed together, of the GETOBJECTS_* values,
     * plus the SEARCH_* values (where relevant).
     * @param clazz The desired class, which is checked invoking isAssignableFrom.
     */
    public <T> List<T> getObjects(int flags, Class<T> type);

    /**
     * @param recursive Typically set to true, since one typically wants to see all objects in the context of
     * a given constraining or implied model, including the base model.
     * <p>
     * If recursive is false, includes all suboject in this model the serve as keys
     * (e.g., subdataItems and subfilterItems that were added into the context
     * of this model) but no keys from any subobject higher up in the specialization hierarchy.
     * </p>
     * @param clazz The desired class, which is checked invoking isAssignableFrom.
     */
    public <T> List<T> getObjects(boolean recursive, Class<T> clazz);

    /**
     * @return a collection of all the objects in a the model that have invalid
     *  intramodel IDs.
     */
    public <T extends BusinessModelObject> List<T> getObjectsWithInvalidIDs(Class<T> type);

    /**
     * @return A list of any unresolved resources used to define the model
     * (RuntimeExceptions are <b>not</b> thrown if any such resources are
     * returned).
     */
    public List getUnresolvedResources();

    /**
     * Find uses of any equal resource in this model, and replace it with the supplied resource.
     * <p>Does not require that either resource be resolved.</p>
     * 
     * <p>See
     *  {@link BusinessModelResourceReferencer#replaceResource(BusinessModelResource, BusinessModelResource, BusinessModel) 
     * BusinessModelResourceReferencer.replaceResource()} for further details.
     * 
     */
    public void replaceResource(BusinessModelResource oldVal, BusinessModelResource newVal) throws MetadataException;

    /**
     * Find uses of any equal resource in this model, and replace it with the supplied resource.
     * <p>Does not require that either resource be resolved.</p>
     * 
     * <p>This is based on BusinessModelResourceReferencer.replaceResource()</p>
     * 
     * @param shouldNotifyListeners controls whether the notification of listeners for either the impacted
     * object or for the "root object" (i.e., the BusinessModel) is done.  This should only be false if the
     * client can ensure by some other manner that the branding will occur. 
     */
    public void replaceResource(
        BusinessModelResource oldVal,
        BusinessModelResource newVal,
        boolean shouldNotifyListeners)
        throws MetadataException;

    /**
     * Writes to the given Element their XML representation.
     * <p>The form of the parent and element name are not directly
     * controlled by this object.  It is assumed that the client has
     * obtained the element by creating a suitable element and attaching
     * it to a new Document or an old, securely referenced one.
     * </p>
     * <p>Logically, this method is equivalent to invoking the other write method
     * using a newly constructed collection of resources to write before writing the
     * resources of the current model.
     * </p>
     * @exception ISuperiorException is thrown if this collection contains virtual resources
     *  that can be persisted down or made concrete.
     */

    /**
     * Writes to the given Element their XML representation.
     *
     * @exception ISuperiorException is thrown if this collection contains virtual resources
     *  that can be persisted down or made concrete.
     */
    public Element write(Element e) throws MetadataException;

    /**
     * Readers of external references take the metadata service from the owning model.
     * BusinessModelResourceList.readExternalResources passes it for "MetadataResource" elements.
     */
    public IntelligentQueryMetadataServiceInterface getMetadataService();

    /**
     * The session is passed together with the metadata service when "MetadataResource" external
     * references are read. Both must belong to the same model.
     */
    public SessionContextInterface getSession();

    /**
     * @return a short but unique string which identifies (possibly some of) the relationships
     * between the currently ID'd model and the other models whose state is being simultaneously
     * manipulated.
     */
    public String getFamilyStateDebugString();

    /**
     * Looks for all models in the family of business models for any that have a persistent variant.
     * Then reports the latest among them.
     * <p>
     * Model versions are compared by comparing dates while they are still in memory.  Persistent model MD
     * compares the version string in the record.
     * </p>
     */
    public ModelVersion getLastPersistedModelVersion();

    /**
     * Looks for all models in the family of business models for any that have a persistent variant.
     * Then reports the latest among them.   Throws a MetadataException
     * if none of the models have a persistent variant, or of the most recent model is not persistent.
     * <p>
     * Model versions are compared by comparing dates while they are still in memory.  Persistent model MD
     * compares the version string in the record.
     * </p>
     */
    public ModelVersion computeModelVersion() throws MetadataException;

    Locale getComputationalLocale();

    List<BusinessQuery> getQueries() throws MetadataException;

    List<DataItem> newDataItems(DataSource dataSource, Properties options) throws MetadataException;

    List<StoredProcessInterface> getAvailableStoredProcesses(boolean includeHidden) throws MetadataException;

    DataItem newDataItem(PhysicalResource physicalObject) throws MetadataException;

    RootDataItem newDataItem(PhysicalResource physicalResource, Properties options) throws MetadataException;

    List<DataItem> newDataItems(DataSource dataSource) throws MetadataException;

    DataSourceCube newDataSourceCube();

    DataSourceCube newDataSourceCube(String serverName,
                                            String schemaName, String cubeName) throws MetadataException;

    DataSourceCube newDataSourceCube(String reposName, String serverName,
											String schemaName, String cubeName) throws MetadataException;

    DataSourceTable newDataSourceTable(String serverName,
			String accessingSchemaName,
			String tableName) throws MetadataException;

    DataSourceTable newDataSourceTable(String reposName, String serverName,
                                              String accessingSchemaName, String tableName) throws MetadataException;

    void setComputationalLocale(Locale newLocale);

    <T extends BusinessModelObject> List<T> getObjectsBasedOn(BusinessQuery query, Class<T> type) throws MetadataException;

    AssociationMatrix newAssociationMatrix() throws MetadataException;

    AssociationRule newAssociationRule() throws MetadataException;

    BusinessGroup newBusinessGroup(BusinessGroup.Type type) throws MetadataException;

    void addBusinessGroup(BusinessGroup businessGroup) throws MetadataException;

    void removeBusinessGroup(BusinessGroup businessGroup) throws MetadataException;

    List<BusinessGroup> getGroupsContaining(BusinessModelObject bmObject, BusinessGroup.Type type);

    void setBusinessItems(List<BusinessItem> items) throws MetadataException;

    void setQueries(List<? extends BusinessQuery> queries) throws MetadataException;

    String toXML(int spacesPerIndentation) throws MetadataException;

    RequiredDataSources newRequiredDataSources() throws MetadataException;

    FilterCascadeRule newFilterCascadeRule() throws MetadataException;

    ExportRule newExportRule(ExportType usage, ExportProperties... properties) throws MetadataException;

    LasrRule newLasrRule() throws MetadataException;

    LasrRule newLasrRule(LasrType usage) throws MetadataException;

    MapFolder getRootMapFolder() throws MetadataException;

    MapFolder getMapFolderContaining(BusinessItem item) throws MetadataException;

    List<BusinessItem> getBusinessItemsNotInMapFolders() throws MetadataException;
}
