/*
 * Builds MDX pre-filter definitions for an OLAP cube from the DDL filters held by an OLAPValues
 * object, then runs them as FILTERED_TOTAL ADD commands on an MDX session and later as REMOVE
 * commands. generateFullFilterMDX walks the DDL filter list and turns each filter into a member,
 * time or time-range MDX set through generateFilterExpression. That set may be wrapped for
 * negation, AddParents, an ALL total label or time descendants. Each set becomes a quoted
 * definition stored in the member list, a matching remove entry and a display add clause.
 * setOLAPValues must be called before generation, and applyFilter sets the data selection model
 * itself before generating.
 */
package com.ralnoro.iquery.strategies.sas.oma.olapv2;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionUtil;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.olap.BusinessGroupMemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberTuple;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPItemType;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.MemberFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeNParallelPeriodsFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeNPeriodsFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeRangeFilter;
import com.ralnoro.iquery.util.IOMServerUtils;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;
import com.ralnoro.util.ChainedException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds per-generation state (add clause, definition list, remove list, prompted items, filtered
 * flag, last root) that generateFullFilterMDX resets and rebuilds. applyFilter and removeFilter
 * then consume that state against a session, so one instance tracks one set of applied filters at
 * a time.
 */
public class PreFilterDLLGeneration {

    /**
     * Leading keyword of every command sent to the session; generateFilterMDX puts " ADD " after
     * it and removeFilter puts " REMOVE " after it.
     */
    private static final String PREFILTER_PREFIX = " FILTERED_TOTAL ";

    /**
     * Human-readable text of every ADD command generated in the last run, one per line; returned
     * by getPreFilterClause and emptied by removeFilter.
     */
    private StringBuilder  _filterAddClause = new StringBuilder();

    /**
     * One entry per applied filter of the form newline, cube name, prefilter label, then the set
     * in single quotes; applyFilter prefixes each with the ADD keyword and getFilterMDXText
     * extracts the quoted part.
     */
    private List <String> _filterDDLMemberList = new ArrayList<>();
    /**
     * Cube name plus prefilter label for each added filter, in the same order as the definition
     * list, used to build the REMOVE commands.
     */
    private List _filterRemoveList  = new ArrayList <>();

    /** The data selection object. */
    private DataSelection _model;
    /** The OLAPValues object. */
    private OLAPValues _olapValues;
    /** Prompted data items with prompt on them */
    private List _promptedDataItems = new ArrayList<>();
    /** does the model have any pre-filters? */
    private boolean _isFiltered=false;
    /**
     * Member-level root of the last filter whose expression was generated without error; only used
     * as the argument of the comment line in getFilterMDXText.
     */
    private String _root = null;
    /** The logger for this class. */
    private static final Logger _logger = LogManager.getLogger(PreFilterDLLGeneration.class);
    
    /** The log4j error level */
    private static final Level ERROR_LEVEL = Level.ERROR;
 
    
    /** Default constructor **/
    public PreFilterDLLGeneration() {
    }
    
    /**
     * Sets the model.
     * 
     * @param model  the model
     */
    public void setModel(DataSelection model){
        // applyFilter replaces this value with its own argument, so this setter matters only for
        // callers that generate or read text without calling applyFilter.
        this._model = model;
    }

    /**
     * Accepts only a DataSelection; anything else is logged and rejected with a
     * GenerationException. Generation runs before the session is checked, so the text getters
     * reflect the new filters even when a null session makes this method throw.
     */
    public void applyFilter (com.ralnoro.iom.SASMDX.ISession iSession,BusinessModel dataSelection) throws GenerationException {

        if (dataSelection instanceof DataSelection) {
            this._model = (DataSelection)dataSelection;

            List<String> commands;
            // The cube name is padded with a space on each side and bracketed, so it can be joined
            // directly in front of the prefilter label in each definition.
            String cubeName = " [" + OLAPConnectionInfoUtil.getCubeName(_model)+ "] ";
            generateFullFilterMDX(cubeName);
            // When no filter got as far as being marked filtered, nothing is sent to the session
            // and a null session is accepted.
            if (isFiltered()) {
                if (iSession == null) 
                {
                    MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("OLAPConnectionInfoUtilBadISession.txt");
                    throw new GenerationException(mft);
                }
         
                commands = new ArrayList<>();
                // Commands are built in definition order, one ADD per stored definition.
                for (String text: _filterDDLMemberList)
                {
                    commands.add( generateFilterMDX(text));
                }
                applyFilterToISession(iSession,commands );
            }

        } else {
            // Logs the rejected object itself before throwing the localized bad-model message.
            _logger.error(dataSelection);
            MessageFormatter mft = IQDataServicesResourceBundle
                    .getMessageFormatter("PreFilterDLLBadModel.txt");
            throw new GenerationException(mft);
        }
    }

