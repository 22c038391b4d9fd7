package com.ralnoro.iquery.metadata.impl.olap.olapserver;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class represents a cube in the OLAP Server style.
 */
public class OlapServerCube
{
    private String _cubeName = null;
    private MetadataInterface _metadata = null;
    private CubeInterface _cube = null;

    private static final Logger _logger = LogManager.getLogger(OlapServerCube.class);

    /**
     * This represent a cube on the OLAP Server.
     * @param metadata - a connection to the OLAP Server Metadata provider.
     * @param cubeName - the CubeName
     * @throws MetadataException if there's an error initializing the cube
     */
    public OlapServerCube(MetadataInterface metadata, String cubeName) throws MetadataException
    {
        _metadata = metadata;
        setCubeName(cubeName);
        // initialize() reads both _metadata and _cubeName, so both are assigned before it runs.
        initialize();
    }

    public String getDescription()
    {
        // Returns the cube label as the description.
        return getLabel();
    }

    /**
     * Sets the cube name.
     */
    public void setCubeName(String cubeName) throws MetadataException
    {
        // Only stores the name; _cube stays bound to the cube matched at construction and is not
        // looked up again.
        _cubeName = cubeName;
    }

    /**
     * Gets the cube name.
     */
    public String getCubeName() throws MetadataException
    {
        return _cubeName;
    }

    public String getLabel()
    {
        // Falls back to an empty string when no cube is bound or the label lookup fails; failures
        // are logged, never thrown.
        String out = "";
        if (_cube == null)
        {
            // Shouldn't get to here but ...
            if (_logger.isEnabled(Level.ERROR))
            {
                _logger.error(IQMetadataResourceBundle.getMessageString("OlapServerMemberNoCube.txt"));
            }
        }
        else
        {
            try
            {
                out = _cube.getLabel();
            }
            catch (OLAPException ex)
            {
                if (_logger.isEnabled(Level.ERROR))
                {
                    _logger.error(IQMetadataResourceBundle.getMessageString("OlapServerMemberNoCubeLabel.txt"));
                }
            }
        }
        return out;
    }

    /**
     * Gets the dimensions in this cube.
     */
    public List getDimensions() throws MetadataException
    {
        // Unlike getLabel, a missing cube is an error here rather than an empty result.
        if (_cube == null)
        {
            throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("OlapServerMemberNoCube.txt"));
        }

        // One wrapper per server dimension, in server order; an empty array gives an empty list.
        // The wrappers have no owning dimension set yet, and their getHierarchies needs one.
        ArrayList<OlapServerDimension> dimensionsList = new ArrayList<OlapServerDimension>();

        try
        {
            DimensionInterface dimensions[] = _cube.getDimensions();

            for (int i = 0; i < dimensions.length; i++)
            {
                OlapServerDimension dim = new OlapServerDimension(dimensions[i]);
                dimensionsList.add(dim);
            }
            return dimensionsList;
        }
        catch (OLAPException ex)
        {
            throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("OlapServerMemberNoDim.txt"), ex);
        }
    }

    @Override
    public String toString()
    {
        return "CubeName: " + _cubeName;
    }

    ////////////////////////////////////////////////////////////////////////////
    // PRIVATE METHODS
    ////////////////////////////////////////////////////////////////////////////
    private void initialize() throws MetadataException
    {
        try
        {
            // A default Filter is passed, and the name match is done locally on the full result.
            Filter filter = new Filter();
            CubeInterface[] cubes = _metadata.getCubes(filter);

            // Match the cube by name, ignoring case.

            CubeInterface cube = null;
            // If no name matches, the loop ends without error and _cube stays null; getLabel then
            // returns an empty string and getDimensions throws.
            for (int i = 0; i < cubes.length; i++)
            {
                cube = cubes[i];
                // Case-insensitive, and the first match in server order wins, so of two cubes
                // differing only in case the earlier one is bound.
                if (_cubeName.equalsIgnoreCase(cube.getName()))
                {
                    _cube = cube;
                    return;
                }
            }
            // Should never get to here.
        }
        catch (OLAPException ex)
        {
            throw new MetadataException(IQMetadataResourceBundle.getMessageFormatter("OlapServerMemberNoCube.txt"), ex);
        }
    }
}
