package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpression;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * One member of the tuple of a {@link BusinessQueryTupleFilter}: a data item and the MDX
 * expression of its member.
 */
public class TupleFilterMemberQualifier extends AbstractModelItem
{
    private DataItem _memberItem;
    private ExpressionInterface _memberExpression;

    /**
     * Constructs an empty qualifier, to be filled from its persisted form.
     */
    public TupleFilterMemberQualifier()
    {
    }

    /**
     * @return the data item whose member this qualifier selects
     */
    public DataItem getMemberItem()
    {
        return _memberItem;
    }

    /**
     * @return the expression of the member, whose text is MDX
     */
    public StringExpression getMemberExpression()
    {
        return (StringExpression) _memberExpression;
    }

    @Override
    protected String getDefinitionElementName()
    {
        return "TupleFilterMemberQualifier"; //$NON-NLS-1$
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
    {
        super.writeDefinition(thisElement, writingContext);
        writeRelatedObject(_memberItem, thisElement, writingContext, "MemberItem"); //$NON-NLS-1$
        writeRelatedObject(_memberExpression, thisElement, writingContext, "MemberExpression"); //$NON-NLS-1$
    }

    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
    {
        super.consumeRelatedObjects(riHolder);
        _memberItem = (DataItem) riHolder.consumeObject("MemberItem"); //$NON-NLS-1$
        _memberExpression = (ExpressionInterface) riHolder.consumeObject("MemberExpression"); //$NON-NLS-1$
    }

    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
    {
        if (_memberItem != null)
            intoList.add(_memberItem);
        if (_memberExpression != null)
            intoList.add(_memberExpression);
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject)
    {
        _memberItem = (DataItem) replace(_memberItem, oldObject, newObject);
        _memberExpression = (ExpressionInterface) replace(_memberExpression, oldObject, newObject);
    }

    /**
     * For debugging only.
     */
    @Override
    public String toString()
    {
        return "member of " + _memberItem + ": " + _memberExpression; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
