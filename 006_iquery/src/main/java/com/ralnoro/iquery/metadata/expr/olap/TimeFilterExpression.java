package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.ModelItem;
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
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeNParallelPeriodsFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeNPeriodsFilter;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
* Superclass for filters that reduce the set of data items to a set corresponding to certain time periods.
**/
@SASScope("ALL") @SubjectToChange
public abstract class TimeFilterExpression extends BaseFilterExpression
{
	/**
	 * Property change event string for search direction changes.
	 **/
	@SASScope("ALL") @SubjectToChange 
	public static final String EVENT_SEARCH_DIRECTION_CHANGED = "Search direction changed";

	/**
	 * Property change event string for number of periods changes.
	 **/
	@SASScope("ALL") @SubjectToChange 
	public static final String EVENT_PERIODS_CHANGED = "Number of periods changed";
	
	/**
	 * Null means the root is not yet known; the getter and the setters then try to build it from
	 * the server.
	 */
	private String _memberLevelRoot = null;
	
	/**
	 * Property change event string for number of periods changes.
	 **/
	@SASScope("ALL") @SubjectToChange 
	public static final String EVENT_NPERIODS_CHANGED = "Number of periods changed";
  /**
   * Forward search direction.
   */
  @SASScope("ALL") @SubjectToChange
  public static final String FORWARD = "FORWARD";

  /**
   * Backward search direction.
   */
  @SASScope("ALL") @SubjectToChange
  public static final String BACKWARD = "BACKWARD";
  
  /**
   * The search direction.
   **/
  private String _searchDirection = null;

  /**
   * An ExpressionInterface representing the number of days/periods.
   **/
  private ExpressionInterface _periods;
  
  
  /**
   * A List representing the the filter tuples constructed by this filter expression.
   **/
  private List<MemberTuple> _memberTuples = new ArrayList<MemberTuple>();
  
  /**
   * Get a logger instance.
   **/
  private static final Logger _logger = LogManager.getLogger( TimeFilterExpression.class );
  
  
  /**
   * Construct a new TimeFilterExpression.
   */
  public TimeFilterExpression()
  {
    super();
  }


