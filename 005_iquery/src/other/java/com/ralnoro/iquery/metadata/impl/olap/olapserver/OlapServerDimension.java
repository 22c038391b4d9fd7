/*
 * Adapts one OLAP storage dimension to the model's dimension calls by forwarding each property
 * read to the wrapped DimensionInterface. With no wrapped dimension, getDimensionName,
 * getHierarchies and getDefaultHierarchy throw MetadataException, while getLabel, getDescription
 * and getDimensionUniqueName log an error and return an empty string. Hierarchy wrappers take
 * their owning dimension and cube name from the Dimension set through setOwningDimension, so that
 * setter has to run before getHierarchies. Property change listeners are held in a private list
 * that clone and getListeners copy, so copies never share it.
 */
package com.ralnoro.iquery.metadata.impl.olap.olapserver;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An object that represents an <b>Interface</b> <code>OLAPMetadata.Dimension</code>.
 * All attributes are fetched by proxy from <code>DimensionInterface</code> objects.
 */

public class OlapServerDimension extends IQModelImplUtilities implements Cloneable {

    /**
     * The source of every property; may be null, and each getter handles that case.
     */
    private DimensionInterface _dimension = null;
    /**
     * Set from outside and passed on to each hierarchy wrapper.
     */
    private Dimension _owningDimension = null;
    /**
     * Replaced with a copy in clone so a clone and its original keep separate listener lists.
     */
    private List listeners = new ArrayList();
        
    private static final Logger _logger = Logger.getLogger(OlapServerDimension.class);
    
    // *********************************
    // Constructors
    // *********************************


    public OlapServerDimension(DimensionInterface dimension) throws MetadataException  {
        this._dimension = dimension;
    }


    /**
     * This is strict where getLabel is lenient: a missing dimension or a storage error becomes a
     * MetadataException.
     */
    public String getDimensionName() throws MetadataException  {
        if (_dimension == null) {
            throw new MetadataException(getMessageFormatter("OlapServerMemberNoDimtxt"));
        }
        
        String uniqueName;
        try {
            uniqueName = _dimension.getName();
            return uniqueName;
            
        } catch (OLAPException ex) {
            throw new MetadataException(null, ex);
        }      
    }


    public String getLabel() {
        
        String label = "";
        
        // Reports the problem through the log only; callers receive an empty string.
        if (_dimension == null) {
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger.error(getMessage("OlapServerMemberNoDimtxt"));          // Dimension object is null OR void
            }

        } else {

            try {
                label = _dimension.getLabel();

            } catch (OLAPException ex) {
                if (_logger.isEnabledFor(Level.ERROR)) {
                    _logger.error(getMessage("OlapServerMemberNoDimName.txt"));  // Cannot find the dimension Name
                }
            }
            
        }

