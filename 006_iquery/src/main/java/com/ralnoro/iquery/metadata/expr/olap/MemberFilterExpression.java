package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * OLAP Business Layer:  Filter expression that restricts the compared item to a list
 * of member names (IN or NOT IN).
 */
@SASScope("ALL")@SubjectToChange
public class MemberFilterExpression extends BaseFilterExpression
{
	/**
	 * Locale used when building the member tuples. setMemberNames and consumeRelatedObjects set
	 * it, but a by-group filter read from a definition leaves it null.
	 */
	private Locale _memberLocale = null;
	/**
	 * Event fired when the member name list is replaced.
	 */
	@SASScope("ALL")@SubjectToChange
    public static final String EVENT_MEMBER_NAMES_CHANGED = "Member names changed";

    /** The member name expressions of this filter.  The list values can be prompts
     * or fixed values to match against inside the predicate.
     */
    private List _memberNames = ListUtils.newList(5);;

    /** Flag that is set while tuples are being built to indicate that
     * one or more filtering member names were reported as orphaned.
     */
    private boolean _areThereOrphans = false;

    /** Flag that indicates whether orphan members in the filter are to be fixed.
     */
    private boolean _orphansToBeFixed = true;

    /** Ancestor of the filter tuples, as reported when the tuples were built.
     */
    private String _memberLevelRoot = null;

    /** Cached MemberTuple objects built from the member names.  This list can be zero length.
     */
    private List _memberTuples = new ArrayList();

    /** When true, member tuples are neither built nor persisted for this filter.
     */
    private boolean _isByGroup = false;
    
    
	private static final Logger _logger = LogManager.getLogger(MemberFilterExpression.class);

    
    /**  Convenience form of setting the member name list without a data item.
     * Any MetadataException is logged and ignored.
     * @param values
     */
    @SASScope("ALL")@SubjectToChange
    public void setMemberNames(List<? extends ExpressionInterface> values)
    {
        // With a null data item no tuples are built; the cached tuples, member level root and
        // orphan flag of the old names are dropped, and getMemberNames builds them again for a
        // compared data item.
        try {
            setMemberNames(values,null);
        } catch (MetadataException me) {
            _logger.debug("Metadata Exception was encountered during a call to setMemberName passing null for dataItem");
        }
    }
    
    @SASScope
	public void setMemberNames(List<? extends ExpressionInterface> values,DataItem dataItem) throws MetadataException
	{
		setMemberNames(values,dataItem,null);
	}
	/**
	 * Determines the locale of the members: the viewer locale of the data item's model,
	 * otherwise the default computational locale.
	 * @param expression the compared expression
	 * @return the member locale
	 */
    private Locale determineMemberLocale(ExpressionInterface expression) {
		// Starts from the default computational locale. When the compared expression is a
		// DataItem, the viewer locale of its model replaces it.
		Locale returnLocale = 	LocaleUtilities.getDefaultComputationalLocale();
		if (expression instanceof DataItem) {
			DataItem da = (DataItem)expression;
			BusinessModel model = da.getBusinessModel();
			returnLocale = LocaleUtilities.getDefaultViewerLocale(model);
		}
		
		return returnLocale;
	}
    /**  Replaces the contents of the member name list and fires EVENT_MEMBER_NAMES_CHANGED.
     * If a data item is given, the member tuples are rebuilt.  If no locale is given,
     * the member locale is derived from the compared expression.
     * @param values
     * @throws MetadataException
     */
    @SASScope
	public void setMemberNames(List<? extends ExpressionInterface> values,DataItem dataItem,Locale locale) throws MetadataException
	{
	    // Make a copy of the given values and check if contains proper types
    	values = ListUtils.newList(values);
    	
        IQModelImplUtilities.ensureProperArgumentTypes(values,VALID_TYPES_ANY_EXPRESSION);
        
        // A derived locale depends on getWhatToCompare, so the compared item should be set before
        // the names when no locale is passed.
        if(locale==null){
        	ExpressionInterface expression = getWhatToCompare();
        	locale = determineMemberLocale(expression);
        }
        _memberLocale = locale;
        
        // Must run before clear(), because it needs the old entries to move listening from them to
        // the new values.
        moveListeningTo(_memberNames,values);
        _memberNames.clear();
        _memberNames.addAll(values);
        
        // Without a data item the earlier tuples, root and orphan flag, which describe the old
        // names, are dropped, so they are neither kept nor persisted for the new names.
        if (dataItem != null)
        {
            buildMemberTuples(_memberNames, dataItem);
        }
        else
        {
            setFilterTupleList(new ArrayList());
            _memberLevelRoot = null;
            _areThereOrphans = false;
        }
        
		// Fired after any rebuild, so listeners see the new names and tuples together.
		fireChangeEvent(EVENT_MEMBER_NAMES_CHANGED);
		
    }
    
