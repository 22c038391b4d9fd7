/*
 * Declares an OLAP level qualified by its data source, both an expression and a physical level; it
 * reaches upward to the owning hierarchy, dimension and cube, by name or object, and downward to
 * its members. Most accessors declare MetadataException, while getDescription, getLabel and
 * getExpressionType do not.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Member;

import java.util.List;

/**
 * A level qualified by its data source.
 */
public interface QualifiedLevel
    extends ExpressionInterface, Level
{
    Hierarchy getOwningHierarchy() throws MetadataException;

    String getCubeName() throws MetadataException;

    String getDescription();

    String getDimensionName() throws MetadataException;

    int getExpressionType();

    String getLabel();

    String getLevelCaption() throws MetadataException;

    String getLevelName() throws MetadataException;

    int getLevelNumber() throws MetadataException;

    /**
     * Level names come as caption, plain name, level unique name and the two unique-name getters
     * below.
     */
    String getLevelUniqueName() throws MetadataException;

    List<Member> getMembers() throws MetadataException;

    Dimension getOwningDimension() throws MetadataException;

    String getSasFormat() throws MetadataException;

    String getUniqueName() throws MetadataException;

    String getUniqueNameWithHierarchyAllMember() throws MetadataException;

    boolean isInMeasureDimension() throws MetadataException;

    void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model) throws MetadataException;

    /**
     * This overload adds a recursive flag to the three-argument one above.
     */
    void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive) throws MetadataException;
}
