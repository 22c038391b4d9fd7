/* Stand-in for the vendor platform's hook that lets a host model resolve its own objects when prompt XML is read (see README, "Stand-ins"). */
package com.ralnoro.util.xmlpersist;

/** Resolves references written through an {@link IntegratedWritingContext}. */
public interface IntegratedReadingContext {
	Object getObject(String reference);

	Object getServer();

	void setServer(Object server);

	String modifySbipURL(String url);
}
