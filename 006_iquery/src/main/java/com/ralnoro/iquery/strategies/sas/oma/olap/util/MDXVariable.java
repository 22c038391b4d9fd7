package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.OMAWrapper;
import com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMeasure;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.StepManager;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.IOMServerUtils;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.CalculatedMeasure;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.olap.MetadataInterface;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The <CODE>MDXVariable</CODE> class represents a single MDX member, set or
 * measure variable within a query.
 * 
 */
public class MDXVariable
{

  /**
   * A String representing a aggregate token when processing the MDX Scrubber.
   */
  private static final String   AGGREGATE             = " AGGREGATE_TOTAL as \'";

  /**
   * A String representing a member token used with the MDX Scrubber.
   */
  private static final String   MEMBER                = "MEMBER ";

  /**
   * A String representing a set token used with the MDX Scrubber.
   */
  private static final String   SET                   = "SET ";

  /**
   * A String representing a special aggregate token when processing the MDX
   * Scrubber.
   */
  private static final String   SPECIAL_AGGRE         = " AGGREGATE(";
  
  /**
   * Used as the default for optional MDX options. A method that finds nothing to add returns this
   * value, and callers test its length.
   */
  private static final String EMPTY_STRING = "";

  /**
   * This is the separator used for a user-assigned measure group. The calculated measure's own
   * group is written instead as "GROUP = '...'" by
   * honorUserDefinedMemberPropertiesAppliedToCalculatedMeasure.
   */
  private static final String   GROUP                 = " GROUP=";
  private static final Logger             _logger              = LogManager.getLogger(MDXVariable.class);

  /**
   * getMDXExpression logs metadata errors to this logger, which is registered under
   * MDXGenerationUtil rather than under this class.
   */
  private static final Logger       _mdxLogger         = LogManager.getLogger(MDXGenerationUtil.class);

  /**
   * A flag indicator as to whether the DataItem should be AGGREGATE_TOTAL.
   */
  private boolean               _aggregateOn          = false;

  /**
   * A flag indicator as to whether COALESCE complex empty cells is on.
   */
  private boolean                      _coalesceEmpty        = false;

  /**
   * Passed as-is to MDXGenerationUtil.buildDisabledTotalsClause when the phrase is built.
   */
  private boolean                        _disableTotal                         = false;

  /**
   * A String representing the first axis dimension name.
   */
  private String                _firstHierarchy       = null;

  /**
   * An integer representing the number of times the label has appeared within
   * the SELECT screen.
   */
  private int                   _counter              = 0;

  /**
   * A DataItem object.
   */
  private DataItem              _dataItem;

  /**
   * The constructor or setSteps sets this, or getMDXExpression resolves it lazily from the data
   * item's business model.
   */
  private DataSelection _dataSelection = null;

  /**
   * A String representing the data format string.
   */
  private String                _format               = null;

  /**
   * When true, setLabel(String) always adds the "&counter" prefix, even for a unique non-blank
   * label.
   */
  private boolean               _isSpecialLabel       = false;

  /**
   * A String representing the MDX label associated with the DataItem.
   */
  private String                _label;

  /**
   * A String representing the MDX expression associated with the DataItem
   * object.
   */
  private String                _mdxExpression        = null;

  /**
   * Reference to a query for OLAP metadata
   */
  private MetadataInterface     _metadataI;

  /**
   * A flag indicator as to whether the DataItem should be SPECIAL_AGGREGATE.
   */
  private boolean               _specialAggrOn        = false;

  /**
   * When this is non-null, both MDX builders pass the expression through StepManager.generateMDX
   * and store the result back.
   */
  private StepManager           _stepManager          = null;

  /**
   * A String representing the MDX type associated with the DataItem object.
   * The type is required when building the QUERY clause of the MDX string.
   * Valid types are SET and MEMBER.
   */
  private String                _type;

