package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.Preconditions;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.util.BaseStringComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A representation of a set of <code>LookupValue</code>s. For example, a State family could have a
 * LookupList containing all the different LookupValues representing each state.
 *
 */
@SASScope("ALL")
@SubjectToChange
public class LookupList extends Lookup
{

    /**
     * Readers replace this whole list, and setValuesList clears and refills it in place.
     */
    private List<LookupValue> lookupValues;

    private static final Logger _logger = LogManager.getLogger(LookupList.class);


    /**
     * Instantiates an empty LookupList object with no <code>LookupValue</code>s in it.
     *
     */
    @SASScope("ALL")
    @SubjectToChange
    public LookupList()
    {
        this.lookupValues = new ArrayList<LookupValue>();
    }

    /**
     * Instantiates the LookupList with a list of <code>LookupValue</code>s.
     *
     * @param values
     *        the <code>LookupValue</code> list
     * 
     * @exception MetadataException
     *            If the list contains an element that is not a <code>LookupValue</code>.
     */
    @SASScope("ALL")
    @SubjectToChange
    public LookupList(List<LookupValue> values) throws MetadataException
    {
        this();
        setValuesList(values, true);
    }

    /**
     * Instantiates the LookupList with a list of <code>LookupValue</code>s.
     *
     * @param values
     *        the <code>LookupValue</code> list
     * @param allowDuplicates
     *        whether duplicate values are allowed
     * 
     * @exception MetadataException
     *            If the list contains an element that is not a <code>LookupValue</code>.
     */
    @SASScope("ALL")
    @SubjectToChange
    public LookupList(List<LookupValue> values, boolean allowDuplicates) throws MetadataException
    {
        this();
        setValuesList(values, allowDuplicates);
    }

    /**
     * Sets a list of <code>LookupValue</code>s in the LookupList. If a list is already associated
     * with the LookupList, setting the list will clear out any old <code>LookupValue</code> list.
     *
     * @param values
     *        The list of <code>LookupValue</code>s
     * 
     * @exception MetadataException
     *            If the list contains an element that is not a <code>LookupValue</code>.
     */
    @SASScope("ALL")
    @SubjectToChange
    public void setValuesList(List<LookupValue> values) throws MetadataException
    {
        setValuesList(values, true);
    }

