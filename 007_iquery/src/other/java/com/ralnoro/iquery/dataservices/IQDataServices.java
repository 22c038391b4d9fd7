/*
 * Runs short helper queries against a business model to list OLAP members, gather the possible
 * filter values of a data item, and check that a data item or filter expression can be run. Each
 * entry point builds a temporary DataSelection as a child of the item's business model and adds a
 * reference to the item, plus any hidden, count or filter items it needs. It then runs the
 * selection through the configured QueryConnectionInterface, or through a new QueryConnector with
 * a default RetrievalPolicy, and removes the selection from the model again on success and on
 * failure. Relational and OLAP models take separate verification paths, chosen from the model's
 * StructureOfData. Problems surface as DataServicesException, including two negative reason codes
 * for expressions that run but deserve a warning. Shared formatters, built lazily, turn numeric
 * date, time and datetime values from result rows into java.sql values.
 */
package com.ralnoro.iquery.dataservices;

import com.ralnoro.entities.AttributeSetException;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution.instructions.MDXInstruction;
import com.ralnoro.iquery.execution2.MultiDimResultSet;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.generation2.DataSelectionList;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.intelligentquery.QueryConnectionInterface;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.Lookup;
import com.ralnoro.iquery.metadata.business.LookupByDataItem;
import com.ralnoro.iquery.metadata.business.LookupByQuery;
import com.ralnoro.iquery.metadata.business.LookupList;
import com.ralnoro.iquery.metadata.business.LookupNotAllowed;
import com.ralnoro.iquery.metadata.business.LookupValue;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.DateValueExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.TimeValueExpression;
import com.ralnoro.iquery.metadata.expr.TimestampValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.oma.OMAMeasure;
import com.ralnoro.iquery.strategies.sas.oma.olap.MDXGeneration;
import com.ralnoro.iquery.strategies.sas.oma.olap.step.StepManager;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.storage.olap.embedded.TupleElement;
import com.ralnoro.text.SASDateTimeFormat;
import com.ralnoro.text.SASFormat;

import java.rmi.RemoteException;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * This class provides methods that retrieve or verify
 * information about a query.  
 *
 */
public class IQDataServices
{ 
   /**
    * Optional connector for every query path. When it is null, each path builds its own
    * QueryConnector and RetrievalPolicy. getMembers and _verifyRelationalItem cast it to
    * QueryConnector, so those paths need that concrete type.
    */
   protected QueryConnectionInterface _queryConnector = null;
    /**
     * Row cap used by getValuesFromDataItem as the output observation limit when the caller
     * supplies no Governing.
     */
    private final int _maxRows = 1000;
    private final boolean debug = false;
    /** 
     * Warning -1 means the expression is OK, but there are no data source
     * data items. 
     */
    public static final int REASONCODE_VALIDATION_WARNING_NO_RESOURCES = -1;
    /**
     * Warning -2 means that a numeric column is used for a date, time or
     * datetime data item. This could potentially lead to a type mismatch.
     */
    public static final int REASONCODE_VALIDATION_WARNING_TYPE_CAST = -2;
    /**
     * GMT zone set briefly on a formatter while a numeric date value is converted, then swapped
     * back to the formatter's own zone.
     */
    private TimeZone _gmtZone = TimeZone.getTimeZone("GMT");
    /**
     * The three formatters stay null until the matching synchronized getter first builds them.
     * They remain null, and the getter tries again on its next call, when the default format text
     * does not yield a SASDateTimeFormat.
     */
    private SASDateTimeFormat _timeFormatter = null;
    private SASDateTimeFormat _dateFormatter = null;
    private SASDateTimeFormat _datetimeFormatter = null;
    /**
     * Set the IntelligentQueryMetadataServiceInterface.
     * @param iqmsi The IntelligentQueryMetadataServiceInterface
     */
    public void setService(IntelligentQueryMetadataServiceInterface iqmsi) {
    	_iqService = iqmsi;
    }
    /**
     * Set the QueryConnectionInterface to be used for queries.
     * If not set, a default retrieval policy is used.
     * 
     * @param qci The QueryConnectionInterface
     */
    public void setConnection(QueryConnectionInterface qci) {
    	// The connector set here is used by getValuesFromBusinessQuery and both verify paths, and
    	// getMembers borrows its retrieval policy. Passing null brings back the per-call default
    	// connector and policy.
    	_queryConnector = qci;
    }
    /**
     * Get the QueryConnectionInterface.
     * 
     * @return The QueryConnectionInterface
     */
    public QueryConnectionInterface getConnection()
    {
    	return _queryConnector;
    }

    protected IntelligentQueryMetadataServiceInterface _iqService;
    
