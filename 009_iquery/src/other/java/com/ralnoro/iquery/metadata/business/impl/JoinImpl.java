package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.Cardinality;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinRelationshipType;
import com.ralnoro.iquery.metadata.business.JoinType;
import com.ralnoro.iquery.metadata.business.JoinTypeList;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.ExpressionPersistence03;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A join between two DataSourceTable sides, with a condition, type, allowed types, relationship,
 * cardinality and cost. It is persisted as a Join element with attributes and three subelements.
 */
public class JoinImpl extends BusinessModelObjectImpl implements Join
{
	//- Constructs.
  JoinImpl(BusinessModelImpl model)
    throws MetadataException
	{ super(model); }

	JoinImpl(BusinessModelImpl model,String name,String identifier,String description)
	{ super(model,name,identifier,description); }
	
	//-BusinessModelObjectImpl Accessible
	@Override
	protected String getDefaultIDPrefix()
	{ return "JOIN_"; }
	
  //- Metadata Element Representation Data
  public static final String ELEMENT_JOIN             = "Join";
  private static final String ELEMENT_JOIN_CONDITION  = "JoinCond";
  public static final String ELEMENT_JOIN_USE         = "JoinUse";
	private static final String ELEMENT_LEFT_DATA_SOURCE = "LeftDataSource";
  private static final String ELEMENT_RIGHT_DATA_SOURCE = "RightDataSource";

	/**
	 * Returns a list of reasons why this object cannot be used.
	 */	
  public List getReasonsUnusable()
  {
		List reasons = super.getReasonsUnusable();

		if (!isUnresolved())
		{
			// Check for a left data source
			if (leftDataSource == null)
				reasons.add(new Reason(this,2,44,
					"JoinImpl.NoLeftDataSourceDefinedForJoin.fmt.txt", new String[] {getIdentityString()} ));
			else
				addReasonsForReferencedObject(reasons,leftDataSource);

			// Check for a right data source
			if (rightDataSource == null)
				reasons.add(new Reason(this,2,45,
					"JoinImpl.NoRightDataSourceDefinedForJoin.fmt.txt", new String[] {getIdentityString()} ));
			else
				addReasonsForReferencedObject(reasons,rightDataSource);

			// Check for a relationship type
			if (relationshipType == null)
				reasons.add(new Reason(this,2,46,
					"JoinImpl.JoinRelationshipTypeNotSet.fmt.txt", new String[] {getIdentityString()} ));

			// Check for a cardinality
			if (cardinality == null)
				reasons.add(new Reason(this,2,47,
					"JoinImpl.JoinCardinalityNotSet.fmt.txt", new String[] {getIdentityString()} ));

			// Check for a join type
			if (joinType == null)
				reasons.add(new Reason(this,2,48,
					"JoinImpl.JoinTypeNotSet.fmt.txt", new String[] {getIdentityString()} ));

			// Check for a join condition
			if (joinCondition == null)
				reasons.add(new Reason(this,2,49,
					"JoinImpl.JoinConditionNotSet.fmt.txt", new String[] {getIdentityString()} ));
		}

		return reasons;
  }
	
	//- BusinessModelResource
	public void replaceResource(
		BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model
	) throws MetadataException
	{
		// Replaces deeply unless a caller uses the four-argument form.
		replaceResource(oldResource,newResource,model,true);
	}
		
	public void replaceResource(
		BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean deepReplaceFlag
	) throws MetadataException
	{
		// readOnlyCheck runs before any field changes. Each result is cast back to its field's
		// type, so whatever Utils.replaceResource returns for a field must be of that type, or a
		// ClassCastException is thrown.
		readOnlyCheck();
		leftDataSource = (DataSourceTable) Utils.replaceResource(leftDataSource,oldResource,newResource,model,deepReplaceFlag);
		rightDataSource = (DataSourceTable) Utils.replaceResource(rightDataSource,oldResource,newResource,model,deepReplaceFlag);
		joinCondition = (ConditionalExpression) Utils.replaceResource(joinCondition,oldResource,newResource,model,deepReplaceFlag);
	}

	public List getResources(Class resourceType, int resourceUsePattern)
	{
		// Resources are collected in the order left source, right source, condition.
		Class resolvedResourceType = Utils.verifyResourceClass(resourceType);
		List resources = new ArrayList();
		Utils.addResource(resources,leftDataSource,resolvedResourceType,resourceUsePattern);
		Utils.addResource(resources,rightDataSource,resolvedResourceType,resourceUsePattern);
		Utils.addResource(resources,joinCondition,resolvedResourceType,resourceUsePattern);
		return resources;
	}

