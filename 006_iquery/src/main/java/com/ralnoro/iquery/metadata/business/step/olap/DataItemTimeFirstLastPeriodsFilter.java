/*
 * Models an OLAP time filter that selects a number of first or last periods at a level: to the
 * inherited period count and search direction it adds one level expression. The level can be given
 * as a plain name, which is wrapped in a constant expression, or as any expression, such as a
 * prompt. writeDefinition stores the level as a "Level" related object. On reading, a "levelName"
 * attribute becomes a constant, and consumeRelatedObjects then lets a "Level" object replace it.
 * Validation hooks add reasons for a level that is not of expression type 3 or is a prompt
 * allowing more than one selection, and reference hooks expose, replace and clone the level along
 * with the superclass state.
 */
package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.Preconditions;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.jdbc.JDBCDataTypeInfo;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class DataItemTimeFirstLastPeriodsFilter extends DataItemTimeFilter {
    
    public static final String EVENT_TIME_LEVEL_NAME_CHANGED = "The level name attribute has changed";
    /**
     * Stays null after the no-argument constructor until a setter or one of the read hooks fills
     * it, which is why getLevel is marked nullable and every check below tests for null or type
     * first.
     */
    private ExpressionInterface _level = null;
    
    
    /**
     * Passed to Preconditions so that a rejected null argument is logged under this class.
     */
    private static final Logger _logger = LogManager.getLogger(DataItemTimeFirstLastPeriodsFilter.class);
    
    /**
     * Creates a new DataItemTimeFirstLastPeriodsFilter
     */
    public DataItemTimeFirstLastPeriodsFilter() {
        super();
    }
    
    /**
     * Creates a new DataItemTimeFirstLastPeriodsFilter
     */
    @Deprecated
    public DataItemTimeFirstLastPeriodsFilter(int nPeriods,
                                                    String searchDirection,
                                                    String levelName)
        throws IllegalArgumentException {
            super();
            // Each call goes through the public setter, so each can throw on a bad argument and
            // fires its own change event.
            setnPeriods(nPeriods);
            setSearchDirection(searchDirection);
            setLevelName(levelName);            
    }

    /**
     * Creates a new DataItemTimeFirstLastPeriodsFilter from expressions.
     */
    @SASScope
    public DataItemTimeFirstLastPeriodsFilter(ExpressionInterface periods,
                                              String searchDirection,
                                              ExpressionInterface level)
        throws IllegalArgumentException {
            super();
            setPeriods(periods);
            setSearchDirection(searchDirection);
            setLevel(level);
    }

    @Deprecated
    public void setLevelName(String levelName) throws IllegalArgumentException { 
        Preconditions.ensureNonNull(levelName, "levelName", _logger);
        ConstantExpression constant = new ConstantExpression();
        // Expression type 3 is the one type that accumulateReasonsItemItselfIsUnusable accepts
        // without adding a reason, so a level built from a name passes that check.
        constant.setExpressionType(3);
        constant.setValue(levelName);
        
        _level = constant;
        // The event is fired only after _level is assigned, so listeners that read the level see
        // the new value.
        fireChangeEvent(EVENT_TIME_LEVEL_NAME_CHANGED);
    }

    /**
     * Returns a constant expression's string value, or an empty string otherwise.
     */
    public String getLevelName() {
        String level;
        // A prompt or other non-constant level also gives "", so getLevelName can be empty while
        // getLevel is non-null.
        if (_level instanceof ConstantExpression) {
            ConstantExpression constant = (ConstantExpression) _level;
            // Returns "" when _level is null or is not a constant.
            level = constant.getValue();
        } else {
            level = "";
        }

        return level;
    }

    /**
     * Sets the Named Level of the DataItemTimeFirstLastPeriodsFilter.
     *      
     * @param levelName The name of the level.
     * @throws com.ralnoro.iquery.IQueryServicesIllegalArgumentException if passed a null level name.
     */
    public void setLevel(@Nonnull ExpressionInterface levelName) {
        // Null is rejected here too, so once set, the level cannot be cleared again through the
        // setters.
        Preconditions.ensureNonNull(levelName, "levelName", _logger);
        _level = levelName;
        fireChangeEvent(EVENT_TIME_LEVEL_NAME_CHANGED);
    }

    /**
     * Returns the Named Level of the DataItemTimeFirstLastPeriodsFilter.
     * The level may be any expression, such as a prompt reference.
     * @return The Named Level. Null, if there is no related object.
     */
    @Nullable
    public ExpressionInterface getLevel() {
        return _level;
    }


    /**
     * @return "DataItemTimeFirstLastPeriodsFilter"
     */
    @SASScope
    protected String getDefinitionElementName() {
        return "DataItemTimeFirstLastPeriodsFilter";
    }

    /**
     * Writes out "level" as a related object.
     */
    @SASScope
    public void writeDefinition(Element thisElement, WritingContext writingContext)
        throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // The role name "Level" must match the one consumeRelatedObjects reads, or the level is
        // lost on a round trip.
        writeRelatedObject(_level, thisElement, writingContext, "Level");
    }
    
    @SASScope
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // Unlike the setters, this read path assigns the constant directly and fires no change
        // event. A missing attribute leaves _level as it was.
        String level = attrsProvider.consumeAttr("levelName");
        if (level != null) {
            ConstantExpression constant = new ConstantExpression();
            constant.setExpressionType(3);
            constant.setValue(level);
            _level = constant;
        }
    }

    /**
     * Reads the "Level" related object.
     */
    @SASScope
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // A "Level" object replaces any constant built earlier from a "levelName" attribute;
        // without one that constant is kept.
        ExpressionInterface level = (ExpressionInterface) riHolder.consumeObject("Level");
        if (level != null)
            _level = level;
    }

    @SASScope
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext)
        throws MetadataException {
            super.readDefinitionV1(thisElement, readingContext);
            // Same conversion as consumeAttributes, but for the attribute form read by
            // readDefinitionV1.
            String level = IQModelImplUtilities.getAttr(thisElement, "levelName");
            if (level != null) {
                ConstantExpression constant = new ConstantExpression();
                constant.setExpressionType(3);
                constant.setValue(level);
                _level = constant;
            }
    }

    @SASScope
    protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);

        // The type check is skipped while the item is unresolved, so no reason about the level is
        // added until resolution succeeds.
        boolean isUnresolved = isUnresolved();
        if (!isUnresolved) {
            if (_level != null) {
                int expType = _level.getExpressionType();
                if (expType != 3) {
                    // The message takes the first JDBC type mapped from the level's expression
                    // type, so getJdbcTypes must return at least one entry for any type other than
                    // 3.
                    List expTypes = ExpressionUtil.getJdbcTypes(expType);
                    Object[] reasonArgs = new Object[] {
                        _level,
                        JDBCDataTypeInfo.getJDBCTypeString(1),
                        JDBCDataTypeInfo.getJDBCTypeString((Integer) expTypes.get(0))
                    };

                    // The reason carries three arguments: the level, the type string for code 1,
                    // and the level's own first JDBC type string.
                    Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 226, "DataItemTimeFilterBadExpressionType.fmt.txt", reasonArgs); 
                    reasons.add(reason);
                }
            }
        }
    }

    @SASScope
    protected void accumulateReasonsPromptsAreUnusable(List<Reason> reasons) {
        super.accumulateReasonsPromptsAreUnusable(reasons);

        // Only prompt levels are checked here. A constant or other expression adds no reason in
        // this method.
        if (_level instanceof Prompt) {
            Prompt prompt = (Prompt) _level;

            if (!ExpressionUtil.isSingleSelectionPrompt(prompt)) {
                Reason notSingleSelectionPrompt =
                    new Reason(this, Reason.REASON_INVALID_MODELING, 
                               225, 
                               "Expression.OnlySingleSelectionPromptsAreSupported.fmt.txt",
                               new Object[] { this, _level });
                reasons.add(notSingleSelectionPrompt);
            }
        }
    }

    @SASScope
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);

        // Only a level that is a model item is reported as a downward reference. Other expression
        // kinds are left out of intoList.
        if (_level instanceof AbstractModelItem) {
            intoList.add(_level);
        }
    }

    @SASScope
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);

        // The result of replace is stored back, so whatever replace returns for the current level
        // becomes the new level.
        _level = (ExpressionInterface) replace(_level, oldObject, newObject);
    }

    @SASScope
    public Object clone() throws CloneNotSupportedException {
        DataItemTimeFirstLastPeriodsFilter newClone =
            (DataItemTimeFirstLastPeriodsFilter) super.clone();

        // After super.clone, the copy's level is set from cloneReferencedExpression(_level) rather
        // than left as the field copied by super.clone.
        newClone._level = cloneReferencedExpression(_level);

        return newClone;
    }

    /**
     * Returns a human readable, localized representation of this DataItemTimeFirstLastPeriodsFilter.
     */
    @SASScope
    public String toString(Locale locale) {
        // The level expression itself is passed, not getLevelName, so a prompt level still shows
        // in the text. The arguments are given in the order action type, periods, direction,
        // level.
        MessageFormatter message = 
            IQModelImplUtilities.getMessageFormatter( "DataItemTimeFirstLastPeriodsFilter.toString.fmt.txt",
                            actionTypeMessageFormatter(), 
                            getPeriods(),
                            getSearchDirection(),
                            _level);

        return message.getMessage(locale);
    }
}
