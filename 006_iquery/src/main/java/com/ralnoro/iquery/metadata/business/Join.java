/*
 * A business rule joining a left and a right data source table under a conditional expression. It
 * carries a join type, a list of allowed types, cardinality, relationship type, an integer cost
 * and a description. Every setter except the relationship type has a matching getter, and none of
 * them declares MetadataException.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.Cardinality;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;

/**
 * A join between two data sources.
 */
public interface Join
    extends BusinessRule
{
    JoinTypeList getAllowedTypes();

    Cardinality getCardinality();

    /**
     * The cost is a plain int, read here and set through setCost.
     */
    int getCost();

    ConditionalExpression getJoinCondition();

    DataSourceTable getLeftDataSource();

    DataSourceTable getRightDataSource();

    JoinType getType();

    void setAllowedTypes(JoinTypeList allowedJoinTypes);

    void setCardinality(Cardinality cardinality);

    void setJoinCondition(ConditionalExpression expression);

    void setLeftDataSource(DataSourceTable leftDataSource);

    void setRelationshipType(JoinRelationshipType relationshipType);

    void setRightDataSource(DataSourceTable rightDataSource);

    void setType(JoinType joinType);

    JoinRelationshipType getRelationshipType();

    void setCost(int cost);

    String getDescription();
}
