/*
 * XMLDataItem presents one column of embedded data as a DataItem. The column constructor copies
 * the name, label and SAS format from an EmbeddedDataColumn and turns its type text into an
 * expression-type code. State is held only in the name, label, format, hidden flag, expression
 * type and extended type fields. Nearly every other interface method returns an empty list, null
 * or a fixed boolean, or ignores its arguments. The name also serves as the ID and the result set
 * ID, and getIdentityString builds its text from the label, that ID and the description.
 */
package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemExtendedType;
import com.ralnoro.iquery.metadata.business.Lookup;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.serverprop.Function;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Mostly empty implementation of DataItem.
 */
public class XMLDataItem implements DataItem
{
  /**
   * Stays null until setName is called; getName, getID and getResultSetID all return it.
   */
  private String _name;
  /**
   * Null until set; becomes "InvalidLabel" when the column constructor catches a
   * MetadataException.
   */
  private String _label;
  /**
   * Stays 0 unless the column constructor or setExpressionType sets it, to 3 for strings or 2 for
   * numerics.
   */
  private int _expressionType = 0;
  /**
   * Shared by getFormat and setFormat; the column constructor sets it to "InvalidFormat" when
   * reading the column fails.
   */
  public String _sasFormat;
  /**
   * Starts as NONE, so getExtendedType returns null only after setExtendedType(null).
   */
  private DataItemExtendedType extendedType = DataItemExtendedType.NONE;
  /**
   * False by default; only setIsHidden and the column constructor write it.
   */
  private boolean _isHidden;


  /**
   * Default constructor
   */
  public XMLDataItem()
  {
  }


  /**
   * Constructor that takes an embedded column metadata object.
   *
   * @param column the embedded data column
   */
  public XMLDataItem(EmbeddedDataColumn column)
  {
    // The name is set outside the try, so it is kept even when reading the label or format fails.
    _isHidden = false;
    setName(column.getName());
    try
    {
      // If getLabel throws, setFormat is not reached, and both fields get their placeholder values
      // in the catch.
      setLabel(column.getLabel());
      setFormat(column.getSASFormat());
    }
    catch (MetadataException me)
    {
      // Both fields are overwritten here, so a label already stored before getSASFormat threw is
      // replaced by "InvalidLabel" too.
      _label = "InvalidLabel";
      _sasFormat = "InvalidFormat";
    }
    // 3 = string expression type, 2 = numeric expression type
    if (column.getType().equalsIgnoreCase("String"))
    {
      // The match ignores case, so "STRING" also gives 3; any type other than String or Numeric
      // leaves the code at 0.
      setExpressionType(3);
    }
    else if (column.getType().equalsIgnoreCase("Numeric"))
    {
      setExpressionType(2);
    }
  }


  public List getValidActions()
  {
    return new ArrayList();
  }


  public List getSupportedActionsList()
  {
    return new ArrayList();
  }


  /**
   * No action is ever reported as supported, because setActionSupported stores nothing.
   */
  public boolean isActionSupported(DataItemActionType dataItemActionType)
  {
    return false;
  }


  public void setActionSupported(DataItemActionType dataItemActionType, boolean b) throws MetadataException
  {
    ;
  }


  /**
   * Null stands for no sort direction; setSortDirection ignores its argument, so this result never
   * changes.
   */
  public DataItemActionType getSortDirection()
  {
    return null;
  }


  public void setSortDirection(DataItemActionType dataItemActionType) throws MetadataException
  {
    ;
  }


  public void setSortCriteria(List list)
  {
  }


  public List getSortCriteria()
  {
    return new ArrayList();
  }


  public DataItemActionType getUsage()
  {
    return null;
  }


  public void setUsage(DataItemActionType dataItemActionType) throws MetadataException
  {
    ;
  }


  public boolean isFormattingForced()
  {
    return false;
  }


  public void setFormattingForced(boolean b)
  {
  }


