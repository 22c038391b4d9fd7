package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.impl.BusinessModelImpl;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.ExpressionPersistence03;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

/**
 * A rank filter defined by an order (TOP or BOTTOM), a type (COUNT, PERCENT or SUM), an integer
 * value and a ties flag. The rank basis is given either as names or as qualifier expressions,
 * never both at once.
 */
public class DataItemRankFilter extends BaseFilter {

  /**
   * Indicates changes in ranking names.
   **/
  final static public String EVENT_BY_RANK_NAMES_CHANGED =
    "By rank names changed";
  /**
   * Indicates changes in ranking order.
   **/
  final static public String EVENT_BY_RANK_ORDER_CHANGED =
    "By rank order changed";
  /**
   * Indicates changes in ranking type.
   **/
  final static public String EVENT_BY_RANK_TYPE_CHANGED =
    "By rank type changed";
  /**
   * Indicates changes in ranking value.
   **/
  final static public String EVENT_VALUE_CHANGED =
    "Value changed";

  /**
   * byRankNames and byRankQualifiers are mutually exclusive: each setter nulls the other. write
   * emits names when the array is non-null, and otherwise emits qualifiers.
   */
  private String[] byRankNames;
  private List byRankQualifiers;
  private int rankOrder;
  private int rankType;
  private int value;
  private boolean includeTies = false;

  //Constants for the parameters and type

  /**
   * Indicates ranking order is specified top.
   */
  public final static int TOP = 0;
  /**
  * Indicates ranking order is specified bottom.
  */
  public final static int BOTTOM = 1;

  /**
   * Indicates ranking type is specified Count.
   */
  public final static int COUNT = 0;
  /**
   * Indicates ranking type is specified Percent.
   */
  public final static int PERCENT = 1;
  /**
   * Indicates ranking type is specified Sum.
   */
  public final static int SUM = 2;

  // string constants
  private static final String TOP_STR = "TOP";
  private static final String BOTTOM_STR = "BOTTOM";
  private static final String COUNT_STR = "COUNT";
  private static final String PERCENT_STR = "PERCENT";
  private static final String SUM_STR = "SUM";

  /**
   * A null names array leaves both rank bases null. The setters fire change events during
   * construction. Type is set before order, so an invalid order throws after the type has been
   * set.
   */
  public DataItemRankFilter(int rankOrder, int value, String[] byRankNames,
                            int rankType) {
    if (byRankNames != null) {
      setbyRankNames(byRankNames);
    }
    setRankType(rankType);
    setRankOrder(rankOrder);
    setValue(value);
  }

  public DataItemRankFilter(int rankOrder, int value, List memberList, 
		  					int rankType) {
	if (memberList != null) {
		setRankQualifiers(memberList);
	}
	setRankType(rankType);
	setRankOrder(rankOrder);
	setValue(value); 
  }

  private DataItemRankFilter(){};
  
  /**
   * Constructor for the class
   *
   * @param rankOrder the order of ranking i.e. top or bottom.
   * @param value the ranking parameter value.
   * @param byRankNames array of rank names.
   * @param rankType the rank type i.e count or percent.
   * @param includeTies the rank include ties parameter value.
   */
   public DataItemRankFilter(int rankOrder, int value, String byRankNames[],
							int rankType, boolean includeTies) {
	if (byRankNames != null) {
	  setbyRankNames(byRankNames);
	}
	// Assigned directly; no change event is fired for includeTies.
	this.includeTies = includeTies;
	setRankType(rankType);
	setRankOrder(rankOrder);
	setValue(value);
  }

  public DataItemRankFilter(int rankOrder, int value, List qualifierList,
                            int rankType,boolean includeTies ) {
    if (qualifierList != null) {
      setRankQualifiers(qualifierList);
    }
    this.includeTies = includeTies;
    setRankType(rankType);
    setRankOrder(rankOrder);
    setValue(value);
  }

  /**
   * Constructor for the class
   *
   * @param rankOrder the order of ranking i.e. top or bottom.
   * @param value the ranking parameter value.
   */
  public DataItemRankFilter(int rankOrder, int value) {
    // Neither names nor qualifiers are set, so write emits only order, type, value and the ties
    // flag.
    setRankType(COUNT);
    setRankOrder(rankOrder);
    setValue(value);
  }

