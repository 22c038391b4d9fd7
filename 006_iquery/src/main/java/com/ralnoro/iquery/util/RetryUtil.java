package com.ralnoro.iquery.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class performs a very simple retry of an actor, which is implemented with an interface.
 *
 * It uses system properties to decide how long to wait between retries, and will retry
 * up to a maximum number of retries.  The properties are listed below.
 */
public class RetryUtil {

////////////////////////////////////////////////////////////////////////////////
//
// Constants
//
////////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////
    // retry length
    ///////////////////////////////////////////////////

    /** The default value for this.  Time to wait between retries, in milliseconds. */
    public static final Integer IQ_RETRYUTIL_WAIT_MS_DEFAULT = 10;

    /** The property name that can be used to override this.  Time to wait between retries, in milliseconds. */
    public static final String IQ_RETRYUTIL_WAIT_MS_PROPNAME = "IQ.RetryUtil.RetryWaitMs";

    ///////////////////////////////////////////////////
    // maximum number of retries
    ///////////////////////////////////////////////////

    /** The default value for the number of times to retry. */
    public static final Integer IQ_RETRYUTIL_MAX_RETRIES_DEFAULT = 10;

    /** The property name that can be used to override the maximum number of times to retry. */
    public static final String IQ_RETRYUTIL_MAX_RETRIES_PROPNAME = "IQ.RetryUtil.MaxRetries";

////////////////////////////////////////////////////////////////////////////////
//
// Separately Loggable
//
////////////////////////////////////////////////////////////////////////////////

    /** Name of the logger used when no logger is passed in. */
    public static final String IQ_RETRYUTIL_LOGGING = "IQ.RetryUtil.Logging";

    /** Internal logger for this class. */
    static final Logger _logger = LogManager.getLogger(IQ_RETRYUTIL_LOGGING);

////////////////////////////////////////////////////////////////////////////////
//
// Exception Classes
//
////////////////////////////////////////////////////////////////////////////////

    public static class ActionFailed extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * ActionFailed carries the cause of the RedoAction or FailAction, not that exception
         * itself. With no cause, it has none at all.
         */
        public ActionFailed(Throwable throwable) {
            super(throwable);
        }

        public ActionFailed() {
        }
    }

    /**
     * The actor throws RedoAction to ask for another attempt. If retries run out, its cause, if
     * any, becomes the cause of ActionFailed.
     */
    public static class RedoAction extends Exception {
        private static final long serialVersionUID = 1L;

        public RedoAction(Throwable throwable) {
            super(throwable);
        }

        public RedoAction() {
        }
    }

    /**
     * The actor throws FailAction to end tryAction at once, with no retry or wait.
     */
    public static class FailAction extends Exception {
        private static final long serialVersionUID = 1L;

        public FailAction(Throwable throwable) {
            super(throwable);
        }

        public FailAction() {
        }
    }

////////////////////////////////////////////////////////////////////////////////
//
// Actor/Interface Definition
//
////////////////////////////////////////////////////////////////////////////////
    /**
     * Within a retry, a call can be issued.  The Actor.action() call is made.
     * @param <V> an indicator of the return type from the Actor.
     */
    public interface Actor<V> {
      /**
       * tryAction catches only these two exceptions. Unchecked exceptions from action() propagate
       * unchanged and are never retried.
       */
      public V action() throws RedoAction, FailAction;
    }