	public List getDirectlyReferencedItems() {
		List l = IQObjectConvenience.newList();
		Utils.accumulate(l,leftDataSource);
		Utils.accumulate(l,rightDataSource);
		Utils.accumulate(l,joinCondition);
		return l;
	}
	

	//- JoinImpl
	public Object clone()
		throws CloneNotSupportedException
	{
		// The data sources are left as super.clone copied them. Only the allowed-type list and the
		// condition get their own copies here, so editing either on the copy leaves this join
		// untouched.
		JoinImpl result = (JoinImpl) super.clone();
		if (allowedJoinTypes != null)
			result.allowedJoinTypes = (JoinTypeList) allowedJoinTypes.clone();
    
		if (joinCondition != null)
			result.joinCondition = (ConditionalExpression) joinCondition.clone();

		return result;
	}

	
	//- Join
	
  /**
   * Returns the first participant in the join relationship.
   */
  public DataSourceTable getLeftDataSource()
  { return leftDataSource; }
  
	/**
	 * Sets the DataSource to serve as the first participant in the join relationship.
	 * @param dst The DataSourceTable object to use as the first participant in the join relationship.
	 */
  public void setLeftDataSource(DataSourceTable dst)
  {
		// As in every setter here, readOnlyCheck comes first so a read-only join is never changed.
		// The change event fires only after the new value is stored.
		readOnlyCheck();
    leftDataSource = dst;
		fireChangeEvent("A property associated with the object has changed");
  }
  
	/**
	 * Returns the second participant in the join relationship.
	 */
  public DataSourceTable getRightDataSource()
  { return rightDataSource; }
  
  /**
	 * Sets the DataSourceTable to serve as the second participant in the join relationship.
	 * @param dst The DataSourceTable object to use as the second participant in the join relationship.
	 */
  public void setRightDataSource(DataSourceTable dst)
  {
		readOnlyCheck();
    rightDataSource = dst;
		fireChangeEvent("A property associated with the object has changed");
  } 
  
	/**
	 * Returns the relationship the data has with regards to this join.
	 */
  public JoinRelationshipType getRelationshipType()
  { return relationshipType; }
  
  /**
	 * Sets the relationship the data will have with regards to this join.
	 * @param r The JoinRelationshipType object to use as the data relationship.
	 */
  public void setRelationshipType(JoinRelationshipType r)
  {
		readOnlyCheck();
    relationshipType = r;
		fireChangeEvent("A property associated with the object has changed");
  }
  
	/**
	 * Returns the cost of using this join.
	 */
  public int getCost()
  { return cost; }
  
	/**
	 * Sets the cost of using this join.
	 * @param c The cost of utilizing this join
	 */
  public void setCost(int c)
  {
		readOnlyCheck();
    cost = c;
		fireChangeEvent("A property associated with the object has changed");
  }
  
	/**
	 * Returns the cardinality of the join.
	 */
  public Cardinality getCardinality()
  { return cardinality; }
  
	/**
	 * Sets the cardinality of the join.
	 * @param c The cardinality to use.
	 */
  public void setCardinality(Cardinality c)
  {
		readOnlyCheck();
    cardinality = c;
		fireChangeEvent("A property associated with the object has changed");
  }
  
	/**
	 * Returns the type of this join.
	 */
  public JoinType getType()
  { return joinType; }
  
	/**
	 * Sets the join's type.
	 * @param j The JoinType object to indicate the join type.
	 */
  public void setType(JoinType j)
  {
		readOnlyCheck();
    joinType = j;
		fireChangeEvent("A property associated with the object has changed");
  }
  
	/**
	 * Returns a list of all join types allowable on this join.
	 */
  public JoinTypeList getAllowedTypes()
  {
		return allowedJoinTypes;
  }
  
	/**
	 * Sets the join types that are allowed on this join.
	 * @param a The JoinTypeList object of allowed join types for this join.
	 */
  public void setAllowedTypes(JoinTypeList a)
  {
		readOnlyCheck();
		allowedJoinTypes = a;
		fireChangeEvent("A property associated with the object has changed");
  }
  
	/**
	 * Returns the condition on this join.
	 */
  public ConditionalExpression getJoinCondition()
  { return joinCondition; }
  	
	/**
	 * Sets the condition that tests true only when the rows in the two data sources join together.
	 * @param e The ConditionalExpression object to use as the join condition.
	 */
  public void setJoinCondition(ConditionalExpression e)
  {
		readOnlyCheck();
    joinCondition = e;
		fireChangeEvent("A property associated with the object has changed");
  }