  /**
  * Constructor for the class
  *
  * @param rankOrder the order of ranking i.e. top or bottom.
  * @param value the ranking parameter value.
  * @param includeTies the rank include ties parameter value.
  */
 public DataItemRankFilter(int rankOrder, int value, boolean includeTies) {
   setRankType(COUNT);
   this.includeTies = includeTies;
   setRankOrder(rankOrder);
   setValue(value);
 }


  /**
   * Sets the rank name string.
   *
   * @param name is a rank name string.
   */
  public void setbyRankName(String name) {
    // Replaces any previous names with a one-element array and drops the qualifiers.
    byRankNames = new String[1];
    byRankQualifiers = null;
    byRankNames[0] = name;
	fireChangeEvent(EVENT_BY_RANK_NAMES_CHANGED);
  }

  /**
   * Gets the first item of the byRankNames array.
   *
   * @return a String representing the byRankName parameter value.
   */
  public String getbyRankName() { 
	String byRankName = null; 
	// Returns null both for a null array and for an empty one.
	if ( (byRankNames != null) && (byRankNames.length >= 1) ){
		byRankName = byRankNames[0];
	}

    return byRankName;
  }

  /**
   * Gets includeTies property attribute value.
   *
   * @return a boolean true or false
   */
  public boolean isIncludeTies() {
    return includeTies;
  }


  /**
   * Sets the rank qualifiers.
   *
   * @param byRankQualifiers - list of rank Qualifiers.
   */
  public void setRankQualifiers(List byRankQualifiers) {
    // null List is bad
	byRankQualifiers = Utils.getGoodInputList(byRankQualifiers);

    // make sure we have acceptable types in the non-empty List
	Utils.ensureProperArgumentTypes(byRankQualifiers, new Class [] {expressionInterfaceClass == null ? 
            (expressionInterfaceClass = classForName("com.ralnoro.iquery.metadata.expr.ExpressionInterface")) : expressionInterfaceClass });

    // Setting qualifiers discards the names, keeping the two bases exclusive.
    this.byRankNames = null;
    this.byRankQualifiers = byRankQualifiers;
    fireChangeEvent(EVENT_BY_RANK_NAMES_CHANGED);
  }

  /**
   * Sets the rank names.
   *
   * @param byRankNames - array of rank names.
   */
  public void setbyRankNames(String byRankNames[]) {
    // The caller's array is stored by reference, so later changes to it show through. Passing null
    // leaves both bases null.
    this.byRankNames = byRankNames;
    this.byRankQualifiers = null;
	fireChangeEvent(EVENT_BY_RANK_NAMES_CHANGED);
  }

  
  /**
   * Gets the byRankNames array.
   *
   * @return the array of byRankNames. Return null if there is no byRankName
   * exists.
   */
  public String[] getbyRankNames() {
    return byRankNames;
  }

  /**
   * Gets the qualifierList array.
   *
   * @return the list of qualifierList. Return null or empty list if there is no qualifierList
   * exists.
   */
 public List getRankQualifiers() {
    return (byRankQualifiers);
}

  /**
   * Sets the rankOrder parameter value.
   *
   * @param rankOrder the value of rank order
   * Valid values are TOP or BOTTOM.
   */
  public void setRankOrder( int rankOrder ) {
    // An invalid order throws IllegalArgumentException with no message. The old order is kept and
    // no event fires.
    switch( rankOrder ) {
	case TOP:
	  this.rankOrder = rankOrder;
	  break;
	case BOTTOM:
	  this.rankOrder = rankOrder;
	  break;
	default:
      Logger.error( IQMetadataResourceBundle.getStringResource("DataItemRankBadRankOrder.txt"), this );
      throw new IllegalArgumentException( );
    }
    fireChangeEvent(EVENT_BY_RANK_ORDER_CHANGED);
  }

  /**
   * Gets the rank order parameter value. Valid values are TOP or BOTTOM.
   *
   * @return rank order value an integer.
   */
  public int getRankOrder() {
    return rankOrder;
  }