  /**
   * Constructor
   * 
   * @param metadataI
   *          A metadataInterface.
   * @param object
   *          A dataItem/expression.
   * @param isOnAxis
   *          Whether the data item is placed on an axis.
   * @param dataSelection
   *          The data selection containing the data item.
   * @throws GenerationException
   *           if there are problems with the provided data items
   */
  public MDXVariable(MetadataInterface metadataI, Object object, boolean isOnAxis, DataSelection dataSelection)
    throws GenerationException
  {
    // The data selection may be null here; getMDXExpression fills it in later from the data item's
    // business model, but getMDXForFilter and getMDXPhrase dereference it directly and need it
    // set, either here or through setSteps.
    this._metadataI = metadataI;
    this._dataItem = null;
    this._dataSelection = dataSelection;
    
    if (object instanceof DataItem)
    {
      this._dataItem = (DataItem) object;
    }
    else if (object instanceof ExpressionInterface)
    {
      // Only the first DataItem referenced by the expression is kept, and it drives the structure,
      // label and expression used later. An expression that references no DataItem is rejected.
      List<DataItem> daList = ((ExpressionInterface) object).getResources(DataItem.class, BusinessModel.SEARCH_NONRECURSIVELY);
      if (daList.size() > 0)
      {
        this._dataItem = daList.get(0);
      }
      else
      {
        Object[] msgArgs = {object.toString(),
          IQDataServicesResourceBundle.getStringResource("MDXVariableHierNameNoDataItem.txt")};
        ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
        GenerationException e = new GenerationException(msF);
        throw e;
      }
    }
    else
    {
      Object[] msgArgs = {object.toString(),
        IQDataServicesResourceBundle.getStringResource("MDXVariableHierNameBadObject.txt")};
      ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
      GenerationException e = new GenerationException(msF);
      throw e;
    }

    StructureOfDataItem structure = this._dataItem.getStructure();
    // a non-measure data item on an axis uses a set, everything else a member
    if (!structure.equals(StructureOfDataItem.STRUCTURE_MEASURE) &&
       (structure == StructureOfDataItem.STRUCTURE_MEASURE || isOnAxis))
    {
      this._type = SET;
    }
    else
    {
      this._type = MEMBER;
      // Measures always become a MEMBER without aggregation. A non-measure item that is not on an
      // axis also becomes a MEMBER, but it is wrapped as AGGREGATE_TOTAL in getMDXPhrase.
      if (structure != StructureOfDataItem.STRUCTURE_MEASURE && !isOnAxis)
      {
        this._aggregateOn = true;
      }
    }
  }

  /**
   * Returns the number of times the label has appeared within the SELECT screen.
   * 
   * @return An integer representing a counter.
   */
  public int getCounter()
  {
    return this._counter;
  }

  /**
   * @return Returns the label of the DataItem that represents
   *         an OLAP expression or an OLAP resource containing the following
   *         resources types: Measure and Hierarchy
   */
  public String getLabel()
  {
    return this._label;
  }

  /**
   * Retrieves MDX expression associated with the DataItem object.
   * 
   * @return A String representing an MDX expression.
   */
  public String getMDXExpression()
  {
    String returnValue = this._mdxExpression;

    // The data selection found here is cached in the field, so this getter can change what the
    // later builders see.
    if (this._dataSelection == null &&
        this._dataItem != null)
    {
      BusinessModel busModel = this._dataItem.getBusinessModel();
      if (busModel instanceof DataSelection)
      {
        this._dataSelection = (DataSelection) busModel;
      }
    }

    // build the calculated member contribution
    if (this._dataSelection != null &&
         this._dataSelection.getQueryProperty(BusinessQueryProperty.BUSINESS_QUERY_OLAP_CALCULATED_MEMBERS))
    {

      boolean hasCalculatedMembers = false;

       ExpressionInterface expression = this._dataItem.getExpression();
       // Only a plain Hierarchy expression can gain AddCalculatedMembers. Any metadata error while
       // counting members is logged, and the expression is returned unwrapped.
       if (!(expression instanceof ResourceAwareStringExpression) &&
           (expression instanceof Hierarchy))
       {
          Hierarchy hierarchy = (Hierarchy) expression;
          try
            {
              if (hierarchy.getCalculatedMembers().size() > 0)
              {
                hasCalculatedMembers = true;
              }
            }
            catch (MetadataException e)
            {
              if (_mdxLogger.isEnabled(Level.ERROR))
              {
                _mdxLogger.error(e.getLocalizedMessage(), e);
              }
            }
         }

      if (hasCalculatedMembers)
      {
        StringBuilder coreExpression = new StringBuilder();
        // This result is returned only and never stored. For example, "[Geo].Members" becomes
        // "AddCalculatedMembers([Geo].Members)".
        coreExpression.append("AddCalculatedMembers(").append(this._mdxExpression).append(")");
        returnValue = coreExpression.toString();
      }
    }

    return returnValue;
  }