////////////////////////////////////////////////////////////////////////////////
//
// Method Definitions
//
////////////////////////////////////////////////////////////////////////////////

    /**
     * This method will perform an action, retrying it as needed.
     *
     * The maximum number of retries and the waiting period are read from the system
     * properties, falling back to the defaults.
     *
     * @see #tryAction(Actor, long, long, Logger) 
     *
     * @param <T> the return type from the actor being run.
     *
     * @param actor the actor to take the action.
     * @param logger The logger to use with this retry.
     *
     * @return the result of the actor's action.
     * @throws ActionFailed if the actor or retries threw an exception.
     */
    public static <T> T tryAction(Actor<T> actor, Logger logger) throws ActionFailed {
        // Integer.getInteger falls back to the default when the system property is missing or not
        // a valid integer. The value is widened to long.
        long maxRetries = Integer.getInteger(IQ_RETRYUTIL_MAX_RETRIES_PROPNAME, IQ_RETRYUTIL_MAX_RETRIES_DEFAULT);
        long retryWaitMs = Integer.getInteger(IQ_RETRYUTIL_WAIT_MS_PROPNAME, IQ_RETRYUTIL_WAIT_MS_DEFAULT);

        return tryAction(actor, maxRetries, retryWaitMs, logger);
    }

    /**
     * This method will perform an action, retrying it as needed.
     *
     * The properties to control this method are equivalent to this method, except that 
     * the Logger is not passed in, but a default Logger will be used.
     *
     * @see #tryAction(Actor, long, long, Logger) 
     *
     * @param <T> the return type from the actor being run.
     *
     * @param actor the actor to take the action.
     *
     * @return the result of the actor's action.
     * @throws ActionFailed if the actor or retries threw an exception.
     */
    public static <T> T tryAction(Actor<T> actor) throws ActionFailed {
        // The properties are read on every call, so a changed system property affects the next
        // call.
        long maxRetries = Integer.getInteger(IQ_RETRYUTIL_MAX_RETRIES_PROPNAME, IQ_RETRYUTIL_MAX_RETRIES_DEFAULT);
        long retryWaitMs = Integer.getInteger(IQ_RETRYUTIL_WAIT_MS_PROPNAME, IQ_RETRYUTIL_WAIT_MS_DEFAULT);

        return tryAction(actor, maxRetries, retryWaitMs, _logger);
    }


    /**
     * This method will perform an action, retrying it as needed.
     *
     * <p>The attempt can be retried if the Actor.action throws a RedoAction,
     * up to maxRetries times.   A waiting period (in ms) of <code>retryWaitMs</code> is used
     * to space out the attempts.
     *
     * <p>If the Actor.action throws a FailAction, then no retry will be attempted, and
     * this method will throw an exception.
     *
     * <p>Otherwise, the result of Actor.action will be returned.  If the number of attempts
     * exceeds <code>maxRetries</code>, then an exception will be thrown.
     *
     * @param <T> the return type from the actor being run.
     *
     * @param actor the actor to take the action.
     * @param maxRetries maximum number of attempts to retry.
     * @param retryWaitMs waiting period between retry attempts (in ms).
     * @param logger The logger to use with this retry.
     *
     * @return the result of the actor's action.
     * @throws ActionFailed if the actor or retries threw an exception.
     */
    public static <T> T tryAction(Actor<T> actor, long maxRetries, long retryWaitMs, Logger logger)
            throws ActionFailed {
        // This is assigned only when action() returns normally, and the loop ends only on that
        // path. A null result therefore means the actor itself returned null.
        T returnValue = null;
        boolean redo;
        // i counts retries, not calls. The first call runs with i == 0, so up to maxRetries + 1
        // calls are made. With the default of 10, the eleventh RedoAction makes i 11, which
        // exceeds 10 and fails.
        int i = 0;

        do {
            // This is reset on every pass, so only a RedoAction keeps the loop going.
            redo = false;
            try {
                // The logger may be null in this overload, and every log call below is guarded for
                // that.
                if (i > 0 && logger != null) {
                    logger.debug("Retry #" + i);
                }

                returnValue = actor.action();
            } catch (final RetryUtil.FailAction e) {
                // We do not retry if the action wants to fail
                if (logger != null) logger.error("Action failed and no retry will be attempted.", e);
                // Only the cause is passed on. The FailAction's own stack trace reaches the log
                // and nowhere else.
                if (e.getCause() != null)
                    throw new RetryUtil.ActionFailed(e.getCause());
                else
                    throw new RetryUtil.ActionFailed();
            } catch (RedoAction e) {
                redo = true;

                // Check that we haven't retried too many times.

                if (maxRetries < 1) {
                    if (logger != null) logger.error("Failed with max retry setting of " + maxRetries + ".", e);
                    if (e.getCause() != null)
                        throw new RetryUtil.ActionFailed(e.getCause());
                    else
                        throw new RetryUtil.ActionFailed();
                }
                i++;
                // i is incremented before this test, so the call that raised the (maxRetries +
                // 1)th RedoAction is the last one allowed.
                if (i > maxRetries) {
                    if (logger != null) {
                        logger.debug("Retry #" + i + " exceeded max retry setting of " + maxRetries + ".", e);
                        logger.error("Retry failed.", e);
                    }
                    if (e.getCause() != null)
                        throw new RetryUtil.ActionFailed(e.getCause());
                    else
                        throw new RetryUtil.ActionFailed();
                }

                // Thread.sleep throws IllegalArgumentException for negative values. A negative
                // wait therefore means the action is retried at once, and zero still calls sleep.
                if (retryWaitMs >= 0) { // don't sleep on negative numbers...
                    if (logger != null) {
                        logger.debug("Retry pausing thread for " + retryWaitMs + " milliseconds.");
                    }
                    try {
                        Thread.sleep(retryWaitMs);
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                        if (logger != null) {
                            logger.debug("Retry interrupted.", e1);
                            logger.error("Retry failed.", e);
                        }
                        // The InterruptedException appears only in the debug log. The thrown
                        // ActionFailed carries the RedoAction's cause instead.
                        if (e.getCause() != null)
                            throw new RetryUtil.ActionFailed(e.getCause());
                        else
                            throw new RetryUtil.ActionFailed();
                    }
                } else {
                    if (logger != null) logger.debug("Retry not pausing thread.");
                }
            }


        } while (redo);

        return returnValue;
    }

}
