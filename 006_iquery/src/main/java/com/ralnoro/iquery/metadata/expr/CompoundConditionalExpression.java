package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.CascadableFilter;
import com.ralnoro.iquery.metadata.business.FilterCascadeContainer;
import com.ralnoro.iquery.metadata.business.FilterCascadeContainerUpdater;
import com.ralnoro.iquery.metadata.business.FilterCascadeInterface;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * An arbitrary binary conditional expression; value is true, false
 * or unknown.
 * <p>
 * A conditional expression requires at least one of a left and right
 * expression.  When both are present it also requires a
 * {@link #getRelationType() relation type}.  Otherwise there is a
 * reason why the filter is not usable.
 * </p>
 */
@SASScope("ALL")
@SubjectToChange
public class CompoundConditionalExpression extends ConditionalExpression implements FilterCascadeContainerUpdater, CascadableFilter {
	
	public static final String EVENT_RELATION_TYPE_CHANGED = "Relation type changed"; //$NON-NLS-1$
	public static final String EVENT_LEFT_EXPRESSION_CHANGED = "Left expression changed"; //$NON-NLS-1$
	public static final String EVENT_RIGHT_EXPRESSION_CHANGED = "Right expression changed"; //$NON-NLS-1$
	
	private ExpressionInterface _leftExpr;
	private ConditionalRelationType _relationType;
	private ExpressionInterface _rightExpr;
	/** 
	 * @see com.ralnoro.iquery.metadata.business.FilterCascadeInterface 
	 */
	private List<FilterCascadeInterface> _filterCascades = new ArrayList<FilterCascadeInterface>();	
	private static final Logger _logger = LogManager.getLogger(CompoundConditionalExpression.class);
	
	/**
	 * Returns the type of relation between left and right expression.
	 * 
	 * @return the type, or null if none is set.
	 */
	public ConditionalRelationType getRelationType() {
		return _relationType;
	}
    /**
     * Sets the type of relation between left and right expressions.
     * 
     * @param relationType
     *          the type of relation between left and right expressions.
     */
	public void setRelationType(ConditionalRelationType relationType) {
        changeableCheck();
        // Identity comparison; the event fires only on an actual change.
        if (_relationType != relationType) {
            _relationType = relationType;
            this.fireChangeEvent(EVENT_RELATION_TYPE_CHANGED);
        }
	}

    /**
     * Sets the expression to the left of the relation type.
     * 
     * @param condExpr
     *          the expression to the left of the relation type.
     */
	public void setLeftExpression(ExpressionInterface condExpr) {
        changeableCheck();
        // Must run before the assignment, while _leftExpr still holds the old expression. Unlike
        // the relation type, the event fires even when the same expression is set again.
        moveListeningTo(_leftExpr, condExpr);
        _leftExpr = condExpr;
        this.fireChangeEvent(EVENT_LEFT_EXPRESSION_CHANGED);
	}

	/**
     * Returns the expression to the left of the relation type.
     * 
     * @return the expression to the left of the relation type.
     */
	public ExpressionInterface getLeftExpression() {
		return _leftExpr;
	}
    /**
     * Sets the expression to the right of the relation type.
     * 
     * @param condExpr
     *          the expression to the right of the relation type.
     */
	public void setRightExpression(ExpressionInterface condExpr) {
        changeableCheck();
        moveListeningTo(_rightExpr, condExpr);
        _rightExpr= condExpr;
        this.fireChangeEvent(EVENT_RIGHT_EXPRESSION_CHANGED);
	}

	/**
     * Returns the expression to the right of the relation type 
     * or null if there is no 'right' expression.
     * 
     * @return the expression to the right of the relation type.
     */	
	public ExpressionInterface getRightExpression() {
		return _rightExpr;
	}

    /** 
     * Sets the collection of cascades of this cascadable. Previous cascades of this cascadable are lost.
      *
     * @param filterCascades
     *          the collection of cascades to add. A null list clears the cascades.
     */
	@Override
	public void setCascades(@Nonnull  final List<? extends FilterCascadeInterface> filterCascades) {
		 List<? extends FilterCascadeInterface> myFilterCascades = filterCascades;
		// Null is accepted despite @Nonnull and clears the cascades.
		if(myFilterCascades == null) {
		   myFilterCascades = Collections.emptyList();
		}
		_filterCascades.clear();
		_filterCascades.addAll(myFilterCascades);
		
		// The check runs after the list has been replaced, so on a bad element the previous
		// cascades are already gone.
		Preconditions.ensureNonNullTypedElements(_filterCascades,  FilterCascadeInterface.class, _logger);

	}

    /** 
     * Gets the cascades of this cascadable.
     * 
     * @param getAllExpressionInfo 
     *          if <code>true</code> adds cascades of expressions 
     *          if an expression accepts cascades. 
     * 
     * @return an ordered collection of cascades to be applied to this filter.
     */
	@Override
	public List<FilterCascadeInterface> getCascades(final boolean getAllExpressionInfo) {
		// LinkedHashSet drops duplicates but keeps first-seen order: own [A,B] plus left [B,C]
		// gives [A,B,C].
		final Set<FilterCascadeInterface> cascades = new LinkedHashSet<FilterCascadeInterface>(_filterCascades);
		
		if(getAllExpressionInfo) {
			if(_leftExpr != null) {
				if (_leftExpr instanceof FilterCascadeContainer) {
					// The flag is passed down so nested containers add their children's cascades
					// too.
					cascades.addAll(((FilterCascadeContainer)_leftExpr).getCascades(getAllExpressionInfo));
				}
			}
			if(_rightExpr != null) {
				if (_rightExpr instanceof FilterCascadeContainer) {
					cascades.addAll(((FilterCascadeContainer)_rightExpr).getCascades(getAllExpressionInfo));
				}
			}
		}
		return new ArrayList<FilterCascadeInterface>(cascades);
	}
	
    @Override
	@SASScope
	public void replaceResource(BusinessModelResource oldResource,
			BusinessModelResource newResource, BusinessModel model) throws MetadataException {
		replaceResource(oldResource, newResource, model, true);
	}

    @Override
	@SASScope
	public void replaceResource(BusinessModelResource oldResource,
			BusinessModelResource newResource, BusinessModel model, boolean doChildren)
			throws MetadataException {
		this._leftExpr = singleReplaceResources(_leftExpr, oldResource, newResource, model, doChildren);
		this._rightExpr = singleReplaceResources(_rightExpr, oldResource, newResource, model, doChildren);
		
		ListIterator<FilterCascadeInterface> cascadeIter = _filterCascades.listIterator();
		while (cascadeIter.hasNext()) {
			// Each cascade must also be an ExpressionInterface, and its replacement a
			// FilterCascadeInterface, or the casts fail.
			ExpressionInterface newExp = singleReplaceResources((ExpressionInterface) cascadeIter.next(), oldResource, newResource, model, doChildren);
			cascadeIter.set((FilterCascadeInterface) newExp);
		}

		// Fired once, even when nothing was replaced.
		fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
	}	
	
    @Override
	@SASScope
	public Object clone() throws CloneNotSupportedException {
		CompoundConditionalExpression clone = (CompoundConditionalExpression)super.clone();
		// Business model resources stay shared with the original; other expressions are cloned,
		// and null stays null.
		if(!(_leftExpr instanceof BusinessModelResource)) {
			ExpressionInterface expr = null;
			if (_leftExpr != null) {
				expr = (ExpressionInterface)_leftExpr.clone();
			}
			clone.setLeftExpression(expr);		
		}
		
		if(!(_rightExpr instanceof BusinessModelResource)) {
			ExpressionInterface expr = null;
			if (_rightExpr != null) {
				expr = (ExpressionInterface)_rightExpr.clone();
			}
			clone.setRightExpression(expr);
		}
		
		// Without a new list the clone would share the original's ArrayList; the cascade objects
		// themselves remain shared.
		List<FilterCascadeInterface> deepCopy = new ArrayList<FilterCascadeInterface>(_filterCascades);
		clone._filterCascades = deepCopy;				
		
		return clone;
	}
		
    @Override
	@SASScope
	public String toString() {
		// Shapes: right only "(R)", left only "(L)", otherwise "(L op R)", with NOT prefixed when
		// negated.
		if((_rightExpr != null) && (_leftExpr == null) &&  (_relationType == null)) {
			return (isNegated() ? "NOT (" : "(") + Utils.toString(_rightExpr) + ")";  //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$  //$NON-NLS-4$
		}  else if ((_leftExpr != null) &&  (_rightExpr == null) && (_relationType == null)) {
			return (isNegated() ? "NOT (" : "\u0028") + Utils.toString(_leftExpr) + "\u0029";  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$  //$NON-NLS-4$
		} else {
			return (isNegated() ? "NOT (" : "\u0028") + Utils.toString(_leftExpr) + " " + Utils.toString(_relationType) + " " + Utils.toString(_rightExpr) + "\u0029";  //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		}

	}
		

    @Override
	@SASScope
	protected void accumulateReasonsItemItselfIsUnusable(
			List<Reason> reasons) {
		super.accumulateReasonsItemItselfIsUnusable(reasons);
		// Reason 29 means both sides are present without a relation; 30 means neither side is
		// present. A single side never adds a reason here.
		if((_leftExpr != null) && 
		   (_rightExpr != null) &&
		   (_relationType == null)) {
			
			reasons.add(new Reason(this, 
			        Reason.REASON_NOT_USABLE_IN_QUERY, 
			        Reason.SUBREASON_COMPOUND_CONDITIONAL_EXPRESSION_HAS_NULL_RELATION_TYPE, 
			        "CompoundConditionalExpression.HasNullRelationType.txt")); //$NON-NLS-1$
		} else if((_leftExpr == null) && 
				  (_rightExpr == null)) {
					reasons.add(
							new Reason(this, 
					                Reason.REASON_NOT_USABLE_IN_QUERY, 
					                Reason.SUBREASON_COMPOUND_CONDITIONAL_EXPRESSION_HAS_NULL_LEFT_AND_RIGHT_EXPRESSIONS, 
					                "CompoundConditionalExpression.HasNullLeftAndRightExpressions.txt")); //$NON-NLS-1$
		}
	}

    @Override
    @SASScope
    protected String getDefinitionElementName() {
         return "CompoundConditionalExpr"; //$NON-NLS-1$
    }

    @Override
	@SASScope
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		super.writeDefinition(thisElement, writingContext);
		// Written as "operator"; version 1 data uses "op" instead.
		IQModelImplUtilities.setEnumAttr(thisElement, "operator", _relationType); //$NON-NLS-1$
		writeRelatedObject(_leftExpr, thisElement, writingContext, "LeftExpr"); //$NON-NLS-1$
		writeRelatedObject(_rightExpr, thisElement, writingContext, "RightExpr");  //$NON-NLS-1$	
		// Version 1 reading sets no cascades, so they survive only in this format.
		writeRelatedObjects(_filterCascades, thisElement, writingContext, "FilterCascades");
	}

    @Override
	@SASScope
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
		super.consumeAttributes(attrsProvider);
		// null is passed as the default for a missing operator.
		_relationType = ConditionalRelationType.consumeValue(attrsProvider, "operator", null);
	}

    @Override
	@SASScope
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
		super.consumeRelatedObjects(riHolder);
		_leftExpr = (ExpressionInterface)riHolder.consumeObject("LeftExpr"); //$NON-NLS-1$
		_rightExpr = (ExpressionInterface)riHolder.consumeObject("RightExpr"); //$NON-NLS-1$
		// Cleared first so consuming again replaces the cascades instead of appending to them.
		_filterCascades.clear();
		_filterCascades.addAll(riHolder.consumeObjects("FilterCascades", FilterCascadeInterface.class));
	}

    @Override
	@SASScope
	protected void readDefinitionV1(Element thisElement, ReadingContext readingContext)
			throws MetadataException {
		super.readDefinitionV1(thisElement, readingContext);
		_relationType = ConditionalRelationType.fromPersistentForm(IQModelImplUtilities.getAttr(thisElement, "op")); //$NON-NLS-1$	
		_leftExpr = (ExpressionInterface)v1_readItemUnderSubelement(thisElement, readingContext, "LeftExpr", VALID_TYPES_ANY_EXPRESSION); //$NON-NLS-1$
		_rightExpr = (ExpressionInterface)v1_readItemUnderSubelement(thisElement, readingContext, "RightExpr", VALID_TYPES_ANY_EXPRESSION); //$NON-NLS-1$
	}

    @Override
	@SASScope
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(
			@SuppressWarnings("rawtypes")  List intoList) {
		if(_leftExpr != null) {
			intoList.add(_leftExpr);
		}
		if(_rightExpr != null) {
			intoList.add(_rightExpr);
		}
		if(_filterCascades != null) {
			intoList.addAll(_filterCascades);
		}

	}

    @Override
	@SASScope
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		_leftExpr = (ExpressionInterface)replace(_leftExpr, oldObject, newObject);
		_rightExpr = (ExpressionInterface)replace(_rightExpr, oldObject, newObject);
		
		ListIterator<FilterCascadeInterface> filterCascadesIter = _filterCascades.listIterator();
		while (filterCascadesIter.hasNext()) {
			FilterCascadeInterface filterCascade = filterCascadesIter.next();
			// Identity comparison; every occurrence of oldObject is replaced.
			if(filterCascade == oldObject) {
				filterCascadesIter.set((FilterCascadeInterface) newObject);
			}
		}
	}

    @Override
	public ExpressionInterface getExpression() {
		// This filter is itself the expression its cascades apply to.
		return this;
	}

}
