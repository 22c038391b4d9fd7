/* Stand-in for the vendor platform's chained exception and its cause-walking helpers (see README, "Stand-ins"). */
package com.ralnoro.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;

/** Helpers that walk the cause chain of any throwable. */
public class ChainedException extends Exception {
	private static final long serialVersionUID = 1L;

	/** The throwable directly wrapped by t (its cause or invocation target), or null when none. */
	public static Throwable getTargetException(Throwable t) {
		if (t == null)
			return null;
		Throwable target = t instanceof InvocationTargetException
				? ((InvocationTargetException) t).getTargetException() : t.getCause();
		return target != t ? target : null;
	}

	/** The innermost cause of t, or t itself when it has none. */
	public static Throwable getRootException(Throwable t) {
		Throwable cur = t;
		for (int guard = 0; cur != null && guard < 100; guard++) {
			Throwable next = getTargetException(cur);
			if (next == null)
				break;
			cur = next;
		}
		return cur;
	}

	/** Appends t's stack trace to sb; with chained, also the traces of its causes ("Caused by: ..."). */
	public static void printStackTrace(Throwable t, StringBuffer sb, boolean chained) {
		if (t == null)
			return;
		if (chained) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw, true));
			sb.append(sw);
			return;
		}
		String lineSep = System.lineSeparator();
		sb.append(t).append(lineSep);
		for (StackTraceElement e : t.getStackTrace())
			sb.append("\tat ").append(e).append(lineSep);
	}
}
