package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.Preconditions;
import com.ralnoro.storage.jdbc.JDBCDataTypeInfo;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Serves as the superclass of the time range filters, contains the 'level'
 * attribute.
 */
@SASScope
abstract class AbstractTimeRangeFilter extends BaseFilter
{
    /**
     * Event identifier that indicates that the {@link #setLevelName level name},
     * and therefore {@link #getDisplayedText displayed text}, has changed.
     */
    public static final String EVENT_TIME_LEVEL_NAME_CHANGED = "The level name attribute has changed";

    /**
     * Null until a level is set or read. Holds either a ConstantExpression built from a plain name
     * or any other expression given to setLevelName, such as a prompt.
     */
    protected ExpressionInterface _level = null;

    private static final Logger _logger = LogManager.getLogger(AbstractTimeRangeFilter.class);

    /**
     * Creates a {@link AbstractTimeRangeFilter} object. The level is not
     * initialized.
     */
    public AbstractTimeRangeFilter()
    {
        // empty
    }

    /**
     * Sets the name of the item to be used to filter the data; represented by a
     * ConstantExpression, this name is the same as the level name.
     * 
     * @param level
     *            the name of the item to be used to filter the data
     * @throws IllegalArgumentException
     *             if level is <tt>null</tt>
     */
    public void setLevel(String level) throws IllegalArgumentException
    {
        Preconditions.ensureNonNull(level, "level", _logger);
        ConstantExpression constant = new ConstantExpression();
        // The level uses expression type 3, the only type that
        // accumulateReasonsItemItselfIsUnusable accepts without reporting a reason.
        constant.setExpressionType(3);
        constant.setValue(level);
        _level = constant;
        fireChangeEvent(AbstractTimeRangeFilter.EVENT_TIME_LEVEL_NAME_CHANGED);
    }

    /**
     * Sets the name of the business item used to filter the data.
     * 
     * @param level
     *            The name of the business item used to filter the data.
     */
    public void setLevelName(ExpressionInterface level)
    {
        Preconditions.ensureNonNull(level, "level", _logger);

        _level = level;
        fireChangeEvent(AbstractTimeRangeFilter.EVENT_TIME_LEVEL_NAME_CHANGED);
    }

    /**
     * Returns text only for a constant level. A level that is unset, a prompt or any other
     * expression gives "" rather than null.
     */
    public String getLevel()
    {
        String level;
        if (_level instanceof ConstantExpression)
        {
            ConstantExpression constant = (ConstantExpression) _level;
            level = constant.getValue();
        }
        else
        // returning "" covers the uninitialized case and also the case when a
        // prompt is set
        {
            level = "";
        }
        return level;
    }

    public ExpressionInterface getLevelName()
    {
        return _level;
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
    {
        super.writeDefinition(thisElement, writingContext);
        // Written as the "Level" related object, which consumeRelatedObjects reads back.
        writeRelatedObject(_level, thisElement, writingContext, "Level");
    }

    @Override
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
    {
        super.consumeAttributes(attrsProvider);
        // The levelName attribute, when present, becomes a constant level of type 3, the same as
        // setLevel builds.
        String level = attrsProvider.consumeAttr("levelName");
        if (level != null)
        {
            ConstantExpression constant = new ConstantExpression();
            constant.setExpressionType(3);
            constant.setValue(level);
            _level = constant;
        }
    }

    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
    {
        super.consumeRelatedObjects(riHolder);
        // A "Level" object from the holder replaces any level taken from levelName; without one
        // that level is kept.
        ExpressionInterface level = (ExpressionInterface) riHolder.consumeObject("Level");
        if (level != null)
            _level = level;
    }

    @Override
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
    {
        super.readDefinitionV1(thisElement, readingContext);
        String level = IQModelImplUtilities.getAttr(thisElement, "levelName");
        if (level != null)
        {
            ConstantExpression constant = new ConstantExpression();
            constant.setExpressionType(3);
            constant.setValue(level);
            _level = constant;
        }
    }

    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
    {
        if (_level != null)
        {
            // A null level is left out so that reference walks never see a null item.
            intoList.add(_level);
        }
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject)
    {
        _level = (ExpressionInterface) replace(_level, oldObject, newObject);
    }

    @Override
    protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons)
    {
        super.accumulateReasonsItemItselfIsUnusable(reasons);

        // Unresolved filters are not checked. Any resolved level whose type is not 3 adds a reason
        // naming the level, the string for JDBC type 1, and the first JDBC type mapped from the
        // level's type.
        if (!isUnresolved() && _level != null)
        {
            int expType = _level.getExpressionType();
            if (expType != 3)
            {
                List<Integer> expTypes = ExpressionUtil.getJdbcTypes(expType);
                Object[] reasonArgs = { _level, JDBCDataTypeInfo.getJDBCTypeString(1),
                        JDBCDataTypeInfo.getJDBCTypeString(expTypes.get(0).intValue()), };
                Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 226,
                        "DataItemTimeFilterBadExpressionType.fmt.txt", reasonArgs);
                reasons.add(reason);
            }
        }
    }

    @Override
    protected void accumulateReasonsPromptsAreUnusable(List<Reason> reasons)
    {
        super.accumulateReasonsPromptsAreUnusable(reasons);

        // Only prompt levels are checked here. A prompt that is not single-selection adds a
        // reason.
        if (_level instanceof Prompt)
        {
            if (!ExpressionUtil.isSingleSelectionPrompt((Prompt) _level))
            {
                Reason notSingleSelectionPrompt = new Reason(this, Reason.REASON_INVALID_MODELING, 225,
                        "Expression.OnlySingleSelectionPromptsAreSupported.fmt.txt", this, _level);
                reasons.add(notSingleSelectionPrompt);
            }
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        AbstractTimeRangeFilter clone = (AbstractTimeRangeFilter) super.clone();
        // Gives the clone its own level expression instead of the reference that super.clone()
        // carried over.
        clone._level = cloneReferencedExpression(_level);
        return clone;
    }
}
