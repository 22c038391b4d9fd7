package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.ConnectionConfiguration;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionResources;
import com.ralnoro.iquery.execution.ConnectionUtil;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.olap.BaseFilterExpression;
import com.ralnoro.iquery.metadata.expr.parser.ExpressionIdentifier;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQMetadataInterface;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQOLAPDataSet;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.Preconditions;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPUtilities;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.storage.olap.embedded.TupleElement;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Instances of this expression type behave in a similar way to instances of ResourceAwareStringExpression -- they
 * combine text and resources -- but the text is interpreted as OLAP semantics, and the restraints on use are
 * specifically designed to support OLAP uses that are not supported by ResourceAwareStringExpression.
 * 
 */

@SASScope
public class OLAPResourceAwareStringExpression extends ResourceAwareStringExpression implements
    DataItemContainerExpression
{
    /**
     * This is the dimension that is the final effective dimension referenced by the expression.
     * @see #_hierarchy
     * @see #_isMeasure
     */
    private Dimension               _dimension                  = null;
    /**
     * This is the hierarchy that is the final effective hierarchy (if any) referenced by the expression.
     * @see #_dimension
     * @see #getHierarchy()
     */
    private Hierarchy               _hierarchy                  = null;

    /**
     * This indicates whether the expression refers to a measure: either it contains a measure resource, or its single
     * identifier starts with the name of the local measure dimension. Defaults to false.
     */
    private boolean                 _isInitialMeasure           = false;

    /**
     * Denotes whether an OLAPResourceAwareStringExpression has multiple members or if it has a single member. A
     * multi-member expression is {[SomeMember1],[SomeMember2],[SomeMember3]}. A single-member expression is
     * [MeasureSomeMeasure].
     * 
     * @see #hasMultipleMembers()
     */
    private boolean                 _hasMultipleMembers         = true;

    /**
     * This indicates whether the expression resolves to a measure.
     * 
     * @see #isMeasure()
     */
    private boolean                 _isMeasure                  = false;

    /** Definition Used to determine child dimension */
    private final String            drillIndication             = ".CHILDREN";
    
    /**
     * If the expression ends with a .CHILDREN indication, this field contains the text before that indication, with
     * opening braces replaced by spaces so that the positions in the string stay identical.
     */
    private String                  _parentOfChild              = "";

    /**
     * This is set to an empty string when the expression was created from empty text.
     */
    private String                  _expressionText             = null;

   
    /**
     * The unique name of the deepest level found among the members returned for this expression; persisted as the
     * "memberLevelRoot" attribute.
     */
    private String                  _lowestCommonLevel          = null;

    /**
     * This is used to check if the string has a member query for the definition indicated
     *
     */
    private boolean                 _isMemberQuery                     = false;

    /**
     * This is used to check if the string has a set query for the definition indicated
     *
     */
    private boolean                 _isSetQuery                      = false;

    /** The logger */
    private static final Logger     _logger                     =
                                                                    LogManager.getLogger(OLAPResourceAwareStringExpression.class);

    /**
     * A zero-argument constructor.
     */
    @SASScope
    public OLAPResourceAwareStringExpression()
    {
        // All fields keep their declared defaults: _hasMultipleMembers is true and _expressionText
        // is null.
        super();
    }

    /**
     * The full construction constructor stores the dimension, hierarchy and flags passed in without querying the cube.
     * 
     * @param businessModel
     *            the business model in which the new expression is defined
     * @param expressionString
     *            the full string representation of the expression
     * @param expressionType
     *            one of the numeric values defined by the expression superclass
     *            <code>ResourceAwareStringExpression</code>
     * @param scope
     *            the intended scope of the expression, specified as one of the values from the <code>ResourceScope</code>
     *            enumeration
     * @param dimension
     *            the dimension that denotes the "effective dimension" for the expression
     * @param hierarchy
     *            the hierarchy that denotes the "effective hierarchy" for the expression
     * @param isMeasure
     *            denotes whether the expression is a measure expression rather than a more normal Level or Dimension.
     * @param hasMultipleMembers
     *            denotes whether or not an OLAPResourceAwareStringExpression has several members, or is
     *            actually a single member.
     * @throws MetadataException
     *             if any of the parameters proves to be invalid or illegal
     */
    public OLAPResourceAwareStringExpression(BusinessModel businessModel, String expressionString, int expressionType,
        ResourceScope scope, Dimension dimension, Hierarchy hierarchy, boolean isMeasure, boolean hasMultipleMembers)
        throws MetadataException
    {
        // This constructor does not touch the cube. _expressionText, _isInitialMeasure and
        // _lowestCommonLevel keep their defaults, so empty text is not treated specially here.
        super(businessModel, expressionString, expressionType, scope);
        _dimension = dimension;
        _hierarchy = hierarchy;
        _isMeasure = isMeasure;
        _hasMultipleMembers = hasMultipleMembers;
    }

    /**
     * The simple construction constructor queries the cube to determine the dimension and hierarchy to use during
     * OLAP processing.
     * 
     * @param businessModel
     *            the business model in which the new expression is defined
     * @param expressionString
     *            the full string representation of the expression
     * @param expressionType
     *            one of the numeric values defined by the expression superclass
     *            <code>ResourceAwareStringExpression</code>
     * @param scope
     *            the intended scope of the expression, specified as one of the values from the <code>ResourceScope</code>
     *            enumeration
     * @throws MetadataException
     *             if any of the parameters proves to be invalid or illegal
     */
    @SASScope
    public OLAPResourceAwareStringExpression(BusinessModel businessModel, String expressionString, int expressionType,
        ResourceScope scope) throws MetadataException
    {
        super(businessModel, expressionString, expressionType, scope);
        // Blank text skips all cube access and leaves _dimension null. The empty _expressionText
        // then makes getDimName and getAllMember return null, makes getDimType return 4, and
        // suppresses the null-dimension reason.
        if (expressionString.trim().length() == 0)
        {
            _expressionText = "";
            return;
        }
        
        // This check comes after the blank-text return, so an empty expression is accepted even
        // without a business model.
        Preconditions.ensureNonNull(businessModel, "businessModel", _logger);
        
        RetrievalPolicy userSessionPolicy = new RetrievalPolicy();
        userSessionPolicy.setPolicyValue(0);
        ConnectionConfiguration connectionConfiguration = userSessionPolicy.getConnectionConfiguration();
        connectionConfiguration.setConnectionLifetime(1);
        
        String constructor = "DEFAULT_CONSTRUCTOR_BEHAVIOR";    //DO NOT EXTRACT THIS CONSTANT TO A STRING CONSTANT
        int contextType = 0;
        boolean disposeDataSelection = false;
        // disposeDataSelection records whether the selection below was created here and must be
        // disposed in the outer finally.
        DataSelection dataSelection = OLAPUtilities.findDataSelection(null, businessModel);

        if (dataSelection == null)
        {
            disposeDataSelection = true;
            dataSelection = OLAPUtilities.createDataSelection(businessModel, null);
        }
        
        // get resources from the expression
        List<BusinessModelResource> resources = getResources(BusinessModelResource.class, BusinessModel.SEARCH_THRU_ALL);
        
        // This is declared outside the try so the outer finally can release it, and it stays null
        // until createMetadataInterface succeeds.
        IQMetadataInterface metaI = null;
        
        try
        {
            //If the data selection is not OLAP, don't bother processing the rest of this.
            if (!dataSelection.getStructure().isOLAP())
            {
                // A non-OLAP data selection fails before any MDX is built or any connection
                // opened.
                MessageFormatter message =
                    IQDataServicesResourceBundle.getMessageFormatter("MetadataProviderNoValidModel.txt");
                ConnectionUtil.LoggerErrorWithObjects(_logger, message, businessModel, dataSelection, expressionString);
                throw new MetadataException(message);
            }

            // buildMDX sets _isInitialMeasure when any resource is a Measure. It must therefore
            // run before the single-identifier check below and before checkIfMemberOrSet, which
            // reads that flag.
            String builtExpression = buildMDX(this, resources);
            
            // Blank MDX after resource substitution is rejected before any query is sent.
            if (builtExpression.trim().length() == 0)
            {
                MetadataException ee = 
                    new MetadataException(IQMetadataResourceBundle.getMessageFormatter("OLAPResourceAwareStringBadExprText.txt"));
                throw ee;
            }
            
            //Does it have an expression?
            List<ExpressionIdentifier> expressionIdentifierList = getExpressionIdentifiers();
            
            /*
             * isInitialMeasure
             *  If the expression is a measure and identifier size is only 1
             *  Then _isInitialMeasure is true.
             */

            if (expressionIdentifierList.size() > 0 && 
                expressionIdentifierList.size() == 1)
            {
                ExpressionIdentifier exprIdent = 
                    expressionIdentifierList.get(0);
                
                String exprString = exprIdent.getStringValue(); 
                
                // indexOf(".") > 1 requires at least two characters before the first dot. For
                // "Meas.Profit" the dot is at index 4 and the prefix "Meas" is compared, ignoring
                // case, with the local measure name.
                if (exprString != null && 
                    exprString.indexOf(".") > 1)
                {
                    String memberDimension = exprString.substring(0,exprString.indexOf("."));
                    String localMeasure = MDXGenerationUtil.getLocalMeasure(businessModel, metaI); 
                    
                    if (memberDimension.equalsIgnoreCase(localMeasure) && 
                        expressionIdentifierList.size() == 1)
                    {
                        _isInitialMeasure = true;
                    }
                }
            }
            
            if (_logger.isEnabled(Level.ERROR))
            {
                _logger.debug("Query expression generated for this OLAP item: " + builtExpression);
            }
    
            Locale computationalLocale = LocaleUtilities.getDefaultComputationalLocale(dataSelection);
            DataSourceCube cube = OLAPUtilities.findDataSourceCube(dataSelection);
            List<Dimension> dimensions = cube.getDimensions();
            // This is kept as the fallback dimension used when the queries resolve none, and it
            // may be null.
            Dimension measureInCube = getMeasureDimensionInCube(dimensions);
            _logger.info("Measure Dimension = " + measureInCube);
            String cubeName = OLAPUtilities.findCubeName(cube);
            SoftwareServer softwareServer = OLAPUtilities.findSoftwareServer(cube);
            LogicalServerInterface logicalServer = OLAPUtilities.findLogicalServerInterface(softwareServer);
            OLAPConnectionResource olapConnection = null;
    
            try
            {
                // If this lookup fails, olapConnection is still null when it is logged.
                olapConnection =
                    OLAPConnectionInfoUtil.getOLAPConnectionResource(dataSelection, logicalServer, userSessionPolicy, computationalLocale); 
            }
            catch (GenerationException e)
            {
                MessageFormatter message =
                    IQDataServicesResourceBundle.getMessageFormatter("MetadataProviderNoMetadata.txt");
                ConnectionUtil.LoggerErrorWithObjects(_logger, message, e, businessModel, olapConnection);
                throw new MetadataException(message, e);
            }
    
            try
            {
                //to attempt to see if member, set, or level is being used
                metaI = olapConnection.createMetadataInterface(dataSelection, 
                                                               constructor, 
                                                               cube, 
                                                               true, 
                                                               true, 
                                                               null);
            }
            catch (GenerationException e)
            {
                MessageFormatter message =
                    IQDataServicesResourceBundle.getMessageFormatter("MetadataProviderNoMetadata.txt");
                ConnectionUtil.LoggerErrorWithObjects(_logger, message, e, businessModel, olapConnection);
                throw new MetadataException(message, e);
            }
            catch (ExecutionException e)
            {
                MessageFormatter message =
                    IQDataServicesResourceBundle.getMessageFormatter("MetadataProviderNoMetadata.txt");
                ConnectionUtil.LoggerErrorWithObjects(_logger, message, e, businessModel, olapConnection);
                throw new MetadataException(message, e);
            }
            
            IQOLAPDataSet olapDataSet = null;
        
            try
            {
                // This sets _isMemberQuery or _isSetQuery to say which query succeeded. The
                // returned data set is closed in the finally below.
                olapDataSet = 
                    checkIfMemberOrSet(businessModel, 
                                       contextType, 
                                       metaI, 
                                       olapConnection, 
                                       resources, 
                                       builtExpression, 
                                       cubeName);
                
                if (_isMemberQuery)
                {
                    // A member query passes the original expressionString, while a set query
                    // passes the built MDX. That text is then used for error messages and for the
                    // comma and .CHILDREN checks. _isMemberQuery is always false in the set
                    // branch.
                    queryCubeForDimension(expressionString, 
                                          olapDataSet,
                                          cubeName,
                                          dimensions, 
                                          metaI, 
                                          _isMemberQuery);
                }
                else if (_isSetQuery)
                {
                    queryCubeForDimension(builtExpression, 
                                          olapDataSet, 
                                          cubeName,
                                          dimensions, 
                                          metaI,
                                          _isMemberQuery);
                }
                else
                {
                    // Neither query succeeded, so no dimension is set here and the fallback below
                    // applies.
                    MDXGenerationUtil.applyDebugStatement(
                        "Nothing found for the value in this identifier, move on.", 
                        getClass());
                }
            
                // When no dimension could be resolved, the cube's first resolved measure dimension
                // is used and the expression is marked as a measure. If the cube has none,
                // _dimension stays null and accumulateReasonsItemItselfIsUnusable reports the
                // expression as unusable.
                if (_dimension == null)
                {
            
                    if (_logger.isEnabled(Level.ERROR))
                    {
                        Object[] msgArgs =
                            {
                                builtExpression,
                                IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringDimensionIsNull.txt") };
                        ArrayMessageFormatter msF =
                            new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs);
                        _logger.error(msF.toString());
                    }
                    _dimension = measureInCube;
                    _isMeasure = true;
                }
            }
            finally
            {
                // The data set is closed whether the queries succeeded, failed or threw during the
                // dimension lookup.
                ConnectionResources.close(olapDataSet);
            }
        }
        finally
        {
            // dispose the data selection if it was created.
            if (dataSelection != null && disposeDataSelection)
                dataSelection.dispose();
    
            // metaI is non-null only once createMetadataInterface has succeeded, so earlier
            // failures have nothing to release.
            if (metaI != null)
                BusinessQueryOLAPUtil.releaseMetadataInterface(metaI);
        }        
    }

    /**
     * Both failure types are wrapped into a MetadataException with the same message. This is used
     * for the first data set and for each replacement after a failed query.
     */
    private IQOLAPDataSet newIQOLAPDataSet(BusinessModel businessModel, int contextType, IQMetadataInterface metaI, OLAPConnectionResource olapConnection) throws MetadataException
    {
        IQOLAPDataSet olapDataSet = null;
        try
        {
            olapDataSet =
                ConnectionUtil.newOLAPDataSet(businessModel, null, contextType, metaI, olapConnection);
            return olapDataSet;
        }
        catch (ExecutionException e)
        {
            MessageFormatter message =
                IQDataServicesResourceBundle.getMessageFormatter("MetadataProviderNoMetadata.txt");
            ConnectionUtil.LoggerErrorWithObjects(_logger, message, e, businessModel, olapConnection);
            throw new MetadataException(message, e);
        }
        catch (OLAPException e)
        {
            MessageFormatter message =
                IQDataServicesResourceBundle.getMessageFormatter("MetadataProviderNoMetadata.txt");
            ConnectionUtil.LoggerErrorWithObjects(_logger, message, e, businessModel, olapConnection);
            throw new MetadataException(message, e);
        }
    }

    /**
     * Runs member and set queries against the cube to see which of them succeeds.  If one succeeds, then this
     * expression is a member or set.
     * 
     * @return the data set holding the result of the successful query, or a fresh data set if none succeeded
     * @throws MetadataException
     */
    private IQOLAPDataSet checkIfMemberOrSet(BusinessModel businessModel,
                                             int contextType, 
                                             IQMetadataInterface metaI, 
                                             OLAPConnectionResource olapConnection, 
                                             List<BusinessModelResource> resources, 
                                             String builtExpression, 
                                             String cubeName) throws MetadataException
    {
        //to attempt to see if member, set, or level is being used
        IQOLAPDataSet olapDataSet = 
            newIQOLAPDataSet(businessModel, 
                             contextType, 
                             metaI, 
                             olapConnection);
        
        //try querying cube to see if member is returned
        String mdxMember = null;
        try
        {
            mdxMember = 
                MDXGenerationUtil.buildMemberQuery(resources, 
                                                   builtExpression, 
                                                   cubeName,
                                                   businessModel);
        }
        catch (GenerationException ge)
        {
            ConnectionResources.close(olapDataSet);
            ArrayMessageFormatter msF =
                new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
                                          new Object[]
                                              {
                                                  builtExpression,
                                                  IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringBadQuery.txt") });
            throw new MetadataException(msF, ge);
        }
        
        // A null member query is treated as blank, which skips both member attempts.
        if (mdxMember == null)
        {
            mdxMember = "";
        }
        
        // The order of attempts depends on _isInitialMeasure, so buildMDX and the identifier check
        // in the constructor must set it before this method runs. A measure expression tries the
        // member query first and the set query second. Any other expression tries the set query
        // first and falls back to the member query.
        if (_isInitialMeasure && mdxMember.trim().length() > 0)
        {
            try
            {
                olapDataSet.setQueryStatement(mdxMember, null);
                olapDataSet.executeQuery();
                _isMemberQuery = true;
            }
            catch (OLAPException oe)
            {
                String message = "An error was throw from this query but it was not necessary to report.";
                MDXGenerationUtil.applyDebugStatement(message, getClass());
                MDXGenerationUtil.applyDebugStatement(mdxMember, getClass());
                ConnectionResources.close(olapDataSet);
                //reset unusable dataset
                olapDataSet = newIQOLAPDataSet(businessModel, 
                                               contextType, 
                                               metaI, 
                                               olapConnection);
            }
        }
        
        if (!_isMemberQuery)
        {
            String mdxSet = MDXGenerationUtil.buildSetQuery(builtExpression, cubeName);
            
            //try querying cube to see if set is returned
            if (mdxSet == null)
            {
                mdxSet = "";
            }
            
            if (mdxSet.trim().length() > 0)
            {
                try
                {
                    olapDataSet.setQueryStatement(mdxSet, null);
                    olapDataSet.executeQuery();
                    _isSetQuery = true;
                }
                catch (OLAPException oe)
                {
                    String message = "An error was throw from this query but it was not necessary to report.";
                    MDXGenerationUtil.applyDebugStatement(message, getClass());
                    MDXGenerationUtil.applyDebugStatement(mdxSet , getClass());
                    ConnectionResources.close(olapDataSet);
                    //reset unusable dataset
                    olapDataSet = newIQOLAPDataSet(businessModel, 
                                                   contextType, 
                                                   metaI, 
                                                   olapConnection);
                }
            }
        }
        
        // This is the last attempt, for non-measure expressions only. The member query is tried
        // only when the set query did not succeed and the member query text is not blank.
        if (!_isInitialMeasure && !_isMemberQuery && !_isSetQuery && mdxMember.trim().length() > 0)
        {
            try
            {
                olapDataSet.setQueryStatement(mdxMember, null);
                olapDataSet.executeQuery();
                _isMemberQuery = true;
            }
            catch (OLAPException oe)
            {
                String message = "An error was throw from this query but it was not necessary to report.";
                MDXGenerationUtil.applyDebugStatement(message, getClass());
                MDXGenerationUtil.applyDebugStatement(mdxMember, getClass());
                ConnectionResources.close(olapDataSet);
                //reset unusable dataset
                olapDataSet = newIQOLAPDataSet(businessModel, 
                                               contextType, 
                                               metaI, 
                                               olapConnection);
            }
        }
        
        // On success this data set holds the result that queryCubeForDimension reads. If nothing
        // succeeded it is a fresh, unexecuted data set, and the caller skips the cube lookup.
        return olapDataSet;
    }

    /**
     * This adds the dimension and hierarchy of this expression to the items directly referenced by the base
     * implementation.
     * 
     * @param intoList
     *            the list into which the items will be added
     */
    @Override
    @SASScope
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
    {
        // The dimension and hierarchy are held in fields rather than in the text, so they are
        // added here to count as referenced items.
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        intoList.add(_dimension);
        intoList.add(_hierarchy);
    }

    /**
     * This appends a list of all reasons <i>that the expression itself</i> is considered to be unusable; in addition to
     * the base reasons, a non-empty expression without a dimension is unusable.
     * 
     * @param reasons
     *            the reasons list to which applicable reason messages on why the expression itself cannot be used as-is
     */
    @Override
    @SASScope
    protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons)
    {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        //an empty expression has nothing to validate
        if (_expressionText != null && _expressionText.length() == 0)
        {
            return;
        }
        
        if (_dimension == null)
        {
            reasons.add(new Reason(this,
                                   Reason.REASON_NOT_USABLE_IN_QUERY,
                                   Reason.SUBREASON_NOT_SPECIFIED,
                                   "OLAPResourceAwareStringDimensionIsNull.txt"));
        }
    }

    /**
     * This builds the expression text for the DataItem in a form that the OLAP source can handle. If the data item's
     * expression is of none of the supported types, an empty string is returned.
     * 
     * @param dataItem
     *            the data item being used
     *
     * @throws MetadataException
     *              if there is a problem with the use of one or more of the objects involved that
     *              renders the resources invalid, or if there is some other issue with an argument
     *              or set of arguments that prevent successful processing
     */
    private String buildDataItemExpression(DataItem dataItem) throws MetadataException
    {
        // A data item expression of any other type contributes an empty string.
        StringBuffer diExpression = new StringBuffer();
        ExpressionInterface expression = dataItem.getExpression();
        
        /*
         * To get the unique name for a level, we cannot just use its name
         * but instead the underlying dimension with the level.
         */
        if (expression instanceof Dimension)
        {
            diExpression.append(((Dimension)expression).getUniqueName());
        }
        else if (expression instanceof Hierarchy)
        {
            diExpression.append(((Hierarchy)expression).getUniqueName());
        }
        else if (expression instanceof com.ralnoro.iquery.metadata.physical.Level)
        {
            diExpression.append(((com.ralnoro.iquery.metadata.physical.Level)expression).getLevelUniqueName());
        }
        else if (expression instanceof Measure)
        {
            diExpression.append(((Measure)expression).getUniqueName());
        }
        else if (expression instanceof ResourceAwareStringExpression)
        {
            // Appending an Object uses its toString, which includes instances of this class, since
            // it extends ResourceAwareStringExpression.
            diExpression.append(expression);
        }

        return diExpression.toString();
    }

    /**
     * Each supported resource is mapped to its unique name, and getText substitutes those names
     * into the expression text. Finding a Measure resource also marks the expression as an initial
     * measure.
     */
    private String buildMDX(OLAPResourceAwareStringExpression resourceExp, List<BusinessModelResource> resources) throws MetadataException
    {
        StringBuffer mdxExpression = new StringBuffer();
        HashMap<BusinessModelResource, String> resourceToMDXMap = new HashMap<> ();
        for (BusinessModelResource bmaResource : resources)
        {
            if (bmaResource instanceof DataItem)
            {
                DataItem di = (DataItem)bmaResource;
                String diName = buildDataItemExpression(di);
                resourceToMDXMap.put(di, diName);
            }
            else if (bmaResource instanceof Dimension)
            {
                Dimension physDimension = (Dimension)bmaResource;
                String dimName = physDimension.getUniqueName();
                resourceToMDXMap.put(physDimension, dimName);
            }
            else if (bmaResource instanceof Hierarchy)
            {
                Hierarchy physHierarchy = (Hierarchy)bmaResource;
                String hierName = physHierarchy.getUniqueName(); 
                resourceToMDXMap.put(physHierarchy, hierName);
            }
            else if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level)
            {
                com.ralnoro.iquery.metadata.physical.Level physLevel = (com.ralnoro.iquery.metadata.physical.Level)bmaResource;
                String levelName = physLevel.getLevelUniqueName();
                resourceToMDXMap.put(physLevel, levelName);
            }
            else if (bmaResource instanceof Measure)
            {
                Measure physMeasure = (Measure)bmaResource;
                // if anything inside of this identifier is a measure then _isInitialMeasure is true
                // example: Profit * 3 * {[MeasureProfit],[MeasureCalculation]}
                _isInitialMeasure = true;
                String measureName = physMeasure.getUniqueName();
                resourceToMDXMap.put(physMeasure, measureName);
            }
        }
        
        String resourceMDX = resourceExp.getText(resourceToMDXMap);
        mdxExpression.append(resourceMDX);
    
        return mdxExpression.toString();
    }

    /**
     * This returns the hierarchy used for the expression.
     * 
     * @return the hierarchy being used (or <code>null</code> if no such hierarchy exists)
     */
    @SASScope
    public Hierarchy getHierarchy()
    {
        return _hierarchy;
    }

    /**
     * Clones this expression. The associated dimension and hierarchy objects are also cloned.
     * 
     * @see java.lang.Object#clone()
     * @return An exact clone
     */
    @Override
    @SASScope
    public Object clone() throws CloneNotSupportedException
    {
        // The dimension and hierarchy are cloned so the clone does not share them with this
        // instance. A null field stays null from the base clone.
        OLAPResourceAwareStringExpression clone = (OLAPResourceAwareStringExpression)super.clone();
        
        if (_dimension != null)
        {
            clone._dimension = (Dimension)_dimension.clone();
        }
        
        if (_hierarchy != null)
        {
            clone._hierarchy = (Hierarchy)_hierarchy.clone();
        }
        
        return clone;
    }

    //Returns the first resolved measure dimension of the list, or null if there is none
    private Dimension getMeasureDimensionInCube(List<Dimension> dimensions) throws MetadataException
    {
        // Unresolved dimensions are skipped. The first resolved dimension of type 1 is returned,
        // or null if there is none.
        for (Dimension dim : dimensions)
        {
            if (!dim.isUnresolved() && dim.getDimensionType() == 1)
            {
                return dim;
            }
        }
        
        return null;
    }

    /**
     * This converts the dimension interface retrieved from the cube into the dimension that this class uses, by
     * matching the names. If no dimension matches, nothing is changed.
     * 
     * @param dimensions
     *            the dimensions of the cube
     * @param dimension
     *            the dimension retrieved from the cube for this OLAP string
     * @param hierarchy
     *            the hierarchy retrieved from the cube for this OLAP string
     * 
     * @throws MetadataException
     *             If a problem occurs during the conversion
     */
    private void convertDimensionInterfaceToDimension(List<Dimension> dimensions,
                                                      DimensionInterface dimension, 
                                                      HierarchyInterface hierarchy) throws MetadataException
    {
        try
        {
            // if this dimension wasn't found, just drop through quietly.
            for (Dimension dim : dimensions)
            {
                // The first dimension whose name matches wins and the method returns. _hierarchy
                // is replaced only when a hierarchy of that dimension also matches by name,
                // ignoring case, and otherwise keeps its previous value.
                if (dim != null && dimension != null && dim.getDimensionName().equalsIgnoreCase(dimension.getName()))
                {
                    _dimension = dim;
                    
                    if (hierarchy != null)
                    {
                        List<Hierarchy> hiers = dim.getHierarchies();
                        for (Hierarchy hier : hiers)
                        {
                            if (hier != null && hierarchy != null && hier.getHierarchyName().equalsIgnoreCase(hierarchy.getName()))
                            {
                                _hierarchy = hier;
                                break;
                            }
                        }
                    }
                    return;
                }
            }
        }     
        catch (OLAPException oe)
        {
            ArrayMessageFormatter msF =
                new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
                                          new Object[]
                                              {
                                                  dimension.toString(),
                                                  IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringBadQuery.txt") });
            throw new MetadataException(msF, oe);
        }
        catch (IQueryServicesException ie)
        {
            ArrayMessageFormatter msF =
                new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
                                          new Object[]
                                              {
                                                  dimension.toString(),
                                                  IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringBadQuery.txt") });
            throw new MetadataException(msF, ie);
        }
    }

    /**
     * This denotes whether an OLAPResourceAwareStringExpression has multiple members.&nbsp; A multi-member expression
     * is {[Element1],[Element2],[Element3]}.
     * 
     * @see #_hasMultipleMembers
     * @return <code>true</code> if the expression is a multi-member query, <code>false</code> if it is a
     *         single-member query.
     */
    @SASScope
    public boolean hasMultipleMembers()
    {
        return _hasMultipleMembers;
    }

    /**
     * Returns the parent of an expression with a .CHILDREN indication attached to it.
     * 
     * @see #_parentOfChild
     * @return String containing the parent of the child
     */
    @SASScope
    public String getParentOfChild()
    {
        return _parentOfChild;
    }

    /**
     * This returns the unique name, with the "all" member of the hierarchy, of the dimension associated with this
     * expression, or <code>null</code> for an empty expression.
     * 
     * @throws MetadataException
     *             if the dimension is not available
     */
    @SASScope
    public String getAllMember() throws MetadataException
    {
        if (_expressionText != null && _expressionText.length() == 0)
        {
            MDXGenerationUtil.applyDebugStatement("Expression Text length is zero. move on. ", getClass());
            return null;
        }
        
        if (_dimension == null)
        {
            MetadataException ee =
                new MetadataException(IQMetadataResourceBundle.getMessageFormatter("OLAPResourceAwareStringDimensionIsNull.txt"));
            throw ee;
        }
     
        return _dimension.getUniqueNameWithHierarchyAllMember();
    }
    
    /**
     * Gets the XML element name to use for writing the definition of this expression to an XML document. Expressions of
     * this class always use the name 'OlapResourceAwareStringExpr'.
     * 
     * @return XML element name to use for writing an expression of this type
     */
    @Override
    @SASScope
    protected String getDefinitionElementName()
    {
        return "OlapResourceAwareStringExpr"; //$NON-NLS-1$
    }

    /**
     * This returns the name of the effective dimension for the query.
     * <p>
     * If the dimension is not available, this MetadataException will be thrown.
     * 
     * @return the name of the dimension used
     * @throws MetadataException
     *             if the dimension is not available
     */
    @SASScope
    public String getDimName() throws MetadataException
    {
        if (_expressionText != null && _expressionText.length() == 0)
        {
            return null;
        }
        
        if (_dimension == null)
        {
            MetadataException ee =
                new MetadataException(IQMetadataResourceBundle.getMessageFormatter("OLAPResourceAwareStringDimensionIsNull.txt"));
            throw ee;
        }

        return _dimension.getDimensionName();
    }

    /**
     * This returns the type of the dimension used for the query, mapped from the type code of the dimension to the
     * type code returned to callers.
     * 
     * @return the type of the dimension used
     * @throws MetadataException
     *             if an invalid dimension type was encountered
     */
    @SASScope
    public int getDimType() throws MetadataException
    {
        // 4 is returned unmapped for an empty expression or a null dimension.
        int dimType = 4;
        
        if (_expressionText != null && _expressionText.length() == 0)
        {
            return dimType;
        }
        
        if (_dimension == null)
        {
            if (_logger.isEnabled(Level.ERROR))
            {
                _logger.error(IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringDimensionIsNull.txt"));
            }
            return dimType;
        }
        
        // if this is a resolved _dimension, use its type.
        if (_dimension.isUnresolved())
        {
            if (_isMeasure)
            {
                dimType = 1;
            }
        }
        else
        {
            dimType = _dimension.getDimensionType();
        }
        
        // Type codes are remapped: 0→1, 1→2, 2→3, 3→4, 4→3, and any other value throws. For
        // example, a resolved dimension of type 0 returns 1, and an unresolved measure (set to 1
        // above) returns 2. An unresolved non-measure keeps the initial 4 and returns 3, while a
        // null dimension returns 4 without remapping.
        if (dimType == 1)
            dimType = 2;
        else if (dimType == 2)
            dimType = 3;
        else if (dimType == 0)
            dimType = 1;
        else if (dimType == 3)
            dimType = 4;
        else if (dimType == 4)
            dimType = 3;
        else
        {
            Object[] msgArgs ={
                _expressionText, 
                IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringBadDimType.txt")
            };
       
            ArrayMessageFormatter msF =
                new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
                        msgArgs);
            MetadataException ee = new MetadataException(msF);
            throw ee;
        }

        return dimType;
    }

    /**
     * This returns the hierarchy used for the current effective query.
     * <p>
     * If the hierarchy is not available, this MetadataException will be thrown.
     * 
     * @param locale
     *            the locale to use for interpreting any error or other locale-specific message components
     * @param model
     *            the model used to find the local measure name if this is a measure.
     * @return the name of the hierarchy used
     * @throws MetadataException
     *             if the hierarchy is not available
     */
    @SASScope
    public String getHierName(Locale locale, BusinessModel model) throws MetadataException
    {
        // Without a hierarchy, a measure expression answers with the model's local measure name.
        // Any other expression throws.
        if (_hierarchy == null)
        {
            //The expression is a measure.
            if (_isMeasure)
            {
                String localMeasure = MDXGenerationUtil.getLocalMeasure(model, null);
                return localMeasure;
            }
            
            MetadataException ee =
                new MetadataException(IQMetadataResourceBundle.getMessageFormatter("OLAPResourceAwareStringHierarchyIsNull.txt"));
            throw ee;
        }

        return _hierarchy.getUniqueName();
    }

    /**
     * This determines if this expression is a measure expression.
     * 
     * @return <code>true</code> if this expression is a measure expression, <code>false</code> if not.
     */
    @SASScope
    public boolean isMeasure()
    {
        return _isMeasure;
    }
    
    private void queryCubeForDimension(final String exprText, 
                                       final IQOLAPDataSet olapDataSet, 
                                       final String cubeName, 
                                       final List<Dimension> dimensions, 
                                       final MetadataInterface metaI, 
                                       final boolean isMemberQuery) throws MetadataException
    {
        try
        {
            ResultSetMetadataInterface resultSetMeta = olapDataSet.getResultSetMetadata();
            // The first axis is assumed to exist.
            AxisInterface[] axes = resultSetMeta.getAxes(0, -1);
            
            //Use the first axis; if it has no dimensions, fall back to the second one
            AxisInterface axis = axes[0];
            String[] uNames = axis.getDimensionNames();
            String[] unNames = axis.getUniqueLevelNames();
                    
            String uName = null;
            String unName = null;
            
            // When the first axis carries no dimensions, the second axis is used if there is one.
            // If neither yields a dimension name, a MetadataException names the expression and
            // cube.
            if (uNames.length == 0 && axes.length > 1)
            {
                axis = axes[1];
                uNames = axis.getDimensionNames();
                unNames = axis.getUniqueLevelNames();
            }
            
            DimensionInterface dimension = null;
            HierarchyInterface hierarchy = null;
            
            // Only the first dimension name and the first unique level name of the chosen axis are
            // used. The two arrays are read at the same index.
            if (uNames.length > 0)
            {
                uName = uNames[0];
                unName = unNames[0];
            }
            else
            {
                Object[] msgArgs = {
                    exprText, 
                    cubeName,
                    IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringBadQuery.txt")
                };
                ArrayMessageFormatter msF =
                                new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
                                                          msgArgs);
                MetadataException ee = new MetadataException(msF);
                throw ee;
            }
            
            Filter filter = new Filter();
            filter.setCubeName(cubeName);
            filter.setDimensionName(uName);
            dimension = metaI.getDimension(filter);
                    
            // a measure on the first axis of a set query: take the dimension
            // from the second axis instead
            if (dimension != null && dimension.getType() == 2 &&
                !isMemberQuery && axes.length > 1)
            {   
                axis = axes[1];
                uNames = axis.getDimensionNames();
                unNames = axis.getUniqueLevelNames();
                
                if (uNames.length > 0)
                {
                    uName = uNames[0];
                    unName = unNames[0];
                    
                    filter.setDimensionName(uName);
                    dimension = metaI.getDimension(filter);            
                }
            }
            
            if (dimension == null)
            {
                Object[] msgArgs = {
                    exprText, 
                    IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringDimensionIsNull.txt")
                };
                ArrayMessageFormatter msF =
                                new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
                                                          msgArgs);
                MetadataException ee = new MetadataException(msF);
                throw ee;
            }
            
            // A measure dimension is looked up without a level name. Otherwise the filter is
            // narrowed to the unique level name taken from the same axis.
            if (dimension.getType() == 2)
            {
                //this is important so we can tell if something is a measure
                //after this MDX query has completed
                _isMeasure = true;
            }
            else
            {
                //addition checks for filtering on filter dialog level queries
                filter.setUniqueLevelName(unName);
            }
        
            // The hierarchy is taken from the level the filter resolves to.
            LevelInterface level = metaI.getLevel(filter);
            hierarchy = level.getHierarchy();
    
            // Names are matched ignoring case against the cube's Dimension objects. If no
            // dimension matches, _dimension and _hierarchy keep their previous values.
            convertDimensionInterfaceToDimension(dimensions, dimension, hierarchy);
                        
            // Lowest common level and member count are worked out only for non-measure results. A
            // measure keeps the _hasMultipleMembers value it already had.
            if (!_isMeasure)
            {
                //see if lowest common level can be extracted
                TupleInterface[] tuples = resultSetMeta.getTuples(0, 0, -1);
                List<TupleElement> returnList = new ArrayList<TupleElement>();
                int highLevelOfAncestor = 0;
                
                for (int i = 0; i < tuples.length; i++)
                {
                    // The lowest common level is taken only when the text contains OLAP member
                    // identifiers. It is the unique level name of the last element of the deepest
                    // tuple. Because the comparison is strict, the first tuple reaching the
                    // maximum depth wins: with depths 2, 3, 3 the second tuple supplies it.
                    if (!isResourceOnly())
                    {
                        int depthi = tuples[i].getTupleDepth();
                        TupleElementInterface[] tupleElementi = tuples[i].getElements(depthi - 1, 1);
                        String uniqueLevelName = tupleElementi[0].getUniqueLevelName().trim();
                        if (depthi > highLevelOfAncestor)
                        {
                            _lowestCommonLevel = uniqueLevelName;
                            highLevelOfAncestor = depthi;
                        }
                    }
                    
                    // Each tuple's first element is copied into an embedded TupleElement. The
                    // resulting list is read only for its size, which decides single versus
                    // multiple members.
                    TupleElementInterface[] tupleElement = tuples[i].getElements(0, 1);
                    TupleElement emTupleElement = new TupleElement();
                    emTupleElement.setChildCount(tupleElement[0].getChildCount());
                    emTupleElement.setContinued(tupleElement[0].isContinued());
                    emTupleElement.setDrilledDown(tupleElement[0].isDrilledDown());
                    emTupleElement.setLabel(tupleElement[0].getLabel());
                    emTupleElement.setLevelDepth(tupleElement[0].getLevelDepth());
                    emTupleElement.setMaximumCoordinate(tupleElement[0].getMaximumCoordinate());
                    emTupleElement.setMinimumCoordinate(tupleElement[0].getMinimumCoordinate());
                    emTupleElement.setName(tupleElement[0].getName());
                    emTupleElement.setProperties(tupleElement[0].getProperties());
                    emTupleElement.setUniqueLevelName(tupleElement[0].getUniqueLevelName());   
                    returnList.add(emTupleElement);
                }            
            
                // single or multiple members
                if (returnList.size() < 2)
                {
                    _hasMultipleMembers = false;
                }
                
                // The .CHILDREN check runs only when the query returned two or more members and
                // the text has no comma. For example, in "[Geo].[USA].CHILDREN" the last dot is at
                // index 11. The 9 characters from there, ".CHILDREN", match drillIndication
                // ignoring case, so the parent becomes "[Geo].[USA]" and the expression counts as
                // a single member. Only the first 9 characters after the last dot are compared, so
                // a longer suffix that begins with ".children" also matches.
                int presenceOfComma = exprText.indexOf(",");
                
                if (_hasMultipleMembers && presenceOfComma == -1)
                {
                    int endOfDot = exprText.lastIndexOf(".");
                    
                    if (endOfDot > 0)
                    {
                        int start = endOfDot;
                        int end = drillIndication.length();
                        String expTextFromDot = exprText.substring(start);
                        
                        if (expTextFromDot.length() >= end)
                        {
                            String childrenText = expTextFromDot.substring(0,end);

                            if (childrenText.equalsIgnoreCase(drillIndication))
                            {
                                //Store the text before the .CHILDREN indication as the parent
                                _parentOfChild = exprText.substring(0, endOfDot);
                                
                                //if someone paste in {[Some Parent]}.[Some Child].CHILDREN
                                _parentOfChild = _parentOfChild.replace('{',' ');
                                _hasMultipleMembers  = false;
                            }
                        }
                    }
                }
            }
        }
        catch (OLAPException oe)
        {
            // OLAP errors during the lookup are rethrown as a MetadataException naming the
            // expression text.
            ArrayMessageFormatter msF =
                new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
                                          new Object[]
                                              {
                                                  exprText,
                                                  IQMetadataResourceBundle.getStringResource("OLAPResourceAwareStringBadQuery.txt") });
            throw new MetadataException(msF, oe);
        }
    }

    /**
     * This determines whether the expression text consists of just the resource expression. This is qualified by the
     * absence of any 'OLAP identifiers' in the expression identifiers, as opposed to resources in other spots.
     * 
     * @return <code>true</code> if there are no OLAP identifiers in the expression identifiers, <code>false</code> if
     *         they are present
     */
    private boolean isResourceOnly()
    {
        // True when no identifier is an OLAP member, including when there are no identifiers at
        // all.
        boolean returnValue = true;
        Iterator<ExpressionIdentifier> it = getExpressionIdentifiers().iterator();
        while (it.hasNext())
        {
            Object obj = it.next();
            if (obj instanceof ExpressionIdentifier)
            {
                if (((ExpressionIdentifier) obj).isOlapMember())
                {
                    returnValue = false;
                }
            }
        }
        return returnValue;
    }

    /**
     * This updates the lowest common level and the parent string after a hierarchy has been replaced.
     */
    private void replacePersistedHierarchyString(Object replacedObject, Object newObject)
    {
        try
        {
            // The replacement applies only when a resolved hierarchy replaces one with the same
            // name.
            if (newObject instanceof Hierarchy && 
                replacedObject instanceof Hierarchy && 
               ((Hierarchy)replacedObject).getHierarchyName().equals(((Hierarchy) newObject).getHierarchyName()) && 
               !((Hierarchy)newObject).isUnresolved())
            {
                // If the current hierarchy's owning dimension no longer matches _dimension by
                // name, the mismatch is logged and _dimension is realigned to that owner.
                if (_hierarchy != null && 
                    _dimension != null && 
                    !_hierarchy.getOwningDimension().getDimensionName().equals(_dimension.getDimensionName()))
                {
                    if (_logger.isEnabled(Level.ERROR))
                    {
                        String error =
                            IQMetadataResourceBundle.getMessageString("OLAPResourceAwareStringDimensionBadReplacement.fmt.txt", 
                                                                      _hierarchy.toString(),
                                                                      _dimension.toString());
                        _logger.error(error);
                    }
                    
                    //Use the dimension that owns the hierarchy.
                    _dimension = _hierarchy.getOwningDimension();
                }
                
                // An existing lowest common level is rewritten to refer to the new hierarchy. An
                // empty string is left as it is.
                if (_lowestCommonLevel != null)
                {
                    if (_lowestCommonLevel.length() > 0)
                    {
                        //If we have something in the lowest common level
                        ConstantExpression conExp =
                            BusinessQueryOLAPUtil.convertStringIntoExpression(_lowestCommonLevel);
                        BusinessQueryOLAPUtil.replaceHierarchyInString(conExp, newObject);
                        MDXGenerationUtil.applyDebugStatement(
                                "Lowest common level replaced from " + _lowestCommonLevel + " to " + conExp.getValue(),
                                OLAPResourceAwareStringExpression.class);
                        _lowestCommonLevel = conExp.getValue();
                    }
                }
                else
                {
                    //No lowest common level yet: take it from a level resource of the new hierarchy
                    Iterator<ExpressionIdentifier> it = getExpressionIdentifiers().iterator();
                    while (it.hasNext())
                    {
                        Object obj = it.next();
                        if (obj instanceof ExpressionIdentifier)
                        {
                            ExpressionIdentifier exp = (ExpressionIdentifier)obj;
                            if (exp.isResource())
                            {
                                BusinessModelResource bmRes = exp.getBusinessModelResource();
                                if (bmRes instanceof com.ralnoro.iquery.metadata.physical.Level)
                                {
                                    boolean found = false;
                                    Iterator<com.ralnoro.iquery.metadata.physical.Level> levelIt = ((Hierarchy)newObject).getLevels().iterator();
                                    while (levelIt.hasNext())
                                    {
                                        com.ralnoro.iquery.metadata.physical.Level level = levelIt.next();
                                        
                                        if (((com.ralnoro.iquery.metadata.physical.Level) bmRes).getLevelName().equalsIgnoreCase(level.getLevelName()))
                                        {
                                            found = true;
                                            break;
                                        }    
                                    }
                                    if (found)
                                    {
                                        if (!bmRes.isUnresolved())
                                        {
                                            _lowestCommonLevel = ((com.ralnoro.iquery.metadata.physical.Level)bmRes).getLevelUniqueName();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The stored parent text is rewritten whenever it is non-empty.
                if (_parentOfChild != null && _parentOfChild.length() > 0)
                {
                    ConstantExpression conExp = BusinessQueryOLAPUtil.convertStringIntoExpression(_parentOfChild);
                    BusinessQueryOLAPUtil.replaceHierarchyInString(conExp, newObject);
                    MDXGenerationUtil.applyDebugStatement(
                            "Definition of parent/child string is replaced from " + _parentOfChild + " to " + conExp.getValue(),
                            OLAPResourceAwareStringExpression.class);
                    _parentOfChild = conExp.getValue();
                }
            }
        }
        catch (MetadataException me)
        {
            // Failures are logged, not propagated, so fields changed before the exception keep
            // their new values.
            if (_logger.isEnabled(Level.ERROR))
            {
                _logger.error("Hierarchy name could not be aquired to fix lowest common level of this expression. " + me.getLocalizedMessage(), me);
            }
        }
    }

    /**
     * This updates the hierarchy and the lowest common level after a dimension has been replaced.
     */
    private void replacePersistedDimensionString(Object replacedObject, Object newObject)
    {
        try
        {
            // Proxy objects are not processed.
            if (!Proxy.isProxyClass(replacedObject.getClass()))
            {
                if (replacedObject instanceof Dimension)
                {
                    // If the current hierarchy's name is not among the replaced dimension's
                    // hierarchies, the first hierarchy of that dimension is used. A dimension
                    // without hierarchies leaves _hierarchy unchanged.
                    if (_hierarchy != null)
                    {
                        boolean found = false;
                        List<Hierarchy> hiers = ((Dimension)replacedObject).getHierarchies();
                        for (Hierarchy hierDim : hiers)
                        {
                            if (hierDim.getHierarchyName().equals(_hierarchy.getHierarchyName()))
                            {
                                found = true;
                                break;
                            }
                        }
                        if (!found && hiers.size() > 0)
                        {
                            //Existing hierarchy does not belong to replaced dimension.  Use first of the dimension being replaced.
                            _hierarchy = hiers.get(0);
                        }
                    }
                    
                    // The lowest common level is rewritten only when it is non-empty and the text
                    // contains OLAP member identifiers, the same condition under which it was
                    // first derived.
                    if (_lowestCommonLevel != null && !isResourceOnly())
                    {
                        if (_lowestCommonLevel.length() > 0)
                        {
                            ConstantExpression conExp = BusinessQueryOLAPUtil.convertStringIntoExpression(_lowestCommonLevel);
                            BusinessQueryOLAPUtil.replaceDimensionInString(conExp, newObject);
                            MDXGenerationUtil.applyDebugStatement(
                                    "Lowest common level replaced from " + _lowestCommonLevel + " to " + conExp.getValue(),
                                    OLAPResourceAwareStringExpression.class);
                            _lowestCommonLevel = conExp.getValue();
                        }
                    }
                }
            }
        }
        catch (MetadataException me)
        {
            if (_logger.isEnabled(Level.ERROR))
            {
                _logger.error("Dimension name could not be aquired to fix lowest common level of this expression. " + me.getLocalizedMessage(), me);
            }
        }
    }

    /**
     * This replaces the dimension and hierarchy references if they are the object being replaced.
     * 
     * @param oldObject
     *            the object being replaced
     * @param newObject
     *            the new object being put in place for the oldObject
     */
    @Override
    @SASScope
    protected void replaceDirectReferences(Object oldObject, Object newObject)
    {
        // Direct field references are swapped after the base class has replaced its own
        // references.
        super.replaceDirectReferences(oldObject, newObject);
        _dimension = (Dimension)replace(_dimension, oldObject, newObject);
        _hierarchy = (Hierarchy)replace(_hierarchy, oldObject, newObject);
    }

    /**
     * This properly fixes up an object referenced by this expression that has been replaced in this model by another
     * resource.
     * 
     * @param oldObject
     *            the old resource (how it is known in this model) that is being replaced
     * @param newObject
     *            the 'new' resource with which the old resource is being replaced
     */
    @Override
    @SASScope
    protected void replaceDirectReferencesDuringResourceReplacement(Object oldObject, Object newObject)
    {
        super.replaceDirectReferencesDuringResourceReplacement(oldObject, newObject);
        
        try
        {
            if (newObject instanceof Dimension)
            {
                // A dimension replacement acts only when it has the same name as the current
                // dimension. A name mismatch does nothing, and only a null current dimension is
                // logged.
                if (_dimension != null && _dimension instanceof Dimension)
                {
                    if (_dimension.getDimensionName().equals(((Dimension) newObject).getDimensionName()))
                    {
                        // If there exists an olapRASE in the filter dialog
                        // it will need to be replaced here.
                        checkForOLAPRASEInFilter();
                        replacePersistedDimensionString(_dimension, newObject);
                    }
                }
                else
                {
                    if (_logger.isEnabled(Level.ERROR))
                    {
                        String error =
                            IQMetadataResourceBundle.getMessageString("OLAPResourceAwareStringDimensionBadReplacementNull.fmt.txt", 
                                                                      newObject.toString());
                        _logger.error(error);
                    }
                }
            }
            else if (newObject instanceof Hierarchy)
            {
                if (_hierarchy != null && _hierarchy instanceof Hierarchy)
                {
                    if (_hierarchy.getHierarchyName().equals(((Hierarchy) newObject).getHierarchyName()))
                    {
                        // If there exists an olapRASE in the filter dialog
                        // it will need to be replaced here.
                        checkForOLAPRASEInFilter();
                        replacePersistedHierarchyString(_hierarchy, newObject);
                    }
                }
                else
                {
                    if (_logger.isEnabled(Level.ERROR))
                    {
                        String error =
                            IQMetadataResourceBundle.getMessageString("OLAPResourceAwareStringHierarchyBadReplacementNull.fmt.txt", 
                                                                      newObject.toString());
                        _logger.error(error);
                    }
                }
            }
            else if (newObject instanceof com.ralnoro.iquery.metadata.physical.Level)
            {
                // The lowest common level comes from the first level resource in the text. The
                // loop stops there even if reading its unique name failed.
                if (!((com.ralnoro.iquery.metadata.physical.Level)newObject).isUnresolved())
                {
                    // take the lowest common level from the first level resource of the expression
                    Iterator<ExpressionIdentifier> it = getExpressionIdentifiers().iterator();
                    while (it.hasNext())
                    {
                        Object obj = it.next();
                        if (obj instanceof ExpressionIdentifier)
                        {
                            ExpressionIdentifier exp = (ExpressionIdentifier)obj;
                            if (exp.isResource())
                            {
                                BusinessModelResource bmRes = exp.getBusinessModelResource();
                                if (bmRes instanceof com.ralnoro.iquery.metadata.physical.Level)
                                {
                                    try
                                    {
                                       _lowestCommonLevel =
                                           ((com.ralnoro.iquery.metadata.physical.Level)bmRes).getLevelUniqueName();
                                       
                                       MDXGenerationUtil.applyDebugStatement("Getting new lowest common level. " +
                                                                             _lowestCommonLevel,
                                                                             getClass());
                                    }
                                    catch (MetadataException me)
                                    {
                                        if (_logger.isEnabled(Level.ERROR))
                                        {
                                            _logger.error(me.getLocalizedMessage());
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                else
                {
                    MDXGenerationUtil.applyDebugStatement("New qualified Level is not resolved. " +
                                                          ((com.ralnoro.iquery.metadata.physical.Level)newObject).toString(),
                                                          getClass());
                }
            }
        }
        catch (MetadataException me)
        {
            if (_logger.isEnabled(Level.ERROR))
            {
                _logger.error(me.getLocalizedMessage(), me);
            }
        }
    }

    private void checkForOLAPRASEInFilter()
    {
        BusinessModel businessModel = getBusinessModel();
        
        if (businessModel != null)
        {
            // All filter items in the model are scanned. Any BaseFilterExpression whose compared
            // DataItem has an expression equal to this one is flagged for look-back replacement.
            Iterator<FilterItem> it = businessModel.getObjects(BusinessModel.SEARCH_THRU_ALL, FilterItem.class).iterator();
            
            while (it.hasNext())
            {
                FilterItem filterItem = it.next();
                ExpressionInterface filterExpression = filterItem.getExpression();
    
                if (filterExpression instanceof BaseFilterExpression)
                {
                    BaseFilterExpression filter = (BaseFilterExpression)filterExpression;
                    ExpressionInterface compareItem = filter.getWhatToCompare();
                    if (compareItem instanceof DataItem)
                    {
                        DataItem dataItemCompare = (DataItem)compareItem;
                        ExpressionInterface typeOfDataItem = dataItemCompare.getExpression();
                        if (typeOfDataItem instanceof OLAPResourceAwareStringExpression)
                        {
                            OLAPResourceAwareStringExpression olapRASE = (OLAPResourceAwareStringExpression)typeOfDataItem;
                            if (olapRASE.equals(this))
                            {
                                // We need to replace the referenced item in this instance
                                filter.setToLookBackReplace(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This replaces the old resource with the new resource, first through the base class and then recursively through
     * {@link #replaceResource(BusinessModelResource, BusinessModelResource, BusinessModel, boolean)}.
     * 
     * @param oldResource
     *            the resource to be replaced
     * @param newResource
     *            the new resource to replace the old resource
     * @param model
     *            the business model from which the new resource may be found
     * 
     * @throws MetadataException
     *             if a problem occurs during the replacement
     */
    @Override
    @SASScope
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource,
        BusinessModel model) throws MetadataException
    {
        super.replaceResource(oldResource, newResource, model);
        // The four-argument overload also calls the base four-argument method before updating the
        // dimension and hierarchy fields.
        replaceResource(oldResource, newResource, model, true);
    }

    /**
     * This replaces the old resource with the new resource, including the dimension and hierarchy of this expression,
     * and moves the listening to the replaced dimension and hierarchy.
     * 
     * @param oldResource
     *            the resource to be replaced
     * @param newResource
     *            the new resource to replace the old resource
     * @param model
     *            the business model from which the new resource may be found
     * @param recursive
     *            indicates whether it is desired for all descendants, if the resource supports descendants, of the
     *            'owning' source object to also be replaced
     * 
     * @throws MetadataException
     *             if a problem occurs during the replacement, or if the dimension is <code>null</code> afterwards
     */
    @Override
    @SASScope
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource,
        BusinessModel model, boolean recursive) throws MetadataException
    {
        super.replaceResource(oldResource, newResource, model, recursive);

        Dimension oldDimension = _dimension;
        _dimension = (Dimension)Utils.replaceResource(_dimension, oldResource, newResource, model, recursive);

        // Listening is moved only when replacement produced a different object, judged by identity
        // rather than equals.
        if (oldDimension != _dimension)
        {
            moveListeningTo(oldDimension, _dimension);
        }

        Hierarchy oldHierarchy = _hierarchy;
        _hierarchy = (Hierarchy)Utils.replaceResource(_hierarchy, oldResource, newResource, model, recursive);

        if (oldHierarchy != _hierarchy)
        {
            moveListeningTo(oldHierarchy, _hierarchy);
        }
        
        // A null dimension after replacement is reported by throwing. _dimension and _hierarchy
        // have already been reassigned by then.
        if (_dimension == null)
        {
            MetadataException ee =
                new MetadataException(IQMetadataResourceBundle.getMessageFormatter("OLAPResourceAwareStringDimensionIsNull.txt"));
            throw ee; 
        }
    }

    /**
     * When writing the model the hierarchy and dimension are written using writeRelatedObject.
     * 
     * @param thisElement
     *            the element that is to be configured
     * @param writingContext
     *            the current writing context to use when generating the XML
     * 
     * @throws MetadataException
     *             if a problem occurs when this object or an owned descendant object is being written out
     * @see #writeRelatedObject(ModelItem, org.w3c.dom.Element, WritingContext, java.lang.String)
     */
    @Override
    @SASScope
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
    {
        super.writeDefinition(thisElement, writingContext);
        
        // isMeasureOLAPRASE is written only when true, and consumeAttributes reads it back with a
        // default of false.
        if (_isMeasure)
        {
            IQModelImplUtilities.setBooleanAttr(thisElement, "isMeasureOLAPRASE", _isMeasure);
        }
        
        // Denote the lowest common level of the expression's members
        IQModelImplUtilities.setAttr(thisElement, "memberLevelRoot", _lowestCommonLevel);

        // hasMultiMembers is written only when false, and consumeAttributes reads it back with a
        // default of true.
        if (!_hasMultipleMembers)
        {
            IQModelImplUtilities.setBooleanAttr(thisElement, "hasMultiMembers", _hasMultipleMembers);
        }
        
        // The element names "Dimension" and "Hierarchy" must match those read in
        // consumeRelatedObjects.
        writeRelatedObject(_dimension, thisElement, writingContext, "Dimension"); //$NON-NLS-1$
        writeRelatedObject(_hierarchy, thisElement, writingContext, "Hierarchy"); //$NON-NLS-1$
    }

    /**
     * Consume attributes that are relevant to this object.
     * 
     * @param attrsProvider
     *            the provider from which the attributes may be consumed
     * 
     * @throws SAXException
     *             should never be thrown
     */
    @Override
    @SASScope
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
    {
        super.consumeAttributes(attrsProvider);
        // _expressionText is not among the persisted attributes, so it stays null after loading
        // and the empty-expression checks do not apply to a loaded expression.
        _isMeasure = attrsProvider.consumeBooleanAttr("isMeasureOLAPRASE", false);
        _lowestCommonLevel = attrsProvider.consumeAttr("memberLevelRoot");
        _hasMultipleMembers = attrsProvider.consumeBooleanAttr("hasMultiMembers", true);
    }

    /**
     * Consumes the related objects relevant to this object, Objects are consumed from holder of lists of related
     * objects as found in a RelatedObjectReferenceElement. Related objects will be consulted for dimension and
     * hierarchy.
     * 
     * @param riHolder
     *            the related objects holder from which items may be consumed
     * @exception SAXException
     *                if error
     */
    @Override
    @SASScope
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
    {
        super.consumeRelatedObjects(riHolder);

        // The dimension and hierarchy come back as related objects under the names used by
        // writeDefinition.
        _dimension = (Dimension)riHolder.consumeObject("Dimension"); //$NON-NLS-1$
        _hierarchy = (Hierarchy)riHolder.consumeObject("Hierarchy"); //$NON-NLS-1$
    }

} // end of class OLAPResourceAwareStringExpression
