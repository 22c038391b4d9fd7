/*
 * Acts as a DataItem for one column of embedded data, keeping only a name, label, SAS format,
 * expression type, hidden flag and extended type. The constructor copies these from an
 * EmbeddedDataColumn. Nearly every other interface method is a setter that does nothing or a
 * getter returning null, false, true or an empty list, so steps, sorting, aggregation, lookups and
 * localized text have no effect. The name doubles as ID and result set ID, and the label serves as
 * the text form.
 */
package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemExtendedType;
import com.ralnoro.iquery.metadata.business.Lookup;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.util.LocalizableString;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

public class XMLDataItem implements DataItem
{

	private String _name;
	private String _label;
	/**
	 * Stays 0 unless the constructor matched the column type: 3 for String and 2 for Numeric.
	 */
	private int _expressionType = 0;
	/**
	 * Read by getFormat and written by setFormat, or directly because the field is public.
	 */
	public  String _sasFormat;
	private DataItemExtendedType extendedType = DataItemExtendedType.NONE;
	private boolean _isHidden;


	/**
	 * Leaves every field at its default: name, label and format null, expression type 0, not
	 * hidden, extended type NONE.
	 */
	public XMLDataItem()
	{
	}

  public XMLDataItem(EmbeddedDataColumn inputColumn)
  {
    _isHidden=false;
    setName(inputColumn.getName());
    try
    {
      setLabel(inputColumn.getLabel());
      // If reading either the label or the format throws, both fields get placeholder strings, so
      // a label set successfully just before a failing format lookup is replaced as well.
      setFormat(inputColumn.getSASFormat());
    }
    catch(MetadataException e) { _label="InvalidLabel";  _sasFormat="InvalidFormat"; }

    // The match ignores case, so numeric also gives 2; any other type leaves the expression type
    // at 0.
    if(inputColumn.getType().equalsIgnoreCase("String"))
    setExpressionType(3);
    else if(inputColumn.getType().equalsIgnoreCase("Numeric"))
    setExpressionType(2);
  }

	public java.util.List<DataItemActionType> getValidActions()
	{
		return Collections.emptyList();
	}

	public java.util.List<DataItemActionType> getSupportedActionsList()
	{
		return Collections.emptyList();
	}

	/**
	 * Always false, in line with getValidActions and getSupportedActionsList returning empty
	 * lists.
	 */
	public boolean isActionSupported(final com.ralnoro.iquery.metadata.business.DataItemActionType action)
	{
		return false;
	}

	public void setActionSupported(final DataItemActionType action, final boolean b) throws MetadataException
	{
	}

	public DataItemActionType getSortDirection()
	{
		return null;
	}

	public void setSortDirection(final DataItemActionType sortDirection) throws MetadataException
	{
	}

	/**
	 * Ignored; getSortCriteria returns an empty list whatever is passed here.
	 */
	public void setSortCriteria(final List<String[]> sortCriteria)
	{
	}

	public List<String[]> getSortCriteria()
	{
		return Collections.emptyList();
	}

	public DataItemActionType getUsage()
	{
		return null;
	}

	public void setUsage(final DataItemActionType usage) throws MetadataException
	{
	}

	/**
	 * Always false, which is why getExpressionTypeIgnoringFormattingForced can just return
	 * getExpressionType.
	 */
	public boolean isFormattingForced()
	{
		return false;
	}

	public void setFormattingForced(final boolean value)
	{
	}

	public Function getAggregationType()
	{
		return null;
	}

	public void setAggregationType(final Function aggregationType) throws MetadataException
	{
	}

	public List<Function> getValidAggregationTypes()
	{
		return Collections.emptyList();
	}

	public List<Function> getSupportedAggregationTypesList()
	{
		return Collections.emptyList();
	}

	public void setAggregationTypeSupported(final Function aggregationType, final boolean b) throws MetadataException
	{
	}

	public boolean isAggregationTypeSupported(final Function aggregationType)
	{
		return false;
	}