  /**
   * Sets the number of periods (days, weeks, months, ... ) to filter on. This
   * time must be a literal numeric.
   * @param nPeriods select members for these periods in time.
   */
  public void setnPeriods(int nPeriods) {
    if (nPeriods < 0) {
      throw new IQueryServicesIllegalArgumentException(IQMetadataResourceBundle
          .getMessageFormatter("DataItemTimeFilter.BadPeriods.txt")); //$NON-NLS-1$
    }
    ConstantExpression constant = new ConstantExpression();
    // Type 2 is the same type that setPeriods and the reason checks demand for a constant, so a
    // value set here always passes them.
    constant.setExpressionType(2);
    // For example, 3 is stored as the text "3".
    constant.setValue(Integer.toString(nPeriods));
    _periods = constant;
    // Unlike setPeriods, this does not try to build the member tuples.
    fireChangeEvent(EVENT_NPERIODS_CHANGED);
  }  

  
	/** 
	 * Build the MemberTuples for this filter expression by querying the members
	 * of the time filter's set. Nothing is built when the expression contains prompts.
	 * @param model The model context in which to build member tuples. 
	 * @throws MetadataException
	 * @sasdoc file=unnamed
	 */
	@SASScope 
	protected void buildMemberTuples(BusinessModel model) throws MetadataException {
	  String expSet = ""; //$NON-NLS-1$
	  // isNegated is always false in this class, so in practice only a prompt anywhere in the
	  // expression stops the build, and then the old tuples and root are kept.
	  if (isNegated() 
	      || this.getResources(Prompt.class, BusinessModel.SEARCH_THRU_ALL).size() > 0){
      _logger.debug("No member tuples are built, this is only built if there is EQ expression, it does not contain prompts");
      return;
	  }
	  try {
	    OLAPDataSet olapDataSet = null;
	    OLAPServerUtilities olapServerUtil = OLAPServerUtilities.getInstance();
	    try {
	      if (this instanceof TimeFilterFirstLastPeriodsExpression){
	        expSet = TimeFirstLastPeriodsFilter.getMDXExpression( (TimeFilterFirstLastPeriodsExpression)this, null );
	      } else if (this instanceof TimeFilterNParallelPeriodsExpression){
	        TimeFilterNParallelPeriodsExpression tfne = (TimeFilterNParallelPeriodsExpression)this;
	        // Without a date there is nothing to query, so this returns before any query runs and
	        // the stored root is left as it was.
	        if (tfne.getDate() == null){
	          _logger.debug("No Date for timeFilterNPeriodsExpression. Continue processing");
	          return;
	        }
	        expSet = TimeNParallelPeriodsFilter.getMDXExpression( (TimeFilterNParallelPeriodsExpression)this, null );
	      } else if (this instanceof TimeFilterNPeriodsExpression){
	        TimeFilterNPeriodsExpression tfne = (TimeFilterNPeriodsExpression)this;
	        if (tfne.getDate() == null){
            _logger.debug("No Date for timeFilterNPeriodsExpression. Continue processing");
	          return;
	        }
	        expSet = TimeNPeriodsFilter.getMDXExpression( (TimeFilterNPeriodsExpression)this, null );     
	      }
	      String mdxSet = MDXGenerationUtil.buildSetQuery(expSet, OLAPConnectionInfoUtil.getCubeName(model));
	      olapDataSet = OLAPConnectionInfoUtil.executeQuery(model, mdxSet);
	      // A null data set returns without touching the tuple list or the root, so a later getter
	      // or setter call with a null root tries again.
	      if (olapDataSet == null) {
	        MDXGenerationUtil.applyDebugStatement("No olapdataSet was constructed for building a filter tuple list. ", 
	            this.getClass());
	        return;
	      }
	      List<String> memberTrimStrings = new ArrayList<String>();//the list of the String to be trimmed from the elementValues
	      // The cast holds because the list is created as an ArrayList; it is passed empty.
	      List<MemberTuple> returnList = olapServerUtil.getFilterTupleList(olapDataSet, (ArrayList<String>)memberTrimStrings, false);
	      // The root is read from the same utility instance right after getFilterTupleList, and
	      // only once that call has returned, so a failure anywhere earlier leaves the stored root
	      // unchanged.
	      _memberLevelRoot = olapServerUtil.getFilterTupleAncestor();
	      setFilterTupleList(returnList);
	    } 
	    finally {
	      // Closing in finally releases the data set on success, on an early return and on an
	      // exception; a failure while closing surfaces as the OLAPException caught below.
	      if(olapDataSet != null){
	        olapDataSet.close();
	      }
	    }
	  } catch (GenerationException ge) {
	    ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
	        new Object[]{ge.getLocalizedMessage(), IQMetadataResourceBundle
	                          .getStringResource("MemberFitlerExpressionGenerationExcp.txt")}); //$NON-NLS-1$
	    MetadataException e = new MetadataException(msF);
	    e.initCause(ge);
	    throw e;
	  } catch (IQueryServicesException ge) {
	    ArrayMessageFormatter msF = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
	        new Object[]{ge.getLocalizedMessage(), IQMetadataResourceBundle
	                          .getStringResource("MemberFitlerExpressionGenerationExcp.txt")}); //$NON-NLS-1$
	    MetadataException e = new MetadataException(msF);
	    e.initCause(ge);
	    throw e;
	  } catch (OLAPException e) {
	    if (_logger.isDebugEnabled()){
	      _logger.debug("Error while closing the OlapDataSet, just continue: " + e.getLocalizedMessage());
	    }
	  }     
	}


  /**
   * Get the member-level root of the expression on which the filtering is to
   * occur, building the member tuples first if it is not yet known.
   * @return the member-level root, or null if it could not be determined.
   */
  public String getMemberLevelRoot() {
    ExpressionInterface expression = getWhatToCompare();
    // The tuples are built lazily, only for a DataItem and only while the root is unknown, so this
    // getter can query the server and can still return null if the build is skipped or fails.
    if (expression instanceof DataItem && _memberLevelRoot == null) {
      // fix invalid member tuples
      fixDateTuple(expression);
    }
    return _memberLevelRoot;
  }


  /**
   * Sets the member-level root for this expression while it is in an unresolved state.
   * @param memberLevel The root member level
   */
  @SASScope
  protected void setMemberLevelRootUnresolved(String memberLevel) {
    _memberLevelRoot = memberLevel;
  }  
  /**
   * Sets the member tuple list. This method is called whenever the member tuples
   * are built.
   * @param memberTuples a filter member tuple List.
   */
  private void setFilterTupleList(List<MemberTuple> memberTuples) {
    _memberTuples = memberTuples;
  }

  
	/**
	 * An internal mechanism for fixing member tuples when they are wrong or are
	 * having problems with being regenerated.
	 * @param expression an expression
	 */
	@SASScope 
	protected  void fixDateTuple(ExpressionInterface expression) {
	  // Unchecked cast; the callers in this class only pass a DataItem after an instanceof check.
	  DataItem da =  (DataItem)expression;
	  try {
      buildMemberTuples(da.getBusinessModel());
    } catch (MetadataException me) {
      // A failed build is only logged and not rethrown, so callers such as the setters still
      // finish and fire their events; the root stays as it was.
      if (_logger.isEnabled(Level.ERROR)) {
        _logger.error(IQMetadataResourceBundle.getStringResource("TimeFilterExpressionTupleNotThere.txt")); //$NON-NLS-1$
      }      
    }
	}

  /**
   * Sets the number of periods for N periods filter or N parallel periods
   * filter expression. A constant expression must be a non-negative numeric.
   * @param periods select members for these periods in time.
   */
  public void setPeriods(ExpressionInterface periods) {
    // Only constants are checked here; a prompt or other expression is accepted and judged later
    // by the reasons methods.
    if (periods instanceof ConstantExpression) {
      ConstantExpression constant = (ConstantExpression) periods;
      if (constant.getExpressionType() != 2){
          throw new IQueryServicesIllegalArgumentException(IQMetadataResourceBundle
              .getMessageFormatter("DataItemTimeFilter.InvalidPeriodExpressionType.txt")); //$NON-NLS-1$ 
      }
      // A non-numeric constant throws NumberFormatException, which is not caught here; either
      // failure leaves the old periods in place because the assignment comes after the checks.
      int nPeriods = Integer.parseInt(constant.getValue());
      if (nPeriods < 0) {
        throw new IQueryServicesIllegalArgumentException(IQMetadataResourceBundle
            .getMessageFormatter("DataItemTimeFilter.BadPeriods.txt")); //$NON-NLS-1$
      }
    }
    _periods = periods;
    ExpressionInterface expression = getWhatToCompare();
    if (expression instanceof DataItem && _memberLevelRoot == null) {
      // fix invalid member tuples
      fixDateTuple(expression);
    }
    fireChangeEvent(EVENT_NPERIODS_CHANGED);
  }
  
  /**
   * The time filter expressions are positive. So, the isNegated flag always
   * return false, which indicates it's not a negation.
   **/
  @Override
  public boolean isNegated() {
    // Because this is always false, the negation check in buildMemberTuples never blocks a build.
    return false;
  }

  /**
   * Because the time filter expressions are positive. So, the isNegated flag always
   * return false, the setIsNegated method is not supported for this class.
   */
  @Override
  public void setIsNegated(boolean flag) {
    // Every call throws, even setIsNegated(false).
    throw new UnsupportedOperationException(
      IQMetadataResourceBundle.getMessageString(
      "TimeFilterExpression.MethodNotSupported.fmt.txt", //$NON-NLS-1$
      "setIsNegated(boolean)"));  //$NON-NLS-1$
  }

  /**
   * Replace the specified old BusinessModelResource object in this expression with
   * the specified new one.
   * @param oldResource The old resource to be replaced.
   * @param newResource The new resource that will replace the old one.
   * @param model The Business Model in which the old resource is to be replaced.
   * @sasdoc file=unnamed
   */
  @Override @SASScope 
  public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource,
                              BusinessModel model) throws MetadataException
  {
    replaceResource(oldResource, newResource, model, true);
  }

  /**
   * Replace the specified old BusinessModelResource object in this expression with
   * the specified new one.
   * @param oldResource The old resource to be replaced.
   * @param newResource The new resource that will replace the old one.
   * @param model The Business Model in which the old resource is to be replaced.
   * @param recursive If true, sub-expression components are recursively considered.
   * @sasdoc file=unnamed
   */
  @Override @SASScope 
  public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource,
                              BusinessModel model, boolean recursive) throws MetadataException
  {
    super.replaceResource( oldResource, newResource, model, recursive );
    // The event fires after the super call so listeners see the replaced state.
    this.fireChangeEvent( EVENT_OBJECT_DEFINITION_CHANGED );
  }

  /**
   * Sets the search direction for this time filter. The only supported values
   * for search direction are TimeFilterExpression.FORWARD and
   * TimeFilterExpression.BACKWARD.
   * @param searchDirection
   *          TimeFilterExpression.FORWARD or TimeFilterExpression.BACKWARD.
   * @see #FORWARD
   * @see #BACKWARD
   */
  public void setSearchDirection(String searchDirection)
      throws IllegalArgumentException {
    // The match is exact and case-sensitive, so null, "forward" or any other text is rejected, and
    // the old direction is kept.
    if (searchDirection == null
        || !(searchDirection.equals(FORWARD) || searchDirection
            .equals(BACKWARD))) {

      MessageFormatter errmsg = IQMetadataResourceBundle
          .getMessageFormatter("DataItemTimeFilterBadSearchDirection.txt"); //$NON-NLS-1$

      if (_logger.isEnabled(Level.ERROR)) {
        _logger.error(errmsg);
      }
      throw new IQueryServicesIllegalArgumentException(errmsg);
    } else {
      this._searchDirection = searchDirection;
      ExpressionInterface expression = getWhatToCompare();
      if (expression instanceof DataItem && _memberLevelRoot == null) {
        // fix invalid member tuples
        fixDateTuple(expression);
      }
      fireChangeEvent(EVENT_SEARCH_DIRECTION_CHANGED);
    }
  }
  /**
   * Gets the value of nPeriods if the corresponding expression is a numeric
   * constant expression. If period portion of expression is not a constant,
   * this method will return 0.
   * @return number of periods.
   */
  public int getnPeriods() {
    // Zero is returned both for a non-constant such as a prompt and for text that does not parse,
    // so it cannot be told apart from a real zero.
    int nPeriods = 0;
    if (_periods instanceof ConstantExpression) {
      ConstantExpression constant = (ConstantExpression) _periods;
      try {

        nPeriods = Integer.parseInt(constant.getValue(), 10);
      } catch (NumberFormatException nfe) {
        _logger.debug("The _periods value was not a valid numeric", nfe);  //$NON-NLS-1$
      }
    }
    return nPeriods;
  }

  /**
   * Gets an ExpressisonInterface describing the number of periods for this
   * filter.
   * @return The period sub-expression, or null. 
   */
  public ExpressionInterface getPeriods() {
    return _periods;
  }

  /**
   * Return the search direction.
   * @return TimeFilterExpression.FORWARD or TimeFilterExpression.BACKWARD
   */
  public String getSearchDirection() {
    return _searchDirection;
  }

	/*------------------------------ Model3 Methods -------------------------------*/

	/**
	 * This is a framework-only method that should not be used directly. It is subject to change.
	 * 
	 * @param thisElement Modify and add elements and attributes within this Element's subtree.
	 * @param writingContext Writing context.
	 * @throws MetadataException on error
	 * @sasdoc file=unnamed
	 */
  @Override @SASScope 
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
	{
		super.writeDefinition(thisElement, writingContext);
		// Periods are written only as the related object "Periods"; the attribute "timeNPeriods"
		// is read by the readers but never written here.
		this.writeRelatedObject(this._periods, thisElement, writingContext, "Periods");	 //$NON-NLS-1$
        IQModelImplUtilities.setAttr(thisElement, "timeSearchDir", this._searchDirection); //$NON-NLS-1$
        // The root is persisted so that a reloaded expression does not need to query the server
        // before it can report it.
        IQModelImplUtilities.setAttr(thisElement, "memberLevelRoot", this._memberLevelRoot); //$NON-NLS-1$
  	}

	/**
	 * This is a framework-only method that should not be used directly. It is subject to change.
	 * 
	 * @param attrsProvider Attribute source from which to extract values
	 * @throws SAXException on error
	 * @sasdoc file=unnamed
	 */
  @Override @SASScope 
   public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
	{ 
    super.consumeAttributes(attrsProvider);
    this._searchDirection = attrsProvider.consumeAttrAndInternResult("timeSearchDir"); //$NON-NLS-1$
    String periods = attrsProvider.consumeAttr("timeNPeriods"); //$NON-NLS-1$
    if (periods != null) {
      // The attribute text is not checked here; a non-numeric value later reads back as 0 from
      // getnPeriods.
      ConstantExpression constant = new ConstantExpression();
      constant.setExpressionType(2);
      constant.setValue(periods);
      this._periods = constant;
    }
    // An absent attribute gives null, which makes the next getter or setter call on a DataItem
    // rebuild the root.
    this._memberLevelRoot = attrsProvider.consumeAttr("memberLevelRoot"); //$NON-NLS-1$
  }
  
	/**
	 * This is a framework-only method that should not be used directly. It is subject to change.
	 * 
	 * @param riHolder Object references are resolved using objects in this collection.
	 * @throws SAXException on error
	 * @sasdoc file=unnamed
	 */
  @Override @SASScope 
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
	{
		super.consumeRelatedObjects(riHolder); 
		Object periods  = riHolder.consumeObject("Periods");	 //$NON-NLS-1$
		// A null result keeps whatever _periods already holds.
		if (periods != null) {
		  this._periods = (ExpressionInterface)periods;
		}
	}

	
	/**
	 * Builds filter tuples, based on the result set received from the time filter
	 * expression. For the filter's time expression get all the periods returned
	 * from that expression.
	 * @throws MetadataException 
	 * @sasdoc file=unnamed
	 */
	@SASScope 
	protected void fixMemberTuples() throws MetadataException
	{
		// Precondition: the compared expression must be a DataItem, or this cast throws
		// ClassCastException.
		buildMemberTuples(((DataItem)this.getWhatToCompare()).getBusinessModel());
	}
  
