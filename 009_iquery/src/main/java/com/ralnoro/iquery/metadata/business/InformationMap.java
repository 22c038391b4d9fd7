package com.ralnoro.iquery.metadata.business;

import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.entities.EntityInterface;
import java.util.Locale;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.services.information.metadata.FolderInterface;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * <p>Describes the common API for information maps stored in a metadata repository.</p>
 * <p>The following shows an example of the XML representation of an information map.</p>
 * <pre>
 * &lt;?xml version="1.7" encoding="UTF-8" ?&gt;
 * &lt;InformationMap defaultLocale="en"&gt;
 *     &lt;BriefMap sourceMetadataRepository="My MetaData Repository"
 *             sourceMetadataName="Shipping"/&gt;
 *     &lt;Locales&gt;
 *         &lt;Locale locale="en"/&gt;
 *         &lt;Locale locale="fr"/&gt;
 *     &lt;/Locales&gt;
 *     &lt;Description&gt;Describe the Artour Scandanavia Data&lt;/Description&gt;
 *     &lt;Keywords&gt;
 *         &lt;Value&gt;Artour&lt;/Value&gt;
 *         &lt;Value&gt;Scandanavia&lt;/Value&gt;
 *     &lt;/Keywords&gt;
 *     &lt;BusinessModel name="Shipping"&gt;
 *         &lt;Description type="ValueList" locale="en"&gt;Artour Scandanavia
 * BusinessModel in the Information Map&lt;/Description&gt;
 *     &lt;/BusinessModel&gt;
 *     &lt;BusinessQuery advancedMode="Y"&gt;
 *         &lt;Description type="ValueList" locale="en"&gt;
 *            Artour Scandanavia BusinessQuery in the Information Map
 *         &lt;/Description&gt;
 *     &lt;/BusinessQuery&gt;
 *     &lt;ExtendedAttributesList&gt;
 *         &lt;ExtendedAttributeItem
 *                 identifier="ArtourScand.ExtendedAttr" updateLock="1"&gt;
 *             &lt;AttrName&gt;ArtourScandTest&lt;/AttrName&gt;
 *             &lt;Description locale="en"&gt;Extended Attributes of the Artour Scandanavia
 *                     BusinessModel in the Information Map&lt;/Description&gt;
 *             &lt;Entity class="BusinessModel"/&gt;
 *         &lt;/ExtendedAttributeItem&gt;
 *     &lt;/ExtendedAttributesList&gt;
 *     &lt;!-- Resource list for the DataSource objects --&gt;
 *     &lt;ResourceList&gt;
 *         &lt;RowSet name="Consumers"&gt;
 *             &lt;Description locale="x-default"&gt;The information for the information map
 *                     consumers&lt;/Description&gt;
 *             &lt;ExtendedAttributesList&gt;
 *                 &lt;ExtendedAttributeItem attrName="ArtourConsumers.ExtendedAttr" updateLock="1"&gt;
 * &lt;/ExtendedAttributeItem&gt;
 *             &lt;/ExtendedAttributesList&gt;
 *         &lt;/RowSet&gt;
 *         &lt;RowSet name="Categories"&gt;
 *             ...
 *         &lt;/RowSet&gt;
 *         ...
 *     &lt;/ResourceList&gt;
 *     &lt;!-- Resource list for the DataItem objects --&gt;
 *     &lt;ResourceList&gt;
 *         &lt;DataItem name="Consumer Address" type="Character"&gt;
 *             &lt;Description&gt;The home address of the consumer&lt;/Description&gt;
 *             &lt;ExtendedAttributesList&gt;
 *                 &lt;ExtendedAttributeItem attrName="ArtourConsumersAddress.ExtendedAttr"
 * updateLock="1" /&gt;
 *             &lt;/ExtendedAttributesList&gt;
 *             &lt;RowSet name="Consumers"/&gt;
 *         &lt;/DataItem&gt;
 *         &lt;DataItem name="Consumer Country" type="Character"&gt;
 *             &lt;Description&gt;The home country of the consumer&lt;/Description&gt;
 *             &lt;ExtendedAttributesList&gt;
 *                 &lt;ExtendedAttributeItem attrName="ArtourConsumersCountry.ExtendedAttr"
 * updateLock="1" /&gt;
 *             &lt;/ExtendedAttributesList&gt;
 *             &lt;RowSet name="Consumers"/&gt;
 *         &lt;/DataItem&gt;
 *         ...
 *     &lt;/ResourceList&gt;
 *     &lt;!-- Resource list for the DataSourceColumn objects --&gt;
 *     &lt;ResourceList&gt;
 *         &lt;DataSourceColumn name="CONSUMER_KEY"&gt;
 *             &lt;Description locale="fr"&gt;La cl√©s des consommeurs&lt;/Description&gt;
 *             &lt;CorrelatedItem item="Consumer ID"/&gt;
 *             &lt;RowSet name="Consumers"/&gt;
 *         &lt;/DataSourceColumn&gt;
 *         &lt;DataSourceColumn name="COUNTRY"&gt;
 *             &lt;Description locale="fr"&gt;Le pais de consommeur&lt;/Description&gt;
 *             &lt;RowSet name="Consumers"/&gt;
 *         &lt;/DataSourceColumn&gt;
 *         ...
 *     &lt;/ResourceList&gt;
 * &lt;/InformationMap&gt;
 * </pre>
 * <p>An <code>InformationMap</code> corresponds to an &quot;InformationMap&quot;
 * object in the DTD.
 */