  /**
   * Sets the rankType parameter value.
   *
   * @param rankType can be COUNT, PERCENT or SUM.
   */
  public void setRankType(int rankType) {
	  
    // Unlike setRankOrder, an invalid type does not throw. It is logged and coerced to COUNT; for
    // example, setRankType(5) stores COUNT. The event fires in every case.
    switch( rankType ) {
      case COUNT: 
		this.rankType = rankType;
		break;
      case PERCENT:
        this.rankType = rankType;
        break;
      case SUM:
        this.rankType = rankType;
        break;
      default:
		// Log the error
		Logger.error( IQMetadataResourceBundle.getStringResource(
					"DataItemRankFilterBadRankType.txt"), this );
		// treat it as COUNT and continue.
		this.rankType = COUNT;
    }
	fireChangeEvent(EVENT_BY_RANK_TYPE_CHANGED);
    }

  /**
   * Gets the rank type parameter value. Valid values are COUNT, PERCENT or SUM.
   *
   * @return rank TYPE as an integer value.
   */
  public int getRankType() {
    return rankType;
  }

  /**
   * Sets the rank value parameter.
   *
   * @param value representing the rank value parameter value.
   */
  public void setValue( int value ) {
    // No range check: zero and negative values are stored as given.
    this.value = value;
	fireChangeEvent(EVENT_VALUE_CHANGED);
  }

  /**
   * Gets the Value parameter value.
   *
   * @return the rank Value parameter value.
   */
  public int getValue() {
    return value;
  }

  /**
   * Returns a List of Reasons that describe why this DataItem filter
   * cannot be included in the request tree. If any such
   * conditions exist, then the Reason that describes it is added
   * to the List.
   *
   * @return a List of Reasons describing why this component cannot
   * be included in the request tree
   */
  public List getReasonsUnusable() {
    // This class adds no reasons of its own.
    List reasons = super.getReasonsUnusable();
    return reasons;
  }

  static public final String ELEMENT_DATA_ITEM_RANK_FILTER =
    "DataItemRankFilter";
  static public final String ELEMENT_OLAP_DATA_ITEM_RANK_FILTER =
    "DataItemOLAPRankFilter";

  /**
   * Returns the XML Element name for this class when it is being
   * written to the underlying buffer.
   *
   * @return the String name of the XML Element tag
   */
  protected String getWriteElementName() {
    // Always writes the OLAP element name.
    return ELEMENT_OLAP_DATA_ITEM_RANK_FILTER;
  }

  // constants for DATA_ITEM_RANK_FILTER

  private static final String ATTR_RANK_ORDER = "rankOrder";
  private static final String ATTR_RANK_TYPE = "rankType";
  private static final String ATTR_RANK_VALUE = "rankValue";
  private static final String ATTR_RANK_INCLUDE_TIES = "rankIncludeTies";
  private static final String ATTR_RANK_BY =  "rankBy";
  private static final String ATTR_RANK_QUALIFIER_BY = "rankQualBy";