    /**  Sets the cached tuple list.
     * @param memberTuples
     */
    private void setFilterTupleList(List memberTuples)
    {
       // Stores the reference itself; getFilterTupleList hands out this same list object.
       _memberTuples = memberTuples; 
    }

    /**
     * Return the cached filtering tuple list.  This list may be zero length.
     * 
     * @return List of member tuples.
     */
    @SASScope
    public List getFilterTupleList()
    {      
        return _memberTuples;
    }   
    
    @SASScope
    protected void buildMemberTuples(List<? extends ExpressionInterface> memberNames, DataItem dataItem) throws MetadataException
    {
    	// In this class _isByGroup is only set by getMemberNames(boolean); once true, tuples are
    	// never built.
    	if (!_isByGroup)
    	{
    		buildMemberTuples(memberNames, dataItem.getBusinessModel());
    	}
    }
    
    @SASScope
    protected void buildMemberTuples(List<? extends ExpressionInterface> memberNames, BusinessModel model) throws MetadataException
    {
        // True when any Prompt resource is found, not only when every entry is a prompt. Tuples
        // are built only for a non-negated filter with no prompts at all.
        boolean onlyPromptsExist = getResources(Prompt.class, BusinessModel.SEARCH_THRU_ALL).size() > 0;
    	if (!isNegated() && !onlyPromptsExist)
    	{    	
    		List<String> memberTrimStrings = new ArrayList<String>();
    		try
    		{
    	    	OLAPDataSet olapDataSet = null;
                OLAPServerUtilities olapServerUtil = OLAPServerUtilities.getInstance();
                try {
                	// buildResultSet fills memberTrimStrings, and the same list is then passed to
                	// getFilterTupleList.
                	olapDataSet = MDXGenerationUtil.buildResultSet(memberNames, model, memberTrimStrings, getMemberLocale());
                	// Returning here leaves the earlier tuples, root and orphan flag untouched.
                	if(olapDataSet==null){
                		MDXGenerationUtil.applyDebugStatement("No olapdataSet was constructed for building a filter tuple list. This is reasonable because the memberFilter could be all prompts." + memberNames,getClass());
                		return;
                	}
                    List returnList = olapServerUtil.getFilterTupleList(olapDataSet,memberTrimStrings,false);
                    // Read after getFilterTupleList so they describe the tuples just built.
                    _memberLevelRoot = olapServerUtil.getFilterTupleAncestor();
                    _areThereOrphans = olapServerUtil.isFilterMemberNamesOrphaned();
                    setFilterTupleList(returnList);
                }
                finally
                {
                    // The data set is closed even when building the tuple list throws. An
                    // OLAPException is caught below and only logged.
                    if (olapDataSet != null)
                    {
                        olapDataSet.close();
                    }
                }
    		}
    		catch(GenerationException ge)
    		{
    			// A GenerationException is rethrown as a MetadataException that keeps the cause
    			// and adds a resource text line.
    			Object [] msgArgs = {ge.getLocalizedMessage(), IQMetadataResourceBundle.getStringResource("MemberFitlerExpressionGenerationExcp.txt")};
    			ArrayMessageFormatter msF = new ArrayMessageFormatter (ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
    			MetadataException e   = new MetadataException(msF, ge);
    			throw e;
    		}
    		catch (OLAPException e)
    		{
    			_logger.debug("Error while closing the OlapDataSet, just continue: " +  e.getLocalizedMessage(), e);
    		}
    	} else {
    		// Negated or prompted filters keep whatever tuples were cached before.
    		_logger.debug("No member tuples are built, this is only built if there is EQ expression, it does not contain prompts");
    	}
    		
    	
    }



    /**
     * Returns the ancestor of the filter tuples determined when the tuples were built,
     * or null if no tuples have been built.
     */
    @SASScope("ALL")@SubjectToChange
    public String getMemberLevelRoot()
    {
        return _memberLevelRoot;
    }
    
    /**
     * Returns whether orphan members in the filter are to be fixed.
     */
    @SASScope
    public boolean isOrphanMembersInFilterFixed()
    {
        // Defaults to true, and consumeAttributes reads it back with the same default.
        return _orphansToBeFixed;
    }
    /**
     * This method returns TRUE if, in the building of the member tuples,
     * any orphans were encountered.
     * 
     * @return boolean flag 
     */
    @SASScope("ALL")@SubjectToChange
    public boolean containsOrphans()
    {
        return _areThereOrphans;
    }

    /**
     * Sets whether orphan members in the filter are to be fixed.
     */
    @SASScope
    public void fixOrphanMembers(boolean orphansToBeFixed)
    {
        _orphansToBeFixed = orphansToBeFixed;       
    }

    /**
     * Records the by-group flag and returns a copy of the member names.
     * @return List of member name expressions
     */
    @SASScope
    public List getMemberNames(boolean isByGroup)
    {
        // The flag outlives this call and later disables tuple building, tuple writing and tuple
        // reading. The by-group branch also skips the lazy build in getMemberNames().
        _isByGroup = isByGroup;
    	if (isByGroup) return ListUtils.newList(_memberNames);           
        return getMemberNames();
    }   

	/**
	 * Returns a copy of the list of member name expressions.  The list values can be prompts
	 * or fixed values to match against inside the predicate.  If the member tuples have not
	 * been built yet and the filter is neither negated nor prompted, they are built first.
	 */
    @SASScope("ALL")@SubjectToChange
	public List<ExpressionInterface> getMemberNames()
	{


        // Lazy build runs only while the tuple list is empty. If a build yields no tuples, every
        // later call tries again, and failures are only logged.
        if (!isNegated() && getResources(Prompt.class, BusinessModel.SEARCH_THRU_ALL).size() == 0
        		&& _memberNames.size() > 0 && _memberTuples.size() == 0
        		&& getWhatToCompare() instanceof DataItem)
        {
        	try {
                fixMemberTuples();
            } catch (MetadataException e) {
                if(_logger.isEnabled(Level.ERROR)) {
                    _logger.error(e.getLocalizedMessage(),e);
                }
            }
        } else {
            _logger.debug("No MemberTuple created because expression is either defined as NOT EQ or memberName are prompts");
        }
        
		// A copy is returned, so changing it does not alter the filter; use setMemberNames.
		return ListUtils.newList(_memberNames);
	}

	/**
	 * Rebuilds the member tuples for the filter's member names.
	 *  
	 * @throws MetadataException
	 */
	@SASScope
	protected void fixMemberTuples() throws MetadataException
    {
		// The compared item must be a DataItem. Any other type fails the cast, and for a
		// non-by-group filter a null item fails on getBusinessModel.
		buildMemberTuples(_memberNames, (DataItem)getWhatToCompare());
        
    } 
	

	/**
	 * Replaces the resource recursively.
	 */
	@Override
	@SASScope
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
	  throws MetadataException
	{
		replaceResource(oldResource, newResource, model, true);
	}
	
	 /**
     * Replaces the resource and fires EVENT_OBJECT_DEFINITION_CHANGED.
     */
	@Override
	@SASScope
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, 
			BusinessModel model, boolean recursive) throws MetadataException
	{
		super.replaceResource(oldResource, newResource, model, recursive);
		fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
	}

	
	/**
	 * Clones this filter expression.
	 */
	@Override
	@SASScope
	public Object clone() throws CloneNotSupportedException
	{
		// Deep cloning of the filter
		MemberFilterExpression clone = (MemberFilterExpression) super.clone();
		clone._memberNames = new ArrayList(_memberNames);
		List newMemberNamesList = Utils.cloneExpressionList(_memberNames, false);
		clone.setMemberNames(newMemberNamesList);
		// The copied names are the same members, so the copy keeps the tuples built for them.
		clone.setFilterTupleList(_memberTuples);
		clone._memberLevelRoot = _memberLevelRoot;
		clone._areThereOrphans = _areThereOrphans;
		
		return clone;
	}

