/*
 * Stores sort criteria as a list of string arrays and persists them as attributes of one XML
 * element. Input lists are checked and deep-copied. Both get and clone hand out fresh copies, so
 * stored arrays are never shared. writeDefinition writes each array as a comma-separated attribute
 * named crit1, crit2 and so on. consumeAttributes reads those attributes back in order and splits
 * each one into an array, replacing whatever was held before.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Note: This is similar to DataItemReferenceSortCriteria but
 * has less functionality as it currently only read/writes
 * sort criteria out as arrays (e.g. 2 elements per array) 
 * instead of full object elements. 
 */
class OlapDataItemSortCriteria extends AbstractModelItem {

  /**
   * Null only after the no-argument constructor and before consumeAttributes runs; get, clone and
   * writeDefinition all accept null.
   */
  private List<String[]> _criteria = null;
  private static final String ATTR_PREFIX = "crit";
  /**
   * With no criteria, get returns a new empty list and writeDefinition writes no crit attributes.
   */
  OlapDataItemSortCriteria() {
    _criteria = null;
  }
  OlapDataItemSortCriteria(List<String[]> criteria) {
    // A validated copy is stored, so later changes to the caller's list or arrays do not reach
    // this item.
    _criteria = validateAndCopyCriteria(criteria);
  }
  /**
   * Get all sort criteria combinations.
   * @return The combinations.  Will be non-null
   */
  public List<String[]> get() {
    // Each array is cloned, so a caller editing the returned arrays cannot change the stored
    // criteria.
    return copyCriteria(_criteria);
  }

  /**
   * A null list gives an empty list. A non-String[] element, including a null element, throws
   * IQueryServicesIllegalArgumentException, as does a null string inside an array. For example,
   * [{"a","b"}, null] fails on the second element.
   */
  private static List<String[]> validateAndCopyCriteria(final List<String[]> criteria) {
    final List<String[]> out;
    if (criteria == null) {
      out = new ArrayList<String[]>();
    } else {
      final int size = criteria.size();
      out = new ArrayList<String[]>(size);
      for (int i=0; i<size; i++) {
        Object obj = criteria.get(i);
        // The instanceof test is needed because an unchecked or raw list can still hold other
        // types.
        if (!(obj instanceof String[])) {
          throw new IQueryServicesIllegalArgumentException(IQMetadataResourceBundle.getMessageFormatter("DataItemReferenceSortCriteriaBadObjectInList.fmt.txt", //$NON-NLS-1$
              obj == null ? "null" : obj.getClass().getName())); 
        }
        final String[] sa = (String[])obj;
        for (int j=0; j<sa.length;j++) {
          if (sa[j] == null) {
            throw new IQueryServicesIllegalArgumentException(IQMetadataResourceBundle.getMessageFormatter("DataItemReferenceSortCriteriaBadObjectInList.fmt.txt", //$NON-NLS-1$
                      obj.getClass().getName())); 
          }
        }
        
        // A shallow array clone is enough because strings are immutable.
        out.add(sa.clone());
      }
    }
    return out;
  }
  
  private static List<String[]> copyCriteria(List<String[]> criteria) {
    List<String[]> out = null;
    if (criteria == null) {
      out = new ArrayList<String[]>();
    } else {
      final int size = criteria.size();
      out = new ArrayList<String[]>(size);
      for (int i=0;i<size;i++) {
        String[] sa = criteria.get(i);

        // No null checks here, since stored arrays come from validateAndCopyCriteria or from
        // consumeAttributes, which adds only non-null arrays.
        out.add(sa.clone());
      }
    }
    return out;
  }
  @Override
  public Object clone() throws CloneNotSupportedException {
    OlapDataItemSortCriteria out = (OlapDataItemSortCriteria)super.clone();
    // super.clone would share the same list, so it is replaced with a copy.
    out._criteria = copyCriteria(_criteria);
    return out;
  }
  @Override
  protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {

    super.writeDefinition(thisElement, writingContext);
    if (_criteria != null)
    {
        int size = _criteria.size();
        for (int i = 0; i < size; ++i)
        {
        	String[] oneMultiCriteria = _criteria.get(i);
        	// Names are 1-based: with {"a","b"} and {"c"}, index 0 becomes crit1 and index 1
        	// becomes crit2, each holding that array's values comma-separated.
        	IQModelImplUtilities.setCommaSeparatedStringAttr(thisElement, ATTR_PREFIX+(i+1), oneMultiCriteria);
        }
    }

}	
  @Override
  public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
	  super.consumeAttributes(attrsProvider);
	  // Starting from a new list means a second read replaces the criteria instead of appending to
	  // them.
	  _criteria = new ArrayList<String[]>();
	  String[] allCriteriaOriginallyAsList = attrsProvider.consumeOrderedPrefixNAttrs(ATTR_PREFIX);
	  try
	    {
	      for (int i = 0; i < allCriteriaOriginallyAsList.length; i++)
	      {
	       String attrValue = allCriteriaOriginallyAsList[i];
	       // Null values and null split results are skipped, so the list can be shorter than the
	       // array of attribute values.
	       if (attrValue != null)
	       {
	        String[] oneMultiCriteria = CommaSeparatedString.split(attrValue);
	        if (oneMultiCriteria != null)
	        {
	          _criteria.add(oneMultiCriteria);
	        }
	       }
	      }
	    }
	    catch (IOException e)
	    {
	      // IOException from splitting is wrapped, because this method declares only SAXException.
	      throw new SAXException(e);
	    }
  }
/* (non-Javadoc)
   * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelItem#accumulateDirectlyReferencedItemsInDownwardDefinition(java.util.List)
   */
  @Override
  protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {

  }

  /* (non-Javadoc)
   * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelItem#replaceDirectReferences(java.lang.Object, java.lang.Object)
   */
  @Override
  protected void replaceDirectReferences(Object oldObject, Object newObject) {

  }
/* (non-Javadoc)
 * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelItem#getDefinitionElementName()
 */
@Override
protected String getDefinitionElementName() {
	 return "OlapDataItemSortCriteria";
}
}