    /**
     * Produces a display text: a localized comment line built with the last filter root, then the
     * quoted set of each definition. For a definition ending in "Label '{ x} '", the two substring
     * calls keep "{ x} ", the text between the first and the next single quote.
     */
    public String getFilterMDXText() {

        StringBuilder stringBuilder = new StringBuilder();
        //Fetch and add the comment
        stringBuilder.append(IQDataServicesResourceBundle
                .getMessageFormatter("PreFilterDLLCommentRoot.fmt.txt",_root))
                .append(MDXGenerationUtil.NEWLINE);


        List<String> texts = new ArrayList<>();
        for (String text: _filterDDLMemberList )
        {
            String textParse = text.substring(text.indexOf("'")+1);
            textParse = textParse.substring(0, textParse.indexOf("'"));
            texts.add (  MDXGenerationUtil.NEWLINE + textParse );
        }
        // Appending the list uses List.toString, so the sets appear inside square brackets,
        // separated by a comma and a space, each starting with its own newline.
        stringBuilder.append(texts).append(MDXGenerationUtil.NEWLINE);


        return stringBuilder.toString();
    }

    private String generateFilterMDX(String text) {
        // For a definition D the result is " FILTERED_TOTAL  ADD D", with two spaces because the
        // prefix already ends in one.
        return  PREFILTER_PREFIX + " ADD " + text;
    }

    private void applyFilterToISession(
            com.ralnoro.iom.SASMDX.ISession iSession, 
            List<String> commands
            ) throws GenerationException {


        // Commands are sent one at a time in list order; the first failure ends the loop, so
        // earlier ADDs stay applied on the session.
        for ( String builderString: commands) {

            // Locking the session object for each command keeps the command execution itself
            // serialized with other code that synchronizes on the same session.
            synchronized (iSession) {
                try {

                    iSession.MDXCommand(builderString,
                            com.ralnoro.iom.SASMDX.CommandFlag.CommandFlagExecute);

                    MDXGenerationUtil.applyDebugStatement(
                            "Added parent filter:" + builderString, this
                            .getClass());

                } catch (com.ralnoro.iom.SASIOMDefs.GenericError e) {
                    // A failed ADD is logged and reported to the caller. The remaining commands
                    // are not run.
                    if (_logger.isEnabled(ERROR_LEVEL))
                        _logger.error(builderString+e.getLocalizedMessage(), e);
                    
                    // The session is passed to IOMServerUtils before the exception is built; the
                    // thrown message holds the trimmed command and the underlying target
                    // exception.
                    IOMServerUtils.GetISession_1_1(iSession);
                    throw new GenerationException(new ArrayMessageFormatter(builderString.trim(),
                            ChainedException.getTargetException(e)), e);
                }
            }
        }
    }

