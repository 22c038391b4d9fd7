/*
 * Manages PropertyChangeListener registrations kept in caller-owned Lists and broadcasts
 * PropertyChangeEvents to them. Adding, removing and firing all synchronize on the list object
 * itself, so these calls must share one list instance per event source. Bulk add and remove also
 * attach a listener to PropertyChangeListenee objects through their own API.
 */
package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.PropertyChangeListenee;
import com.ralnoro.iquery.util.Logger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Certain bits of functionality related to listeners were put in this class
 */
public class ListenerUtilities {

   /**
    * @param l
    *           the listener
    * @param objects
    *           the objects to which it will be added (using PCL api)
    */
   public static void addListenerOnTheseObjects(PropertyChangeListener l, List objects) {
      // objects must be non-null, since iterator() is called on it without a check.
      final Iterator itsObjects = objects.iterator();
      while (itsObjects.hasNext()) {
         final Object elem = itsObjects.next();
         if (elem instanceof PropertyChangeListenee) {
            ((PropertyChangeListenee) elem).addListener(l);
         }
      }
   }

   /**
    * @param l
    *           the listener
    * @param objects
    *           the objects from which it will be removed (using PCL api)
    */
   public static void removeListenerOnTheseObjects(PropertyChangeListener l, List objects) {
      final Iterator itsObjects = objects.iterator();
      while (itsObjects.hasNext()) {
         final Object elem = itsObjects.next();
         if (elem instanceof PropertyChangeListenee) {
            ((PropertyChangeListenee) elem).removeListener(l);
         }
      }
   }

   public static void addListener(List listenerList, PropertyChangeListener l) {
      // A null list or a null listener makes the call do nothing, with no exception.
      if (listenerList != null && l != null) {
         synchronized (listenerList) {
            // The contains check keeps a listener from being registered twice and so notified
            // twice per event.
            if (!listenerList.contains(l)) {
               listenerList.add(l);
            }
         }
      }
   }

   public static void removeListener(List listenerList, PropertyChangeListener l) {
      if (listenerList != null && l != null) {
         synchronized (listenerList) {
            listenerList.remove(l);
         }
      }
   }

   public static void fireChangeEvent(List listenerList, Object source, String property, Object oldValue, Object newValue) {
      // When there are no listeners or no source, no event object is created at all.
      if (listenerList != null && listenerList.size() > 0 && source != null) {
         final PropertyChangeEvent pce = new PropertyChangeEvent(source, property, oldValue, newValue);

         synchronized (listenerList) {
            // Iterates a snapshot because the lock is reentrant: a listener that calls addListener
            // or removeListener from its callback would otherwise change the list mid-iteration
            // and cause a ConcurrentModificationException.
            final Iterator itsElements = new ArrayList(listenerList).iterator();
            while (itsElements.hasNext()) {
               final Object elem = itsElements.next();
               if (elem instanceof PropertyChangeListener) {
                  final PropertyChangeListener listener = (PropertyChangeListener) elem;
                  // A failing listener is logged, and the remaining listeners are still notified.
                  try {
                     listener.propertyChange(pce);
                  } catch (Exception e) {
                     // The Utils class is looked up once and cached in utilsClass, then used as
                     // the logging source.
                     Logger.error(IQMetadataResourceBundle.getStringResource("Utils.ExceptionDuringListenerNotif.txt"),
                           utilsClass == null ? (utilsClass = classForName("com.ralnoro.iquery.metadata.impl.Utils")) : utilsClass, e);
                  }
               }
            }
         }
      }
   }

   // Utils class, looked up lazily and used as the logging source
   static Class utilsClass;

   /**
    * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
    * lookup can sit inside an expression.
    */
   static Class classForName(String className){
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
