/*
 * Wraps one storage-layer HierarchyInterface and reads its names, caption, levels, default member
 * and top member from it, wrapping OLAPException in MetadataException. setOwnDimension stores the
 * owning model Dimension and looks up the model Hierarchy with the same name. getLevels then hands
 * both of these to each OlapServerLevel it creates, so setOwnDimension should run first.
 * isDefaultHierarchy compares this hierarchy with the first one the owning dimension lists. The
 * cube name is only stored here, and listeners are kept in a private list that clone and
 * getListeners copy.
 */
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

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents an OLAP Server hierarchy
 */
public class OlapServerHierarchy implements Cloneable
{
    /**
     * The storage hierarchy that all lookups read. If it is null, the name, caption, level and
     * member getters throw, while getLabel and getDescription log the problem and return an empty
     * string.
     */
    private HierarchyInterface _hierarchy = null;
    /**
     * The model-side Hierarchy with the same name, found by setOwnDimension and passed to every
     * level that getLevels builds. It stays null until a match is found.
     */
    private Hierarchy _omrHierarchy = null;
    private Dimension _owningDimension = null;
    /**
     * Set by OlapServerDimension.getHierarchies from the owning dimension's cube name; it is only
     * stored and returned here.
     */
    private String _cubeName = null;
    private List listeners = new ArrayList();
    private static final Logger _logger = LogManager.getLogger(OlapServerHierarchy.class);

    /**
     * Constructor for an OlapServer/Hierarchy target.
     * @param hierarchy - a Hierarchy OLAP Server object
     * @throws MetadataException
     */
    public OlapServerHierarchy(HierarchyInterface hierarchy) throws MetadataException
    {
        _hierarchy = hierarchy;
    }

