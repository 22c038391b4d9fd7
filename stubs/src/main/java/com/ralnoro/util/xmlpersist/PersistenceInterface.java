/* Stand-in for the vendor platform's XML persistence contract of prompt objects (see README, "Stand-ins"). */
package com.ralnoro.util.xmlpersist;

import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;

/** An object that writes itself as a child element of the given element. */
public interface PersistenceInterface {
	void write(Element parent, PromptsWritingContext context) throws BackingStoreException;
}
