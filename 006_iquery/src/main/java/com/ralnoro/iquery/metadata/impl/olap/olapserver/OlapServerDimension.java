/*
 * Wraps one storage-layer DimensionInterface and reads its name, label, description, unique name
 * and default hierarchy from it. OLAPException becomes MetadataException, except in getLabel and
 * getDescription, which log the error and return an empty string. getHierarchies wraps each
 * storage hierarchy as an OlapServerHierarchy and gives each one the owning model Dimension and
 * that dimension's cube name, so setOwningDimension has to be called with a non-null dimension
 * first. getResources returns a new empty list and getOwningCube always throws. Listeners are kept
 * in a private list that clone duplicates and getListeners copies out.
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

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents a Dimension on OLAP Server.
 */
public class OlapServerDimension implements Cloneable
{
    /**
     * The storage dimension that every getter reads, set only by the constructor. If it is null,
     * the name, hierarchy and default hierarchy getters throw, while label, description and unique
     * name log the problem and return an empty string.
     */
    private DimensionInterface _dimension = null;
    /**
     * The model dimension this wrapper belongs to. It stays null until setOwningDimension runs,
     * and getHierarchies reads its cube name.
     */
    private Dimension _owningDimension = null;
    /**
     * Registered property change listeners. clone gives each copy its own list, so a later add or
     * remove on one object does not affect the other.
     */
    private List listeners = new ArrayList();
    private static final Logger _logger = LogManager.getLogger(OlapServerDimension.class);

    /**
     * Constructor for a dimension OLAP Server data target.
     * @param dimension - an OLAP Server DimensionInterface object
     * @throws MetadataException
     */
    public OlapServerDimension(DimensionInterface dimension) throws MetadataException
    {
        _dimension = dimension;
    }