    /**
     * Gets the hierarchy name.
     */
    public String getHierarchyName() throws MetadataException
    {
        if (_hierarchy == null)
        {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("OlapServerMemberNoHier.txt"));
        }
        try
        {
            return _hierarchy.getName();
        }
        catch (OLAPException ex)
        {
            throw new MetadataException(ex);
        }
    }

    public String getLabel()
    {
        String label = "";
        // Label and description failures are logged and turn into an empty string.
        // getHierarchyCaption reads the same label but throws instead.
        if (_hierarchy == null)
        {
            // Supposedly we should not get here ...
            if (_logger.isEnabled(Level.ERROR))
            {
                _logger.error(IQModelImplUtilities.getMessage("OlapServerMemberNoHier.txt"));
            }
        }
        else
        {
            try
            {
                label = _hierarchy.getLabel();
            }
            catch (OLAPException ex)
            {
                if (_logger.isEnabled(Level.ERROR))
                {
                    _logger.error(IQModelImplUtilities.getMessage("OlapServerMemberNoHierLabel.txt"));
                }
            }
        }
        return label;
    }

    public String getDescription()
    {
        String desc = "";
        if (_hierarchy == null)
        {
            // Supposedly we should not get here ...
            if (_logger.isEnabled(Level.ERROR))
            {
                _logger.error(IQModelImplUtilities.getMessage("OlapServerMemberNoHier.txt"));
            }
        }
        else
        {
            try
            {
                desc = _hierarchy.getDescription();
            }
            catch (OLAPException ex)
            {
                if (_logger.isEnabled(Level.ERROR))
                {
                    _logger.error(IQModelImplUtilities.getMessage("OlapServerMemberNoHierLabel.txt"));
                }
            }
        }
        return desc;
    }

    /**
     * Gets the hierarchy unique name.
     */
    public String getHierarchyUniqueName() throws MetadataException
    {
        if (_hierarchy == null)
        {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("OlapServerMemberNoHier.txt"));
        }
        try
        {
            return _hierarchy.getUniqueName();
        }
        catch (OLAPException ex)
        {
            throw new MetadataException(ex);
        }
    }

    /**
     * Gets the hierarchy caption.
     */
    public String getHierarchyCaption() throws MetadataException
    {
        // Returns the same value as getLabel, but a null hierarchy or a storage failure raises
        // MetadataException instead of yielding an empty string.
        if (_hierarchy == null)
        {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("OlapServerMemberNoHier.txt"));
        }
        try
        {
            return _hierarchy.getLabel();
        }
        catch (OLAPException ex)
        {
            throw new MetadataException(ex);
        }
    }

    /**
     * Gets the levels of this hierarchy.
     */
    public List getLevels() throws MetadataException
    {
        if (_hierarchy == null)
        {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("OlapServerMemberNoHier.txt"));
        }
        List levelsList = new ArrayList();

        try
        {
            LevelInterface levels[] = _hierarchy.getLevels();

            for (int i = 0; i < levels.length; i++)
            {
                // Each level receives the owning dimension and the matched model hierarchy as they
                // stand at call time. If setOwnDimension has not run yet, the levels get null
                // owners.
                OlapServerLevel level = new OlapServerLevel(levels[i]);
                level.setOwningDimension(this.getOwningDimension());
                level.setOwningHierarchy(_omrHierarchy);
                levelsList.add(level);
            }

            return levelsList;
        }
        catch (OLAPException ex)
        {
            throw new MetadataException(ex);
        }
    }

    /**
     * Gets the unique name of the default member.
     */
    public String getDefaultMember() throws MetadataException
    {
        if (_hierarchy == null)
        {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("OlapServerMemberNoHier.txt"));
        }

        try
        {
            // The unique name of the hierarchy's default member is returned, not a member wrapper.
            MemberInterface defaultMember = _hierarchy.getDefaultMember();
            return defaultMember.getUniqueName();
        }
        catch (OLAPException ex)
        {
            throw new MetadataException(ex);
        }
    }

    /**
     * Gets the unique name of the top (all) member.
     */
    public String getAllMember() throws MetadataException
    {
        if (_hierarchy == null)
        {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("OlapServerMemberNoHier.txt"));
        }
        try
        {
            // The top member of the hierarchy is treated as the all member, and its unique name is
            // returned.
            MemberInterface allMember = _hierarchy.getTopMember();
            return allMember.getUniqueName();
        }
        catch (OLAPException ex)
        {
            throw new MetadataException(ex);
        }
    }

    /**
     * Tells whether this is the default hierarchy of the owning dimension.
     */
    public boolean isDefaultHierarchy() throws MetadataException
    {
        if (_owningDimension == null)
        { // validate dim reference
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("OlapServerMemberNoDim.txt"));
        }

        if (_hierarchy == null)
        { // validate hierarchy reference
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("OlapServerMemberNoHier.txt"));
        }

        // get the hierarchies belonging to this dimension

        List hierList = _owningDimension.getHierarchies();

        // The result defaults to true, so if the owning dimension's hierarchy list is null or
        // empty, this hierarchy counts as its default.
        boolean isDefaultHierarchy = true;

        if ((hierList != null) && (hierList.size() > 0))
        {

            // the first hier of the dimension should be the default hierarchy
            Hierarchy defaultHierarchy = (Hierarchy)hierList.get(0);

            try
            {

                // Only the first entry of the owning dimension's list is compared, by unique name
                // and ignoring case. For example, a first entry named [Time].[Fiscal] against this
                // hierarchy's [time].[fiscal] keeps the result true, while any other name sets it
                // to false.
                if (!defaultHierarchy.getUniqueName().equalsIgnoreCase(_hierarchy.getUniqueName()))
                {
                    isDefaultHierarchy = false;
                }

            }
            catch (OLAPException oe)
            {
                // The checked exception comes from the storage hierarchy's unique name lookup and
                // is rewrapped here.
                throw new MetadataException(oe);
            }
        }
        return isDefaultHierarchy;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Object.clone shares the storage hierarchy, the owners and the cube name with the
        // original; only the listener list is duplicated.
        OlapServerHierarchy copy = (OlapServerHierarchy) super.clone();
        copy.listeners = new ArrayList(listeners);
        return copy;
    }

    /**
     * @return Returns the owning dimension.
     */
    public Dimension getOwningDimension() throws MetadataException
    {
        return _owningDimension;
    }

    public Hierarchy getOwningHierarchy()
    {
        return _omrHierarchy;
    }

    public void setOwnDimension(Dimension dimension) throws MetadataException
    {
        // The dimension is stored before the search, so it stays set even if no model hierarchy
        // matches or the name lookup below throws.
        this._owningDimension = dimension;
        List hierarchies = dimension.getHierarchies();

        // The first Hierarchy entry whose name matches this hierarchy's name, ignoring case,
        // becomes the model hierarchy. Entries of other types are skipped, and with no match the
        // previous value is kept.
        for (int i = 0; i < hierarchies.size(); i++)
        {
            Object object = hierarchies.get(i);

            if (object instanceof Hierarchy)
            {
                Hierarchy omrHiearchy = (Hierarchy)object;
                // getHierarchyName throws MetadataException when the storage hierarchy is null,
                // which ends the search.
                if (this.getHierarchyName().equalsIgnoreCase(omrHiearchy.getHierarchyName()))
                {
                    _omrHierarchy = omrHiearchy;
                    return;
                }
            }
        }
    }

    public String getCubeName() throws MetadataException
    {
        return _cubeName;
    }

    public void setCubeName(String cubeName)
    {
        this._cubeName = cubeName;
    }

    public String getUniqueName() throws MetadataException
    {
        return getHierarchyUniqueName();
    }

    public String getUniqueNameWithHierarchyAllMember() throws MetadataException
    {
        // This goes through getUniqueName to getHierarchyUniqueName, so the result is the plain
        // hierarchy unique name.
        return getUniqueName();
    }

    public String getDimensionName() throws MetadataException
    {
        if (_hierarchy == null)
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("OlapServerMemberNoHier.txt"));
        try
        {
            // The dimension name is read from the storage hierarchy's own dimension, not from the
            // owning model dimension set by setOwnDimension.
            return _hierarchy.getDimension().getName();
        }
        catch (OLAPException ex)
        {
            throw new MetadataException(ex);
        }
    }

    public int getExpressionType()
    {
        return 3;
    }

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
        throws MetadataException
    {
    }

    public List getResources(@Nonnull Class c, int searchFlags)
    {
        return new ArrayList();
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
        // A copy is returned, so the caller cannot change the registered listeners through it.
        return new ArrayList(listeners);
    }    
}
