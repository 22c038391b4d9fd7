package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.ModelVersion;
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
import com.ralnoro.iquery.metadata.expr.olap.BaseFilterExpression;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.Preconditions;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.jdbc.JDBCDataTypeInfo;

import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@SASScope("ALL")
@SubjectToChange
public class DataItemTimeNParallelPeriodsFilter extends DataItemTimeFilter {

    public static final String EVENT_DATE_CHANGED = "The Date attribute has changed";
    public static final String EVENT_TIME_LEVEL_NAME_CHANGED = "The level name attribute has changed";
    
    private ExpressionInterface _dateMember = null;
    private ExpressionInterface _level = null;
    /**
     * Every setter of the date member sets this. It is null only on a new instance or when read
     * without a "DataLocale" object.
     */
    private Locale _memberLocale = null;
    private static final Logger _logger = LogManager.getLogger(DataItemTimeNParallelPeriodsFilter.class);
    
    /**
     * Creates a new DataItemTimeNParallelPeriodsFilter
     */
    public DataItemTimeNParallelPeriodsFilter() {
        super();
    }

    /**
     * Creates a new DataItemTimeNParallelPeriodsFilter with the given parameters
     */

    public DataItemTimeNParallelPeriodsFilter(int nPeriods, String searchDirection,
                                              String levelName, String date)
        throws IllegalArgumentException {
        super();
            // The setters run in this order and each fires a change event. A null level name or
            // date throws after the earlier setters have already applied.
            setnPeriods(nPeriods);
            setSearchDirection(searchDirection);
            setLevelName(levelName);
            setDateMember(date);
    }

    /**
     * Creates a new DataItemTimeNParallelPeriodsFilter from expressions.
     */
    @SASScope
    public DataItemTimeNParallelPeriodsFilter(ExpressionInterface periods,
                                              String searchDirection,
                                              ExpressionInterface level,
                                              ExpressionInterface dateMember)
        throws IllegalArgumentException {
            super();
            setPeriods(periods);
            setSearchDirection(searchDirection);
            setLevel(level);
            setMember(dateMember);
    }

    /**
     * Sets the Named Level of the DataItemTimeNParallelPeriodsFilter.
     *      
     * @param levelName The name of the level.
     * @throws com.ralnoro.iquery.IQueryServicesIllegalArgumentException if passed a null level name.
     */
    public void setLevelName(String levelName) throws IllegalArgumentException {
        // A null name is logged and thrown, so _level keeps its old value and no event fires.
        if (levelName != null) {
            ConstantExpression constant = new ConstantExpression();
            // Type 3 is the only type accepted by accumulateReasonsItemItselfIsUnusable, so a
            // level set by name never adds a bad-type reason.
            constant.setExpressionType(3);
            constant.setValue(levelName);
            
            _level = constant;
            fireChangeEvent(EVENT_TIME_LEVEL_NAME_CHANGED);
        }
        else {
            
            MessageFormatter errmsg =
                IQModelImplUtilities.getMessageFormatter("DataItemTimeFilterNullLevelName.txt");
                _logger.error(errmsg);
            throw new IQueryServicesIllegalArgumentException(errmsg);
        }

    }

    /**
     * Sets the Named Level of the DataItemTimeNParallelPeriodsFilter.
     *      
     * @param level The level expression.
     * @throws com.ralnoro.iquery.IQueryServicesIllegalArgumentException if passed a null level.
     */
    public void setLevel(ExpressionInterface level) {
        if (level != null) {           
            _level = level;
            fireChangeEvent(EVENT_TIME_LEVEL_NAME_CHANGED);
        }
        else {
            
            MessageFormatter errmsg =
                IQModelImplUtilities.getMessageFormatter("DataItemTimeFilterNullLevelName.txt");
            _logger.error(errmsg);
            throw new IQueryServicesIllegalArgumentException(errmsg);
        }

    }

    /**
     * Sets the Date value of the DataItemTimeNParallelPeriodsFilter.
     *      
     * @param date The date.
     * @throws java.lang.IllegalArgumentException if passed a null date.
     */
    public void setDateMember(String date) throws IllegalArgumentException {
        Preconditions.ensureNonNull(date, "date", _logger);
        ConstantExpression constant = new ConstantExpression();
        constant.setExpressionType(3);
        constant.setValue(date);
        
        // The event fires before _memberLocale is updated, so listeners still see the old locale
        // alongside the new date.
        _dateMember = constant;
        fireChangeEvent(EVENT_DATE_CHANGED);

        // A plain string date is taken to be in the default viewer locale.
        Locale locale = LocaleUtilities.getDefaultViewerLocale();
        _memberLocale = locale;
    }
    
