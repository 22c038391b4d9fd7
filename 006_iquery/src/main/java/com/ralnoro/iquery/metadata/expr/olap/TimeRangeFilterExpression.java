package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeRangeFilter;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.storage.jdbc.JDBCDataTypeInfo;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A time range filter expression is a filter expression that represents a "Time
 * Range Filter" in the OLAP Database (if that time period is a Date/Time span)
 * The functionality also supports Date compares.
 * 
 */
@SASScope("ALL")
@SubjectToChange
public class TimeRangeFilterExpression extends AbstractTimeRangeFilterExpression
{
   /**
    * These texts are passed to fireChangeEvent when a start or end member is set.
    */
   public static final String EVENT_START_DATE_MEMBER_CHANGED = "The Start Date attribute has changed";
   public static final String EVENT_END_DATE_MEMBER_CHANGED = "The End Date attribute has changed";
   /**
    * The start date member is the member of the hierarchy on the Business Item
    * to use for the base of the Range Items.
    */
   private ExpressionInterface _startMember = null;
   /**
    * The end date member is the member of the hierarchy on the Business Item to
    * use for the base of the Range Items.
    */
   private ExpressionInterface _endMember = null;
   /**
    * The array of tuples that are used internally for the filter.
    */
   private List<MemberTuple> _memberTuples = new ArrayList<MemberTuple>();
   /**
    * Member Level Root, i.e. [Time_Example].[level 2] (DAY),[Time_Example].[level 4] (MONTH)
    */
   private String _memberLevelRoot = null;
   /**
    * the member locale which shall be used for comparing the members
    */
   private Locale _memberLocale = null;
   private static final Logger _logger = LogManager.getLogger(TimeRangeFilterExpression.class);
   /**
    * MDX text is logged under MDXGenerationUtil's logger, so it appears together with other
    * generated queries.
    */
   private static final Logger _MDXLogger = LogManager.getLogger(MDXGenerationUtil.class);

   @SASScope("ALL")
   @SubjectToChange
   public TimeRangeFilterExpression()
   {
      super();
   }

   /**
    * Callers must pass a DataItem, because anything else fails the cast. A MetadataException is
    * only logged, so the tuples and root keep their previous values.
    */
   @SASScope
   protected void fixDateTuple(ExpressionInterface expression)
   {
      DataItem dataItem = (DataItem) expression;
      try
      {
         buildMemberTuples( dataItem.getBusinessModel());
      }
      catch (MetadataException me)
      {
         if(_logger.isEnabled(Level.ERROR))
            _logger.error(IQMetadataResourceBundle.getStringResource("TimeFilterExpressionTupleNotThere.txt")); //$NON-NLS-1$
      }
   }

   /**
    * Returns null when the start member is not a ConstantExpression, for example a prompt.
    * getStartMember returns it in every case.
    */
   @SASScope("ALL")
   @SubjectToChange
   public String getStartDateMember()
   {
      String startDateMember = null;
      if (_startMember instanceof ConstantExpression)
      {
         ConstantExpression constant = (ConstantExpression) _startMember;
         startDateMember = constant.getValue();
      }
      return startDateMember;
   }

   /**
    * Returns null when the end member is not a ConstantExpression. getEndMember returns it in
    * every case.
    */
   @SASScope("ALL")
   @SubjectToChange
   public String getEndDateMember()
   {
      String endDateMember = null;
      if (_endMember instanceof ConstantExpression)
      {
         ConstantExpression constant = (ConstantExpression) _endMember;
         endDateMember = constant.getValue();
      }
      return endDateMember;
   }

   @SASScope("ALL")
   @SubjectToChange
   public ExpressionInterface getStartMember()
   {
      return _startMember;
   }

   @SASScope("ALL")
   @SubjectToChange
   public ExpressionInterface getEndMember()
   {
      return _endMember;
   }

   /**
    * A time range filter is never negated.
    */
   @Override
   @SASScope("ALL")
   @SubjectToChange
   public boolean isNegated()
   {
      return false;
   }

   @Override
   @SASScope("ALL")
   @SubjectToChange
   public void setIsNegated(boolean flag)
   {
      // Negation is always rejected with an UnsupportedOperationException.
      String msg = IQMetadataResourceBundle.getMessageString("TimeFilterExpression.MethodNotSupported.fmt.txt",
         new Object[] { "setIsNegated(boolean)" });
      throw new UnsupportedOperationException(msg);
   }