  /**
   * Returns the MDX filter phrase to be used within the MDX query string
   * associated with the MDXEngine object.
   * 
   * @return A String representing the MDX phrase.
   * @throws GenerationException
   *           if there are problems with the provided data items
   */
  public String getMDXForFilter()
    throws GenerationException
  {
    StringBuilder MDXClause = new StringBuilder(5000);
    
    MDXClause.append(MDXGenerationUtil.NEWLINE)
             .append(this._type)
             .append(EMPTY_STRING)
             .append(this._label)
             .append(" AS") 
             .append(MDXGenerationUtil.NEWLINE)
             .append("     ")
             .append("\'");

    // The data selection must be set; otherwise the call throws NullPointerException. The first
    // effective data source must be a DataSourceCube. A metadata failure during locale negotiation
    // is rethrown as GenerationException.
    SessionContextInterface sessionContext = this._dataSelection.getSession();
    Locale viewerLocale = LocaleUtilities.getDefaultViewerLocale(sessionContext);
    try
    {
      DataSourceCube dataCube = (DataSourceCube) this._dataSelection.getEffectiveDataSources().get(0);
      viewerLocale = IOMServerUtils.negotiateStoredCubeLocale(dataCube, viewerLocale, 
                                                              this._dataSelection.getComputationalLocale());
    }
    catch (MetadataException e)
    {
      throw new GenerationException(e, e.getLocalizedMessage());
    }

    // The expression is built once from the data item and then cached. Without a metadata
    // interface there is no way to build it, so generation fails.
    if (this._mdxExpression == null)
    {
      if (this._metadataI == null)
      {
        Object[] msgArgs = {this._dataItem.getLabel(), IQDataServicesResourceBundle.getStringResource("MDXVariableNoMetaI.txt")};
        ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
        GenerationException e = new GenerationException(msF);
        throw e;
      }
      this._mdxExpression = BusinessQueryOLAPUtil.buildOLAPExpression(this._dataItem, this._metadataI);
    }

    if (this._stepManager != null)
    {
      // The stepped expression replaces the stored one, so later calls to either builder start
      // from it.
      this._mdxExpression = this._stepManager.generateMDX(this._dataSelection, this._mdxExpression);
    }

    // With an empty expression the clause ends at the opening quote and has no closing quote.
    if (this._mdxExpression.length() > 0)
    {
      MDXClause.append(MDXGenerationUtil.NEWLINE)
               .append(this._mdxExpression)
               .append("\' ");
    }

    if (_logger.isInfoEnabled())
    {
      _logger.info(MDXClause.toString());
    }

    return MDXClause.toString();
  }