	/**
	* Returns a text string representation of this object in the form
	* "(item IN (members))" or "(item NOT IN (members))".
	*/
	@Override
	@SASScope
	public String toString()
	{
		return "(" + IQModelImplUtilities.toString(getWhatToCompare())
    		+ (isNegated()? " NOT IN (" : " IN (" )
    		+ IQModelImplUtilities.toString(_memberNames) + "))";
	}

	/**
	 * Adds reasons for a null member name or an empty member name list.
	 */
	@Override
	@SASScope
	protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons)
	{
		super.accumulateReasonsItemItselfIsUnusable(reasons);
		// A null list, or a null entry anywhere in it, gives the null-subexpression reason. The
		// empty-list reason is added only when there is no null.
		if (_memberNames != null && !_memberNames.contains(null))
		{
			if (_memberNames.size() == 0)
			{
				reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_MEMBER_FILTER_EXPRESSION_HAS_EMPTY_MEMBER_NAME_LIST, "MemberFilterExpression.HasEmptyMemberNameList.txt"));
			}
		}
		else
		{
			reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_EXPRESSION_REFERENCES_NULL_SUBEXPRESSION, "Expression.ReferencesNullSubexpression.txt"));
		}
	}

	/**
	 * Adds a reason for every member prompt that is a range prompt or
	 * not of expression type 3.
	 */
	@Override
	@SASScope
	protected void accumulateReasonsPromptsAreUnusable(List<Reason> reasons)
	{
		super.accumulateReasonsPromptsAreUnusable(reasons);
		if (_memberNames != null && !_memberNames.isEmpty())
		{
			for (Iterator cmpListIt = _memberNames.iterator(); cmpListIt.hasNext();)
			{
				Object comparisonObj = cmpListIt.next();
				if (comparisonObj instanceof Prompt)
				{
					Prompt iqPrompt = (Prompt) comparisonObj;
					// Each prompt entry must be a non-range prompt of expression type 3, and each
					// offending prompt adds its own reason. Entries that are not prompts are not
					// checked here.
					if (ExpressionUtil.isRangePrompt(iqPrompt) || iqPrompt.getExpressionType() != 3)
					{
						Reason reason = new Reason(this, Reason.REASON_INVALID_MODELING, 225, "Expression.InvalidMultiSelectOlapMemberPrompt.fmt.txt",
								this, iqPrompt);
						reasons.add(reason);
					}
				}
			}
		}
	}

	@SASScope
	protected String getDefinitionElementName()
	{
		return "MemberFilterExpr";
	}

	public Locale getMemberLocale() {
		return _memberLocale;
	}

	/**
	* Writes the member names and, unless this is a by-group filter, the cached
	* member tuples, orphan flags, member level root and member locale.
	*/
	@Override
	@SASScope
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
	{
		super.writeDefinition(thisElement, writingContext);
		writeRelatedObjects(_memberNames, thisElement, writingContext, "MemberNames");
		
		// By-group filters persist only the member names. consumeRelatedObjects and
		// consumeAttributes return at the same point, so both sides must agree on _isByGroup.
		if (_isByGroup) return;
		
		// Write the cached member tuples
		if (_memberLevelRoot != null)
		{
			// Tuples and orphan flags are written only once a member level root exists, that is,
			// after a build reached getFilterTupleList or a read supplied the root.
			writeRelatedObjects(_memberTuples, thisElement, writingContext, "MemberInfoSnapshot");
			// The defaults given here, true and false, match those used in consumeAttributes.
			IQModelImplUtilities.setBooleanAttr(thisElement, "isOrphansFixed", _orphansToBeFixed, true);
			IQModelImplUtilities.setBooleanAttr(thisElement, "isOrphan", _areThereOrphans, false);
		}
		 
		IQModelImplUtilities.setAttr(thisElement, "memberLevelRoot", _memberLevelRoot);
		
		if (_memberLocale != null)
		{
			ExpressionInterface expression = getWhatToCompare();
			if (expression instanceof DataItem) {
				DataItem ditem = (DataItem) expression;
				
				// A member locale equal to the one determineMemberLocale derives is not written. On
				// read, a missing locale is derived again by determineMemberLocale.
				Locale modelLocale = determineMemberLocale(ditem);
				if (modelLocale != null && _memberLocale.equals(modelLocale))
				{
					// if member locale is the same as the model's, there is no need to persist it.
					return;
				}
			} 
				
			writeDataLocale(_memberLocale, thisElement, writingContext, "DataLocale");				
			// Only a definition that carries DataLocale raises the model version.
			writingContext.adjustModelVersion(ModelVersion.VERSION_94);
		}
	}

	@Override
	@SASScope
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
	{
		super.consumeRelatedObjects(riHolder);
		_memberNames = riHolder.consumeObjects("MemberNames", ExpressionInterface.class);
		
		
		if (_isByGroup) return;
		
		_memberTuples = riHolder.consumeObjects("MemberInfoSnapshot",MemberTuple.class);
		// A missing DataLocale is derived from the compared item, which therefore has to be read
		// before this point to get the viewer locale.
		_memberLocale = (Locale) riHolder.consumeForeignObject("DataLocale");
		if (_memberLocale == null) {
			_memberLocale = determineMemberLocale (getWhatToCompare());
		}
	}

	/**
	 * Retrieve any attributes for this object from the supplied attributes provider.
	 */
	@Override
	@SASScope
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
	{
		super.consumeAttributes(attrsProvider);
		
		if (_isByGroup) return;
		
		// Defaults match the ones used in writeDefinition.
		_orphansToBeFixed = attrsProvider.consumeBooleanAttr("isOrphansFixed", true);
		_memberLevelRoot = attrsProvider.consumeAttr("memberLevelRoot");
		_areThereOrphans = attrsProvider.consumeBooleanAttr("isOrphan", false);
	}
	/**
	* Reads the member names from the V1 definition format.
	*/
	@Override
	@SASScope
	protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
	{
		super.readDefinitionV1(thisElement, readingContext);
		_memberNames = v1_readItemListUnderSubelement(thisElement, readingContext, "MemberNamesList", VALID_TYPES_ANY_EXPRESSION);
	}

	/**
	* Adds the member names to the directly referenced items.
	*/
	@Override
	@SASScope
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
	{
		super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
		if (_memberNames != null)
		{
			intoList.addAll(_memberNames);
		}
	}

	@Override
	@SASScope
	protected void replaceDirectReferences(Object oldObject, Object newObject)
	{
		super.replaceDirectReferences(oldObject, newObject);
	}
	
	/**
	* Rewrites hierarchy or dimension references inside the member name strings
	* and rebuilds the member tuples.
	*/
	@Override
	@SASScope
	protected void replaceDirectReferencesDuringResourceReplacement(Object oldObject, Object newObject)
	{
		super.replaceDirectReferencesDuringResourceReplacement(oldObject, newObject);
		
		//only replace when becomes resolved
		if (newObject instanceof PhysicalResource && ((PhysicalResource)newObject).isUnresolved())
		{    	
			// An unresolved replacement leaves the member strings and tuples untouched.
			return;
		}
		
		//hierarchy or dimension changes only apply when the member strings should be rewritten
		if (newObject instanceof Hierarchy || newObject instanceof Dimension)
		{
						
			// Replacements on the persistence path return before any string is rewritten.
			if (BusinessQueryOLAPUtil.isPersistencePath(oldObject, newObject))
				return;
			
			// A hierarchy or dimension rewrites strings only when both checks pass. Other object
			// types skip these checks and go straight to the loop and the rebuild.
			boolean continueWithReplace = getToLookBackReplace();
			if(continueWithReplace) {
				continueWithReplace = BusinessQueryOLAPUtil.shouldReplaceStringInFilter(getWhatToCompare(), newObject);
			}
            
            if(!continueWithReplace){
                return;
            }
		}
		// Index of the current element, kept in step with the iterator for the set() call.
		int ct = 0;
    	boolean memberNamesContainsPrompts = false;
    	for(Iterator it = _memberNames.iterator();it.hasNext();ct++) {
     		Object member = it.next();
    		
    		if(member instanceof StringExpression) {
    			StringExpression memExp = (StringExpression)member;
    			
    			try {
    				String prevmem = memExp.getText();
    				
    				if(newObject instanceof Hierarchy) {
    					//if there is no hierarchy, no replace should happen
    					if(((Hierarchy)newObject).isUnresolved())
    						return;
    					BusinessQueryOLAPUtil.replaceHierarchyInString(memExp, newObject);
    				}
    				else if(newObject instanceof Dimension) {
    					//if there is no dimension, no replace should happen
    					if(((Dimension)newObject).isUnresolved())
    						return;
    					BusinessQueryOLAPUtil.replaceDimensionInString(memExp, newObject);
    				}
    				
    				// set() is not a structural change, so the iterator stays valid.
    				_memberNames.set(ct, memExp);
    				MDXGenerationUtil.applyDebugStatement("Element in the member list of this filter has been replaced from " + prevmem + " to " + memExp,getClass());
    			} catch(MetadataException me) {
    				if(_logger.isEnabled(Level.ERROR)) {
    					Object[] msgArgs = {me.getLocalizedMessage(), memExp.toString(), IQMetadataResourceBundle.getStringResource("MemberFilterExpressionMetadataExceptionFilter.txt")};
    					ArrayMessageFormatter msF = new ArrayMessageFormatter (ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
    					_logger.error(msF.toString());
    				}
    			}
    		} else if (member instanceof Prompt)
    			memberNamesContainsPrompts = true;
    	}
    	Object expr = getWhatToCompare();
    	if (expr instanceof DataItem)  
    	{
    		try {
    			// Tuples are rebuilt once, after all strings are rewritten. A failure here is only
    			// logged.
    			buildMemberTuples(_memberNames, (DataItem)expr);
    			MDXGenerationUtil.applyDebugStatement("Replaced member list has been validated.",getClass());
    		} catch(MetadataException me) {
    			if(_logger.isEnabled(Level.ERROR)) {
    				_logger.error(me.getLocalizedMessage());
    				_logger.error(IQMetadataResourceBundle.getStringResource("MemberFilterExpressionMetadataExcReplacement.txt"));
    			}
    		}
    		// A null root after the rebuild means no tuple list was built. Prompted filters skip
    		// building, so they are not reported.
    		if (_memberLevelRoot == null && !memberNamesContainsPrompts)
    			if(_logger.isEnabled(Level.ERROR))
    				_logger.error(IQMetadataResourceBundle.getStringResource("TimeFilterExpressionNoFilter.txt"));
    	}	
	}
	
}
