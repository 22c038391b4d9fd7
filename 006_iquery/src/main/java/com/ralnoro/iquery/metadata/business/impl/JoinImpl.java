/*
 * Models a join between two data source tables in a business model, holding the two tables, the
 * join condition, relationship type, cost, cardinality, join type and allowed join types. Every
 * setter calls changeableCheck before assigning and fires a change event after it. State is loaded
 * either from a DOM element through readDefinitionV1, or from SAX input through consumeAttributes
 * followed by consumeRelatedObjects. It is saved through writeDefinition.
 * accumulateReasonsItemItselfIsUnusable reports each missing required part as a separate Reason.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.Cardinality;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.CopyFromInterface;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinRelationshipType;
import com.ralnoro.iquery.metadata.business.JoinType;
import com.ralnoro.iquery.metadata.business.JoinTypeList;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class JoinImpl extends AbstractBusinessModelObject implements Join, CopyFromInterface {
	/**
	 * These NOXML defaults go to the attribute readers and writers, and they differ from the field
	 * initial values below. A new join starts with cardinality UNKNOWN and join type NONE, while
	 * the XML defaults are ONE_TO_MANY and INNER.
	 */
	private static final JoinRelationshipType NOXML_RELATIONSHIP_TYPE = JoinRelationshipType.ALLOWED;
	private static final int NOXML_COST = 50;

	private static final Cardinality NOXML_CARDINALITY = Cardinality.ONE_TO_MANY;

	private static final JoinType NOXML_JOINTYPE = JoinType.INNER;

	private DataSourceTable _leftDataSource;
	private DataSourceTable _rightDataSource;
	private JoinRelationshipType _relationshipType = JoinRelationshipType.ALLOWED;
	private int _cost = 50;
	private Cardinality _cardinality = Cardinality.UNKNOWN;
	private JoinType _joinType = JoinType.NONE;
	/**
	 * A clone of the shared ALL_JOIN_TYPES constant, not the constant itself, so changes to one
	 * join's list are made on its own list object.
	 */
	private JoinTypeList _allowedJoinTypes = (JoinTypeList) JoinTypeList.ALL_JOIN_TYPES.clone();
	/**
	 * Stays null until set or read, and a null condition is reported as a reason the join is
	 * unusable.
	 */
	private ConditionalExpression _joinCondition = null;

	private static final Logger _logger = LogManager.getLogger(JoinImpl.class);

	JoinImpl(AbstractBusinessModel businessModel) throws MetadataException {
		super(businessModel);
	}

	public JoinImpl() {
	}

	@Override
	protected String getDefaultIDPrefix() {
		return "JOIN_";
	}

	@Override
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource,
			BusinessModel model) throws MetadataException {
		// Delegates with recursive set to true.
		replaceResource(oldResource, newResource, model, true);
	}

	@Override
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource,
			BusinessModel model, boolean recursive) throws MetadataException {
		changeableCheck();
		// Each of the three references is reassigned from what Utils.replaceResource returns for
		// it. The left table, right table and condition are handled in the same way, with the same
		// recursive flag.
		_leftDataSource = (DataSourceTable) Utils.replaceResource(_leftDataSource, oldResource, newResource, model,
				recursive);
		_rightDataSource = (DataSourceTable) Utils.replaceResource(_rightDataSource, oldResource, newResource, model,
				recursive);
		_joinCondition = (ConditionalExpression) Utils.replaceResource(_joinCondition, oldResource, newResource,
				model, recursive);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// After super.clone, the left and right data sources are still shared with the original.
		// Only the allowed-types list and the join condition get their own clones, so edits to
		// those two on the copy stay off the original.
		JoinImpl newJoin = (JoinImpl) super.clone();
		if (_allowedJoinTypes != null) {
			newJoin._allowedJoinTypes = (JoinTypeList) _allowedJoinTypes.clone();
		}
		if (_joinCondition != null) {
			newJoin._joinCondition = (ConditionalExpression) _joinCondition.clone();
		}
		return newJoin;
	}

	@Override
	public DataSourceTable getLeftDataSource() {
		return _leftDataSource;
	}

	@Override
	public void setLeftDataSource(DataSourceTable leftDataSource) {
		// Same pattern in every setter: check changeability, assign without validation (null is
		// accepted), then fire a change event.
		changeableCheck();
		_leftDataSource = leftDataSource;
		fireChangeEvent("A property associated with the object has changed");
	}

	@Override
	public DataSourceTable getRightDataSource() {
		return _rightDataSource;
	}

	@Override
	public void setRightDataSource(DataSourceTable rightDataSource) {
		changeableCheck();
		_rightDataSource = rightDataSource;
		fireChangeEvent("A property associated with the object has changed");
	}

	@Override
	public JoinRelationshipType getRelationshipType() {
		return _relationshipType;
	}

	@Override
	public void setRelationshipType(JoinRelationshipType relationshipType) {
		changeableCheck();
		_relationshipType = relationshipType;
		fireChangeEvent("A property associated with the object has changed");
	}

	@Override
	public int getCost() {
		return _cost;
	}

	@Override
	public void setCost(int cost) {
		changeableCheck();
		_cost = cost;
		fireChangeEvent("A property associated with the object has changed");
	}

	@Override
	public Cardinality getCardinality() {
		return _cardinality;
	}

	@Override
	public void setCardinality(Cardinality cardinality) {
		changeableCheck();
		_cardinality = cardinality;
		fireChangeEvent("A property associated with the object has changed");
	}

	@Override
	public JoinType getType() {
		return _joinType;
	}

	@Override
	public void setType(JoinType joinType) {
		changeableCheck();
		_joinType = joinType;
		fireChangeEvent("A property associated with the object has changed");
	}

	@Override
	public JoinTypeList getAllowedTypes() {
		// Returns the live list, so a caller that edits it skips both changeableCheck and the
		// change event.
		return _allowedJoinTypes;
	}

	@Override
	public void setAllowedTypes(JoinTypeList allowedJoinTypes) {
		changeableCheck();
		// The caller's list is stored as given, not copied, so later edits to it also change this
		// join.
		_allowedJoinTypes = allowedJoinTypes;
		fireChangeEvent("A property associated with the object has changed");
	}

	@Override
	public ConditionalExpression getJoinCondition() {
		return _joinCondition;
	}

	@Override
	public void setJoinCondition(ConditionalExpression expression) {
		changeableCheck();
		_joinCondition = expression;
		fireChangeEvent("A property associated with the object has changed");
	}

	@Override
	protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
		super.readDefinitionV1(thisElement, readingContext);

		// Apart from cost, which falls back to NOXML_COST, these reads pass no default here; what
		// a missing attribute produces depends on each fromPersistentForm.
		_joinType = JoinType.fromPersistentForm(IQModelImplUtilities.getAttr(thisElement, "joinType"));
		_relationshipType = JoinRelationshipType
				.fromPersistentForm(IQModelImplUtilities.getAttr(thisElement, "relationshipType"));
		_cost = IQModelImplUtilities.getIntAttr(thisElement, "cost", NOXML_COST);
		_cardinality = Cardinality.fromPersistentForm(IQModelImplUtilities.getAttr(thisElement, "card"));

		String allowedJoinTypesAttr = IQModelImplUtilities.getAttr(thisElement, "allowJoinTypes");
		JoinTypeList joinTypeList = new JoinTypeList();
		// A limit of 0 drops trailing empty strings, so "a,b," splits into two entries. Each entry
		// must match a persistent form exactly, because nothing is trimmed.
		String[] allowedJoinTypes = allowedJoinTypesAttr.split(",", 0);
		for (int index = 0; index < allowedJoinTypes.length; index++) {
			String joinType = allowedJoinTypes[index];
			JoinType allowedJoinType = JoinType.fromPersistentForm(joinType);
			// Entries that fromPersistentForm does not recognise are skipped. They are only
			// logged, and only when debug logging is on, so the read does not fail.
			if (allowedJoinType != null) {
				joinTypeList.add(allowedJoinType);
			} else if (_logger.isDebugEnabled()) {
				String msg = IQMetadataResourceBundle.getMessageString("JoinImplInvalidJoinType.fmt.txt", joinType);
				_logger.debug(msg);
			}
		}
		// The parsed list replaces the previous list outright. An attribute with no valid entries
		// leaves the join with an empty list.
		_allowedJoinTypes = joinTypeList;

		_joinCondition = (ConditionalExpression) v1_readItemUnderSubelement(thisElement, readingContext, "JoinCond",
				new Class[] { ConditionalExpression.class });

		_leftDataSource = (DataSourceTable) v1_readItemUnderSubelement(thisElement, readingContext, "LeftDataSource",
				new Class[] { DataSourceTable.class });
		// Fall back to the lower-case element name.
		if (_leftDataSource == null) {
			_leftDataSource = (DataSourceTable) v1_readItemUnderSubelement(thisElement, readingContext,
					"leftDataSource", new Class[] { DataSourceTable.class });

		}

		_rightDataSource = (DataSourceTable) v1_readItemUnderSubelement(thisElement, readingContext, "RightDataSource",
				new Class[] { DataSourceTable.class });
		// Fall back to the lower-case element name.
		if (_rightDataSource == null) {
			_rightDataSource = (DataSourceTable) v1_readItemUnderSubelement(thisElement, readingContext,
					"rightDataSource", new Class[] { DataSourceTable.class });
		}

	}

	@Override
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		super.writeDefinition(thisElement, writingContext);
		// Each attribute is written together with its NOXML default, the same default the SAX
		// reader in consumeAttributes falls back to.
		IQModelImplUtilities.setEnumAttr(thisElement, "joinType", _joinType, NOXML_JOINTYPE);
		IQModelImplUtilities.setEnumAttr(thisElement, "relationshipType", _relationshipType, NOXML_RELATIONSHIP_TYPE);
		IQModelImplUtilities.setIntAttr(thisElement, "cost", _cost, NOXML_COST);
		IQModelImplUtilities.setEnumAttr(thisElement, "card", _cardinality, NOXML_CARDINALITY);

		// Commas go only between entries, so a two-type list becomes "x,y" and an empty list
		// becomes an empty string. This is the format the readers split on commas.
		StringBuffer attrValue = new StringBuffer();
		Iterator<JoinType> itJoinTypes = _allowedJoinTypes.iterator();
		while (itJoinTypes.hasNext()) {
			JoinType jType = itJoinTypes.next();
			attrValue.append(jType.getPersistentForm());
			if (itJoinTypes.hasNext()) {
				attrValue.append(',');
			}
		}
		IQModelImplUtilities.setAttr(thisElement, "allowJoinTypes", attrValue.toString());

		// These relation names are the ones consumeRelatedObjects asks for, so a written join
		// reads back with its tables and condition attached.
		writeRelatedObject(_leftDataSource, thisElement, writingContext, "LeftDataSource");
		writeRelatedObject(_rightDataSource, thisElement, writingContext, "RightDataSource");
		writeRelatedObject(_joinCondition, thisElement, writingContext, "JoinCondition");
	}

	@Override
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
		super.consumeAttributes(attrsProvider);

		// On the SAX path every scalar attribute has a fallback, so an element without attributes
		// yields INNER, ALLOWED, cost 50 and ONE_TO_MANY.
		_joinType = JoinType.consumeValue(attrsProvider, "joinType", NOXML_JOINTYPE);
		_relationshipType = JoinRelationshipType.consumeValue(attrsProvider, "relationshipType",
				NOXML_RELATIONSHIP_TYPE);
		_cost = attrsProvider.consumeIntAttr("cost", NOXML_COST);
		_cardinality = Cardinality.consumeValue(attrsProvider, "card", NOXML_CARDINALITY);

		String allowedJoinTypesAttr = attrsProvider.consumeAttr("allowJoinTypes");
		JoinTypeList joinTypeList = new JoinTypeList();
		// Unlike the DOM reader, a missing attribute is checked for here. It leaves the join with
		// an empty allowed-types list, not ALL_JOIN_TYPES.
		if (allowedJoinTypesAttr != null) {
			String[] allowedJoinTypes = allowedJoinTypesAttr.split(",", 0);
			for (int index = 0; index < allowedJoinTypes.length; index++) {
				String joinType = allowedJoinTypes[index];
				JoinType allowedJoinType = JoinType.fromPersistentForm(joinType);
				if (allowedJoinType != null) {
					joinTypeList.add(allowedJoinType);
				} else if (_logger.isDebugEnabled()) {
					String msg = IQMetadataResourceBundle.getMessageString("JoinImplInvalidJoinType.fmt.txt", joinType);
					_logger.debug(msg);
				}
			}
		}
		_allowedJoinTypes = joinTypeList;
	}

	@Override
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
		// Must run after consumeAttributes for the same element, as the SAX reading sequence
		// supplies the related objects separately from the attributes.
		super.consumeRelatedObjects(riHolder);

		_leftDataSource = (DataSourceTable) riHolder.consumeObject("LeftDataSource");
		_rightDataSource = (DataSourceTable) riHolder.consumeObject("RightDataSource");
		_joinCondition = (ConditionalExpression) riHolder.consumeObject("JoinCondition");
	}

	@Override
	protected String getDefinitionElementName() {
		return "Join";
	}

	@Override
	protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons) {
		// The checks are independent, so every missing part adds its own reason. For example, a
		// join with no right table and no condition gets two reasons on top of whatever the
		// superclass adds.
		super.accumulateReasonsItemItselfIsUnusable(reasons);

		if (_leftDataSource == null) {
			reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_NO_LEFT_DATA_SOURCE_DEFINED_FOR_JOIN,
					"JoinImpl.NoLeftDataSourceDefinedForJoin.fmt.txt", getIdentityString()));
		}

		if (_rightDataSource == null) {
			reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_NO_RIGHT_DATA_SOURCE_DEFINED_FOR_JOIN,
					"JoinImpl.NoRightDataSourceDefinedForJoin.fmt.txt", getIdentityString()));
		}

		if (_relationshipType == null) {
			reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_JOIN_RELATIONSHIP_TYPE_NOT_SET,
					"JoinImpl.JoinRelationshipTypeNotSet.fmt.txt", getIdentityString()));
		}

		if (_cardinality == null) {
			reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_JOIN_CARDINALITY_NOT_SET,
					"JoinImpl.JoinCardinalityNotSet.fmt.txt", getIdentityString()));
		}

		if (_joinType == null) {
			reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_JOIN_TYPE_NOT_SET, "JoinImpl.JoinTypeNotSet.fmt.txt",
					getIdentityString()));
		}

		if (_joinCondition == null) {
			reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_JOIN_CONDITION_TYPE_NOT_SET,
					"JoinImpl.JoinConditionNotSet.fmt.txt", getIdentityString()));
		}
	}

	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {
		// All three references are added even when null, in the order condition, left table, right
		// table.
		intoList.add(_joinCondition);
		intoList.add(_leftDataSource);
		intoList.add(_rightDataSource);
	}

	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		// Each reference is passed through replace, with the result assigned back, so any of the
		// three that matches oldObject takes newObject.
		_joinCondition = (ConditionalExpression) replace(_joinCondition, oldObject, newObject);
		_leftDataSource = (DataSourceTable) replace(_leftDataSource, oldObject, newObject);
		_rightDataSource = (DataSourceTable) replace(_rightDataSource, oldObject, newObject);
	}

	@Override
	public void copyFrom(Object obj) throws MetadataException {
		// Delegates entirely to the inherited _copyFrom.
		_copyFrom(obj);
	}
}