    /**
     * Sets the Date value of the DataItemTimeNParallelPeriodsFilter.
     *      
     * @param date The date.
     * @throws java.lang.IllegalArgumentException if passed a null date.
     */
    public void setMember(ExpressionInterface date) throws IllegalArgumentException {
        // Passing null makes the two-argument form fall back to the default viewer locale, so the
        // previous locale is never kept.
        setMember(date, null);
    }

    /**
     * Sets the Date value of the DataItemTimeNParallelPeriodsFilter.
     *      
     * @param date The date.
     * @param valueLocale the locale of the supplied member expressions's values. 
     * If null or not provided explictly, then the default locale is assumed.
     * @throws java.lang.IllegalArgumentException if passed a null date.
     */
    public void setMember(ExpressionInterface date, Locale valueLocale) throws IllegalArgumentException {
        Preconditions.ensureNonNull(date, "date", _logger);
        _dateMember = date;
        // As in setDateMember, the event fires before _memberLocale changes.
        fireChangeEvent(EVENT_DATE_CHANGED);

        // Fall back to the default viewer locale when none is given.
        Locale locale = (valueLocale != null ? valueLocale : LocaleUtilities.getDefaultViewerLocale());
        _memberLocale = locale;
    }
    
    /**
     * Gets the locale of the date member expression's values.
     *      
     * @return the locale of the expression or null.
     */
    public Locale getMemberLocale () {
        return _memberLocale;
    }
    
      
    /**
     * Returns a constant expression's string value, or an empty string otherwise.
     */
    public String getDateMember() {
        String dataMember;
        if (_dateMember instanceof ConstantExpression) {
            ConstantExpression constant = (ConstantExpression) _dateMember;
            // Returns "" when _dateMember is null or is not a constant.
            dataMember = constant.getValue();
        } else {
            dataMember = "";
        }

        return dataMember;
    }
    
    /**
     * Returns the Date of the DataItemTimeNParallelPeriodsFilter.
     * The date may be any expression, such as a prompt reference.
     * @return The Date value.
     */
    public ExpressionInterface getMember() {
        return _dateMember;
    }

 
    /**
     * Returns a constant expression's string value, or an empty string otherwise.
     */
    public String getLevelName() {
        String level;
        if (_level instanceof ConstantExpression) {
            ConstantExpression constant = (ConstantExpression) _level;
            // Returns "" when _level is null or not a constant.
            level = constant.getValue();
        } else {
            level = "";
        }

        return level;
    }

    /**
     * Returns the Named Level of the DataItemTimeNParallelPeriodsFilter.
     * The level may be any expression, such as a prompt reference.
     * @return The Named Level. 
     */
    public ExpressionInterface getLevel() {
        return _level;
    }


    /**
     * @return "DataItemTimeNParallelPeriodsFilter"
     */
    @SASScope
    protected String getDefinitionElementName() {
        return "DataItemTimeNParallelPeriodsFilter";
    }

    /**
     * Writes out the date member and "Level" as related objects, and the
     * member locale if one is set.
     */
    @SASScope
    public void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException 
    { 
        super.writeDefinition(thisElement, writingContext);
        writeRelatedObject(_dateMember, thisElement, writingContext, "DateMember");
        writeRelatedObject(_level, thisElement, writingContext, "Level");
        // The locale is written only when set, and only then is VERSION_94 reported to the writing
        // context, so definitions without a locale leave the model version alone.
        if(_memberLocale != null) {
          writeDataLocale(_memberLocale, thisElement, writingContext, "DataLocale");
          writingContext.adjustModelVersion(ModelVersion.VERSION_94);
        }
    }
    
