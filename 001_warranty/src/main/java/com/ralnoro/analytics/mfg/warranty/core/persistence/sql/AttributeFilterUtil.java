/*
 * Turns an AttributeFilter into a parameterized SQL WHERE clause plus the matching argument
 * values. The constructor inspects the filter's runtime type and records column comparisons in
 * order; filter types it does not recognise record none. getWhereClause and getWhereArgs build the
 * clause and the argument list together on first use and cache both. Comparisons are joined with
 * AND, with one ? placeholder per comparison, so argument i binds to the i-th placeholder.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.filter.DataFilterAttributeFilter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.AttributeFilter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.ByIdListInUserNamespaceAttributeFilter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.ByNameInUserNamespaceAttributeFilter;
import com.ralnoro.analytics.mfg.warranty.core.project.ProjectNodeByNameAttributeFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This is the main utility which converts a high level filter object into the corresponding where
 * clause which can then be used to limit or search a repository instance
 */
public class AttributeFilterUtil
    {
        // Predefined operators in use
        private static final LogicalOperator AND = new LogicalOperator(" AND ");
        private static final LogicalOperator OR = new LogicalOperator(" OR ");
        /**
         * Each operator's text carries its own surrounding spaces, so it is appended directly
         * between the column name and the placeholder.
         */
        private static final ComparisonOperator EQUALS = new ComparisonOperator(" = ");
        private static final ComparisonOperator IN = new ComparisonOperator(" IN ");
    
        private final Class _dtoClass;
        /**
         * Set only in the constructor, to AND, so every comparison is conjunctive.
         */
        private final Object _logicalOp;
    
        private static class Operator
            {
                private final String _op;
    
                Operator(String op)
                    {
                        _op = op;
                    }
    
                /**
                 * Compares operator text, so equality does not depend on instance identity;
                 * addAttributeComparison and the clause builder use this to recognise IN.
                 */
                public boolean equals(Object o)
                    {
                        if( o instanceof Operator )
                            {
                                return ((Operator) o)._op.equals(_op);
                            }
                        else
                            {
                                return false;
                            }
                    }
    
                public String toString()
                    { return _op; }
            }
    
        /**
         * The two subclasses add no behaviour; they let method signatures require a comparison
         * operator rather than a logical one.
         */
        private static class LogicalOperator extends Operator
            {
                LogicalOperator(String op)
                    { super(op); }
            }
    
        private static class ComparisonOperator extends Operator
            {
                ComparisonOperator(String op)
                    { super(op); }
            }
    
        /**
         * One recorded comparison: a column name, the value bound to its placeholder, and the
         * operator between them.
         */
        private static class Attribute
            {
                String name;
                Object value;
                ComparisonOperator op;
    
                Attribute(String n, Object v, ComparisonOperator o)
                    {
                        name = n;
                        value = v;
                        op = o;
                    }
    
                public String toString()
                    {
                        return name + " " + op + " " + value;
                    }
            }
    
        /**
         * Insertion order fixes both the order of conditions in the clause and the order of
         * arguments.
         */
        private ArrayList _attributes = new ArrayList();
        private SQLUtil _sqlUtil;
        /**
         * Both fields stay null until the first getter call; a null value is what triggers
         * generation.
         */
        private StringBuffer _whereClause;
        private ArrayList _whereArgs;
    
        /**
         * Only the first matching filter branch applies. A filter of none of these types adds
         * nothing, which gives an empty clause and no arguments. The current user identity comes
         * from sqlUtil's session info.
         */
        AttributeFilterUtil(SQLUtil sqlUtil, AttributeFilter af)
            {
                _sqlUtil = sqlUtil;
                _logicalOp = AND;
                _dtoClass = af.getDataTransferObjectClass();
    
                if( af instanceof ByIdListInUserNamespaceAttributeFilter )
                    {
                        List ids = ((ByIdListInUserNamespaceAttributeFilter) af).getIdList();
                        boolean onlyFilterWorkspace = ((ByIdListInUserNamespaceAttributeFilter) af).checkFilterWorkspaceOnly();
                        addAttributeComparison("ID", IN, ids);
                        addAttributeComparison("AUTHOR", EQUALS, sqlUtil.getSessionInfo().getUserIdentity());
                        // The WSFLAG condition applies only to DataFilterDescriptor results, and
                        // only when the filter asks for the workspace alone.
                        if( _dtoClass.equals(DataFilterDescriptor.class) && onlyFilterWorkspace )
                            {
                                addAttributeComparison("WSFLAG", EQUALS, "F");
                            }
                    }
                else if( af instanceof ByNameInUserNamespaceAttributeFilter )
                    {
                        String name = ((ByNameInUserNamespaceAttributeFilter) af).getName();
                        addAttributeComparison("NAME", EQUALS, name);
                        addAttributeComparison("AUTHOR", EQUALS, sqlUtil.getSessionInfo().getUserIdentity());
                        // Here WSFLAG is added for every DataFilterDescriptor lookup by name, with
                        // no workspace-only switch.
                        if( _dtoClass.equals(DataFilterDescriptor.class) )
                            {
                                addAttributeComparison("WSFLAG", EQUALS, "F");
                            }
                    }
                else if( af instanceof ProjectNodeByNameAttributeFilter )
                    {
                        ID projId = ((ProjectNodeByNameAttributeFilter) af).getProjectId();
                        ProjectNodeType ntype = ((ProjectNodeByNameAttributeFilter) af).getProjectNodeType();
                        String name = ((ProjectNodeByNameAttributeFilter) af).getName();
                        ID parentNodeId = ((ProjectNodeByNameAttributeFilter) af).getParentNodeId();
    
                        // Data nodes use bare column names, while analysis nodes qualify them with
                        // N., so for analysis lookups the query this clause is appended to must
                        // provide a table or alias named N. Other node types add no conditions.
                        if( ntype.equals(ProjectNodeType.DATA_NODE) )
                            {
                                addAttributeComparison("PROJECTID", EQUALS, projId);
                                addAttributeComparison("NTYPE", EQUALS, ntype);
                                addAttributeComparison("NAME", EQUALS, name);
                                // With a null parent ID no PNODEID condition is added, so nodes
                                // under any parent match, not only top-level ones.
                                if( parentNodeId != null ) addAttributeComparison("PNODEID", EQUALS, parentNodeId);
                            }
                        else if( ntype.equals(ProjectNodeType.ANALYSIS_NODE) )
                            {
                                addAttributeComparison("N.PROJECTID", EQUALS, projId);
                                addAttributeComparison("N.NTYPE", EQUALS, ntype);
                                addAttributeComparison("N.NAME", EQUALS, name);
                                if( parentNodeId != null ) addAttributeComparison("N.PNODEID", EQUALS, parentNodeId);
                            }
                    }
                else if( af instanceof DataFilterAttributeFilter )
                    {
                        DataFilterAttributeFilter.Scope scope = ((DataFilterAttributeFilter) af).getScope();
                        // The caller-namespace scope restricts by AUTHOR. The caller-workspace
                        // scope also adds WSFLAG. The across-namespaces scope adds nothing, and
                        // the across-workspaces scope restricts by WSFLAG only. Any other scope
                        // adds no condition.
                        if( DataFilterAttributeFilter.CONFINE_TO_CALLER_NAMESPACE.equals(scope) )
                            {
                                addAttributeComparison("AUTHOR", EQUALS, sqlUtil.getSessionInfo().getUserIdentity());
                            }
                        else if( DataFilterAttributeFilter.CONFINE_TO_CALLER_WORKSPACE.equals(scope) )
                            {
                                addAttributeComparison("AUTHOR", EQUALS, sqlUtil.getSessionInfo().getUserIdentity());
                                addAttributeComparison("WSFLAG", EQUALS, "F");
                            }
                        else if( DataFilterAttributeFilter.SEARCH_ACROSS_NAMESPACES.equals(scope) )
                            {
                                // do not confine search to a single namespace
                            }
                        else if( DataFilterAttributeFilter.SEARCH_ACROSS_WORKSPACES.equals(scope) )
                            {
                                addAttributeComparison("WSFLAG", EQUALS, "F");
                            }
    
                        String fname = ((DataFilterAttributeFilter) af).getFilterName();
                        // The name condition is independent of the scope and is skipped when no
                        // name is given.
                        if( fname != null )
                            {
                                addAttributeComparison("NAME", EQUALS, fname);
                            }
                    }
            }
    
        /**
         * A null operator defaults to EQUALS. A Collection value is accepted only with IN, but IN
         * with a single non-collection value is not rejected.
         */
        private void addAttributeComparison(String name, ComparisonOperator op, Object value)
            {
                if( value instanceof Collection && !IN.equals(op) )
                    {
                        throw new IllegalArgumentException("collection value must use an IN operator");
                    }
    
                Attribute nameValue = new Attribute(name, value, (op == null) ? EQUALS : op);
                _attributes.add(nameValue);
            }
    
        /**
         * Whichever getter is called first builds both the clause and the arguments, so the two
         * always match. Attributes are added only during construction, so the cached result stays
         * valid.
         */
        public String getWhereClause()
            {
                if( _whereClause == null )
                    {
                        generateWhereClauseAndArgs();
                    }
                return _whereClause.toString();
            }
    
        public Object[] getWhereArgs()
            {
                if( _whereArgs == null )
                    {
                        generateWhereClauseAndArgs();
                    }
    
                // toArray returns a new array on each call, so callers may change it without
                // affecting the cached list.
                return _whereArgs.toArray();
            }
    
        private void generateWhereClauseAndArgs()
            {
                _whereClause = new StringBuffer();
                _whereArgs = new ArrayList();
    
                // With no attributes the clause is the empty string and no WHERE keyword is
                // emitted, so callers can append it unconditionally.
                if( !_attributes.isEmpty() )
                    {
                        _whereClause.append(" WHERE ");
                        int len = _attributes.size();
                        for( int i = 0; i < len; i++ )
                            {
                                if( i > 0 )
                                    {
                                        // The AND goes between comparisons, never before the
                                        // first.
                                        _whereClause.append(_logicalOp);
                                    }
                                Attribute attr = (Attribute) _attributes.get(i);
                                _whereClause.append(attr.name);
                                _whereClause.append(attr.op);
    
                                // For example, an id-list filter on DataFilterDescriptor with
                                // workspace-only set gives " WHERE ID IN  (?)  AND AUTHOR = ? AND
                                // WSFLAG = ?" with the arguments [the id list, the user identity,
                                // "F"]. The whole collection is bound to the single IN
                                // placeholder.
                                if( attr.op.equals(IN) )
                                    {
                                        _whereClause.append(" (");
                                        _whereClause.append("?");
                                        _whereClause.append(") ");
                                    }
                                else
                                    {
                                        _whereClause.append("?");
                                    }
    
                                // One argument per attribute, added in the same iteration as its
                                // placeholder, which keeps the indexes aligned.
                                _whereArgs.add(attr.value);
                            }
                    }
            }
    }
