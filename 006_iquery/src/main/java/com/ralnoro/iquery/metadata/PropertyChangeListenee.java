package com.ralnoro.iquery.metadata;

/**
 * An object that property change listeners can listen to.
 */
public interface PropertyChangeListenee
{
}
