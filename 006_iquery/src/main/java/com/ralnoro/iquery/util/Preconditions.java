package com.ralnoro.iquery.util;

import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Simple static methods to be called at the start of the method to test the validity of constructor
 * and method parameters. They allow for localized messages or Loggers.
 */
public final class Preconditions {

    /**
     * Ensures that an object reference passed as a parameter to the calling method is not null. 
     *
     * @param reference an object reference.
     * @return the non-null reference that was validated.
     * @throws IQueryServicesIllegalArgumentException if {@code reference} is null.
     */
    public static <T> T ensureNonNull(T reference) {
        // The message key takes no arguments, so the message cannot say which parameter was null.
        // Use the parameterName overload for that.
        if (reference == null) {
            String msg = IQMetadataResourceBundle.getStringResource("Preconditions.NullObj.txt");
            throw new IQueryServicesIllegalArgumentException(msg);
        }
        
        // Returning the reference lets a caller check and assign in one expression, such as a
        // field set from ensureNonNull(arg).
        return reference;
    }
    
    /**
     * Ensures that an object reference passed as a parameter to the calling method is not null. 
     *
     * @param reference an object reference.
     * @param logger The logger associated with the calling code.
     * @return the non-null reference that was validated.
     * @throws IQueryServicesIllegalArgumentException if {@code reference} is null.
     */
    public static <T> T ensureNonNull(T reference, Logger logger) {
        // The logger is used only when the reference is null. It must be non-null whenever the
        // reference can be null, or the documented exception is not the one thrown.
        if (reference == null) {
            String msg = IQMetadataResourceBundle.getStringResource("Preconditions.NullObj.txt");
            logger.error(msg);
            throw new IQueryServicesIllegalArgumentException(msg);
        }
        
        return reference;
    }
    
    /**
     * Ensures that an object reference passed as a parameter to the calling method is not null. 
     *
     * @param reference an object reference.
     * @param parameterName the name of the method parameter that is being validated.
     * @return the non-null reference that was validated.
     * @throws IQueryServicesIllegalArgumentException if {@code reference} is null.
     */
    public static <T> T ensureNonNull(T reference, String parameterName) {
        if (reference == null) {
            // The parameter name is the format's only argument, so the message can name the
            // parameter that was null.
            MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter("Preconditions.NullObj2.fmt.txt", parameterName);
            throw new IQueryServicesIllegalArgumentException(msg);
        }
        
        return reference;
    }
    
    /**
     * Ensures that an object reference passed as a parameter to the calling method is not null.
     * @param reference an object reference.
     * @param key the message handle to use in formatting this message (if we throw an exception)
     * @param args arguments to fill in the message [which must be able to be interpreted by MessageFormat]
     * @return the non-null reference that was validated.
     * @throws IQueryServicesIllegalArgumentException if {@code reference} is null.
     */
    public static <T> T ensureNonNullWithMessage(T reference, String key, Object... args) {
        if (reference == null) {
            MessageFormatter msg = null;
            // A null or empty key falls back to the generic parameter-name format. The caller's
            // args then fill that format, so they must suit it as well as the custom key.
            if (key == null || key.isEmpty()) {
                msg = IQMetadataResourceBundle.getMessageFormatter("Preconditions.NullObj2.fmt.txt", args);
            } else {
                msg = IQMetadataResourceBundle.getMessageFormatter(key, args);
            }
            throw new IQueryServicesIllegalArgumentException(msg);
        }
        
        return reference;
    }
    
    /**
     * Ensures that an object reference passed as a parameter to the calling method is not null. 
     *
     * @param reference an object reference.
     * @param parameterName the name of the method parameter that is being validated.
     * @param logger The logger associated with the calling code.
     * @return the non-null reference that was validated.
     * @throws IQueryServicesIllegalArgumentException if {@code reference} is null.
     */
    public static <T> T ensureNonNull(T reference, String parameterName, Logger logger) {
        if (reference == null) {
            MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter("Preconditions.NullObj2.fmt.txt", parameterName);
            // As in the logger-only overload, the logger must be non-null whenever the reference
            // can be null.
            logger.error(msg);
            throw new IQueryServicesIllegalArgumentException(msg);
        }
        
        return reference;
    }
    