	// Private Implementation
  private DataSourceTable        leftDataSource        = null;
  private DataSourceTable        rightDataSource       = null;
  private ConditionalExpression  joinCondition         = null;
	private JoinRelationshipType   relationshipType      = JoinRelationshipType.ALLOWED;
	private JoinType               joinType              = JoinType.NONE;
  /**
   * Cloned so that adding or removing types on one join never changes the shared ALL_JOIN_TYPES
   * constant.
   */
  private JoinTypeList           allowedJoinTypes      =
		(JoinTypeList) JoinTypeList.ALL_JOIN_TYPES.clone();
  private Cardinality            cardinality           = Cardinality.UNKNOWN;
	private int                    cost                  = 50;
	
	private final static String ATTR_JOIN_TYPE                                                = "joinType"; 
	private final static String ATTR_JOIN_RELATIONSHIP_TYPE                                   = "relationshipType";
	private final static String ATTR_COST                                                     = "cost";
	private final static String ATTR_CARDINALITY                                              = "card";
	private final static String ATTR_ALLOWED_JOIN_TYPES                                       = "allowJoinTypes";


  public void read(Element element, Map oldToNewMap) throws MetadataException
  {
    // reinit runs before super.read so that no state from an earlier read or edit survives. Every
    // field of this class is then overwritten at the end of this method, and is set to null when
    // its element is missing or unusable.
    reinit();
		super.read(element,oldToNewMap);
    BusinessModelImpl model = getModel();
		
		// Defaults
    ConditionalExpression  conditionalExpression = null;
    // These locals shadow the same-named fields. The fields are assigned through this. in the
    // block at the end.
    DataSourceTable	leftDataSource			= null;
    DataSourceTable	rightDataSource			= null;

    JoinTypeList           allowedTypes        = null;
		String joinTypeStr         = null,
					 joinRelationshipStr = null,
					 cardinalStr     = null,
					 allowedTypesStr = null;
		int costValue = 0;

    List     leftDataSourceSE    = null,
             rightDataSourceSE   = null,
						 joinConditionSEs    = null;                                                                
    Element  leftDataSourceE     = null,
  					 rightDataSourceE    = null,           				
						 joinConditionE      = null;                  							
          				      
		// Read attributes
		joinTypeStr = IQObjectConvenience.getAttr(element,ATTR_JOIN_TYPE);            								
		joinRelationshipStr = IQObjectConvenience.getAttr(element,ATTR_JOIN_RELATIONSHIP_TYPE); 								
		// A missing cost attribute falls back to 50, the same value as the field initializer.
		costValue = IQObjectConvenience.getIntAttr(element,ATTR_COST,50);    										
		cardinalStr = IQObjectConvenience.getAttr(element,ATTR_CARDINALITY);        									
		allowedTypesStr = IQObjectConvenience.getAttr(element,ATTR_ALLOWED_JOIN_TYPES);    			

		// Read the join condition, left data source, and right data source elements
		joinConditionE = IQObjectConvenience.getFirstSubelementNamed(element,ELEMENT_JOIN_CONDITION);       							
		leftDataSourceE = IQObjectConvenience.getFirstSubelementNamed(element,ELEMENT_LEFT_DATA_SOURCE);   								
	  // The lower-case element name is accepted as a fallback when reading; write only ever emits
	  // LeftDataSource.
	  if(leftDataSourceE==null) leftDataSourceE = IQObjectConvenience.getFirstSubelementNamed ( element, "leftDataSource" );
		rightDataSourceE = IQObjectConvenience.getFirstSubelementNamed(element,ELEMENT_RIGHT_DATA_SOURCE); 							
	  // As on the left side, the lower-case name is a read-only fallback.
	  if(rightDataSourceE==null) rightDataSourceE = IQObjectConvenience.getFirstSubelementNamed ( element, "rightDataSource" );
     
		// Read the join condition
		joinConditionSEs = IQObjectConvenience.getSubelements(joinConditionE);         						
		// Only a JoinCond with exactly one child is read. Zero children, several children, or an
		// expression that is not a ConditionalExpression all leave the condition null, which
		// getReasonsUnusable then reports.
		if (joinConditionSEs.size() == 1) {         															
			// Read the condition expression
			Element joinConditionSE  = (Element)joinConditionSEs.get(0);            				
			ExpressionPersistence03 persistence = new ExpressionPersistence03(model);
			ExpressionInterface expr = persistence.read(joinConditionSE,oldToNewMap);  			
			if (expr != null && expr instanceof ConditionalExpression)
				conditionalExpression = (ConditionalExpression)expr;
		}        
      																				
    // Read the left data source   
    leftDataSourceSE = IQObjectConvenience.getSubelements(leftDataSourceE);      	
		// Exactly one use element is required. write emits an empty LeftDataSource when the source
		// is null; that comes back here as zero children and keeps the source null.
		if (leftDataSourceSE.size() == 1) {           												
      // Get a DataSourceTable object and use it as the data source
			Element leftDataSourceUseE = (Element)leftDataSourceSE.get(0); 				  				
			BusinessModelResource use = model.readBusinessModelResourceUse(leftDataSourceUseE,oldToNewMap);
	    if(use != null && use instanceof DataSourceTable) { 
  	  	leftDataSource = (DataSourceTable) use;
    	}
		}        
    
    // Read the right data source                  
    rightDataSourceSE = IQObjectConvenience.getSubelements(rightDataSourceE);    	
		if (rightDataSourceSE.size() == 1) {         			                  
      // Get a DataSourceTable object and use it as that data source
			  Element rightDataSourceUseE = (Element)rightDataSourceSE.get(0);                      
        BusinessModelResource use = model.readBusinessModelResourceUse(rightDataSourceUseE,oldToNewMap);
        if(use != null && use instanceof DataSourceTable)
            rightDataSource = (DataSourceTable) use;
		}
    
		// Apply the values read
		this.joinCondition = conditionalExpression;
    this.leftDataSource   = leftDataSource;
    this.rightDataSource  = rightDataSource;
		// JoinType.fromPersistentForm can return null, as the allowed-types loop below allows for.
		// A null type is then reported by getReasonsUnusable rather than rejected here.
		this.joinType              = JoinType.fromPersistentForm(joinTypeStr);  
		this.relationshipType      = JoinRelationshipType.fromPersistentForm(joinRelationshipStr);  
		this.cost           = costValue;        		
		this.cardinality    = Cardinality.fromPersistentForm(cardinalStr);    
		
		// Parse the comma-separated list of allowed join types
		allowedTypes = new JoinTypeList();
    // An unknown name is logged and skipped rather than failing the whole read, so the resulting
    // list can be shorter than the attribute suggests.
    String[] chunks = allowedTypesStr.split(",",0);
    for(int i=0;i<chunks.length;i++)
    {
      String ss = chunks[i];
      JoinType fj = JoinType.fromPersistentForm(ss);
      if(fj!=null) allowedTypes.add(fj);
      else Logger.error ( IQMetadataResourceBundle.getMessageString("JoinImplInvalidJoinType.fmt.txt",new String[]{ss}), this );
    }
		this.allowedJoinTypes      = allowedTypes;
  }