  /**
   * Writes object to an XML document
   *
   * @param parent the XML element to be written into.
   * @param bmResList - list of all the resources.
   * @return the XML Element that represents this object.
   * @exception MetadataException
   */
  public Element write(Element parent, BusinessModelResourceList bmResList)
	throws MetadataException {
    Element element = super.write( parent, bmResList );
	
	switch( rankOrder ) {
      case TOP:
		IQObjectConvenience.setAttr(element, ATTR_RANK_ORDER, TOP_STR);
		break;
	  case BOTTOM:
		IQObjectConvenience.setAttr( element, ATTR_RANK_ORDER, BOTTOM_STR);
		break;
      default:
        Logger.error( IQMetadataResourceBundle.getStringResource(
						"DataItemRankFilterWrite.txt"), this );
		throw new MetadataException( IQMetadataResourceBundle.getStringResource(
									"DataItemRankFilterWrite.txt") );
	}


    switch( rankType ) {
      case COUNT:
		IQObjectConvenience.setAttr( element, ATTR_RANK_TYPE, COUNT_STR );
		break;
	  case PERCENT:
		IQObjectConvenience.setAttr( element, ATTR_RANK_TYPE, PERCENT_STR );
		break;
	  case SUM:
		IQObjectConvenience.setAttr( element, ATTR_RANK_TYPE, SUM_STR );
	    break;
      default:
		Logger.error(IQMetadataResourceBundle.getStringResource(
					"DataItemRankFilterTypeWrite.txt"), this);
		throw new MetadataException( IQMetadataResourceBundle.getStringResource(
									"DataItemRankFilterTypeWrite.txt"));
	 }

    // Always written. readIt falls back to 0 when the attribute is absent.
    IQObjectConvenience.setIntAttr( element, ATTR_RANK_VALUE, value );

	IQObjectConvenience.setBooleanAttr(element, ATTR_RANK_INCLUDE_TIES, includeTies);

	// write the rank names as a comma separated list, up to the first null
	if (byRankNames != null ) {
      // An empty array writes no rankBy attribute. readIt then treats the filter as having no
      // names and looks for qualifiers instead.
      if ( byRankNames.length > 0){
        StringBuffer sb = new StringBuffer();
		int len = byRankNames.length;
		// Names are joined with commas, stopping at the first null; for example, {"A", null, "C"}
		// is written as "A". Because readIt splits on commas, a name containing a comma reads back
		// as two names.
		for(int i = 0; i< len; i++) {
          String byName = byRankNames[i];
          if ( byName != null) {
			if ( i >0) {
              sb.append(",");
		    }
			sb.append( byName );
		  } else { // if null, break
			i = len;
		  }
		}
		IQObjectConvenience.setAttr( element, ATTR_RANK_BY, sb.toString() );
	  } 
	}  else {  //No byRankNames present
	 if (byRankQualifiers != null) {
      // The resource list's business model must be a BusinessModelImpl; any other model fails with
      // ClassCastException.
      BusinessModelImpl bmi = (BusinessModelImpl)bmResList.getBusinessModel();
      ExpressionPersistence03 expr03 = new ExpressionPersistence03(bmi);

		// An empty list writes no rankQualBy subelement, so it reads back as null qualifiers.
		if ( byRankQualifiers.size() > 0){
		  Element qualifierElement = 
		     IQObjectConvenience.newSubelement(element, ATTR_RANK_QUALIFIER_BY);
            for (Iterator it = byRankQualifiers.iterator(); it.hasNext(); ) {
			Object value = it.next();
				// Entries that are not expressions are skipped without error.
				if ( value instanceof ExpressionInterface) {
                expr03.writeExpr((ExpressionInterface)value,qualifierElement, bmResList);
			}
          }
		}
	 }
	}
	return element;
  }

  /**
   * Only qualifier expressions are reported as resources; plain rank names contribute nothing.
   */
  public List getResources (Class clazz, int expressiveness) {
	clazz = Utils.verifyResourceClass(clazz);
	ArrayList list = new ArrayList();
	if (byRankQualifiers != null) {
		int count = byRankQualifiers.size();
		for (int i = 0;  i < count;  i++)
			Utils.addResource(list, byRankQualifiers.get(i), clazz, expressiveness);
	}
	return list;
  }

  /**
   * Tries to replace all resources in this object instance matching "tuple1"
   * with those matching "tuple2"
   *
   * @param tuple1 the "from" tuple
   * @param tuple2 the "to" tuple
   * @param bmi the containing business model
   * @exception MetadataException if anything goes wrong
   */
  public void replaceResource(BusinessModelResource tuple1,
                              BusinessModelResource tuple2, BusinessModel bmi)
                       throws MetadataException
  {
    // The shorter overload always passes turf as true.
    replaceResource(tuple1, tuple2, bmi, true);
  }

  /**
   * Tries to replace all resources in this object instance matching "tuple1"
   * with those matching "tuple2"
   *
   * @param tuple1 the "from" tuple
   * @param tuple2 the "to" tuple
   * @param bmi the containing business model
   * @exception MetadataException if anything goes wrong
   */
  public void replaceResource(BusinessModelResource tuple1,
                              BusinessModelResource tuple2, BusinessModel bmi,
                              boolean turf )
                       throws MetadataException {
    // Qualifiers are replaced in place through set(), so the stored list must be mutable. Rank
    // names are not touched.
    if (byRankQualifiers != null) {
      for (int i = 0;  i < byRankQualifiers.size();  i++) {
		Object oneOut = byRankQualifiers.get( i );
		  if (oneOut instanceof ExpressionInterface) {
      		oneOut = singleReplaceResources
			  ((ExpressionInterface) oneOut, tuple1, tuple2, bmi, turf);
      		byRankQualifiers.set(i, oneOut);
		  }
      }
    }
	}

