package com.ralnoro.iquery.metadata.business.step;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModelItem;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * This class represents a compound step
 */
public class CompoundStep extends AbstractBusinessModelItem implements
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
	 * any change in a child reaches this object's listeners through propertyChange.
	 */
	private List steps;

	/**
	 * Condition strings kept in the order they were added. Nothing here ties the length of this
	 * list to the number of steps.
	 */
	private List typeOfSteps;

	private List listeners = new java.util.ArrayList();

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

	public Element write(Element container, BusinessModelResourceList persistenceState) throws MetadataException {
		// Written in this order: the negation flag, one sub-element per child step, then the
		// conditions as a multi-value attribute.
		Element compoundStepElement = IQObjectConvenience.newSubelement(container, ELEMENT_COMPOUND_STEP);
		IQObjectConvenience.setBooleanAttr(compoundStepElement, 
				ATTR_NEGATE, isNegated());
		
		Iterator iter = this.steps.iterator();
		while(iter.hasNext()) {
			StepInterface stepInterface = (StepInterface) iter.next();
			stepInterface.write(compoundStepElement, persistenceState);
		}
		
		IQObjectConvenience.setMultiValueAttr(compoundStepElement, ATTR_COMPOUND_STEP_CONDITION, typeOfSteps);		
		return compoundStepElement;
	}

	private void readIt(Element container, Map persistenceState,
			BusinessModel businessModel) throws com.ralnoro.iquery.metadata.MetadataException {
		// A freshly built instance has no listeners yet, so the event fired by setNegated reaches
		// no one during read.
		setNegated(IQObjectConvenience.getBooleanAttr(container, ATTR_NEGATE,
				false));
		List children = IQObjectConvenience
				.getSubelements(container);
		Iterator it = children.iterator();
		while (it.hasNext()) {
			Element subelem = (Element) it.next();
			// Sub-elements for which StepFactory returns null are skipped. Unlike addStep, no
			// change event fires for steps added here.
			StepInterface si = com.ralnoro.iquery.metadata.business.impl.StepFactory
					.read(subelem, persistenceState, businessModel);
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
	 * Read in a new CompoundStep from a DOM element
	 * 
	 * @param elem
	 *            the element
	 * @param persistenceState
	 *            the persistence state passed on to the contained steps
	 * @param businessModel
	 *            the business model this step is added to
	 * @return the new CompoundStep
	 * @throws com.ralnoro.iquery.metadata.MetadataException
	 *             if a contained step cannot be read
	 */
	public static CompoundStep read(Element elem, Map persistenceState,
			BusinessModel businessModel) throws com.ralnoro.iquery.metadata.MetadataException {
		CompoundStep newObj = new CompoundStep();
		newObj.readIt(elem, persistenceState, businessModel);
		return newObj;
	}

	/**
	 * Get the resources used by this object of the given type.
	 * 
	 * @param type
	 *            The class/interface of resource you want returned.
	 * @param recursionLevel
	 *            One of the constants NONRECURSIVE, IMMEDIATE, or ALL from
	 *            BusinessModelResourceReferencer.
	 * @return A List of BusinessModelResource objects of the given type that
	 *         are used directly (or indirectly, assuming IMMEDIATE) by this
	 *         object.
	 * @see com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer
	 */
	public List getResources(Class type, int recursionLevel) {
		// No resources are reported for any type or recursion level.
		return new java.util.ArrayList();
	}

	public java.util.List getDirectlyReferencedItems() {
		List ret = com.ralnoro.iquery.metadata.impl.IQObjectConvenience.newList();
		return ret;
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

	protected void fireChangeEvent(String propertyName) {
		com.ralnoro.iquery.metadata.impl.Utils.fireChangeEvent(this.listeners,
				this, propertyName, null, null);
	}

	public void addListener(java.beans.PropertyChangeListener l) {
		com.ralnoro.iquery.metadata.impl.Utils.addListener(this.listeners, l);
	}

	public void removeListener(java.beans.PropertyChangeListener l) {
		com.ralnoro.iquery.metadata.impl.Utils.removeListener(this.listeners, l);
	}

	public List getListeners() {
		return new java.util.ArrayList(this.listeners);
	}

	public List getReasonsUnusable() {
		List returnList = new java.util.ArrayList();

		return returnList;
	}

	public boolean isUsableInQuery() {
		// Usable exactly when the reasons list is empty. With the list built in this class that is
		// always true, unless a subclass overrides getReasonsUnusable.
		return (getReasonsUnusable().size() == 0);
	}

	/**
	 * Every child change is re-fired as EVENT_OBJECT_DEFINITION_CHANGED with this object as
	 * source. The child's property name and values are not passed on.
	 */
	public void propertyChange(java.beans.PropertyChangeEvent e) {
		// just forward to our listeners
		com.ralnoro.iquery.metadata.impl.Utils.fireChangeEvent(this.listeners, this,
				BusinessModelResourceReferencer.EVENT_OBJECT_DEFINITION_CHANGED,
				null, null);
	}
}
