package com.ralnoro.iquery.metadata.business.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Combines a list of string values into a single comma separated string
 * value and splits such a value back into its component values.
 * <p/>
 * Component values that contain a comma or a double quote are enclosed in
 * double quotes in the combined value, and each double quote inside them is
 * doubled.
 */
public final class CommaSeparatedString
{
    private String _commaSeparatedStringValue;
    private String[] _componentValues;

    /**
     * Each static call works on a fresh instance, so the two fields hold the state of a single
     * combine or split.
     */
    private CommaSeparatedString()
    {
    }

    /**
     * Combines the <code>componentValues</code> into a comma separated string value.
     *
     * @param componentValues Each of which is a component in the combined value.
     * @return which a comma separated string value combination of the <code>componentValues</code>.
     */
    public static String combine(String[] componentValues)
    {
        CommaSeparatedString css = new CommaSeparatedString();
        css.combineComponentValues(componentValues);

        return css.getCombinedValue();
    }

    /**
     * Overload.
     */
    public static String combine(List<String> componentValues)
    {
        // Elements must be non-null, because needsEncoding reads each value's length.
        String[] componentValuesArray = componentValues.toArray(new String[componentValues.size()]);

        return combine(componentValuesArray);
    }

    /**
     * Splits the <code>commaSeparatedStringValue</code> into the component values.
     *
     * @param commaSeparatedStringValue the combined value of the component values.
     * @return component values.
     */
    public static String[] split(String commaSeparatedStringValue) throws java.io.IOException
    {
        CommaSeparatedString css = new CommaSeparatedString();
        css.splitCombinedValue(commaSeparatedStringValue);

        return css.getComponentValues();
    }

    /**
     * Returns the component values as a list.
     *
     * @param commaSeparatedStringValue the combined value of the component values.
     * @return java.util.List<String>
     */
    public static List<String> splitAsList(String commaSeparatedStringValue) throws java.io.IOException
    {
        String[] componentValues = split(commaSeparatedStringValue);

        ArrayList<String> outList = new ArrayList<String>(componentValues.length);

        for (int i = 0; i < componentValues.length; i++) {
            outList.add(componentValues[i]);
        }

        return outList;
    }


    private String getCombinedValue()
    {
        return _commaSeparatedStringValue;
    }

    private String[] getComponentValues()
    {
        return _componentValues;
    }

    // Combines the _componentValues into a comma separated string value.
    private void combineComponentValues(String[] componentValues)
    {
        StringBuffer buf = new StringBuffer();

        // For example, a, b,c and say "hi" combine to a,"b,c","say ""hi""". An empty array gives
        // the empty string, which split reads back as one empty component.
        for (int i = 0; i < componentValues.length; i++) {

            // quote if needed.
            String value = componentValues[i];

            buf.append(computeRepresentationWithinCombinedValue(value));
            if (i < componentValues.length - 1) {
                buf.append(',');
            }
        }

        // save the state
        _commaSeparatedStringValue = buf.toString();
        // The caller's array is kept as is.
        _componentValues = componentValues;
    }

    /**
     * Computes the representation of the <code>componentValue</code> within the <code>_commaSeparatedString</code>.
     * Currently just checks for whether the <code>componentValue</code> needs to be encoded.
     *
     * @param componentValue of which the representation in the <code>_commaSeparatedString</code> is computed.
     * @return <code>componentValue</code> itself if it does not need to be encoded,
     *         an encoded <code>componentValue</code> if it needs to be encoded.
     */
    protected String computeRepresentationWithinCombinedValue(String componentValue)
    {
        String out = componentValue;

        // Values without a comma or quote are written unchanged, including leading or trailing
        // spaces.
        if (needsEncoding(componentValue)) {
            out = encode(componentValue);
        }

        return out;
    }

    /**
     * Checks if the <code>componentValue</code> has embedded commas and/or double quotes.
     *
     * @param componentValue of which value is checked.
     * @return <code>true</code> if the <code>componentValue</code> needs to be encoded,
     *         <code>false</code> otherwise.
     */
    protected boolean needsEncoding(String componentValue)
    {
        boolean hasCommaOrDoubleQuote = false;

        for (int i = 0; i < componentValue.length() && !hasCommaOrDoubleQuote; i++) {

            char c = componentValue.charAt(i);

            if (c == ',' || c == '"') {
                hasCommaOrDoubleQuote = true;
            }
        }

        return hasCommaOrDoubleQuote;
    }

    /**
     * Encodes the <code>componentValue</code>
     */
    protected String encode(String componentValue)
    {
        StringBuffer buf = new StringBuffer();

        // first quote char
        buf.append('"');

        // output the rest, doubling quotes as they appear
        int len = componentValue.length();
        // For example, say "hi" becomes "say ""hi""", with outer quotes added and each inner quote
        // doubled.
        for (int i = 0; i < len; i++) {
            char c = componentValue.charAt(i);
            if (c == '"') {
                buf.append("\"\"");
            } else {
                buf.append(c);
            }
        }

        // last quote char
        buf.append('"');

        return buf.toString();

    }