    /**
     * Ensures that an list passed as a parameter to the calling method does not contain null elements.
     * Assumes that the input list will not be null.
     *
     * @param values a List object.
     * @throws IQueryServicesIllegalArgumentException if any element of {@code values} is null.
     */
    public static <T> void ensureNonNullElements(@NonNull List<? extends T> values) {
        // An empty list passes. A null list is dereferenced here without a check, so it throws
        // NullPointerException rather than the documented exception. Checking stops at the first
        // null element.
        for (T t : values) {
            if (t == null) {
                MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter("Preconditions.NullElement.txt");
                throw new IQueryServicesIllegalArgumentException(msg);
            }
        }
    }
    
    /**
     * Ensures that an list passed as a parameter to the calling method does not contain null elements.
     * Assumes that the input list will not be null.
     * @param values a List object.
     * @param listName the name of the parameter being checked.
     * @throws IQueryServicesIllegalArgumentException if any element of {@code values} is null.
     */
    public static <T> void ensureNonNullElements(@NonNull List<? extends T> values, String listName) {
        // Same rules as the one-argument version. The only difference is that listName fills the
        // message format.
        for (T t : values) {
            if (t == null) {
                MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter("Preconditions.NullElement2.fmt.txt", listName);
                throw new IQueryServicesIllegalArgumentException(msg);
            }
        }
    }
    
    /**
     * Same check as the listName overload, except that the formatted message is logged at error
     * level before the exception is thrown.
     */
    public static <T> void ensureNonNullElements(@NonNull List<? extends T> values, String listName, @NonNull Logger logger) {
        for (T t : values) {
            if (t == null) {
                MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter("Preconditions.NullElement2.fmt.txt", listName);
                logger.error(msg);
                throw new IQueryServicesIllegalArgumentException(msg);
            }
        }
    }

    /**
     * Ensures that an list passed as a parameter to the calling method only contains non-null elements that are of a specific type.
     * Assumes that the input list will not be null, same with the class expected to be found in the elements of the list.
     * @param values a List object.
     * @throws IQueryServicesIllegalArgumentException if any element of {@code values} is null or if it's not the correct type.
     */
    public static <T> void ensureNonNullTypedElements(@NonNull List<? extends T> values, @NonNull Class<T> type) {
        for (T t : values) {
            // Class.isInstance returns false for null, so this one test catches both null and
            // wrong-type elements. The nested null test only picks the message. Wrong-type
            // elements can get here through raw lists or unchecked casts, despite the static type
            // List<? extends T>.
            if (!type.isInstance(t)) {
                if (t == null) {
                    // Null element - unexpected.
                    MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter("Preconditions.NullElement.txt");
                    throw new IQueryServicesIllegalArgumentException(msg);
                } else {
                    // Print out specific error message specifying the elements intended type and actual type.
                    MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter("Preconditions.InvalidTypeForElement.fmt.txt", 
                            type.getName(), t.getClass().getName());
                    throw new IQueryServicesIllegalArgumentException(msg);
                }
            }
        }
    }
    
    /**
     * Ensures that an list passed as a parameter to the calling method only contains non-null elements that are of a specific type.
     * Assumes that the input list will not be null, same with the class expected to be found in the elements of the list.
     * @param values a List object.
     * @param logger the logger received from the wrapping code.
     * @throws IQueryServicesIllegalArgumentException if any element of {@code values} is null or if it's not the correct type.
     */
    public static <T> void ensureNonNullTypedElements(@NonNull List<? extends T> values, @NonNull Class<T> type, @NonNull Logger logger) {
        for (T t : values) {
            // As above, isInstance also rejects null, and the inner test only selects which
            // message is logged and thrown.
            if (!type.isInstance(t)) {
                if (t == null) {
                    // Null element - unexpected.
                    String msg = IQMetadataResourceBundle.getStringResource("Preconditions.NullElement.txt");
                    logger.error(msg);
                    throw new IQueryServicesIllegalArgumentException(msg);
                } else {
                    // Print out specific error message specifying the elements intended type and actual type.
                    MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter("Preconditions.InvalidTypeForElement.fmt.txt", 
                            type.getName(), t.getClass().getName());
                    logger.error(msg);
                    throw new IQueryServicesIllegalArgumentException(msg);
                }
            }
        }
    }
    