        return label;
    }

    
    public String getDescription() {
        
        String desc = "";
        
        if (_dimension == null) {
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger.error(getMessage("OlapServerMemberNoDimtxt")); // Dimension object is null OR void
            }

        } else {

            try {
                desc = _dimension.getDescription();

            } catch (OLAPException ex) {
                if (_logger.isEnabledFor(Level.ERROR)) {
                    _logger.error(getMessage("OlapServerMemberNoDimName.txt"));  // Cannot find the dimension Name
                }
            }
            
        }

        return desc;
    }
        
    
    /**
     * A missing dimension yields an empty string, but an OLAPException is raised as a
     * MetadataException.
     */
    public String getDimensionUniqueName() throws MetadataException {
        
        String uniqueName = "";
        
        if (_dimension == null) {
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger.error(getMessage("OlapServerMemberNoDimtxt"));          // Dimension object is null OR void
            }

        } else {

            try {
                uniqueName = _dimension.getUniqueName();

            } catch (OLAPException ex) {
                throw new MetadataException(null, ex);
            }
        }

        return uniqueName;
    }

    
    /**
     * The caption is the same value as the label.
     */
    public String getDimensionCaption() throws MetadataException {
        return getLabel();
    }
    

    public List getHierarchies() throws MetadataException {

        if (_dimension == null) {
            throw new MetadataException(getMessageFormatter("OlapServerMemberNoDimtxt"));
        }
        
        List hierarchiesList = new ArrayList();
        
        try {
            HierarchyInterface[] hierarchies = _dimension.getHierarchies();
            // Each wrapper gets the owning dimension and that dimension's cube name, so
            // setOwningDimension must be called first.
            for ( int i = 0; i < hierarchies.length; i++ ) {
                OlapServerHierarchy hier = new OlapServerHierarchy(hierarchies[i]);
                hier.setOwnDimension(getOwningDimension());
                hier.setCubeName(getOwningDimension().getCubeName());
                hierarchiesList.add(hier);
            }
            
            return hierarchiesList;

        } catch (OLAPException ex) {
            throw new MetadataException(null, ex);
        }    
        
    }
    
    
    /**
     * Gets the unique name of the default hierarchy of this dimension.
     * @exception MetadataException
     */
    public String getDefaultHierarchy() throws MetadataException {
        
        // The unique name comes from the default hierarchy object itself, not from a wrapper.
        if (_dimension == null) {
            throw new MetadataException(getMessageFormatter("OlapServerMemberNoDimtxt"));
        }
        
        try {
            HierarchyInterface hier = _dimension.getDefaultHierarchy();
            return hier.getUniqueName();

        } catch (OLAPException ex) {
            throw new MetadataException(null, ex);
        }    
    }
    
    
    /**
     * Always throws, because this adapter does not track its cube.
     */
    public Cube getOwningCube() throws MetadataException {
        // Not supported here
        throw new MetadataException(getMessageFormatter("MetadataNotYet.txt"));
    }
    
    
    /**
     * Passes the fixed code 1 to ExpressionUtil and returns its mapping.
     */
    public int getExpressionType(){
        return ExpressionUtil.getExprType(1);
    }

    
    /**
     * Does nothing; the wrapper holds no business model resources to replace.
     */
    public void replaceResource(BusinessModelResource oldResource,
                                BusinessModelResource newResource, 
                                BusinessModel bm) 
        throws MetadataException {
    }


    /**
     * Returns a new empty list whatever class or flags are given.
     */
    public List getResources(@Nonnull Class c, int searchFlags) {
        List list = new java.util.ArrayList();
        return list;
    }
    
    public Dimension getOwningDimension() throws MetadataException {
        return _owningDimension;
    }
    
    
    public void setOwningDimension(Dimension dimension) {
        this._owningDimension = dimension;
    }
    

    /**
     * Both this method and the next return the dimension's unique name.
     */
    public String getUniqueName() throws MetadataException {
        return this.getDimensionUniqueName();
    }
    
    
    public String getUniqueNameWithHierarchyAllMember() throws MetadataException {
        return this.getDimensionUniqueName();
    }
    
    
    /**
    * Clone a OlapServerDimension by delegating to the superclass clone.
    */
    public Object clone() throws CloneNotSupportedException {
        // The copy is shallow, so the wrapped dimension and the owning dimension are shared with
        // the original.
        OlapServerDimension copy = (OlapServerDimension) super.clone();
        // A fresh list lets listeners be added to or removed from the clone without changing the
        // original.
        copy.listeners = new ArrayList(this.listeners);
        return copy;
    }


    public String toString() {
        String toStringIt = "";
        try {
            // When getting the name fails, the error is logged and toString returns an empty
            // string.
            toStringIt = this.getUniqueName();

        } catch (MetadataException ex) {
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger.error(IQMetadataResourceBundle.getStringResource("UnknownError.txt"), ex);  // unknown error
            }
        }

        return toStringIt;            
    }


    public void addListener(PropertyChangeListener listener) {
        // Changes to the listener list go through Utils, which acts on this object's own list.
        Utils.addListener(this.listeners, listener);
    }
    
    
    public void removeListener(PropertyChangeListener listener) {
        Utils.removeListener(this.listeners, listener);
    }
    
    
    public List getListeners() {
        // Returns a snapshot, so changing it does not change the registered listeners.
        return new ArrayList(listeners);
    }
    

}
