/*
 * Holds the data sources that a required-data-sources rule names, and keeps them in one list that
 * readers and writers replace as a whole. setDataSources checks every element before it changes
 * anything, then moves listening from the old list to the new one and fires a property change. The
 * list's members go into the rule's reasons for being unusable and into its downward definition,
 * and replaceResource swaps them in place. The list is written and read back under a "DataSources"
 * sub-element, through related objects in V2 documents and through the V1 item-list reader.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A business rule naming data sources that every query of the model must use, whether or not
 * its data items need them.
 */
public class RequiredDataSourcesImpl extends AbstractBusinessModelObject implements RequiredDataSources {

    /**
     * Callers never get this list itself: getDataSources returns a copy, so callers change the
     * rule through setDataSources.
     */
    private List<DataSource> _dataSources = new ArrayList<DataSource>();

    /**
     * For the reader, which fills the rule from its element.
     */
    RequiredDataSourcesImpl() {
    }

    RequiredDataSourcesImpl(AbstractBusinessModel model) {
        super(model);
    }

    @Override
    protected String getDefaultIDPrefix() {
        return "RDS_"; //$NON-NLS-1$
    }

    /** @return a copy of the required data sources. */
    public List<DataSource> getDataSources() {
        return new ArrayList<DataSource>(_dataSources);
    }

    /**
     * Replaces the required data sources.
     *
     * @throws MetadataException if an element is not a data source.
     */
    public void setDataSources(List<?> dataSources) throws MetadataException {
        changeableCheck();
        List<DataSource> newList = new ArrayList<DataSource>();
        // A null argument clears the rule, just as an empty list does.
        if (dataSources != null) {
            for (Object obj : dataSources) {
                // The checks run before any state changes, so a bad element anywhere throws and
                // leaves the old list and its listeners as they were.
                if (!(obj instanceof DataSource)) {
                    throw new MetadataException(IQModelImplUtilities.getMessageFormatter(
                        "RequiredDataSourcesImpl.NotADataSource.fmt.txt", getIdentityString(), obj)); //$NON-NLS-1$
                }
                newList.add((DataSource) obj);
            }
        }
        // Listening is dropped on the old list and taken up on the new one before the change is
        // fired, so listeners see the new state.
        removeListeningTo((List) _dataSources);
        _dataSources = newList;
        listenTo((List) _dataSources);
        fireChangeEvent(EVENT_OBJECT_PROPERTY_CHANGED);
    }

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
            throws MetadataException {
        // The three-argument form goes through the four-argument form with recursive set to true.
        replaceResource(oldResource, newResource, model, true);
    }

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model,
                                boolean recursive) throws MetadataException {
        changeableCheck();
        // Only this rule's own list of data sources is searched for oldResource.
        replaceDirectReferences(oldResource, newResource);
    }

    @Override
    protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        // Each required data source adds its reasons here, so a problem with any of them is
        // reported against this rule as well.
        for (DataSource ds : _dataSources) {
            addReasonsForReferencedObject(reasons, ds);
        }
    }

    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {
        intoList.addAll(_dataSources);
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        replaceInList(_dataSources, oldObject, newObject);
    }

    @Override
    protected String getDefinitionElementName() {
        return "RequiredDataSources"; //$NON-NLS-1$
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // The sub-element name must match the one that consumeRelatedObjects and readDefinitionV1
        // look up, or a written rule reads back with its data sources in the wrong place.
        writeRelatedObjects(_dataSources, thisElement, writingContext, "DataSources"); //$NON-NLS-1$
    }

    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // The consumed list replaces the current one as a whole; it is not merged with it.
        _dataSources = riHolder.consumeObjects("DataSources", DataSource.class); //$NON-NLS-1$
    }

    @Override
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
        super.readDefinitionV1(thisElement, readingContext);
        // Only DataSource objects are accepted under the V1 sub-element.
        List items = v1_readItemListUnderSubelement(thisElement, readingContext, "DataSources", //$NON-NLS-1$
            new Class<?>[] { DataSource.class });
        _dataSources = new ArrayList<DataSource>(items);
    }
}
