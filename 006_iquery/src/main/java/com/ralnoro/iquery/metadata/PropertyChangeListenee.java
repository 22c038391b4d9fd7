package com.ralnoro.iquery.metadata;

import java.beans.PropertyChangeListener;

/**
 * An object that property change listeners can listen to.
 */
public interface PropertyChangeListenee
{
    void addListener(PropertyChangeListener listener);

    void removeListener(PropertyChangeListener listener);
}
