/*
 * Describes a relational table column as a physical resource that can also be used as an
 * expression: its DBMS and SAS names, types, lengths and format, the keys it takes part in and the
 * table that owns it. Both replaceResource overloads swap one business model resource for another
 * within a given model; the longer one adds a recursive flag.
 */
package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;

import java.util.List;

/**
 * A column of a relational table.
 */
public interface Column extends PhysicalResource, ExpressionInterface
{

	int getDbmsLength() throws MetadataException;

	String getDbmsName() throws MetadataException;

	int getDbmsType() throws MetadataException;

	int getExpressionType();

	/**
	 * The untyped getKeys returns keys as plain Key; the generic overload returns a list typed to
	 * the Key subtype given as its class argument.
	 */
	List<Key> getKeys() throws MetadataException;

	<T extends Key> List<T> getKeys(Class<T> type) throws MetadataException;

	Table getOwningTable() throws MetadataException;

	String getSasFormat() throws MetadataException;

	int getSasLength() throws MetadataException;

	String getSasName() throws MetadataException;

	String getSasType() throws MetadataException;

	boolean isForeignKey() throws MetadataException;

	boolean isIndex() throws MetadataException;

	boolean isPrimaryKey() throws MetadataException;

	boolean isUniqueKey() throws MetadataException;

	void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
			throws MetadataException;

	void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model,
			boolean recursive) throws MetadataException;
}
