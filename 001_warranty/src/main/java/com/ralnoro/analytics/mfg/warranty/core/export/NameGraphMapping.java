/*
 * Pairs a view's XML ID and display title with its encoded image bytes. The constructor rejects an
 * empty name or title and null or zero-length image bytes. The array is stored without copying, so
 * the caller and this holder share it.
 */
package com.ralnoro.analytics.mfg.warranty.core.export;

import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;

/**
 * Simple data holder for analysis view XML ID (name) mapped to
 * analysis view based graphic image.
 */
public class NameGraphMapping {
    public NameGraphMapping( String name, String title, byte[] imageContents ) {
    	if (QueueClientUtil.isEmpty( name ))
    		throw new IllegalArgumentException( "Failed to provide name for NameGraphMapping" );
    	if ( QueueClientUtil.isEmpty( title ))
    		throw new IllegalArgumentException( "Failed to provide title for NameGraphMapping" );
        if (imageContents == null || imageContents.length == 0)
        	throw new IllegalArgumentException( "Failed to provide image contents for NameGraphMapping" );
        
        this.name = name;
        this.title = title;
        this.imageContents = imageContents;
    }
    
    /**
     * Skips the constructor's emptiness check, so a name set here may be empty or null.
     */
    public void setName( String name ) {
    	this.name = name;
    }

    public String getName() {
    	return this.name;
    }

    public String getLabel() {
    	return this.title;
    }

    public byte[] getImageContents() {
    	return this.imageContents;
    }
    
    /**
     * Package-private, so other classes in this package can change these fields directly.
     */
    String name;
    String title;
    byte[] imageContents;
}
