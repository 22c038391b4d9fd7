package com.ralnoro.iquery.metadata.expr.olap;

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
 * OLAP Business Layer: superclass of the time range filter expressions (a range given by start
 * and end members, or by a range prompt); holds the level the range is taken on.
 */
@SASScope
public abstract class AbstractTimeRangeFilterExpression extends BaseFilterExpression
{
    /**
     * Event fired when the {@link #setLevelName level} changes.
     */
    public static final String EVENT_TIME_LEVEL_NAME_CHANGED = "The level name attribute has changed";

    /**
     * Null until a level is set or read: a ConstantExpression holding a level name, or another
     * expression such as a prompt.
     */
    private ExpressionInterface _level = null;

    private static final Logger _logger = LogManager.getLogger(AbstractTimeRangeFilterExpression.class);

    protected AbstractTimeRangeFilterExpression()
    {
    }

    /**
     * Sets the level by name; the name is kept as a character constant.
     */
    public void setLevel(String level) throws IllegalArgumentException
    {
        Preconditions.ensureNonNull(level, "level", _logger);
        setLevelName(newLevelConstant(level));
    }

    /**
     * Sets the level as an expression (a constant level name or a prompt).
     */
    public void setLevelName(ExpressionInterface level)
    {
        Preconditions.ensureNonNull(level, "level", _logger);
        ExpressionInterface old = _level;
        moveListeningTo(old, level);
        _level = level;
        fireChangeEvent(EVENT_TIME_LEVEL_NAME_CHANGED);
    }

    /**
     * @return the level name of a constant level; "" when the level is unset or is a prompt.
     */
    public String getLevel()
    {
        return _level instanceof ConstantExpression ? ((ConstantExpression) _level).getValue() : "";
    }

    /**
     * @return the level expression, or null if none is set.
     */
    public ExpressionInterface getLevelName()
    {
        return _level;
    }

    /**
     * @return true if the prompt asks for OLAP member names.
     */
    protected boolean isOLAPMemberNameDefinition(Prompt prompt)
    {
        return isValidOlapMemberPrompt(prompt);
    }

    private static ConstantExpression newLevelConstant(String level)
    {
        ConstantExpression constant = new ConstantExpression();
        constant.setExpressionType(3);
        constant.setValue(level);
        return constant;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        AbstractTimeRangeFilterExpression clone = (AbstractTimeRangeFilterExpression) super.clone();
        clone._level = cloneReferencedExpression(_level);
        return clone;
    }

    @Override
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
    {
        super.writeDefinition(thisElement, writingContext);
        writeRelatedObject(_level, thisElement, writingContext, "Level");
    }

    @Override
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
    {
        super.consumeAttributes(attrsProvider);
        String level = attrsProvider.consumeAttr("levelName");
        if (level != null)
        {
            _level = newLevelConstant(level);
        }
    }

    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
    {
        super.consumeRelatedObjects(riHolder);
        Object level = riHolder.consumeObject("Level");
        if (level != null)
        {
            _level = (ExpressionInterface) level;
        }
        listenTo(_level);
    }

    @Override
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException
    {
        super.readDefinitionV1(thisElement, readingContext);
        String level = IQModelImplUtilities.getAttr(thisElement, "levelName");
        if (level != null)
        {
            _level = newLevelConstant(level);
        }
    }

    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
    {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        if (_level instanceof ModelItem)
        {
            intoList.add(_level);
        }
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject)
    {
        super.replaceDirectReferences(oldObject, newObject);
        _level = (ExpressionInterface) replace(_level, oldObject, newObject);
    }

    @Override
    protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons)
    {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        // A resolved level must be of character type (3).
        if (!isUnresolved() && _level != null)
        {
            int expType = _level.getExpressionType();
            if (expType != 3)
            {
                List<Integer> expTypes = ExpressionUtil.getJdbcTypes(expType);
                Object[] reasonArgs = { _level, JDBCDataTypeInfo.getJDBCTypeString(1),
                        JDBCDataTypeInfo.getJDBCTypeString(expTypes.get(0).intValue()) };
                reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 226, "DataItemTimeFilterBadExpressionType.fmt.txt", reasonArgs));
            }
        }
    }

    @Override
    protected void accumulateReasonsPromptsAreUnusable(List<Reason> reasons)
    {
        super.accumulateReasonsPromptsAreUnusable(reasons);
        // A prompted level must be a single selection prompt.
        if (_level instanceof Prompt && !ExpressionUtil.isSingleSelectionPrompt((Prompt) _level))
        {
            reasons.add(new Reason(this, Reason.REASON_INVALID_MODELING, 225,
                    "Expression.OnlySingleSelectionPromptsAreSupported.fmt.txt", this, _level));
        }
    }
}