	/**
	 * Steps are never stored: addStep, setSteps and removeStep do nothing, getStep returns null
	 * and hasSteps returns false.
	 */
	public void addStep(final StepInterface step)
	{
	}

	public StepInterface getStep(final int stepNumber)
	{
		return null;
	}

	public boolean hasSteps()
	{
		return false;
	}

	public List<StepInterface> getSteps()
	{
		return Collections.emptyList();
	}

	public List<StepInterface> getSteps(final boolean includeBaseDataItems)
	{
		return Collections.emptyList();
	}

	public void setSteps(final List<? extends StepInterface> steps)
	{
	}

	public void removeStep(final int stepNumber)
	{
	}

	public void total()
	{
	}

	public void setExpression(final ExpressionInterface expression) throws MetadataException
	{
	}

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

	public void setFormat(final String format)
	{
		_sasFormat = format;
	}

	/**
	 * Accepts any string, including null; setFormat does no checking either.
	 */
	public boolean isValidFormat(final String format)
	{
		return true;
	}

	public void setLookupType(final Lookup lookupType)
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

	/**
	 * The only way to change the hidden flag, which the column constructor sets to false.
	 */
	public void setIsHidden(final boolean hidden)
	{
		_isHidden = hidden;
	}

	public boolean isCalculatedItem()
	{
		return false;
	}

	public int getExpressionType()
	{
		return _expressionType;
	}
	public void setExpressionType(int expressionType)
	{
		_expressionType = expressionType;
	}

	public DataItemExtendedType getExtendedType()
	{
		return extendedType;
	}

	public void setExtendedType(final DataItemExtendedType type) throws MetadataException
	{
		extendedType = type;
	}

	/**
	 * Returns an empty list for every type and flags value.
	 */
	public <T> List<T> getResources(@Nonnull final Class<T> type, final int flags)
	{
		return Collections.emptyList();
	}

	/**
	 * Delegates to the four-argument form with updateCopyLink true, which does nothing.
	 */
	public void replaceResource(final BusinessModelResource oldResource, final BusinessModelResource newResource, final BusinessModel model) throws MetadataException
	{
	  replaceResource(oldResource, newResource, model, true);
	}

	public void replaceResource(final BusinessModelResource oldResource, final BusinessModelResource newResource, final BusinessModel model, final boolean updateCopyLink) throws MetadataException
	{
	}

	public boolean isUsableInQuery()
	{
		return true;
	}

	public List<Reason> getReasonsUnusable()
	{
		return Collections.emptyList();
	}

	public BusinessModel getBusinessModel()
	{
		return null;
	}

	/**
	 * Only this one-argument setter changes the label; the locale form and setLabels are ignored.
	 */
	public void setLabel(final String label) throws MetadataException
	{
		_label = label;
	}

	public List<Reason> getReasonsLabelNotValid(final String label) throws MetadataException
	{
		return Collections.emptyList();
	}

	public void setDescription(final String description) throws MetadataException
	{
	}

	public Date getCreated()
	{
		return null;
	}

	public Date getUpdated()
	{
		return null;
	}

	public boolean isPersistable()
	{
		return false;
	}

	public List<Reason> getReasonsNotPersistable()
	{
		return Collections.emptyList();
	}

	public boolean isContainedInBusinessModel()
	{
		return false;
	}

	public String getIntraModelID()
	{
		return null;
	}

	public void setIntraModelID(final String intraModelID) throws InvalidIDException
	{
	}

	/**
	 * The ID is the column name, unlike getId, which returns null.
	 */
	public String getID() throws InvalidIDException
	{
		return getName();
	}

	public boolean isIDOK()
	{
		return false;
	}

	public void setExtendedAttributes(final EntityInterface attributeMap)
	{
	}

	public EntityInterface getExtendedAttributes()
	{
		return null;
	}

	public List<String> getMemberProperties() throws MetadataException
	{
		return Collections.emptyList();
	}

	public Level getStartingLevel() throws MetadataException
	{
		return null;
	}

	public String getStartingLevelName() throws MetadataException
	{
		return null;
	}

	public void setMemberProperties(final List<String> properties) throws MetadataException
	{
	}

