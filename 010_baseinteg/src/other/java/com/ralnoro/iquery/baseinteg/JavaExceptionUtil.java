package com.ralnoro.iquery.baseinteg;

import com.ibm.ws.process.exception.ProcessOpException;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.util.ChainedException;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Locale;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;

/**
 *  This class provides functionality to process exceptions thrown by Java
 */

public class JavaExceptionUtil
{
    /**
     * Bit flags combined with |, so one level may hold several of them.
     */
    public static final int GET_REASONS = 0x0001; // Dev reasons for the exception
    public static final int GET_SASLOG = 0x0002; // General data requested for failure diagnosis
    public static final int GET_MESSAGES = 0x0004; // User messages related to the failure
    public static final int GET_TRACE = 0x0008; // Stack trace

    /**
     * GET_DEFAULT is 0x7 and GET_ALL is 0xF.
     */
    public static final int GET_DEFAULT = GET_MESSAGES | GET_SASLOG | GET_REASONS;
    public static final int GET_ALL = GET_TRACE | GET_DEFAULT;
    /**
     * Not part of GET_ALL; it is cleared from the level before the message is built.
     */
    public static final int CHECK_FOR_FATAL_ERROR = 0x0010; // Check to see if UNRECOVERABLE error had occurred

    /**
     *  No public constructors needed
     */
    private JavaExceptionUtil()
    {
    }

    //================================
    //getMessageFromException
    //================================
    /**
     *  Returns the stack trace of the exception argument as the message.
     *              
     * @param e --> The exception from which to get the message
     * 
     * @return   The actual message; empty if a null exception is passed
     */
    public static synchronized String getMessageFromException(final Exception e)
    {
        // If the exception is null then message is empty
        if (e != null)
        {
            // These methods are static synchronized, so all callers share the class lock while a
            // message is built.
            OutputStream b = new ByteArrayOutputStream();

            PrintStream p = new PrintStream(b);

            e.printStackTrace(p);

            p.flush();

            // The bytes are decoded with the platform default charset.
            return b.toString();
        }

        else {
            return "";
        }
    } //getMessageFromException()

    //You must always use this method to get the message from an exception. It will handle the cases wherein
    //the 'Exception" is an 'Error'
    public static synchronized String getMessageFromException(Exception e, int level, String SasLocale)
    {
        // A null exception gives "" and is never marked fatal.
        if (e == null) {
            return "";
        }

        Throwable thisException = e;
        boolean fatalError = false;

        //IF CHECKING FOR FATAL ERRORS RATHER THAN OTHER MESSAGE DETAILS
        // WALK DOWN THROUGH THE EXCEPTION TO DETERMINE THIS, AS AN ERROR CAN
        // BE NESTED IN SOME CARE PROCESSING EXCEPTION

        if ((level & CHECK_FOR_FATAL_ERROR) == CHECK_FOR_FATAL_ERROR)
        {
            // E.g. 0x17, GET_DEFAULT with the check, becomes 0x07, so the message is built as for
            // GET_DEFAULT.
            level &= ~CHECK_FOR_FATAL_ERROR;

            //MUST WALK UP THE EXCEPTION CHAIN TO FIND THE LOWEST CAUSE AND
            //ASCERTAIN IF CERTAIN 'ERROR/CAUSE(S)' OCCURRED
            while (!(thisException == null))
            {

                // An Error anywhere in the chain is fatal.
                if (thisException instanceof Error)
                {
                    // Indicate that a fatal error occurred
                    fatalError = true;
                }

                //System exceptions that did not complete are treated as fatal
                else if (thisException instanceof RuntimeException)
                {

                    // A CORBA SystemException is a RuntimeException; it is fatal only when it
                    // reports COMPLETED_NO.
                    if (thisException instanceof SystemException)
                        if ( ((SystemException)thisException).completed ==
                                CompletionStatus.COMPLETED_NO) {
                                    fatalError = true;
                                }

                }
                else
                {
                    //thisException is NOT an Error or RunTimeException.  Use reflection
                    // as follows to handle PROCESSOP Problems:
                    // If thisException is an instance of ProcessOpException
                    Class c;
                    try
                    {
                        c = Class.forName("com.ibm.ws.process.exception.ProcessOpException");
                        if (c != null)
                        {
                            // Other checked exceptions are fatal only when they are
                            // ProcessOpException.
                            fatalError = (thisException instanceof ProcessOpException);
                        }
                    }
                    catch (ClassNotFoundException cnfe)
                    {
                        // class not available, so continue with the next cause
                    }
                }

                // Stop at the first fatal cause, so a later cause cannot reset the flag to false.
                if (fatalError) {
                    break;
                }

                // Move to the next cause; the loop ends when none is returned.
                thisException = ChainedException.getTargetException(thisException);
            } //end while
        } //if

        // Now get the correct message
        String message = getMessageFromException(e, level, ProcInfoMaps.convertSASLocaleToJavaLocale(SasLocale));

        // finally prepend *** to message if fatal error found
        if (fatalError) {
            // The "***" prefix is the only sign of a fatal error in the result.
            message = "***" + message;
        }

        return message;
    } //getMessageFromException()

    private static String getMessageFromException(Exception exception, final int level, final Locale locale)
    {
        // detail level passed on to IQueryServicesException
        int levelToIQuerySerices = 3;
        String value = "";

        // The comparison is exact: only GET_TRACE (0x8) or GET_ALL (0xF) get detail 7, while a mix
        // such as GET_TRACE | GET_MESSAGES (0xC) gets 3.
        if ((level == GET_TRACE) || (level == GET_ALL)) {
            levelToIQuerySerices = 7;
        }

        if (exception instanceof IQueryServicesException) {
            value = ((IQueryServicesException) exception).getDetailMessage(locale,
                    levelToIQuerySerices);
        }
        else if (exception instanceof IQueryServicesRuntimeException) {
            value = ((IQueryServicesRuntimeException) exception).getDetailMessage(locale,
                    levelToIQuerySerices);
        }
        else {
            // Any other exception goes through the static helper, with the same detail level.
            value = IQueryServicesException.getDetailMessage(locale, levelToIQuerySerices,
                    exception);

        }
        return value;
    } //getMessageFromException()

} //JavaExceptionUtil
