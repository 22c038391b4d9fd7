package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;

import java.util.Iterator;
import java.util.List;

/** A  convenience class for Objects */

public class ObjectUtilities {

    /**  Returns true if the two objects are equal */

    public static boolean same(Object ob1, Object ob2) {
        boolean retVal = false;
        // Two nulls are equal, a single null is never equal, and otherwise ob1.equals decides.
        if ((ob1==null) && (ob2==null) || (ob1 != null && ob2 != null && ob1.equals(ob2))) {
            retVal = true;
        }
        return retVal;
    }
    /**  Returns true if the two String objects are equaly ignoring case */

    public static boolean sameIgnoreCase(String s1, String s2) {
        boolean retval = false;
        // Same null rule as same(), but the comparison ignores case.
        if (s1==null && s2 == null || (s1 != null && s2 != null && s1.equalsIgnoreCase(s2))) {
            retval = true;
        }
        return retval;
    }
    /** Replaces the first occurence of a subString in the given string with the specified   replacement string */
    public static String replaceFirst(String inString,
                                      String occurenceString, String replacementString) {
        String returnVal = inString;
        // A null inString throws NullPointerException. An empty occurenceString matches at 0, so
        // the replacement is prepended. Example: replaceFirst("a.b.c", ".", "/") gives "a/b.c".
        // Unlike String.replaceFirst, the match is literal, not a regex.
        int occurencePosition = inString.indexOf(occurenceString);
        if (occurencePosition > -1) {
            returnVal = inString.substring(0,occurencePosition) + replacementString
                      + inString.substring(occurencePosition+occurenceString.length(), inString.length());
        }
        return returnVal;
    }
    /** Returns true if the two objects are not equal */
    public static boolean different(Object ob1,Object ob2) {
        return !(same(ob1,ob2));
    }
    /** Check if the objects in the list(anObjectCollection) are of the types specified
     * in the classes array */
    public static boolean checkObjectTypes(List anObjectCollection, Class[] classes){
        boolean retval = true;
        Iterator iterator = anObjectCollection.iterator();
        // This stops at the first object that fails. An empty list gives true.
        while (iterator.hasNext() && retval ) {
            Object aJomaObject = iterator.next();
            retval = checkObjectType(aJomaObject , classes);
        }
        return retval;
    }

    /** Checks if the type of the Object is found in the classes specified */
    public static boolean checkObjectType(Object aJomaObject, Class[] classes ){
        boolean anyInstance = false;
        int i=0;
        // An empty classes array or a null object gives false, since isInstance(null) is always
        // false.
        while(i<classes.length && !(anyInstance)){
            anyInstance = classes[i].isInstance(aJomaObject);
            i++;
        }
        return anyInstance;
    }

    /* Checks the type of passed in object against the possible legal types
    * & throws an exception if the object is not one of the legal types.
    * @param o passed in object whose type we're checking
    * @param possibleLegalTypes Class-objects for the type(s) that are legal
    **/
    public static void ensureProperArgumentType(Object o, Class[] possibleLegalTypes){
        //Check if argument passed in is null, throw exception if so
        ensureNonNullArgument(o);
        //Now check if the argument passed in type is proper
        boolean isProperType = checkObjectType(o ,possibleLegalTypes);
        // A null argument has already thrown, so o.getClass() below is always safe to call.
        if(!isProperType){
            //The object type is incompatible with the expected object types,
            //throw an exception
            /*Build String of possible values that can be passed in*/
            String legalTypes="";
            // Builds a comma-separated list with no leading comma, e.g.
            // "java.lang.String,java.lang.Integer".
            for (int i=0;i<possibleLegalTypes.length;i++) {
                String stringToAppend = "";
                if (legalTypes.length() != 0) {
                    stringToAppend = ",";
                }
                legalTypes += stringToAppend + possibleLegalTypes[i].getName();
            }
            String msg = IQMetadataResourceBundle.getMessageString("Utils.ImproperObjTypeSpecified.txt",
            	new String[] {o.getClass().getName(), legalTypes} );
            throw new IllegalArgumentException(msg);
        }
    }

    /* Ensures that all the objects in the specified List are of one of the classes specified. */

    public static void ensureProperArgumentTypes(List aJOMAObjectList, Class[] acceptableClasses ){
      // A null list is rejected. Each element must then be non-null and of a listed type, and the
      // first failure throws.
      ensureNonNullArgument( aJOMAObjectList );
      for (Object ref : aJOMAObjectList){
        ensureProperArgumentType(ref, acceptableClasses );
      }
    }

    /** Throws an exception if the object passed in is null */

    public static void ensureNonNullArgument(Object o){
		// The message text comes from the resource bundle.
		if (o == null) {
            String msg = IQMetadataResourceBundle.getStringResource("Utils.NullObj.txt");
	        throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Determines if a metadata-defined data item represents a special internal aggregation
     * @param dataItem -item whose value type to check
     * @return boolean True if a metadata-defined data item represents a special internal aggregation
     */
    public static boolean isAggregationDefinedInExpression(DataItem dataItem) {
        boolean result = false;
        // Only items with aggregate usage qualify. A null item, or one with no aggregation
        // function, gives false.
        if (null != dataItem && DataItemActionType.USAGE_AGGREGATE == dataItem.getUsage()) {
            Function aggrFun = dataItem.getAggregationType();
            if (aggrFun != null){
                FunctionNameID fnId = aggrFun.getFunctionNameID();
                result = fnId == FunctionNameID.INTERNAL_AGGREGATION
                || fnId == FunctionNameID.INTERNAL_AGGREGATION_ADDITIVE;
            }
        }
        return result;
    }
}
