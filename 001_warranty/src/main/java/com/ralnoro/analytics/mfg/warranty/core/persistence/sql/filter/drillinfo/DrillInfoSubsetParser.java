package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.drillinfo;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.LogicalOperator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValueStringGenerator;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DrillInformationAttribute;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DrillInformationAttributeIdParts;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Parser that takes a where clause subset and returns a list of
 * DrillInformationAttribute objects.
 * <p>
 * <b>NOTE:</b> This class is intended for single threaded use.  
 * 
 */
public class DrillInfoSubsetParser 
{      
    private static final String ERROR_ATTR_NAME = "ERROR";  
    
    /**
     * Builders keep at most one value beyond the display limit, and later distinct values for that
     * attribute are dropped.
     */
    private static int DEFAULT_MAX_VALUES_TO_INCLUDE = InputFieldValueStringGenerator.MAX_DISPLAY_VALUES + 1;
    
    /**
     * Used as the cap for all values, which addValue can then effectively never reach.
     */
    private static int ALL_VALUES = Integer.MAX_VALUE;
    
    public static final String EQ = "=";
    
    public static final String LTE = "<=";
    
    public static final String GTE = ">=";
        
    public static final String IN = "IN";
    
    public static final String AND = "AND";
    
    public static final String OR = "OR";
    
    public static final String LPAREN = "(";
    
    public static final String RPAREN = ")";
    
    public static final String URL_ENCODING = "UTF-8";
    
    private String _subsetClause;
    
    //using a LinkedHashMap means subclauses for a variable will end up together, and ordered
    //as given in the input
    //key = labelFromClause, value = Map of <drill index, DrillInformationAttributeBuilder>
    private LinkedHashMap _attributes = new LinkedHashMap();
    
    private StringTokenizer _tokens;
    
    private ID _sufId;
        
    private Integer _drillLevel;
    
    private String _drillIndex;
    
    private Collection _limitReturnAttributesToThese = new ArrayList();
    
    private int _maxAttributeValuesToReturn = DEFAULT_MAX_VALUES_TO_INCLUDE;
    
    /**
     * Constructor.
     * @param sufId       non-null
     * @param drillLevel  non-null
     * @param drillIndex  non-null
     */
    public DrillInfoSubsetParser(ID sufId,
                                 Integer drillLevel,
                                 String drillIndex)
    {
    	reset(sufId, drillLevel, drillIndex);
    }
    
    /**
     * Limit the returned Attributes to those whose label is present in {@code attributeLabels}.
     * @param attributeLabels Attribute labels to include with the returned attributes.
     */
    public void limitReturnedAttributes(Collection attributeLabels)
    {
    	// Compared with URL-decoded labels when a builder is first created, so this must be set
    	// before parse. Null or an empty collection means no limit.
    	_limitReturnAttributesToThese.clear();
    	
    	if (attributeLabels != null)
    	{
    		_limitReturnAttributesToThese.addAll(attributeLabels);
    	}
    }
    
    /**
     * Set whether return values will include all values or just a limited set for the maximum 
     * should be returned.
     * 
     * @param allValues {@code false} by default
     */
    public void returnAllValues(boolean allValues)
    {
    	// Read only when a builder is created, so it affects only attributes first seen in later
    	// parse calls.
    	_maxAttributeValuesToReturn = allValues ? ALL_VALUES : DEFAULT_MAX_VALUES_TO_INCLUDE;
    }
    
    /**
     * Shorthand for {@code limitReturnedAttributes(java.util.Collection)}.
     * 
     * @param attributeLabel Attribute label to include with the one returned attribute.
     */
    public void limitReturnedAttributes(String attributeLabel)
    {
    	_limitReturnAttributesToThese.clear();
    	
    	if (attributeLabel != null)
    	{
    		_limitReturnAttributesToThese.add(attributeLabel);
    	}
    }
    
    /**
     * Parse the `where clause subset` string..
     * 
     * @param subsetClause Clause in the form NAME OP VALUE {AND NAME OP VALUE}* 
     *                     where OP is =, <=, >= or IN and NAME and VALUE are URL encoded
     *                     
     */
    public void parse(String subsetClause, String curDrillIndex)
    {
        // Results accumulate across calls until reset(). Clauses parsed with different drill
        // indexes are all kept, and the same name at the same drill index shares one builder.
        // Tokens split on whitespace only, so operators, values and IN parentheses must be
        // separated by spaces.
        _subsetClause = subsetClause;
        _tokens = new StringTokenizer(subsetClause);
                
        doParse(subsetClause, curDrillIndex);
    }
    