    @SASScope
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);

        // Consume out the attributes.
        String dateMember = attrsProvider.consumeAttr("dateMember");
        // Attributes carry the plain-string form. They are wrapped into type 3 constants like the
        // setters do, without change events and without setting _memberLocale.
        if (dateMember != null) {
            ConstantExpression constant = new ConstantExpression();
            constant.setExpressionType(3);
            constant.setValue(dateMember);
            _dateMember = constant;
        }

        String level = attrsProvider.consumeAttr("levelName");
        if (level != null) {
            ConstantExpression constant = new ConstantExpression();
            constant.setExpressionType(3);
            constant.setValue(level);
            _level = constant;
        }
    }


    @SASScope
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);

        // Consume out the relationships
        Object level = riHolder.consumeObject("Level");
        if (level != null) {
            _level = (ExpressionInterface) level;
        }
        // The level and date member are replaced only when the holder supplies them, so constants
        // built earlier from the "dateMember" and "levelName" attributes are kept otherwise.
        Object dateMember = riHolder.consumeObject("DateMember");
        if (dateMember != null) {
            _dateMember = (ExpressionInterface) dateMember;
        }
        _memberLocale = (Locale) riHolder.consumeForeignObject("DataLocale");
    }


    @SASScope
    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext)
        throws MetadataException {
            super.readDefinitionV1(thisElement, readingContext);
            
            // Consume out the attributes.
            String dateMember = IQModelImplUtilities.getAttr(thisElement, "dateMember");
            if (dateMember != null) {
                ConstantExpression constant = new ConstantExpression();
                constant.setExpressionType(3);
                constant.setValue(dateMember);
                _dateMember = constant;
            }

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

        boolean isUnresolved = isUnresolved();
        // Type checks apply only to resolved items. The level and the date member are checked
        // separately, so up to two reasons can be added.
        if (!isUnresolved) {
            if (_level != null) {
                int expType = _level.getExpressionType();
                if (expType != 3) {
                    // Only the first JDBC type mapped from the expression type is named in the
                    // reason message.
                    List expTypes = ExpressionUtil.getJdbcTypes(expType);
                    Object[] reasonArgs = new Object[] {
                        _level,
                        JDBCDataTypeInfo.getJDBCTypeString(1),
                        JDBCDataTypeInfo.getJDBCTypeString((Integer) expTypes.get(0))
                    };

                    Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 226, "DataItemTimeFilterBadExpressionType.fmt.txt", reasonArgs); 
                    reasons.add(reason);
                }
            }

            if (_dateMember != null) {
                int expType = _dateMember.getExpressionType();
                if (expType != 3) {
                    List expTypes = ExpressionUtil.getJdbcTypes(expType);
                    Object[] reasonArgs = new Object[] {
                        _dateMember,
                        JDBCDataTypeInfo.getJDBCTypeString(1),
                        JDBCDataTypeInfo.getJDBCTypeString((Integer) expTypes.get(0))
                    };

                    Reason reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 226, "DataItemTimeFilterBadExpressionType.fmt.txt", reasonArgs); 
                    reasons.add(reason);
                }
            }
        }
    }

    @SASScope
    protected void accumulateReasonsPromptsAreUnusable(List<Reason> reasons) {
        super.accumulateReasonsPromptsAreUnusable(reasons);

        if (_level instanceof Prompt) {
            Prompt prompt = (Prompt) _level;

            // A prompt used as the level must allow a single selection only.
            if (!ExpressionUtil.isSingleSelectionPrompt(prompt)) {
                Reason notSingleSelectionPrompt =
                    new Reason(this, Reason.REASON_INVALID_MODELING, 
                               225, 
                               "Expression.OnlySingleSelectionPromptsAreSupported.fmt.txt",
                               new Object[] { this, _level });
                reasons.add(notSingleSelectionPrompt);
            }
        }


        if (_dateMember instanceof Prompt) {
            Prompt promptMember = (Prompt) _dateMember;
            // A date member prompt is judged by the OLAP member prompt test rather than the
            // single-selection test used for the level.
            if (!BaseFilterExpression.isValidOlapMemberPrompt(promptMember)) {
                Reason reason = new Reason(this, 
                                           Reason.REASON_INVALID_MODELING, 
                                           225, 
                                           "Expression.InvalidSingleSelectOlapMemberPrompt.fmt.txt", 
                                           new Object[] {this, _dateMember}); 
                reasons.add(reason);
            }
        }
    }

    
    @SASScope
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);

        // Only expressions that are model items are reported as references; constants built from
        // plain strings are not.
        if (_level instanceof AbstractModelItem) {
            intoList.add(_level);
        }
        if (_dateMember instanceof AbstractModelItem) {
            intoList.add(_dateMember);
        }
    }

    @SASScope
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);

        // Both fields are checked, so one old object used as both level and date is replaced in
        // both. A replacement that is not an ExpressionInterface throws ClassCastException.
        _level = (ExpressionInterface) replace(_level, oldObject, newObject);
        _dateMember = (ExpressionInterface) replace(_dateMember, oldObject, newObject);
    }


   
    @SASScope 
    public Object clone() throws CloneNotSupportedException {
        DataItemTimeNParallelPeriodsFilter newClone = (DataItemTimeNParallelPeriodsFilter) super.clone();

        // The locale reference copied by super.clone() is shared, which is fine because Locale is
        // immutable. Only the two expressions are replaced with what cloneReferencedExpression
        // returns.
        newClone._level = cloneReferencedExpression(_level);
        newClone._dateMember = cloneReferencedExpression(_dateMember);

        return newClone;
    }
    
    @SASScope
    public String toString(Locale locale) {
        // The expressions themselves are formatted, not the string getters, so prompts appear too.
        // The member locale is not part of the text.
        MessageFormatter message = 
            IQModelImplUtilities.getMessageFormatter( "DataItemTimeNParallelPeriodsFilter.toString.fmt.txt", 
                                                      actionTypeMessageFormatter(),
                                                      getPeriods(),
                                                      getSearchDirection(),
                                                      _level,
                                                      _dateMember);
        return message.getMessage(locale);
    }
}