    /**
     * Gets the dimension name.
     */
    public String getDimensionName() throws MetadataException
    {
        // check the dimension reference, we have to fail here otherwise
        // we'll return null
        if (_dimension == null)
        { // can happen in weird situations
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("OlapServerMemberNoDimtxt"));
        }
        try
        {
            return _dimension.getName();
        }
        catch (OLAPException ex)
        {
            // Storage failures are wrapped so that callers only have to handle MetadataException.
            throw new MetadataException(ex);
        }
    }

    public String getLabel()
    {
        String label = "";
        // Unlike getDimensionName, a missing dimension or a failed lookup is only logged here, and
        // the caller gets the empty string set above.
        if (_dimension == null)
        {
            // Shouldn't get to here but ...
            if (_logger.isEnabled(Level.ERROR))
            {
                _logger.error(IQModelImplUtilities.getMessage("OlapServerMemberNoDimtxt"));
            }
        }
        else
        {
            try
            {
                label = _dimension.getLabel();
            }
            catch (OLAPException ex)
            {
                if (_logger.isEnabled(Level.ERROR))
                {
                    _logger.error(IQModelImplUtilities.getMessage("OlapServerMemberNoDimName.txt"));
                }
            }
        }
        return label;
    }

    public String getDescription()
    {
        String desc = "";
        if (_dimension == null)
        {
            // Shouldn't get to here but ...
            if (_logger.isEnabled(Level.ERROR))
            {
                _logger.error(IQModelImplUtilities.getMessage("OlapServerMemberNoDimtxt"));
            }
        }
        else
        {
            try
            {
                desc = _dimension.getDescription();
            }
            catch (OLAPException ex)
            {
                if (_logger.isEnabled(Level.ERROR))
                {
                    _logger.error(IQModelImplUtilities.getMessage("OlapServerMemberNoDimName.txt"));
                }
            }
        }
        return desc;
    }

    /**
     * Gets the dimension unique name.
     */
    public String getDimensionUniqueName() throws MetadataException
    {
        String uniqueName = "";
        // Handling is mixed: a null dimension is logged and yields an empty string, but a storage
        // failure below is thrown as MetadataException.
        if (_dimension == null)
        {
            // Shouldn't get to here but ...
            if (_logger.isEnabled(Level.ERROR))
            {
                _logger.error(IQModelImplUtilities.getMessage("OlapServerMemberNoDimtxt"));
            }
        }
        else
        {
            try
            {
                uniqueName = _dimension.getUniqueName();
            }
            catch (OLAPException ex)
            {
                throw new MetadataException(ex);
            }
        }

        return uniqueName;
    }

    /**
     * Gets the dimension caption.
     */
    public String getDimensionCaption() throws MetadataException
    {
        // Returns the same value as getLabel, so it never actually throws despite the declared
        // exception, and it may return an empty string.
        return getLabel();
    }

    /**
     * Gets the hierarchies associated with this dimension.
     */
    public List getHierarchies() throws MetadataException
    {
        if (_dimension == null)
        { // can happen in weird situations
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("OlapServerMemberNoDimtxt"));
        }

        List hierarchiesList = new ArrayList();

        try
        {
            HierarchyInterface hierarchies[] = _dimension.getHierarchies();

            for (int i = 0; i < hierarchies.length; i++)
            {
                // Each wrapper is linked to the owning model dimension first, which lets
                // setOwnDimension match it by name to a model hierarchy. The cube name is then
                // copied from that same dimension, so it must already have been set to a non-null
                // value.
                OlapServerHierarchy hier = new OlapServerHierarchy(hierarchies[i]);
                hier.setOwnDimension(getOwningDimension());
                hier.setCubeName(this.getOwningDimension().getCubeName());
                hierarchiesList.add(hier);
            }
            return hierarchiesList;
        }
        catch (OLAPException ex)
        {
            throw new MetadataException(ex);
        }
    }

    /**
     * Gets the unique name of the default hierarchy.
     */
    public String getDefaultHierarchy() throws MetadataException
    {
        if (_dimension == null)
        { // can happen in weird situations
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("OlapServerMemberNoDimtxt"));
        }

        try
        {
            // Only the unique name of the default hierarchy is returned, not a wrapper around it.
            HierarchyInterface hier = _dimension.getDefaultHierarchy();
            return hier.getUniqueName();
        }
        catch (OLAPException ex)
        {
            throw new MetadataException(ex);
        }
    }

    public Cube getOwningCube() throws MetadataException
    {
        // Always fails; this class provides no way to obtain an owning cube.
        throw new MetadataException(IQModelImplUtilities.getMessageFormatter("MetadataNotYet.txt"));
    }

    public int getExpressionType()
    {
        return ExpressionUtil.getExprType(1);
    }

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
        throws MetadataException
    {
    }

    public List getResources(@Nonnull Class c, int searchFlags)
    {
        return new ArrayList();
    }

    public Dimension getOwningDimension() throws MetadataException
    {
        return _owningDimension;
    }

    public void setOwningDimension(Dimension dimension)
    {
        this._owningDimension = dimension;

    }

    public String getUniqueName() throws MetadataException
    {
        return getDimensionUniqueName();
    }

    /**
     * Returns the plain dimension unique name; no all-member part is added to it.
     */
    public String getUniqueNameWithHierarchyAllMember() throws MetadataException
    {
        return getDimensionUniqueName();
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Object.clone copies the field references, so the copy shares the same storage dimension
        // and owning dimension; only the listener list is duplicated.
        OlapServerDimension copy = (OlapServerDimension) super.clone();
        copy.listeners = new ArrayList(listeners);
        return copy;
    }

    @Override
    public String toString()
    {
        String toStringIt = "";
        try
        {
            // Any MetadataException is logged and an empty string is returned, so toString itself
            // never throws it.
            toStringIt = getUniqueName();
        }
        catch (MetadataException ex)
        {
            if (_logger.isEnabled(Level.ERROR))
            {
                _logger.error(IQMetadataResourceBundle.getStringResource("UnknownError.txt"), ex);
            }
        }

        return toStringIt;
    }
    
    public void addListener(PropertyChangeListener listener)
    {
        Utils.addListener(listeners , listener);
    }

    public void removeListener(PropertyChangeListener listener)
    {
        Utils.removeListener(listeners , listener);
    }

    public List getListeners()
    {
        // A fresh list is returned, so callers cannot change the registered listeners through it.
        return new ArrayList(listeners);
    }    

}