  /**
   * Returns the MDX phrase to be used within the MDX query string associated
   * with the MDXEngine object.
   * 
   * @return A String representing the MDX phrase.
   * @throws GenerationException
   *           if the MDX expression is empty and the metadata facard is null
   */
  public String getMDXPhrase()
    throws GenerationException
  {
    StringBuilder MDXClause = new StringBuilder(5000);
    _logger.info("MDXPhrase being built");
    
    // When aggregation is on, the "MEMBER label AS '" header is left out. The phrase then starts
    // with AGGREGATE_TOTAL and its own opening quote.
    if (!this._aggregateOn)
    {
      MDXClause.append(MDXGenerationUtil.NEWLINE)
               .append(this._type)
               .append(EMPTY_STRING)
               .append(this._label)
               .append(" AS") 
               .append(MDXGenerationUtil.NEWLINE)
               .append("     ")
               .append("\'");
    }

    if (this._mdxExpression == null)
    {
      if (this._metadataI == null)
      {
        Object[] msgArgs = {this._dataItem.getLabel(), IQDataServicesResourceBundle.getStringResource("MDXVariableNoMetaI.txt")};
        ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
        GenerationException e = new GenerationException(msF);
        throw e;
      }

      this._mdxExpression = BusinessQueryOLAPUtil.buildOLAPExpression(this._dataItem, this._metadataI);
    }

    if (this._stepManager != null)
    {
      this._mdxExpression = this._stepManager.generateMDX(this._dataSelection, this._mdxExpression);
    }

    // Quotes are repaired before the expression is placed inside the single-quoted body below.
    this._mdxExpression = MDXGenerationUtil.repairQuotes(this._mdxExpression);

    // For measures with coalescing on, empty cells are replaced by a large sentinel value.
    if (this._dataItem.getStructure().equals(
        StructureOfDataItem.STRUCTURE_MEASURE) && this._coalesceEmpty)
    {
      StringBuilder tempBuilder = new StringBuilder();
      tempBuilder.append("CoalesceEmpty(").append(this._mdxExpression).append(", 999999999999999999)");
      this._mdxExpression = tempBuilder.toString();
      tempBuilder.delete(0, tempBuilder.length());
    }

    // If the expression is empty, the result is only the header, or an empty string when
    // aggregation is on. Format, properties, totals handling and grouping are then all skipped.
    if (this._mdxExpression.length() > 0)
    {
      // Special aggregation takes precedence over AGGREGATE_TOTAL when both flags are set. For
      // example, "[M].[X]" becomes "AGGREGATE([M].[X])'" instead of "AGGREGATE_TOTAL as
      // '[M].[X]'".
      if (!this._aggregateOn && !this._specialAggrOn)
      {
        MDXClause.append(this._mdxExpression).append("\'");
      }
      else if (this._aggregateOn && !this._specialAggrOn)
      {
        MDXClause.append(MDXGenerationUtil.NEWLINE)
                 .append(AGGREGATE)
                 .append(this._mdxExpression)
                 .append("\' ");
      }
      else if (this._specialAggrOn)
      {
        MDXClause.append(MDXGenerationUtil.NEWLINE)
                 .append(SPECIAL_AGGRE)
                 .append(this._mdxExpression)
                 .append(")\' ");
      }

      // Example: a format "#,##0" adds ', FORMAT_STRING="#,##0"' right after the closing quote of
      // the body.
      if ((this._format != null) && (this._format.length() > 0))
      {
        MDXClause.append(", FORMAT_STRING=\"")
                 .append(this._format)
                 .append("\"");
      }

      // The user's measure groups are looked up before the clause is rewritten. The first group
      // found supplies the GROUP label below.
      List<BusinessGroup> effectiveMeasureGroupsForDI = this._dataSelection.getEffectiveGroupsContaining(this._dataItem,
                                                                                                         BusinessGroup.Type.GROUPED_MEASURES);
      boolean groupsActiveForDI = false;
      if (effectiveMeasureGroupsForDI.size() >= 1)
      {
        groupsActiveForDI = true;
      }

      // honor viewableProperties of Calculated Measures.
       String propertyOption = honorAnyMemberPropertiesAppliedToCalculatedMeasure();
       if (propertyOption.length() > 0)
       {
         MDXClause.append(", ").append(propertyOption);
       }

      // This step repairs the MDX string and inserts the disable totals clause if
      // applicable.
      String currentMDXClause = MDXClause.toString();
      // The whole clause is rewritten here. Options appended before this point go through
      // buildDisabledTotalsClause; the GROUP option appended after it does not.
      String mdxWithDisabledClause = MDXGenerationUtil.buildDisabledTotalsClause(currentMDXClause, 
                                                                                 this._disableTotal, 
                                                                                 this._firstHierarchy,
                                                                                 this._dataSelection,
                                                                                 this._dataItem);
      // The rewritten text replaces the buffer's contents in full.
      MDXClause.setLength(0); //this is more efficient than creating a new buffer and causing another allocation.
      MDXClause.append(mdxWithDisabledClause);

      // GROUPING is an option which groups GROUP BY dimensions on a separate
      // dimension.
      // A measure in a user defined group on GROUPED_MEASURES uses that group's
      // label; otherwise the calculated measure's own group label is used.
      if (this._dataSelection.getQueryProperty(BusinessQueryProperty.BUSINESS_QUERY_OLAP_MEASURE_GROUPING) )
      {
        // A user-assigned group takes precedence over the calculated measure's own group label,
        // and the two are never written together.
        if (groupsActiveForDI)
        {
          // group this data item according to the user's assigned grouping
          BusinessGroup gp = effectiveMeasureGroupsForDI.get(0);
          String gpLabel = MDXGenerationUtil.repairQuotes(gp.getLabel());
          MDXClause.append(",")
                   .append(GROUP)
                   .append("\'")
                   .append(gpLabel)
                   .append("\'");
        }
        else
        {
          String groupProperty = honorUserDefinedMemberPropertiesAppliedToCalculatedMeasure();
          if (groupProperty.length() > 0)
          {
            MDXClause.append(", ");
            MDXClause.append(groupProperty);
          }
        }
      }

      if (_logger.isInfoEnabled())
      {
        _logger.info(MDXClause.toString());
      }
    }

    return MDXClause.toString();
  }

