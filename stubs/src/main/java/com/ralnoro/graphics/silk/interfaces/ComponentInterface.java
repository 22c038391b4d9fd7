/* Stand-in for the vendor platform's chart component contract (see README, "Stand-ins"). */
package com.ralnoro.graphics.silk.interfaces;

/** A chart component that can paint through a back buffer. */
public interface ComponentInterface {
	/** Turns drawing through the back buffer on or off (off when rendering to an image). */
	void setBackBufferDrawEnabled(boolean enabled);
}
