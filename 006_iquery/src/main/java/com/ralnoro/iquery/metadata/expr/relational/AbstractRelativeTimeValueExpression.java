package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.impl.AbstractExpression;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.serverprop.ConnectionType;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFactoryInterface;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFactory;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.Preconditions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This class represents a time value shifted relative to another value. It may be based upon a
 * date, datetime, or time item. The attributes are a shift alignment, a shift unit, a shift
 * direction, a shift multiplier and an expression to establish the base for the shift. If no base
 * expression is given, the base relative time of the subclass is used.
 * <p>
 * When a simple form is not possible, the query text is generated as a SAS <code>intnx</code>
 * call built from the unit, the base value, the signed multiplier and the alignment.
 */
@SASScope("ALL")
@SubjectToChange
public abstract class AbstractRelativeTimeValueExpression extends AbstractExpression {


    /**
     * The value of the shift unit has been changed.
     */
    @SubjectToChange
    public static final String EVENT_UNIT_CHANGED = "Unit changed";
    /** The value of the shift multiplier has been changed. */
    @SubjectToChange
    public static final String EVENT_MULTIPLIER_CHANGED = "Multiplier changed";
    /** The value of the shift alignment has been changed. */
    @SubjectToChange
    public static final String EVENT_ALIGNMENT_CHANGED = "Alignment changed";
    /** The value of the shift direction has been changed. */
    @SubjectToChange
    public static final String EVENT_SHIFT_DIRECTION_CHANGED = "Shift Direction changed";
    /** The value of the shift from expression has been changed. */
    @SubjectToChange
    public static final String EVENT_SHIFT_FROM_CHANGED = "Shift from changed";
    /** To which item is the shift related? If "null", then the base relative time is used. */
    private ExpressionInterface _shiftingFrom = null;
    /**
     * How to align the periods.
     */
    private TimeShiftAlignment _shiftAlignment = null;
    /** What type of unit to shift? */
    private TimeShiftUnit _shiftUnit = null;
    /** Is it ahead or previous? */
    private TimeShiftDirection _shiftDirection = null;
    /**
     * The number of units to shift. The direction determines the sign.
     */
    private int _shiftMultiplier;
    /** True if this instance should be treated as constant. */
    private boolean _constant = false;
    /**
     * Used only for the warning when setShiftingFrom is given this object.
     */
    private static final Logger _logger = LogManager.getLogger(AbstractRelativeTimeValueExpression.class);


    /**
     * Protected default constructor.
     */
    @SASScope
    protected AbstractRelativeTimeValueExpression() {

    }


    /**
     * Constructor that defines all values directly instead of through the mutators. Note that the
     * reference to "from" and the unit are not copied, but simply aliased. The "from" expression
     * is only kept if it is a valid shift-from expression.
     *
     * @param exp the expression to shift from.
     * @param unitValue the unit to apply the shift to.
     * @param directionValue the direction to apply to the multiplier.
     * @param multiplierValue the number of period-of-unit shifts to apply in the direction to the
     *        base date.
     * @param alignmentValue the alignment to apply to the base value.
     * @param isConstant if true this instance can never be modified.
     */
    @SASScope
    protected AbstractRelativeTimeValueExpression(ExpressionInterface exp,
                                  TimeShiftUnit unitValue,
                                  TimeShiftDirection directionValue,
                                  int multiplierValue,
                                  TimeShiftAlignment alignmentValue,
                                  boolean isConstant) {
        // Fields are set directly, so no change events fire. Neither a null value nor a negative
        // multiplier is rejected here, unlike in the setters.
        _shiftUnit = unitValue;
        _shiftDirection = directionValue;
        _shiftMultiplier = multiplierValue;
        _shiftAlignment = alignmentValue;
        // isValidShiftFrom is abstract and runs here, before the subclass constructor body. An
        // override must therefore not depend on the subclass's own instance fields. An invalid
        // expression is dropped and the field stays null, so the base relative time is used.
        if (isValidShiftFrom(exp)) {
            _shiftingFrom = exp;
        }
        // This is set last. From here on, every setter throws MetadataException when it is true.
        _constant = isConstant;
    }


    /**
     * Create a new relative date expression.
     *
     * @return the object representing date value
     */
    @SubjectToChange
    public static AbstractRelativeTimeValueExpression getRelativeSASDateExpression() {
        // Each call builds a new instance.
        return new RelativeDateValueExpression();
    }


    /**
     * Get the type of this expression.
     *
     * @return the expression type
     */
    @Override
    @SubjectToChange
    public abstract int getExpressionType();


    /**
     * Replace references to a <code>BusinessModelResource</code> contained in this
     * <code>ExpressionInterface</code> with references to a different
     * <code>BusinessModelResource</code>.
     *
     * @param oldResource The <code>BusinessModelResource</code> which the old references point to.
     * @param newResource The <code>BusinessModelResource</code> which the new references should
     *        point to.
     * @param model the <code>BusinessModel</code> that will be associated with the copied
     *        expression.
     * @exception MetadataException Thrown if there is an inconsistency with the metadata, such as
     *            an invalid relationship or registry denote.
     */
    @Override
    @SASScope
    public void replaceResource(BusinessModelResource oldResource,
                         BusinessModelResource newResource,
                         BusinessModel model) throws MetadataException {
        // Delegates with recursive set to true. That variant does nothing, as no resource is
        // referenced here.
        replaceResource(oldResource, newResource, model, true);
    }


