/*
 * Builds the MDX set text of a member filter from either a filter step or a filter expression;
 * every public entry point funnels into getExpression. Steps may ask for a range, while
 * expressions always give a list but can supply a member locale and collect prompts. Expression
 * members are resolved through MDXGenerationUtil, other members by their string value. Empty
 * values are dropped, and negation wraps the set in EXCEPT.
 */
package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;

import java.util.List;
import java.util.Locale;

/**
 * Builds the MDX set of a member filter: the listed members "{m1, m2}", or a range
 * "{m1 : m2}". A negated filter selects the members of the core expression except those.
 */
public class MemberFilter {

    public static String getMDXExpression(DataSelection dataSelection, String coreExpression, DataItemMemberFilter step)
            throws GenerationException {
        // Only the range type gives a range; steps pass no locale and collect no prompts.
        boolean isRange = step.getMemberFilterType() == DataItemMemberFilter.RANGE_MEMBER_FILTER_TYPE;
        return getExpression(dataSelection, coreExpression, step.getMemberNames(), isRange, step.isNegated(), null, null);
    }

    public static String getMDXExpression(DataSelection dataSelection, String coreExpression, MemberFilterExpression expression)
            throws GenerationException {
        // A null prompt list means prompts among the members are not collected.
        return getMDXExpression(dataSelection, coreExpression, expression, null);
    }

    /**
     * @param promptList receives the prompts among the member names; may be null
     */
    public static String getMDXExpression(DataSelection dataSelection, String coreExpression, MemberFilterExpression expression,
            List promptList) throws GenerationException {
        return getExpression(dataSelection, coreExpression, expression.getMemberNames(), false, expression.isNegated(),
                expression.getMemberLocale(), promptList);
    }

    private static String getExpression(DataSelection dataSelection, String coreExpression, List memberNames,
            boolean isRange, boolean isNegated, Locale locale, List promptList) throws GenerationException {
        StringBuilder members = new StringBuilder("{");
        String separator = isRange ? " : " : ", ";
        int count = 0;
        if (memberNames != null) {
            for (Object member : memberNames) {
                // Prompts are recorded before the empty check, so a prompt whose value resolves
                // empty is still collected.
                if (promptList != null && member instanceof Prompt) {
                    promptList.add(member);
                }
                String value = member instanceof ExpressionInterface
                        ? MDXGenerationUtil.getExpressionValue((ExpressionInterface) member, dataSelection, locale)
                        : String.valueOf(member);
                // Skipped values add no separator: members "A", "", "B" give "{A, B}"; a null or
                // empty member list gives "{}".
                if (value == null || value.length() == 0) {
                    continue;
                }
                // Only appended values are counted, so the first one written gets no separator.
                if (count++ > 0) {
                    members.append(separator);
                }
                members.append(value);
            }
        }
        members.append("}");
        // With core "[Geo].Members" and members A, B this gives "EXCEPT({[Geo].Members}, {A, B})";
        // with no core expression the negated filter returns the plain set.
        if (isNegated && coreExpression != null && coreExpression.length() > 0) {
            return "EXCEPT({" + coreExpression + "}, " + members + ")";
        }
        return members.toString();
    }
}