public interface InformationMap extends BusinessModel, ExtendedAttributes {

   /**
    * Tag of the root element in the XML form shown above.
    */
   public static final String ELEMENT_INFORMATIONMAP =
   "InformationMap";                     /* dtd element name */

   /**
    * Container element for the change history. It holds ChangeHistoryItem elements, the entries
    * that getChangeHistory exposes as a list.
    */
   public static final String ELEMENT_CHANGE_HISTORY_LIST =
      "ChangeHistoryList";               /* dtd element name */
   /**
    * One entry inside a ChangeHistoryList.
    */
   public static final String ELEMENT_CHANGE_HISTORY_ITEM =
      "ChangeHistoryItem";               /* dtd element name */
   /* Information map attributes (dtd: ExtendedAttributesList/ExtendedAttributeItem).
    *
    * An InformationMap write/read format:
    *
    * <InformationMapAttributeList>    - collection of extended attributes in information map
    *   <AttributeItem                 - one member of collection
    *       identifier="attr04"        - arbitrary, internal use col key
    *       updateLock="3">            - optimistic update locking counter provided by metadata service
    *     <AttrName>Round Trip</AttrName>         - mapKey0
    *     <AttrValue>1000</AttrValue>             - mapElement0
    *     <Description locale="x-default">Use 1st time</Description> - mapKey1
    *     <Description locale="en">Validated</Description>           - mapKey1
    *     <Entity id="infoMapId" type="InformationMap"
    *         name="Round Trip Times" />  - mapKey1, mapElement1
    *   </AttributeItem>
    * </InformationMapAttributeList>
    */
   public static final String ELEMENT_INFORMATION_MAP_ATTRIBUTE_LIST =
   "InformationMapAttributeList";
   /**
    * Tag of each entry inside InformationMapAttributeList. Each entry carries an identifier and an
    * updateLock attribute, as laid out in the format above.
    */
   public static final String ELEMENT_INFORMATION_MAP_ATTRIBUTE =
   "AttributeItem";                    /* dtd element name */


   /**
    * Gets the shortcut to this information map.
    */
   BriefInformationMap getBriefMap() throws MetadataException;

    /**
     * Sets the {@link BriefInformationMap} for this information map.
     */
    void setBriefMap(BriefInformationMap map);

    /**
     * Gets the root folder for the MapFolder hierarchy.
     */
    public MapFolder getRootMapFolder()  throws MetadataException ;

   /**
    * Gets the most specific (lowest level) MapFolder pointing to this DataItem
    */
    public MapFolder getMapFolderContaining(BusinessItem item) throws MetadataException ;
   /**
    * Gets the list of data items that are not in a Map Folder. This returns the data items
    * that are in Limbo, are removed etc. If there are items that belong to more than one
    * Folder, throws an exception.
    */
   public List getBusinessItemsNotInMapFolders() throws MetadataException;


   /**
    * @param keyword - a single word or phrase. Will throw an IllegalArgumentException
    * if the keyword has a | character.
    * @see getKeywords
    */
   void addKeyword(String keyword);

   /**
    * Gets the keywords that describe this information map.
    *
    * @return a list of single words or phrases. No word or phrase will have a "|"
    * character. The keywords are sorted.
    * @see setKeywords
    */
   List getKeywords();

