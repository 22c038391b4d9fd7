package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.List;

/**
 * Base of the expressions of a business model (constants, functions, conditions, time values,
 * ...): model items with an expression type, read and written by the model's persistence.
 */
public abstract class AbstractExpression extends AbstractModelItem implements ExpressionInterface {

    /** @return the type code of the value of the expression (numeric, character, date, ...). */
    public abstract int getExpressionType();

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
            throws MetadataException {
        replaceResource(oldResource, newResource, model, true);
    }

    /**
     * Replaces the references to oldResource made by this expression and, if recursive, by the
     * expressions it is made of.
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model,
                                boolean recursive) throws MetadataException {
        if (recursive) {
            List<ModelItem> items = getDirectlyReferencedItemsInDownwardDefinition();
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                if (item instanceof AbstractExpression && item != oldResource) {
                    ((AbstractExpression) item).replaceResource(oldResource, newResource, model, true);
                }
            }
        }
        replaceDirectReferences(oldResource, newResource);
    }
}