    /**
     * Sets a list of <code>LookupValue</code>s in the LookupList. If a list is already associated
     * with the LookupList, setting the list will clear out any old <code>LookupValue</code> list.
     *
     * @param values
     *        The list of <code>LookupValue</code>s
     * @param allowDuplicates
     *        Whether duplicate values will be allowed.
     * 
     * @exception MetadataException
     *            If the list contains an element that is not a <code>LookupValue</code>.
     */
    @SASScope("ALL")
    @SubjectToChange
    public void setValuesList(List<LookupValue> values, boolean allowDuplicates) throws MetadataException
    {
        // The current values are cleared before validation, so an invalid list throws and leaves
        // this LookupList empty.
        Preconditions.ensureNonNull(values);
        this.lookupValues.clear();
        if (!values.isEmpty())
        {
            boolean valid = true;
            ArrayList<LookupValue> duplicates = new ArrayList<LookupValue>();
            // When duplicates are allowed, input order is kept and the check only confirms each
            // element is a LookupValue. It stops at the first element that is not.
            if (allowDuplicates)
            {
                Iterator<LookupValue> it = values.iterator();
                while (it.hasNext() && valid)
                {
                    Object obj = it.next();
                    if (!(obj instanceof LookupValue))
                        valid = false;
                }
            }
            else
            {
                // Without duplicates, the caller's list is sorted in place and has duplicates
                // removed from it, so the argument itself is modified.
                BaseStringComparator comparator = new BaseStringComparator(true, true);
                Collections.sort(values, comparator);
                for (int i = 0; i < values.size() - 1 && valid; i++)
                {
                    LookupValue lkv1 = values.get(i);
                    LookupValue lkv2 = values.get(i + 1);
                    if (lkv1 instanceof LookupValue && lkv2 instanceof LookupValue)
                    {
                        // On an equal adjacent pair, the earlier element is removed and i is
                        // stepped back so the survivor is compared with its new neighbour. The
                        // bound is re-read after each removal. Example: [a1,a2,a3,b] ends as
                        // [a3,b], with duplicates [a1,a2].
                        if (comparator.compare(lkv1, lkv2) == 0)
                        {
                            duplicates.add(lkv1);
                            values.remove(i);
                            i--;
                        }
                    }
                    else
                    {
                        valid = false;
                    }
                }
            }
            // This also fires when only non-LookupValue elements were found. The list was already
            // cleared above.
            if (!valid)
            {
                throw new MetadataException(IQModelImplUtilities.getMessageFormatter("LookupListNoLookupValue.txt"));
            }
            // Only the values that survived the duplicate pass are stored.
            this.lookupValues.addAll(values);
            // The removed duplicates are reported as a single warning, and only when WARN is
            // enabled.
            if (!duplicates.isEmpty() && _logger.isEnabled(Level.WARN)) {
                MessageFormatter messageFormatter = IQModelImplUtilities.getMessageFormatter("LookupListHasDuplicates.txt");
                MessageFormatter amf = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_LONG, new Object[]{messageFormatter, duplicates});
                _logger.warn(amf);
            }
        }
    }

    /**
     * Gets a list of <code>LookupValue</code>s from the LookupList.
     *
     * @return The list of <code>LookupValue</code>s.
     */
    @SASScope("ALL")
    @SubjectToChange
    public List<LookupValue> getValuesList()
    {
        return ListUtils.newList(this.lookupValues);
    }


    @Override
    @SASScope
    protected String getDefinitionElementName() {
        return "LookupList";
    }

    /**
     * Writes the LookupList to XML.
     */
    @Override
    @SASScope
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
    {
        super.writeDefinition(thisElement, writingContext);
        writeRelatedObjects(this.lookupValues, thisElement, writingContext, "LookupValues");
    }

    @Override
    @SASScope
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
    {
        super.consumeRelatedObjects(riHolder);
        // This replaces the list with the one held for "LookupValues" instead of merging into it.
        this.lookupValues = riHolder.consumeObjects("LookupValues", LookupValue.class);
    }

    @Override
    @SASScope
    protected void readDefinitionV1(Element thisElement,
    ReadingContext readingContext) throws MetadataException {
        super.readDefinitionV1(thisElement, readingContext);
        this.lookupValues = v1_readItemListUnderSubelement(thisElement, readingContext, "LookupValueList", new Class[]{LookupValue.class} );
    }

    /**
     * Gets a String representation of the LookupList by combining the String representations
     * of all the <code>LookupValue</code>s.
     *
     * @return The String representation of the LookupList.
     */
    @Override
    @SASScope
    public String toString()
    {
        return IQModelImplUtilities.toString(getValuesList());
    }

    @Override
    @SASScope
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
    {
        // The null check covers a list replaced by a reader.
        if (this.lookupValues != null)
        {
            intoList.addAll(this.lookupValues);
        }
    }

    @Override
    @SASScope
    protected void replaceDirectReferences(Object oldObject, Object newObject)
    {
        replaceInList(this.lookupValues, oldObject, newObject);
    }


    /**
     * This is a deep copy: each LookupValue is cloned, so the clone and the original share no
     * value instances.
     */
    @Override
    @SASScope
    public Object clone() throws CloneNotSupportedException
    {
        LookupList clone = (LookupList) super.clone();
        clone.lookupValues = new ArrayList<LookupValue>();
        for (int i = 0; i < this.lookupValues.size(); i++) {
            LookupValue value = this.lookupValues.get(i);
            LookupValue valueClone = (LookupValue) value.clone();
            clone.lookupValues.add(valueClone);
        }
        return clone;
    }

}