    /**
     * Splits the <code>commaSeparatedString</code> into its component values
     * and saves them in the <code>_componentValues</code>.
     */
    protected void splitCombinedValue(String combinedValue) throws java.io.IOException
    {
        List<String> componentValues = new ArrayList<String>();
        StringBuffer sbComponentValue = new StringBuffer();
        boolean endReached;

        // The BufferedReader supplies the mark and reset used by the states for their
        // one-character lookahead.
        Reader reader = new BufferedReader(new StringReader(combinedValue));

        // ensure that the first read doesn't screw things up
        reader.mark(0);
        reader.reset();

        // A do-while, so there is always at least one component: "" gives [""], and "a," gives
        // ["a", ""].
        do {
            sbComponentValue.setLength(0);
            readNextComponentValue(reader, sbComponentValue);
            String componentValue = sbComponentValue.toString();

            // get it!
            componentValues.add(componentValue);

            // consume the separating comma, or detect the end
            int c = reader.read();
            // Whatever single character follows a component is consumed as the separator. Only end
            // of input stops the loop.
            endReached = (c == -1);
        } while (!endReached);

        // save in _componentValues as an array
        _componentValues = componentValues.toArray(new String[componentValues.size()]);
        _commaSeparatedStringValue = combinedValue;
    }

    /**
     * Reads next component value from <code>in</code> and writes it to <code>out</code>.
     *
     * @param in  from which to read a component value.
     * @param out which the string representation of the component value read from <code>in</code> is written.
     * @throws IOException caused by some blockage from <code>in</code>.
     */
    protected void readNextComponentValue(final Reader in, final StringBuffer out)
        throws IOException
    {
        // START leads to Q or UQ. Q and QQ alternate until the closing quote, and UQ goes straight
        // to END.
        State state = START;

        while (state != END) {
            state = state.go(in, out);
        }
    }

    /**
     * A very simple state machine to help sort of state to transition between.
     */
    private static abstract class State
    {
        // double quote char
        protected static final char DOUBLE_QUOTE = '"';

        /**
         * Initiates a state transition by returning the next state in the transition.
         *
         * @return the next state.
         */
        public abstract State go(Reader in, StringBuffer out) throws IOException;
    }

    /**
     * Start state that has a one character look ahead on input. Does not write anything
     * to the output. If the input character begins with a double quote, the state is
     * transitioned to {@link Q}. Otherwise, the state is transitioned to {@link UQ}.
     */
    private static final State START = new State()
    {
        public State go(final Reader in, final StringBuffer out) throws IOException
        {
            // get the next character
            in.mark(1);

            int c = in.read();

            // The opening quote is consumed and never written to the output.
            if (c == DOUBLE_QUOTE) {
                return Q;
            } else {
                // reset if not a quote
                in.reset();
                return UQ;
            }
        }
    };

    /**
     * Unquoted state. Enters this state with the first character not being a double quote char. Accumulates
     * read characters until either one of the following is encountered:
     * <p/>
     * -End of reader is reached.<p>
     * -Comma is encountered.<p>
     * In either case, we enter the {@link END} state on those conditions.
     */
    private static final State UQ = new State()
    {
        public State go(final Reader in, final StringBuffer out)
            throws IOException
        {
            // read to the end of stream or comma.
            do {
                in.mark(1);
                int c = in.read();

                // The comma or end of input is put back by the reset below, so
                // splitCombinedValue's read sees it. Quotes inside an unquoted value are kept
                // literally, so a"b reads as a"b.
                if (c == -1 || c == ',') {
                    break;
                } else {
                    out.append((char) c);
                }
            } while (true);

            // leave the comma unread
            in.reset();
            return END;
        }
    };
    /**
     * Quoted state looks for the end of quote. Enters this state with the first character being a double quote
     * character. Accumulates characters until one of the following is encountered
     * <p/>
     * -End of reader is reached.<p>
     * -A double quote char is reached. The state is transitioned {@link QQ} state, which decides if
     * the quote is the double quote escape of another double quote, or is the last quote char indicating the
     * end of the quoted state.
     */
    private static final State Q = new State()
    {
        public State go(final Reader in, final StringBuffer out)
            throws IOException
        {
            while (true) {
                int c = in.read();

                // An unterminated quoted value ends with what was read: "ab reads as ab.
                if (c == -1) {
                    // prematurely the stream ends, stay at the end and return
                    return END;
                } else if (c == DOUBLE_QUOTE) {
                    // Go to the next state to check for a second double quote.
                    return QQ;
                } else {
                    // Else accumulate the character as repr.
                    out.append((char) c);
                }
            }
        }
    };
    /**
     * State decides if a double quote char observed is only the beginning of an escaped double quote char, or is
     * simply the quote used at the end of the phrase.
     * <p/>
     * If the next character after first double quote char is double quote char again, that character is also written
     * to the output. So an output double quote in the encoded string is signalled to be represented with double double
     * quotes.
     * <p/>
     * State is transitioned to {@link END}, if the next character after first double quote char is not
     * a second quote. The character read is then put back.
     * <p/>
     * State is transitioned to {@link Q}, if the next character after the first double quote is a second quote.
     */
    private static final State QQ = new State()
    {
        public State go(final Reader in, final StringBuffer out)
            throws IOException
        {
            // look ahead one character for a second quote
            in.mark(1);
            int c = in.read();

            // A doubled quote writes a single quote, so "say ""hi""" reads as say "hi".
            if (c == DOUBLE_QUOTE) {
                // append the quote and transition to Q state
                out.append((char) c);
                return Q;
            } else {
                // The character after the closing quote, usually the comma, goes back onto the
                // stream.
                in.reset();
                // indicating the end of the quoted string.
                return END;
            }
        }
    };
    /**
     * We eventually arrive in this state for terminating the String.
     */
    private static final State END = null;
}
