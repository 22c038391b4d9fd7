package com.ralnoro.iquery.metadata.business;

import java.beans.PropertyChangeListener;
import java.util.List;
import javax.annotation.Nullable;

/**
 * The root of the business model objects.
 */
public interface Base
{
    void addListener(PropertyChangeListener listener);

    List<PropertyChangeListener> getListeners();

    void removeListener(PropertyChangeListener listener);
}
