package com.ralnoro.iquery.baseinteg;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.util.IOMServerUtils;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.util.ChainedException;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Locale;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;


/**
 * Static helpers only; the private constructor blocks instances.
 */
public class JavaExceptionUtil {

    /**
     * Flags are bits meant to be combined: GET_DEFAULT = 1 + 2 + 4 = 7 and GET_ALL = 15.
     * CHECK_FOR_FATAL_ERROR (16) is an extra bit that only the SAS-locale overload reads.
     */
    public final static int GET_REASONS = 1;
    public final static int GET_SASLOG  = 2;
    public final static int GET_MESSAGES = 4;
    public final static int GET_TRACE   = 8;
    
    public final static int GET_DEFAULT = GET_REASONS + GET_SASLOG + GET_MESSAGES;
    public final static int GET_ALL = GET_DEFAULT + GET_TRACE;
    public final static int CHECK_FOR_FATAL_ERROR = 16;
    
    private JavaExceptionUtil() {
    	
    }
    /**
     * Given an Exception it returns a String with the complete stack trace 
     * W/o translation
     * @param e the exception object
     * @return the stack trace, or an empty string if e is null
     */
    public synchronized static String getMessageFromException(Exception e) {
        if (e != null) {
			// Printing into an in-memory buffer turns the full stack trace, causes included, into
			// one string in the platform default charset.
			OutputStream buffer = new ByteArrayOutputStream();
			PrintStream printStream = new PrintStream(buffer);
			e.printStackTrace(printStream);
			printStream.flush();
			return buffer.toString();
        }
        return "";
    }
    
    
    /**
     * Given an Exception it returns a translated detail message 
     * @param e the exception object
     * @param flags controls items to return.
     * @param SasLocale SAS locale used for the message
     * 
     * @return the message, prefixed with "***" for a fatal error, or an empty string if e is null
     */
    public synchronized static String getMessageFromException(Exception e, int flags, String SasLocale) {
        
        if (e == null) return "";
        Throwable thisException = e;
        boolean fatalError = false; 
        
        // First check for fatal error, if requested.
        if (  ( flags & CHECK_FOR_FATAL_ERROR ) == CHECK_FOR_FATAL_ERROR  )  {
        	// The check bit is removed before formatting so the exact comparisons with GET_TRACE
        	// and GET_ALL still match, e.g. 31 becomes 15.
        	flags = flags & ~CHECK_FOR_FATAL_ERROR;
            // Walks the cause chain until a fatal cause is found or the chain ends. Fatal means an
            // Error, a CORBA SystemException that did not complete, or an instance of the class
            // named below.
            while ( thisException != null ) {
            	
               if (thisException instanceof Error)
        		   fatalError = true;
               else if (thisException instanceof RuntimeException) {
            	   if ( thisException instanceof SystemException && 
            			((SystemException)thisException).completed == CompletionStatus.COMPLETED_NO) { 
            		   fatalError = true;
            	   } 	   
               } else {
            	   try {
            		   // Looked up by name so that class need not be on the classpath; when it is
            		   // missing, this check is skipped for that cause.
            		   Class<?> cls = Class.forName ("com.ibm.ws.process.exception.ProcessOpException");
            		   if ( cls != null )            			   
            			   fatalError = cls.isInstance(thisException);
            	   } catch (ClassNotFoundException cnfe) {
            		   // expected occasionally
            	   }
               }  
               if (fatalError) break;
               thisException = ChainedException.getTargetException(thisException);
            }
        }
    
        // Falls back to the default viewer locale when the SAS locale does not convert.
        Locale l = IOMServerUtils.ConvertSASLocaleToJavaLocale(SasLocale);
    	if ( l == null ) { 
    		l = LocaleUtilities.getDefaultViewerLocale();
    	}
        String mesg = getMessageFromException( e, flags, l); 
        // The "***" prefix lets callers tell a fatal error from the text alone.
        if (fatalError) mesg = "***" + mesg;
        return mesg;
       
        
    }
    
    private static String getMessageFromException(Exception e, int flags, Locale vl) {
	    String messageFromException = "";
		int  flagsToIquerySerices = 3;
		// Only the exact values GET_TRACE (8) and GET_ALL (15) select level 7; any other mix, even
		// one with the trace bit such as 9, gets 3. The flags value is not passed on otherwise.
		if (flags == GET_TRACE || flags == GET_ALL ) flagsToIquerySerices = 7;		
	    if (e instanceof IQueryServicesException)
	        messageFromException = ((IQueryServicesException)e).getDetailMessage(vl,flagsToIquerySerices);
	    else if ( e instanceof IQueryServicesRuntimeException)
	        messageFromException = ((IQueryServicesRuntimeException)e).getDetailMessage(vl, flagsToIquerySerices);
	    	else
	    		messageFromException = IQueryServicesException.getDetailMessage(vl,flagsToIquerySerices, e );
	    return messageFromException;      
		
	}

   
}
