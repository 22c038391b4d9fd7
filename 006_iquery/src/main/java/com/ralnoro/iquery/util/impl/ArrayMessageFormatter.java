package com.ralnoro.iquery.util.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.util.LocalizableToStringInterface;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * A specialized implementation of MessageFormatter that takes an array of Objects
 * and creates a message that will string together into a nice list the corresponding
 * toString() method of each object.
 */
public class ArrayMessageFormatter extends MessageFormatter {
    
    /**
     * Selects which resource pattern wraps each placeholder. NONE is both the field default and
     * the switch fallback.
     */
    public enum QuoteStyle {
        NONE, 
        NUMBER, 
        SINGLECHAR, 
        TEXT
    };
    public static final QuoteStyle QUOTESTYLE_NONE = QuoteStyle.NONE;
    public static final QuoteStyle QUOTESTYLE_NUMBER = QuoteStyle.NUMBER;
    public static final QuoteStyle QUOTESTYLE_SINGLECHAR = QuoteStyle.SINGLECHAR;
    public static final QuoteStyle QUOTESTYLE_TEXT = QuoteStyle.TEXT;
    
    /**
     * Selects the resource family for joining the items. ONEPERLINE is both the field default and
     * the switch fallback.
     */
    public enum ListStyle {
        LONG, 
        SHORT, 
        ONEPERLINE,
        NONE
    };
    public static final ListStyle LISTSTYLE_LONG = ListStyle.LONG;
    public static final ListStyle LISTSTYLE_SHORT = ListStyle.SHORT;
    public static final ListStyle LISTSTYLE_ONEPERLINE = ListStyle.ONEPERLINE;
    public static final ListStyle LISTSTYLE_NONE = ListStyle.NONE;
    
    private QuoteStyle _quoteStyle = QUOTESTYLE_NONE;
    private ListStyle _listStyle = LISTSTYLE_ONEPERLINE;
    /**
     * When non-null, each of these replaces the resource pattern for its case. A
     * LocalizableToStringInterface value is rendered for the requested locale, and any other
     * object is rendered through toString for every locale.
     */
    private Object _one = null;
    private Object _two = null;
    private Object _first = null;
    private Object _next = null;
    private Object _last = null;
    private int _argCount = 0;
    
    /**
     * Constructs a new ArrayMessageFormatter for the given objects.
     *
     * @param objects an object array containing the arguments.
     */
    public ArrayMessageFormatter(Object... objects) {
        super(objects);
        // A null array counts as zero arguments, and getTemplate then returns an empty string.
        _argCount = (objects != null) ? objects.length : 0;
    }
    
    /**
     * @param objects an object array containing the arguments.
     * @param quoteStyle default is no quotes, but you can add some if you want
     */
    public ArrayMessageFormatter(Object[] objects, QuoteStyle quoteStyle) {
        this(objects);
        _quoteStyle = quoteStyle;
    }
    
    /**
     * @param quoteStyle default is no quotes, but you can add some if you want
     * @param objects an object array containing the arguments.
     */
    public ArrayMessageFormatter(QuoteStyle quoteStyle, Object[] objects) {
        this(objects);
        _quoteStyle = quoteStyle;
    }
    
    /**
     * @param listStyle how you want the list formatted
     * @param objects an object array containing the arguments.
     */
    public ArrayMessageFormatter(ListStyle listStyle, Object... objects) {
        this(objects);
        _listStyle = listStyle;
    }
    
    /**
     * @param listStyle how you want the list formatted
     * @param objects an object array containing the arguments.
     * @param quoteStyle default is no quotes, but you can add some if you want
     */
    public ArrayMessageFormatter(ListStyle listStyle, Object[] objects, QuoteStyle quoteStyle) {
        this(listStyle, objects);
        _quoteStyle = quoteStyle;
    }
    
    /**
     * @param listStyle how you want the list formatted
     * @param quoteStyle default is no quotes, but you can add some if you want
     * @param objects an object array containing the arguments.
     */
    public ArrayMessageFormatter(ListStyle listStyle, QuoteStyle quoteStyle, Object... objects) {
        this(listStyle, objects);
        _quoteStyle = quoteStyle;
    }
    