    /**
     * Ensures that an list passed as a parameter to the calling method only contains non-null elements that are of a specific type.
     * Assumes that the input list will not be null, same with the class expected to be found in the elements of the list.
     * @param values a List object.
     * @param listName the name of the parameter being checked.
     * @throws IQueryServicesIllegalArgumentException if any element of {@code values} is null or if it's not the correct type.
     */
    public static <T> void ensureNonNullTypedElements(@NonNull List<? extends T> values, @NonNull Class<T> type, @NonNull String listName) {
        for (T t : values) {
            // As above, one isInstance test covers both cases. listName is added to whichever
            // message is built.
            if (!type.isInstance(t)) {
                if (t == null) {
                    // Null element - unexpected.
                    MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter("Preconditions.NullElement2.fmt.txt", listName);
                    throw new IQueryServicesIllegalArgumentException(msg);
                } else {
                    // Print out specific error message specifying the elements intended type and actual type.
                    MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter("Preconditions.InvalidTypeForElement2.fmt.txt", 
                            listName, type.getName(), t.getClass().getName());
                    throw new IQueryServicesIllegalArgumentException(msg);
                }
            }
        }
    }
    
    /**
     * Ensures that an list passed as a parameter to the calling method only contains non-null elements that are of a specific type.
     * Assumes that the input list will not be null, same with the class expected to be found in the elements of the list.
     * @param values a List object.
     * @param listName the name of the parameter being checked.
     * @param logger the logger received from the wrapping code.
     * @throws IQueryServicesIllegalArgumentException if any element of {@code values} is null or if it's not the correct type.
     */
    public static <T> void ensureNonNullTypedElements(@NonNull List<? extends T> values, @NonNull Class<T> type,
            @NonNull String listName, @NonNull Logger logger) {
        for (T t : values) {
            // As above, one isInstance test covers null and wrong type. The message names the list
            // and is logged before the throw.
            if (!type.isInstance(t)) {
                if (t == null) {
                    // Null element - unexpected.
                    MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter("Preconditions.NullElement2.fmt.txt", listName);
                    logger.error(msg);
                    throw new IQueryServicesIllegalArgumentException(msg);
                } else {
                    // Print out specific error message specifying the elements intended type and actual type.
                    MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter("Preconditions.InvalidTypeForElement2.fmt.txt", 
                            listName, type.getName(), t.getClass().getName());
                    logger.error(msg);
                    throw new IQueryServicesIllegalArgumentException(msg);
                }
            }
        }
    }
    
    /**
     * Check the evaluation of a boolean expression to make sure that the callers 
     * method parameters meet expectations
     * @param expression
     * @throws IQueryServicesIllegalArgumentException if the passed in expression 
     * evaluates to false
     */
    public static void checkExpression(boolean expression) {
        // Only the boolean result reaches this method, so the message cannot say which condition
        // failed.
        if (!expression) {
            String msg = IQMetadataResourceBundle.getStringResource("Preconditions.Expression.txt");
            throw new IQueryServicesIllegalArgumentException(msg);
        }
    }
    
    /**
     * Check the evaluation of a boolean expression to make sure that the callers 
     * method parameters meet expectations
     * @param expression
     * @param parameterName the name of the method parameter we are evaluating
     * @throws IQueryServicesIllegalArgumentException if the passed in expression 
     * evaluates to false
     */
    public static void checkExpression(boolean expression, String parameterName) {
        if (!expression) {
            // The parameter name is the format's only argument. It names the parameter, not the
            // condition that failed.
            MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter("Preconditions.Expression2.fmt.txt", parameterName);
            throw new IQueryServicesIllegalArgumentException(msg);
        }
    }

}