/*--------------------------- Legacy (V1) methods -----------------------------*/
  /**
   * Reads the legacy (V1) definition of this expression.
   */
  @Override @SASScope 
  protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
  {
    // This legacy form carries no member-level root, so the root stays null and is built lazily.
    super.readDefinitionV1(thisElement, readingContext);
    this._searchDirection = IQModelImplUtilities.getAttrAndInternResult(thisElement, "timeSearchDir"); //$NON-NLS-1$
    String periods = IQModelImplUtilities.getAttr(thisElement, "timeNPeriods");
    if (periods != null) {
      ConstantExpression constant = new ConstantExpression();
      constant.setExpressionType(2);
      constant.setValue(periods);
      this._periods = constant;
    }
  }

  /*--------------------- Cloning Methods (SubjectToChange) ------------------*/
  /**
   * Create an independent copy of this expression.
   * @return Cloned object.
   * @throws CloneNotSupportedException if the object's class does not support the Cloneable interface.
   * Subclasses that override the clone method can also throw this exception to
   * indicate that an instance cannot be cloned.
   * @see java.lang.Cloneable
   * @sasdoc file=unnamed
   */
  @Override @SASScope
  public Object clone() throws CloneNotSupportedException {
    TimeFilterExpression clone 	= (TimeFilterExpression) super.clone();
    // The periods expression is cloned separately, so edits to the clone's periods do not reach
    // this instance; _memberLevelRoot and _memberTuples are not touched here.
    clone._periods = cloneReferencedExpression(this._periods);
    clone._searchDirection = this._searchDirection;
    return clone;
  }
  
  /**
   * Get a brief textual description of this object.
   * @return Brief textual description of this object.
   * @sasdoc file=unnamed
   */
  @Override @SASScope
  public String toString() {
	String result = null;
	try {
		result = StringExpressionUtil.getInstance().getReadableText(this);
	} catch (MetadataException me) {
	    // Fallback when readable text fails; a null _periods prints as "null".
	    result = "(" + Utils.toString(this.getWhatToCompare()) + " Number of Periods: " + this._periods + " with direction of " + Utils.toString(_searchDirection) + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		_logger.debug("Exception getting readable text for TimeFilterExpression",me);
	}
	return result;
  }

  

  /*-------------------------------- Reasons Methods ---------------------------*/
  /**
   * Accumulate all reasons why the entity itself is unusable.
   * @param reasons is a List to which any applicable reasons are added
   **/
  @Override @SASScope 
  protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons) {
    super.accumulateReasonsItemItselfIsUnusable( reasons );
    // A missing and an unknown direction give the same reason.
    if (_searchDirection == null) {
      reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 102, "DataItemTimeFilterBadSearchDirection.txt")); //$NON-NLS-1$
    }
    else if (! (_searchDirection.equals(FORWARD) || _searchDirection.equals(BACKWARD))) {
      reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 102, "DataItemTimeFilterBadSearchDirection.txt")); //$NON-NLS-1$
    }
    // Null periods add no reason; any periods of another type than 2, prompts included, are
    // reported.
    if (_periods != null){
      int expType = _periods.getExpressionType();
      if (expType != 2){
        Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 
            226,  "DataItemTimeFilter.InvalidPeriodExpressionType.txt");
        reasons.add(reason);
      }
    }
  }


  /**
   * Accumulate all reasons why this item (or any item referenced either directly
   * or indirectly) is unusable because it contains prompts that are not of the 
   * supported types.
   * @param reasons is a List to which any applicable reasons are added
   **/
  @Override @SASScope 
  protected void accumulateReasonsPromptsAreUnusable(List<Reason> reasons) {
    super.accumulateReasonsPromptsAreUnusable(reasons);
    // Only prompt periods are checked here, and one prompt can add both reasons.
    if (_periods instanceof Prompt) {
      if (!ExpressionUtil.isSingleSelectionPrompt((Prompt) _periods)) {
        Reason notSingleSelectionPrompt = 
          new Reason(this, Reason.REASON_INVALID_MODELING, 225, "Expression.OnlySingleSelectionPromptsAreSupported.fmt.txt", this, _periods );   //$NON-NLS-1$
        reasons.add(notSingleSelectionPrompt);
      }
      if (_periods.getExpressionType() != 2) {
        Reason notCharacter = 
            new Reason(this, Reason.REASON_INVALID_MODELING, 225, "Expression.OnlyNumericPromptsAreSupported.fmt.txt", this, _periods); //$NON-NLS-1$
        reasons.add(notCharacter);
      }
    }
  }
  
  /**
   * Add items directly referenced in the downward definition to the collection provided by the caller.
   * 
   * @param intoList Referenced objects are added to this collection.
   * @sasdoc file=unnamed
   */
  @Override @SASScope
  protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
  {
    super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
    // Periods that are not a model item are not reported as referenced.
    if (this._periods instanceof AbstractModelItem) {
      intoList.add(this._periods);
    }
  }

  /**
   * Replace all occurrences of objectToReplace by objectToUseInstead in this object's definition.
   * @param objectToReplace Object to be replaced.
   * @param objectToUseInstead Object that objectToReplace is to be replaced with.
   * @sasdoc file=unnamed
   */
  @Override @SASScope
  protected void replaceDirectReferences(Object objectToReplace,
          Object objectToUseInstead)
  {
    super.replaceDirectReferences(objectToReplace,objectToUseInstead);
    this._periods = (ExpressionInterface) this.replace(this._periods, objectToReplace, objectToUseInstead);
  }

  /**
   * Replace all occurrences of objectToReplace by objectToUseInstead in this object's definition
   * during resource replacement, and update the member-level root accordingly.
   * @param objectToReplace Object to be replaced.
   * @param objectToUseInstead Object that objectToReplace is to be replaced with.
   * @sasdoc file=unnamed
   */
  @Override @SASScope
  protected void replaceDirectReferencesDuringResourceReplacement(Object objectToReplace,
          Object objectToUseInstead)
  {
    super.replaceDirectReferencesDuringResourceReplacement(objectToReplace,objectToUseInstead);
    // When the replacement is an unresolved physical resource nothing is updated, and not even the
    // null-root error below is logged.
    if ((objectToUseInstead instanceof PhysicalResource) && ((PhysicalResource)objectToUseInstead).isUnresolved()){
    	return;
    }
	 if (BusinessQueryOLAPUtil.shouldReplaceStringInFilter(this.getWhatToCompare(),objectToUseInstead) && ! BusinessQueryOLAPUtil.isPersistencePath(objectToReplace, objectToUseInstead)){
	    	ExpressionInterface whatToCompare = getWhatToCompare();
			if (whatToCompare instanceof DataItem) {
					ExpressionInterface hierarchyOfDataItem = ((DataItem)whatToCompare).getExpression();
					if (hierarchyOfDataItem instanceof Hierarchy) {
						Hierarchy hierarchy = (Hierarchy)hierarchyOfDataItem;
						// With an unresolved hierarchy the root is neither rebuilt nor rewritten,
						// only logged.
						if (hierarchy != null && hierarchy.isUnresolved()) {
					      if (_logger.isEnabled(Level.ERROR)) {
					        _logger.error(IQMetadataResourceBundle.getStringResource("TimeFilterExpressionHierarchNotResolved.txt")); //$NON-NLS-1$
					      }
						  return;
						}
					}
				}
	    	// Only the date-based N-periods and N-parallel-periods filters rebuild the root by
	    	// querying; every other case rewrites the stored root text to point at the new
	    	// hierarchy.
	    	boolean queryForLevelRoot = false;
	    	if (this instanceof TimeFilterNPeriodsExpression) {
	    		if (((TimeFilterNPeriodsExpression)this).getDate() != null) {
	    			queryForLevelRoot=true;
	    		} 
	    	} else if (this instanceof TimeFilterNParallelPeriodsExpression) {
	    		if (((TimeFilterNParallelPeriodsExpression)this).getDate() != null) {
	    			queryForLevelRoot=true;
	    		}
	    	}
	    	if (queryForLevelRoot) {
	    	Object objectWhat = this.getWhatToCompare();
	     	if (objectWhat instanceof DataItem) {
					try {
		                // A failed rebuild is only logged, so the replacement still completes.
		                buildMemberTuples(((DataItem)objectWhat).getBusinessModel());
					} catch (MetadataException me) {
												    if (_logger.isEnabled(Level.ERROR)) {
						  _logger.error("Member definition: " + ((DataItem)objectWhat).getLabel() + " is not valid based on " + me.getLocalizedMessage()); //$NON-NLS-1$ //$NON-NLS-2$
												    }
													
	                  }
				 }
	         
	         
        }  else {

	    	// The stored root text is wrapped as a constant so the shared hierarchy replacement
	    	// can rewrite it in place.
	    	ConstantExpression conExp = BusinessQueryOLAPUtil.convertStringIntoExpression(_memberLevelRoot);
			BusinessQueryOLAPUtil.replaceHierarchyInFilter(conExp, this.getWhatToCompare(), objectToUseInstead);		
			MDXGenerationUtil.applyDebugStatement("Lowest common level replaced from " + _memberLevelRoot + " to " + conExp.getValue(), this.getClass());
			_memberLevelRoot = conExp.getValue();	
        }
	    }
	    // This only logs; it is reached after both branches, including a rebuild that left the
	    // root null.
	    if (_memberLevelRoot == null){
	      if (_logger.isEnabled(Level.ERROR)) {
	        _logger.error(IQMetadataResourceBundle.getStringResource("TimeFilterExpressionNoFilter.txt")); //$NON-NLS-1$
	      }      
	    }
	  }
}