   /**
    * Tuples are built only when the filter is not negated and holds no prompts. isNegated() is
    * always false here, so in practice only prompts stop the build. On success, _memberTuples and
    * _memberLevelRoot are both replaced.
    */
   @SASScope
   protected void buildMemberTuples(BusinessModel model) throws MetadataException
   {
      // it is very expensive to calculate the tuple list so we should not
      // calculate the tuple list if triggered by events which when compound
      // filter adds an empty sub expression or a sub expression of from prompt of different type
      if(isNegated() || getResources(Prompt.class, BusinessModel.SEARCH_THRU_ALL).size() > 0)
      {
         _logger.debug("No member tuples are built, this is only built if there is EQ expression, it does not contain prompts");
         return;
      }
      try
      {
         OLAPDataSet olapDataSet = null;
         OLAPServerUtilities olapServerUtil = OLAPServerUtilities.getInstance();

         try
         {
            // Build the OLAPDataSet to be used to populate the member tuple
            // list
            olapDataSet = buildResultSet(this, model);
            if (olapDataSet == null)
            {
               MDXGenerationUtil.applyDebugStatement("No olapdataSet was constructed for building a filter tuple list.",
                     this.getClass());
               return;
            }
            ArrayList<String> memberTrimStrings = new ArrayList<String>();
            // Need to set the filteredTupleList after the other prereqs are set
            // up (and the MDXExpression has been constructed)
            List<MemberTuple> returnList = olapServerUtil.getFilterTupleList(olapDataSet, memberTrimStrings, false);
            // The ancestor is read from the same utility instance right after getFilterTupleList,
            // so the root matches the tuple list stored on the next line.
            _memberLevelRoot = olapServerUtil.getFilterTupleAncestor();
            setFilterTupleList(returnList);
         }
         finally
         {
            if (olapDataSet != null)
               olapDataSet.close();
         }
      }
      catch (GenerationException ge)
      {
         // The GenerationException is wrapped so callers see only MetadataException, with the
         // original kept as the cause.
         ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, new Object[]
            { ge.getLocalizedMessage(), IQMetadataResourceBundle.getStringResource("MemberFitlerExpressionGenerationExcp.txt") }); //$NON-NLS-1$
         MetadataException e = new MetadataException(msF);
         e.initCause(ge);
         throw e;
      }
      catch (OLAPException e)
      {
         // An OLAPException is not rethrown, whether it comes from the query or from close. If
         // close threw it, the new tuples and root are already stored.
         if(_logger.isEnabled(Level.ERROR))
            _logger.error("Error while closing the OlapDataSet, just continue: " + e.getLocalizedMessage(), e); //$NON-NLS-1$
      }
   }

   /**
    * Perform the MDX generation for the given time range filter expression and
    * return the MDX set query string for it.
    * 
    * @param tme
    *           the time range filter expression to generate the MDX for
    * @param cubeName
    *           the cube to use as the FROM statement
    * @return the MDX set query
    * 
    * @throws GenerationException
    *            when no MDX set could be built
    */
   private static String getMDXString(TimeRangeFilterExpression tme, String cubeName) throws GenerationException
   {
      StringBuilder memberNamesString = new StringBuilder();

      // Wrapping the generated member expression in braces turns it into an MDX set for
      // buildSetQuery.
      memberNamesString.append("{").append(TimeRangeFilter.getMDXExpression(tme, null)).append("}");

      String mdxSet = MDXGenerationUtil.buildSetQuery(memberNamesString.toString(), cubeName);
      // A null or empty set query is an error. The unwrapped set text is logged to the MDX logger
      // before the exception is thrown.
      if (null == mdxSet || mdxSet.length() == 0)
      {
         Object[] msgArgs = new Object[]
            { IQDataServicesResourceBundle.getStringResource("MemberFitlerExpressionNoMDXSet.txt") }; //$NON-NLS-1$
         if(_MDXLogger.isEnabled(Level.ERROR))
            _MDXLogger.error(memberNamesString.toString());
         ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
         GenerationException e = new GenerationException(msF);
         throw e;
      }
      return mdxSet;
   }

   /**
    * Get and return OLAPDataSet for the MDX that is built from the given filter
    * expression.
    * 
    * @param tme
    *           the time range filter expression to query for
    * @param model
    *           the business model whose cube is queried
    * @return the resulting OLAPDataSet, never null
    * @throws GenerationException
    *            when the query could not be built or executed
    */
   private static OLAPDataSet buildResultSet(TimeRangeFilterExpression tme, BusinessModel model) throws GenerationException
   {
      // mdxSet starts as an empty string so the error messages have a value even if the query text
      // was never built. A GenerationException from getMDXString propagates unchanged.
      OLAPDataSet olapDataSet = null;
      String mdxSet = ""; //$NON-NLS-1$
      try
      {
         mdxSet = getMDXString(tme, OLAPConnectionInfoUtil.getCube(model).getCubeName());
         olapDataSet = OLAPConnectionInfoUtil.executeQuery(model, mdxSet);
      }
      catch (MetadataException me)
      {
         // A MetadataException, from looking up the cube or executing the query, is reported as a
         // query failure.
         Object[] msgArgs = new Object[]
            { mdxSet, IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilQueryFail.txt") }; //$NON-NLS-1$
         ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
         GenerationException ge = new GenerationException(msF);
         throw ge;
      }
      catch (IQueryServicesException me)
      {
         // An IQueryServicesException is reported as a missing cube and logs the query text.
         Object[] msgArgs = new Object[]
            { mdxSet, IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilNoCube.txt") }; //$NON-NLS-1$
         ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
         _MDXLogger.error(mdxSet);
         GenerationException ge = new GenerationException(msF);
         throw ge;
      }
      // This method never returns null; a missing data set becomes a GenerationException.
      if (olapDataSet == null)
      {
         Object[] msgArgs = new Object[]
            { mdxSet, IQDataServicesResourceBundle.getStringResource("MDXGenerationUtilNoOLAPDataSet.txt") }; //$NON-NLS-1$
         _MDXLogger.error(mdxSet);
         ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
         GenerationException e = new GenerationException(msF);
         throw e;
      }
      return olapDataSet;
   }

   /**
    * Returns the member level root, building the member tuples first if it
    * has not been determined yet.
    */
   @SASScope("ALL")
   @SubjectToChange
   public String getMemberLevelRoot()
   {
      // The root is built lazily, and only when the compared item is a DataItem. It can still be
      // null afterwards if building was skipped or failed.
      ExpressionInterface expression = this.getWhatToCompare();
      if( expression instanceof DataItem)
      {
         if( _memberLevelRoot == null)
         {
            fixDateTuple(expression);
         }
      }
      return _memberLevelRoot;
   }

   private void setFilterTupleList(List<MemberTuple> memberTuples)
   {
      _memberTuples = memberTuples;
   }

   /**
    * The setStartDateMember is the method to set the start point of the range.
    * This must be set prior to using the model.
    * 
    * @param startDateMember
    *           The valid start member for the range.
    * 
    * @throws IllegalArgumentException
    *            when the member is null.
    */
   public void setStartDateMember(String startDateMember) throws IllegalArgumentException
   {
      if( startDateMember != null)
      {
         ConstantExpression constant = new ConstantExpression();
         // Type 3 is the only member type that accumulateReasonsItemItselfIsUnusable accepts
         // without adding a Reason.
         constant.setExpressionType(3);
         constant.setValue(startDateMember);
         _startMember = constant;
         ExpressionInterface expression = this.getWhatToCompare();
         determineMemberLocale(expression);
         if( expression instanceof DataItem)
         {
            // Tuples are rebuilt here only when a root already exists, meaning they were built
            // before. Otherwise building waits until getMemberLevelRoot first asks for it.
            if( _memberLevelRoot != null)
            {
               fixDateTuple(expression);
            }
         }
         // The event fires after the member, the locale and any rebuilt tuples are in place, so
         // listeners see the new state.
         fireChangeEvent(EVENT_START_DATE_MEMBER_CHANGED);
      }
      else
      {
         throw new IQueryServicesIllegalArgumentException(IQMetadataResourceBundle.getMessageFormatter("DataItemTimeFilterNullDateMember.txt"));
      }
   }
   
   /**
    * A DataItem takes the default viewer locale of its business model. Any other compared
    * expression, as in a plain date comparison, takes the global default viewer locale. The result
    * depends only on getWhatToCompare, not on the member being set.
    */
   private void determineMemberLocale( ExpressionInterface expression)
   {
      if( expression instanceof DataItem)
      {
         DataItem dataItem = (DataItem) expression;
         BusinessModel model = dataItem.getBusinessModel();
         _memberLocale = LocaleUtilities.getDefaultViewerLocale( model);
      }
      else
      {
         //for Date comparison, use the default viewer locale
         _memberLocale = LocaleUtilities.getDefaultViewerLocale();
      }
   }

   /**
    * The setEndDateMember is the method to set the end point of the range.
    * This must be set prior to using the model.
    * 
    * @param endDateMember
    *           The valid end member for the range.
    * 
    * @throws IllegalArgumentException
    *            when the member is null.
    */
   public void setEndDateMember(String endDateMember) throws IllegalArgumentException
   {
      if( endDateMember != null)
      {
         // The locale is determined before the member is stored. This is equivalent to the start
         // setter's order, since the locale does not depend on the member.
         ExpressionInterface expression = this.getWhatToCompare();
         determineMemberLocale(expression);
         
         ConstantExpression constant = new ConstantExpression();
         constant.setExpressionType(3);
         constant.setValue(endDateMember);
         _endMember = constant;
         if( expression instanceof DataItem)
         {
            if( _memberLevelRoot != null)
            {
               fixDateTuple(expression);
            }
         }
         fireChangeEvent(EVENT_END_DATE_MEMBER_CHANGED);
      }
      else
      {
         throw new IQueryServicesIllegalArgumentException(IQMetadataResourceBundle.getMessageFormatter("DataItemTimeFilterNullDateMember.txt"));
      }
   }

   /**
    * The setStartMember is the method to set the start point of the range. This
    * must be set prior to using the model.
    * 
    * @param startDateMember
    *           The valid start member for the range.
    * @throws IllegalArgumentException
    *            when the member is null.
    */
   public void setStartMember(ExpressionInterface startDateMember) throws IllegalArgumentException
   {
      if( startDateMember != null)
      {
         _startMember = startDateMember;
         ExpressionInterface expression = this.getWhatToCompare();
         determineMemberLocale(expression);
         if( expression instanceof DataItem)
         {
            if( _memberLevelRoot != null)
            {
               fixDateTuple(expression);
            }
         }
         fireChangeEvent(EVENT_START_DATE_MEMBER_CHANGED);
      }
      else
      {
         throw new IQueryServicesIllegalArgumentException(IQMetadataResourceBundle.getMessageFormatter("DataItemTimeFilterNullDateMember.txt"));
      }
   }

   public void setEndMember(ExpressionInterface endDateMember) throws IllegalArgumentException
   {
      if( endDateMember != null)
      {
         _memberLocale = LocaleUtilities.getDefaultViewerLocale();
         _endMember = endDateMember;
         ExpressionInterface expression = this.getWhatToCompare();
         determineMemberLocale(expression);
         if( expression instanceof DataItem)
         {
            if( _memberLevelRoot != null)
            {
               fixDateTuple(expression);
            }
         }
         fireChangeEvent(EVENT_END_DATE_MEMBER_CHANGED);
      }
      else
      {
         throw new IQueryServicesIllegalArgumentException(IQMetadataResourceBundle.getMessageFormatter("DataItemTimeFilterNullDateMember.txt"));
      }
   }

   /**
    * Get locale in which this filter shall locate its members
    * @return the member locale, or null if none has been determined
    */
   public Locale getMemberLocale()
   {
      return _memberLocale;
   }

   @SASScope
   @Override
   protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
   {
      super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
      // Only members that are AbstractModelItem instances are reported as referenced. Other member
      // expressions are left out.
      if (_startMember instanceof AbstractModelItem)
      {
         intoList.add(_startMember);
      }
      if (_endMember instanceof AbstractModelItem)
      {
         intoList.add(_endMember);
      }
   }

   @SASScope
   @Override
   protected void replaceDirectReferences(Object oldObject, Object newObject)
   {
      super.replaceDirectReferences(oldObject, newObject);
      _startMember = (ExpressionInterface) replace(_startMember, oldObject, newObject);
      _endMember = (ExpressionInterface) replace(_endMember, oldObject, newObject);
   }

   /**
    * References to subordinate physical resources may be replaced
    * permanently with equivalent resources <em>from the same
    * database</em>. References to superior, intermediate, or other
    * unrelated resources must not be replaced.
    * 
    * @param oldObject
    *           the old version of the resource or a component thereof.
    * @param newObject
    *           the new version of the resource or the equivalent component
    *           within that version.
    */
   @SASScope
   @Override
   protected void replaceDirectReferencesDuringResourceReplacement(Object oldObject, Object newObject)
   {
      super.replaceDirectReferencesDuringResourceReplacement(oldObject, newObject);
      // An unresolved replacement resource is ignored entirely. Only the superclass's own
      // references have been updated by this point.
      if (newObject instanceof PhysicalResource)
      {
         if (((PhysicalResource) newObject).isUnresolved())
         {
            // Ignore replacement updates for unresolved resources
            return;
         }
      }

      ExpressionInterface whatToCompare = getWhatToCompare();
      if( BusinessQueryOLAPUtil.shouldReplaceStringInFilter( whatToCompare, newObject))
      {

         // A proxy DataItem should not have an unresolved resource.
         if (whatToCompare instanceof DataItem)
         {
            // If the data item's hierarchy is unresolved, the members and the root are left as
            // they were and no tuples are rebuilt.
            ExpressionInterface hierarchyOfDataItem = ((DataItem) whatToCompare).getExpression();
            if (hierarchyOfDataItem instanceof Hierarchy)
            {
               Hierarchy hierarchy = (Hierarchy) hierarchyOfDataItem;
               if (hierarchy.isUnresolved())
               {
                  if(_logger.isEnabled(Level.ERROR))
                     _logger.error(IQMetadataResourceBundle.getStringResource("TimeFilterExpressionHierarchNotResolved.txt")); //$NON-NLS-1$
                  return;
               }
            }
         }
      
         // Update Range
         // if the lowest common level is there, replaced that first!
         if (_memberLevelRoot != null)
         {
            // The stored root text is rewritten only when no start or end member exists. With
            // members present, the tuple rebuild below recomputes the root from the updated
            // members.
            if (_startMember == null && _endMember == null)
            {
               ConstantExpression conExp = BusinessQueryOLAPUtil.convertStringIntoExpression(_memberLevelRoot);
               BusinessQueryOLAPUtil.replaceHierarchyInFilter(conExp, whatToCompare, newObject);
               MDXGenerationUtil.applyDebugStatement("Lowest common level replaced from " + _memberLevelRoot + " to " + conExp.getValue(), TimeRangeFilterExpression.class);
               _memberLevelRoot = conExp.getValue();
            }
         }
         if (_startMember != null && _startMember instanceof ConstantExpression)
         {
            String prevStartMember = _startMember.toString();
            // The result is not assigned back, so _startMember keeps its reference and any change
            // is made to that object.
            BusinessQueryOLAPUtil.replaceHierarchyInFilter(_startMember, whatToCompare, newObject);
            MDXGenerationUtil.applyDebugStatement("Start Date replaced from " + prevStartMember + " to " + _startMember.toString(), TimeRangeFilterExpression.class);
         }
         if (_endMember != null && _endMember instanceof ConstantExpression)
         {
            String prevEndMember = _endMember.toString();
            BusinessQueryOLAPUtil.replaceHierarchyInFilter(_endMember, getWhatToCompare(), newObject);
            MDXGenerationUtil.applyDebugStatement("End Date replaced from " + prevEndMember + " to " + _endMember.toString(), TimeRangeFilterExpression.class);
         }
         // The tuples are rebuilt whenever the root is missing or either member is set, because
         // those members may have just been rewritten against the new hierarchy. The rebuild is
         // skipped only when the root alone was rewritten above.
         if (_memberLevelRoot == null || _startMember != null || _endMember != null)
         {
            // rebuild the member tuples so the member level root is up to date
            MDXGenerationUtil.applyDebugStatement("No member level was found for this time filter expression.  We should have one at this point.  We will fix that condition now.", this.getClass());
            Object objectWhat = getWhatToCompare();
            if (objectWhat instanceof DataItem)
            {
               try
               {
                  buildMemberTuples(((DataItem) objectWhat).getBusinessModel());
               }
               catch (MetadataException me)
               {
                  if(_logger.isEnabled(Level.ERROR))
                     _logger.error("Member definition: " + ((DataItem) objectWhat).getLabel() + " is not valid based on " + me.getLocalizedMessage()); //$NON-NLS-1$ //$NON-NLS-2$
               }
            }
         }
      }
   }

   /**
    * Adds an appropriate {@link com.ralnoro.iquery.metadata.business.Reason} to
    * the argument if the expression type of the start or end member is not
    * valid.
    */

   @SASScope
   @Override
   protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons)
   {
      super.accumulateReasonsItemItselfIsUnusable(reasons);
      // Member types are checked only when this filter is resolved. A member whose type is not 3
      // gets a Reason naming the member, the JDBC type for 1, and the first JDBC type mapped from
      // the member's type.
      if (!isUnresolved())
      {
         if (_endMember != null)
         {
            int expType = _endMember.getExpressionType();
            if (expType != 3)
            {
               List expTypes = ExpressionUtil.getJdbcTypes(expType);
               Object[] reasonArgs = new Object[]
                  { _endMember, JDBCDataTypeInfo.getJDBCTypeString(1), JDBCDataTypeInfo.getJDBCTypeString((Integer) expTypes.get(0)) };
               Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 226, "DataItemTimeFilterBadExpressionType.fmt.txt", //$NON-NLS-1$
                  reasonArgs);
               reasons.add(reason);
            }
         }
         if (_startMember != null)
         {
            int expType = _startMember.getExpressionType();
            if (expType != 3)
            {
               List expTypes = ExpressionUtil.getJdbcTypes(expType);
               Object[] reasonArgs = new Object[]
                  { _startMember, JDBCDataTypeInfo.getJDBCTypeString(1), JDBCDataTypeInfo.getJDBCTypeString((Integer) expTypes.get(0)) };
               Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 226, "DataItemTimeFilterBadExpressionType.fmt.txt", //$NON-NLS-1$
                  reasonArgs);
               reasons.add(reason);
            }
         }
      }
   }

   /**
    * Adds an appropriate {@link com.ralnoro.iquery.metadata.business.Reason} to
    * the argument if this item is inappropriately using any of the allowed
    * prompts.
    */

   @SASScope
   @Override
   protected void accumulateReasonsPromptsAreUnusable(List<Reason> reasons)
   {
      super.accumulateReasonsPromptsAreUnusable(reasons);
      validateForPrompt(_startMember, reasons);
      validateForPrompt(_endMember, reasons);
   }

   /**
    * Only prompts are checked. Null, constants and other expressions add no Reason.
    */
   private void validateForPrompt(ExpressionInterface expression, List<Reason> reasons)
   {
      // Stop if the expression is a prompt, but it isn't a valid OLAP prompt.
      if( expression instanceof Prompt)
      {
         if( !BaseFilterExpression.isValidOlapMemberPrompt((Prompt) expression))
         {
            Reason reason = new Reason(this,
                  Reason.REASON_INVALID_MODELING,
                  225,
                  "Expression.InvalidSingleSelectOlapMemberPrompt.fmt.txt", //$NON-NLS-1$
                  this, expression);
            reasons.add(reason);
         }
      }
   }
      
   // /////////////////////////////////
   // Cloneable.clone
   // /////////////////////////////////

   @SASScope
   @Override
   public Object clone() throws CloneNotSupportedException
   {
      // Start and end members are cloned. The tuple list, root and locale are shared with the
      // original, which is harmless because a rebuild replaces the list rather than modifying it.
      TimeRangeFilterExpression clone = (TimeRangeFilterExpression) super.clone();
      clone._startMember = cloneReferencedExpression(_startMember);
      clone._endMember = cloneReferencedExpression(_endMember);
      return clone;
   }

   // Falls back to a plain description if no readable text can be built.
   @SASScope
   @Override
   public String toString()
   {
      String result = null;
      try
      {
         result = StringExpressionUtil.getInstance().getReadableText(this);
      }
      catch (MetadataException me)
      {
         result = "TimeRangeFilterExpression(Range=(" + Utils.toString(getWhatToCompare()) + "from=" + _startMember + ", to=" + _endMember + "), LevelName=" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            + getLevelName() + ")"; //$NON-NLS-1$
         if(_logger.isDebugEnabled())
            _logger.debug("Exception getting readable text for TimeRangeFilterExpression", me); //$NON-NLS-1$
      }
      return result;
   }

   // /////////////////////////////////
   // AbstractCompoundModelItem
   // /////////////////////////////////

   @SASScope
   @Override
   protected String getDefinitionElementName()
   {
      return "TimeRangeFilterExpr"; //$NON-NLS-1$
   }

   // /////////////////////////
   // For writing.
   // /////////////////////////
   @SASScope
   @Override
   protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
   {
      super.writeDefinition(thisElement, writingContext);

      writeRelatedObject(_startMember, thisElement, writingContext, "StartDateMember"); //$NON-NLS-1$
      writeRelatedObject(_endMember, thisElement, writingContext, "EndDateMember"); //$NON-NLS-1$
      IQModelImplUtilities.setAttr(thisElement, "memberLevelRoot", _memberLevelRoot); //$NON-NLS-1$
      
      // The locale is written only when set. A model that carries one is marked VERSION_94, and
      // models without one keep their version.
      if(_memberLocale != null)
      {
         writeDataLocale(_memberLocale, thisElement, writingContext, "DataLocale"); //$NON-NLS-1$
         writingContext.adjustModelVersion(ModelVersion.VERSION_94);
      }
   }

   @SASScope
   @Override
   public void consumeAttributes(AttributesProvider attrsProvider) throws org.xml.sax.SAXException
   {
      super.consumeAttributes(attrsProvider);
      // The timeStartDate and timeEndDate attributes become type 3 constants. An absent attribute
      // leaves the current member unchanged.
      String startDateMember = attrsProvider.consumeAttr("timeStartDate");
      if (startDateMember != null)
      {
         ConstantExpression constant = new ConstantExpression();
         constant.setExpressionType(3);
         constant.setValue(startDateMember);
         _startMember = constant;
      }

      String endDateMember = attrsProvider.consumeAttr("timeEndDate");
      if (endDateMember != null)
      {
         ConstantExpression constant = new ConstantExpression();
         constant.setExpressionType(3);
         constant.setValue(endDateMember);
         _endMember = constant;
      }

      // memberLevelRoot is always assigned from the attribute, with no fallback to the previous
      // value.
      _memberLevelRoot = attrsProvider.consumeAttr("memberLevelRoot");
   }

   @SASScope
   @Override
   public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws org.xml.sax.SAXException
   {
      super.consumeRelatedObjects(riHolder);
      // A StartDateMember or EndDateMember related object, when present, replaces the member. An
      // absent one leaves the current member unchanged.
      Object startMember = riHolder.consumeObject("StartDateMember");
      if (startMember != null)
      {
         _startMember = (ExpressionInterface) startMember;
      }
      Object endMember = riHolder.consumeObject("EndDateMember");
      if (endMember != null)
      {
         _endMember = (ExpressionInterface) endMember;
      }
      
      // The locale is taken as consumed, with no fallback to a default viewer locale.
      _memberLocale = (Locale) riHolder.consumeForeignObject("DataLocale");
   }

   @SASScope
   @Override
   protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
   {
      super.readDefinitionV1(thisElement, readingContext);

      // Definitions read this way carry only start and end dates. The root and locale stay as they
      // were.
      String startDateMember = IQModelImplUtilities.getAttr(thisElement, "timeStartDate");
      if (startDateMember != null)
      {
         ConstantExpression constant = new ConstantExpression();
         constant.setExpressionType(3);
         constant.setValue(startDateMember);
         _startMember = constant;
      }

      String endDateMember = IQModelImplUtilities.getAttr(thisElement, "timeEndDate");
      if (endDateMember != null)
      {
         ConstantExpression constant = new ConstantExpression();
         constant.setExpressionType(3);
         constant.setValue(endDateMember);
         _endMember = constant;
      }

   }

}
