package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A data item filter that selects OLAP dimension members by navigating
 * from a qualifying member (parent, ancestors, children, level and so on).
 */
public class DataItemNavigationFilter extends BaseFilter {

  //Constants for the parameters and types
  /**
   * Indicates changes in parameter levelName.
   **/
  final static public String EVENT_LEVEL_NAME_CHANGED =
    "Level name changed";
  /**
   * Indicates changes in parameter navigationFilterType.
   **/
  final static public String EVENT_NAVIGATION_FILTER_TYPE_CHANGED =
    "Navigation filter type changed";
  /**
   * Indicates changes in parameter navigationMemberName.
   **/
  final static public String EVENT_NAVIGATION_MEMBER_NAME_CHANGED =
    "Navigation member name changed";

  /**
   * Indicates that the parent of the qualifying member will be selected.
   */
  public final static int PARENT_NAVIGATION_FILTER_TYPE = 0;
  /**
   * Indicates that each ancestor of the qualifying member will be selected.
   */
  public final static int ANCESTORS_NAVIGATION_FILTER_TYPE = 1;
  /**
   * Indicates that all descendants of the qualifying member will be selected.
   */
  public final static int DESCENDANTS_NAVIGATION_FILTER_TYPE = 2;
  /**
   * Indicates that all siblings of the qualifying member will be selected.
   */
  public final static int SIBLINGS_NAVIGATION_FILTER_TYPE = 3;
  /**
   * Indicates that all children of the qualifying member will be selected.
   */
  public final static int CHILDREN_NAVIGATION_FILTER_TYPE = 4;
  /**
   * Indicates all root members.
   */
  public final static int ROOTS_NAVIGATION_FILTER_TYPE = 5;
  /**
   * Indicates that the leaves of the qualifying member will be selected.
   */
  public final static int LEAVES_NAVIGATION_FILTER_TYPE = 6;
  /**
   * Indicates that all members at a specified level will be selected.
   */
  public final static int LEVEL_NAVIGATION_FILTER_TYPE = 7;
  /**
   * Indicates that all ancestors of it's parent member will be selected.
   */
  public final static int PARENT_LEVEL_NAVIGATION_FILTER_TYPE = 8;
    
  // constants that define the strings used to represent each type
  private static final String PARENT_STR = "PARENT";
  private static final String PARENT_LEVEL_STR = "PARENT_LEVEL";
  private static final String LEVEL_STR = "LEVEL";
  private static final String LEAVES_STR = "LEAVES";
  private static final String ROOTS_STR = "ROOTS";
  private static final String CHILDREN_STR = "CHILDREN";
  private static final String SIBLINGS_STR = "SIBLINGS";
  private static final String ANCESTORS_STR = "ANCESTORS"; 
  private static final String DESCENDANTS_STR = "DESCENDANTS";

  
  // static map of the DIF in integer values and their string string values
  private static final Map NAVIGATION_INTEGER_TO_STRING_TYPE = 
    new HashMap();
  static {
    // This map is the set of legal type codes as well as the code-to-name table.
    // setNavigationFilterType accepts a type only if it is a key here, so a new type constant
    // needs an entry here and a branch in readDefinitionV1.
    NAVIGATION_INTEGER_TO_STRING_TYPE.put
      (new Integer(PARENT_NAVIGATION_FILTER_TYPE), PARENT_STR);
    NAVIGATION_INTEGER_TO_STRING_TYPE.put
      (new Integer(PARENT_LEVEL_NAVIGATION_FILTER_TYPE), PARENT_LEVEL_STR);
    NAVIGATION_INTEGER_TO_STRING_TYPE.put
      (new Integer(LEVEL_NAVIGATION_FILTER_TYPE), LEVEL_STR);
    NAVIGATION_INTEGER_TO_STRING_TYPE.put
      (new Integer(LEAVES_NAVIGATION_FILTER_TYPE), LEAVES_STR);
    NAVIGATION_INTEGER_TO_STRING_TYPE.put
      (new Integer(ROOTS_NAVIGATION_FILTER_TYPE), ROOTS_STR);
    NAVIGATION_INTEGER_TO_STRING_TYPE.put
      (new Integer(CHILDREN_NAVIGATION_FILTER_TYPE), CHILDREN_STR);
    NAVIGATION_INTEGER_TO_STRING_TYPE.put
      (new Integer(SIBLINGS_NAVIGATION_FILTER_TYPE), SIBLINGS_STR);
    NAVIGATION_INTEGER_TO_STRING_TYPE.put
      (new Integer(ANCESTORS_NAVIGATION_FILTER_TYPE), ANCESTORS_STR);
    NAVIGATION_INTEGER_TO_STRING_TYPE.put
      (new Integer(DESCENDANTS_NAVIGATION_FILTER_TYPE), DESCENDANTS_STR);
  }