    /**
     * Get the members for an OLAP data item.
     * This only works for an olap data item using olap data. The stepNum
     * parameter selects the levels that are returned: -1 returns only the
     * top level, -999 returns all reachable members.
     */ 
    public List getMembers(DataItem dataItem, int stepNum) throws DataServicesException {
    	// A null item is rejected before anything is created, so no temporary selection needs
    	// cleaning up.
    	if (dataItem == null) {
    		String message = IQDataServicesResourceBundle.getStringResource("DataServices.NullDataItem.Message.txt");
    		throw new DataServicesException(message);
    	}
    	List members = new ArrayList();
       	BusinessModel parentBM = dataItem.getBusinessModel();    	
    	DataSelection dataSelection = null;
    	ResultSetInterface resultSet = null;
        try
        {   
           	// The first DataSourceCube found in the model supplies both the cube name used in the
           	// FROM clause and the server the instruction runs on, so the model must contain at
           	// least one cube.
           	List cubeList = parentBM.getObjects(true, DataSourceCube.class);
           	DataSourceCube cube =(DataSourceCube)cubeList.get(0);
           	String cubeName = null;
 	       	try
           	{
           		cubeName = cube.getCubeName();
               	// Only two step values are accepted. -999 becomes the number of steps on the item,
               	// so an item with three steps gives StepManager 3. -1 becomes 0, meaning no extra
               	// steps. Any other value throws before the selection is built.
               	if (stepNum == -999) {
           		//Return all reachable members by using every step of the data item.
           		List steps = dataItem.getSteps();
           		stepNum = steps.size();
           		}
               	else if (stepNum != -1) {
                    String message = IQDataServicesResourceBundle.getStringResource("DataServices.IllegalStepNumber.Message.txt");
                    throw new DataServicesException(message);
                }
               	else {
                       stepNum = 0;
               	}
            	 // The temporary selection, labelled "1" and holding a column reference to the
            	 // item, gives MDXInstruction its query context. The finally block removes it from
            	 // the model again.
            	 dataSelection = DataSelectionFactory.newDataSelection(parentBM);
            	 dataSelection.setLabel("1");
         		 DataItem di = dataSelection.newDataItemReference(dataItem);
         		 dataSelection.addBusinessItem(di);
        		 dataSelection.addResultItem(di, Role.COLUMN);


        		// The item's core MDX is wrapped by StepManager, which expands it by the chosen
        		// number of steps. The resulting text becomes the body of the WITH definition.
        		String core = MDXGeneration.buildCoreExpression(dataItem);
        		StepManager stepManager = new StepManager(dataItem, stepNum);  
        		String stepMdx = stepManager.generateMDX(null, core);
        		StringBuffer mdxExpr = new StringBuffer("With "); 		
        		StructureOfDataItem sodi = dataItem.getStructure();
        		StringBuffer useItemLabel = new StringBuffer();
        		String itemLabel = dataItem.getLabel();

        		// A measure is defined as a calculated MEMBER qualified by its dimension, and any
        		// other structure as a named SET. For a measure labelled Sales in dimension
        		// Measures of cube Retail the text is "With MEMBER [Measures].[DATAITEM_Sales]AS
        		// '<steps>' SELECT [Measures].[DATAITEM_Sales] ON COLUMNS FROM [Retail]".
        		if (sodi == StructureOfDataItem.STRUCTURE_MEASURE) {
            		
        			//Add the measure as a member calculation.
        			String dimName = BusinessQueryOLAPUtil.getDimensionName(parentBM, dataItem);
            		
        			//Label stuff
        			mdxExpr.append("MEMBER ");
        			useItemLabel.append("[");
        			useItemLabel.append(dimName);
        			useItemLabel.append("].");   		        		
        			useItemLabel.append("[DATAITEM_");
        			// An empty label is replaced with a fixed placeholder, so the defined name is
        			// never just "[DATAITEM_]" and the WITH and SELECT parts still refer to the
        			// same name.
        			if (itemLabel.length() == 0)
        				itemLabel = "BIQTempMem20030402";
        			useItemLabel.append(itemLabel);
        			useItemLabel.append("]");
        		}
        		else {
        			// A non-measure item gets no dimension prefix, so the set name is only
        			// "[DATAITEM_<label>]".
        			mdxExpr.append("SET ");           		
        			//Build up the label first
        			useItemLabel.append("[DATAITEM_");
        			
        			if (itemLabel.length() == 0)
        				itemLabel = "BIQTempSet20030402";
        			useItemLabel.append(itemLabel);
        			useItemLabel.append("]");
        		}
 		
        			// The same label buffer is appended twice: once as the name being defined and
        			// once as the column axis that is selected.
        			mdxExpr.append(useItemLabel);
        			mdxExpr.append("AS '"); 
        			mdxExpr.append(stepMdx);
        			mdxExpr.append("' SELECT ");
        			mdxExpr.append(useItemLabel);
        			mdxExpr.append(" ON COLUMNS FROM ");
        			StringBuffer cubeRef = new StringBuffer("[");
        			cubeRef.append(cubeName);
        			cubeRef.append("]");
            		mdxExpr.append(cubeRef);
              	
            		// The instruction runs against the logical server of the cube's server, with a
            		// size argument of 1.
            		LogicalServer serv = cube.getServer().getLogicalServer();        		
           		Integer size = new Integer(1);
           		MDXInstruction ins = new MDXInstruction(serv, dataSelection, mdxExpr.toString(), size);
           		
           		RetrievalPolicy policy = null;
        		// A configured connector lends only its retrieval policy here. Otherwise a policy
        		// with value 0 and a connection lifetime of 1 is built for this call alone.
        		if (_queryConnector != null)
        			policy = ((QueryConnector)_queryConnector).getRetrievalPolicy();
        		else {
        			policy = new RetrievalPolicy();
           	     policy.setPolicyValue(0);
           	     policy.getConnectionConfiguration().setConnectionLifetime(1);
        		}
        	 
        		// The execution context carries the policy into the instruction and holds the
        		// result once execute returns. That result is what the finally block closes.
        		ExecutionContext ec = new ExecutionContext(policy);
        		ins.setExecutionContext(ec);
        		ins.execute();
        		resultSet = ec.getResult();
           		OLAPDataSetInterface stream = (OLAPDataSetInterface)resultSet.getResultSet();
           		// Tuples are read from the result set metadata. Each one becomes one entry of the
           		// returned list, so an empty axis returns an empty list.
           		TupleInterface tups[] = stream.getResultSetMetadata().getTuples(0, 0, -1);
           		for(int i = 0; i < tups.length; i++)
           		{
           			// Copy the first element of each tuple
           			TupleElementInterface tupElem[] = tups[i].getElements(0, 1);
           			TupleElement tup = new TupleElement();  
           			tup.setChildCount(tupElem[0].getChildCount());
           			tup.setContinued(tupElem[0].isContinued());
           			tup.setDrilledDown(tupElem[0].isDrilledDown());
           			tup.setLabel(tupElem[0].getLabel());
           			tup.setLevelDepth(tupElem[0].getLevelDepth());
           			tup.setMaximumCoordinate(tupElem[0].getMaximumCoordinate());
           			tup.setMinimumCoordinate(tupElem[0].getMinimumCoordinate());
           			tup.setName(tupElem[0].getName());
           			tup.setProperties(tupElem[0].getProperties());
           			tup.setUniqueLevelName(tupElem[0].getUniqueLevelName());
           			members.add(tup);
           		} 
           	}
           	catch(OLAPException oe)
           	{
                Logger.error(IQDataServicesResourceBundle.getStringResource("DataServices.OLAPExceptionm.Message.txt"), this);
                throw new DataServicesException(oe, IQDataServicesResourceBundle.getStringResource("DataServices.ErrorGettingMembers.Message.txt"));    

           	}
           	catch(MetadataException e)
        	{
           		 Logger.error(IQDataServicesResourceBundle.getStringResource("DataServices.MetadataException.Message.txt"), this);
           		throw new DataServicesException(e, IQDataServicesResourceBundle.getStringResource("DataServices.ErrorGettingMembers.Message.txt"));
        	}
        }
        finally
        {
   	       	// Runs on success and on failure, so the temporary selection never stays attached to
   	       	// the caller's model after the call.
   	       	parentBM.removeChild(dataSelection); 
   	       	if (resultSet != null)
   	       		resultSet.close();
        }        
      return members;
    }
    /**
     * Get a list of possible filter values for the specified dataItem.
     * 
     * @param dataItem The DataItem
     * @return A List of possible filter values for the specified dataItem
     * @throws DataServicesException on an error occurring.
     */
    public List getPossibleFilterValues(
    DataItem dataItem)
    throws DataServicesException
    {
    	// No Governing, so the result is capped at the 1000-row limit, and the parent model's
    	// filters are not copied.
    	return getPossibleFilterValues(dataItem, null, false);
    }
    /**
     * Get a list of possible filter values for the specified dataItem.
     * The returned values are filtered by the specified Governing object.
     * 
     * @param dataItem The DataItem
     * @param governing The Governing object specifying the output data parameters
     * @return A List of possible filter values for the specified dataItem  filtered by the specified Governing object.
     * @throws DataServicesException on an error occurring.
     */
    public List getPossibleFilterValues(
    	DataItem dataItem,
    	Governing governing)
    throws DataServicesException
    {
    	// Same as the three-argument form with copyFilter false: the generated query does not
    	// inherit the parent model's filters.
    	return getPossibleFilterValues(dataItem, governing, false);
    }
    /**
     * Get the possible filter values for the specified data item.  The returned
     * values may be filtered by the specified Governing object and the
     * filters may be copied from the parent business model to the generated query.
     * <p>
     * If the specified Governing object is null, then the returned list
     * is limited to 1000 items.
     * <p>
     * This method returns a List of com.ralnoro.iquery.dataservices.PossibleFilterValue
     * objects.  Each object in the returned List contains a formatted value,
     * an unformatted value and a value type.
     * <p>
     * If the lookup type for the specified data item is LookupByQuery, this
     * method throws an UnsupportedOperationException. For LookupNotAllowed or an
     * unknown lookup type, this method returns an empty list.
     * <p>
     * If the lookup type is LookupByDataItem, this method derives the possible
     * values from the data represented by the data item.
     * <p> 
     * If the lookup type is LookupList, this method derives the possible
     * values from the values represented by the LookupList entities.
     * <p>
     * If the specified DataItem is not valid (i.e. data item is not usable in query), 
     * this method throws a DataServiceException, which encapsulates a localized
     * warning.
     * 
     * @param dataItem The DataItem
     * @param governing The Governing object
     * @param copyFilter True if filters are to be set for the business query
     * @return A List of possible filter values for the specified data item.
     * @throws DataServicesException on an error occurring.
     */
    public List getPossibleFilterValues(
        DataItem dataItem,
        Governing governing,
        boolean copyFilter)
        throws DataServicesException 
    {    
        if(dataItem == null)
		{
			String message = IQDataServicesResourceBundle.getStringResource("DataServices.NullDataItem.Message.txt");
			throw new DataServicesException(message);
		}
        
        List values = null;
                                
        // An item that cannot be used in a query is reported with all of its reasons joined by
        // newlines. For reasons A and B the message gets "A\nB" along with the item's ID.
        if(!dataItem.isUsableInQuery())
            {
    	    StringBuffer tmpStr = new StringBuffer();
            List reasonsUnusable = dataItem.getReasonsUnusable();
            for (int i = 0; i<reasonsUnusable.size(); i++)
                {
                Reason tmpR =(Reason) reasonsUnusable.get(i);
                if (tmpStr.length() > 0)
                {
                    tmpStr.append("\n");
                }
                tmpStr.append(tmpR.toString());
                }

            String tmpID = null;
    		try
            {
            	// getID can fail for an item without a valid ID. A localized placeholder text then
            	// stands in, so the unusable-item message is still produced.
            	tmpID = dataItem.getID();
            }
            catch(InvalidIDException ex)
            {
    		tmpID = IQDataServicesResourceBundle.getStringResource("DataServices.UnknownDataItemID.Message.txt");
            }
            Object[] args = {tmpID, tmpStr.toString()};
            throw new DataServicesException(IQDataServicesResourceBundle.getMessageString("DataServices.InvalidDataItem.Message.txt", args));    		
            }

        // The lookup type picks the source of values: query results for LookupByDataItem, the
        // static value list for LookupList, and an empty list for LookupNotAllowed. LookupByQuery
        // throws UnsupportedOperationException.
        Lookup lookUp = dataItem.getLookupType();
        
        if (lookUp instanceof LookupNotAllowed)
            {
        	// return an empty list instead of null
            values = new ArrayList(); 
            }
        else if (lookUp instanceof LookupByDataItem)
            {
            values = getValuesFromDataItem(dataItem, governing, copyFilter);
        }
        else if ( lookUp instanceof LookupList) 
        {
			values = getValuesFromStaticList(dataItem);        	
        }
        else if (lookUp instanceof LookupByQuery) 
        {
    		String msg = IQDataServicesResourceBundle.getStringResource("DataServices.LookupByQueryNotSupported.txt");
            throw new UnsupportedOperationException(msg);        	
        }
        else
        {
        	//handle all other cases
        	values = new ArrayList(); 
        	// Any other lookup type is logged with the item label followed directly by the lookup
        	// class name, and the caller gets an empty list rather than an exception.
        	String underMsg = dataItem.getLabel() + lookUp.getClass().getName();
    		String message = IQDataServicesResourceBundle.getMessageString("DataServices.UnsupportedLookupType.Message.txt", new String[] { underMsg, IQDataServices.class.toString()});
    		Logger.error(message, IQDataServices.class);
        }
        
        return values;
    }
    
