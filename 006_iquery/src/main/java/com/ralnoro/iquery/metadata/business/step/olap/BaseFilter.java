package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.QualifiedLevel;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.MonotonicIntegerToStringMapping;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepFilterInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQMetadataInterface;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.impl.AppliedFilter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.LocalizableToStringInterface;
import com.ralnoro.util.xmlpersist.impl.LocalizablePersistableString;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Serves as the base class for the step filter models. It contains the
 * 'actionType' attribute.
 */
@SASScope("ALL")
@SubjectToChange
public abstract class BaseFilter extends AbstractModelItem implements StepFilterInterface, Cloneable,
        LocalizableToStringInterface
{
    /**
     * Parallel to ACTION_TYPE_PERSISTENCE_VALUES: index i here persists as element i there, so 4
     * is stored as "DIFFERENCE". Both arrays must keep the same length and order, or stored
     * definitions read back as other action types.
     */
    private static final int[] ACTION_TYPE_MODEL_INT_VALUES = { 0, 1, 2, 3, 4, 5, 6, 7
                                                           };

    /**
     * The length of this array is the upper bound in setActionType. A new action type needs an
     * entry in both arrays.
     */
    private static final String[] ACTION_TYPE_PERSISTENCE_VALUES = { "INITIAL", "APPEND", "PREPEND", "INSERT",
        "DIFFERENCE", "INTERSECT", "SPECIAL", "UNION"
                                                                   };

    /**
     * Event identifier that indicates that the {@link #setActionType action
     * type} has changed.
     */
    public static final String EVENT_ACTION_TYPE_CHANGED = "Action type changed";

    /**
     * Event identifier that indicates that the {@link #getLabel label} has
     * changed.
     */
    public static final String EVENT_LOCALIZABLE_LABELS_CHANGED = "localizable label changed";

    private static final MonotonicIntegerToStringMapping valuePersistor = new MonotonicIntegerToStringMapping(
        ACTION_TYPE_PERSISTENCE_VALUES, ACTION_TYPE_MODEL_INT_VALUES);

    @SASScope
    protected int _actionType = 0;

    @SASScope
    protected CompoundStep _compoundStep;

    /**
     * Created on demand by _getLabels, and always set by consumeRelatedObjects. Other readers must
     * allow for null.
     */
    private LocalizableString _labels = null;

    private static final Logger _logger = LogManager.getLogger(BaseFilter.class);

    @SASScope
    protected LocalizableString _getLabels()
    {
        if (_labels == null)
        {
            _labels = new LocalizablePersistableString();
        }
        return _labels;
    }

    public List<QualifiedLevel> getLevels(MetadataInterface metadataInterface, DataItem dataItem)
    {
        return Collections.emptyList();
    }

    public String getDisplayedText(MetadataInterface metadata, DataItem dataItem, boolean showPromptValues,
            Locale locale)
    {
        // Falls back to toString(). The applied-filter description is used only when the metadata
        // is an IQMetadataInterface whose business model is a DataSelection.
        String returnValue = toString();

        // this object might need to do special stuff to return its string value
        if (metadata instanceof IQMetadataInterface)
        {
            IQMetadataInterface iqMetadataInterface = (IQMetadataInterface) metadata;
            BusinessModel businessModel = iqMetadataInterface.getRelatedBusinessModel();
            if (businessModel instanceof DataSelection)
            {
                DataSelection ds = (DataSelection) businessModel;
                returnValue = AppliedFilter.getOLAPDataItemStepFilterDescription(ds, dataItem, this,
                        iqMetadataInterface, showPromptValues, locale);
            }
        }
        return returnValue;
    }

    @SASScope
    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
    {
        super.writeDefinition(thisElement, writingContext);

        // Action type 0 is not written. Both consumeAttributes and readDefinitionV1 default a
        // missing attribute to 0, so it still round-trips.
        if (_actionType != 0)
        {
            IQModelImplUtilities.setAttr(thisElement, "actionType", valuePersistor.stringValue(_actionType));
        }

        // A labels object that was created on demand but holds no locale and no default locale
        // writes no "Labels" element.
        if (_labels != null && (_labels.getLocales().size() > 0 || _labels.getDefaultLocale() != null))
        {
            writeForeignObjectUnderNewSubelement(_labels, thisElement, writingContext, "Labels");
        }
    }

    @SASScope
    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
    {
        super.consumeRelatedObjects(riHolder);
        // An absent "Labels" element leaves an empty string, so _labels is never null after
        // reading.
        _labels = (LocalizableString) riHolder.consumeForeignObject("Labels");
        if (_labels == null)
        {
            _labels = new LocalizablePersistableString();
        }
    }

    /**
     * Helper method that does most of the work of
     * {@link #setLabel(String, Locale)}.
     * 
     * @param localizableString
     *            the string to update
     * @param locale
     *            the locale, or <tt>null</tt> to mean the default viewer locale
     *            .
     * @param text
     *            new value, or <tt>null</tt> which clears text for this locale.
     * @param propertyChangeEventId
     *            The id of the event fired.
     */
    private void _updateLocalizableString(LocalizableString localizableString, Locale locale, String text,
            String propertyChangeEventId)
    {
        // A null locale means the default viewer locale, matching getLabel.
        if (locale == null)
        {
            locale = LocaleUtilities.getDefaultViewerLocale();
        }

        // A null string changes nothing and fires no event.
        if (localizableString != null)
        {
            List<Locale> knownLocales = localizableString.getLocales();

            if (text == null)
            {
                // Clearing an unknown locale is a no-op. Otherwise the event carries the locale as
                // old value and null as new.
                if (knownLocales.contains(locale))
                {
                    changeableCheck();
                    localizableString.clearText(locale);
                    fireChangeEvent(propertyChangeEventId, locale, null);
                }
            }
            else
            {
                // A newly added locale fires with null as old value and the locale as new.
                if (!knownLocales.contains(locale))
                {
                    changeableCheck();
                    localizableString.setText(text, locale);
                    fireChangeEvent(propertyChangeEventId, null, locale);
                }
                else
                {
                    String oldText = localizableString.getText(locale);
                    // Equal text skips the change check and the event. changeableCheck runs only
                    // when something will actually change.
                    if (!IQModelImplUtilities.same(oldText, text))
                    {
                        changeableCheck();
                        localizableString.setText(text, locale);
                        fireChangeEvent(propertyChangeEventId, locale, locale);
                    }
                }
            }
        }
    }

    @SASScope
    @Override
    protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons)
    {
        // by default, we add prompt usage checks -- so extenders don't need to
        // override this method
        accumulateReasonsPromptsAreUnusable(reasons);
    }

    @SASScope
    protected void accumulateReasonsPromptsAreUnusable(List<Reason> reasons)
    {
        // contributes no reasons by default; subclasses add prompt usage
        // checks for their related items as needed
    }

    /**
     * Returns a {@link MessageFormatter} that can be used to get the string
     * value of {@link #getActionType()}.
     * 
     * @return a MessageFormatter.
     */
    @SASScope
    protected MessageFormatter actionTypeMessageFormatter()
    {
        return IQModelImplUtilities.getMessageFormatter("BaseFilter.ActionType.toString.fmt.txt",
                Integer.valueOf(_actionType));
    }

    @Override
    public int getActionType()
    {
        return _actionType;
    }

    /**
     * Gets the {@link CompoundStep} object that is the parent of this step.
     * 
     * @return the parent {@link CompoundStep}.
     * 
     * @deprecated This method is not part of the released API.
     */
    @Deprecated
    @SASScope
    public CompoundStep getCompoundStep()
    {
        return _compoundStep;
    }

    @SASScope
    @Override
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
    {
        super.consumeAttributes(attrsProvider);
        _actionType = attrsProvider.consumeIntWrittenAsString("actionType", valuePersistor, 0);
    }

    /**
     * Returns the label of this step filter in the requested locale.
     * 
     * @param locale
     *            The requested locale.
     * @return The label of this step filter, or <code>null</code> if no
     *         labels are set.
     */
    @SASScope
    public String getLabel(Locale locale)
    {
        if (locale == null)
        {
            locale = LocaleUtilities.getDefaultViewerLocale();
        }

        String result = null;

        if (_labels != null)
        {
            result = _labels.getText(locale);
        }

        // With no text for the locale, falls back to the labels' toString(). Null is returned only
        // when no labels object exists.
        if (result == null && _labels != null)
        {
            result = _labels.toString();
        }

        return result;
    }

    
    @SASScope
    @Override
    public String getLabel()
    {
        Locale locale = LocaleUtilities.getDefaultViewerLocale();
        return getLabel(locale);
    }

    @SASScope
    @Override
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
    {
        String actionTypeStr = IQModelImplUtilities.getAttr(thisElement, "actionType");
        // A missing attribute gives 0, as in consumeAttributes.
        _actionType = valuePersistor.intValue(actionTypeStr, 0);
    }

    @SASScope
    @Override
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource,
            BusinessModel model) throws MetadataException
    {
        // The non-recursive form defaults recursive to true.
        this.replaceResource(oldResource, newResource, model, true);
    }

    @SASScope
    @Override
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource,
            BusinessModel model, boolean recursive) throws MetadataException
    {
        // no resources to replace in this class

    }

    @Override
    public void setActionType(int inActionType)
    {
        // Out-of-range values are logged and replaced by 0. The change event fires in every case,
        // even when the value does not change.
        if ((inActionType < 0) || (inActionType >= BaseFilter.ACTION_TYPE_PERSISTENCE_VALUES.length))
        {
            if (_logger.isEnabled(Level.ERROR))
            {
                _logger.error(IQModelImplUtilities.getMessage("BaseFilterBadDataAction.txt"));

            }
            _actionType = 0;
        }
        else
        {
            _actionType = inActionType;
        }
        fireChangeEvent(BaseFilter.EVENT_ACTION_TYPE_CHANGED);
    }

    /**
     * Sets the {@link CompoundStep} object that is the parent of this step.
     * 
     * @param compoundStep
     *            the {@link CompoundStep} object

     */
    @SASScope
    public void setCompoundStep(CompoundStep compoundStep)
    {
        _compoundStep = compoundStep;
    }

    /**
     * Sets the label of this step filter in the given locale. Setting the label
     * to null causes this step filter to lose its translation for the given
     * locale. If the object has one or more translations, they are saved as a
     * 'Labels' foreign object.
     * 
     * @param label
     *            The new value of the label property.
     * @param locale
     *            The locale for the label property, or <code>null</code> if the
     *            label property applies to the default viewer locale.
     */
    @SASScope
    public void setLabel(String label, Locale locale)
    {
        // _getLabels creates the labels when needed, so a first setLabel call always has a string
        // to update.
        LocalizableString labels = _getLabels();
        _updateLocalizableString(labels, locale, label, BaseFilter.EVENT_LOCALIZABLE_LABELS_CHANGED);
    }

    
    /**
     * Sets the label of this step filter in the default viewer locale. Setting
     * the label to null causes this step filter to lose its default viewer
     * translation.
     * 
     * @see #setLabel(String, Locale)
     * 
     * @param label
     *            The new value of the label property.
     */
    @SASScope
    @Override
    public void setLabel(String label)
    {
        Locale locale = LocaleUtilities.getDefaultViewerLocale();
        setLabel(label, locale);
    }

    @SASScope
    protected ExpressionInterface singleReplaceResources(ExpressionInterface prevExpr,
            BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model,
            boolean recursive) throws MetadataException
    {
        ExpressionInterface newExpr = (ExpressionInterface) Utils.replaceResource(prevExpr, oldResource, newResource,
                model, recursive);
        // This filter's listener moves from the old expression to the new one only when a
        // different object comes back. Null is allowed on either side.
        if (prevExpr != newExpr)
        {
            if (prevExpr != null)
            {
                prevExpr.removeListener(this);
            }
            if (newExpr != null)
            {
                newExpr.addListener(this);
            }
        }
        return newExpr;
    }

    // ------- Model item internal methods, sorted alphabetically --------

    @SASScope
    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
    {
    }

    @SASScope
    @Override
    protected String getDefinitionElementName()
    {
        return null;
    }

    @SASScope
    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject)
    {

    }

    @SASScope
    @Override
    public String toString()
    {
        return this.toString((Locale) null);
    }

}
