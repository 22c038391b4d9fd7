package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.PropertyChangeListenee;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.UsabilityInterface;

import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * An expression of the query model.
 */
public interface ExpressionInterface
	extends ModelItem, UsabilityInterface, PropertyChangeListenee, Cloneable
{
	void addListener(PropertyChangeListener listener);

	void removeListener(PropertyChangeListener listener);

	Object clone() throws CloneNotSupportedException;

	/**
	 * @return the type of the value of the expression (numeric, character, date...)
	 */
	int getExpressionType();

	List<Reason> getReasonsUnusable();

	/**
	 * @param resourceClass the class of the resources wanted
	 * @param recursionOptions how deep to look into referenced items
	 * @return the resources of the given class that the expression refers to
	 */
	<T> List<T> getResources(Class<T> resourceClass, int recursionOptions);

	/**
	 * Replaces the uses of oldResource in this expression with newResource.
	 *
	 * @param model the model within which the replacement is done
	 * @param recursive whether the expressions this one is made of are searched as well
	 */
	void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model,
			boolean recursive) throws MetadataException;
}