    /**
     * Replace references to the <code>BusinessModelResource</code> with references to another
     * <code>BusinessModelResource</code>. This expression holds no such references, so nothing is
     * replaced.
     *
     * @param oldResource The <code>BusinessModelResource</code> which the old references point to.
     * @param newResource The <code>BusinessModelResource</code> which the new references should
     *        point to.
     * @param model the <code>BusinessModel</code> that will be associated with the copied
     *        expression.
     * @param recursive whether the replacement should be applied recursively.
     * @exception MetadataException Thrown if there is an inconsistency with the metadata, such as
     *            an invalid relationship or registry denote.
     */
    @Override
    @SASScope
    public void replaceResource(BusinessModelResource oldResource,
                         BusinessModelResource newResource,
                         BusinessModel model,
                         boolean recursive)
                           throws MetadataException {
        // nothing to do case
    }


    /**
     * Accumulate the reasons this <code>ModelItemInterface</code> is unusable due to
     * internally-contained reasons.
     * <p>
     * This method is protected to allow subclasses to append their own problems to the list.
     *
     * @param reasons <code>List</code> collection to accumulate the sub-objects.
     *
     */
    @Override
    @SASScope
    protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        // buildReasonsUnusable must not return null. Each message becomes its own Reason, appended
        // after the superclass's reasons.
        List<String> invalidReasons = buildReasonsUnusable();
        for (String s : invalidReasons) {
            reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, 70,
                "AbstractRelativeTimeValueExpression.IllDefined.fmt.txt", s
            ));
        }
    }


    /**
     * Provide a special <code>clone()</code> method.
     *
     * If the value is not constant, then a new object is created and the values are assigned from
     * the current object.  If the value is constant, then the same instance is returned
     * because the value cannot be modified.
     *
     * @return the object result
     * @throws CloneNotSupportedException thrown if the instance cannot be successfully cloned.
     */
    @SASScope
    @Override
    public Object clone() throws CloneNotSupportedException {
        Object result = null;
        // A constant cannot change, so handing out the same instance is equivalent to copying it.
        if (isConstant()) {
            result = this;
        } else {
            AbstractRelativeTimeValueExpression clone = (AbstractRelativeTimeValueExpression) super.clone();
            clone._shiftAlignment = this._shiftAlignment;
            clone._shiftDirection = this._shiftDirection;
            clone._shiftMultiplier = this._shiftMultiplier;
            clone._shiftUnit = this._shiftUnit;
            // The shift-from expression is cloned so that edits to the copy's base do not reach
            // this instance. The unit, direction and alignment values are shared.
            clone._shiftingFrom = (this._shiftingFrom == null)
                ? null
                : (ExpressionInterface)this._shiftingFrom.clone();
            result = clone;
        }
        return result;
    }


    /**
     * An indication of how aligned the periods should be (such as to "NONE").
     *
     * @return the enumerator from <code>TimeShiftAlignment</code> reflecting the alignment for
     *         shifts.
     */
    @SASScope("ALL")
    @SubjectToChange
    public TimeShiftAlignment getAlignment() {
        return _shiftAlignment;
    }


    /**
     * An indication of how aligned the periods should be (such as to "NONE").
     *
     * @param alignment the enumerator from <code>TimeShiftAlignment</code> reflecting the alignment
     *        for shifts. <br>
     *        <br>
     *        <b><i>Invalid If:</i></b> The value is <code>null</code>.
     * @throws MetadataException thrown if this item (which is a constant) is being modified.
     * @throws IllegalArgumentException thrown if the given parameter value is <code>null</code>.
     */
    @SubjectToChange
    public void setAlignment(TimeShiftAlignment alignment) throws MetadataException, IllegalArgumentException {
        // The constant check comes first, so a constant instance throws MetadataException even for
        // a null argument.
        if (_constant) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter(
                                              "RelativeDateValueExpression" +
                                              ".unableToSetValueOnConstant" +
                                              ".txt"
                                          ));
        }
        Preconditions.ensureNonNull(alignment);
        // Listeners are notified only on an actual change.
        if (IQModelImplUtilities.different(alignment, _shiftAlignment)) {
            _shiftAlignment = alignment;
            fireChangeEvent(EVENT_ALIGNMENT_CHANGED);
        }
    }


    /**
     * Write the Business Model definition to an XML <code>Element</code>.
     *
     * @param defn The Element which contains the definition for this
     *        <code>ModelItemInterface</code>.
     * @param writingContext to use to write the definition.
     * @exception MetadataException Thrown if there is an inconsistency with the metadata, such as
     *            an invalid relationship or registry denote.
     */
    @Override
    @SASScope
    protected void writeDefinition(Element defn, WritingContext writingContext)
                               throws MetadataException {
        super.writeDefinition(defn, writingContext);

        // Default values are left out of the XML. When an attribute is absent, consumeAttributes
        // and readDefinitionV1 restore NONE, 0, CURRENT and the base unit, so the writer and both
        // readers must keep the same defaults. A null field is also left out, so it reads back as
        // the default.
        if (((null != _shiftAlignment) && !_shiftAlignment.equals(TimeShiftAlignment.NONE)) ) {
            IQModelImplUtilities.setAttr(defn, "shiftAlignment", _shiftAlignment.getPersistentForm());
        }
        if (0 != _shiftMultiplier) {
            IQModelImplUtilities.setIntAttr(defn, "shiftMultiplier", _shiftMultiplier);
        }
        if ((null != _shiftUnit) && !_shiftUnit.equals(getBaseTimeUnit())) {
            IQModelImplUtilities.setAttr(defn, "shiftUnit", _shiftUnit.getPersistentForm());
        }
        if ((null != _shiftDirection) && !_shiftDirection.equals(TimeShiftDirection.CURRENT) ) {
            IQModelImplUtilities.setAttr(defn, "shiftDirection", _shiftDirection.getPersistentForm());
        }

        writeRelatedObject(_shiftingFrom, defn, writingContext, "ShiftingFrom");

    }


    /**
     * Consume attributes for this object. The property value parser will interact directly with
     * these methods to separate the definition for various instances into the correct objects. This
     * method applies a processing strategy for the provided attributes.
     *
     * @param attrsProvider object that has all of the relevant information to consume an instance
     *        of this class at this level in the class hierarchy.
     * @throws SAXException thrown if there is an inconsistency with the XML transitions, such as an
     *         unknown element or attribute.
     */
    @SASScope
    @Override
    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);

        // Absent attributes fall back to the same defaults that writeDefinition omits.
        String attr = attrsProvider.consumeAttr("shiftAlignment");
        if (null != attr) {
            _shiftAlignment = TimeShiftAlignment.fromPersistentForm(attr);
        } else {
            _shiftAlignment = TimeShiftAlignment.NONE;
        }
        _shiftMultiplier = attrsProvider.consumeIntAttr("shiftMultiplier", 0);
        attr = attrsProvider.consumeAttr("shiftDirection");
        if (null != attr) {
            _shiftDirection = TimeShiftDirection.fromPersistentForm(attr);
        } else {
            _shiftDirection = TimeShiftDirection.CURRENT;
        }
        attr = attrsProvider.consumeAttr("shiftUnit");
        if (null != attr) {
            _shiftUnit = TimeShiftUnit.fromPersistentForm(attr);
        } else {
            _shiftUnit = getBaseTimeUnit();
        }

    }


    /**
     * Retrieve references to the advertised related objects for this object. The property value
     * parser will interact directly with these methods to separate the definition for various
     * instances into the correct objects.
     *
     * @param riHolder object that has all of the relevant information to retrieve the related
     *        instances.
     * @throws org.xml.sax.SAXException thrown if there is an inconsistency with XML transitions,
     *         such as an unknown element or attribute or an unknown type.
     */
    @SASScope
    @Override
    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);

        // This assigns directly. Unlike setShiftingFrom, it skips the constant check, the
        // self-reference check, isValidShiftFrom and the change event.
        _shiftingFrom = (ExpressionInterface) riHolder.consumeObject("ShiftingFrom");

    }


    /**
     * Initialize an instance from XML data. This is the "version 1" method.
     *
     * @param defn <code>Element</code> containing the definition to use.
     * @param readingContext to use to read the definition.
     * @exception MetadataException Thrown if there is an inconsistency with the metadata, such as
     *            an invalid relationship or registry denote.
     */
    @SASScope
    @Override
    protected void readDefinitionV1(Element defn, ReadingContext readingContext)
                             throws MetadataException {

        String attr = IQModelImplUtilities.getAttr(defn, "shiftAlignment");
        if (null != attr) {
            _shiftAlignment = TimeShiftAlignment.fromPersistentForm(attr);
        } else {
            _shiftAlignment = TimeShiftAlignment.NONE;
        }
        _shiftMultiplier = IQModelImplUtilities.getIntAttr(defn, "shiftMultiplier", 0);
        attr = IQModelImplUtilities.getAttr(defn, "shiftDirection");
        if (null != attr) {
            _shiftDirection = TimeShiftDirection.fromPersistentForm(attr);
        } else {
            _shiftDirection = TimeShiftDirection.CURRENT;
        }
        attr = IQModelImplUtilities.getAttr(defn, "shiftUnit");
        if (null != attr) {
            _shiftUnit = TimeShiftUnit.fromPersistentForm(attr);
        } else {
            _shiftUnit = getBaseTimeUnit();
        }
        // This goes through setShiftingFrom. On a constant instance it throws MetadataException,
        // and a changed value fires EVENT_SHIFT_FROM_CHANGED.
        setShiftingFrom(
          (ExpressionInterface)v1_readItemUnderSubelement(defn, readingContext,
            "ShiftingFrom", VALID_TYPES_ANY_EXPRESSION));

    }


    /**
     * Generate the text of the expression using the given, already generated, shift-from value.
     *
     * @param dataSelection the selection clause and other data-dependent ancestor of the expression
     *        being generated. <br>
     *        <br>
     *        <b><i>Validity Requirement:</i></b> Must not be <code>null</code>.
     * @param connectionType used to determine how to translate resources for the target system.
     * @param shiftFromValue generated value of the shift-from expression, used as the base of the
     *        intnx call.
     * @return <code>String</code> representing the result of the generation
     * @throws MetadataException thrown by lower levels.
     */
    @SASScope
    public String generateQueryText(DataSelection dataSelection,
                                    ConnectionType connectionType,
                                    String shiftFromValue)
                             throws MetadataException {
        // The simple forms are tried first. The intnx call is built only when
        // generateOutputForSimpleShiftFrom returns null.
        String returnValue = generateOutputForSimpleShiftFrom(dataSelection,
                                                              connectionType, shiftFromValue);
        if (null != returnValue) {
            return returnValue;
        }
        // no simple form applies, so an INTNX formula must be built
        StringBuffer output = new StringBuffer("intnx(\"");

        // The locale decides which first day of the week generateOutputForShiftUnit may add to a
        // week interval.
        Locale computationalLocale = LocaleUtilities.getDefaultComputationalLocale(dataSelection);
        generateOutputForShiftUnit(output, computationalLocale);

        output.append("\",");
        output.append(shiftFromValue);
        output.append(",");
        generateOutputForShiftMultiplier(output);
        output.append(",\"");
        generateOutputForAlignment(output);
        output.append("\")");
        // Example: unit text U, shift-from text x, PREVIOUS with multiplier 2 and alignment text A
        // give intnx("U",x,-2,"A").
        return output.toString();
    }


    /**
     * This generates the query text of the current instance after generating the shift-from
     * expression.
     *
     * @param dataSelection the selection clause and other data-dependent ancestor of the expression
     *        being generated. <br>
     *        <br>
     *        <b><i>Validity Requirement:</i></b> Must not be <code>null</code>.
     * @param connectionType used to determine how to translate resources for the target system.
     * @return the resulting query text
     * @throws MetadataException thrown when generating the SAS query text fails.
     */
    @SASScope
    public String generateQueryText(DataSelection dataSelection,
                                    ConnectionType connectionType)
                             throws MetadataException {
        ExpressionInterface shiftFromExpr = getShiftingFrom();
        // A new factory and processor are built on every call, and neither outlives this method.
        SQLFactoryInterface factory = new SQLSASFactory();
        String shiftFromValue;
        try {
            SQLExpressionAbstract sqlExpression = factory.createSQLExpression();
            sqlExpression.setDataSelection(dataSelection);
            DataSelectionProcessorAbstract dsp = factory.newDataSelectionProcessor(dataSelection);
            sqlExpression.setDataSelectionProcessor(dsp);
            // The shift-from value is generated as plain text: macro expressions are not executed
            // and the alternate relative date syntax is off.
            sqlExpression.setExecuteMacroExpressions(false);
            sqlExpression.setUseAltSyntaxForRelDate(false);
            shiftFromValue = sqlExpression.generateExpressionSQL(shiftFromExpr, 3, new HashMap<>());

        } catch (GenerationException e) {
            // Generation failures reach callers as MetadataException, the only checked exception
            // this method declares.
            throw new MetadataException(e);
        }
        // The generated shift-from text becomes both the intnx base and the input to the simple
        // forms.
        return generateQueryText(dataSelection, connectionType, shiftFromValue);

    }


    /**
     * Get the base time unit for the current expression.
     *
     * @return <code>TimeShiftUnit</code> representing the base time unit
     */
    @SASScope
    protected abstract TimeShiftUnit getBaseTimeUnit();


    /**
     * Get the base relative date string for the current expression.
     *
     * @return <code>String</code> representing the SAS base relative date string
     */
    @SASScope
    protected abstract String getBaseSASRelativeDateString();


    /**
     * Generate the signed multiplier argument of the intnx call.
     *
     * @param output <code>StringBuffer</code> to which the multiplier is appended.
     */
    private void generateOutputForShiftMultiplier(StringBuffer output) {
        TimeShiftDirection direct = getShiftDirection();
        if (null == direct) {
            // A missing direction is treated as CURRENT, which means no shift.
            direct = TimeShiftDirection.CURRENT;
        }
        if (direct.equals(TimeShiftDirection.CURRENT)) {
            // CURRENT gives 0 whatever multiplier is stored.
            output.append("0");
        } else if (direct.equals(TimeShiftDirection.PREVIOUS)) {
            // PREVIOUS negates the multiplier, so 3 becomes -3. Any other direction, NEXT
            // included, keeps the stored sign.
            output.append(-1 * _shiftMultiplier);
        } else {
            output.append(_shiftMultiplier);
        }
    }


    /**
     * Generate the interval (first) argument of the intnx call. Datetime expressions use the
     * "dt" variant of date units, and weeks carry the locale's first day of the week if it is not
     * Sunday.
     *
     * @param output <code>StringBuffer</code> to which the interval is appended.
     * @param locale <code>Locale</code> used to determine the first day of the week.
     */
    private void generateOutputForShiftUnit(StringBuffer output, Locale locale) {
        TimeShiftUnit shiftUnit = getShiftUnit();
        if (null != shiftUnit) {
            // Datetime expressions (type 6) take the dt form of the date units, so a unit text X
            // becomes dtX. Seconds, minutes and hours keep their plain text.
            String unit = shiftUnit.getQueryText();
            // 6 is the datetime expression type
            if (getExpressionType() == 6
                    && !shiftUnit.equals(TimeShiftUnit.SECOND) && !shiftUnit.equals(TimeShiftUnit.MINUTE)
                    && !shiftUnit.equals(TimeShiftUnit.HOUR)) {
                unit = "dt" + unit;
            }

            // The week suffix is added after the dt prefix, so a datetime week shift carries both.
            // The comparison is by identity with the WEEK constant.
            if (shiftUnit == TimeShiftUnit.WEEK) {
                Calendar cal = Calendar.getInstance(locale);
                int firstDayOfWeek = cal.getFirstDayOfWeek();

                // Sunday (1) is the default first day of the week in SAS, so the
                // suffix is only added when the locale's week starts on another day.
                if (firstDayOfWeek != Calendar.SUNDAY) {
                    // Calendar numbers days from SUNDAY = 1, so a locale whose week starts on
                    // Monday appends ".2".
                    unit += "." + firstDayOfWeek;
                }
            }
            output.append(unit);
        } else {
            // With no unit set, the base unit's text is used as is, with no dt prefix and no week
            // suffix.
            TimeShiftUnit timeUnit = getBaseTimeUnit();
            output.append(timeUnit.getQueryText());
        }
    }


    /**
     * Generate the alignment argument of the intnx call.
     *
     * @param output <code>StringBuffer</code> to which the alignment is appended.
     */
    private void generateOutputForAlignment(StringBuffer output) {
        TimeShiftAlignment align = getAlignment();
        if (null == align) {
            // A missing alignment is written as NONE's query text, so the intnx call always has
            // its fourth argument.
            align = TimeShiftAlignment.NONE;
        }
        output.append(align.getQueryText());
    }


    /**
     * Generate the SAS string when the current expression can be expressed without an intnx call.
     *
     * @param dataSelection the selection clause and other data-dependent ancestor of the expression
     *        being generated.
     * @param connectionType used to determine how to translate resources for the target system.
     * @param shiftFromValue <code>String</code> representing the generated shift from value for the
     *        current expression.
     * @return <code>null</code> if no simple form applies, otherwise the resulting SAS relative
     *         date string.
     * @throws MetadataException thrown by lower levels.
     * @throws IllegalArgumentException thrown by lower levels.
     */
    private String generateOutputForSimpleShiftFrom(DataSelection dataSelection,
                                                    ConnectionType connectionType,
                                                    String shiftFromValue)
                                             throws MetadataException, IllegalArgumentException {
        String returnValue = null;
        ExpressionInterface startingTime = getShiftingFrom();
        // there is no "from" field specified
        if (null == startingTime) {
            // shifting by the base unit: shift the base relative date directly
            TimeShiftUnit shiftUnit = getShiftUnit();
            // Without a shift-from expression, only the base unit (or no unit) has a simple form:
            // the base relative date string with the signed multiplier appended. Any other unit
            // returns null and leads to intnx.
            if ((null == shiftUnit) || shiftUnit.equals(getBaseTimeUnit()) ) {
                returnValue = generateSimpleShiftFromWithMultiplier();
            }
        } else {
            // there is a "from": shifting by the base unit adds or subtracts the multiplier
            if ((null == getShiftUnit()) || getShiftUnit().equals(getBaseTimeUnit())) {
                // For a base-unit shift, the type-converted shift-from value gets the multiplier
                // appended. For example, a date shifted NEXT 2 from a datetime x gives
                // datepart(x)+2.
                returnValue = generateChildTimeQueryValue(dataSelection,
                                                      connectionType, shiftFromValue);
                TimeShiftDirection startModifier = getShiftDirection();
                // A null direction leaves the value unshifted, and CURRENT also appends nothing.
                if (null != startModifier) {
                    returnValue = generateStringMultiplerWithDirection(returnValue);
                }
            }
            if (null == returnValue) {
                // This is reached only when the base-unit form above produced nothing. Without an
                // alignment other than NONE, a zero multiplier or a CURRENT direction means no
                // shift, so only the type of the shift-from value is converted. Because && binds
                // tighter than ||, a null direction still passes when the multiplier is 0.
                if ((null != getAlignment()) && (getAlignment() != TimeShiftAlignment.NONE)) {
                    if ( (null == getShiftUnit()) || (getShiftUnit() == getBaseTimeUnit()) ) {
                        if (0 == _shiftMultiplier) {
                            returnValue = generateChildTimeQueryValue(dataSelection, connectionType, returnValue);
                        }
                    }
                }
                else if ((0 == _shiftMultiplier) || (null != getShiftDirection())
                        && getShiftDirection() == TimeShiftDirection.CURRENT) {
                    // no shift, so only convert the type of the "from" value
                    returnValue = generateChildTimeQueryValue(dataSelection,
                                                          connectionType, shiftFromValue);
                }
            }
        }
        // null tells generateQueryText to build the intnx call instead.
        return returnValue;
    }


    /**
     * Append the multiplier with the sign of the shift direction to the given string.
     *
     * @param returnValue <code>String</code> containing the basic expression string.
     * @return <code>String</code> representing the basic expression string. This may or not be
     *         modified with the appropriate direction and multiplier.
     */
    private String generateStringMultiplerWithDirection(String returnValue) {
        int mod = getShiftMultiplier();
        TimeShiftDirection startModifier = getShiftDirection();
        if (startModifier != null) {
            if (startModifier.equals(TimeShiftDirection.NEXT)) {
                // NEXT with multiplier 2 appends "+2" and PREVIOUS appends "-2". CURRENT appends
                // nothing. A multiplier of 0 still appends "+0" or "-0".
                returnValue += "+" + mod;
            }
            else if (startModifier.equals(TimeShiftDirection.PREVIOUS)) {
                returnValue += "-" + mod;
            }
        }
        return returnValue;
    }


    /**
     * Generate the SAS string of a shiftfrom expression.
     *
     * @param dataSelection the selection clause and other data-dependent ancestor of the expression
     *        being generated.
     * @param connectionType used to determine how to translate resources for the target system.
     * @param returnValue <code>String</code> containing the generated shiftfrom SAS string.
     * @return <code>String</code> representing the generated shiftfrom SAS string for the current
     *         expression.
     * @throws MetadataException declared for lower levels.
     * @throws IllegalArgumentException declared for lower levels.
     */
    private String generateChildTimeQueryValue(DataSelection dataSelection,
                                               ConnectionType connectionType,
                                               String returnValue)
                                        throws MetadataException, IllegalArgumentException {
        // This is only called when a shift-from expression is set, so startingTime is not null in
        // generateShiftFromTypeChange.
        ExpressionInterface startingTime = getShiftingFrom();
        returnValue = generateShiftFromTypeChange(returnValue, startingTime);
        return returnValue;
    }


    /**
     * Wrap the shift-from value with <code>datepart</code> or <code>timepart</code> when a date or
     * time expression shifts from a datetime expression.
     *
     * @param returnValue <code>String</code> containing the generated shift-from value.
     * @param startingTime <code>ExpressionInterface</code> representing the shift-from expression.
     * @return <code>String</code> representing the possibly converted shift-from value.
     */
    private String generateShiftFromTypeChange(String returnValue, ExpressionInterface startingTime) {
        // expression types: 4 date, 5 time, 6 datetime
        if (getExpressionType() == 4) {
            // A date needs datepart to take the date out of a datetime source. Any other source
            // type passes through unchanged.
            if (startingTime.getExpressionType() == 6) {
                // extract the date from the datetime
                returnValue = "datepart(" + returnValue + ")";
            }
        } else if (getExpressionType() == 5) {
            // Likewise, a time expression keeps only the time part of a datetime source.
            if (startingTime.getExpressionType() == 6) {
                // extract the time from the datetime
                returnValue = "timepart(" + returnValue + ")";
            }
        }
        // Datetime expressions never wrap their source.
        return returnValue;
    }


    /**
     * This method generate a string for the SAS relative text caculation of the current expression
     * with specified direction.
     *
     * @return String representing the generated SAS relative text for the current specified
     *         expression with direction.
     */
    private String generateSimpleShiftFromWithMultiplier() {
        String returnValue = null;
        TimeShiftDirection shiftDirection = null;
        shiftDirection =  getShiftDirection();
        if (null != shiftDirection) {
            // For base text B, PREVIOUS and multiplier 1, this gives "B-1". With no direction, B
            // is returned as is.
            returnValue = generateStringMultiplerWithDirection(getBaseSASRelativeDateString());
        } else {
            returnValue = getBaseSASRelativeDateString();
        }
        return returnValue;
    }


    /**
     * Build a List of strings that contains the cause of the object's unusability.
     * <p>
     * The contract for this method to return a {@link java.util.List} implementation of the
     * strings. It may be the empty list but must not be <code>null</code>.
     *
     * @return <code>List</code> of messages stating the cause(s) of the problem(s). A
     * <code>null</code> value is not allowed.
     */
    @SASScope
    @Nonnull
    protected List<String> buildReasonsUnusable() {
        List<String> invalidReasons = new ArrayList<String>();
        // an invalid "from" expression makes this unusable; a missing one means the base time
        if ((null != _shiftingFrom) && !isValidShiftFrom(_shiftingFrom)) {
            String msg = IQModelImplUtilities.getMessage("RelativeDateValueExpression.invalidStartDateType.fmt.txt", "");
            invalidReasons.add(msg);
        }
        return invalidReasons;
    }


    /**
     * Determine whether the given expression may be used as the shift-from expression.
     *
     * @param exp the expression to be validated
     * @return <code>true</code>, if and only if the expression is a valid shift-from expression.
     */
    @SASScope
    protected abstract boolean isValidShiftFrom(ExpressionInterface exp);


    /**
     * Return a human-readable string representing the contents of this object.
     *
     * @return <code>String</code> representation of this
     */
    @Override
    @SASScope
    public String toString() {
        TimeShiftAlignment al = getAlignment();

        String alignment = "";
        // Alignment text is shown only when the unit differs from the base unit. A null unit
        // counts as different.
        if ((null != al) && !al.equals(TimeShiftAlignment.NONE) && !getBaseTimeUnit().equals(getShiftUnit())) {
            alignment += al.toString();
        }

        TimeShiftDirection tm = getShiftDirection();
        String modifierString = "";
        if (null != tm) {
            modifierString += tm.toString();
        }

        String multiplierString = "";
        String multiplierValueString = "";
        // The multiplier is shown only when it is nonzero and the direction actually shifts.
        if ((0 != _shiftMultiplier) && tm != null && !tm.equals(TimeShiftDirection.CURRENT)) {
            multiplierString = Integer.toString( _shiftMultiplier );
        }
        // With a shifting direction but no multiplier text, the direction is shown on its own.
        if (tm != null && !tm.equals(TimeShiftDirection.CURRENT)) {
            if (multiplierString.length() > 0) {
                multiplierValueString = IQModelImplUtilities
                    .getMessage("TimeShiftModifier.toString.name.fmt.txt", modifierString, multiplierString);
            } else {
                multiplierValueString = IQModelImplUtilities
                    .getMessage("TimeShiftModifierNoMultiplier.toString.name.fmt.txt", modifierString);
            }
        }

        TimeShiftUnit ss = getShiftUnit();
        String unitString = "";
        if (null != ss) {
            // 0 and 1 take the singular unit name; 2 and above take the plural.
            if (_shiftMultiplier <= 1) {
                unitString += ss.toString();
            } else {
                unitString += ss.pluralDisplayText();
            }
        }

        ExpressionInterface startDate = getShiftingFrom();
        String startDateString = "";
        if (null != startDate) {
            String sdv = startDate.toString();
            // An empty text or the base relative date string is shown bare. Any other shift-from
            // text is wrapped in braces.
            if ((0 == sdv.length()) || sdv.equals(getBaseSASRelativeDateString())) {
                startDateString = sdv;
            } else {
                startDateString += "{" + sdv + "}";
            }
        } else {
            // Without a shift-from expression, the base relative date string is shown.
            startDateString += getBaseSASRelativeDateString();
        }

        String multiplierWithUnitString = "";
        if ((multiplierValueString.length() != 0) && (unitString.length() != 0)) {
            multiplierWithUnitString = IQModelImplUtilities
                .getMessage("RelativeTimeShift.toString.fmt.txt", multiplierValueString, unitString);
        } else if ((0 != multiplierValueString.length())
            || (null == ss) || !ss.equals(getBaseTimeUnit())) {
            // Without direction text, the unit alone is still shown when it differs from the base
            // unit.
            multiplierWithUnitString = multiplierValueString + unitString;
        }
        // There are three layouts: the shift-from text alone, the shift plus the shift-from, or
        // the alignment, shift and shift-from.
        if (0 == alignment.length()) {
            if (0 == multiplierWithUnitString.length()) {
                return startDateString;
            } else {
                return IQModelImplUtilities.getMessage("AbstractRelativeTimeValueExpressionANULL.toString" +
                                                       ".name.fmt.txt", multiplierWithUnitString, startDateString);
            }
        } else {
            return IQModelImplUtilities.getMessage("AbstractRelativeTimeValueExpressionFNULL.toString" +
                                                   ".name.fmt.txt", alignment, multiplierWithUnitString, startDateString);
        }
    }


    /**
     * The unit of the time shift.
     *
     * @return the enum that specifies the time unit.
     */
    @SASScope("ALL")
    @SubjectToChange
    public TimeShiftUnit getShiftUnit() {
        return _shiftUnit;
    }


    /**
     * Set the unit of the time shift.
     *
     * @param unit the enum that specifies the time unit. <br>
     *        <br>
     *        <b><i>Invalid If:</i></b> Value is <code>null</code>.
     * @throws MetadataException thrown if this item (which is a constant) is being modified.
     * @throws IllegalArgumentException thrown if the given parameter value is <code>null</code>.
     */
    @SASScope("ALL")
    @SubjectToChange
    public void setShiftUnit(TimeShiftUnit unit) throws MetadataException, IllegalArgumentException {
        if (_constant) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter(
                                              "RelativeDateValueExpression" +
                                              ".unableToSetValueOnConstant" +
                                              ".txt"
                                          ));
        }
        Preconditions.ensureNonNull(unit);

        if (IQModelImplUtilities.different(_shiftUnit, unit)) {
            _shiftUnit = unit;
            fireChangeEvent(EVENT_UNIT_CHANGED);
        }
    }


    /**
     * The multiplier to apply in the indicated direction to the base time.
     *
     * @return The value of the multiplier
     */
    @SASScope("ALL")
    @SubjectToChange
    public int getShiftMultiplier() {
        return _shiftMultiplier;
    }


    /**
     * Set the number of units to shift. The direction determines the sign. The value provided will
     * overwrite any prior value.
     *
     * @param multiplier the new value for this. <br>
     *        <br>
     *        <b><i>Invalid If:</i></b> Multiplier is &lt;0.
     * @throws MetadataException thrown if this item (which is a constant) is being modified.
     */
    @SASScope("ALL")
    @SubjectToChange
    public void setShiftMultiplier(int multiplier) throws MetadataException {
        if (_constant) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter(
                                              "RelativeDateValueExpression" +
                                              ".unableToSetValueOnConstant" +
                                              ".txt"
                                          ));
        }

        // Only this setter rejects negatives; the constructor and the readers store the multiplier
        // as given. Zero is allowed and means no shift.
        if (multiplier < 0) {
            throw new IQueryServicesIllegalArgumentException(
                IQModelImplUtilities.getMessage("AbstractRelativeTimeValueExpression.NegativeMultiplier.fmt.txt",
                                             Integer.valueOf(multiplier)));
        }

        if (_shiftMultiplier != multiplier) {
            _shiftMultiplier = multiplier;
            fireChangeEvent(EVENT_MULTIPLIER_CHANGED);
        }
    }


    /**
     * To what time is this shift expression relative? If none is provided, then the base relative
     * time is used.
     *
     * @return The expression representing the time used as the base
     */
    @SASScope("ALL")
    @SubjectToChange
    public ExpressionInterface getShiftingFrom() {
        return _shiftingFrom;
    }


    /**
     * Set the expression this shift is relative to. Setting this object itself is ignored with a
     * warning.
     *
     * @param exp the expression to shift from. <br>
     *        <br>
     *        <b><i>Invalid If:</i></b> Reference is set to this object.
     * @throws MetadataException thrown if this item (which is a constant) is being modified.
     * @throws IllegalArgumentException declared for lower levels.
     */
    @SASScope("ALL")
    @SubjectToChange
    public void setShiftingFrom(ExpressionInterface exp) throws IllegalArgumentException, MetadataException {
        if (_constant) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter(
                                              "RelativeDateValueExpression" +
                                              ".unableToSetValueOnConstant" +
                                              ".txt"
                                          ));
        }

        // The call is ignored rather than rejected, so it throws no exception and fires no event.
        if (exp == this) {
            if (_logger.isEnabled(Level.WARN)) {
                _logger.warn(IQModelImplUtilities
                    .getMessage("RelativeDateValueExpression.unableToSetShiftFromToSelf.txt"));
            }
            return;
        }

        // Compared by identity: an equal but distinct expression still replaces the current one
        // and fires the event.
        if (_shiftingFrom != exp) {
            _shiftingFrom = exp;
            fireChangeEvent(EVENT_SHIFT_FROM_CHANGED);
        }
    }


    /**
     * The direction of the shift. The multiplier is a positive integer and the direction gives it
     * its sign.
     *
     * @return the enum that indicates the direction of the shift.
     */
    @SASScope("ALL")
    @SubjectToChange
    public TimeShiftDirection getShiftDirection() {
        return _shiftDirection;
    }


    /**
     * Set the direction of the shift. The multiplier is a positive integer and the direction gives
     * it its sign. The object provided replaces any prior value.
     *
     * @param direction the enumeration for the direction of the shift. <br>
     *        <br>
     *        <b><i>Invalid If:</i></b> The value is <code>null</code>.
     * @throws MetadataException thrown if this item (which is a constant) is being modified.
     * @throws IllegalArgumentException thrown if the given parameter value is <code>null</code>.
     */
    @SASScope("ALL")
    @SubjectToChange
    public void setShiftDirection(TimeShiftDirection direction) throws MetadataException, IllegalArgumentException {
        if (_constant) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter(
                                              "RelativeDateValueExpression" +
                                              ".unableToSetValueOnConstant" +
                                              ".txt"
                                          ));
        }
        // As in the other setters, the constant check precedes the null check.
        Preconditions.ensureNonNull(direction);

        if (IQModelImplUtilities.different(_shiftDirection, direction)) {
            _shiftDirection = direction;
            fireChangeEvent(EVENT_SHIFT_DIRECTION_CHANGED);
        }
    }


    /**
     * Return a value suitable for use as a hash for this object's value.
     *
     * @return Non-unique index identifier for this object.
     */
    @Override
    @SASScope
    public int hashCode() {
        // Each field folds in as 37 * result + hash, starting from 167. A null field contributes
        // only the multiplication. The fields used are the ones equals compares.
        int result = 167;
        // check to skip null values
        result = ((_shiftDirection == null) ? (37 * result) : 37 * result + _shiftDirection.hashCode());
        result = ((_shiftAlignment == null) ? (37 * result) : 37 * result + _shiftAlignment.hashCode());
        result = ((_shiftUnit == null) ? (37 * result) : 37 * result + _shiftUnit.hashCode());
        // function calls hash by function name ID only, matching equals
        result = ((_shiftingFrom == null) ? (37 * result) : 37 * result
            + ((_shiftingFrom instanceof FunctionCall && ((FunctionCall) _shiftingFrom).getFunction() != null)
                ? ((FunctionCall) _shiftingFrom).getFunction().getNameID().hashCode()
                : _shiftingFrom.hashCode()));
        result = (37 * result + _shiftMultiplier);
        result = (37 * result + 7);
        return result;
    }


    /**
     * Compare for equivalence. Shift-from expressions that are function calls of the same function
     * are treated as equal.
     *
     * @param obj The reference object with which to compare.
     * @return <code>true</code>, if and only if the other object represents the same or
     *         equivalent relative time value.
     */
    @Override
    @SASScope
    public boolean equals(Object obj) {
        if (null == obj) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // Any subclass instance passes this test. The expression type is not compared, only the
        // shift fields below.
        if (obj instanceof AbstractRelativeTimeValueExpression) {
            AbstractRelativeTimeValueExpression o2 = (AbstractRelativeTimeValueExpression) obj;

            boolean equals = IQModelImplUtilities.same(getShiftingFrom(), o2.getShiftingFrom());
            // function calls of the same function count as the same "from"
            if (! equals) {
                if (null != getShiftingFrom() && (getShiftingFrom() instanceof FunctionCall)) {
                    if (null != o2.getShiftingFrom() && (o2.getShiftingFrom() instanceof FunctionCall)) {
                        FunctionCall fc = (FunctionCall) getShiftingFrom();
                        FunctionCall o2fc = (FunctionCall) o2.getShiftingFrom();
                        // Only the function name IDs are compared, so two calls of the same
                        // function with different arguments count as the same shift-from value
                        // here.
                        if (fc.getFunction().getNameID().equals(o2fc.getFunction().getNameID())) {
                            equals = true;
                        }
                    }
                }
            }

            if (equals) {
                equals = IQModelImplUtilities.same(getAlignment(), o2.getAlignment());
            }

            if (equals) {
                // Direction and multiplier are compared separately. So CURRENT with 0 and CURRENT
                // with 5 are not equal, even though neither generates a shift.
                equals = IQModelImplUtilities.same(getShiftDirection(), o2.getShiftDirection());
            }
            if (equals) {
                if (getShiftMultiplier() != o2.getShiftMultiplier()) {
                    equals = false;
                }
            }
            if (equals) {
                equals = IQModelImplUtilities.same(getShiftUnit(), o2.getShiftUnit());
            }
            return equals;
        }
        return false;
    }


    /**
     * Accumulate any <code>ModelItemInterface</code> objects directly referenced by this object's
     * immediate downward definitions into a list.
     *
     * @param intoList the collection into which the objects are accumulated
     */
    @Override
    @SASScope
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {

        // This is added even when null, so the list can receive a null entry.
        intoList.add(_shiftingFrom);
    }


    /**
     * Replace direct references to an old object with direct references to a new object.
     *
     * @param oldOne <code>ModelItemInterface</code> to be replaced.
     * @param newOne <code>ModelItemInterface</code> to be swapped in.
     */
    @Override
    @SASScope
    protected void replaceDirectReferences(Object oldOne, Object newOne) {

        // The shift-from expression is the only direct reference this object holds.
        _shiftingFrom = (ExpressionInterface) replace(_shiftingFrom, oldOne, newOne);
    }


    /**
     * Determine if this object is marked as constant.
     *
     * @return <code>true</code>, if and only if the value is treated as constant. If this operation
     *         returns <code>true</code> then any setter call on this instance will throw
     *         a <code>MetadataException</code>.
     */
    @SASScope("ALL")
    @SubjectToChange
    public boolean isConstant() {
        return _constant;
    }
}
