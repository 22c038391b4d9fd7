/* Stand-in for the vendor platform's event (event broker message) interface (see README, "Stand-ins"). */
package com.ralnoro.services.events;

public interface EventInterface {
	void setBody(String body);

	void setIdentity(String identity);

	void setCredentials(String name, String password, String domain);

	void setPriority(int priority);

	void setFrom(String from);

	void setResponseType(String responseType);

	/** The event as a message of the event broker; format 0 is XML text. */
	Object serialize(int format);
}