   /**
    * Sets the keywords that describe this information map.
    *
    * @param keywords - a list of words and/or phrases. No
    * phrase should contain the | character. No phrase can be null
    * or ""
    * @see getKeywords
    */
   void setKeywords(List<String> keywords);

   /**
    * Removes keyword from the list if it exists (no error thrown).
    * @throws java.lang.IllegalArgumentException if the keyword passed in has
    * a | character.
    */
   void removeKeyword(String keyword);

   /**
    * Gets the change history for this information map.
    *
    * @return a list of change history items
    */
   public List getChangeHistory() throws MetadataException;

 /**
   * Get Map of information map extended attributes.
   *
   * <p>As a SentinelModel you do not see this collection.
   * So in a Sentinel the return value is empty.
   *
   * Map key1   = Locale
   * Map element= String
   */
   public Map getAttributes() throws MetadataException;

   /**
    * Set information map extended attributes (persistent).
    *
    * <p>As a SentinelModel you do not see this collection,
    * so in a Sentinel the passed-in collections are ignored.
    *
    * Map key1   = Locale
    * Map element= String
    */
   public void setAttributes(Map<String, String> attributesAddressBook) throws MetadataException;

   /**
    * Takes a target folder and a name and returns a BriefInformationMap, the same shortcut type
    * that getBriefMap returns. InformationMapFactory can turn such a shortcut back into a full
    * map.
    */
   public BriefInformationMap save(FolderInterface folder, String name)
         throws MetadataException;

    /**
     * <p> Initialize an information map's entire content from an XML element.
     * <p>This method can be used by an {@link InformationMap} implementation
     * to initialize from an XML element. The {@link #read(Element, Map)} method
     * of each collection/resource list is called with the map argument. When
     * each collection/resource writes its self the address book must be populated.
     * This method expects all items to have valid identifiers.
     */
    void read(Element element, Map map) throws MetadataException;

    /**
     * Returns the key relationships for the map.
     * @return - a {@link KeyRelationships} object.
     */
    KeyRelationships getKeyRelationships()
    	throws MetadataException;

    /**
     * Returns a list of logical {@link DataItem} objects generated from the specified
     *  data source. The business model (if set) for the source is ignored
     *  and the items are accumulated into the global business model resource
     *  list for the information map.
     * @param dataSource the data source from which to generate items. It must be associated with
     *        a physical resource and it must have a physical source.
     * @return -  a list of new data items. They will not be in the information map.
     */
    public List newDataItems(DataSource dataSource)
    	throws MetadataException;


    /**
     * Returns a logical {@link DataItem} object generated from the specified
     *  physical metadata object.
     * @param physicalResource the physical resource to generate the item from.
     * @return a new data item.
     */
    public DataItem newDataItem(PhysicalResource physicalResource)
        throws MetadataException;

/**
    * Returns a new data source table and adds the table to the end of this
    * information map's global {@link DataSourceTable data source} resource
    * list. New table is properly formed and contains only the minimum fields (ie
    * Name).
    * @param name name for the new table to create
    * @param libRef library reference for the new table to create
    * @param relRef relative directory reference for the new table to create
	* @param serverName server name to create the table on
    * @return a new data source table
    */
   public DataSourceTable newDataSourceTable(
      String name, String libRef, String relRef, String serverName)
      throws MetadataException;

  	/**
    * Returns a new data source cube and adds the cube to the end of this
    * information map's global {@link DataSourceCube data source} resource
    * list. New cube is properly formed and contains only the minimum fields (ie
    * Name).
    * @param name name for the new cube to create
    * @param libRef library reference for the new cube to create
    * @param relRef relative directory reference for the new cube to create
	* @param serverName server name to create the cube on
   * @return a new data source cube
   **/
  public DataSourceCube newDataSourceCube(String name, String libRef,
      String relRef, String serverName)
      throws MetadataException;

    void dispose();

    List<Prompt> getIdentityDrivenPropertyPrompts() throws MetadataException;

    RepositoryInterface getRepository() throws MetadataException;

    FilterSetRuleItems getSessionFilterSetRuleList(FilterSetMember filterSetMember) throws MetadataException;

    FilterSetRuleItems getSessionFilterSetRuleList(FilterSetMember filterSetMember, List pcValues) throws MetadataException;

    BriefInformationMap save(String changeSummary) throws MetadataException;

    Map<String, String> save(FolderInterface folderToSaveInto,
        String changeHistoryDescription,
        Map<String, String> saveOptions) throws MetadataException;
} //interface