  /**
   * Return the type of this MDX variable.
   * 
   * @return A String representing the variable type (SET or MEMBER).
   */
  protected String getType()
  {
    return this._type;
  }

  /* This method should be added to CalculatedMeasure class */
  private String honorAnyMemberPropertiesAppliedToCalculatedMeasure()
  {

    // Only an OMR CalculatedMeasure behind an OMAWrapper can contribute options. For every other
    // expression the result is the empty string.
    String propertyOption = EMPTY_STRING;

    ExpressionInterface expression = this._dataItem.getExpression();
    if (expression instanceof OMAWrapper)
    {
      OMAWrapper wrapper = (OMAWrapper) expression;
      CMetadata omrMetadataObjectForMeasure = wrapper.getOMAObject();
      // This processing is for OMR Calculated members (which include
      // measures!)
      if (omrMetadataObjectForMeasure instanceof CalculatedMeasure)
      {
        Root rootMetadataObject = (Root) omrMetadataObjectForMeasure;
        // Start Building the property options exposed by this Calculated
        // Measure
        StringBuilder optionBuff = new StringBuilder();
        try
        {
          List<Property> properties = AssociationListUtil.filteredSnapshot(rootMetadataObject.getProperties(true),
                                                                              Property.class);
          int size = properties.size();
          for (int i = 0; i < size; i++)
          {
            Property olapPropertyOption = properties.get(i);
            String defaultValue = olapPropertyOption.getDefaultValue();
            String propertyName = olapPropertyOption.getPropertyName();
            if (propertyName.trim().length() > 0)
            {
              // Default values are written unquoted. Two properties A=1 and B=2 give "A = 1,B =
              // 2". A property with a blank name is skipped.
              if (optionBuff.length() > 0)
              {
                optionBuff.append(",");
              }
              optionBuff.append(propertyName).append(" = ").append(defaultValue);
            }

          }
        }
        catch (RemoteException e)
        {
          if (_logger.isEnabled(Level.ERROR))
          {
            _logger.error(e.getLocalizedMessage(), e);
          }
        }
        catch (MdException e)
        {
          if (_logger.isEnabled(Level.ERROR))
          {
            _logger.error(e.getLocalizedMessage(), e);
          }
        }
        propertyOption = optionBuff.toString();
      }
    }
    return propertyOption;
  }

