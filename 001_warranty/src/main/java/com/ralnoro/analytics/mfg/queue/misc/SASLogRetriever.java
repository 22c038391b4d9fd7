package com.ralnoro.analytics.mfg.queue.misc;

import com.ralnoro.analytics.mfg.queueapi.client.SASLogLineItem;
import com.ralnoro.analytics.mfg.queueapi.client.SASLogSummary;

import java.util.List;

/**
 * Reads what code run on the compute server left in its log. Code hands messages to the queue
 * by writing lines made with {@link #formatSolutionMessage(String, String)} (or an error line
 * with the SOLERR tag) to its log.
 */
public class SASLogRetriever {

	private static final String MSG_TAG = "SOLMSG(";
	private static final String ERR_TAG = "SOLERR(";
	private static final String TAG_END = "): ";

	private SASLogRetriever() {
	}

	/**
	 * @param appName application the message is meant for
	 * @param message the message text (may end code that completes the line, e.g. a variable)
	 * @return the text that starts a log line carrying the message
	 */
	public static String formatSolutionMessage(String appName, String message) {
		return MSG_TAG + appName + TAG_END + message;
	}

	/**
	 * Sorts the lines of a log into application messages, application errors, and the server's
	 * ERROR lines.
	 */
	public static SASLogSummary summarize(List<String> logLines) {
		SASLogSummary summary = new SASLogSummary(logLines);
		for (int i = 0; i < summary.getLogLines().size(); i++) {
			String line = summary.getLogLines().get(i);
			if (line == null) {
				continue;
			}
			String trimmed = line.trim();
			SASLogLineItem item = parseTaggedLine(trimmed, MSG_TAG);
			if (item != null) {
				summary.getApplicationUserMessages().add(item);
				continue;
			}
			item = parseTaggedLine(trimmed, ERR_TAG);
			if (item != null) {
				summary.getApplicationErrorMessages().add(item);
			} else if (trimmed.startsWith("ERROR")) {
				summary.getErrorLines().add(trimmed);
			}
		}
		return summary;
	}

	private static SASLogLineItem parseTaggedLine(String line, String tag) {
		if (!line.startsWith(tag)) {
			return null;
		}
		int end = line.indexOf(TAG_END, tag.length());
		if (end < 0) {
			return null;
		}
		return new SASLogLineItem(line.substring(tag.length(), end), line.substring(end + TAG_END.length()));
	}

	/**
	 * Escapes the characters that HTML would read as markup.
	 */
	public static String escapeXMLSyntaxForHTMLOutput(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