	public void setStartingLevel(final Level level) throws MetadataException
	{
	}

	public void setStartingLevelName(final String levelName) throws MetadataException
	{
	}

	public boolean isReadOnly()
	{
		return false;
	}

	public boolean isOrphaned()
	{
		return false;
	}

	public void addListener(final PropertyChangeListener listener)
	{
	}

	public void removeListener(final PropertyChangeListener listener)
	{
	}

	/**
	 * A new empty list on each call, since addListener stores nothing.
	 */
	public List<PropertyChangeListener> getListeners()
	{
		return new ArrayList<>();
	}

	public void propertyChange(final PropertyChangeEvent event)
	{
	}

	public String getName()
	{
		return _name;
	}

  public void setName(String name) { _name=name; }

	public String getId()
	{
		return null;
	}

	/**
	 * Same value as getID, the column name.
	 */
	public String getResultSetID()
	{
	  return getName();
	}

	public void setResultSetID(final String resultSetID) throws MetadataException
	{
	}

	public void setId(final String id) throws MetadataException
	{
	}

	public boolean isUnresolved()
	{
		return false;
	}

	public String getLabel()
	{
		return _label;
	}

	public String getDescription()
	{
		return null;
	}

	public String getIdentityString()
	{

	  // For label "Sales" and name "S1" the result is: Type="XMLDataItem", Label="Sales", ID="S1",
	  // Description="null". The description is always null, and a null is concatenated as the
	  // word.
	  String out= "";

	  out += "Type=\"XMLDataItem\", ";
	  out += "Label=\""+getLabel()+"\", ";
	  try
	  {
	  out += "ID=\""+getID()+"\", ";
	  }catch(MetadataException e){}
	  out += "Description=\""+getDescription()+"\"";

	  return out;
  }

	/**
	 * Always throws, so this item cannot be copied through clone.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	}

	public boolean containsUserTypedAggregation() throws MetadataException
	{
		return false;
	}

	/**
	 * Has no child items, so the new list is empty.
	 */
	public List<DataItem> getLeafDataItems()
	{
		return new ArrayList<>();
	}

	public int getExpressionTypeIgnoringFormattingForced()
	{
		return getExpressionType();
	}

	public void setDescription(final String description, final Locale locale) throws MetadataException
	{
	}

	public void setDescriptions(final LocalizableString descriptions) throws MetadataException
	{
	}

	public void setLabel(final String label, final Locale locale) throws MetadataException
	{
	}

	public void setLabels(final LocalizableString labels) throws MetadataException
	{
	}

	public String getDescription(final Locale locale)
	{
		return getDescription();
	}

	public LocalizableString getDescriptions()
	{
		return null;
	}

	/**
	 * The locale is ignored; every locale gets the one stored label.
	 */
	public String getLabel(final Locale locale)
	{
		return getLabel();
	}

	public LocalizableString getLabels()
	{
		return null;
	}

	public String toString(final Locale locale)
	{
		return getLabel(locale);
	}

	/**
	 * Uses the label, not the name, so an item whose label was never set returns null here.
	 */
	public String toString()
	{
		return getLabel();
	}

	public DataItemActionType getGroupFormatting() throws MetadataException
	{
		return null;
	}

	public DataItemActionType getSortFormatting() throws MetadataException
	{
		return null;
	}

	public void setGroupFormatting(final DataItemActionType groupFormatting) throws MetadataException
	{
	}

	public void setSortFormatting(final DataItemActionType sortFormatting) throws MetadataException
	{
	}

	/**
	 * Returns null, since getIntraModelID always does.
	 */
	public String getLocalizationID() throws MetadataException
	{
		return getIntraModelID();
	}

	public PropertyList getLocalizableProperties(final Locale locale) throws MetadataException
	{
		return null;
	}

	public void setLocalizableProperties(final Locale locale, final PropertyMap map) throws MetadataException
	{
	}

	/**
	 * An empty string rather than null, unlike most other getters in this class.
	 */
	public String getLocalizationPrependKey()
	{
		return "";
	}
}