    /**
     * 
     * @return List of DrillInformationAttributes, never {@code null}
     */
    public List getParsedAttributes()
    {
    	ArrayList rv = new ArrayList(_attributes.size());
    	
    	Iterator attrBuilders = _attributes.values().iterator();
    	
    	while (attrBuilders.hasNext())
    	{
    	    Map builderMap = (Map)attrBuilders.next(); 
    	    
    	    // Null builders stand for labels excluded by limitReturnedAttributes and are skipped.
    	    if (builderMap == null)
    	    {
    	    	continue;
    	    }
    	    
    	    Set keys = builderMap.keySet();
    	    
    		for (Iterator iterator = keys.iterator(); iterator.hasNext();) 
    		{
    			DrillInformationAttributeBuilder ab = 
                    (DrillInformationAttributeBuilder)builderMap.get(iterator.next());
                
    			if (ab != null)
                {
    			    rv.add(ab.asDrillInformationAttribute());
                }
    		}
    	}
    	
    	return rv;
    }  
    
    /**
     * 
     * @param diAttrId non-null
     * @return parsed DrillInformationAttribute, or {@code null} if no such attribute 
     *         could be found
     */
    public DrillInformationAttribute getParsedAttribute(ID diAttrId)
    {   
    	Iterator attrBuilders = _attributes.values().iterator();
    	
    	while (attrBuilders.hasNext())
    	{
    	    Map builderMap = (Map)attrBuilders.next(); 
    	    
    	    if (builderMap == null)
    	    {
    	    	continue;
    	    }
    	    
    	    Set keys = builderMap.keySet();
    	    
    		for (Iterator iterator = keys.iterator(); iterator.hasNext();) 
    		{
    			DrillInformationAttributeBuilder ab = 
                    (DrillInformationAttributeBuilder)builderMap.get(iterator.next());
                
    			// Returns the first builder whose id matches. That id is built from sufId,
    			// drillLevel, drill index and label.
    			if ((ab != null) && ab.hasThisId(diAttrId))
                {
    			    return ab.asDrillInformationAttribute();
                }
    		}
    	}
    	
    	return null;
    }  
    
    /**
     * Clears the parsed attributes, the attribute label limits and the all-values setting.
     */
    public void reset()
    {
    	// Keeps sufId, drillLevel and drillIndex, so later parses use the same id parts.
    	_attributes.clear();
    	_limitReturnAttributesToThese.clear();
    	_maxAttributeValuesToReturn = DEFAULT_MAX_VALUES_TO_INCLUDE;
    }
    
    /**
     * Reset to same state as after construction with the given arguments.
     * 
     * @param sufId
     * @param drillLevel
     * @param drillIndex
     * 
     * @throws IllegalArgumentException if any arg is {@code null}
     */
    public void reset(ID sufId, Integer drillLevel, String drillIndex)
    {
        if (sufId == null)
        {
            throw new IllegalArgumentException("null sufId");
        }
            
        if (drillLevel == null)
        {
            throw new IllegalArgumentException("null drillLevel");
        }
        
        if (drillIndex == null)
        {
            throw new IllegalArgumentException("null drillIndex");
        }
        
        _sufId = sufId;
        _drillLevel = drillLevel;
        _drillIndex = drillIndex;
        reset();
    }

    private void doParse(final String subsetClause, String curDrillIndex)
    {
        try 
        {
            comparison(curDrillIndex);
        }
        catch (WarrantyException e)
        {
            // On a parse error, everything parsed so far is discarded. It is replaced by a single
            // "ERROR" attribute whose label is the exception message and whose value is the whole
            // clause.
            e.printStackTrace();
            
            System.err.println(_attributes.values());
        	_attributes.clear();
            
        	//add a special attribute w/ error info
        	DrillInformationAttributeBuilder attr = 
                new DrillInformationAttributeBuilder(_sufId, _drillLevel, curDrillIndex, 
                                                     e.getLocalizedMessage(),
                                                     _maxAttributeValuesToReturn);
        	
        	attr.addValue(subsetClause, EQ);
        	
        	Map errorMap = new HashMap();
        	errorMap.put(curDrillIndex, attr);
        	_attributes.put(ERROR_ATTR_NAME, errorMap);
        }
    }
    
