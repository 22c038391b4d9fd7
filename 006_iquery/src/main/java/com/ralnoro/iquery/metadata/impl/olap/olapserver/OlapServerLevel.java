/*
 * Wraps one storage-layer LevelInterface and reads its name, label, description, unique name and
 * depth from it. OLAPException is wrapped in MetadataException, except in getLabel, getDescription
 * and toString, which log the error and return an empty string. The owning model Dimension and
 * Hierarchy are set from outside by OlapServerHierarchy.getLevels, and getMembers passes them on
 * to each OlapServerMember it creates. Listeners are held in a private list that clone duplicates
 * and getListeners copies.
 */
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

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents a OLAPServer Level
 */
public class OlapServerLevel implements Cloneable
{

    /**
     * The storage level that every getter reads. If it is null, the name, unique name, caption,
     * member and depth getters throw, while label, description and toString fall back to an empty
     * string.
     */
    private LevelInterface _level = null;
    private Dimension _owningDimension = null;
    /**
     * The model hierarchy passed down by OlapServerHierarchy.getLevels and forwarded to every
     * member that getMembers builds.
     */
    private Hierarchy _owningHierarchy = null;
    /**
     * Cache of the last depth read by getLevelNumber. The starting -1 is never returned, because
     * that method either overwrites it or throws.
     */
    private int _levelNumber = -1;
    private List listeners = new ArrayList();
    private static final Logger _logger = LogManager.getLogger(OlapServerLevel.class);

    /**
     * @param level - an OLAP Server LevelInterface object
     * @throws MetadataException
     */
    public OlapServerLevel(LevelInterface level) throws MetadataException
    {
        this._level = level;
    }

    /**
     * Gets the level name
     */
    public String getLevelName() throws MetadataException
    {
        String levelName = "";

        if (_level == null)
        {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("OlapServerMemberNoLevel.txt"));
        }
        try
        {
            levelName = _level.getName();
            return levelName;
        }
        catch (OLAPException ex)
        {
            throw new MetadataException(ex);
        }

    }

    public String getLabel()
    {
        String label = "";
        // Label and description errors are only logged, using the storage exception's localized
        // message, and callers see an empty string.
        if (_level == null)
        {
            // Shouldn't get to here but ...
            if (_logger.isEnabled(Level.ERROR))
            {
                _logger.error(IQModelImplUtilities.getMessage("OlapServerMemberNoLevel.txt"));
            }
        }
        else
        {
            try
            {
                label = _level.getLabel();
            }
            catch (OLAPException ex)
            {
                if (_logger.isEnabled(Level.ERROR))
                {
                    _logger.error(ex.getLocalizedMessage());
                }
            }
        }

        return label;
    }

    public String getDescription()
    {
        String desc = "";
        if (_level == null)
        {
            // Shouldn't get to here but ...
            if (_logger.isEnabled(Level.ERROR))
            {
                _logger.error(IQModelImplUtilities.getMessage("OlapServerMemberNoLevel.txt"));
            }
        }
        else
        {
            try
            {
                desc = _level.getDescription();
            }
            catch (OLAPException ex)
            {
                if (_logger.isEnabled(Level.ERROR))
                {
                    _logger.error(ex.getLocalizedMessage());
                }
            }
        }
        return desc;
    }

    /**
     * Gets the level unique name
     */
    public String getLevelUniqueName() throws MetadataException
    {
        String levelUniqueName = "";
        if (_level == null)
        {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("OlapServerMemberNoLevel.txt"));
        }

        try
        {
            levelUniqueName = _level.getUniqueName();
            return levelUniqueName;
        }
        catch (OLAPException ex)
        {
            throw new MetadataException(ex);
        }

    }

    /**
     * Gets the level caption
     */
    public String getLevelCaption() throws MetadataException
    {
        String levelCaption = "";
        if (_level == null)
        {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("OlapServerMemberNoLevel.txt"));
        }

        try
        {
            // Reads the same source as getLabel, but failures here throw instead of giving an
            // empty string.
            levelCaption = _level.getLabel();
            return levelCaption;
        }
        catch (OLAPException ex)
        {
            throw new MetadataException(ex);
        }
    }

    /**
     * Called by OlapServerHierarchy.getLevels. The value reaches members only when getMembers
     * runs, so it must be set before that call.
     */
    public void setOwningDimension(Dimension owningDimension)
    {
        this._owningDimension = owningDimension;
    }

    public void setOwningHierarchy(Hierarchy hierarchy)
    {
        this._owningHierarchy = hierarchy;
    }

    /**
     * Gets the Level members
     */
    public List getMembers() throws MetadataException
    {
        // The list is created before the null check, yet a missing level still throws rather than
        // returning it. An empty storage member array gives an empty list.
        List membersList = new ArrayList();

        if (_level == null)
        {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("OlapServerMemberNoLevel.txt"));
        }
        try
        {
            // One OlapServerMember is built per storage member, each given this level's owning
            // dimension and hierarchy as they are when the call is made.
            MemberInterface members[] = _level.getMembers();

            for (int i = 0; i < members.length; i++)
            {
                OlapServerMember member = new OlapServerMember(members[i]);
                member.setOwningDimension(this._owningDimension);
                member.setOwningHierarchy(_owningHierarchy);
                membersList.add(member);
            }
            return membersList;
        }
        catch (OLAPException ex)
        {
            throw new MetadataException(ex);
        }

    }

    /**
     * Gets the level number
     */
    public int getLevelNumber() throws MetadataException
    {
        if (_level == null)
        {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("OlapServerMemberNoLevel.txt"));
        }
        else
        {
            try
            {
                // The depth is re-read from storage on every call and stored in the field before
                // being returned, so the field holds the latest successful read.
                _levelNumber = _level.getDepth();
            }
            catch (OLAPException ex)
            {
                throw new MetadataException(ex);
            }
        }
        return _levelNumber;
    }

    public int getExpressionType()
    {
        return ExpressionUtil.getExprType(1);
    }

    public List getResources(@Nonnull Class c, int searchFlags)
    {
        return new ArrayList();
    }

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
        throws MetadataException
    {
    }

    public Dimension getOwningDimension() throws MetadataException
    {
        return _owningDimension;
    }

    /**
     * @return Returns the owningHierarchy.
     */
    public Hierarchy getOwningHierarchy()
    {
        return _owningHierarchy;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Object.clone shares the storage level and both owners with the original; only the
        // listener list is duplicated.
        OlapServerLevel copy = (OlapServerLevel) super.clone();
        copy.listeners = new ArrayList(listeners);
        return copy;
    }

    @Override
    public String toString()
    {
        String toStringIt = "";
        try
        {
            // A null level or a failed lookup leaves the empty string in place, and a failure is
            // logged together with its exception.
            if (_level != null)
            {
                toStringIt = _level.getUniqueName();
            }
        }
        catch (OLAPException ex)
        {
            if (_logger.isEnabled(Level.ERROR))
            {
                _logger.error(IQMetadataResourceBundle.getStringResource("UnknownError.txt"), ex);
            }
        }

        return toStringIt;
    }

    public String getSasFormat() throws MetadataException
    {
        // Always returns null; this level provides no format value.
        return null;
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
