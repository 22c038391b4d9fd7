package com.ralnoro.iquery.metadata.business.step;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This class represents a compound step
 */
public class CompoundStep extends AbstractModelItem implements
		StepInterface {

	/**
	 * The negation attribute has changed
	 */
	public static final String EVENT_NEGATION_CHANGED = "The negation attribute has changed";

	/**
	 * The list of steps changed
	 */
	public static final String EVENT_STEPS_CHANGED = "The list of steps changed";

	/**
	 * The condition type changed
	 */
	public static final String EVENT_CONDITION_TYPE_CHANGED = "The condition type changed";

	/**
	 * And condition
	 */
	public static final String AND_CONDITION = "AND";

	/**
	 * Or condition
	 */
	public static final String OR_CONDITION = "OR";

	/**
	 * Child steps in insertion order. Each one has this compound step registered as a listener, so
	 * any change in a child reaches this object's listeners, through the inherited propertyChange, as
	 * a definition change.
	 */
	private List steps;

	/**
	 * Condition strings kept in the order they were added. Nothing here ties the length of this
	 * list to the number of steps.
	 */
	private List typeOfSteps;

	private boolean negateThisExpression = false;

	/**
	 * The XML element name
	 */
	public static final String ELEMENT_COMPOUND_STEP = "CompoundStep";

	/**
	 * The XML attribute name
	 */
	public static final String ATTR_COMPOUND_STEP_CONDITION = "CompoundStepConditions";

	/**
	 * XML attribute holding the negation flag of the compound step
	 */
	private static final String ATTR_NEGATE = "NegativeCompoundStep";

	/**
	 * Relationship the child steps are written under
	 */
	private static final String ELEMENT_STEPS = "Steps";

	/**
	 * Default constructor
	 */
	public CompoundStep() {
		this.steps = new java.util.ArrayList();
		this.typeOfSteps = new ArrayList();

	}

	/**
	 * Add a step to this compound step.<br>
	 * adds itself as listener to the steps
	 * 
	 * @param si
	 *            the step
	 */
	public void addStep(StepInterface si) {
		com.ralnoro.iquery.metadata.impl.Utils.ensureNonNullArgument(si);

		// The step is in the list before the listener is attached and the event fires, so
		// listeners that react to EVENT_STEPS_CHANGED already see the new step.
		steps.add(si);
		si.addListener(this);
		fireChangeEvent(EVENT_STEPS_CHANGED);
	}

	/**
	 * Should the compound step be negated
	 * 
	 * @return true/false
	 */
	public boolean isNegated() {
		return this.negateThisExpression;
	}

	/**
	 * Set the negative flag
	 * 
	 * @param negate
	 *            true if the compound step is negated
	 */
	public void setNegated(boolean negate) {
		negateThisExpression = negate;
		fireChangeEvent(EVENT_NEGATION_CHANGED);
	}

	/**
	 * Set the condition type to this step<br>
	 * values can be 'AND' 'OR'
	 * 
	 * @param conditionType
	 *            the condition type
	 * 
	 */
	public void setConditionType(String conditionType) {
		// The match ignores case, but the caller's own string is stored, so "and" is kept as
		// "and". Each call appends an entry and never replaces one. Null matches neither branch,
		// so it is logged and throws.
		if (AND_CONDITION.equalsIgnoreCase(conditionType)) {
			typeOfSteps.add(conditionType);
		} else if (OR_CONDITION.equalsIgnoreCase(conditionType)) {
			typeOfSteps.add(conditionType);
		} else {
			Logger.error(IQMetadataResourceBundle
					.getStringResource("CompoundStepNotANDOR.txt"), this);
			throw new IllegalArgumentException();
		}

		// Fires only after a value was appended; a rejected value throws first and fires nothing.
		fireChangeEvent(EVENT_CONDITION_TYPE_CHANGED);
	}

	/**
	 * Get the steps
	 * 
	 * @return steps
	 */
	public List getSteps() {
		// Returns a copy, so callers cannot add steps without going through addStep and its
		// listener registration.
		return new ArrayList(this.steps);
	}

	/**
	 * Get the conditions of the steps
	 * 
	 * @return stepsCondition
	 */
	public List getStepsConditions() {
		return new ArrayList(this.typeOfSteps);
	}

	@Override
	protected String getDefinitionElementName() {
		return ELEMENT_COMPOUND_STEP;
	}

	@Override
	protected void writeDefinition(Element compoundStepElement, WritingContext writingContext) throws MetadataException {
		// Written in this order: the negation flag, the child steps, then the conditions as a
		// comma separated attribute.
		super.writeDefinition(compoundStepElement, writingContext);
		IQModelImplUtilities.setBooleanAttr(compoundStepElement, 
				ATTR_NEGATE, isNegated());
		writeRelatedObjects(this.steps, compoundStepElement, writingContext, ELEMENT_STEPS);
		IQModelImplUtilities.setCommaSeparatedStringAttr(compoundStepElement, ATTR_COMPOUND_STEP_CONDITION, typeOfSteps);		
	}

	@Override
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
		super.consumeAttributes(attrsProvider);
		negateThisExpression = attrsProvider.consumeBooleanAttr(ATTR_NEGATE, false);
		typeOfSteps = attrsProvider.consumeCommaSeparatedStringAsList(ATTR_COMPOUND_STEP_CONDITION);
	}

	@Override
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
		super.consumeRelatedObjects(riHolder);
		steps = riHolder.consumeObjects(ELEMENT_STEPS, StepInterface.class);
		listenTo(steps);
	}

	@Override
	protected void readDefinitionV1(Element container, ReadingContext readingContext) throws MetadataException {
		// A freshly built instance has no listeners yet, so nothing is fired during read.
		negateThisExpression = IQObjectConvenience.getBooleanAttr(container, ATTR_NEGATE,
				false);
		List children = v1_readItemListDirectlyUnderElement(container, readingContext, null,
				new Class[] { StepInterface.class });
		Iterator it = children.iterator();
		while (it.hasNext()) {
			// Sub-elements that read as no step are skipped. Unlike addStep, no
			// change event fires for steps added here.
			StepInterface si = (StepInterface) it.next();
			if (si != null) {
				steps.add(si);
				si.addListener(this);
			}
		}
		List tempStr = IQObjectConvenience.getMultiValueAttr(container, ATTR_COMPOUND_STEP_CONDITION);
		// The list read from the element replaces the initial empty list as it is.
		typeOfSteps = tempStr;
	}

	/**
	 * The child steps are the items this step references directly.
	 */
	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {
		intoList.addAll(this.steps);
	}

	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		replaceInList(this.steps, oldObject, newObject);
	}

	public void replaceResource(BusinessModelResource oldResource,
			BusinessModelResource newResource, BusinessModel businessModel)
			throws com.ralnoro.iquery.metadata.MetadataException {
		replaceResource(oldResource, newResource, businessModel, true);
	}

	public void replaceResource(BusinessModelResource oldResource,
			BusinessModelResource newResource, BusinessModel businessModel,
			boolean keepOriginal) throws com.ralnoro.iquery.metadata.MetadataException {
		// Replacing a resource has no effect on this object or its child steps.
		return;
	}
}