    private void comparison(String curDrillIndex) throws WarrantyException
    {
    	// With fewer than three tokens left, no condition is read and no error is raised.
    	if (_tokens.countTokens() >= 3)
        {
    	    String varLabel = _tokens.nextToken();
            String cop = _tokens.nextToken();
            
            if (EQ.equalsIgnoreCase(cop))
            {
                String codeLabel = _tokens.nextToken();
                addAttribute(varLabel, codeLabel, cop, curDrillIndex);
            }
            else if (LTE.equalsIgnoreCase(cop))
            {
                String codeLabel = _tokens.nextToken();
                addAttribute(varLabel, codeLabel, cop, curDrillIndex);
            }
            else if (GTE.equalsIgnoreCase(cop))
            {
                String codeLabel = _tokens.nextToken();
                addAttribute(varLabel, codeLabel, cop, curDrillIndex);
            }
            else if (IN.equalsIgnoreCase(cop))
            {
            	// Reads IN values until ")" or the end of input, skipping "(". Example: "A IN ( x
            	// y )" adds x and y.
            	for ( ; _tokens.hasMoreTokens(); )
            	{
            	    String token = _tokens.nextToken();   
            	    if (LPAREN.equals(token))
            	    {
            	    	continue;
            	    }
            	    else if (RPAREN.equals(token))
            	    {
            	    	break;
            	    }
            	    else
            	    {
            	    	addAttribute(varLabel, token, cop, curDrillIndex);
            	    }
            	}
            }
            else
            {
            	// Any other operator aborts the whole parse and yields the error attribute built
            	// in doParse.
            	throw new WarrantyException(ErrorCode.DRILLINFO_SUBSET_PARSE_ERROR, 
            	                            _subsetClause);
            }            
        }
    	
    	// One token after a condition is read as the joining operator. Only AND continues, by
    	// recursion. Anything else ends the parse, and the remaining tokens are ignored.
    	if (_tokens.countTokens() != 0)
        {
    	    String lop = _tokens.nextToken();
            
            if (AND.equalsIgnoreCase(lop))
            {
                comparison(curDrillIndex);
            }
        }
    }
    