    /**
     * Takes this MessageFormatter and uses it to generate a usable template for MessageFormat. <br>
     * @return the formatted template
     */
    @Override
    protected String getTemplate(Locale locale) {
        // getMessageInfo passes null, so the default viewer locale is used there.
        if (locale == null) {
            locale = LocaleUtilities.getDefaultViewerLocale();
        }
        String messageTemplate = "";
        if (_argCount > 0) {
            // Read in patterns
            String quoteStylePatt = getQuoteStylePattern(locale);
            String oneItemPatt = getOneItemPattern(locale);
            String twoItemPatt = getTwoItemPattern(locale);
            String firstItemPatt = getFirstItemPattern(locale);
            String nextItemPatt = getNextItemPattern(locale);
            String lastItemPatt = getLastItemPattern(locale);
            
            String pattern = null;
            // This array holds the quoted placeholder for each position, not the values. The
            // returned template still contains {0} to {n-1} so it can be filled later.
            Object[] arguments = new Object[_argCount];
            // A null one-item or two-item pattern falls through to the general builder below
            // instead of failing.
            if (_argCount == 1 && oneItemPatt != null) {
                pattern = oneItemPatt;
                arguments[0] = MessageFormat.format(quoteStylePatt, "{0}"); // gen {0}
                
            } else if (_argCount == 2 && twoItemPatt != null) {
                pattern = twoItemPatt;
                arguments[0] = MessageFormat.format(quoteStylePatt, "{0}"); // gen {0}
                arguments[1] = MessageFormat.format(quoteStylePatt, "{1}"); // gen {1}
            } else { 
                // Build the list pattern item by item, nesting the pattern built so far
            	String nextPlaceholder = null;
                // With 3 arguments, i=0 applies the first pattern to "{0}". i=1 applies the next
                // pattern to that result and "{1}". i=2 applies the last pattern to that result
                // and "{2}". With 2 arguments the next pattern is never used, and with 1 only the
                // first pattern is. MessageFormat inserts the pattern built so far as a plain
                // value without re-parsing it, so its braces survive to the final pass.
                for(int i=0; i < _argCount; i++) {
                    nextPlaceholder = "{" + i + "}";
                    if (i == 0) {
                        pattern = MessageFormat.format(firstItemPatt, nextPlaceholder);
                    } else if (i+1 == _argCount) {
                        pattern = MessageFormat.format(lastItemPatt, pattern, nextPlaceholder);
                    } else {
                        pattern = MessageFormat.format(nextItemPatt, pattern, nextPlaceholder);
                    }
                    arguments[i] = MessageFormat.format(quoteStylePatt, nextPlaceholder); // gen {i}
                }
            }
            // This is the only pass that parses the assembled pattern. It replaces each {i} with
            // that position's quoted placeholder, which itself still contains {i}.
            messageTemplate =  MessageFormat.format(pattern, arguments);
        }
        return messageTemplate;
    }
    
    /**
     * @return fmt for when we have one
     */
    private String getOneItemPattern(Locale locale) {
        String oneItemPatt = null;
        if (_one instanceof LocalizableToStringInterface) {
            oneItemPatt = ((LocalizableToStringInterface)_one).toString(locale);
        } else if (_one != null) {
            oneItemPatt = _one.toString(); // use the same for every locale
        } else { // Get from resources 
            // A null list style makes this switch throw NullPointerException. It is reached only
            // when no override object is set.
            switch (_listStyle) {
                case LONG:
                    oneItemPatt = IQMetadataResourceBundle.getStringResource("ArrayMessageFormatter.LONG.OnlyOneValue.fmt.txt", locale); 
                    break;
                case SHORT:
                    oneItemPatt = IQMetadataResourceBundle.getStringResource("ArrayMessageFormatter.SHORT.OnlyOneValue.fmt.txt", locale); 
                    break;
                case NONE:
                    oneItemPatt = IQMetadataResourceBundle.getStringResource("ArrayMessageFormatter.NONE.OnlyOneValue.fmt.txt", locale); 
                    break;
                case ONEPERLINE: 
                default: 
                    oneItemPatt = IQMetadataResourceBundle.getStringResource("ArrayMessageFormatter.ONEPERLINE.OnlyOneValue.fmt.txt", locale); 
                    break;
            }
        }
        return oneItemPatt;
    }
    