  public Element write(Element element, BusinessModelResourceList resourceList) throws MetadataException
  {
		Element joinE = super.write(element,resourceList);

		// Write attributes
		if (joinType != null)
			IQObjectConvenience.setAttr(joinE,ATTR_JOIN_TYPE,joinType.getPersistentForm());
		if (relationshipType != null)
			IQObjectConvenience.setAttr(joinE,ATTR_JOIN_RELATIONSHIP_TYPE,relationshipType.getPersistentForm());
		IQObjectConvenience.setIntAttr(joinE,ATTR_COST,cost);
		if (cardinality != null)
			IQObjectConvenience.setAttr(joinE,ATTR_CARDINALITY,cardinality.getPersistentForm());

		// Each allowed join type is followed by a comma
		JoinTypeList allowedTypes = getAllowedTypes();
		// The comma after the last type is harmless. read splits with limit 0, which drops the
		// empty final piece, so "a,b," yields two chunks.
		StringBuffer allowedTypesBuffer = new StringBuffer();
		for (JoinType eachType : (Iterable<JoinType>) allowedTypes)
		{
			allowedTypesBuffer.append(eachType.getPersistentForm());
			allowedTypesBuffer.append(",");
		}
		IQObjectConvenience.setAttr(joinE,ATTR_ALLOWED_JOIN_TYPES,allowedTypesBuffer.toString());

		// Write the left data source
		Element leftDataSourceE = IQObjectConvenience.newSubelement(joinE,ELEMENT_LEFT_DATA_SOURCE);
		if (leftDataSource != null)
			leftDataSource.writeUse(leftDataSourceE,resourceList);

		// Write the right data source
		Element rightDataSourceE = IQObjectConvenience.newSubelement(joinE,ELEMENT_RIGHT_DATA_SOURCE);
		if (rightDataSource != null)
			rightDataSource.writeUse(rightDataSourceE,resourceList);

		// Write the join condition
		Element joinConditionE = IQObjectConvenience.newSubelement(joinE,ELEMENT_JOIN_CONDITION);
		new ExpressionPersistence03((BusinessModelImpl) getBusinessModel()).writeExpr(joinCondition,joinConditionE,resourceList);

		return joinE;
  }

	protected String getWriteElementName()
	{ return ELEMENT_JOIN; }

	protected String getWriteUseElementName()
	{ return ELEMENT_JOIN_USE; }
  
}
