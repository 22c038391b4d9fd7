package com.ralnoro.iquery.metadata.business;

import java.beans.PropertyChangeListener;

/**
 * An item of a model.
 */
public interface ModelItem
    extends Base
{
}
