/*
 * Reads typed values from the attributes of the XML element being parsed, consuming each attribute
 * by name through the inherited consumeAttr and turning its text into booleans, characters,
 * numbers, timestamps, versions, server functions or comma separated lists. A missing attribute
 * usually gives a caller-supplied default, null or an empty list, while malformed text raises
 * NumberFormatException or SAXException. The instance is reusable: resetContext swaps in a new
 * reading context and caches that context's model, which function lookup by short ID depends on.
 * The timestamp parser is a per-instance SimpleDateFormat, which is not thread-safe, so one
 * provider should serve one reader at a time.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.xml.sax.SAXException;

/**
 * This is a reusable object which returns data parsed from reading the current element. These are sort of XML attributes.
 *
 */
public final class AttributesProvider extends SimpleAttributesProvider {

    /**
     * Set by the constructor or resetContext; it also backs the data item usage getter and setter,
     * so those settings live in the shared context rather than here.
     */
    private ReadingContextV2 _readingContext;

    /**
     * Cached from the reading context on each reset and used to reach server properties when a
     * function ID contains no dot.
     */
    private AbstractModel _modelBeingRead;

    /**
     * Made strict in the constructor, so out-of-range fields such as a thirteenth month are
     * rejected instead of rolled into the next year.
     */
    private final SimpleDateFormat _timestampParser = XMLV2.newXMLTimestampFormatterParser ();

    private static final String EMPTY_STRING = "";

    /**
     * Booleans are stored as "0" and "1"; consumeBooleanAttr rejects any other spelling.
     */
    private static final String BOOLEAN_FALSE = "0";

    private static final String BOOLEAN_TRUE = "1";

    public AttributesProvider ( ReadingContextV2 readingContext,
                                int initialCapacity ) {
        super ( initialCapacity );
        // Must run before _modelBeingRead is used; a null reading context fails here with
        // NullPointerException.
        resetContext ( readingContext );
        _timestampParser . setLenient ( false );
    }

    /**
     * Lets one provider be reused for another read; the model is looked up once here instead of on
     * every function lookup.
     */
    void resetContext ( ReadingContextV2 readingContext ) {
        _readingContext = readingContext;
        _modelBeingRead = _readingContext . getModelBeingRead ( );
    }

    public String consumeAttr ( String attrName ) {
        return consumeAttr ( attrName, null );
    }

    /**
     * Interning lets repeated attribute values share one String instance; a missing attribute
     * stays null.
     */
    public String consumeAttrAndInternResult ( String attrName ) {
        String out = consumeAttr ( attrName, null );
        if ( out != null ) {
            out = out . intern ( );
        }
        return out;
    }

    /**
     * The two empty cases are swapped: a missing attribute returns "" while an attribute present
     * with an empty value returns null. For example, absent gives "", value "" gives null, and
     * value "x" gives "x".
     */
    public String consumeAttrEmptyDefault ( String attrName ) {
        String out = consumeAttr ( attrName, null );
        if ( out == null ) {
            out = EMPTY_STRING;
        } else if ( out . length ( ) == 0 ) {
            out = null;
        }

        return out;
    }

    /**
     * Only "1" and "0" are accepted; text such as "true" throws NumberFormatException with a
     * message naming the value and the attribute, and a missing attribute returns defaultValue.
     */
    public boolean consumeBooleanAttr ( String attrName,
                                        boolean defaultValue ) {
        String value = consumeAttr ( attrName );
        boolean out;

        if ( value == null ) {
            out = defaultValue;
        } else if ( value . equals ( BOOLEAN_TRUE ) ) {
            out = true;
        } else if ( value . equals ( BOOLEAN_FALSE ) ) {
            out = false;
        } else {
            //not a valid boolean value
            throw new NumberFormatException ( IQMetadataResourceBundle . getMessageString ( "AttributesProvider.InvalidBooleanValue.fmt.txt", // NOI18N
                                                                                            value, attrName ) );
        }
        return out;
    }