    /**
     * Turns prompt-supplied member names into a comma-separated list of MDX member strings. It
     * queries the cube for the names, reads the matching tuples, records the compared data item's
     * label as prompted, and stores the ancestor found by OLAPServerUtilities as that item's
     * prompt member-level root. Missing data set, no tuples, or no compared object each raise a
     * GenerationException; metadata and OLAP errors are wrapped in one.
     */
    private String buildWrappedPromptMember(List memberNames, MemberFilterExpression expression) throws GenerationException {

        List<String> memberTrimStrings = new ArrayList<>();
        OLAPDataSet olapDataSet = null;
        StringBuilder MDXExpression = new StringBuilder(); 
        try {
            // buildResultSet fills memberTrimStrings as a side effect; that list is then handed to
            // getFilterTupleList to match tuples against the names.
            olapDataSet = MDXGenerationUtil.buildResultSet(memberNames, _model.getBusinessModel(),
                    memberTrimStrings,expression.getMemberLocale());

            if (olapDataSet == null) {
                if (_logger.isEnabled(ERROR_LEVEL)) {
                    _logger.error(expression.toString());
                }
                MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("MDXGenerationUtilNoOLAPDataSet.txt");
                throw new GenerationException(mft);
            }

            OLAPServerUtilities olapServerUtil = OLAPServerUtilities.getInstance();
            // The getFilterTupleAncestor and isFilterMemberNamesOrphaned values read below come
            // from the same utility instance after this call.
            Iterator<MemberTuple> iterator = olapServerUtil.getFilterTupleList(olapDataSet, memberTrimStrings,
                    true).iterator();
            if (!iterator.hasNext()) {
                //iterator is empty so no tuples were got
                _logger.error(olapDataSet.getQueryStatement());
                MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("MemberFilterNoTuplesPrompts.txt");
                throw new GenerationException(mft);
            }

            Object whatToCompare = expression.getWhatToCompare(); // should be data item if we are in prompt case
            if (whatToCompare == null) { // should never be null, but just in case.

                if (_logger.isEnabled(ERROR_LEVEL)) {
                    _logger.error(olapDataSet.getQueryStatement());
                }
                MessageFormatter mft = IQDataServicesResourceBundle
                        .getMessageFormatter("MemberFilterNoWhatToCompare.txt");
                throw new GenerationException(mft);
            }
            // Only a data item gets recorded as prompted; any other compared object still produces
            // the member list but leaves the prompt list and prompt roots unchanged.
            if (whatToCompare instanceof DataItem) {

                String dataItemLabel = ((DataItem) whatToCompare).getLabel();
                _promptedDataItems.add(dataItemLabel); // add to prompted items
                // list
                _olapValues.setPromptMemberLevelRoot(dataItemLabel, 
                        olapServerUtil.getFilterTupleAncestor());
            }

            // Each tuple contributes its display string, and a comma is added only when another
            // tuple follows, so three tuples A, B, C give "A,B,C".
            while (iterator.hasNext()) {
                Object objectMember = iterator.next();
                MemberTuple element = (MemberTuple) objectMember;
                String valueString = element.getName();

                MDXGenerationUtil.applyDebugStatement("Prompted tuple name: " + valueString, this.getClass());

                //orphaned member names get their missing hierarchy part fixed before the tuple is added
                if (olapServerUtil.isFilterMemberNamesOrphaned() && expression.isOrphanMembersInFilterFixed()) {
                    // When both conditions hold, the repaired member text is appended directly
                    // before the tuple's own value string, with no separator between them.
                    MDXExpression.append(MDXGenerationUtil.fixOrphanFilterMember(element ));
                }

                //fetch the suitable string to be displayed in MDX query, add attributes if necessary...
                String valString = MDXGenerationUtil.applyFilterAttributes(valueString, element);
                MDXGenerationUtil.applyDebugStatement("Actual value entered" + valString, this.getClass());
                MDXExpression.append(valString);
                if (iterator.hasNext())
                    MDXExpression.append(","); // still have more elements in list
                // so separate this one from
                // next one
            }
            // Returning from inside the try still runs the finally block, so the data set is
            // closed on success as well as on each error path.
            return MDXExpression.toString();
            
        } catch (MetadataException ge) {
            if (_logger.isEnabled(ERROR_LEVEL)) {
                _logger.error(MDXExpression
                        , ge);
            }
            throw new GenerationException(ge);
        } catch (OLAPException ge) {
            if (_logger.isEnabled(ERROR_LEVEL)) {
                _logger.error(MDXExpression
                        , ge);
            }
            throw new GenerationException(ge);
        } finally {
            // A failure while closing is only written at debug level and does not replace the
            // result or the exception already in flight.
            try {
                if (olapDataSet != null) {
                    olapDataSet.close();
                }
            } catch (OLAPException e) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Error while closing the OlapDataSet, just continue: "+e.getLocalizedMessage());
                }
            }
        }
    }


    /*
     * For member (non business group), time and time range filters the
     * expression is wrapped in AddParents when needed, and the ALL total
     * label is prepended to it.
     *
     * If the ALL total label is null or empty then no ALL is added.
     */
    private String generateAllForTotals (ExpressionInterface filterExpression,  String coreExpression) {

        // Other filter kinds return the core expression unchanged. For a qualifying filter the set
        // may first become "{AddParents({ core}, POST)}", and a non-empty label L gives "L, " in
        // front of that. With no label the output is the possibly wrapped core alone.
        String returnValue = coreExpression;
        StringBuilder wrapperWithTotal = new StringBuilder();
        if (
                (filterExpression instanceof MemberFilterExpression && !(filterExpression instanceof BusinessGroupMemberFilterExpression) )
                || filterExpression instanceof TimeFilterExpression   
                || filterExpression instanceof TimeRangeFilterExpression                                  
                ) {

            // AddParents is used only when the compared hierarchy is not outermost on its axis,
            // totals are shown, and the filtered level lies below the second level; see
            // getAllOnGrandChildMembers.
            boolean shouldAddParentsToFilter = getAllOnGrandChildMembers((filterExpression));
            if (shouldAddParentsToFilter) {
                StringBuilder wrapperAddParents = new StringBuilder();
                wrapperAddParents.append(MDXGenerationUtil.NEWLINE)
                .append("{")  
                .append("AddParents({")
                .append(MDXGenerationUtil.NEWLINE)
                .append(coreExpression)
                .append("}, POST)")
                .append("}");

                coreExpression = wrapperAddParents.toString();
            }

            // Null and empty labels are handled the same way below: no label and no separating
            // comma are added.
            String allTotalLabel = _olapValues.getAllTotalLabelForDDL(filterExpression);

            if (allTotalLabel == null) {
                wrapperWithTotal.append(coreExpression);
            } else {
                if (allTotalLabel.length() == 0) {
                    wrapperWithTotal.append(coreExpression);
                } else {                    
                    wrapperWithTotal.append(allTotalLabel)
                    .append(", ")
                    .append(coreExpression);

                }
            }
            returnValue =  wrapperWithTotal.toString();
            Object[] msgArgs2 = {
                    //Show that total is applied and therefore, ALL is added to string: >>
                    "Total is applied and therefore, ALL is added to string: " 
                    ,wrapperWithTotal.toString()};

            ArrayMessageFormatter msF = new ArrayMessageFormatter(
                    ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs2);

            MDXGenerationUtil.applyDebugStatement(msF.toString(), this.getClass());

        }
        return returnValue;

    }

    /**
     * Generate the parent filter expression.
     * @param filterExpression going to be applied
     * @param coreExpression core affected MDX expression
     * @return MDX filter expression to be applied
     * @throws GenerationException when the filter type is not supported or the expression cannot be generated
     */
    private String generateFilterExpression(ExpressionInterface filterExpression , 
            String coreExpression) throws GenerationException {
        // Builds the MDX set for one DDL filter and returns it after repairQuotes. Member filters
        // start from coreExpression, the members definition of the filtered data item. Time and
        // time-range filters are built by their step classes from the expression and model.
        // Unsupported filter types throw.
        String logInfo = filterExpression.toString();
        String returnValue  = coreExpression;
        boolean isNegated = false;
        DataItem whatToCompare = null;
        String root= null;

        // The first block only reads negation, compared data item and member-level root for the
        // three kinds that carry them; the dispatch further down decides which generator builds
        // the result.
        if ( 
                (
                  (filterExpression instanceof MemberFilterExpression && !(filterExpression instanceof BusinessGroupMemberFilterExpression) )
                 
                  || filterExpression instanceof TimeFilterExpression
                   
                  || filterExpression instanceof TimeRangeFilterExpression
                   
                ) 
            )
        {

            MDXGenerationUtil.applyDebugStatement(logInfo, this.getClass());

            // Business-group member filters are excluded here and in the dispatch below, so they
            // reach the unsupported-type branch.
            if (filterExpression instanceof MemberFilterExpression && !(filterExpression instanceof BusinessGroupMemberFilterExpression)) {
                MemberFilterExpression mfe = (MemberFilterExpression)filterExpression;
                root = mfe.getMemberLevelRoot();

                isNegated = mfe.isNegated();
                Object whatToCompareObject = mfe.getWhatToCompare();

                if ( whatToCompareObject instanceof DataItem) {
                    whatToCompare = (DataItem)whatToCompareObject;

                }

            } else if (filterExpression instanceof TimeFilterExpression) {
                TimeFilterExpression tme = (TimeFilterExpression)filterExpression;
                isNegated = tme.isNegated();
                root = tme.getMemberLevelRoot();
                Object whatToCompareObject = tme.getWhatToCompare();

                if ( whatToCompareObject instanceof DataItem) {
                    whatToCompare = (DataItem)whatToCompareObject;

                }
            } else if (filterExpression instanceof TimeRangeFilterExpression) {
                TimeRangeFilterExpression tre = (TimeRangeFilterExpression) filterExpression;
                isNegated = tre.isNegated();
                root = tre.getMemberLevelRoot();
                Object whatToCompareObject = tre.getWhatToCompare();

                if ( whatToCompareObject instanceof DataItem) {
                    whatToCompare = (DataItem)whatToCompareObject;

                }
            }

            // Negation with a compared data item rewrites coreExpression into a set built from the
            // descendants of the hierarchy's default member combined with the original set. Only
            // the member-filter branch below reads coreExpression; the time branches take negation
            // through applyTimeDescendants instead.
            if (isNegated && whatToCompare != null) {
                //use the dimension name to generate a default parent "UNIVERSE".
                String dimName = (String) _olapValues.getOLAPValue(whatToCompare, OLAPItemType.HIERNAME);


                // The initial capacity only pre-sizes the buffer; the text can grow past it.
                StringBuilder str = new StringBuilder(900);
                str.append("EXCEPT(")
                .append("{")
                .append("UNION")
                .append("( ")                       
                .append(" {DESCENDANTS ")
                .append("( ")
                .append(" ")
                .append(dimName)
                .append(".DEFAULTMEMBER)")
                .append("}, {")
                .append(MDXGenerationUtil.NEWLINE)
                .append(coreExpression)
                .append("}")
                .append(" )")
                .append("   }") 
                .append(MDXGenerationUtil.NEWLINE);
                coreExpression = str.toString();

            }
        }
        /* final expression used in query generation. */
        String filterExpressionString = "";  


        //Can be null member filter or MemberFilterExpression with expression dialog.
        if (filterExpression instanceof MemberFilterExpression && !(filterExpression instanceof BusinessGroupMemberFilterExpression)) {

            //Prompted information
            if (((MemberFilterExpression) filterExpression).
                    getResources(
                            Prompt.class, 
                            BusinessModel.SEARCH_THRU_ALL).size() > 0) { 

                // MemberFilter fills this list with prompt member names; when it stays empty, the
                // expression MemberFilter returns is used as it is.
                List promptList2  = new ArrayList <>();

                String memberFilterString = 
                        MemberFilter.getMDXExpression(_model, coreExpression, (MemberFilterExpression)filterExpression ,promptList2)                       ;

                // Filled names are resolved against the cube, so the final set lists the actual
                // tuples rather than the prompt placeholders.
                if (promptList2.size()>0) {
                    filterExpressionString = buildWrappedPromptMember(promptList2, (MemberFilterExpression)filterExpression);
                } else {
                    filterExpressionString = memberFilterString;
                }
            } else {
                // Without prompt resources the member filter is generated directly from the core
                // expression.
                filterExpressionString   = MemberFilter.getMDXExpression( _model, coreExpression, (MemberFilterExpression)filterExpression);
            }


            // A null or empty result from the totals step keeps the member expression unchanged.
            String temp = generateAllForTotals(filterExpression, filterExpressionString);
            if ( temp != null && temp.length() > 0) {
                filterExpressionString =temp;
            }

            returnValue = filterExpressionString;
        }
        else if (filterExpression instanceof TimeFilterFirstLastPeriodsExpression) {
            // Each time branch builds its base set through its own step class and then may add
            // descendants of the member-level root.
            MDXGenerationUtil.applyDebugStatement(logInfo, this.getClass());
            returnValue = applyTimeDescendants(TimeFirstLastPeriodsFilter.
                    getMDXExpression((TimeFilterFirstLastPeriodsExpression)filterExpression, _model),isNegated,whatToCompare,root );
        }
        else if (filterExpression instanceof TimeFilterNParallelPeriodsExpression) {
            MDXGenerationUtil.applyDebugStatement(logInfo, this.getClass());
            returnValue = applyTimeDescendants(TimeNParallelPeriodsFilter.getMDXExpression((TimeFilterNParallelPeriodsExpression)filterExpression, _model),isNegated,whatToCompare,root );
        }

        else if (filterExpression instanceof TimeFilterNPeriodsExpression) {
            MDXGenerationUtil.applyDebugStatement(logInfo, this.getClass());
            returnValue = applyTimeDescendants(TimeNPeriodsFilter.getMDXExpression((TimeFilterNPeriodsExpression)filterExpression, _model),isNegated,whatToCompare,root );
        }
        else if (filterExpression instanceof TimeRangeFilterExpression) {
            MDXGenerationUtil.applyDebugStatement(logInfo, this.getClass());
            returnValue = applyTimeDescendants(TimeRangeFilter.getMDXExpression((TimeRangeFilterExpression)filterExpression, _model),isNegated,whatToCompare,root );
        }
        else {

            // The localized unsupported-filter text is formatted one per line and thrown; the
            // filter itself is logged at error level first.
            Object[] msgArgs2 = {
                    
                    //Filter type is not currently supported.
                   IQDataServicesResourceBundle.getStringResource(
                      "PreFilterDLLGenerationBadFilter.txt"
                    )
            };

            if (_logger.isEnabled(ERROR_LEVEL)) {
                _logger.error(filterExpression.toString());
            }
            ArrayMessageFormatter msF = new ArrayMessageFormatter(
                    ArrayMessageFormatter.LISTSTYLE_ONEPERLINE, msgArgs2);

            GenerationException ee = new GenerationException(msF);
            throw ee;
        }

        // Quote repair runs on every supported result, and the root is stored only after it, so a
        // filter that throws leaves the previous root in place.
        returnValue = MDXGenerationUtil.repairQuotes(returnValue);
        _root = root;
        return returnValue;
    }

    /**
     * Returns the base time set unchanged unless a root and a compared data item are both present
     * and the filter is not negated. In that case the set is combined with the descendants of the
     * current member of the compared item's hierarchy, taken after the root level.
     */
    private String applyTimeDescendants(
            String MDXExpression
            ,boolean isNegate
            ,DataItem whatToCompare
            ,String root) {

        String returnValue = MDXExpression;


        if (root != null && whatToCompare != null) {

            //negated filters are left unchanged
            if (!isNegate)
            {
                StringBuilder wrapperDescendent = new StringBuilder();
                String dimName = (String) _olapValues.getOLAPValue(whatToCompare, OLAPItemType.UNIQUENAME);
                // Removes the last dot-separated part of the unique name; for "[Time].[YQM]" this
                // keeps "[Time]", which then gets ".currentMember" appended.
                String dimName2 = dimName.substring(0, dimName.lastIndexOf("."));
                wrapperDescendent.append(MDXGenerationUtil.NEWLINE)
                .append("UNION(")
                .append("{")
                .append(MDXExpression)
                .append("},")
                .append("{Descendants(")
                .append(dimName2)
                .append(".currentMember,")
                .append(root)
                .append(",AFTER)")
                .append("}")
                .append(")");
                returnValue = wrapperDescendent.toString();
            }
        }
        return returnValue;
    }
    /**
     * Returns the field itself, so later generation runs clear and refill the list the caller
     * holds.
     */
    public List getPromptList () {
        return _promptedDataItems; 
    }

    /**
     * Rebuilds all generated state from the DDL filter list of the OLAPValues object, which must
     * already be set. Filters are handled in list order; a later filter on a data item that
     * already produced a definition is skipped. Any InvalidIDException or generation failure stops
     * the run with the state partly rebuilt.
     */
    public void generateFullFilterMDX(String cubeName) throws GenerationException {
        FilterItem filter;
        DataItem filterDataItem;


        // The iterator is taken before the resets but only advanced after them, so the reset
        // happens for empty and non-empty lists alike.
        Iterator iterator = _olapValues.getFilterListForDDL().iterator();
        _filterDDLMemberList.clear();
        _filterRemoveList.clear();
        _filterAddClause.delete(0, _filterAddClause.length());

        _promptedDataItems.clear();

        _isFiltered = false;

        // With no DDL filters this returns after the lists, add clause, prompted items and
        // _isFiltered have been reset.
        if (!iterator.hasNext()) {
            return;
        }
        // Data items that already produced a definition; the contains check relies on the equals
        // method of the data items.
        List dataItemFilter = new ArrayList();

        String preFilterLabel;

        while (iterator.hasNext()) {
            filter = (FilterItem) iterator.next();

            // filter may not be on the model anymore, so check for invalid ID
            // exception
            try {
                // An ID that no longer resolves to a data item stops generation; it is logged and
                // rethrown wrapped.
                filterDataItem = _olapValues
                        .getDataItemForDDLFilter(filter.getID());
            } catch (InvalidIDException e) {
                _logger.error(e);
                throw new GenerationException(e);
            }

            if (!dataItemFilter.contains(filterDataItem)) {
                // The flag is set before the label check, so a filter whose label is empty still
                // makes isFiltered true even though no ADD command is produced for it.
                _isFiltered = true;

                preFilterLabel = _olapValues.getOLAPValue(filterDataItem,
                        OLAPItemType.PREFILTERLABEL).toString();

                // A filter without a prefilter label is skipped, and the later filters are still
                // handled.
                if (preFilterLabel == null) {
                    continue;
                }
                if (preFilterLabel.length() == 0) {
                    continue;
                }

                // The core expression passed in is the members definition of the filtered data
                // item, built from the data item, the OLAP values and the model.
                String valueOf = generateFilterExpression(
                        filter.getExpression(), MDXGenerationUtil
                        .buildMembersDefinition(filterDataItem,
                                _olapValues, _model));

                StringBuilder filterClause = 
                        new StringBuilder();
                // For cube " [C] ", label L and set S this gives newline, " [C] L '{ S} '", the
                // form getFilterMDXText later parses by its single quotes.
                filterClause.append(MDXGenerationUtil.NEWLINE)
                .append(cubeName)
                .append(preFilterLabel)
                .append(" '")
                .append("{ ")
                .append(valueOf)
                .append("} ")
                .append("'");

                String text = filterClause.toString() ;
                _filterDDLMemberList.add(text);                    

                // The add clause repeats each ADD command indented by five spaces between
                // newlines, for display only.
                _filterAddClause.append(MDXGenerationUtil.NEWLINE)
                .append("     ")
                .append( generateFilterMDX(text))
                .append(MDXGenerationUtil.NEWLINE);



                StringBuilder filterRemoveClause = 
                        new StringBuilder();

                // The remove entry holds cube and label only; removeFilter puts the REMOVE keyword
                // in front of it.
                filterRemoveClause.append(cubeName)
                .append(preFilterLabel)
                .append(MDXGenerationUtil.NEWLINE);
                _filterRemoveList.add(filterRemoveClause.toString()) ;
                // Only data items that produced a definition are recorded, so a data item skipped
                // for an empty label is examined again if a later filter names it.
                dataItemFilter.add(filterDataItem);
            }
        }
    }


    /**
     * Gets the olap values.
     * 
     * @return the olap values
     */
    public OLAPValues getOLAPValues(){
        return _olapValues;
    }

    /**
     * Holds text only from the latest generation run, and is empty after removeFilter.
     */
    public String getPreFilterClause(){
        return _filterAddClause.toString() ;
    }
    /**
     * Removes the filter.
     * @param iSession the session the remove commands are run on
     * 
     * @throws GenerationException the generation exception
     */
    public void removeFilter (com.ralnoro.iom.SASMDX.ISession iSession) throws GenerationException {

        // The display clause is cleared before any REMOVE is tried, so it stays empty even when a
        // REMOVE fails.
        _filterAddClause.delete(0, _filterAddClause.length());
        if (_filterRemoveList ==null ){
            MDXGenerationUtil.applyDebugStatement(
                    "The parent filter remove list was empty. "
                    , this.getClass());
            return;
        }
        Iterator iterator2 = _filterRemoveList.iterator();

        while (iterator2.hasNext()) {
            // Commands run in the order the filters were added; an entry " [C] L" plus newline
            // gives " FILTERED_TOTAL  REMOVE  [C] L" plus newline.
            String builderString = PREFILTER_PREFIX +" REMOVE " + iterator2.next().toString();
            // As with adding, the first failed REMOVE throws. The remove and member lists are not
            // cleared, because the exception skips the lines after the loop.
            try {
                synchronized (iSession) {
                    iSession.MDXCommand(builderString,
                            com.ralnoro.iom.SASMDX.CommandFlag.CommandFlagExecute);
                }

                MDXGenerationUtil.applyDebugStatement(
                        "Filter removed: "+builderString, this
                        .getClass());

            } catch (com.ralnoro.iom.SASIOMDefs.GenericError ge) {
               
                String trimmed = builderString.trim();
         
                Throwable targetException = ChainedException.getTargetException(ge);
                   
                ArrayMessageFormatter msf;
                
                // When the error wraps another exception both are logged; either way the message
                // is built from the trimmed command and the target exception.
                if (ge!= targetException) { //the error wraps another exception
                    ConnectionUtil.LoggerErrorWithObjects(_logger, trimmed, targetException, ge,iSession);
                    msf = new ArrayMessageFormatter (trimmed , targetException);
                } else {
                    ConnectionUtil.LoggerErrorWithObjects(_logger, trimmed, ge,iSession);
                    msf = new ArrayMessageFormatter (trimmed , targetException);
                }
        
                throw new GenerationException(msf, ge);
            }
        }
        // Both lists are cleared only after every REMOVE succeeded, so a later call can try the
        // same removals again.
        _filterRemoveList.clear();
        if (_filterDDLMemberList != null)
            _filterDDLMemberList.clear();
    }

    /**
     * Checks whether the parents of the filtered members should be added to the filter.
     * This is the case when a member filter compares a data item that is a hierarchy, the data item
     * is not the first result item of its role, the role has subtotals or all totals, and the
     * filter's member level lies deeper than the second level of the hierarchy.
     * @param filterExpression the filter expression to check
     * @return true if the filter should be wrapped in AddParents
     */
    private boolean getAllOnGrandChildMembers(
            ExpressionInterface filterExpression) {

        // Decides whether a filter needs AddParents: true only for a member filter whose compared
        // data item is a result item that is not first within its role. The role must have
        // subtotals or all totals, the item's expression must be a Hierarchy, and the filter's
        // level must come after the second level. Any lookup error gives false.
        boolean dataItemOnTheInside = false;
        //Edge case for-->
        // Use result type for DataItem for this special case
        // if the result type is COLUMN or ROW then whatever priority has > 1 is on the inside
        // if the results type is background or hidden then it is not on the inside 
        Role role = Role.ROW;//default

        boolean shouldAddParentsToFilter = false;

        if (filterExpression instanceof MemberFilterExpression 
                && !(filterExpression instanceof BusinessGroupMemberFilterExpression)) {

            MemberFilterExpression memberFilter = (MemberFilterExpression)filterExpression;

            //Only applies when the filter compares a data item.
            ExpressionInterface expression = memberFilter.getWhatToCompare();

            if (expression instanceof DataItem) {

                MDXGenerationUtil.applyDebugStatement(
                        "Edge case for parent filter where grandchildren with no direct parents were applied" + filterExpression.toString()
                        , this.getClass());


                DataItem dataItem = (DataItem) expression;
                List <DataItem> results = _model.getResultItems();
                Iterator<DataItem> resultsI = results.iterator();

                DataItem whatToCompare = null;
                DataItem dataItemInResultList = null;

                while (resultsI.hasNext()) {
                    DataItem dataIt = resultsI.next();
                    dataItemInResultList =dataIt;
                    // Reference chains are followed to their base data item so that a reference in
                    // the results matches the filtered item by ID.
                    while (dataIt instanceof DataItemReference) {
                        dataIt = ((DataItemReference)dataIt).getBaseDataItem();
                    }

                    //Does the result item match the filtered data item?
                    try {
                        String dataItID = dataIt.getID();
                        String dataItemID = dataItem.getID();

                        // IDs are compared without regard to case; the first matching result item
                        // is used, and its original, possibly reference, object is kept for the
                        // role lookup.
                        if (!dataItemID.equalsIgnoreCase(dataItID)) 
                        {
                            continue;
                        }
                        whatToCompare = dataIt;
                        break;
                    } catch (InvalidIDException e) {
                        _logger.error(e);
                        return false;
                    }

                }

                // A filter on a data item that is not among the result items never gets
                // AddParents.
                if (whatToCompare == null) 
                {//No data item that matches the filter in the business query.
                    return false;
                }

                try {
                    // The role is looked up for the result item as listed, which can be a
                    // reference, rather than for its resolved base item.
                    role  = _model.getResultItemRole(dataItemInResultList);
                    MDXGenerationUtil.applyDebugStatement("Role for edge case check of parent filters" + role, this.getClass());
                    if (role == null) {
                        return false;
                    }
                    
                    // Background and hidden items are not placed on an axis, so they never count
                    // as inside.
                    if (role.equals(Role.BACKGROUND) || role.equals(Role.HIDDEN)) {
                        return false;
                    }
                    List<DataItem> resultsOnRow= _model.getResultItems(role);
                    Iterator<DataItem> resultsOnRowI = resultsOnRow.iterator();
                    // The position is 1-based: the first item in the role gives 1, and only a
                    // position above 1 marks the item as inside. With items A, B and the filtered
                    // item B, the count reaches 2.
                    int locationOfDataItem = 0;
                    while (resultsOnRowI.hasNext()) {
                        DataItem dataIt = resultsOnRowI.next();
                        locationOfDataItem ++;
                        if (dataIt.getID().equalsIgnoreCase(dataItemInResultList.getID())) {
                            break;
                        }
                    }

                    if (locationOfDataItem > 1) {
                        dataItemOnTheInside = true;
                    }

                } catch (MetadataException e) {
                    _logger.error(e);
                    return false;
                }
                //End Edge case

                if (dataItemOnTheInside && memberFilter != null) {
                    //Determine how the hierarchy is currently being used by the user.
                    ExpressionInterface expressionOfDataItem = whatToCompare.getExpression();

                    // Only a data item whose expression is a Hierarchy can have its levels
                    // counted; other expressions leave the result false.
                    if (expressionOfDataItem instanceof Hierarchy) 
                    {
                        // Only subtotal or all-total settings on the role, compared without regard
                        // to case, lead to adding parents.
                        String total = _model.getTotalType( role);
                        if (total.equalsIgnoreCase(BusinessQuery.SUBTOTAL) ||  total.equalsIgnoreCase(BusinessQuery.ALLTOTAL)) {

                            String memberRoot = memberFilter.getMemberLevelRoot();
                            if (memberRoot != null) {

                                // The level name is the part after the last dot with brackets
                                // turned into spaces and trimmed; "[Time].[Time].[Month]" gives
                                // "Month".
                                int location = memberRoot.lastIndexOf(".")+1;
                                String levelName = memberRoot.substring(location);

                                levelName = levelName.replace('[', ' ');
                                levelName = levelName.replace(']', ' ');
                                levelName = levelName.trim();

                                Hierarchy hierarchy = (Hierarchy)expressionOfDataItem;

                                try {
                                    // The count stops at the first level whose name matches
                                    // without regard to case, so it is the 0-based level index;
                                    // with levels Year, Quarter, Month and root level Month the
                                    // count is 2, above 1, so parents are added.
                                    List<com.ralnoro.iquery.metadata.physical.Level>levels = hierarchy.getLevels(true);
                                    Iterator<com.ralnoro.iquery.metadata.physical.Level>levelI = levels.iterator();
                                    int ct = 0;
                                    while (levelI.hasNext()) {
                                        com.ralnoro.iquery.metadata.physical.Level levell = levelI.next();
                                        String levelObjectName =levell.getLevelName(); 

                                        if (levelObjectName.equalsIgnoreCase(levelName)) {
                                            break;
                                        }
                                        ct++;
                                    }

                                    // If no level name matches, the count equals the number of
                                    // levels, so any hierarchy with more than one level also gives
                                    // true.
                                    if (ct> 1) {
                                        shouldAddParentsToFilter = true; 
                                    }

                                } catch (MetadataException e) {
                                    _logger.error(e);
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return shouldAddParentsToFilter ;
    }

    /**
     * Must be called before generateFullFilterMDX or applyFilter, which read the DDL filter list
     * and item values from this object.
     */
    public void setOLAPValues(OLAPValues olapValues)
    {
        _olapValues = olapValues;
    }
    
    /**
     * Reflects the last generation run: true once any new filtered data item was met, even if its
     * label was empty and no command was built.
     */
    public boolean isFiltered() {
        return _isFiltered;
    }


}
