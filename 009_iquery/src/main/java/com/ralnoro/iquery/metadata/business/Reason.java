/*
 * Records why an object failed some operation: the object, a reason code, a subreason code and one
 * message source, from which getReasonString produces text for a locale. The constructors each set
 * one source: a message key with optional format arguments, a MessageFormatter, or an Exception.
 * getReasonString chooses among them in a fixed order and looks keys up in
 * IQMetadataResourceBundle only when lookupResource is set. The static getMessageFormatter joins a
 * base message and several reasons into one multi-line message through the private
 * ReasonListFormatter.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.NamedObjectInterface;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.util.LocalizableToStringInterface;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class Reason {

	/**
	 * Top-level reason codes, returned by getReason and shown as the first number in fallback
	 * texts and in the code suffix of reason lists.
	 */
	public static final int REASON_NOT_PERSISTABLE = 1;
	public static final int REASON_NOT_USABLE_IN_QUERY = 2;
	public static final int REASON_ROLE_ASSIGNMENT_NOT_VALID = 3;
	public static final int REASON_FILTER_ASSIGNMENT_NOT_VALID = 4;
	public static final int REASON_VALIDATE_RULE_FAILED = 5;
	public static final int REASON_PHYSICAL_QUERY_FAILED = 6;
	public static final int REASON_METADATA_NOT_DELETABLE = 7;
	public static final int REASON_INVALID_MODELING = 8;
	public static final int REASON_NOT_READABLE = 9;

	/**
	 * Subreason codes refine the reason, and 0 means none was given. The numbering has gaps: 7 to
	 * 9 and 18 to 19 are not defined here.
	 */
	public static final int SUBREASON_NOT_SPECIFIED = 0;
    public static final int SUBREASON_OBJECT_HAS_INVALID_ID = 1;
    public static final int SUBREASON_OBJECT_HAS_INVALID_REFERENCES = 2;
    public static final int SUBREASON_ID_NOT_SET = 3;
    public static final int SUBREASON_OBJECT_IS_INCOMPLETELY_DEFINED = 4;
    public static final int SUBREASON_OBJECT_HAS_UNRESOLVED_REFERENCES = 5;
    public static final int SUBREASON_OBJECT_IS_NOT_CONTAINED_IN_BUSINESS_MODEL = 6;
    public static final int SUBREASON_ONLY_COLUMN_AND_NULL_ROLE_ALLOWED = 10;
    public static final int SUBREASON_OLAP_ROLE_RULE_1 = 11;
    public static final int SUBREASON_OLAP_ROLE_RULE_2 = 12;
    public static final int SUBREASON_OLAP_ROLE_RULE_3 = 13;
    public static final int SUBREASON_OLAP_ROLE_RULE_4 = 14;
    public static final int SUBREASON_OLAP_ROLE_RULE_5 = 15;
    public static final int SUBREASON_EXPRESSION_NOT_SET = 16;
    public static final int SUBREASON_OLAP_ROLE_RULE_6 = 17;

    public static final int SUBREASON_INVALID_OBJECT_TYPE = 20;
    public static final int SUBREASON_OBJECT_IS_ORPHANED = 21;
    public static final int SUBREASON_OBJECT_IS_UNRESOLVED = 22;
    public static final int SUBREASON_RESULTSET_ID_CONFLICT = 23;
    public static final int SUBREASON_MULTIPLE_DATAITEM_USE = 24;
    public static final int SUBREASON_DUPLICATE_BUSINESS_MODEL_ID_USE = 25;
    public static final int SUBREASON_RESULT_ITEMS_ARE_CONSTANTS_ONLY = 26;
    public static final int SUBREASON_INVALID_FORMAT = 27;
    public static final int SUBREASON_FORMAT_MODIFIED_BUT_NOT_ALLOWED = 28;

    public static final int SUBREASON_COMPOUND_CONDITIONAL_EXPRESSION_HAS_NULL_RELATION_TYPE = 29;
    public static final int SUBREASON_COMPOUND_CONDITIONAL_EXPRESSION_HAS_NULL_LEFT_AND_RIGHT_EXPRESSIONS = 30;
    public static final int SUBREASON_EXPRESSION_REFERENCES_EXPRESSION_WITH_INVALID_TYPE = 31;
    public static final int SUBREASON_EXPRESSION_REFERENCES_NULL_SUBEXPRESSION = 32;
    public static final int SUBREASON_CONSTANT_EXPRESSION_HAS_NULL_VALUE = 33;
    public static final int SUBREASON_CONSTANT_EXPRESSION_HAS_NO_EXPRESSION_TYPE_SET = 34;
    public static final int SUBREASON_DATA_BASED_FILTER_EXPRESSION_HAS_EMPTY_LEFT_EXPRESSION_LIST = 35;
    public static final int SUBREASON_DATA_BASED_FILTER_EXPRESSION_HAS_EMPTY_RIGHT_EXPRESSION_LIST = 36;
    public static final int SUBREASON_DATA_BASED_FILTER_EXPRESSION_HAS_NULL_COMPARISON_OPERATOR = 37;
    public static final int SUBREASON_NO_SCHEMA_DEFINED_FOR_DATA_SOURCE = 38;
    public static final int SUBREASON_NO_CUBE_DEFINED_FOR_DATA_SOURCE = 39;
    public static final int SUBREASON_NO_SERVER_DEFINED_FOR_DATA_SOURCE = 40;
    public static final int SUBREASON_NO_TABLE_DEFINED_FOR_DATA_SOURCE = 41;
    public static final int SUBREASON_FUNCTION_CALL_HAS_NULL_FUNCTION = 42;
    public static final int SUBREASON_FUNCTION_CALL_HAS_NO_FUNCTION_SIGNATURE_FOR_ARGUMENTS_GIVEN = 43;
    public static final int SUBREASON_NO_LEFT_DATA_SOURCE_DEFINED_FOR_JOIN = 44;
    public static final int SUBREASON_NO_RIGHT_DATA_SOURCE_DEFINED_FOR_JOIN = 45;
    public static final int SUBREASON_JOIN_RELATIONSHIP_TYPE_NOT_SET = 46;
    public static final int SUBREASON_JOIN_CARDINALITY_NOT_SET = 47;
    public static final int SUBREASON_JOIN_TYPE_NOT_SET = 48;
    public static final int SUBREASON_JOIN_CONDITION_TYPE_NOT_SET = 49;
    public static final int SUBREASON_NO_TABLE_DATA_SOURCE_DEFINED_FOR_QUALIFIED_COLUMN = 50;
    public static final int SUBREASON_NO_COLUMN_DEFINED_FOR_COLUMN = 51;
    public static final int SUBREASON_NO_HIERARCHY_DEFINED_FOR_QUALIFIED_LEVEL = 52;
    public static final int SUBREASON_NO_LEVEL_DEFINED_FOR_QUALIFIED_LEVEL = 53;
    public static final int SUBREASON_COMPARISON_EXPRESSION_HAS_NULL_COMPARISON_OPERATOR = 54;
    public static final int SUBREASON_IN_EXPRESSION_HAS_EMPTY_COMPARISON_LIST = 55;
    public static final int SUBREASON_MEMBER_FILTER_EXPRESSION_HAS_EMPTY_MEMBER_NAME_LIST = 56;
    public static final int SUBREASON_AGGREGATION_FUNCTION_MODIFIED_WITH_ILLEGAL_VALUE = 57;
    public static final int SUBREASON_USAGE_MODIFIED_BUT_NOT_ALLOWED = 58;
    public static final int SUBREASON_SORT_DIRECTION_MODIFIED_BUT_NOT_ALLOWED = 59;
    public static final int SUBREASON_SORT_CRITERIA_MODIFIED_BUT_NOT_ALLOWED = 60;
    public static final int SUBREASON_DATA_ITEM_DATA_BASED_FILTER_HAS_EMPTY_LEFT_EXPRESSION = 61;
    public static final int SUBREASON_DATA_ITEM_DATA_BASED_FILTER_HAS_EMPTY_RIGHT_EXPRESSION = 62;
    public static final int SUBREASON_DATA_ITEM_MEMBER_FILTER_HAS_EMPTY_MEMBER_NAMES_LIST = 63;
    public static final int SUBREASON_DATA_ITEM_NAVIGATION_FILTER_HAS_NULL_LEVEL_NAME = 64;
    public static final int SUBREASON_DATA_ITEM_NAVIGATION_FILTER_HAS_NULL_NAVIGATION_NAME = 65;
    public static final int SUBREASON_DATA_ITEM_NAVIGATION_FILTER_HAS_INVALID_FILTER_TYPE = 66;
    public static final int SUBREASON_BUSINESS_MODEL_OBJECT_REFERENCES_UNUSABLE_OBJECTS = 67;
    public static final int SUBREASON_ATTRIBUTE_DESCRIPTOR_NOT_SET = 68;
    public static final int SUBREASON_SORT_BY_UNRELATED_MEASURE = 69;
    public static final int SUBREASON_INVALID_USAGE = 70;
    public static final int SUBREASON_NO_DATA_SOURCES_IN_QUERY = 71;
    public static final int SUBREASON_NO_NON_HIDDEN_RESULT_ITEMS_IN_QUERY = 72;
    public static final int SUBREASON_CONSTANT_EXPRESSION_HAS_INVALID_VALUE = 73;
    public static final int SUBREASON_BUSINESS_QUERY_DATA_BASED_FILTER_HAS_EMPTY_LEFT_EXPRESSION = 74;
    public static final int SUBREASON_BUSINESS_QUERY_DATA_BASED_FILTER_HAS_EMPTY_RIGHT_EXPRESSION = 75;
    public static final int SUBREASON_ACCESS_PATH_HAS_NO_SCHEMA_SPECIFIED = 76;
    public static final int SUBREASON_ACCESS_PATH_HAS_UNSUPPORTED_SCHEMA_TYPE = 77;
    public static final int SUBREASON_ACCESS_PATH_HAS_NO_SERVER_SPECIFIED = 78;
    public static final int SUBREASON_ACCESS_PATH_HAS_UNSUPPORTED_SERVER_TYPE = 79;
    public static final int SUBREASON_DUPLICATE_PHYSICAL_METADATA_ITEM_FOUND = 80;
    public static final int SUBREASON_FOLDER_NOT_EMPTY = 81;
    public static final int SUBREASON_SET_OPERATION_REQUIRES_TWO_SELECTIONS = 82;
    public static final int SUBREASON_SET_OPERATION_REQUIRES_SAME_NUMBER_OF_NONHIDDEN_ITEMS = 83;
    public static final int SUBREASON_SET_OPERATION_NONHIDDEN_ITEM_TYPES_MUST_MATCH = 84;
    public static final int SUBREASON_SET_OPERATION_ONLY_RELATIONAL_QUERIES_SUPPORTED = 85;
    public static final int SUBREASON_SET_OPERATION_FORMATS_DO_NOT_MATCH = 86;
    public static final int SUBREASON_NEWER_MODEL_THAN_CODE_CAN_READ = 87;
    public static final int SUBREASON_MULTI_VALUE_PROMPT_NOT_SUPPORTED = 88;
    public static final int SUBREASON_NUMERATOR_IS_NULL = 89;
    public static final int SUBREASON_NUMERATOR_IS_NOT_NUMERIC = 90;
    public static final int SUBREASON_DENOMINATOR_IS_NOT_CATEGORY = 91;
    public static final int SUBREASON_DENOMINATOR_IS_NULL = 92;
    public static final int SUBREASON_JOIN_PATH_INVALID = 93;
	public static final int SUBREASON_DATA_ITEM_MEMBER_PROPERTIES_FILTER_HAS_EMPTY_LEFT_EXPRESSION = 94;
	public static final int SUBREASON_DATA_ITEM_MEMBER_PROPERTIES_FILTER_HAS_EMPTY_RIGHT_EXPRESSION = 95;
    public static final int SUBREASON_DATA_ITEM_MEMBER_PROPERTIES_FILTER_HAS_EMPTY_MEMBER_NAMES_LIST = 96;

    /**
     * The subject of the reason, of any type; getNamedObject exposes it only when it is a
     * NamedObjectInterface.
     */
    private Object object;
    private int reasonCode;
    private int subReasonCode;
    private String messageKey;
    private Object[] messageArgs;
    /**
     * True when getReasonString must resolve messageKey through the resource bundle rather than
     * show it as written.
     */
    private boolean lookupResource;
    private Exception messageException;
    private MessageFormatter messageFormatter;

    /**
     * messageKey is shown literally as the message text, unless it is a key of the resource
     * bundle (it ends in ".txt", as the callers' keys do): then it is looked up there.
     */
    public Reason (Object object, int reasonCode, int subReasonCode, String messageKey)
    {
        this.object = object;
        this.reasonCode = reasonCode;
        this.subReasonCode = subReasonCode;
        this.messageKey = messageKey;
        // A null key leaves lookupResource false, and getReasonString then reports the
        // "null/reason/subreason" form instead.
        this.lookupResource = messageKey != null && messageKey.endsWith(".txt");
    }

    /**
     * Always marks the key for lookup, so the arguments are formatted into the bundle text. Java
     * prefers non-varargs overloads, so a call with a key and no arguments binds to the
     * four-argument constructor instead of this one.
     */
    public Reason (Object object, int reasonCode, int subReasonCode, String messageKey, Object... messageArgs)
    {
        this.object = object;
        this.reasonCode = reasonCode;
        this.subReasonCode = subReasonCode;
        this.messageKey = messageKey;
        this.messageArgs = messageArgs;
        this.lookupResource = true;
    }

    /**
     * The message is the formatter's, in the locale asked for.
     */
    public Reason (Object object, int reasonCode, int subReasonCode, MessageFormatter messageFormatter)
    {
        this.object = object;
        this.reasonCode = reasonCode;
        this.subReasonCode = subReasonCode;
        this.messageFormatter = messageFormatter;
        this.lookupResource = false;
    }
    /**
     * A null exception leaves every message source unset, so the text falls back to the
     * "null/reason/subreason" form, for example "null/7/81".
     */
    public Reason (Object object, int reasonCode, int subReasonCode, Exception e)
    {
        this.object = object;
        this.reasonCode = reasonCode;
        this.subReasonCode = subReasonCode;
        this.messageException = e;
        this.lookupResource = false;
    }

    public int getReason()
    {
        return this.reasonCode;
    }

    public int getSubReason()
    {
        return this.subReasonCode;
    }

    public String getReasonString()
    {
        // Uses the JVM default locale at the time of the call.
        return getReasonString(Locale.getDefault());
    }

    public Object getObject()
    {
        return object;
    }

    public NamedObjectInterface getNamedObject()
    {
        // Returns null rather than failing when the object is absent or not named.
        NamedObjectInterface namedObj = null;
        if (this.object instanceof NamedObjectInterface)
        {
            namedObj = (NamedObjectInterface) object;
        }
        return namedObj;
    }

    public String toString()
    {
        return getReasonString();
    }

    public String getReasonString(Locale locale)
    {
        // Sources are tried in this order: exception, formatter, missing key, literal key, bundle
        // lookup. The exception branch ignores the locale argument.
        if (messageException != null)
        {
            return messageException.getLocalizedMessage();
        }
        else if (messageFormatter != null)
        {
            return messageFormatter.toString(locale);
        }
        else if (messageKey == null)
        {
            return "null" + "/" + reasonCode + "/" + subReasonCode; //$NON-NLS-2$
        }
        else if (!lookupResource)
        {
            return messageKey;
        }
        else
        {
            return getFromIQMetadataResourceBundle(locale);
        }
    }

    /**
     * Makes one message of a base message followed by the reasons, one a line.
     *
     * @param baseMessage the leading message: a String, a MessageFormatter, or null for none
     * @param reasons the reasons (Reason objects; any other object is shown as its text)
     * @param withCodes whether each reason line ends with its reason and subreason codes
     * @return the formatter of the combined message
     */
    public static MessageFormatter getMessageFormatter(Object baseMessage, List reasons, boolean withCodes)
    {
        return new ReasonListFormatter(baseMessage, reasons, withCodes);
    }

    /**
     * Formats a base message and a list of reasons, in the locale asked for.
     */
    private static class ReasonListFormatter extends MessageFormatter
    {
        private static final long serialVersionUID = 1L;
        private final Object baseMessage;
        private final List reasons;
        private final boolean withCodes;

        ReasonListFormatter(Object baseMessage, List reasons, boolean withCodes)
        {
            super(null);
            this.baseMessage = baseMessage;
            // The reasons are copied, so later changes to the caller's list do not alter the
            // message, and a null list counts as empty.
            this.reasons = reasons == null ? new ArrayList() : new ArrayList(reasons);
            this.withCodes = withCodes;
        }

        protected String getTemplate(Locale locale)
        {
            StringBuilder text = new StringBuilder();
            // A localizable base message is rendered in the requested locale, and any other
            // non-null object uses its plain toString.
            if (baseMessage instanceof LocalizableToStringInterface)
            {
                text.append(((LocalizableToStringInterface) baseMessage).toString(locale));
            }
            else if (baseMessage != null)
            {
                text.append(baseMessage);
            }
            for (Iterator it = reasons.iterator(); it.hasNext();)
            {
                Object next = it.next();
                // A line break goes in only once text exists, so with no base message or an empty
                // one the first reason starts the message. For example, base "Cannot delete" with
                // two reasons and withCodes gives "Cannot delete", then "First (7/81)", then
                // "Second (7/0)", each on its own line.
                if (text.length() > 0)
                {
                    text.append('\n');
                }
                if (next instanceof Reason)
                {
                    Reason reason = (Reason) next;
                    text.append(reason.getReasonString(locale));
                    if (withCodes)
                    {
                        // The codes are read straight from the fields and appended as "
                        // (reason/subreason)".
                        text.append(" (").append(reason.reasonCode).append('/') //$NON-NLS-1$
                            .append(reason.subReasonCode).append(')');
                    }
                }
                else
                {
                    // Entries that are not Reason objects appear as their toString, and a null
                    // entry appears as "null" through StringBuilder.append.
                    text.append(next);
                }
            }
            return text.toString();
        }

        public String getMessageInfo()
        {
            // Reports only the number of reasons, for example "Reason list: 3".
            return "Reason list: " + reasons.size(); //$NON-NLS-1$
        }
    }

    private String getFromIQMetadataResourceBundle(Locale locale)
    {
        String unformattedMessageString;
        // Any exception from the bundle lookup becomes the fallback text "key/reason/subreason"
        // instead of propagating.
        try
        {
            unformattedMessageString = IQMetadataResourceBundle.getStringResource(messageKey, locale);
        }
        catch (Exception e)
        {
            return messageKey + "/" + reasonCode + "/" + subReasonCode; //$NON-NLS-2$
        }

        String deletionReason;
        if (unformattedMessageString == null)
        {
            // A null lookup result gets the same fallback, for example "X.txt/1/3" for key X.txt
            // with reason 1 and subreason 3.
            deletionReason = messageKey + "/" + reasonCode + "/" + subReasonCode; //$NON-NLS-2$
        }
        else if ((messageArgs == null) || (messageArgs.length == 0))
        {
            // Without arguments the bundle text is returned as is, so MessageFormat quoting and
            // braces are not processed.
            deletionReason = unformattedMessageString;
        }
        else
        {
            // With arguments, placeholders such as {0} are filled by MessageFormat in the
            // requested locale, or in the default locale when locale is null.
            deletionReason = new MessageFormat(unformattedMessageString,
                locale != null ? locale : Locale.getDefault()).format(messageArgs);
        }

        return deletionReason;
    }
}