    /**
     * @return fmt for when we have two
     */
    private String getTwoItemPattern(Locale locale) {
        String twoItemPatt = null;
        if (_two instanceof LocalizableToStringInterface) {
            twoItemPatt = ((LocalizableToStringInterface)_two).toString(locale);
        } else if (_two != null) {
            twoItemPatt = _two.toString(); // use the same for every locale
        } else { // Get from resources 
            switch (_listStyle) {
                case LONG:
                    twoItemPatt = IQMetadataResourceBundle.getStringResource("ArrayMessageFormatter.LONG.OnlyTwoValues.fmt.txt", locale); 
                    break;
                case SHORT:
                    twoItemPatt = IQMetadataResourceBundle.getStringResource("ArrayMessageFormatter.SHORT.OnlyTwoValues.fmt.txt", locale); 
                    break;
                case NONE:
                    twoItemPatt = IQMetadataResourceBundle.getStringResource("ArrayMessageFormatter.NONE.OnlyTwoValues.fmt.txt", locale); 
                    break;
                case ONEPERLINE:
                default:
                    twoItemPatt = IQMetadataResourceBundle.getStringResource("ArrayMessageFormatter.ONEPERLINE.OnlyTwoValues.fmt.txt", locale); 
                    break;
            }
        }
        return twoItemPatt;
    }
    
    /**
     * @return fmt for the first, if any
     */
    private String getFirstItemPattern(Locale locale) {
        String firstItemPatt = null;
        if (_first instanceof LocalizableToStringInterface) {
            firstItemPatt = ((LocalizableToStringInterface)_first).toString(locale);
        } else if (_first != null) {
            firstItemPatt = _first.toString(); // use the same for every locale
        } else { // Get from resources 
            switch (_listStyle) {
                case LONG:
                    firstItemPatt = IQMetadataResourceBundle.getStringResource("ArrayMessageFormatter.LONG.AddFirstValue.fmt.txt", locale);
                    break;
                case SHORT:
                    firstItemPatt = IQMetadataResourceBundle.getStringResource("ArrayMessageFormatter.SHORT.AddFirstValue.fmt.txt", locale);
                    break;
                case NONE:
                    firstItemPatt = IQMetadataResourceBundle.getStringResource("ArrayMessageFormatter.NONE.AddFirstValue.fmt.txt", locale);
                    break;
                case ONEPERLINE:
                default:
                    firstItemPatt = IQMetadataResourceBundle.getStringResource("ArrayMessageFormatter.ONEPERLINE.AddFirstValue.fmt.txt", locale);
                    break;
            }
        }
        return firstItemPatt;
    }
    
    /**
     * @return fmt for the next, if any
     */
    private String getNextItemPattern(Locale locale) {
        String nextItemPatt = null;
        if (_next instanceof LocalizableToStringInterface) {
            nextItemPatt = ((LocalizableToStringInterface)_next).toString(locale);
        } else if (_next != null) {
            nextItemPatt = _next.toString(); // use the same for every locale
        } else { // Get from resources 
            switch (_listStyle) {
                case LONG:
                    nextItemPatt = IQMetadataResourceBundle.getStringResource("ArrayMessageFormatter.LONG.AddAnotherValue.fmt.txt", locale); 
                    break;
                case SHORT:
                    nextItemPatt = IQMetadataResourceBundle.getStringResource("ArrayMessageFormatter.SHORT.AddAnotherValue.fmt.txt", locale); 
                    break;
                case NONE:
                    nextItemPatt = IQMetadataResourceBundle.getStringResource("ArrayMessageFormatter.NONE.AddAnotherValue.fmt.txt", locale); 
                    break;
                case ONEPERLINE:
                default:
                    nextItemPatt = IQMetadataResourceBundle.getStringResource("ArrayMessageFormatter.ONEPERLINE.AddAnotherValue.fmt.txt", locale);
                    break;
            }
        }
        return nextItemPatt;
    }
    
