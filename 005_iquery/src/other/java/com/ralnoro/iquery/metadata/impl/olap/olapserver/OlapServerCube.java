/*
 * Wraps one cube, chosen by name from a metadata source, and exposes its label and dimensions. The
 * constructor stores the metadata and the name, then initialize scans every cube the source
 * returns and keeps the first one whose name matches without regard to case. If no cube matches,
 * _cube stays null. In that case label lookups log an error and return an empty string, while
 * getDimensions throws. Each dimension is wrapped in an OlapServerDimension.
 */
package com.ralnoro.iquery.metadata.impl.olap.olapserver;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A BOLAP cube that was obtained through a connection to a OLAP Server<br>
 */

public class OlapServerCube extends IQModelImplUtilities  {

    private String _cubeName;
    private MetadataInterface _metadata;
    private CubeInterface _cube = null;

    private static final Logger _logger = Logger.getLogger(OlapServerCube.class);


    // *********************************
    // Constructors
    // *********************************
    
    public OlapServerCube(MetadataInterface metadata, String cubeName)
        throws MetadataException {

        this._cubeName = null;
        this._metadata = null;
        this._cube = null;
        
        this._metadata = metadata;
        // The name must be set before initialize, because initialize reads _cubeName to choose the
        // cube.
        this.setCubeName(cubeName);
        
        this.initialize();
    }


    public String getDescription() {
        return getLabel();
    }


    public void setCubeName(String cubeName) throws MetadataException {
        this._cubeName = cubeName;
    }


    public String getCubeName() throws MetadataException {
        return this._cubeName;
    }


    public String getLabel() {

        String out = "";
        
        // A null cube means initialize found no matching name; the result is then an empty string
        // and not an exception.
        if (_cube == null) {
            if (_logger.isEnabledFor(Level.ERROR)) {
                _logger.error(getMessage("OlapServerMemberNoCube.txt"));        // Cube object is null OR void
            }

        } else {

            try {
                out = _cube.getLabel();

            } catch (OLAPException ex) {
                if (_logger.isEnabledFor(Level.ERROR)) {
                    _logger.error(getMessage("OlapServerMemberNoCubeLabel.txt"));   // Cannot find the cube Label
                }
            }
            
        }

        return out;
    }
    
    
    public List getDimensions() throws MetadataException {

        if (_cube == null) {
            throw new MetadataException(getMessageFormatter("OlapServerMemberNoCube.txt"));
        }
        
        // A new list is built on each call, in the order the cube returns its dimensions.
        List dimensionsList = new ArrayList();
        try {
            DimensionInterface[] dimensions = _cube.getDimensions();
            for (int i=0;i<dimensions.length;i++) { 
                OlapServerDimension dim = new OlapServerDimension(dimensions[i]);
                dimensionsList.add(dim);
            }
            
            return dimensionsList;

        } catch (OLAPException ex) {
            throw new MetadataException(ex, IQMetadataResourceBundle.getStringResource("OlapServerMemberNoDim.txt")); // Dimension not found
        }
    }

    
    public String toString() {
        return "CubeName: " + this._cubeName;
    }
    
    
    private void initialize() throws MetadataException {
        
        try {
            String cubeName = this._cubeName;

            // Fetch all cubes and keep the one whose name matches (case-insensitive).
            Filter filter = new Filter();    
            // An empty Filter is passed, so the match by name is done here in the loop.
            CubeInterface cubes[] = _metadata.getCubes(filter);

            CubeInterface cube = null;
            for(int i=0;i<cubes.length;i++){
                cube = cubes[i];
                // The match ignores case, so "Sales" selects a cube named "SALES", and the break
                // keeps the first match.
                if(cubeName.equalsIgnoreCase(cube.getName())){ 
                    _cube = cube;
                    break;
                }    
            }            
            
        } catch (OLAPException ex) {
            // Only a failure to list the cubes raises an error here; a name with no match does
            // not.
            throw new MetadataException(ex, IQMetadataResourceBundle.getStringResource("OlapServerMemberNoCube.txt"));  // Cube not found
        }
    }

}