    public Character consumeCharAttr ( String attrName,
                                       Character defaultValue ) {
        String value = consumeAttr ( attrName );
        Character out;

        if ( value == null ) {
            out = defaultValue;
        } else {
            // Exactly one character is required, so "" or "ab" throws NumberFormatException; a
            // missing attribute returns defaultValue, which may be null.
            if ( value . length ( ) != 1 ) {
                throw new NumberFormatException ( IQMetadataResourceBundle . getMessageString ( "AttributesProvider.InvalidCharacterValue.fmt.txt", // NOI18N
                                                                                                value, attrName ) );
            } else {
                out = value . charAt ( 0 );
            }
        }

        return out;
    }

    /**
     * A missing attribute gives 0. For example "date" gives 4, "timestamp" gives 6, "7" is parsed
     * to 7, and an unknown name such as "float" throws NumberFormatException from parseInt.
     */
    public int consumeExpressionTypeAttr ( String attrName ) {
        int out = 0;
        String value = consumeAttr ( attrName );
        if ( value != null ) {
            // Named types map to their type codes; anything else is read as the numeric code itself.
            if ( value . equals ( "numeric" ) ){ // NOI18N
                out = 2;
            } else if ( value . equals ( "char" ) ) { // NOI18N
                out = 3;
            } else if ( value . equals ( "boolean" ) ) { // NOI18N
                out = 9;
            } else if ( value . equals ( "date" ) ) { // NOI18N
                out = 4;
            } else if ( value . equals ( "time" ) ) { // NOI18N
                out = 5;
            } else if ( value . equals ( "timestamp" ) ) { // NOI18N
                out = 6;
            } else {
                out = Integer . parseInt ( value );
            }
        }
        return out;
    }

    public int consumeIntAttr ( String attrName,
                                int defaultValue ) {
        String value = consumeAttr ( attrName );
        int out;

        if ( value == null ) {
            out = defaultValue;
        } else {
            // Text that is not an int, such as "1.5" or a value beyond int range, throws
            // NumberFormatException.
            out = Integer . parseInt ( value );
        }

        return out;
    }

    public Double consumeDoubleAttr ( String attrName,
                                      Double defaultValue ) {
        String value = consumeAttr ( attrName );
        Double out;

        if ( value == null ) {
            out = defaultValue;
        } else {
            // Malformed text throws NumberFormatException; the boxed default lets callers get null
            // for a missing attribute.
            out = Double . valueOf ( value );
        }

        return out;
    }

    public Long consumeLongAttr ( String attrName,
                                  Long defaultValue ) {
        String value = consumeAttr ( attrName );
        Long out;

        if ( value == null ) {
            out = defaultValue;
        } else {
            // Same rules as consumeDoubleAttr: malformed text throws NumberFormatException and a
            // missing attribute returns the possibly null default.
            out = Long . valueOf ( value );
        }

        return out;
    }

    public Date consumeTimestampAttr ( String attrName,
                                       Date defaultValue ) throws SAXException {
        String value = consumeAttr ( attrName );
        Date out;

        if ( value == null ) {
            out = defaultValue;
        } else {
            try {
                // A ParseException is rethrown as SAXException so callers deal with one exception
                // type for parsing faults.
                out = _timestampParser . parse ( value );
            } catch ( ParseException e ) {
                SAXException se = new SAXException ( e );
                se . initCause ( e );
                throw se;
            }
        }

        return out;
    }

    /**
     * Decodes an attribute written on file as a String into an int
     * via a MonotonicIntegerToStringMapping.
     * @param attrName An attribute with a string value on XML that stands for an int in java
     * @param mapping The mapping allowing to convert back and forth between the int 
     * values and their String version
     * @param defaultValue The default passed on to the mapping
     * @return The int value found on the atttribute of the XML tag or the defaultValue
     */
    public int consumeIntWrittenAsString ( String attrName,
                                           MonotonicIntegerToStringMapping mapping,
                                           int defaultValue ) {
        String attrWritten = consumeAttr ( attrName );
        // A missing attribute passes null to the mapping together with defaultValue, and the
        // mapping decides the result.
        return mapping . intValueNoCheckedException ( attrWritten, defaultValue ); 
    }

    // The version is stored as a String, which the ModelVersion constructor parses.
    public ModelVersion consumeVersion ( String attrName ) {
        ModelVersion out = null;
        String value = consumeAttr ( attrName );
        // A missing attribute gives null; malformed text is left to the ModelVersion constructor.
        if ( value != null ) {
            // Does its own parsing.
            out = new ModelVersion ( value );
        }
        return out;

    }

