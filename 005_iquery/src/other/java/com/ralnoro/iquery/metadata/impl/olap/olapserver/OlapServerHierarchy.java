package com.ralnoro.iquery.metadata.impl.olap.olapserver;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Wraps a server-side hierarchy and links it to an owning dimension and to the matching hierarchy
 * from that dimension's resources. Most accessors throw MetadataException when no hierarchy is
 * wrapped. getLabel and getDescription log the problem and return an empty string instead.
 */
public class OlapServerHierarchy extends IQModelImplUtilities implements Cloneable {
  private HierarchyInterface _hierarchy = null;
  private Hierarchy _omrHierarchy = null; // Equivalent hierarchy from dimension resources
  private Dimension _owningDimension = null;
  private String _cubeName = null; // the name of the Cube that has the dimensions
  private List listeners = new ArrayList();
  
  private static final Logger _logger =
    Logger.getLogger(OlapServerHierarchy.class);
  
  public OlapServerHierarchy(HierarchyInterface hierarchy) throws MetadataException {
    _hierarchy = hierarchy;
  }  
  
  public String getHierarchyName() throws MetadataException {
    if (_hierarchy == null) {
      throw new MetadataException(getMessageFormatter("OlapServerMemberNoHier.txt"));
    }
    try {
      return _hierarchy.getName();
    } catch (OLAPException ex) {
      throw new MetadataException(null, ex);
    }
  }
  
  /**
   * Never throws. Returns "" when no hierarchy is wrapped or the server call fails, and logs at
   * ERROR level if that is enabled.
   */
  public String getLabel() {
    String label = "";
    if (_hierarchy == null) {
      if (_logger.isEnabledFor(Level.ERROR)) {
        _logger.error(getMessage("OlapServerMemberNoHier.txt"));
      }//else ignore
    } else {
      try {
        label = _hierarchy.getLabel();
      } catch (OLAPException ex) {
        if (_logger.isEnabledFor(Level.ERROR)) {
          _logger.error(getMessage("OlapServerMemberNoHierLabel.txt"));
        }//else ignore
      }
    }
    return label;
  }
  
   /**
    * Same contract as getLabel: returns "" on a missing hierarchy or a server failure, and never
    * throws.
    */
   public String getDescription() {
     String desc = "";
     if (_hierarchy == null) {
       if (_logger.isEnabledFor(Level.ERROR)) {
         _logger.error(getMessage("OlapServerMemberNoHier.txt"));
       }//else ignore
     } else {
       try {
         desc = _hierarchy.getDescription();
       } catch (OLAPException ex) {
         if (_logger.isEnabledFor(Level.ERROR)) {
           _logger.error(getMessage("OlapServerMemberNoHierLabel.txt"));
         }//else ignore
       }
     }
     return desc;
   }
  
  /**
   * Gets the unique name of the hierarchy.
   */
  public String getHierarchyUniqueName() throws MetadataException {
    if (_hierarchy == null) {
      throw new MetadataException(getMessageFormatter("OlapServerMemberNoHier.txt"));
    }
    try {
      return _hierarchy.getUniqueName();
    } catch (OLAPException ex) {
      throw new MetadataException(null, ex);
    }
  }
  
  /**
   * Gets the caption of the hierarchy.
   */
  public String getHierarchyCaption() throws MetadataException {
    if (_hierarchy == null) {
      throw new MetadataException(getMessageFormatter("OlapServerMemberNoHier.txt"));
    }
    try {
      return _hierarchy.getLabel();
    } catch (OLAPException ex) {
      throw new MetadataException(null, ex);
    }
  }
  
  /**
   * Gets the levels of the hierarchy.
   */
  public List getLevels() throws MetadataException {
    if (_hierarchy == null) {
      throw new MetadataException(getMessageFormatter("OlapServerMemberNoHier.txt"));
    }
    // A new list is built on every call, in the order the server returns the levels.
    List levelsList = new ArrayList();
    
    try {
      LevelInterface[] levels = _hierarchy.getLevels();
      for (int i=0; i<levels.length; i++) {
        OlapServerLevel level = new OlapServerLevel(levels[i]);
        // Each level takes the owners as they are now. Call setOwnDimension first, otherwise the
        // levels carry a null dimension and hierarchy.
        level.setOwningDimension(getOwningDimension());
        level.setOwningHierarchy(_omrHierarchy);
        levelsList.add(level);
      }
      return levelsList;
    } catch (OLAPException ex) {
      throw new MetadataException(null, ex);
    }
  }
  
  /**
   * Gets the default member unique name.
   */
  public String getDefaultMember() throws MetadataException {
    if (_hierarchy == null) {
      throw new MetadataException(getMessageFormatter("OlapServerMemberNoHier.txt"));
    }
    try {
      MemberInterface defaultMember = _hierarchy.getDefaultMember();
      return defaultMember.getUniqueName();
    } catch (OLAPException ex) {
      throw new MetadataException(null, ex);
    }
  }
  
  /**
   * Gets the unique member name for the [All] member. 
   */
  public String getAllMember() throws MetadataException {
    if (_hierarchy == null) {
      throw new MetadataException(getMessageFormatter("OlapServerMemberNoHier.txt"));
    }
    try {
      // The top member of the hierarchy is taken as the [All] member.
      MemberInterface allMember = _hierarchy.getTopMember();
      return allMember.getUniqueName();
    } catch (OLAPException ex) {
      throw new MetadataException(null, ex);
    }
  }
  