    // Used by getPossibleFilterValues, fetching values for LookupByDataItem
    private List getValuesFromDataItem(DataItem dataItem, Governing governing, boolean copyFilter) throws DataServicesException
    {
        
        // The item's own business model owns the temporary selection. Without a session no query
        // can run, so the check comes before the selection is created.
        BusinessModel parentBM =  dataItem.getBusinessModel();
        if(parentBM.getSession() == null)
            throw new DataServicesException(IQDataServicesResourceBundle.getStringResource("DataServices.CannotGetSession.Message.txt"));
        DataSelection businessQuery = DataSelectionFactory.newDataSelection(parentBM);
        ExpressionInterface expression;
        DataItem d2;
        try
        {
            // Unless formatting is forced, the query returns unformatted data. Distinct values are
            // requested in both cases, so repeated values in the source collapse to one entry.
            businessQuery.setLabel("1");
            if(!dataItem.isFormattingForced())
                businessQuery.setQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA, true);          
                businessQuery.setQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);
                // get a reference from the business query
                DataItem dataItemClone = businessQuery.getBusinessModel().newDataItemReference(dataItem); 
                if (!dataItem.isFormattingForced()) {
                dataItemClone.setFormat(null);
                }
                businessQuery.addBusinessItem(dataItemClone);
                businessQuery.addResultItem(dataItemClone, Role.COLUMN); 
            }
        catch(MetadataException e)
            {
            // Each failure path removes the temporary selection before throwing, because
            // getValuesFromBusinessQuery, which removes it on the normal path, is never reached.
            parentBM.removeChild(businessQuery);
            throw new DataServicesException(e, IQDataServicesResourceBundle.getStringResource("DataServices.UnableToAddUnformattedDataItem.Message.txt"));
            }
         // Forced formatting adds a second reference to the same item as the display column.
         // Otherwise a new data item computes the display text. Either way the query ends with
         // exactly the two columns the reader requires.
         if(dataItem.isFormattingForced())
         { 
            try
            {
                DataItemReference d = businessQuery.getBusinessModel().newDataItemReference(dataItem);
                businessQuery.addBusinessItem(d);
                businessQuery.addResultItem(d, Role.COLUMN);
            }
            catch(MetadataException e)
            {
                parentBM.removeChild(businessQuery);
                 throw new DataServicesException(e, IQDataServicesResourceBundle.getStringResource("DataServices.UnableToAddFormattedDataItem.Message.txt"));
            }
         }
         else 
         {
                 d2 = null;
        try
        {
            d2 = businessQuery.newDataItem();
            businessQuery.addResultItem(d2, Role.COLUMN);
            businessQuery.addBusinessItem(d2);
        }
        catch(MetadataException e)
        {
            parentBM.removeChild(businessQuery);
                 throw new DataServicesException(e, IQDataServicesResourceBundle.getStringResource("DataServices.UnableToAddFormattedDataItem.Message.txt"));
        }
            try
            {
            String format = dataItem.getFormat();
            // Expression type 2 is numeric. A numeric item without a format gets BEST12. as its
            // display format, so numbers still get a display column built from put().
            if((format == null || format.length() == 0) && dataItem.getExpressionType() == 2)
            {
            // numeric items without a format use BEST12.
            format = (new StringBuffer()).append("BEST").append("12").append(".").toString();
            }
            if(format != null && format.length() != 0)
                {
              // The display expression applies the format to the item by ID. An item with ID abc
              // and format DATE9. gives the text "put(<<abc>>,DATE9.)", which is parsed against
              // the model in business and physical scope.
              String colName = dataItem.getID();
              StringBuffer e = new StringBuffer();
              e.append("put(<<").append(colName).append(">>,").append(format).append(")");
              String targetStr = e.toString();
              int allowedEntityTypes = 3;
              ResourceScope search = ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE;
              expression = StringExpressionUtil.getInstance().newExpression(parentBM, targetStr, allowedEntityTypes, search);
               }
            else {
            // A non-numeric item without a format shows its own expression unchanged, so the
            // display and value columns hold the same data.
            expression = dataItem.getExpression();
                }
        }
        catch(MetadataException e)
        {
            parentBM.removeChild(businessQuery);
                 throw new DataServicesException(e, IQDataServicesResourceBundle.getStringResource("DataServices.NoFormatColumnName.Message.txt"));
        }
        try
        {
            d2.setExpression(expression);
        }
        catch(MetadataException e)
        {
            parentBM.removeChild(businessQuery);
                 throw new DataServicesException(e, IQDataServicesResourceBundle.getStringResource("DataServices.CantSetExpression.Message.txt"));
        }
           
        }
      
        try
        {
            // Without a Governing the query is limited to _maxRows (1000) output observations. A
            // supplied Governing is copied onto a new rule, so the caller's object is not attached
            // to the temporary query.
            Governing atomGovn = businessQuery.newGoverning();
            if (governing == null)
                {atomGovn.setOutputObservations(_maxRows );}
            else
                {atomGovn.copy(governing);} 
            businessQuery.addBusinessRule(atomGovn); 
           }
           catch(MetadataException e)
           {
               parentBM.removeChild(businessQuery);
            throw new DataServicesException(e, e.getLocalizedMessage());
           }
    // apply filters from parent business model
    try
        {
    	// Filters are inherited only when asked for and only when the item's model is a
    	// BusinessQuery. Its effective filters are set on the temporary query, and each non-null
    	// entity attribute except entityKey is copied, so the child keeps its own key and default
    	// values.
    	if(copyFilter){
        BusinessModel parent = dataItem.getBusinessModel();
    	if( parent instanceof  BusinessQuery){
    		//Make a copy	
    		businessQuery.setFilters( ((BusinessQuery) parent).getEffectiveFilters());	    		
    		EntityInterface parentEntity = ((BusinessQuery) parent).getEntity();
    		EntityInterface childEntity = businessQuery.getEntity();
    		String parentAtts[] = parentEntity.listAttributeNames();
    		for(int a = 0; a<parentAtts.length;a++ ){
    			//Copy every attribute except the entity key.
    			if(parentAtts[a].equals("entityKey"))
    				continue;
    			Object value = parentEntity.getAttribute(parentAtts[a]);
    			if(value != null){
    			childEntity.setAttribute(parentAtts[a], value);
    			}
    		}
    	}
      }
    	
        }
        catch(MetadataException e)
        {
            parentBM.removeChild(businessQuery);
            throw new DataServicesException(e, e.getLocalizedMessage());     	
        } catch (RemoteException  e)
        {
            parentBM.removeChild(businessQuery);
            throw new DataServicesException(e, e.getLocalizedMessage());     	
    	} catch (AttributeSetException  e)
        {
            parentBM.removeChild(businessQuery);
            throw new DataServicesException(e, e.getLocalizedMessage());     	
    	}
    	
    	
        // The selection is handed off. The called method runs it, converts the rows and removes
        // the selection from the model in its finally block.
        return getValuesFromBusinessQuery(dataItem, businessQuery);
    }