    public Function consumeFunction ( String attrName ) throws SAXException {
        Function out = null;

        String attrValue = consumeAttr ( attrName );
        if ( attrValue != null ) {
            // The found function may be null, just as for a missing attribute, so callers must
            // check.
            return functionIDToFunction ( attrValue );
        }

        return out;
    }

    /**
     * An ID containing a dot is resolved globally by its full ID; any other ID is resolved in the
     * server properties of the model being read, so resetContext must have set a non-null model. A
     * MetadataException becomes a SAXException whose message names the ID and whose cause is the
     * original.
     */
    private Function functionIDToFunction ( String functionID ) throws SAXException {
        Function out = null;

        // try catch needed because some API methods throw MetadataException
        try {
            // If the ID has a ".", it is a fully qualified function name, not just a function ID
            if ( functionID . indexOf ( '.' ) != -1 ) {
                out = ServerProperties . getFunctionByFullID ( functionID );
            } else {
                ServerProperties sp = _modelBeingRead . getServerProperties ( );
                out = sp . getFunctionByID ( functionID );
            }
        } catch ( MetadataException e ) {
            SAXException se = new SAXException ( IQMetadataResourceBundle . getMessageString ( "AttributesProvider.CannotGetServerProperties.fmt.txt", // NOI18N
                                                                                                functionID ) );
            se . initCause ( e );
            throw se;
        }

        return out;
    }

    /**
     * Returns an ArrayList of the Function objects named in a comma separated attribute,
     * or an empty list if the attribute is missing. Functions that cannot be found are skipped.
     */
    public ArrayList<Function> consumeListOfCommaSeparatedFunctions ( String attrName ) throws SAXException {
        // Tokens are split on commas without trimming, so "a, b" looks up " b" with its leading
        // space, and StringTokenizer skips empty tokens, so "a,,b" makes two lookups. Lookups that
        // return null are dropped from the list.
        ArrayList<Function> out = null;
        String attrValue = consumeAttr ( attrName );
        if ( attrValue != null ) {
            out = new ArrayList<Function> ( );
            StringTokenizer st = new StringTokenizer ( attrValue, "," ); // NOI18N
            while ( st . hasMoreTokens ( ) ) {
                String ftnString = st . nextToken ( );

                Function function = functionIDToFunction ( ftnString );
                if ( function != null ) {
                    out . add ( function );
                }
            }
        } else {
            // No null.
            out = new ArrayList<Function> ( 0 );
        }
        return out;
    }

    /**
     * Unlike the list variant, a missing attribute returns null rather than an empty array; an
     * IOException from the splitter is wrapped in SAXException.
     */
    public String[] consumeCommaSeparatedString ( String attrName ) throws SAXException {
        String[] out = null;
        String attrValue = consumeAttr ( attrName );
        if ( attrValue != null ) {
            try {
                out = CommaSeparatedString . split ( attrValue );
            } catch ( IOException e ) {
                SAXException se = new SAXException ( e );
                se . initCause ( e );
                throw se;
            }           
        }
        return out;
    }

    /**
     * A missing attribute gives an empty list, never null; split errors surface as SAXException.
     */
    public List<String> consumeCommaSeparatedStringAsList ( String attrName ) throws SAXException {
        List<String> out = null;
        String attrValue = consumeAttr ( attrName );
        if ( attrValue != null ) {
            try {
                out = CommaSeparatedString . splitAsList ( attrValue );
            } catch ( IOException e ) {
                SAXException se = new SAXException ( e );
                se . initCause ( e );
                throw se;
            }           
        } else {
            out = new ArrayList<String> ( 0 );
        }
        return out;
    }

    /**
     * Reads the shared reading context, so a value set through one provider is seen by every
     * provider using that context.
     */
    public DataItemActionType getDataItemUsageWhenMissing ( ) {
        return _readingContext . getDataItemUsageWhenMissing ( );
    }

    public void setDataItemUsageWhenMissing ( DataItemActionType usage ) {
        _readingContext . setDataItemUsageWhenMissing ( usage );
    }

    public ReadingContextV2 getReadingContext ( ) {
        return _readingContext;
    }

    public AbstractModel getModelBeingRead ( ) {
        return _modelBeingRead;
    }
}
