package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * An OLAP step that keeps the members of an axis by the value of one tuple: a measure qualified
 * by one member of each of some other data items.
 */
public class BusinessQueryTupleFilter extends BaseFilter
{
    private DataItem _measuresQualifier;
    private List<TupleFilterMemberQualifier> _memberQualifiers = new ArrayList<TupleFilterMemberQualifier>();

    /**
     * Constructs an empty filter, to be filled from its persisted form.
     */
    public BusinessQueryTupleFilter()
    {
    }

    /**
     * @return the measure of the tuple, or <code>null</code> if none is set
     */
    public DataItem getMeasuresQualifier()
    {
        return _measuresQualifier;
    }

    /**
     * @return the members of the tuple; never <code>null</code>
     */
    public List<TupleFilterMemberQualifier> getMemberQualifiers()
    {
        return Collections.unmodifiableList(_memberQualifiers);
    }

    /**
     * Tells whether tuple filters can be used on a data selection and, if a filter is given,
     * whether every item of its tuple is a result item of the selection.
     *
     * @param dataSelection the data selection
     * @param filter the filter to check, or <code>null</code> to check the selection only
     * @return whether the selection, and the filter, are valid for tuple filtering
     */
    public static boolean isFilterSelectionValid(DataSelection dataSelection, BusinessQueryTupleFilter filter)
    {
        if (dataSelection == null || !dataSelection.getStructure().isOLAP())
            return false;
        if (filter == null)
            return true;
        List<DataItem> resultItems = dataSelection.getResultItems();
        if (filter._measuresQualifier != null && !resultItems.contains(filter._measuresQualifier))
            return false;
        for (TupleFilterMemberQualifier qualifier : filter._memberQualifiers)
        {
            if (qualifier != null && qualifier.getMemberItem() != null
                    && !resultItems.contains(qualifier.getMemberItem()))
                return false;
        }
        return true;
    }

    @Override
    protected String getDefinitionElementName()
    {
        return "BusinessQueryTupleFilter"; //$NON-NLS-1$
    }

    @Override
    public void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
    {
        super.writeDefinition(thisElement, writingContext);
        writeRelatedObject(_measuresQualifier, thisElement, writingContext, "MeasuresQualifier"); //$NON-NLS-1$
        writeRelatedObjects(_memberQualifiers, thisElement, writingContext, "MemberQualifiers"); //$NON-NLS-1$
    }

    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
    {
        super.consumeRelatedObjects(riHolder);
        _measuresQualifier = (DataItem) riHolder.consumeObject("MeasuresQualifier"); //$NON-NLS-1$
        _memberQualifiers.addAll(riHolder.consumeObjects("MemberQualifiers", TupleFilterMemberQualifier.class)); //$NON-NLS-1$
    }

    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
    {
        if (_measuresQualifier != null)
            intoList.add(_measuresQualifier);
        intoList.addAll(_memberQualifiers);
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject)
    {
        _measuresQualifier = (DataItem) replace(_measuresQualifier, oldObject, newObject);
        replaceInList(_memberQualifiers, oldObject, newObject);
    }

    @Override
    public String toString(Locale locale)
    {
        MessageFormatter message = IQModelImplUtilities.getMessageFormatter(
                "BusinessQueryTupleFilter.toString.fmt.txt", //$NON-NLS-1$
                actionTypeMessageFormatter(),
                _measuresQualifier,
                new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_SHORT, _memberQualifiers.toArray()));
        return message.getMessage(locale);
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        BusinessQueryTupleFilter clone = (BusinessQueryTupleFilter) super.clone();
        // The qualifier list is copied so the clone and the original do not share it.
        clone._memberQualifiers = new ArrayList<TupleFilterMemberQualifier>(_memberQualifiers);
        return clone;
    }
}