  /**
   * Null means no aggregation; setAggregationType keeps nothing.
   */
  public Function getAggregationType()
  {
    return null;
  }


  public void setAggregationType(Function function) throws MetadataException
  {
    ;
  }


  /**
   * Returns null rather than an empty list, unlike the other list getters here, so callers must
   * check for null.
   */
  public List getValidAggregationTypes()
  {
    return null;
  }


  public List getSupportedAggregationTypesList()
  {
    return new ArrayList();
  }


  public void setAggregationTypeSupported(Function function, boolean b) throws MetadataException
  {
    ;
  }


  public boolean isAggregationTypeSupported(Function function)
  {
    return false;
  }


  public void addStep(StepInterface stepInterface)
  {
  }


  /**
   * Any index gives null, since addStep and setSteps store nothing.
   */
  public StepInterface getStep(int i)
  {
    return null;
  }


  public List getSteps()
  {
    return new ArrayList();
  }


  public List getSteps(boolean b)
  {
    return new ArrayList();
  }


  public void setSteps(List list)
  {
  }


  public void removeStep(int steps)
  {
  }


  public void total()
  {
  }


  public void setExpression(ExpressionInterface expressionInterface) throws MetadataException
  {
    ;
  }


  /**
   * No expression is kept, which matches isCalculatedItem returning false.
   */
  public ExpressionInterface getExpression()
  {
    return null;
  }


  public StructureOfDataItem getStructure()
  {
    return null;
  }


  public String getFormat()
  {
    return _sasFormat;
  }

  public void setFormat(String f)
  {
    _sasFormat = f;
  }


  /**
   * Every format is accepted, and setFormat stores its argument without any check.
   */
  public boolean isValidFormat(String format)
  {
    return true;
  }


  public void setLookupType(Lookup lookup)
  {
  }


  public Lookup getLookupType()
  {
    return null;
  }


  public boolean isHidden()
  {
    return _isHidden;
  }


  public void setIsHidden(boolean b)
  {
    _isHidden = b;
  }


  public boolean isCalculatedItem()
  {
    return false;
  }


  /**
   * The constructor gives 0, 2 or 3, but setExpressionType accepts any int.
   */
  public int getExpressionType()
  {
    return _expressionType;
  }


  public void setExpressionType(int i)
  {
    _expressionType = i;
  }


  public DataItemExtendedType getExtendedType()
  {
    return extendedType;
  }


  /**
   * Stores the argument as given. Null is not rejected.
   */
  public void setExtendedType(DataItemExtendedType dataItemExtendedType) throws MetadataException
  {
    extendedType = dataItemExtendedType;
  }


  public List getResources(Class aClass, int filterParam)
  {
    return new ArrayList();
  }


  /**
   * Delegates with true as the last argument. The four-argument form does nothing.
   */
  public void replaceResource(BusinessModelResource originalResource, BusinessModelResource newResource, BusinessModel bm) throws MetadataException
  {
    replaceResource(originalResource, newResource, bm, true);
  }


  public void replaceResource(BusinessModelResource businessModelResource, BusinessModelResource businessModelResource1, BusinessModel businessModel, boolean b) throws MetadataException
  {
    ;
  }


  /**
   * Always usable, so getReasonsUnusable gives an empty list.
   */
  public boolean isUsableInQuery()
  {
    return true;
  }


  public List getReasonsUnusable()
  {
    return new ArrayList();
  }


  public BusinessModel getBusinessModel()
  {
    return null;
  }


  /**
   * Stores any value, null included, and never throws, even though the signature allows it.
   */
  public void setLabel(String s) throws MetadataException
  {
    _label = s;
  }


  public void setDescription(String s) throws MetadataException
  {
    ;
  }


  public Date getCreated()
  {
    return null;
  }


  public Date getUpdated()
  {
    return null;
  }


  /**
   * The item is never persistable, yet getReasonsNotPersistable returns null rather than a list of
   * reasons.
   */
  public boolean isPersistable()
  {
    return false;
  }