    /**
     * @return fmt for the last, if any
     */
    private String getLastItemPattern(Locale locale) {
        String lastItemPatt = null;
        if (_last instanceof LocalizableToStringInterface) {
            lastItemPatt = ((LocalizableToStringInterface)_last).toString(locale);
        } else if (_last != null) {
            lastItemPatt = _last.toString(); // use the same for every locale
        } else { // Get from resources 
            switch (_listStyle) {
                case LONG:
                    lastItemPatt = IQMetadataResourceBundle.getStringResource("ArrayMessageFormatter.LONG.AddLastValue.fmt.txt", locale);
                    break;
                case SHORT:
                    lastItemPatt = IQMetadataResourceBundle.getStringResource("ArrayMessageFormatter.SHORT.AddLastValue.fmt.txt", locale);
                    break;
                case NONE:
                    lastItemPatt = IQMetadataResourceBundle.getStringResource("ArrayMessageFormatter.NONE.AddLastValue.fmt.txt", locale);
                    break;
                case ONEPERLINE:
                default:
                    lastItemPatt = IQMetadataResourceBundle.getStringResource("ArrayMessageFormatter.ONEPERLINE.AddLastValue.fmt.txt", locale);
                    break;
            }
        }
        return lastItemPatt;
    }
    
    
    /**
     * @return fmt for a placeholder, given the quote style
     */
    private String getQuoteStylePattern(Locale locale) {
        String quoteStylePatt = null;
        // The quote style must not be null, because a switch on a null enum throws
        // NullPointerException whenever there is at least one argument.
        switch (_quoteStyle) {
            case NUMBER:
                quoteStylePatt = IQMetadataResourceBundle.getStringResource("ArrayMessageFormatter.QuotedStyle.NUMBER.fmt.txt", locale);
                break;
            case SINGLECHAR:
                quoteStylePatt = IQMetadataResourceBundle.getStringResource("ArrayMessageFormatter.QuotedStyle.SINGLECHAR.fmt.txt", locale);
                break;
            case TEXT:
                quoteStylePatt = IQMetadataResourceBundle.getStringResource("ArrayMessageFormatter.QuotedStyle.TEXT.fmt.txt", locale);
                break;
            case NONE:
            default:
                quoteStylePatt = IQMetadataResourceBundle.getStringResource("ArrayMessageFormatter.QuotedStyle.NONE.fmt.txt", locale);
                break;
        }
        // This string is used as a MessageFormat pattern, where a lone apostrophe starts quoted
        // text. Doubling it makes apostrophes from the resource come out literally. replaceAll
        // takes a regex, but an apostrophe has no special meaning there.
        quoteStylePatt = quoteStylePatt.replaceAll("'", "''");
        return quoteStylePatt;
    }

    /**
     * @see MessageFormatter#getMessageInfo()
     */
    @Override
    public String getMessageInfo() {
        
        // This builds the full template, so it costs the same resource lookups as formatting does.
        // It uses the default viewer locale.
        String def = "Array Size: " + _argCount + 
                ", quoteStyle: " + _quoteStyle +
                ", listStyle: " + _listStyle + 
                ", one: " + _one + ", two: " + _two + 
                ", first: " + _first + ", next: " + _next + ", last: " + _last +
                ", generated template: [" + getTemplate(null) + "]";
        return def;
    }
    
    public ListStyle getListStyle() {
        return _listStyle;
    }
    /**
     * null is accepted here, but getTemplate later fails at its switch unless the matching pattern
     * override is set.
     */
    public void setListStyle(ListStyle listStyle) {
        _listStyle = listStyle;
    }

    public QuoteStyle getQuoteStyle() {
        return _quoteStyle;
    }
    /**
     * null is accepted here, but getTemplate later fails in getQuoteStylePattern whenever there is
     * at least one argument.
     */
    public void setQuoteStyle(QuoteStyle quoteStyle) {
        _quoteStyle = quoteStyle;
    }
}