  /**
   * Returns "GROUP = 'label'" only when the expression is an OMACalculatedMeasure with a non-blank
   * group label. Otherwise it returns the empty string, and metadata errors are logged.
   */
  private String honorUserDefinedMemberPropertiesAppliedToCalculatedMeasure()
  {
    StringBuilder optionBuff = new StringBuilder();
    try
    {
      ExpressionInterface expression = this._dataItem.getExpression();
      if (expression instanceof OMACalculatedMeasure)
      {
        OMACalculatedMeasure calcMeasure = (OMACalculatedMeasure) expression;
        String groupLabel = calcMeasure.getGroupLabel();

        if (groupLabel.trim().length() > 0)
        {
          optionBuff.append("GROUP")
                    .append(" = ")
                    .append("\'")
                    .append(groupLabel)
                    .append("\'");
        }
      }
    }
    catch (MetadataException e)
    {
      if (_logger.isEnabled(Level.ERROR))
      {
        _logger.error(e.getLocalizedMessage(), e);
      }
    }

    return optionBuff.toString();
  }

  /**
   * Determine whether the DataItem should be AGGREGATE_TOTAL.
   * 
   * @return A boolean flag.
   */
  public boolean isAggregateOn()
  {
    return this._aggregateOn;
  }

  /**
   * Determine whether the DataItem should be SPECIAL_AGGREGATE.
   * 
   * @return A boolean flag.
   */
  public boolean isSpecialAggregateOn()
  {
    return this._specialAggrOn;
  }

  /**
   * Set flag indicator to determine whether the DataItem should be
   * AGGREGATE_TOTAL.
   * 
   * @param aggregateOn
   *          A boolean flag.
   */
  public void setAggregateOn(boolean aggregateOn)
  {
    this._aggregateOn = aggregateOn;
  }

  /**
   * Sets the coalesceEmptyOn property which will cause formatted empty values
   * to behave as zeros in an MDX query.
   * 
   * @param coalesceEmptyOn
   *          If true, configure the data item to treat empty values as zeros.
   */
  public void setCoalesceEmpty(boolean coalesceEmptyOn)
  {
    this._coalesceEmpty = coalesceEmptyOn;
  }

  public void setDisableTotal(boolean disabledTotal)
  {
    this._disableTotal = disabledTotal;
  }

  public void setFirstAxisDimension(String firstAxisDimension)
  {
    this._firstHierarchy = firstAxisDimension;
  }

  /**
   * This method enables setting the counter value to a fixed Integer. 
   * @param counter
   *          An integer representing the number of times the label has appeared
   *          within the SELECT screen.
   */
  public void setCounter(int counter)
  {
    this._counter = counter;
  }

  /**
   * Sets format string associated with the DataItem.
   * 
   * @param format
   *          A String representing the data format string.
   */
  public void setFormat(String format)
  {
    this._format = format;
  }

  /**
   * Sets label to be used by the MDX expression.
   * 
   * @param hierarchyName
   *          A String representing the dimension name associated with the
   *          DataItem.
   */
  public void setLabel(String hierarchyName)
  {
    // setCounter and setSpecialLabel must be called before this method, because they decide the
    // prefix. The type is already fixed by the constructor.
    StringBuilder label = new StringBuilder(1000);

    // Without a hierarchy name the plain data item label is used
    if (hierarchyName == null)
    {
      if (_logger.isEnabled(Level.ERROR))
      {
      _logger.error(IQDataServicesResourceBundle.getStringResource("MDXVariableHierNameNotUsed.txt"));
      }
      this._label = this._dataItem.getLabel();
      return;
    }

    this._label = this._dataItem.getLabel();

    String filler = "";

    // The code below provides the alias when there are measures with the same
    // name in 2 different cubes
    if (this._counter > 1 || this._isSpecialLabel ||
          this._label.trim().length() == 0)
    {
      // Set a temporary filler if there is multiple measure with the same name
      // so that
      // the label names returned are unique. This results in a filler of '&2' if
      // there
      // are 2 measures with the same name, '&3' if there are 3 measures with the
      // same
      // name and so on.
      filler = "&" + this._counter;
    }
    else
    {
      // For a plain physical measure, the measure name replaces the data item label. If the lookup
      // fails, the data item label is kept.
      ExpressionInterface expression = this._dataItem.getExpression();
      if (expression instanceof Measure &&
          !(expression instanceof ResourceAwareStringExpression) &&
          !(expression instanceof TimeExpressionMeasure) &&
          !(expression instanceof FractionOfTotalExpression))
      {
        Measure measure = (Measure) expression;
        try
        {
          this._label = measure.getMeasureName();
        }
        catch (MetadataException e)
        {
          if (_logger.isEnabled(Level.ERROR))
          {
            _logger.error(e.getLocalizedMessage() + ":" + this._label, e);
          }
        }
      }
    }

    // Label has the following syntax:
    // MEMBER type:
    // hierarchyName.[filler+diName]
    // SET type:
    // [filler+diName]

    if (this._type.equals(MEMBER))
    {
      // MEMBER labels are qualified by the hierarchy; SET labels are only bracketed. Both end with
      // a trailing space.
      label.append(hierarchyName)
           .append(".[")
           .append(filler) // Append the unique counter back to label. This will ensure that the labels returned are unique.
           .append(this._label)
           .append("] ");
    }
    else
    {
      label.append("[")
           .append(filler)  // Append the unique counter back to label.This will ensure that the labels returned are unique.
           .append(this._label)
           .append("] ");
    }

    this._label = label.toString();
  }

