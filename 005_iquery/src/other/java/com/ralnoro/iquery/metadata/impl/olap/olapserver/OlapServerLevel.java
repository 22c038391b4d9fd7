package com.ralnoro.iquery.metadata.impl.olap.olapserver;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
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
 * Wraps a server-side level. The owning dimension and hierarchy are set by whoever creates it, for
 * example OlapServerHierarchy.getLevels, and are passed on to every member this level returns.
 */
public class OlapServerLevel extends IQModelImplUtilities implements Cloneable {
  private LevelInterface _level = null;
  private Dimension _owningDimension = null;
  private Hierarchy _owningHierarchy = null;
  private int _levelNumber = -1;
  private List listeners = new ArrayList();
  
  private static final Logger _logger =
    Logger.getLogger(OlapServerLevel.class);
  
  public OlapServerLevel(LevelInterface level) throws MetadataException {
    _level = level;
  }
  
  /**
   * Gets the level name of the level.
   */
  public String getLevelName() throws MetadataException {
    String levelName = "";
    if (_level == null) {
      throw new MetadataException(getMessageFormatter("OlapServerMemberNoLevel.txt"));
    }
    try {
      levelName = _level.getName();
    } catch (OLAPException ex) {
      throw new MetadataException(null, ex);
    }
    return levelName;  
  }
  
  /**
   * Never throws. Returns "" when no level is wrapped or the server call fails, and logs the
   * exception message at ERROR level if that is enabled.
   */
  public String getLabel() {
     String label = "";
     if (_level == null) {
       if (_logger.isEnabledFor(Level.ERROR)) {
         _logger.error(getMessage("OlapServerMemberNoLevel.txt"));
       }//else ignore
     } else {
       try {
         label = _level.getLabel();
       } catch (OLAPException ex) {
         if (_logger.isEnabledFor(Level.ERROR)) {
           _logger.error(ex.getLocalizedMessage());
         }//else ignore
       }
     }
    return label;
  }
  
   /**
    * Same contract as getLabel: "" on a missing level or a server failure.
    */
   public String getDescription() {
     String desc = "";
     if (_level == null) {
       if (_logger.isEnabledFor(Level.ERROR)) {
         _logger.error(getMessage("OlapServerMemberNoLevel.txt"));
       }//else ignore
     } else {
       try {
         desc = _level.getDescription();
       } catch (OLAPException ex) {
         if (_logger.isEnabledFor(Level.ERROR)) {
           _logger.error(ex.getLocalizedMessage());
         }//else ignore
       }
     }
    return desc;
  }
   
  /**
   * Gets the unique name of the level.
   */
  public String getLevelUniqueName() throws MetadataException {
    String levelUniqueName = "";
    if (_level == null) {
      throw new MetadataException(getMessageFormatter("OlapServerMemberNoLevel.txt"));
    }
    try {
      levelUniqueName = _level.getUniqueName();
    } catch (OLAPException ex) {
      throw new MetadataException(null, ex);
    }
    return levelUniqueName;  
  }
  
  /**
   * Gets the caption of the level.
   */
  public String getLevelCaption() throws MetadataException {
    String levelCaption = "";
    if (_level == null) {
      throw new MetadataException(getMessageFormatter("OlapServerMemberNoLevel.txt"));
    }
    try {
      levelCaption = _level.getLabel();
    } catch (OLAPException ex) {
      throw new MetadataException(null, ex);
    }
    return levelCaption;  
  }
  
  /**
   * set the owning dimension of this level.
   */
  public void setOwningDimension(Dimension owningDimension) {
    _owningDimension = owningDimension;
  }

  /**
   * set owning hierarchy
   */
  public void setOwningHierarchy(Hierarchy hierarchy) {
    _owningHierarchy = hierarchy;
  }  
  
  /**
   * Gets the members of the level.
   */
  public List getMembers() throws MetadataException {
    // Built fresh on each call, in the order the server returns the members.
    List membersList = new ArrayList();
    if (_level == null) {
      throw new MetadataException(getMessageFormatter("OlapServerMemberNoLevel.txt"));
    }
    
    try {
      MemberInterface[] members = _level.getMembers();
      for (int i=0; i<members.length; i++) {
        OlapServerMember member = new OlapServerMember(members[i]);
        // Members get the owners as they stand now, so set them before calling this. Otherwise the
        // members carry null owners.
        member.setOwningDimension(_owningDimension);
        member.setOwningHierarchy(_owningHierarchy);
        membersList.add(member);
      }
      return membersList;
    } catch (OLAPException ex) {
      throw new MetadataException(null, ex);
    }
  }
  
  /**
   * Gets the number of the level in a hierarchy.
   */
  public int getLevelNumber() throws MetadataException {
    if (_level == null) {
      throw new MetadataException(getMessageFormatter("OlapServerMemberNoLevel.txt"));
    }
    try {
      // The depth is read from the server on every call. The field only holds the last value read
      // and stays -1 until the first successful call.
      _levelNumber = _level.getDepth();
    } catch (OLAPException ex) {
      throw new MetadataException(null, ex);
    }
    return _levelNumber;  
  }
  
  /**
   * Returns the type of expression
   */
  public int getExpressionType() {
    return ExpressionUtil.getExprType(1);
  }
  
  /**
   * Gets resources in the expression.
   * 
   * @param c The type of resource to search for
   * @param searchFlags The search flags
   * 
   * @return An empty list
   */
  public List getResources( @Nonnull Class c,
                            int searchFlags) {
    List list = new ArrayList();
    return list;
  }
  
  /**
   * Replace resource within expression object. Does nothing for this level.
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
   * Gets the owning dimension to this level.
   * 
   */
  public Dimension getOwningDimension() throws MetadataException {
    return _owningDimension;
  }
  
  /**
   * Gets the owning hierarchy to this level.
   * 
   */
  public Hierarchy getOwningHierarchy() {    
    return _owningHierarchy;
  }
  
  /**
   * Makes a copy of this object.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    OlapServerLevel copy = (OlapServerLevel) super.clone();
    copy.listeners = new ArrayList(listeners);
    return copy;
  }  
  
  /**
   * Returns the fully qualified name of the level as the string representation of the Level object.
   * @return the fully qualified name.
   */
  @Override
  public String toString() {
    // Returns "" when the server lookup fails. The OLAPException is logged and never propagated,
    // so string conversion does not throw on a server failure.
    String toStringIt = "";
    try {
      if (_level != null) {
        toStringIt = _level.getUniqueName();
      }
    } catch (OLAPException ex) {
      if (_logger.isEnabledFor(Level.ERROR)) {
        _logger.error(IQMetadataResourceBundle.getStringResource("UnknownError.txt"), ex);
      }    
    }    
    return toStringIt;  
  }  
  
  /**
   * Get the SAS format string.
   */
  public String getSasFormat() throws MetadataException {
    // Levels from this source carry no SAS format, so this is always null.
    return null;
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
    // A copy, so callers iterating it are unaffected by later add or remove calls and cannot
    // change the registered listeners through it.
    return new ArrayList(listeners);
  }
}
