/*
 * Keeps two listener lists, created on first add and ignoring duplicates, and broadcasts
 * mapping-change events to them, while concrete subclasses supply the replacement resource.
 * fireUpdateGlobalMappingChange informs global sync listeners and then the logical listeners held
 * by the shared relationship utility; fireUpdateChildMappingFromParent informs the mapping-changed
 * listeners. One enabled flag, toggled by subclasses, gates both fire methods.
 */
package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.resourceutil.BasicResource;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceRelationshipUtility2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ReplacementMediator2
{
  BasicResourceRelationshipUtility2 _relationships = null;

  List _listenerList;

  private List _globalSyncListenerList;

  boolean _listnersEnabled = true;

  private static final Logger _logger = LogManager.getLogger(ReplacementMediator2.class);

  ReplacementMediator2(BasicResourceRelationshipUtility2 relationships)
  {
    _relationships = relationships;
  }

  public abstract BasicResource getReplacementObject() throws MetadataException;

  public void addGlobalSyncListener(GlobalMappingChangedListener listener)
  {
    if (_globalSyncListenerList == null)
    {
      _globalSyncListenerList = new ArrayList();
    }
    // contains uses equals, so adding an equal listener twice leaves one entry and it is notified
    // only once.
    if (!_globalSyncListenerList.contains(listener))
    {
      _globalSyncListenerList.add(listener);
    }
  }

  public void removeGlobalSyncListener(GlobalMappingChangedListener listener)
  {
    if (_globalSyncListenerList != null)
    {
      _globalSyncListenerList.remove(listener);
    }
  }

  public void fireUpdateGlobalMappingChange() throws MetadataException
  {
    // While disabled, no listener is called, logical ones included, and the skipped event is not
    // queued for later.
    if (_listnersEnabled)
    {
      MappingChangedEvent event = new MappingChangedEvent(this);

      if (_globalSyncListenerList != null)
      {
        // The size is read once, so listeners added during the loop are not called in this pass.
        int listenerCount = _globalSyncListenerList.size();
        for (int i = 0; i < listenerCount; i++)
        {
          GlobalMappingChangedListener listener = (GlobalMappingChangedListener) _globalSyncListenerList.get(i);
          if (_logger.isDebugEnabled())
          {
            _logger.debug("\t\t(updateFromGlobalChange) Fired global event to child: " + listener);
          }
          listener.updateFromGlobalChange(event);
        }
        // This second pass starts only after every global listener has finished
        // updateFromGlobalChange, so each one's local-children update sees all of them already
        // updated.
        for (int i = 0; i < listenerCount; i++)
        {
          GlobalMappingChangedListener listener = (GlobalMappingChangedListener) _globalSyncListenerList.get(i);
          if (_logger.isDebugEnabled())
          {
            _logger.debug("\t\t(updateLocalChildren) Fired global event to child: " + listener);
          }
          listener.updateLocalChildren(event);
        }
      }
      // logical listeners are kept by the shared relationship utility
      Collection logicalListeners = _relationships.getLogicalMappingListeners();
      // Unlike the two passes above, each logical listener gets both calls back to back before the
      // next one is reached.
      Iterator it = logicalListeners.iterator();
      while (it.hasNext())
      {
        GlobalMappingChangedListener gmcListener = (GlobalMappingChangedListener) it.next();
        if (_logger.isDebugEnabled())
        {
          _logger.debug("\t\t(updateFromGlobalChange/updateLocalChildren) Fired global event to logical child: " + gmcListener);
        }
        gmcListener.updateFromGlobalChange(event);
        gmcListener.updateLocalChildren(event);
      }
    }
  }

  public void addMappingChangedListener(MappingChangedListener listener)
  {
    if (_listenerList == null)
    {
      _listenerList = new ArrayList();
    }
    if (!_listenerList.contains(listener))
    {
      _listenerList.add(listener);
    }
  }

  public void removeMappingChangedListener(MappingChangedListener listener)
  {
    if (_listenerList != null)
    {
      _listenerList.remove(listener);
    }
  }

  public void fireUpdateChildMappingFromParent() throws MetadataException
  {
    if (_listnersEnabled && _listenerList != null)
    {
      // The event is built only when the first listener is reached, so an empty list creates
      // nothing; all listeners then share the same event object.
      MappingChangedEvent event = null;
      if (_logger.isDebugEnabled())
      {
        _logger.debug("\t\tFired event to children: " + _listenerList);
      }
      int listenerCount = _listenerList.size();
      for (int i = 0; i < listenerCount; i++)
      {
        if (event == null)
        {
          event = new MappingChangedEvent(this);
        }
        ((MappingChangedListener) _listenerList.get(i)).updateChildMappingFromParent(event);
      }
    }
  }

  protected void enableListeners()
  {
    _listnersEnabled = true;
  }

  /**
   * Suppresses both fire methods until enableListeners is called; add and remove keep working
   * meanwhile.
   */
  protected void disableListeners()
  {
    _listnersEnabled = false;
  }

  public BasicResourceRelationshipUtility2 getRelationships()
  {
    return this._relationships;
  }

}
