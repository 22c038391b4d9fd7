package com.ralnoro.analytics.mfg.warranty.webapp.lpage.util;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * Each instance writes through the logger for the name it was created with, so level settings and
 * output follow that logger's configuration.
 */
public class Log
{

    /**
     * Return Logger Instance given a name
     * 
     * @param name
     * @return Logger Instance
     */
    public static Log getInstance(String name)
    {
        // A new wrapper is created on every call.
        return new Log(name);
    }
    
    /**
     * Return Logger Instance given a Class
     * 
     * @param aClass
     * @return Logger Instance
     */
    public static Log getInstance(Class aClass)
    {
        return getInstance(aClass.getName());
    }
    
    private Logger _logger;
    
    private String _name;

    private Log(String name) {
        _name = name;
        _logger = Logger.getLogger(name);
    }

    public void fatal(Object message) {
        _logger.fatal(message);
    }

    public void fatal(Object message, Throwable cause) {
        _logger.fatal(message, cause);
    }
    
    public void error(Object message) {
        _logger.error(message);
    }

    public void error(Object message, Throwable cause) {
        _logger.error(message, cause);
    }
    
    public void warn(Object message) {
        _logger.warn(message);
    }

    public void warn(Object message, Throwable cause) {
        _logger.warn(message, cause);
    }
    
    public void info(Object message) {
        _logger.info(message);
    }

    public void info(Object message, Throwable cause) {
        _logger.info(message, cause);
    }
    
    public void debug(Object message) {
        _logger.debug(message);
    }
    
    public void debug(Object message, Throwable cause) {
        _logger.debug(message, cause);
    }
    
    /**
     * msg is a MessageFormat pattern: debug("Row {0} of {1}", 3, 10) logs "Row 3 of 10". A single
     * quote starts quoted text, so write '' for a literal one.
     */
    public void debug(String msg, Object arg1) {
        debug(MessageFormat.format(msg, arg1));
    }
    
    public void debug(String msg, Object arg1, Object arg2) {
        debug(MessageFormat.format(msg, arg1, arg2));
    }
    
    public void debug(String msg, Object arg1, Object arg2, Object arg3) {
        debug(MessageFormat.format(msg, arg1, arg2, arg3));
    }
    
    public boolean isDebugEnabled() {
        return _logger.isDebugEnabled();
    }

}