  /**
   * Sets label to be used by the MDX expression.
   * 
   * @param hierarchyName
   *          A String representing the dimension name associated with the
   *          DataItem.
   * @param labelOfDataItem
   *          The label to use for the DataItem.
   */
  public void setLabel(String hierarchyName, String labelOfDataItem)
  {
    // Unlike setLabel(String), this variant adds no counter prefix, and its result has no trailing
    // space.
    StringBuilder label = new StringBuilder(1000);

    // Without a hierarchy name the plain data item label is used
    if (hierarchyName == null)
    {
      if (_logger.isEnabled(Level.ERROR))
      {
      _logger.error(IQDataServicesResourceBundle.getStringResource("MDXVariableHierNameNotUsed.txt"));
      }
      this._label = this._dataItem.getLabel();
      return;
    }

    // labelOfDataItem must not be null, because its length is read below.
    this._label = labelOfDataItem;
    String diLabel = this._label;

    if (this._type.equals(MEMBER))
    {
      if (this._label.length() == 0)
      {
        diLabel = "BIQTempMem20030402"; // placeholder, the label must be non-empty
      }
      // Example: hierarchy "[Measures]" with label "Sales" gives "[Measures].[DATAITEM_Sales]". An
      // empty label is replaced by the placeholder.
      label.append(hierarchyName)
           .append(".[DATAITEM_")
           .append(diLabel)
           .append("]");          
    }
    else
    {
      if (diLabel.length() == 0)
      {
        diLabel = "BIQTempSet20030402"; // placeholder, the label must be non-empty
      }
      label.append("[DATAITEM_")
           .append(diLabel)
           .append("]");          
    }

    this._label = label.toString();

    _logger.info(this._label);
  }

  /**
   * Set MDX expression associated with the DataItem object.
   * 
   * @param mdxExpression
   *          A String representing an MDX expression.
   */
  public void setMDXExpression(String mdxExpression)
  {
    this._mdxExpression = mdxExpression;
  }

  /**
   * Set the SPECIAL_AGGREGATE option.
   * 
   * @param aggregateOn
   *          A boolean specialAggregate flag
   */
  public void setSpecialAggregateOn(boolean aggregateOn)
  {
    this._specialAggrOn = aggregateOn;
  }

  /**
   * Forces the use of a special label, rather than the dataItem's default label.
   * 
   * @param isSpecialLabel
   *        Set to true to force the use of a special label.
   */
  public void setSpecialLabel(boolean isSpecialLabel)
  {
    this._isSpecialLabel = isSpecialLabel;
  }

  /**
   * Sets the StepManager for this MDXVariable. The StepManager will be asked to
   * step an MDX expression, if necessary.
   * 
   * @param sm
   *          StepManager to generate stepped MDX (or null if no stepping should
   *          be performed).
   * @param ds
   *          DataSelection containing steps for MDX stepping.
   */
  public void setSteps(StepManager sm, DataSelection ds)
  {
    // This replaces any data selection passed to the constructor or resolved from the business
    // model.
    this._stepManager = sm;
    this._dataSelection = ds;
  }

}
