package com.ralnoro.iquery.util;

import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Finds the locales the query services work in:
 * <ul>
 * <li>the viewer locale, in which messages and labels are shown: the one set on the session with
 * {@link #SetDefaultViewerLocale}, else the locale of the session's user, else the JVM default;</li>
 * <li>the computational locale, in which data is compared and formatted: the one set on the model
 * object, else the locale of the session's user, else the JVM default;</li>
 * <li>the persistence locale, in which values are written to and read from saved XML: always
 * {@link Locale#US}, so saved maps read the same everywhere.</li>
 * </ul>
 * Model objects (business models, data selections, queries, maps) are asked through their
 * <code>getComputationalLocale()</code>, <code>getSession()</code> and <code>getBusinessModel()</code>
 * methods.
 */
public final class LocaleUtilities {

    private static final Logger _logger = LogManager.getLogger(LocaleUtilities.class);

    /** Session attribute that holds the viewer locale set with SetDefaultViewerLocale. */
    private static final String VIEWER_LOCALE_ATTRIBUTE = LocaleUtilities.class.getName() + ".viewerLocale";

    /** The persistence locale. */
    private static final Locale PERSISTENCE_LOCALE = Locale.US;

    private LocaleUtilities() {
    }

    /**
     * @return the viewer locale when no session is known: the JVM default locale.
     */
    public static Locale getDefaultViewerLocale() {
        return Locale.getDefault();
    }

    /**
     * @param session the session, may be null.
     * @return the viewer locale of the session.
     */
    public static Locale getDefaultViewerLocale(SessionContextInterface session) {
        Locale locale = null;
        if (session != null) {
            try {
                Object value = session.getAttribute(VIEWER_LOCALE_ATTRIBUTE);
                if (value instanceof Locale) {
                    locale = (Locale) value;
                } else {
                    locale = getUserLocale(session.getUserContext());
                }
            } catch (RemoteException | IllegalStateException e) {
                _logger.debug("Could not get the locale of the session", e);
            }
        }
        return locale != null ? locale : getDefaultViewerLocale();
    }

    /**
     * @param owner a model object (business model, data selection, query, map) or a session; may be null.
     * @return the viewer locale of the session the object belongs to.
     */
    public static Locale getDefaultViewerLocale(Object owner) {
        if (owner instanceof SessionContextInterface) {
            return getDefaultViewerLocale((SessionContextInterface) owner);
        }
        SessionContextInterface session = findSession(owner);
        return getDefaultViewerLocale(session);
    }

    /**
     * Sets the viewer locale of a session.
     *
     * @param session the session.
     * @param locale the new viewer locale; null removes the one set before.
     * @return the viewer locale the session had before.
     */
    public static Locale SetDefaultViewerLocale(SessionContextInterface session, Locale locale) {
        Locale old = getDefaultViewerLocale(session);
        if (session != null) {
            try {
                if (locale == null) {
                    session.removeAttribute(VIEWER_LOCALE_ATTRIBUTE);
                } else {
                    session.setAttribute(VIEWER_LOCALE_ATTRIBUTE, locale);
                }
            } catch (RemoteException e) {
                _logger.debug("Could not set the viewer locale of the session", e);
            }
        }
        return old;
    }

    /**
     * @return the computational locale when no session is known: the JVM default locale.
     */
    public static Locale getDefaultComputationalLocale() {
        return Locale.getDefault();
    }

    /**
     * @param session the session, may be null.
     * @return the computational locale of the session: its user's locale, else the JVM default.
     */
    public static Locale getDefaultComputationalLocale(SessionContextInterface session) {
        Locale locale = null;
        if (session != null) {
            try {
                locale = getUserLocale(session.getUserContext());
            } catch (RemoteException | IllegalStateException e) {
                _logger.debug("Could not get the user context of the session", e);
            }
        }
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * @param userContext the user, may be null.
     * @return the computational locale of the user: the user's locale, else the JVM default.
     */
    public static Locale getDefaultComputationalLocale(UserContextInterface userContext) {
        Locale locale = getUserLocale(userContext);
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * @param owner a model object (business model, data selection, data source, query); may be null.
     * @return the computational locale set on the object or its business model, else that of its session.
     */
    public static Locale getDefaultComputationalLocale(Object owner) {
        if (owner instanceof SessionContextInterface) {
            return getDefaultComputationalLocale((SessionContextInterface) owner);
        }
        if (owner instanceof UserContextInterface) {
            return getDefaultComputationalLocale((UserContextInterface) owner);
        }
        Object current = owner;
        // Walk up to the business model while no locale is set on the object itself.
        for (int depth = 0; current != null && depth < 4; depth++) {
            Object locale = call(current, "getComputationalLocale");
            if (locale instanceof Locale) {
                return (Locale) locale;
            }
            current = call(current, "getBusinessModel");
        }
        return getDefaultComputationalLocale(findSession(owner));
    }

    /**
     * @return the locale in which values are written to and read from persisted XML.
     */
    public static Locale getDefaultPersistenceLocale() {
        return PERSISTENCE_LOCALE;
    }

    private static Locale getUserLocale(UserContextInterface userContext) {
        if (userContext == null) {
            return null;
        }
        try {
            return userContext.getLocale();
        } catch (RemoteException e) {
            _logger.debug("Could not get the locale of the user", e);
            return null;
        }
    }

    /** The session of a model object, found through it or its business model; null if none. */
    private static SessionContextInterface findSession(Object owner) {
        Object current = owner;
        for (int depth = 0; current != null && depth < 4; depth++) {
            Object session = call(current, "getSession");
            if (session instanceof SessionContextInterface) {
                return (SessionContextInterface) session;
            }
            current = call(current, "getBusinessModel");
        }
        return null;
    }

    /** Calls a public no-argument method of the object; null if it has none or it fails. */
    private static Object call(Object target, String methodName) {
        try {
            Method method = target.getClass().getMethod(methodName);
            // The implementing class need not be public.
            method.setAccessible(true);
            return method.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