    private void addAttribute(String nameToken, String valueToken, String logOpStr, 
                              String curDrillIndex) 
        throws WarrantyException
    {
    	try 
    	{
    		// The key is the raw, still URL-encoded name token. The inner map is keyed by drill
    		// index.
    		Map builderMap = (Map)_attributes.get(nameToken);
    		
    		if (builderMap == null)
    		{
    			builderMap = new HashMap();
    			
    			DrillInformationAttributeBuilder attr = 
                    createDrillInfoAttrBuilder(nameToken, curDrillIndex);
    			
    			builderMap.put(curDrillIndex, attr);
    			_attributes.put(nameToken, builderMap);
    		}
    		
    		DrillInformationAttributeBuilder attr = (DrillInformationAttributeBuilder)
                builderMap.get(curDrillIndex);
    		
    		// A label excluded by the limit keeps a null entry. The builder is recreated, as null
    		// again, for each later value, and that value is discarded.
    		if (attr == null)
    		{
    			attr = createDrillInfoAttrBuilder(nameToken, curDrillIndex);
    			builderMap.put(curDrillIndex, attr);
    		}

    		if (attr != null)
    		{
                // URLDecoder also turns '+' into a space. A malformed %-escape raises
                // IllegalArgumentException, which is not a WarrantyException and so is not caught
                // by doParse.
                String value = URLDecoder.decode(valueToken, URL_ENCODING).trim();
                attr.addValue(value, logOpStr);
            }
    	}
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is a charset every Java platform must support, so this path is not expected to
            // run.
            throw new WarrantyException(ErrorCode.DRILLINFO_SUBSET_PARSE_ERROR,
                                        _subsetClause);
        }
    }
    
    private DrillInformationAttributeBuilder createDrillInfoAttrBuilder(String nameToken,
    		                                                            String curDrillIndex)
    	throws UnsupportedEncodingException
    {
    	DrillInformationAttributeBuilder attr = null;
		String label = URLDecoder.decode(nameToken, URL_ENCODING).trim();
		
		if (_limitReturnAttributesToThese.isEmpty() || 
				_limitReturnAttributesToThese.contains(label))
		{
			attr =
                new DrillInformationAttributeBuilder(_sufId, _drillLevel, curDrillIndex, label,
                                                     _maxAttributeValuesToReturn);
		}
		
		return attr;
    }
    
    private static class DrillInformationAttributeBuilder
    {
        private final int _maxValuesToInclude;
    	
    	private ID _diAttrId;
        
        private String _label;
        
        private LogicalOperator _op;
        
        private ArrayList _values = new ArrayList();
        
        private String _curDrillIndex;
        
        /**
         * 
         * @param sufId
         * @param drillLevel
         * @param drillIndex
         * @param label
         * @param maxValuesToInclude
         */
        DrillInformationAttributeBuilder(ID sufId,
        								 Integer drillLevel,
        								 String drillIndex,
        								 String label,
        								 int maxValuesToInclude)
        {
   		
        	// The id combines sufId, drill level, drill index and decoded label, so the same label
        	// at another drill index is a separate attribute.
        	_diAttrId = 
                DrillInformationAttributeIdParts.createDrillInformationAttributeId(sufId, drillLevel, 
                                                                                   drillIndex, label);
    		
    		_label = 
                label;
    		
            _maxValuesToInclude =
                maxValuesToInclude;
            
            _curDrillIndex =
                drillIndex;
        }
        
        /**
         * 
         * @param diAttrId non-null
         * @return {@code true} if this builder's attribute id equals {@code diAttrId}
         */
        boolean hasThisId(ID diAttrId)
        {
        	return _diAttrId.equals(diAttrId);
        }
        
    
        /**
         * Duplicate values, and values past the cap, are ignored and leave the operator unchanged.
         * The first value sets the operator. A second value turns LE plus GE (either order) into
         * BETWEEN and anything else into IN. A third or later value always gives IN.
         */
        void addValue(String value, String logOpStr)
        {
            //this needs to support IN, =, <= and >=
            //the idea here is that we support AND with special handling for BETWEEN
            //so repeated = operators become IN, and two operators of <= and >= become
            //BETWEEN
            
            //note this assumes we will not encounter OR (would need different builder)
            //and also that when OR/AND encountered, OR group is within an AND group
            
            if (_values.size() < _maxValuesToInclude && !_values.contains(value))
            {          
                LogicalOperator op = 
                    LogicalOperator.getLogicalOperatorFromInternalRepresentation(logOpStr);
                
                _values.add(value);
                
                if  (_values.size() == 1)
                {
                    _op = op;
                }
                else if (_values.size() == 2)
                {
                    if (LogicalOperator.LE.equals(_op) && LogicalOperator.GE.equals(op))
                    {
                        _op = LogicalOperator.BETWEEN;
                    }
                    else if (LogicalOperator.GE.equals(_op) && LogicalOperator.LE.equals(op))
                    {
                        _op = LogicalOperator.BETWEEN;
                        // Both BETWEEN orders end as [LE value, GE value]. Example: GE 2 then LE
                        // 10 gives [10, 2].
                        Collections.swap(_values, 0, 1);
                    }
                    else
                    {
                        _op = LogicalOperator.IN;
                    }
                }
                else
                {
                    _op = LogicalOperator.IN;
                }                  
            }              
        }
        
        DrillInformationAttribute asDrillInformationAttribute()
        {
            StringBuffer valueStringBuf = new StringBuffer();
        
            // A builder with a limited cap passes -1 here. Only an all-values builder passes
            // Integer.MAX_VALUE.
            boolean truncated = InputFieldValueStringGenerator.getValueString(InputFieldType.FREE_TEXT, 
                                                                              null, 
                                                                              false, 
                                                                              _values, 
                                                                              valueStringBuf, 
                                                                              _maxValuesToInclude < ALL_VALUES ? -1 : _maxValuesToInclude);
            
            
            return 
                new DrillInformationAttribute(_diAttrId,
                                              _label,
                                              valueStringBuf.toString(),
                                              _curDrillIndex,
                                              truncated,
                                              false);
        }
    }
}
