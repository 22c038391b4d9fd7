package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.ExportDataSource;
import com.ralnoro.iquery.metadata.business.ExportGeneralMetadata;
import com.ralnoro.iquery.metadata.business.ExportJoin;
import com.ralnoro.iquery.metadata.business.ExportJoinColumnPair;
import com.ralnoro.iquery.metadata.business.ExportObjectFactoryInterface;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinType;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.iqtextparser.NodeParser;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParsedNode;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParserUtil;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.serverprop.Function;

import java.util.ArrayList;
import java.util.List;

/**
 * The implementation of ExportJoin for exporting to text, but not bound to a
 * particular format.
 */
class ExportJoinImpl extends
        ExportObjectAbstract<Join, ExportJoin> implements ExportJoin {

    /**
     * Built lazily by getJoinColumnPairs; null means not built yet. Once set it is never rebuilt,
     * so a failed build stays cached as an empty list.
     */
    private List<ExportJoinColumnPair> _joinDefs = null;
    private ExportDataSource _fromTable = null;
    private ExportDataSource _toTable = null;

    /**
     * Creates the export object for a join.
     *
     * @param objectToExport
     *            the object to export
     * @param uniqueExportName
     *            the unique name for the export object.
     * @param factory
     *            the factory which made this object
     * @param exportMetadata
     *            the export metadata to which this Join belongs
     * @throws MetadataException
     */
    public ExportJoinImpl(Join objectToExport,
            String uniqueExportName,
            ExportObjectFactoryInterface<Join, ExportJoin> factory,
            ExportGeneralMetadata exportMetadata) throws MetadataException {
        super(objectToExport, uniqueExportName, factory, exportMetadata);
    }

    /**
     * Gets the ID of the export object.
     *
     * @return the ID of the export object.
     * @throws MetadataException
     */
    public String getID() throws MetadataException {
        return getUnderlyingObject().getID();
    }

    /**
     * Gets the label of the export object.
     *
     * @return the label of the export object.
     */
    public String getLabel() {
        Join underlyingObject = getUnderlyingObject();
        String label = underlyingObject.getLabel();
        return label;
    }

    /**
     * Gets the description of the export object
     *
     * @return the description of the export object
     */
    public String getDescription() {
        Join underlyingObject = getUnderlyingObject();
        String description = underlyingObject.getDescription();
        return description;
    }

    public ExportDataSource getFromTable() throws MetadataException {
        // The lookup is cached on first success. If getExportDataSource returns null, the lookup
        // is repeated on the next call.
        if (_fromTable == null) {
            DataSourceTable fromDST = getUnderlyingObject().getLeftDataSource();
            ExportGeneralMetadata exportMetadata = getExportMetadata();
            _fromTable = exportMetadata.getExportDataSource(fromDST);
        }
        return _fromTable;
    }

    public ExportDataSource getToTable() throws MetadataException {
        // Cached the same way as _fromTable, but from the join's right data source.
        if (_toTable == null) {
            DataSourceTable toDST = getUnderlyingObject().getRightDataSource();
            ExportGeneralMetadata exportMetadata = getExportMetadata();
            _toTable = exportMetadata.getExportDataSource(toDST);
        }
        return _toTable;
    }

    /**
     * Return the type of join.
     * @return the type of join.
     * @throws MetadataException
     */
    public JoinType getJoinType() throws MetadataException {
        return getUnderlyingObject().getType();
    }

    /**
     * Returns the join condition.
     * @return the join condition.
     * @throws MetadataException
     */
    public ConditionalExpression getJoinCondition() throws MetadataException {
        return getUnderlyingObject().getJoinCondition();
    }

    /**
     * Return a list of export columns pairs; each being an equal comparison
     * between two columns, one from each table.
     *
     * @return The list of pairs of columns defining the join or an empty list
     *         if the list can not be built because the expression is too
     *         complicated.
     */
    public List<ExportJoinColumnPair> getJoinColumnPairs()
            throws MetadataException {
        // The build runs at most once per instance. Later calls return the same list object,
        // whether it was filled or cleared after a failure. A MetadataException caches nothing.
        if (_joinDefs == null) {
            List<ExportJoinColumnPair> joinDefs = new ArrayList<ExportJoinColumnPair>();
            try {
                build(joinDefs);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                // Pairs added before the failing sub-expression are discarded, so the result is
                // all or nothing. For "A.x = B.x AND A.y > B.y", the first pair is added, the
                // second comparison throws, and the list ends up empty.
                joinDefs.clear();
            }
            _joinDefs = joinDefs;
        }
        return _joinDefs;
    }

    /**
     * Parses the joinCondition text into a list of pairs of columns. As the
     * joinCondition text may actually be a ConditionalExpression then disassemble
     * that structure and search for the columns.
     *
     * @param joinDefs
     *            The array to which to add the join definitions parsed from the
     *            joinCondition text.
     * @throws MetadataException
     */
    private void build(List<ExportJoinColumnPair> joinDefs)
            throws MetadataException, IllegalArgumentException {
        Join join = getUnderlyingObject();
        BusinessModel model = join.getBusinessModel();
        DataSourceTable fromDST = join.getLeftDataSource();
        DataSourceTable toDST = join.getRightDataSource();
        ConditionalExpression joinCondition = join.getJoinCondition();
        // The walk starts with no inherited negation. Each level folds in its own negation flag on
        // the way down.
        build(joinDefs, model, fromDST, toDST, false, joinCondition);
    }

    /**
     * Builds the list of joins from the given conditional expression.
     *
     * @param joinDefs
     *            The list to add our discovered joins to.
     * @param model
     *            The business model.
     * @param fromDST
     *            The from data source table.
     * @param toDST
     *            The to data source table.
     * @param isNegated
     *            The previous and inherited negation.
     * @param condition
     *            The expression containing the join pieces.
     * @throws MetadataException
     */
    private void build(List<ExportJoinColumnPair> joinDefs, BusinessModel model,
            DataSourceTable fromDST, DataSourceTable toDST,
            boolean isNegated, ExpressionInterface condition)
                    throws MetadataException {
        // Only three structured forms are walked directly. Any other expression is turned back
        // into text and reparsed, which may yield a FunctionCall or a comparison.
        if (condition instanceof MultipleConditionalExpression) {
            build(joinDefs, model, fromDST, toDST, isNegated,
                    (MultipleConditionalExpression)condition);
        } else if (condition instanceof CompoundConditionalExpression) {
            build(joinDefs, model, fromDST, toDST, isNegated,
                    (CompoundConditionalExpression)condition);
        } else if (condition instanceof SimpleConditionalExpression_Comparison) {
            build(joinDefs, fromDST, toDST, isNegated,
                    (SimpleConditionalExpression_Comparison)condition);
        } else {
            buildByParsing(joinDefs, model, fromDST, toDST, isNegated, condition);
        }
    }

    /**
     * Parse the ExpressionInterface and interpret it. A parsed equality
     * function call with two arguments is turned into a column pair, a parsed
     * SimpleConditionalExpression_Comparison is handed to its build(...)
     * function.
     *
     * @param joinDefs
     *            The list of join definitions to augment if we get good
     *            results.
     * @param model
     *            The business model in which to parse the
     *            ExpressionInterface.
     * @param fromDST
     *            The from table used to figure out which column goes in which
     *            array.
     * @param toDST
     *            The to table used to figure out which column goes in which
     *            array.
     * @param isNegated
     *            True if inherited not.
     * @param condition
     *            The ExpressionInterface to parse and interpret.
     * @throws MetadataException
     * @throws IllegalArgumentException
     *             if the parsed join can not be understood.
     */
    private void buildByParsing(List<ExportJoinColumnPair> joinDefs,
            BusinessModel model, DataSourceTable fromDST,
            DataSourceTable toDST, boolean isNegated,
            ExpressionInterface condition) throws MetadataException {
        // Convert the joinCondition back to an iquery expression and parse it
        // into a tree.
        NodeParser parser = ParserUtil.newParser();
        String text = toText(condition);
        // Enclosing parentheses are stripped before parsing, so "((A.x = B.x))" is parsed as "A.x
        // = B.x".
        text = cleanupText(text, true);
        ParsedNode predicate = parser.parsePredicate(text, false, false, false,
                false);
        ExpressionInterface expr = ParserUtil.newExpressionInterface(predicate,
                model, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);

        if (expr instanceof FunctionCall) {
            FunctionCall fc = (FunctionCall) expr;
            Function function = fc.getFunction();
            List<ExpressionInterface> arguments = fc.getArguments();
            String syntaxToken = function.getSyntaxToken();
            // A null token becomes "", which matches none of the tokens below.
            syntaxToken = syntaxToken == null ? "" : syntaxToken.trim();
            //Test for equals or not equals.
            boolean isEQ = isNegated ?
                syntaxToken.equals("<>") ||
                syntaxToken.equals("!=") ||
                syntaxToken.equals("NEQ")
                :
                syntaxToken.equals("=") ||
                syntaxToken.equals("==") ||
                syntaxToken.equals("EQ");
            // Only a binary equality becomes a pair. A FunctionCall that fails either test adds
            // nothing and throws nothing, so it is skipped silently.
            boolean isOnlyTwoArgs = arguments != null && arguments.size() == 2;
            if (isEQ && isOnlyTwoArgs) {
                ExpressionInterface xl = arguments.get(0);
                ExpressionInterface xr = arguments.get(1);
                build(joinDefs, fromDST, toDST, xl,xr);
            }
        } else if (expr instanceof SimpleConditionalExpression_Comparison) {
            SimpleConditionalExpression_Comparison scec =
                    (SimpleConditionalExpression_Comparison)expr;
            build(joinDefs, fromDST, toDST, isNegated, scec);
        } else {
            // Any other parse result cannot be split into column pairs. The exception is caught in
            // getJoinColumnPairs, which empties the list.
            throw new IllegalArgumentException(getMsgConditionTooComplex(condition));
        }
    }

    /**
     * Builds the list of joins from the multiple conditional expression.
     *
     * @param joinDefs
     *            The list to add our discovered joins to.
     * @param model
     *            The business model.
     * @param fromDST
     *            The from data source table.
     * @param toDST
     *            The to data source table.
     * @param isNegated
     *            The previous and inherited negation.
     * @param mce
     *            The multiple conditional expression containing the join pieces.
     * @throws MetadataException
     */
    private void build(List<ExportJoinColumnPair> joinDefs, BusinessModel model,
            DataSourceTable fromDST, DataSourceTable toDST,
            boolean isNegated, MultipleConditionalExpression mce)
                    throws MetadataException {
        boolean isCceNegated = mce.isNegated();
        // Combines the inherited and local negation as an exclusive or. Two negations cancel: true
        // with a negated node gives false.
        isNegated = isNegated ? !isCceNegated : isCceNegated;
        ConditionalRelationType relationType = mce.getRelationType();
        // By De Morgan, NOT(a OR b) is NOT a AND NOT b, so a negated OR is walked as a conjunction
        // with the negation pushed into each child. A plain OR or a negated AND cannot be
        // expressed as a list of pairs.
        boolean isAnd = isNegated
                ? relationType.equals(ConditionalRelationType.OR)
                : relationType.equals(ConditionalRelationType.AND);
        if (isAnd) {
            List<ExpressionInterface> expressionList = mce.getExpressionList();
            // Every child receives the combined negation. An empty expression list adds no pairs
            // and does not throw.
            for (ExpressionInterface expr: expressionList) {
                build(joinDefs, model, fromDST, toDST, isNegated, expr);
            }
        } else {
            throw new IllegalArgumentException(getMsgConditionTooComplex(mce));
        }
    }

    /**
     * Builds the list of joins from the compound conditional expression.
     *
     * @param joinDefs
     *            The list to add our discovered joins to.
     * @param model
     *            The business model.
     * @param fromDST
     *            The from data source table.
     * @param toDST
     *            The to data source table.
     * @param isNegated
     *            The previous and inherited negation.
     * @param cce
     *            The compound conditional expression containing the join pieces.
     * @throws MetadataException
     */
    private void build(List<ExportJoinColumnPair> joinDefs, BusinessModel model,
            DataSourceTable fromDST, DataSourceTable toDST,
            boolean isNegated, CompoundConditionalExpression cce)
                    throws MetadataException {
        boolean isCceNegated = cce.isNegated();
        // Same exclusive-or fold of negation as for multiple conditional expressions.
        isNegated = isNegated ? !isCceNegated : isCceNegated;
        ConditionalRelationType relationType = cce.getRelationType();
        ExpressionInterface xl = cce.getLeftExpression();
        ExpressionInterface xr = cce.getRightExpression();
        // With no relation, or with exactly one side present, the node is a pass-through. The
        // present side is walked, or the left side when both sides are present but the relation is
        // null.
        if (relationType == null || (xl == null && xr != null)
                		|| (xl != null && xr == null)) {
            ExpressionInterface expr = xl != null ? xl : xr;
            if (expr != null) {
                build(joinDefs, model, fromDST, toDST, isNegated, expr);
            } else {
                throw new IllegalArgumentException(getMsgAnExpressionIsNull());
            }
        } else if (relationType != null	&& xl != null && xr != null) {
            // The same De Morgan rule applies: only AND, or OR under negation, splits into the two
            // sides.
            boolean isAnd = isNegated
                ? 	relationType.equals(ConditionalRelationType.OR)
                        : relationType.equals(ConditionalRelationType.AND);
            if (isAnd) {
                build(joinDefs, model, fromDST, toDST, isNegated, xl);
                build(joinDefs, model, fromDST, toDST, isNegated, xr);
            } else {
                throw new IllegalArgumentException(getMsgConditionTooComplex(cce));
            }
        } else {
            // Reached only when a relation is set but both sides are null.
            throw new IllegalArgumentException(getMsgAnExpressionIsNull());
        }
    }

    /**
     * Builds the list of joins from the simple comparison.
     *
     * @param joinDefs
     *            The list to add our discovered joins to.
     * @param fromDST
     *            The from data source table.
     * @param toDST
     *            The to data source table.
     * @param isNegated
     *            The previous and inherited negation.
     * @param scec
     *            The simple comparison expression containing the join pieces.
     * @throws MetadataException
     */
    private void build(List<ExportJoinColumnPair> joinDefs, DataSourceTable fromDST,
            DataSourceTable toDST, boolean isNegated,
            SimpleConditionalExpression_Comparison scec)
                    throws MetadataException {
        boolean isScecNegated = scec.isNegated();
        // Applies this comparison's own negation on top of the inherited one.
        isNegated = isNegated ? !isScecNegated : isScecNegated;
        ComparisonOperator comparisonOperator = scec.getComparisonOperator();
        // NOT(a <> b) is treated as equality. Every other operator, and an un-negated <>, is
        // rejected.
        boolean isEQ = isNegated
                ? comparisonOperator.equals(ComparisonOperator.COMPARE_NEQ)
                        : comparisonOperator.equals(ComparisonOperator.COMPARE_EQ);
        if (isEQ) {	//isEQ!, not <, >, GTE, LTE, !=
            ExpressionInterface xl = scec.getLeftExpression();
            ExpressionInterface xr = scec.getRightExpression();
            build(joinDefs, fromDST, toDST, xl, xr);
        } else {
            throw new IllegalArgumentException(getMsgConditionTooComplex(scec));
        }
    }

    /**
     * Create a QualifiedColumn/QualifiedColumn pair, but needs to know if they
     * were reversed.
     *
     * @param joinDefs
     *            The array to which to add the join definitions parsed from the
     *            joinCondition text.
     * @param fromDST
     *            The from data source table.
     * @param toDST
     *            The to data source table.
     * @param fromExpr
     *            The ExpressionInterface that is expected to be from the fromDST.
     * @param toExpr
     *            The ExpressionInterface that is expected to be from the toDST.
     * @throws MetadataException
     */
    private void build(List<ExportJoinColumnPair> joinDefs, DataSourceTable fromDST,
            DataSourceTable toDST,
            ExpressionInterface fromExpr, ExpressionInterface toExpr)
                    throws MetadataException, IllegalArgumentException {
        QualifiedColumn fromColumn;
        // Both sides must be plain qualified columns. Any computed expression, such as a function
        // of a column, is rejected.
        if (fromExpr == null) {
            throw new IllegalArgumentException(getMsgFromColumnIsNull());
        }
        if (fromExpr instanceof QualifiedColumn) {
            fromColumn = (QualifiedColumn)fromExpr;
        } else {
            throw new IllegalArgumentException(getMsgFromExpressionNotColumn(fromExpr));
        }
        QualifiedColumn toColumn;
        if (toExpr == null) {
            throw new IllegalArgumentException(getMsgToExpressionIsNull());
        }
        if (toExpr instanceof QualifiedColumn) {
            toColumn = (QualifiedColumn)toExpr;
        } else {
            throw new IllegalArgumentException(getMsgToExpressionNotColumn(toExpr));
        }
        // The pair is oriented by each column's data source, not by its position in the
        // expression. With A as the from table, "B.y = A.x" gives the pair (A.x, B.y). If both
        // columns are on one table, neither orientation matches and the join is rejected.
        boolean aIsLeftColumn = fromColumn.getDataSource().equals(fromDST);
        boolean bIsRightColumn = toColumn.getDataSource().equals(toDST);
        boolean bIsLeftColumn = toColumn.getDataSource().equals(fromDST);
        boolean aIsRightColumn = fromColumn.getDataSource().equals(toDST);
        QualifiedColumn fQC, tQC;
        if (aIsLeftColumn && bIsRightColumn) {
            fQC = fromColumn;
            tQC = toColumn;
        } else if (bIsLeftColumn && aIsRightColumn) {
            fQC = toColumn;
            tQC = fromColumn;
        } else {
            if (aIsRightColumn || aIsLeftColumn) {
                throw new IllegalArgumentException(
                        getMsgToColumnNotInTables(fromDST, toDST, toExpr));
            } else {
                throw new IllegalArgumentException(
                        getMsgFromColumnNotInTables(fromDST, toDST, fromExpr));
            }
        }
        // The first column always belongs to the from table and the second to the to table.
        joinDefs.add(new ExportJoinColumnPairImpl(fQC, tQC));
    }

    /**
     * Returns the expression as text in the business and physical scope of
     * the join's business model.
     *
     * @param expression
     *            The expression to be formatted.
     * @return The formatted expression.
     */
    private String toText(ExpressionInterface expression)
            throws MetadataException {
        BusinessModel model = getUnderlyingObject().getBusinessModel();
        // Renders in the business and physical scope, the same scope buildByParsing parses in, so
        // the text can be read back.
        return StringExpressionUtil.getInstance().getText(expression,
                ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, model);
    }

    /**
     * Use to clean up the text written out for a join.
     * @param text The text to clean.
     * @param withInnerCleanup True to also strip enclosing parentheses.
     * @return The trimmed text, optionally cleaned of enclosing parentheses.
     */
    private String cleanupText(String text, boolean withInnerCleanup) {
        // Each pass removes the first and last characters while they are a matching "(" and ")"
        // and re-trims the rest. An input of "()" ends as "".
        text = text.trim();
        if (withInnerCleanup) {
            while (text.startsWith("(") && text.endsWith(")")
                    && isEnclosedInParentheses(text)) {
                text = text.substring(1, text.length()-1).trim();
            }
        }
        return text;
    }

    private boolean isEnclosedInParentheses(String text) {
        int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                if (depth == 0 && i < text.length() - 1) {
                    return false;
                }
            }
        }
        return depth == 0;
    }

    private String getMsgAnExpressionIsNull() {
        return "An expression in the join condition is null.";
    }

    private String getMsgConditionTooComplex(ExpressionInterface expr)
            throws MetadataException {
        // Building the message calls toText, so it can itself throw MetadataException before the
        // IllegalArgumentException is created.
        return "The conditional expression, \"" +
                cleanupText(toText(expr), true) +
                "\", for the join is to complex to parse into from and to columns.";
    }

    private String getMsgFromColumnIsNull() {
        return "The from expression of the join condition is null.";
    }

    private String getMsgFromExpressionNotColumn(ExpressionInterface a)
            throws MetadataException {
        // Outer parentheses are kept here, because the text is only shown and not parsed.
        return "The from expression of the join condition, \"" +
                cleanupText(toText(a),false) +
                "\", is not a simple qualified column but is instead an object of class " +
                a.getClass() + ".";
    }

    private String getMsgToExpressionIsNull() {
        return "The to expression of the join condition is null.";
    }

    private String getMsgToExpressionNotColumn(ExpressionInterface expression)
            throws MetadataException {
        return "The to expression of the join condition, \"" +
                cleanupText(toText(expression),false) +
                "\", is not a simple qualified column but is instead an object of class " +
                expression.getClass() + ".";
    }

    private String getMsgFromColumnNotInTables(DataSourceTable fromDataSource,
            DataSourceTable toDataSource,
            ExpressionInterface a)
                    throws MetadataException {
        return "The from column of the join condition, \"" +
                cleanupText(toText(a),false) + 
                "\", is not in either the from \"" +
                fromDataSource.getIntraModelID() + "\" or to \"" +
                toDataSource.getIntraModelID() + "\" tables.";
    }

    private String getMsgToColumnNotInTables(DataSourceTable fromDataSource,
            DataSourceTable toDataSource,
            ExpressionInterface b)
                    throws MetadataException {
        return "The to column of the join condition, \"" +
                cleanupText(toText(b),false) +
                "\", is not in either the from \"" +
                fromDataSource.getIntraModelID() + "\" or to \"" +
                toDataSource.getIntraModelID() + "\" tables.";
    }

}
