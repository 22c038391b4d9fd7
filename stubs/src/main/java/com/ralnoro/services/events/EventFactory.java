/* Stand-in for the vendor platform's event factory (see README, "Stand-ins"). */
package com.ralnoro.services.events;

public class EventFactory {
	/** A new event of the type (e.g. "SAS.Solutions.Service.Requested"). */
	public EventInterface newEvent(String type) {
		return new Event(type);
	}

	/** An event: a header (type, identity, sender, credentials, priority, response type) and a body. */
	private static final class Event implements EventInterface {
		private final String type;
		private String body = "";
		private String identity;
		private String name;
		private String domain;
		private int priority;
		private String from;
		private String responseType;

		Event(String type) {
			this.type = type;
		}

		public void setBody(String body) {
			this.body = body == null ? "" : body;
		}

		public void setIdentity(String identity) {
			this.identity = identity;
		}

		/** The password is not kept in the message. */
		public void setCredentials(String name, String password, String domain) {
			this.name = name;
			this.domain = domain;
		}

		public void setPriority(int priority) {
			this.priority = priority;
		}

		public void setFrom(String from) {
			this.from = from;
		}

		public void setResponseType(String responseType) {
			this.responseType = responseType;
		}

		public Object serialize(int format) {
			if (format != 0) {
				throw new IllegalArgumentException("Unknown event format " + format);
			}
			return "<Event type=\"" + escape(type) + "\" identity=\"" + escape(identity) + "\" from=\"" + escape(from)
				+ "\" user=\"" + escape(name) + "\" domain=\"" + escape(domain) + "\" priority=\"" + priority
				+ "\" responseType=\"" + escape(responseType) + "\"><Body>" + escape(body) + "</Body></Event>";
		}

		private static String escape(String text) {
			return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}
	}
}