  public List getReasonsNotPersistable()
  {
    return null;
  }


  public boolean isContainedInBusinessModel()
  {
    return false;
  }


  public String getIntraModelID()
  {
    return null;
  }


  public void setIntraModelID(String s) throws InvalidIDException
  {
    ;
  }


  /**
   * The item's name doubles as its ID and as its result set ID (see getResultSetID). getId, with
   * different casing, always returns null.
   */
  public String getID() throws InvalidIDException
  {
    // Returns null before setName is called and never throws InvalidIDException.
    return getName();
  }


  public boolean isIDOK()
  {
    return false;
  }


  public void setExtendedAttributes(EntityInterface i)
  {
  }


  public EntityInterface getExtendedAttributes()
  {
    return null;
  }


  public List getMemberProperties() throws MetadataException
  {
    return null;
  }


  public Level getStartingLevel() throws MetadataException
  {
    return null;
  }


  public void setMemberProperties(List list) throws MetadataException
  {
    ;
  }


  public void setStartingLevel(Level level) throws MetadataException
  {
    ;
  }


  public boolean isReadOnly()
  {
    return false;
  }


  public boolean isOrphaned()
  {
    return false;
  }


  public void addListener(PropertyChangeListener propertyChangeListener)
  {
    ;
  }


  public void removeListener(PropertyChangeListener propertyChangeListener)
  {
    ;
  }


  public List getListeners()
  {
    return new ArrayList();
  }


  public void propertyChange(PropertyChangeEvent propertyChangeEvent)
  {
    ;
  }


  public String getName()
  {
    return _name;
  }


  public void setName(String name)
  {
    _name = name;
  }


  /**
   * Unlike getID, this returns null whatever the name is.
   */
  public String getId()
  {
    return null;
  }


  /**
   * setResultSetID ignores its argument, so the result set ID always follows the name.
   */
  public String getResultSetID()
  {
    return this.getName();
  }


  public void setResultSetID(String s) throws MetadataException
  {
    ;
  }


  public void setId(String s) throws MetadataException
  {
    ;
  }


  public boolean isUnresolved()
  {
    return false;
  }


  /**
   * Nothing is written; callers get null instead of an element.
   */
  public Element writeExternalReference(Element element, BusinessModelResourceList businessModelResourceList) throws MetadataException
  {
    return null;
  }


  public Element writeUse(Element element, BusinessModelResourceList businessModelResourceList) throws MetadataException
  {
    return null;
  }


  public String getLabel()
  {
    return _label;
  }


  public String getDescription()
  {
    return null;
  }


  /**
   * Identity description
   *
   * @return type, label, ID and description of this item
   */
  
  public String getIdentityString()
  {
    // getDescription always returns null here, so the text always ends with Description="null".
    String identityString = "";
    // For a column named AGE with label Age, the result is Type="XMLDataItem", Label="Age",
    // ID="AGE", Description="null".
    identityString = identityString + "Type=\"" + "XMLDataItem\", ";
    identityString = identityString + "Label=\"" + getLabel() + "\", ";
    try
    {
      // getID here never throws, so the ID part is always included.
      identityString = identityString + "ID=\"" + getID() + "\", ";
    }
    catch (MetadataException e)
    {
      // no ID to add
    }
    identityString = identityString + "Description=\"" + getDescription() + "\"";
    return identityString;
  }


  public Object clone() throws CloneNotSupportedException
  {
    // Items of this class can never be cloned.
    throw new CloneNotSupportedException();
  }


  public boolean containsUserTypedAggregation() throws MetadataException
  {
    return false;
  }


  public List getLeafDataItems()
  {
    return new ArrayList();
  }


  /**
   * isFormattingForced is always false here, so this is the same as getExpressionType.
   */
  public int getExpressionTypeIgnoringFormattingForced()
  {
    return getExpressionType();
  }

}
