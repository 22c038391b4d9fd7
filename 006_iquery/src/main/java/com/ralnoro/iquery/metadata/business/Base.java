package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.PropertyChangeListenee;

import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * The root of the business model objects.
 */
public interface Base
    extends PropertyChangeListener, PropertyChangeListenee
{
    List<PropertyChangeListener> getListeners();
}