  /**
   * Always one of the map's keys. The setter rejects anything else, and readDefinitionV1 either assigns a
   * known code or throws.
   */
  private int navigationFilterType; // Type of navigation filter
  private String navigationName; // Name of the navigation member when type parent or levels.
  private String levelName; // Name of level to filter dimension or hierarchy member.
  private ExpressionInterface level; // Level expression, read back from a saved definition.
  private Locale memberLocale; // Data locale of the navigation member name, read back from a saved definition.
  
  /**
   * Used by the model reader. The fields keep their defaults (type 0, names null) until the
   * definition is read.
   */
  public DataItemNavigationFilter(){};  // constructor for deserialization

  /**
   * Constructor for the class.
   *
   * @param navigationFilterType the type for navigation filter request.
    * @param navigationName the name of navigation member.
   */
  public DataItemNavigationFilter(int navigationFilterType, 
                                  String navigationName) {
    // levelName starts null until setLevelName is called.
    this(navigationFilterType, navigationName, null);
  }

  /**
   * Constructor for the class when navigation filter type is LEVEL_NAVIGATION_FILTER_TYPE.
   * 
   * @param filterNavType the type of navigation filter.
   * @param navigationName the name of navigation member.
   * @param levelName the level name string.
   */
  public DataItemNavigationFilter(int filterNavType, String navigationName,
			String levelName) {
	  // The name is assigned before the type setter fires its change event, so listeners already
	  // see it. levelName is still null at that point. An unknown type code makes the setter throw
	  // IllegalArgumentException, and construction fails.
	  this.navigationName = navigationName;
	  setNavigationFilterType(filterNavType);
	  this.levelName = levelName;
  }
  
  /**
   * Sets the navigation filter type for the drop target.
   *
   * @param navigationFilterType - a new navigation filter type to be set
   *        for the filter request.
   */
  public void setNavigationFilterType(int navigationFilterType) {

    // Make sure the parameter is a valid type.  If not, throw an illegal arg exception
    if( NAVIGATION_INTEGER_TO_STRING_TYPE.get( new Integer(navigationFilterType)) == null ) {
      // The rejected code is the only message argument; for example, 9 is passed as "9".
      String messageString = 
		IQMetadataResourceBundle.getMessageString
	    	("DataItemNavigationFilter.HasInvalidFilterType.txt",
	    		new String[] {""+navigationFilterType});
      throw new IllegalArgumentException(messageString);
	}

    // Assignment and the event happen only after validation. A rejected call leaves the old type
    // in place and fires nothing.
    this.navigationFilterType = navigationFilterType;
    fireChangeEvent(EVENT_NAVIGATION_FILTER_TYPE_CHANGED);
  }

  /**
   * Returns the navigation filter type.
   *
   * @return an integer representing the navigation filter type.
   */
  public int getNavigationFilterType() {
    return navigationFilterType;
  }

  /**
   * Sets the navigation member string which will be used as a qualifier.
   *
   * @param navigationName is a member string to be used as a qualifier
   */
  public void setNavigationMemberName(String navigationName) {
    // No check is made here; null is accepted.
    this.navigationName = navigationName;
	fireChangeEvent( EVENT_NAVIGATION_MEMBER_NAME_CHANGED);
  }