/**
 * This function returns a List of values retrieved by the passed in query
 * for the passed in DataItem.
 */    
    private List getValuesFromBusinessQuery(DataItem parentItem, BusinessQuery query) throws DataServicesException 
    {
        // The caller's data item supplies the model the query is detached from in the finally
        // block, and the expression type used to type null and numeric values.
        BusinessModel parentBM = parentItem.getBusinessModel();   
        ResultSetInterface resultSet = null;

        String label = null;
        List values = null;
        try
        {
        try
        {
  
        	// The first result item is checked against the parent of the query's model. If it
        	// references no columns, a hidden column is added so the query still has a data
        	// source.
        	if(query.getResultItems().size() > 0)
        	    addHiddenItemIfNecessary(query.getBusinessModel().getParentBusinessModel(),(BusinessItem)query.getResultItems().get(0), query);
        }
        catch(MetadataException e)
        {
        	throw new DataServicesException(e, e.getLocalizedMessage());
        }

        // Validation runs before any connection is made. All reasons are joined by newlines into
        // one localized message together with the query ID.
        List tmpList2 = query.getReasonsNotValid();
        if(!tmpList2.isEmpty())
            {
    	    StringBuffer tmpStr = new StringBuffer();
            label = query.getID();
            for (int i = 0; i<tmpList2.size(); i++)
                {
                Reason tmpR =(Reason) tmpList2.get(i);
                if (tmpStr.length() > 0)
                {
                    tmpStr.append("\n");
                }
                tmpStr.append(tmpR.toString());
                }
            Object[] args = {label, tmpStr.toString()};
            String msg = IQDataServicesResourceBundle.getMessageString("DataServices.InvalidDataSelection.Message.txt", args);
            throw new DataServicesException(msg);
            }

            // get distinct values
            values = new ArrayList();

       	       	
            DataSelectionList cb = new DataSelectionList();
            cb.add(query);
     
            QueryConnectionInterface qConnector;
            // Without a configured connector, a QueryConnector with policy value 0 and connection
            // lifetime 0 is built for this single retrieval.
            if(_queryConnector == null)
            {
                 qConnector = new QueryConnector();
                 RetrievalPolicy policy = new RetrievalPolicy();
                 policy.setPolicyValue(0);
                 policy.getConnectionConfiguration().setConnectionLifetime(0);
                 ((QueryConnector)qConnector).setRetrievalPolicy(policy);
            }
            else
                qConnector = _queryConnector; 
       	       
            List queries = new ArrayList();
            queries.add(query);
      	       	
            Map rsmap = null;
            try {
                rsmap = qConnector.retrieveQueryResultMap(queries);
            } catch (IntelligentQueryException iqe) {
                String errorMsg = IQDataServicesResourceBundle.getStringResource("DataServices.ErrorRetrievingValues.Message.txt");
                Logger.error(errorMsg, (Object)this, iqe);
                throw new DataServicesException(iqe, errorMsg);
            }
       	       	
            // The result map is keyed by query ID. Multidimensional results are rejected, because
            // the row reading below works only on a JDBC ResultSet.
            resultSet = (ResultSetInterface) rsmap.get(query.getID());
             if (resultSet instanceof MultiDimResultSet)
            {
            	String errMessage = IQDataServicesResourceBundle.getStringResource("DataServices.NotImplementedForOLAP.Message.txt");
            	throw new DataServicesException(errMessage);
            }	
            try
            {
				ResultSet rsltSet = (ResultSet) resultSet.getResultSet();
				ResultSetMetaData md = rsltSet.getMetaData();
					// Exactly two columns are required: column 1 holds the value and column 2 the
					// display text, matching the two result items built by getValuesFromDataItem.
					if(md.getColumnCount()!=2) {
						String msg = IQDataServicesResourceBundle.getStringResource("DataServices.ErrorGettingGPFVResults.txt");
						throw new DataServicesException(msg);
					}
                    // Thread.interrupted clears the interrupt flag, so an interrupted caller gets
                    // the rows read so far, with no exception and the flag reset. Thread.yield
                    // runs on each row read.
                    while (rsltSet.next() && !Thread.interrupted())
                        { 
                        Thread.yield();
                         int valueCol = 1;
                         int displayCol = 2;

                         int valueColType = md.getColumnType(valueCol);
            
                         Object valueObj = null;
            
                            // The JDBC types DATE (91), TIME (92) and TIMESTAMP (93) are read with
                            // a GMT calendar, so the stored value is read as GMT rather than in
                            // the JVM's default zone.
                            if (valueColType == 91) //Date
                            {
                                Calendar calforXMLxxxxxxxxx = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
                                valueObj = rsltSet.getDate(valueCol,calforXMLxxxxxxxxx);
                                
                            }
                            else
                                if (valueColType == 92) //Time
                                {
                                	//need to use a calendar with a diff GMT,
                                	Calendar calforXMLTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
                                    valueObj = rsltSet.getTime(valueCol,calforXMLTime);
                                }
                                else
                                    if (valueColType == 93) //Datetime
                                {
                                	Calendar calforXML= Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
                                    valueObj = rsltSet.getTimestamp(valueCol, calforXML);
                                }                               
                                else //Other 
                                {
                                    valueObj = rsltSet.getObject(valueCol);
                                }

                         // The display text is read as a string from column 2 whatever its SQL
                         // type, and it is passed unchanged into each PossibleFilterValue.
                         String displayObj = rsltSet.getString(displayCol);

                        PossibleFilterValue tmp = null;
                        Object xValue = null;

                                                    
                        // A null value still yields an entry. Its ConstantExpression holds a
                        // single blank for expression types 3 and 11 and a period for all other
                        // types, typed like the parent item.
                        if (valueObj == null)
                        {
                           //replace nulls with placeholder
                             ConstantExpression cons =  new ConstantExpression();         
                             cons.setExpressionType(parentItem.getExpressionType());
                             if(parentItem.getExpressionType() == 3 || parentItem.getExpressionType() == 11)
                                 cons.setValue(" ");
                             else
                                 cons.setValue(".");

                                
                                tmp = new PossibleFilterValue(valueColType, cons, displayObj);
                        
                         }
                         else {
                                       
                            //Handle SAS Numeric cases.--just go with SAS date, time, and datetime.
                            if (valueObj instanceof Double) 
                            {
                                // A numeric value is treated as a date, time or datetime when the
                                // parent item's expression type is 4, 5 or 6, matching the Date,
                                // Time and TimeStamp names in convertExpressionNumberToString.
                                // Other doubles fall through as plain constants.
                                double sasDate = ((Double)valueObj).doubleValue();
                                int myType = parentItem.getExpressionType();
                                if (myType == 4) {
                                    long dt = this.createJavaDateFromSASDate(sasDate);
                                    valueObj = new java.sql.Date(dt);
                                }
                                else if (myType == 5) {
                                    long dt = this.createJavaDateFromSASTime(sasDate);
                                    valueObj = new java.sql.Time(dt);
                                }
                                else if (myType == 6) {
                                    long dt = this.createJavaDateFromSASDateTime(sasDate);
                                    valueObj = new java.sql.Timestamp(dt);
                                }
                            }

                            // Date, time and timestamp values become typed value expressions that
                            // also keep the column's numeric value, read again with getDouble,
                            // next to the Java value.
                            if(valueObj instanceof java.sql.Date) 
                            {
                                xValue = new DateValueExpression((Date)valueObj );
                                //Add the explicit double value
                                ((DateValueExpression) xValue).setExplicitDoubleValue( new Double(rsltSet.getDouble(valueCol)));
                            }
                            else if(valueObj instanceof java.sql.Timestamp) {
                                xValue = new TimestampValueExpression((Timestamp)valueObj);
                                //Add the explicit double value
                                ((TimestampValueExpression) xValue).setExplicitDoubleValue( new Double(rsltSet.getDouble(valueCol)));
                            }
                            else if(valueObj instanceof java.sql.Time) {    
                                xValue = new TimeValueExpression((Time)valueObj);
                                //Add the explicit double value
                                ((TimeValueExpression) xValue).setExplicitDoubleValue( new Double(rsltSet.getDouble(valueCol)));
                            }
                            else if ( valueObj instanceof Integer) {
                                // Integer values are read again as double before being made into a
                                // string, so 5 becomes the constant "5.0".
                                ConstantExpression cons =  new ConstantExpression();  
                                double dd = rsltSet.getDouble(valueCol);
                                cons.setValue(dd + "");
                                cons.setExpressionType(parentItem.getExpressionType());
                                 xValue = cons;
                            }
                            else {
                                // All other values keep their toString form and take the parent
                                // item's expression type, not a type derived from the column.
                                ConstantExpression cons =  new ConstantExpression();         
                                cons.setValue(valueObj.toString());
                                cons.setExpressionType(parentItem.getExpressionType());
                                 xValue = cons;
                            }

                              tmp = new PossibleFilterValue(valueColType, xValue, displayObj);
                        }
                    values.add(tmp); 

                    }
            }
            catch(SQLException e)
            {
                throw new DataServicesException(e, IQDataServicesResourceBundle.getStringResource("DataServices.SQLExceptionGettingData.Message.txt"));
            }
        }
            finally
            {
                // The cast means callers must pass a DataSelection. The selection is detached and
                // its result set closed whether conversion succeeded or threw.
                parentBM.removeChild((DataSelection)query);

                if(resultSet != null)
                    resultSet.close();

                resultSet = null;
            }
        return values;
    }

    
    // used by getPossibleFilterValues, fetching values for LookupList types
    private List getValuesFromStaticList(DataItem dataItem) throws DataServicesException
    {
    	PossibleFilterValue tmp = null;
    	List sl = new ArrayList();
    	List values = null;
    	ConstantExpression cons = null;

    	// The cast depends on the caller having already matched the lookup type as LookupList, as
    	// getPossibleFilterValues does.
    	values = ((LookupList) dataItem.getLookupType()).getValuesList();
    	for(int i = 0; i<values.size(); i++)
    	{ 
    		LookupValue value = (LookupValue)values.get(i);
    		// Display value is formatted value
    		String displayValue = value.getFormattedValue();
    		Object actualValue = null;
    		
    		String shownValue = null;     		
    		// The constant's text is the formatted value when formatting is forced and the
    		// unformatted value otherwise. The display text is always the formatted value.
    		if (dataItem.isFormattingForced()) 
    			shownValue = value.getFormattedValue();
    		else
    			shownValue = value.getUnformattedValue();
    		
    		// A value is treated as quoted unless it is unquoted and formatting is not forced, so
    		// forced formatting always gives quoted, character constants.
    		boolean quoted = true;
    		if (!value.isQuoted()) {
    			if (!dataItem.isFormattingForced()) 
    				quoted = false;
    		}

    		// The defaults mark a numeric entry (value type 8, expression type 2). Quoted values
    		// switch to value type 1 and expression type 3, so a quoted "East" gives a character
    		// constant "East".
    		int myType = 8;
    		int exprType = 2;

    		
    		// display item if display value is not null (there may be 
    		// whitespace or blank space so do not skip if unquoted value is null)
    		if (displayValue != null) { 
    			
    			if (quoted) {
    				myType = 1;
    				exprType = 3;
    			}

    			cons =  new ConstantExpression();

    			if(shownValue != null)
    				cons.setValue(shownValue.toString());

    			cons.setExpressionType(exprType);
    			actualValue = cons;


    			tmp = new PossibleFilterValue(myType, actualValue, displayValue);
    			sl.add(tmp);
    		}

    	}

    	return sl;
    }
    
 
   /**
    * Verify that an expression is correct.
    * 
    * @param parentBM The parent business model
    * @param expr The expression
    * @throws DataServicesException on an error occurring.
    */
   public void verify(BusinessModel parentBM, ExpressionInterface expr) throws DataServicesException
    {
    	// The expression is wrapped in a temporary data item on a temporary selection so that the
    	// item-based verify can run it. Warnings from that call pass through, because only
    	// MetadataException is caught here.
    	DataSelection ds = DataSelectionFactory.newDataSelection(parentBM);
    	try
		{
			DataItem tmp = ds.newDataItem();
			ds.addBusinessItem(tmp);
			tmp.setExpression(expr);
			verify(tmp);
		}
		catch(MetadataException e)
		{
			throw new DataServicesException(e, IQDataServicesResourceBundle.getStringResource("DataServices.ErrorVerifyingQuery.Message.txt")); 
		}
		finally
		{
			// The wrapper selection is removed even when verification throws a warning or an
			// error.
			parentBM.removeChild(ds);
		}	
    }
    
    /**
     * Verify that the expression of an item is correct by attempting to 
     * retrieve data based on the expression. 
     * For example, a query is run that will return a result set that (upon
     * retrieval) contains a column described by the given DataItem.  
     * A DataServicesException is thrown if there are no results.
     * A warning is returned if the expression does not have data sources.
     *  
     * @param item The BusinessItem
     * @throws DataServicesException on an error occurring.
     */
    public void verify(BusinessItem item) throws DataServicesException {
    	
        BusinessModel parentBM = null;
        
        // The item's model must have a session, since every verification path runs a real query
        // through it.
        parentBM = item.getBusinessModel();
        if(parentBM.getSession() == null)
            throw new DataServicesException(IQDataServicesResourceBundle.getStringResource("DataServices.CannotGetSession.Message.txt"));
        
        
    	// Only DataItem and FilterItem can be verified. Any other BusinessItem is rejected before
    	// any query is built.
    	if(item == null || (!(item instanceof DataItem ) && !(item instanceof FilterItem ))) {
    		String message = IQDataServicesResourceBundle.getStringResource("DataServices.InvalidItem.Message.txt");
    		throw new DataServicesException(message);
    	}
        
   		try {
   			// A blank text expression fails fast with its own message instead of producing a
   			// generated query that cannot run.
   			if (hasEmptyStringInExpression(item)) {
   				String messageText = IQDataServicesResourceBundle.getStringResource("DataServices.InvalidEmptyExpression.Message.txt");
   				throw new DataServicesException(messageText);
   				
   			}
   		}
   		catch(MetadataException me) {
   			throw new DataServicesException(me, me.getLocalizedMessage());
   		}
   		
        StructureOfData sod = parentBM.getStructure();
        // The logger is silenced for the whole verification and set back to its earlier state in
        // finally, so expected failures during probing are not logged as errors.
        boolean silent = Logger.isSilent();
        try {
            Logger.setSilent(true);
    		// The model's structure, not the item, chooses the path: OLAP models probe a result
    		// cell, relational ones compare column types.
    		if(sod.isOLAP())
    		    _verifyOLAPItem(parentBM, item);
    		else
    		    _verifyRelationalItem(parentBM, item);
        } finally {
            Logger.setSilent(silent);
        }
    	
    	
    }  
    
    /* check if the expression has empty string in it */
    
    private boolean hasEmptyStringInExpression(BusinessItem bi) throws MetadataException {
    		
    	boolean hasEmptyStringInExpr = false;

    	// Only data items whose expression is a ResourceAwareStringExpression are checked. Filter
    	// items and other expression kinds give false. Null, empty or whitespace-only text such as
    	// "   " gives true.
    	if (bi instanceof DataItem  ) { 
    		ExpressionInterface expr = ((DataItem)bi).getExpression();
    		
    		if (expr instanceof ResourceAwareStringExpression) {
    			ResourceAwareStringExpression resExpr = (ResourceAwareStringExpression)expr;
    			String strToCheck = resExpr.getText();
    			
    			if (strToCheck == null || strToCheck.length() == 0 || strToCheck.trim().length() == 0)
    				hasEmptyStringInExpr = true;
    		}

    	}

    	return hasEmptyStringInExpr;

    }
    

    // method to verify olap items
    private void _verifyOLAPItem(BusinessModel parentBM, BusinessItem item) throws DataServicesException {

        DataSelection dataSelection = null;
        // The temporary selection is created before the outer try, so the finally block can always
        // detach it.
        dataSelection = DataSelectionFactory.newDataSelection(parentBM);
        ResultSetInterface resultSet = null;
        
        try
        {
    	try
        {   

            // A data item is probed as a single column reference. A filter needs a column from
            // addItemForVerifyingOLAPFilter and then becomes the only filter, as a copy with the
            // same expression and label.
            if (item instanceof DataItem ) {
            	DataItemReference tmp1 = dataSelection.newDataItemReference((DataItem)item);
            	dataSelection.addBusinessItem(tmp1);
            	dataSelection.addResultItem(tmp1, Role.COLUMN);
        	} else if(item instanceof FilterItem) {
        			
        			addItemForVerifyingOLAPFilter(parentBM, item, dataSelection);
        			
                    FilterItem fi = (FilterItem) item;
                    FilterItem fi2 = dataSelection.newFilterItem();
                    fi2.setExpression(fi.getExpression());
                    fi2.setLabel(fi.getLabel());
                    dataSelection.addBusinessItem(fi2);
                    List filters2 = new ArrayList();
                    filters2.add(fi2);
                    dataSelection.setFilters(filters2);
                    // An invalid selection is reported with its ID and all of its reasons joined
                    // by newlines before any server call.
                    List tmpList = dataSelection.getReasonsNotValid();
                    if(!tmpList.isEmpty())
                    {
                    StringBuffer tmpStr = new StringBuffer();
                    String label = dataSelection.getID();
                    for (int i = 0; i<tmpList.size(); i++)
                        {
                        Reason tmpR =(Reason) tmpList.get(i);
                        if (tmpStr.length() > 0)
                        {
                            tmpStr.append("\n");
                        }
                        tmpStr.append(tmpR.toString());
                        }
                    Object[] args = {label, tmpStr.toString()};
                    throw new DataServicesException(IQDataServicesResourceBundle.getMessageString("DataServices.InvalidDataSelection.Message.txt", args));
                    }
           
            	
            } else {
            	String message = IQDataServicesResourceBundle.getStringResource("DataServices.InvalidItem.Message.txt");
            	throw new DataServicesException(message); 
            }
        }
            catch(MetadataException e)
            {
            	throw new DataServicesException(e, e.getLocalizedMessage()); 
            }
            RetrievalPolicy policy = null;
            QueryConnectionInterface qConnector;
            // Without a configured connector, a QueryConnector with policy value 0 and connection
            // lifetime 1 is built for this check.
            if(_queryConnector == null)
            {
                 qConnector = new QueryConnector();
                 policy = new RetrievalPolicy();
                 policy.setPolicyValue(0);
                 policy.getConnectionConfiguration().setConnectionLifetime(1);
                 ((QueryConnector)qConnector).setRetrievalPolicy(policy);
            }
            else
                qConnector = _queryConnector;  
  	     	List tmp = new ArrayList();
  	     	tmp.add(dataSelection);
             Map rsmap = null;
             try {
                rsmap = qConnector.retrieveQueryResultMap(tmp);
             }
             catch (IntelligentQueryException iqe) {
            	// The failure message embeds the readable text of the item's expression. It is
            	// logged at info level, since failure here is an expected verification outcome.
            	Object args[] = {getExpressionText(item)};   
            	String errorMsg = IQDataServicesResourceBundle.getMessageString("DataServices.UnableToVerify.Message.txt", args);
                Logger.info(errorMsg, (Object)this, iqe);
                throw new DataServicesException(iqe, errorMsg);
            }

             resultSet = (ResultSetInterface) rsmap.get(dataSelection.getID());

             
             OLAPDataSetInterface instream = (OLAPDataSetInterface) resultSet.getResultSet();                   
             // Only data items get the cell probe and type check. A filter item counts as verified
             // once the query itself has run.
             if (item instanceof DataItem) {
            	
            	try
                {
            		// Fetching the first cell makes the server evaluate the expression. Any
            		// OLAPException here means the item cannot be verified.
            		instream.getCells(0L,0L);
                }
                catch(OLAPException oe)
                	{
                       	Object args[] = {getExpressionText(item)};                		
                		Logger.info(IQDataServicesResourceBundle.getMessageString("DataServices.UnableToVerify.Message.txt", args), (Object)this, oe);
                		throw new DataServicesException(oe, IQDataServicesResourceBundle.getMessageString("DataServices.UnableToVerify.Message.txt", args));
                	}
                try
                {
                                	
                    		// The dimension names of the first axis are read, and the first one is
                    		// used to look up dimension metadata through a Filter on cube and
                    		// dimension name.
                    		String dimNames[] = instream.getResultSetMetadata().getAxes(0, -1)[0].getDimensionNames();
                    		//Uses the first dimension of the first axis.
                    		String dName = dimNames[0];
                    		MetadataInterface metaInterface = instream.getDatabaseMetadata();
                    		String cName = instream.getCubeName();
                    		Filter filt = new Filter();
                    		filt.setCubeName(cName);
							filt.setDimensionName(dName);                    		
							DimensionInterface mDim = metaInterface.getDimensions(filt)[0];
							// For each name the loop counts the other names that differ from it,
							// and any non-zero count throws. So ["Time","Time"] passes while
							// ["Time","Geo"] fails.
							if (dimNames.length > 1) {
								//More than one distinct dimension on the axis is not supported.
								for(int i = 0; i<dimNames.length; i++) {
									String aDim = dimNames[i];
									int sameCount = 0;
									for(int j = 0;j<dimNames.length;j++) {																				
										if(aDim.equals(dimNames[j]))
											continue;
										else
											sameCount++;										
									}																		
									if(sameCount > 0) {
										throw new DataServicesException(IQDataServicesResourceBundle.getStringResource("DataServices.OLAPMoreThanOneDim.txt"));
									}
								}
								//This is OK and one value can represent the whole dimension.
							}							
							// A dimension type of 2 marks a measure and needs numeric expression
							// type 2. Any other dimension needs character type 3. Type 0 (not set)
							// skips the check.
							int olapType = mDim.getType();
                            
                            DataItem mine = (DataItem) item;
                            int exprTypeNew = mine.getExpressionType();
                            
                            // an expression type of 0 is not set, so nothing is checked
                            if (exprTypeNew != 0) {
                                    if (olapType == 2) { //measure dimension: expression type must be numeric.
                                                if (exprTypeNew != 2) {
                                                		String stringVal = IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.OLAPMeasure.txt");
                                                		Object args[] = {stringVal};
                                                    throw new DataServicesException(IQDataServicesResourceBundle.getMessageString("DataServices.IncorrectType.txt", args));
                                                }
                                    }
                                    else { //Is a category-single or multi-level
                                        if (exprTypeNew != 3) {
                                        		String stringVal = IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.OLAPCategory.txt");
                                        		Object args[] = {stringVal};
                                            throw new DataServicesException(IQDataServicesResourceBundle.getMessageString("DataServices.IncorrectType.txt", args));
                                        }
                                        
                                    }
                            }

                }
                catch(OLAPException olape)
                {
                    // A failure while reading dimension metadata is only logged, so the item still
                    // counts as verified.
                    Logger.error(IQDataServicesResourceBundle.getStringResource("DataServices.OLAPDimNotDetermined.txt"), IQDataServices.class, olape);
                }			   
                
            }
        }
        finally
        {
             // Detaches the probe selection and closes its result on every exit, including the
             // type mismatch exceptions thrown above.
             parentBM.removeChild((DataSelection) dataSelection);
             if(resultSet != null)
                 resultSet.close();
             resultSet = null;
        }
    }
	
	/**
	 * Maps expression type codes to localized names for type mismatch messages. 0 and any unlisted
	 * code both map to the not-set text, so 6 gives the TimeStamp text and 7 gives not set.
	 */
	private String convertExpressionNumberToString(int exprNum) {
		
		String expression = null;
		
		switch (exprNum) {
		
			case 0: {
				String resourceString = 
					IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.NotSet.txt");
				expression = resourceString;
				break;
			}
			case 2: {
				String resourceString = 
					IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.Numeric.txt");
				expression = resourceString;
				break;
			}
			case 3: {
				String resourceString = 
					IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.Character.txt");
				expression = resourceString;
				break;
			}
			case 4: {
				String resourceString = 
					IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.Date.txt");
				expression = resourceString;
				break;
			}
			case 5: {
				String resourceString = 
					IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.Time.txt");
				expression = resourceString;
				break;
			}
			case 6: {
				String resourceString = 
					IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.TimeStamp.txt");
				expression = resourceString;
				break;
			}
			case 9: {
				String resourceString = 
					IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.Boolean.txt");
				expression = resourceString;
				break;
			}
			default: {
				String resourceString = 
					IQDataServicesResourceBundle.getStringResource("DataServices.ExpressionType.NotSet.txt");
				expression = resourceString;
				break;				
			}
			
		}
		
		return expression;
		
	}
    
    // method to verify relational items
    private void _verifyRelationalItem(BusinessModel parentBM, BusinessItem item) throws DataServicesException {
        
        // The expression text is scanned for separators, comments and unclosed tokens before any
        // selection exists, so a rejected text never reaches the server.
        _verifyValidProcSqlStatement(parentBM, item);

		boolean resourcesExist = true;		
        DataSelection businessQuery = null;
        businessQuery = DataSelectionFactory.newDataSelection(parentBM);
         ResultSetInterface resultSet = null;

        try
        {
        try
        {
            // Unformatted, distinct data keeps the first column's SQL type that of the raw
            // expression, which the type comparison below relies on.
            businessQuery.setLabel("1");
            businessQuery.setQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA, true);
            businessQuery.setQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);
            
            // If the item references no data source columns, a hidden column is added so the query
            // has a FROM source. The false result is kept to raise a warning once the query has
            // passed.
            resourcesExist = addHiddenItemIfNecessary(parentBM, item, businessQuery);
            if (item instanceof DataItem ) {
            	DataItemReference tmp1 = businessQuery.newDataItemReference((DataItem)item);
            	businessQuery.addBusinessItem(tmp1);
            	businessQuery.addResultItem(tmp1, Role.COLUMN);
        	} else if(item instanceof FilterItem ) {
        			//Filter items are always treated as using resources.
        			resourcesExist = true; 
        			String countExpression = "COUNT(*)";
        			StringExpression countExpr = new StringExpression();
        			countExpr.setText(countExpression);
        			countExpr.setExpressionType(2);
        			DataItem countDI = businessQuery.newDataItem();
        			countDI.setLabel("Count");
        			countDI.setExpression(countExpr);
        			businessQuery.addBusinessItem(countDI);
        			businessQuery.addResultItem(countDI, Role.COLUMN);
        			addHiddenItemIfNecessary(parentBM, countDI, businessQuery);

                    FilterItem fi = (FilterItem) item;
                    FilterItem fi2 = businessQuery.newFilterItem();
                    fi2.setExpression(fi.getExpression());
                    fi2.setLabel(fi.getLabel());
                    List filters2 = new ArrayList();
                    filters2.add(fi2);
                    businessQuery.addBusinessItem(fi2);
                    businessQuery.setFilters(filters2);
            	
            } else {
            	String message = IQDataServicesResourceBundle.getStringResource("DataServices.InvalidItem.Message.txt");
            	throw new DataServicesException(message); 
            }
            
            ConstantExpression oneExpression =  new ConstantExpression();         
            oneExpression.setValue("1");
            oneExpression.setExpressionType(2);
            
            ConstantExpression zeroExpression =  new ConstantExpression();         
            zeroExpression.setValue("0");
            zeroExpression.setExpressionType(2);
            
            // a 0 = 1 filter keeps the verification query from returning rows
        	FilterItem fi = businessQuery.newFilterItem();
        	SimpleConditionalExpression_Comparison sce = new SimpleConditionalExpression_Comparison();
        	sce.setLeftExpression(zeroExpression);
        	sce.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
        	sce.setRightExpression(oneExpression);
        	fi.setExpression(sce);
        	fi.setLabel("BIQZeroEqOne");
        	
        	// The filter list is read, extended and set back, so for filter items the 0 = 1
        	// condition is added next to the copied filter.
        	List filtersz= businessQuery.getFilters();
        	filtersz.add(fi);
        	businessQuery.addBusinessItem(fi); 
        	businessQuery.setFilters(filtersz);
        	Governing g = businessQuery.newGoverning();
        	g.setOutputObservations(1);
        	businessQuery.addBusinessRule(g);
        	
        }

            catch(MetadataException e)
            {
            	throw new DataServicesException(e, e.getLocalizedMessage()); 
            }
            
  	       // Validity is checked before connecting. All reasons are joined by newlines into one
  	       // localized message with the query ID.
  	       List tmpList2 = businessQuery.getReasonsNotValid();
  	       if(!tmpList2.isEmpty())
  	       {
  	       	StringBuffer tmpStr = new StringBuffer();
  	           String label = businessQuery.getID();
  	           for (int i = 0; i<tmpList2.size(); i++)
  	           {
  	               Reason tmpR =(Reason) tmpList2.get(i);
  	               if (tmpStr.length() > 0)
  	               {
  	                   tmpStr.append("\n");
  	               }
  	               tmpStr.append(tmpR.toString());
  	           }
  	           Object[] args = {label, tmpStr.toString()};
  	           throw new DataServicesException(IQDataServicesResourceBundle.getMessageString("DataServices.InvalidDataSelection.Message.txt", args));
  	       }


            QueryConnector qConnector;
            // Without a configured connector, a QueryConnector with policy value 0 and connection
            // lifetime 0 is built. A configured one is cast to QueryConnector.
            if(_queryConnector == null)
            {
                 qConnector = new QueryConnector();
                 RetrievalPolicy policy = new RetrievalPolicy();
                 policy.setPolicyValue(0);
                 policy.getConnectionConfiguration().setConnectionLifetime(0);
                 qConnector.setRetrievalPolicy(policy);
            }
            else
                qConnector = (QueryConnector) _queryConnector;    
            
  	     	List tmp = new ArrayList();
  	     	tmp.add(businessQuery);
             Map rsmap = null;
             try {
                rsmap = qConnector.retrieveQueryResultMap(tmp);
             }
             catch (IntelligentQueryException iqe) {
            	 
            	Object args[] = {getExpressionText(item)};   
            	String errorMsg = IQDataServicesResourceBundle.getMessageString("DataServices.UnableToVerify.Message.txt", args);
                Logger.info(errorMsg, (Object)this, iqe);
                throw new DataServicesException(iqe, errorMsg);
             }

  

               resultSet = (ResultSetInterface) rsmap.get(businessQuery.getID());
             
             if (item instanceof DataItem) {
            	 // Only data items with a set expression type are compared. Filter items and type
            	 // 0 skip straight to cleanup and the no-resources check.
            	 int exprType = ((DataItem)item).getExpressionType();
            	 
            	 if (exprType != 0) { 

            		 if (resultSet == null)
    	    		 {
    	    			String message = IQDataServicesResourceBundle.getStringResource("DataServices.NoResultSet.txt");
    	    			throw new DataServicesException(message); 
            		 }
            		 
               	     ResultSet rsltSet = (ResultSet) resultSet.getResultSet();
               	     ResultSetMetaData mdx = rsltSet.getMetaData();

               	     
               	  	// At least one column is needed, because the item's result column is read as
               	  	// column 1 for the type comparison.
               	  	if(mdx.getColumnCount() < 1)
               	  	{
   	    		 		String message = IQDataServicesResourceBundle.getStringResource("DataServices.UnableToVerify.txt");
   	    		 		throw new DataServicesException(message);               	  	
	               	}
	             	 
	               	 // Column 1's SQL type is mapped to an expression type. A type name containing
	               	 // PDJUL in any case marks a numeric column that holds dates.
	               	 int newExpressionType = ExpressionUtil.getExprType(mdx.getColumnType(1));
	             	 // handle the date case using PDJUL column types
	             	 String className = mdx.getColumnTypeName(1);
	             	 int foundIndex = -1;
	             	 if (className != null) {
	             		foundIndex = className.toUpperCase().indexOf("PDJUL");
	             	 }
	             	 boolean foundPDJUL = false;
	             	 if (foundIndex > -1 )
	             		foundPDJUL = true;
	             	 
	                 int tmpDataItemExpressionType= exprType;
	                 
	                  //Type mismatch
	                 if ((newExpressionType != tmpDataItemExpressionType) 
		                  	 || (foundPDJUL)) {
	                	 
	                	 // Decision table: numeric result for a boolean item (9) is accepted, and
	                	 // numeric PDJUL for a date item (4) is accepted. Numeric non-PDJUL for a
	                	 // date, time or timestamp item gives warning code -2. Anything else is an
	                	 // error naming the result type, so equal numeric types with PDJUL are
	                	 // reported as Date.
	                	 if ((newExpressionType == 2) 
	                			 && (tmpDataItemExpressionType == 9)) {
	                		 // numeric result for a boolean item is accepted
	                	 }
	                	 else if ((newExpressionType == 2) 
	                			 && (tmpDataItemExpressionType == 4) 
	                			 && (foundPDJUL)
	                			 ){
	                		 // PDJUL numeric result for a date item is accepted
	                	 } else if ((newExpressionType == 2)
	                			 && ( (tmpDataItemExpressionType == 4) 
		                			|| (tmpDataItemExpressionType == 5) 
		                			|| (tmpDataItemExpressionType == 6) 
		                			)
	                			 && (!foundPDJUL)){
	                		 //This is a valid warning.
	                         throw new DataServicesException(IQDataServicesResourceBundle.getStringResource("DataServices.WarnAboutPossibleTypeMismatch.Message.txt"), REASONCODE_VALIDATION_WARNING_TYPE_CAST);
	                	 } else {
	                		 int toCompare = newExpressionType;
	                		 if (newExpressionType == 2 && foundPDJUL) 
	                			 toCompare = 4;
	                		 String exprtype = convertExpressionNumberToString(toCompare);
	                		 Object args[] = {exprtype};
	                		 throw new DataServicesException(IQDataServicesResourceBundle.getMessageString("DataServices.IncorrectType.txt", args));
	                	 } 
	                 }	                                      
                }
                             
             } 
        }
        catch(DataServicesException dse) 
        {
        	// Rethrown unchanged so warnings keep their reason codes and are not rewrapped by the
        	// SQLException handler.
        	throw dse;	
        }

        catch(SQLException e)
        {
            throw new DataServicesException(e, e.getLocalizedMessage());
        }
        finally
        {
        	// Detaches the probe query and closes its result. This happens before the no-resources
        	// warning is thrown, so the warning leaves nothing attached.
        	parentBM.removeChild((DataSelection)businessQuery);
            
          if(resultSet != null)
            	resultSet.close();
        	resultSet = null;
        	
        }

		// If resourcesExist was not set to true, then the expression
		// references no data source column. A warning should be
		// displayed in this case.
		if (!resourcesExist) 
			throw new DataServicesException(IQDataServicesResourceBundle.getStringResource("DataServices.WarnAboutNoDataSource.Message.txt"), REASONCODE_VALIDATION_WARNING_NO_RESOURCES);

    }
    
    /**
     * Builds readable expression text for error messages. Conversion failures are logged rather
     * than thrown, and a localized no-expression text replaces a null result, so it is usable
     * inside exception handlers.
     */
    private String getExpressionText(BusinessItem bi) {
    	
    	String expressionText = null;
    	
       	ExpressionInterface expr = null;

		if (bi instanceof DataItem)
			expr = ((DataItem)bi).getExpression();
		else if (bi instanceof FilterItem)
			expr = ((FilterItem)bi).getExpression();

		if (expr != null) {
			StringExpressionUtil seUtil = StringExpressionUtil.getInstance();
			try {
				expressionText = seUtil.getReadableText(expr);
			}
			catch(MetadataException me) {
				String errorMsg = IQDataServicesResourceBundle.getStringResource("DataServices.ErrorRetrievingValues.Message.txt");
				Logger.error(errorMsg, (Object)this, me);
			}
		}
		
		if (expressionText == null) {
			expressionText = IQDataServicesResourceBundle.getStringResource("DataServices.NoExpression.Message.txt");
		}

   	
    	return expressionText;
    }
    
    
    /**
     * Follows DataItemReference links down to the base item before listing its QualifiedColumn
     * resources, so a reference to a computed constant is treated the same as the constant itself.
     */
    private boolean addHiddenItemIfNecessary(BusinessModel parentBM, BusinessItem item, BusinessQuery bq) throws MetadataException {
    	
    	boolean resourcesExist = true;
    	
    	BusinessItem tmpItem = item;
    	while (tmpItem instanceof DataItemReference) 
    		tmpItem = ((DataItemReference)tmpItem).getBaseDataItem();
    	
		// Add a hidden column to the query if the item references
		// no columns
		
    	List list = tmpItem.getResources(com.ralnoro.iquery.metadata.business.QualifiedColumn.class, 65535);
    	
    	// With no column resources, the first column of the first DataSourceTable becomes a hidden
    	// result item labelled with its label plus "_hidden", so Region gives Region_hidden. The
    	// model must contain a table with at least one column.
    	if (list.size() == 0) {
    		
			resourcesExist = false;			
			List tableList = parentBM.getObjects(true, DataSourceTable.class);
			DataSourceTable table =(DataSourceTable)tableList.get(0);
			List columnList = table.getColumns();
			Column column = (Column) columnList.get(0);
	
			DataItem tmpDI = bq.getBusinessModel().newDataItem();
			tmpDI.setExpression(column);
			tmpDI.setIsHidden(true);
			tmpDI.setLabel(column.getLabel() + "_hidden");
			bq.getBusinessModel().addBusinessItem(tmpDI);
			bq.addResultItem(tmpDI, Role.HIDDEN);
			
		}
		
		// True when the item already references a column. False means the hidden column was added
		// and the expression uses no data source.
		return resourcesExist;
    	
    }
    
    private void addItemForVerifyingOLAPFilter(BusinessModel parentBM, BusinessItem item, DataSelection dataSelection) throws MetadataException, DataServicesException {
    	
    	FilterItem fi = (FilterItem) item;
    	
    	// The filter's first data item supplies the probe column, so the OLAP query selects
    	// something the filter actually constrains.
    	List dataItemsList = fi.getDataItems(0);

    	DataItem firstDataItem = dataItemsList.isEmpty() ? null : (DataItem)dataItemsList.get(0);
    	
		// An empty list or a null first data item falls back to the first measure of the first cube. That measure
		// is added as a visible column.
		if (firstDataItem != null) {
			
			DataItemReference tmp1 = dataSelection.newDataItemReference((DataItem)firstDataItem);
			dataSelection.addBusinessItem(tmp1);
			dataSelection.addResultItem(tmp1, Role.COLUMN);
			
		} else {
			
			// With no data item, the first measure of the first cube is added as a visible column.
			// The model must contain a cube with at least one measure.
			List cubeList = parentBM.getObjects(true, DataSourceCube.class);
           	DataSourceCube cube =(DataSourceCube)cubeList.get(0);
           	//Find any measure
           	List dsMeasures = cube.getMeasures();
           	OMAMeasure measure = (OMAMeasure)dsMeasures.get(0);
           	// A null first entry in the measure list is reported with a no-measure message rather
           	// than being used as an expression.
           	if(measure == null)
           	{
    	       		 throw new DataServicesException(IQDataServicesResourceBundle.getStringResource("DataServices.ErrorNoMeasure.txt")); 
           	}
           	
			DataItem attDI = dataSelection.getBusinessModel().newDataItem();
			attDI.setExpression(measure);
			attDI.setIsHidden(false);
			attDI.setLabel(measure.getLabel());
			dataSelection.addBusinessItem(attDI);
			dataSelection.addResultItem(attDI, Role.COLUMN);
			
		}
    	
    }

	private void _verifyValidProcSqlStatement(BusinessModel parentBM, BusinessItem bi) throws DataServicesException {

		ExpressionInterface expr = null;
		
		if (bi instanceof DataItem)
			expr = ((DataItem)bi).getExpression();
		else if (bi instanceof FilterItem)
			expr = ((FilterItem)bi).getExpression();
		
		String exprText = null;
		
		try {

			// Text-based expressions get each BusinessModelResource mapped to aliases X0, X1 and
			// so on, so the scanned text depends on structure, not resource names. Other
			// expressions are rendered in business and physical scope.
			if (expr instanceof ResourceAwareStringExpression) {
				
				ResourceAwareStringExpression resExpr = (ResourceAwareStringExpression)expr;
				
				Map settings = new HashMap();
				int index = 0;
				Iterator iterator = 
					expr.getResources(com.ralnoro.iquery.metadata.business.BusinessModelResource.class, 65535)
						.iterator();
				while (iterator.hasNext()) {
					Object resource = iterator.next();
					String alias = "X" + index;
					settings.put(resource, alias);
					index++;
				}

				exprText = StringExpressionUtil.getInstance().getText(resExpr, settings);
				
			} else
				exprText = StringExpressionUtil.getInstance().getText(
						expr, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE,
						parentBM);
			
		} catch(MetadataException me) {
			String message = IQDataServicesResourceBundle.getStringResource("DataServices.NoExpression.Message.txt");
			throw new DataServicesException(me, message);
		}

		// Without text there is nothing to scan, so a null result is treated like a rendering
		// failure and reported as a missing expression.
		if (exprText == null) {
			String message = IQDataServicesResourceBundle.getStringResource("DataServices.NoExpression.Message.txt");
			throw new DataServicesException(message);
		}
		
		int currentPos = 0;
		
		boolean inML_Comment = false;
		boolean inQuotedString = false;
		char validEndQuoteChar = 0;
		
		int lastMLcommentPos = 0;
		
		boolean atStartOfLine = true;
		
		int length = exprText.length();
		
		while (currentPos < length) {
			
			char currChar = exprText.charAt(currentPos);
			
			// possible ProcSQL statement separator
			if (currChar == ';' && !inQuotedString && !inML_Comment) {
				String message = IQDataServicesResourceBundle.getMessageString("DataServices.InvalidSemicolonFound.txt", new Object[] { new Integer(currentPos+1) });
				throw new DataServicesException(message);				
			}

			if (atStartOfLine) {
				
				// atStartOfLine is cleared at the first non-whitespace character and never set
				// again, so only the text's leading token is checked. " * x" fails at position 2,
				// and "Comment" matches case-insensitively.
				if (currChar == '*' || exprText.regionMatches(true, currentPos, "COMMENT", 0, 7)) {	
					String message = IQDataServicesResourceBundle.getMessageString("DataServices.InvalidSASCommentFound.txt", new Object[] { new Integer(currentPos+1) });
					throw new DataServicesException(message);
					
				}
				
				if (!(currChar == ' ' || currChar == '\t' || currChar == '\r' || currChar == '\n' || currChar == '\f'))
					atStartOfLine = false;
			}
			
			if (!inQuotedString) {
				
				if (!inML_Comment) {
					
					/* SAS Comment Token */
					if (currChar == '-' && length > currentPos + 1 && exprText.charAt(currentPos + 1) == '-') {
						String message = IQDataServicesResourceBundle.getMessageString("DataServices.InvalidEolnCommentFound.txt", new Object[] { new Integer(currentPos+1) });
						throw new DataServicesException(message);							
					}
					
					/* ML Comment Start Token */
					if (currChar == '/' && length > currentPos + 1 && exprText.charAt(currentPos + 1) == '*') {
						inML_Comment = true;
						lastMLcommentPos = currentPos;
					}
					/* Quoted string Start Token */
					else if (currChar == '\'' || currChar == '\"') {
						inQuotedString = true;
						validEndQuoteChar = currChar;
						// mark where we would like to report the position of the
						// beginning of the quoted string in case it is not closed 
	 					lastMLcommentPos = currentPos;
					}
					
				} else {
					
					/* ML Comment End Token */
					if (currChar == '*' && length > currentPos + 1 && exprText.charAt(currentPos + 1) == '/') {
						inML_Comment = false;
					}
					
				}
				
			} else {
				
				/* Quoted ending character */
				if (currChar == validEndQuoteChar)
					inQuotedString = false;
				
			}
			
			currentPos++;
			

		}
		
		// The text ended inside a comment or string. The shared start position is reported
		// 1-based, so an unclosed quote opened at index 4 reports 5.
		if (inML_Comment) {
			String message = IQDataServicesResourceBundle.getMessageString("DataServices.InvalidUnclosedComment.txt", new Object[] { new Integer(lastMLcommentPos+1) });
			throw new DataServicesException(message);			
		} else if (inQuotedString) {
			String message = IQDataServicesResourceBundle.getMessageString("DataServices.InvalidUnclosedQuote.txt", new Object[] { new Integer(lastMLcommentPos+1) });
			throw new DataServicesException(message);			
		}

	}
	
    /* perform the building tasks of time, date and date time formatters using guard pattern */
    synchronized SASDateTimeFormat getTimeFormatter() {
    	
    	// Built on first call under this instance's lock, from the default format text for
    	// expression type 5 (time) in the default locale.
    	if (_timeFormatter == null) {
    		
    		String timeFormatText = StringExpressionUtil.getDefaultSASFormatText(5); 
    		SASFormat sasFormat = StringExpressionUtil.getSASFormat(timeFormatText, Locale.getDefault());
    		
    		if (sasFormat instanceof SASDateTimeFormat) 
    			_timeFormatter = (SASDateTimeFormat)sasFormat;
    		
    	}
    	
    	return _timeFormatter;

    }

    synchronized SASDateTimeFormat getDateFormatter() {
    	
    	// Same lazy build for expression type 4 (date). A result that is not a SASDateTimeFormat
    	// leaves the field null for the next call to retry.
    	if (_dateFormatter == null) {
    		
    		String dateFormatText = StringExpressionUtil.getDefaultSASFormatText(4); 
    		SASFormat sasFormat = StringExpressionUtil.getSASFormat(dateFormatText, Locale.getDefault());
    		
    		if (sasFormat instanceof SASDateTimeFormat)
    			_dateFormatter = (SASDateTimeFormat)sasFormat;
    		
    	}
    	
    	return _dateFormatter;
    	
    }

    synchronized SASDateTimeFormat getDateTimeFormatter() {
    	
    	// Same lazy build for expression type 6 (datetime). Callers treat a null result as no
    	// conversion possible.
    	if (_datetimeFormatter == null) {
    		
    		String datetimeFormatText = StringExpressionUtil.getDefaultSASFormatText(6); 
    		SASFormat sasFormat = StringExpressionUtil.getSASFormat(datetimeFormatText, Locale.getDefault());
    		
    		if (sasFormat instanceof SASDateTimeFormat)
    			_datetimeFormatter = (SASDateTimeFormat)sasFormat;
    		
    	}
    	
    	return _datetimeFormatter;
    	
    }

    /**
     * Method createJavaDateFromSASDate.  
     * @param SASDate
     * @return long
     */
    protected long createJavaDateFromSASDate(double SASDate)
    {
            java.util.Date date = new java.util.Date ();
            long dateTime = 0L;

            // Without a date formatter the method returns 0, which java.sql.Date reads as midnight
            // UTC at the start of the epoch.
            SASDateTimeFormat curformatter = getDateFormatter();
            if ( curformatter  != null )
            {
                //Get the current time zone, and then explicitly get GMT
                TimeZone currentTimeZone = curformatter.getTimeZone();
                // The lock on the SASDateTimeFormat class, not this instance, serializes the GMT
                // swap across all instances, and the formatter's own zone is restored before the
                // lock is released.
                synchronized(SASDateTimeFormat.class)
                {
                    //Set the GMT timezone
                    curformatter.setTimeZone(_gmtZone);
                    dateTime = SASDateTimeFormat.SASDateToJavaDate(SASDate);
                    //reset the original timezone
                    curformatter.setTimeZone(currentTimeZone);
                }
                date.setTime(dateTime);
                dateTime = date.getTime();
            }
            return dateTime;
    }

    /**
     * Method createJavaDateFromSASTime.  
     * @param SASTime
     * @return long
     */
    protected long createJavaDateFromSASTime(double SASTime)
    {
            java.util.Date date = new java.util.Date ();
            long dateTime = 0L;

            // Same pattern as the date conversion, using the time formatter and SASTimeToJavaDate.
            // The result is 0 when no time formatter can be built.
            SASDateTimeFormat curformatter = getTimeFormatter();
            if (curformatter != null)
            {
                //Get the current time zone, and then explicitly get GMT
                TimeZone currentTimeZone = curformatter.getTimeZone();
                synchronized(SASDateTimeFormat.class)
                {
                    //Set the GMT timezone
                    curformatter.setTimeZone(_gmtZone);
                    dateTime = SASDateTimeFormat.SASTimeToJavaDate(SASTime);
                    //reset the original timezone
                    curformatter.setTimeZone(currentTimeZone);
                }
                date.setTime(dateTime);
                dateTime = date.getTime();
            }

            return dateTime;
    }
    /**
     * Method createJavaDateFromSASDateTime.  
     * @param SASTime
     * @return long
     */
    protected long createJavaDateFromSASDateTime(double SASTime)
    {
            java.util.Date date = new java.util.Date ();
            long dateTime = 0L;

            // Same pattern using the datetime formatter and SASDateTimeToJavaDate. The returned
            // milliseconds become a java.sql.Timestamp in getValuesFromBusinessQuery.
            SASDateTimeFormat curformatter = getDateTimeFormatter();
            if (curformatter != null)
            {
                //Get the current time zone, and then explicitly get GMT
                TimeZone currentTimeZone = curformatter.getTimeZone();
                synchronized(SASDateTimeFormat.class)
                {
                    //Set the GMT timezone
                    curformatter.setTimeZone(_gmtZone);
                    dateTime = SASDateTimeFormat.SASDateTimeToJavaDate(SASTime);
                    //reset the original timezone
                    curformatter.setTimeZone(currentTimeZone);
                }
                date.setTime(dateTime);
                dateTime = date.getTime();
            }

            return dateTime;
    }

}
