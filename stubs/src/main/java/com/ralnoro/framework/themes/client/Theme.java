/* Stand-in for the vendor platform's portal theme object that the portal puts on a request (see README, "Stand-ins"). */
package com.ralnoro.framework.themes.client;

/** The theme the portal chose for a request; the web application keeps it with the user's preferences. */
public interface Theme {
}