  /**
   * Returns navigation member name string used as a qualifier.
   *
   * @return navigationName the name of navigation member string used as a qualifier.
   */
  public String getNavigationName() {
    return navigationName;
  }

  /**
   * Sets the level value for DIF of type LEVEL_NAVIGATION_FILTER_TYPE.
   *
   * @param levelName the value representing the level.
   */
  public void setLevelName(String levelName) {
    // Stored for every type, not only LEVEL_NAVIGATION_FILTER_TYPE. No validation is done.
    this.levelName = levelName;
    fireChangeEvent( EVENT_LEVEL_NAME_CHANGED);
  }

  /**
   * Gets the levelName.  The value is valid only for LEVEL_NAVIGATION_FILTER_TYPE
   * navigation filter request.
   *
   * @return the levelName as a String
   */
  public String getLevelName()  {
    return levelName;
  }

  /**
   * Gets the level expression of this filter, if one was saved with it.
   *
   * @return the level expression, or null
   */
  public ExpressionInterface getLevel() {
    return level;
  }

  /**
   * Gets the data locale of the navigation member name.
   *
   * @return the locale, or null if none was saved with this filter
   */
  public Locale getMemberLocale() {
    return memberLocale;
  }

  /**
   * Returns a List of Reasons that describe why this DataItem filter
   * cannot be included in the request tree. Each Component in the
   * query must be internally valid before it can be included. Each
   * of the arguments could be set independently, allowing for any
   * number of invalid configurations. For example, the level name
   * might not have been set, or the value of navFilterType might
   * be an invalid integer value. If any of these
   * conditions exist, then the Reason that describes it is added
   * to the List.
   *
   * @return a List of Reasons describing why this component cannot
   * be included in the request tree
   */
  @Override
  protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons) {
    // Reasons are appended to the base class list in a fixed order: level name (64), navigation
    // name (65), then type (66).
    super.accumulateReasonsItemItselfIsUnusable(reasons);

    // Must have a level name
    if( levelName == null ) {
      reasons.add( new Reason( this, 2, 64, "DataItemNavigationFilter.HasNullLevelName.txt", new String[] {} ));
    }
    // Must have a navigation name (name of the member with regard to the level)
    if( navigationName == null ) {
      reasons.add( new Reason( this, 2, 65, "DataItemNavigationFilter.HasNullNavigationName.txt", new String[] {} ));
    }
    // Must have a valid navigation type
    if( NAVIGATION_INTEGER_TO_STRING_TYPE.get( new Integer(navigationFilterType) ) == null ) {
      reasons.add( new Reason( this, 2, 66, "DataItemNavigationFilter.HasInvalidFilterType.txt",
    		  new String[] {""+ navigationFilterType} ));
	}
  }


  public static final String ELEMENT_DATA_ITEM_NAVIGATION_FILTER = 
                                  "DataItemNavigationFilter";

  /**
   * Returns the XML Element name for this class when it is being
   * written to the underlying buffer.
   *
   * @return the String name of the XML Element tag
   */
  @Override
  protected String getDefinitionElementName() {
    return ELEMENT_DATA_ITEM_NAVIGATION_FILTER;
  }

  // constants for DATA_ITEM_NAVIGATION_FILTER
  private static final String ATTR_NAVIGATION_FILTER_TYPE    = "navFilterType";
  private static final String ATTR_NAVIGATION_NAME = "navName";
  private static final String ATTR_LEVEL_NAME            = "levelName";
      
  /**
   * Writes to the XML Element that represents the underlying
   * DataItemNavigationFilter. Throws a MetadataException if it is unable to write all the information
   * to the buffer.
   *
   * @param element the XML Element that represents this object
   * @param writingContext the context of the model being written
   * @exception MetadataException
   */
  @Override
  protected void writeDefinition(Element element, WritingContext writingContext) 
                       throws MetadataException {

    super.writeDefinition( element, writingContext );
    // readDefinitionV1 parses only the type names, such as "LEVEL" for 7. The name set by the switch below
    // therefore has to be what ends up in navFilterType.
    IQModelImplUtilities.setIntAttr(element, ATTR_NAVIGATION_FILTER_TYPE, navigationFilterType );

    // Every case must match an entry in the map above. The default branch logs and throws
    // MetadataException rather than writing an unreadable type.
    switch( navigationFilterType ) {

      case PARENT_NAVIGATION_FILTER_TYPE:
        IQModelImplUtilities.setAttr(element, ATTR_NAVIGATION_FILTER_TYPE, PARENT_STR );
        break;
      case PARENT_LEVEL_NAVIGATION_FILTER_TYPE:
          IQModelImplUtilities.setAttr
            (element, ATTR_NAVIGATION_FILTER_TYPE, PARENT_LEVEL_STR );
          break;        
        case LEVEL_NAVIGATION_FILTER_TYPE:
          IQModelImplUtilities.setAttr
            (element, ATTR_NAVIGATION_FILTER_TYPE, LEVEL_STR );
          break;
        case LEAVES_NAVIGATION_FILTER_TYPE:
          IQModelImplUtilities.setAttr
            (element, ATTR_NAVIGATION_FILTER_TYPE, LEAVES_STR );
          break;
        case ROOTS_NAVIGATION_FILTER_TYPE:
          IQModelImplUtilities.setAttr
            (element, ATTR_NAVIGATION_FILTER_TYPE, ROOTS_STR );
          break;
        case CHILDREN_NAVIGATION_FILTER_TYPE:
          IQModelImplUtilities.setAttr
            (element, ATTR_NAVIGATION_FILTER_TYPE, CHILDREN_STR );
          break;
        case SIBLINGS_NAVIGATION_FILTER_TYPE:
          IQModelImplUtilities.setAttr
            (element, ATTR_NAVIGATION_FILTER_TYPE, SIBLINGS_STR );
          break;
        case ANCESTORS_NAVIGATION_FILTER_TYPE:
          IQModelImplUtilities.setAttr
            (element, ATTR_NAVIGATION_FILTER_TYPE, ANCESTORS_STR );
          break;
        case DESCENDANTS_NAVIGATION_FILTER_TYPE: 
          IQModelImplUtilities.setAttr
            (element, ATTR_NAVIGATION_FILTER_TYPE, DESCENDANTS_STR );
          break;
        default:
              Logger.error( IQMetadataResourceBundle.getStringResource
                ( "DataItemNavigationFilterWrite.txt"), this        );
              throw new MetadataException( IQMetadataResourceBundle.getStringResource
                ( "DataItemNavigationFilterWrite.txt")  );
   }

    // Both names are written for every type, including null values.
    IQModelImplUtilities.setAttr(element, ATTR_NAVIGATION_NAME, navigationName);

    IQModelImplUtilities.setAttr( element, ATTR_LEVEL_NAME, levelName );

    writeRelatedObject(level, element, writingContext, "Level");
    if (memberLocale != null) {
      writeDataLocale(memberLocale, element, writingContext, "DataLocale");
    }
  }

  @Override
  public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
    super.consumeAttributes(attrsProvider);
    // The type is written as its name, e.g. "LEVEL" for 7; the name is looked up in the map.
    String typeStr = attrsProvider.consumeAttr(ATTR_NAVIGATION_FILTER_TYPE);
    Integer type = null;
    for (Iterator it = NAVIGATION_INTEGER_TO_STRING_TYPE.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry entry = (Map.Entry) it.next();
      if (entry.getValue().equals(typeStr)) {
        type = (Integer) entry.getKey();
      }
    }
    if (type == null) {
      throw new SAXException(IQMetadataResourceBundle.getStringResource("DataItemNavigationFilterWrite.txt"));
    }
    navigationFilterType = type.intValue();
    navigationName = attrsProvider.consumeAttr(ATTR_NAVIGATION_NAME);
    levelName = attrsProvider.consumeAttr(ATTR_LEVEL_NAME);
  }

  @Override
  public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
    super.consumeRelatedObjects(riHolder);
    level = (ExpressionInterface) riHolder.consumeObject("Level");
    memberLocale = (Locale) riHolder.consumeForeignObject("DataLocale");
  }

  /**
   * Reads the DataItemNavigationFilter's underlying XML Element. If the XML is not in the
   * correct format to create a DataItemNavigationFilter object, then a MetadataException
   * is thrown.
   *
   * @param parent the XML Element that represents the DataItemNavigationFilter
   * @param readingContext the context of the model being read
   * @exception MetadataException
   */
  @Override
  protected void readDefinitionV1(Element parent, ReadingContext readingContext)
                        throws MetadataException  {
    Element element = parent;
    // The base class attributes are read first, then this class's own.
    super.readDefinitionV1( element, readingContext );

    // navigation Filter type.
    String intStr =
      IQModelImplUtilities.getAttr(element, ATTR_NAVIGATION_FILTER_TYPE );

    // Matching is exact and case-sensitive against the type names of the V1 format. Any other value
    // ends in MetadataException.
    if( intStr.equals(ANCESTORS_STR) ) {
      navigationFilterType = ANCESTORS_NAVIGATION_FILTER_TYPE;
    } else if( intStr.equals(CHILDREN_STR) ) {
      navigationFilterType = CHILDREN_NAVIGATION_FILTER_TYPE;
    } else if( intStr.equals(DESCENDANTS_STR) ) {
      navigationFilterType = DESCENDANTS_NAVIGATION_FILTER_TYPE;
    } else if( intStr.equals(LEAVES_STR) ) {
      navigationFilterType = LEAVES_NAVIGATION_FILTER_TYPE;
    } else if( intStr.equals(LEVEL_STR) ) {
      navigationFilterType = LEVEL_NAVIGATION_FILTER_TYPE;
    } else if( intStr.equals(PARENT_LEVEL_STR) ) {
        navigationFilterType = PARENT_LEVEL_NAVIGATION_FILTER_TYPE;        
    } else if( intStr.equals(ROOTS_STR) ) {
      navigationFilterType = ROOTS_NAVIGATION_FILTER_TYPE;
    } else if( intStr.equals(SIBLINGS_STR) ) {
      navigationFilterType = SIBLINGS_NAVIGATION_FILTER_TYPE;
    } else if( intStr.equals( PARENT_STR ) ) {
      navigationFilterType = PARENT_NAVIGATION_FILTER_TYPE;
    } else {
      // The failure reuses the write message key.
      Logger.error( IQMetadataResourceBundle.getStringResource( 
       "DataItemNavigationFilterWrite.txt"), this );
      throw new MetadataException( IQMetadataResourceBundle.getStringResource(
        "DataItemNavigationFilterWrite.txt")  );
    }

    // Fields are assigned directly, not through the setters, so deserialization fires no change
    // events and does no validation.
    navigationName = IQModelImplUtilities.getAttr(element, ATTR_NAVIGATION_NAME );
    levelName = IQModelImplUtilities.getAttr(element, ATTR_LEVEL_NAME );

}

  @Override
  protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
    if (level instanceof AbstractModelItem) {
      intoList.add(level);
    }
  }

  @Override
  protected void replaceDirectReferences(Object oldObject, Object newObject) {
    level = (ExpressionInterface) replace((Object) level, oldObject, newObject);
  }

  /**
   * Returns the string representation of this filter: action type, navigation type name,
   * navigation member name and level name.
   */
  @Override
  public String toString(Locale locale) {
    return IQModelImplUtilities.getMessageFormatter("DataItemNavigationFilter.toString.fmt.txt",
        actionTypeMessageFormatter(),
        NAVIGATION_INTEGER_TO_STRING_TYPE.get(Integer.valueOf(navigationFilterType)),
        navigationName, levelName).getMessage(locale);
  }

}