  /**
   * Checks whether the hierarchy is the default one for the dimension.
   */
  public boolean isDefaultHierarchy() throws MetadataException {
    // Requires setOwnDimension to have been called first; otherwise this always throws.
    if (_owningDimension == null) {
      throw new MetadataException(getMessageFormatter("OlapServerMemberNoDim.txt"));
    }
    if (_hierarchy == null) {
      throw new MetadataException(getMessageFormatter("OlapServerMemberNoHier.txt"));
    }
    List hierList = _owningDimension.getHierarchies();
    // A dimension with a null or empty hierarchy list counts this hierarchy as the default.
    boolean isDefaultHierarchy = true;
    if (hierList != null && hierList.size() > 0) {
      // The first hierarchy in the owning dimension's list is treated as the default. Unique names
      // are compared ignoring case.
      Hierarchy defaultHierarchy = (Hierarchy) hierList.get(0);
      try {
        if (!defaultHierarchy.getUniqueName().equalsIgnoreCase(_hierarchy.getUniqueName()))
            isDefaultHierarchy = false;
      } catch (OLAPException oe) {
        throw new MetadataException(oe.getLocalizedMessage());
      }
    }
    return isDefaultHierarchy;
  }
  
  /**
   * Makes a copy of this object.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    OlapServerHierarchy copy = (OlapServerHierarchy) super.clone();
    copy.listeners = new ArrayList(listeners);
    return copy;
  }

  /**
   * Returns the owning dimension for this hierarchy object.
   */
  public Dimension getOwningDimension() throws MetadataException {
    return _owningDimension;
  }

  /**
   * Returns the owning hierarchy for this hierarchy object.
   * @return Hierarchy owning hierarchy.
   */
  public Hierarchy getOwningHierarchy() {    
    return _omrHierarchy;
  }
  
  /**
   * Updates owning dimension and hierarchy
   */
  public void setOwnDimension(Dimension dimension) throws MetadataException {
    // The owner is stored before the search, so it is kept even when no hierarchy matches. The
    // dimension must not be null.
    _owningDimension = dimension;
    List hierarchies = dimension.getHierarchies();
    for (int i = 0; i < hierarchies.size(); i++) {
      Object object = hierarchies.get(i);
      // Entries that are not Hierarchy are skipped. The first name match, ignoring case, wins.
      // With no match, _omrHierarchy keeps its previous value. An empty list never reaches
      // getHierarchyName, so it does not throw here.
      if (object instanceof Hierarchy) {
        Hierarchy omrHiearchy = (Hierarchy) object;
        if (getHierarchyName().equalsIgnoreCase(omrHiearchy.getHierarchyName())) {
          _omrHierarchy = omrHiearchy;
          return;
        }
      }
    }
  }
  
  /**
   * Returns the name of the cube that contains the dim
   */
  public String getCubeName() throws MetadataException {
    return _cubeName;
  }
  
  /**
   * Updates with the name of the cube that contains the dimension.
   */
  public void setCubeName(String cubeName) {
    _cubeName = cubeName;
  }
  
  /**
   * Returns the unique name of this hierarchy
   */
  public String getUniqueName() throws MetadataException {
    return getHierarchyUniqueName();
  }
  
  /**
   * Returns the unique name of this hierarchy, same as getUniqueName().
   */
  public String getUniqueNameWithHierarchyAllMember() throws MetadataException {
    return getUniqueName();
  }
  
  /**
   * Gets the dimension name of this hierarchy
   */
  public String getDimensionName() throws MetadataException {
    if (_hierarchy == null) {
      throw new MetadataException(getMessageFormatter("OlapServerMemberNoHier.txt"));
    }
    try {
      return _hierarchy.getDimension().getName();
    } catch (OLAPException ex) {
      throw new MetadataException(null, ex);
    }    
  }
  
  /**
   * Returns the type of expression
   */
  public int getExpressionType() {
    return 3;
  }
  
  /**
   * Replace resource within expression object. Does nothing for this hierarchy.
   *
   * @param oldResource Resource to replace
   * @param newResource The new resource to replace with
   * @param model optional business model owning the new resource
   */
  public void replaceResource(BusinessModelResource oldResource, 
                              BusinessModelResource newResource,
                              BusinessModel model)
    throws MetadataException {
  }
  
  /**
   * Gets resources in the expression.
   * @param c The type of resource to search for
   * @param searchFlags The search flags
   * @return An empty list
   */
  public List getResources(@Nonnull Class c,
                            int searchFlags) {
    // A fresh empty list on each call, so callers may modify it without affecting later calls.
    List list = new ArrayList();
    return list;
  }
  
  //===================================
  // Listener handler
  //===================================
  public void addListener(PropertyChangeListener listener) {
    Utils.addListener(listeners, listener);
  }

  public void removeListener(PropertyChangeListener listener) {
    Utils.removeListener(listeners, listener);
  }

  public List getListeners() {
    // A copy: callers iterating it are not affected by later add or remove calls, and cannot
    // change the registered listeners through it.
    return new ArrayList(listeners);
  }

}