  protected void readIt (Element e, Map brs, BusinessModel businessModel)
						throws MetadataException {
    super.readIt(e, brs);
    Element element = e;
    String rankOrderAttr = IQObjectConvenience.getAttr( element, ATTR_RANK_ORDER );
    String rankTypeAttr = IQObjectConvenience.getAttr( element, ATTR_RANK_TYPE );
    if ( rankOrderAttr.equals( TOP_STR ) ) {
	  rankOrder = TOP;
	} else if ( rankOrderAttr.equals( BOTTOM_STR ) ) {
	  rankOrder = BOTTOM;
	} else {
	  Logger.error(IQMetadataResourceBundle.getStringResource( 
		"DataItemRankFilterRead.txt"), this);
      throw new MetadataException( IQMetadataResourceBundle.getStringResource( 
		"DataItemRankFilterRead.txt" ) );
	}

    if ( rankTypeAttr.equals( COUNT_STR ) ) {
	  rankType = COUNT;
	} else if ( rankTypeAttr.equals( SUM_STR ) )	{
	  rankType = SUM;
    } else if ( rankTypeAttr.equals( PERCENT_STR ) ) {
      rankType = PERCENT;
    } else {
	  Logger.error(IQMetadataResourceBundle.getStringResource( 
		"DataItemRankFilterTypeRead.txt"), this);
      throw new MetadataException( IQMetadataResourceBundle.getStringResource( 
		"DataItemRankFilterTypeRead.txt" ));
      }

    // A missing attribute gives a value of 0.
    value = IQObjectConvenience.getIntAttr( element, ATTR_RANK_VALUE, 0);

	includeTies = IQObjectConvenience.getBooleanAttr(element, ATTR_RANK_INCLUDE_TIES, false);
	
	String byRanks = IQObjectConvenience.getAttr( element, ATTR_RANK_BY );
    if (byRanks != null ) {
	  int len =  byRanks.length();
 	  if ( len > 0) {
        // The array is sized by the string's length, which is an upper bound on the token count.
        // For example, "A,B" (length 3) yields {"A", "B", null}. Trailing nulls stay in the array,
        // and write stops at the first one.
        String tempNames[] = new String[len]; 	
        // StringTokenizer skips empty tokens, so "A,,B" reads back as two names, not three.
        StringTokenizer tokenizer = new StringTokenizer(byRanks, ",");
        int i = 0;
	    while (tokenizer.hasMoreTokens()) {
		  tempNames[i++] = tokenizer.nextToken();
	    }
        if ( tempNames.length > 0) {
	      this.byRankNames = tempNames;
	    }
	  }
	} else { // No byRankNames, checking if there is any qualifiers
	  // Qualifiers are read only when there is no rankBy attribute, which mirrors the either/or
	  // choice made by write.
	  Element childElement =
		 IQObjectConvenience.getFirstSubelementNamed(element, ATTR_RANK_QUALIFIER_BY);
 	  if (childElement != null) {
        BusinessModelImpl bmi = (BusinessModelImpl)businessModel;
          ExpressionPersistence03 expr03 = new ExpressionPersistence03(bmi);

		// On an instance created by read() this is always null, so a fresh list is made.
		if (byRankQualifiers != null) {
		   byRankQualifiers.clear();
		} else 
			byRankQualifiers = new ArrayList();
		List qualifiers = expr03.getKidObjects (childElement, brs);
		byRankQualifiers.addAll(qualifiers);
	  }
    }
  }
 
  public static DataItemRankFilter read(Element parent,
                                              Map businessModelResourceMap,
                                              BusinessModel businessModel
                                              )
                                              throws MetadataException  {
    // Starts with value 0 and includeTies false until readIt overwrites them.
    DataItemRankFilter instance = new DataItemRankFilter();
    instance.readIt(parent, businessModelResourceMap, businessModel);
    return instance;
  }

  // classForName() takes a String and returns the class, throws exception
  static Class classForName(String clname) {
    try {
      return Class.forName(clname);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Filled lazily by setRankQualifiers. Access is unsynchronized, so concurrent first calls may
   * each look the class up.
   */
  static Class expressionInterfaceClass;

}
