package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.metadata.remote.CalculatedMeasure;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Calculated measure backed by a repository CalculatedMeasure. An unresolved instance has no
 * repository object and takes its owning cube only from setOwningCube.
 */
public class OMACalculatedMeasure extends OMAResourceImpl implements Measure {

    private static final long serialVersionUID = 1L;

    /**
     * STMetadata CalculatedMeasure object
     */
    private CalculatedMeasure _owningTextStore = null;

    /**
     * Unresolved representation of the owning cube
     */
    private OMACube owningCubeWhenUnresolved = null;
    
    /**
    * Defines the element name when writing the measure as an XML document.
     */
    public static final String ELEMENT_WRITE = "ReposCalculatedMeasure";
  
    /**
     * constructor
     */
    public OMACalculatedMeasure() {
        super();
    }

    /**
     * constructor - the repository object is a resolved STMetadata
     * CalculatedMeasure object. It is wrapped by this class and
     * used to provide access to the SAS Metadata Model Calculated Measure object.
     *
     * @param tStore the metadata server's CalculatedMeasure
     * @param sContextIntf the SessionContext object
     * @param metadataServer the metadata server
     * @throws MetadataException when problems occurred during construction
     */    
    public OMACalculatedMeasure(
        CalculatedMeasure tStore,
        SessionContextInterface sContextIntf,
        MetadataServerInterface metadataServer) throws MetadataException
    {
        super(tStore, sContextIntf, metadataServer);
        // The text store is kept for the cube lookup, the unique name and the format.
        _owningTextStore = tStore;
    }
  
    protected String getDefinitionElementName() {
        return ELEMENT_WRITE;
    }
    
    //**************************************************************
    // access - Measure interface methods
    //**************************************************************
    
    /** returns The caption of this measure - with SAS Metadata Model we can
     *           arguably take the same caption as the name.
     * @throws MetadataException if a problem occurs
     */
    public String getMeasureName() throws MetadataException {
        return this.getLabel();
    }
    
    /** returns the caption of this measure.
     * @throws MetadataException if a problem occurs
     */
    public String getMeasureCaption() throws MetadataException {
        return this.getLabel();
    }
    
    /** returns the label of the business group the calculated measure was made for, or an
     *           empty string if it was not made for a group.
     * @throws MetadataException if a problem occurs
     */
    public String getGroupLabel() throws MetadataException {
        String out = null;
        if (!isUnresolved() && _owningTextStore != null) {
            try {
                out = _owningTextStore.attribute("GroupLabel");
            } catch (java.rmi.RemoteException e) {
                error(e);
            }
        }
        return out == null ? "" : out;
    }

    /** returns the aggregator type.
     * @throws MetadataException if a problem occurs
     */
    public int getAggregator() throws MetadataException {
        return 8;
    }
    
    /** return the owning cube of this measure
     * @throws MetadataException if a problem occurs
     */
    public Cube getOwningCube() throws MetadataException {
        // When unresolved this returns whatever setOwningCube stored, possibly null.
        OMACube result = owningCubeWhenUnresolved;
        if(!isUnresolved()) {
            try {
                com.ralnoro.metadata.remote.Cube metaDataCube = null;
            
                // The first cube of the calculated measure is taken. An empty list throws here.
                List objs = new ArrayList(_owningTextStore.getCubes());
                metaDataCube = (com.ralnoro.metadata.remote.Cube)objs.get(0);
                result = (OMACube)getReposObject(metaDataCube);
            
            } catch (MdException e) {
                error(e);
            } catch (RemoteException e) {
                error(e);
            }
        }
        return result;
    }
  
    /** return the type of the expression this measure is based on.
     *  returns one of the 
     *  ExpressionUtil.EXPRESSION_TYPE_... types.
     */
    public int getExpressionType () {
        return ExpressionUtil.getExprType(2);
    }
    
    /** gets The name of this measure's owning dimension */  
    public String getDimensionName() throws MetadataException {
        return this.getOwningDimension().getLabel();
    }
  
    /** determine if this measure is in a measure dimension
     *  @return <code>true</code> if the measure is in a measure dimension, 
     *          <code>false</code> otherwise.
     * @throws MetadataException if a problem occurs
     */
    public boolean isInMeasureDimension() throws MetadataException {
        return true;
    }
    
    /** return the owning dimension of this measure
     * @throws MetadataException if a problem occurs
     */
    public Dimension getOwningDimension() throws MetadataException {
        unresolvedCheck();
        OMADimension result = null;
        try {
            // Returns the first dimension of the owning cube that reports being a measure
            // dimension, or null when none does.
            Iterator iter = getReposObjects(((com.ralnoro.metadata.remote.Cube)((OMACube)getOwningCube()).getOMAObject()).getDimensions()).iterator();
            OMADimension tempDimension;
            while(result == null && iter.hasNext()) {
                tempDimension = (OMADimension)iter.next();
                if(tempDimension.isInMeasureDimension()) {
                    result = tempDimension;
                }
            }
      
        } catch (MdException e) {
            error(e);
        } catch (RemoteException e) {
            error(e);
        }

        return result;
    }
    
    /** retrieve this measure's container, which is its owning cube
     * @throws MetadataException if a problem occurs
     */
    public OMAResourceImpl getResourceContainer() throws MetadataException {
        return (OMAResourceImpl) getOwningCube();
    }
  
    /** returns the label for the CalculatedMeasure objects's owning cube.
     * @throws MetadataException if a problem occurs
     */
    public String getCubeName() throws MetadataException {
        Cube owningCube = getOwningCube();
        return owningCube == null ? null : owningCube.getLabel();
    }
  
    /** returns a unique name for this object, taken from the repository object
     * @throws MetadataException if a problem occurs
     */
    public String getUniqueName() throws MetadataException {
        unresolvedCheck();
        
        String result = null;

        try {
            // The unique name is the repository object's unique name, not the label.
            result = _owningTextStore.getUniqueName();
        } catch (RemoteException e) {
          throw new MetadataException(e,e.getLocalizedMessage());
        }
        return result;
    }
  
    /** There is only one all member per measure, so uniqueName identifies everything <i>Do Not Use!</i>
     * @throws MetadataException if a problem occurs
     */
    public String getUniqueNameWithHierarchyAllMember() throws MetadataException {
        // DO Not Use
        return this.getUniqueName();
    }
    
    /** get the unique name of this object relative to all other measures
     * @throws MetadataException if a problem occurs
     */
    public String getMeasureUniqueName() throws MetadataException {
        // For calculated measures there are no subtypes - this is identical to the get UniqueName
        return this.getUniqueName();
    }
    
    /** get the format of the measure
     * @throws MetadataException if a problem occurs
     */
    public String getSasFormat() throws MetadataException {
        unresolvedCheck();
        
        String fullExpression = null;
        try {
            fullExpression = _owningTextStore.getExpression();
        } catch (RemoteException e) {
            throw new MetadataException(e,e.getLocalizedMessage());
        }
    
        // Should parse the expression, but won't for now
        String format = "";
        
        // plus 14 for the length of "format_string="
        int formatIndex = fullExpression.lastIndexOf("format_string=");
        // lastIndexOf uses the last occurrence and keeps everything after it. For
        // "...format_string='DOLLAR12.2'" the substring at index + 14 is "'DOLLAR12.2'". Without a
        // match the format stays "".
        if(formatIndex > -1) {
          format = fullExpression.substring(formatIndex + 14);
        }
        
        // Removes every single and double quote, not only the surrounding ones, so the example
        // above yields DOLLAR12.2.
        format = format.replaceAll("['\"]","");
        
        return format;
    }

    /** set owning cube
     */
    public void setOwningCube(OMACube owningCube) {
        // Stored only for unresolved use; getOwningCube ignores it once the measure is resolved.
        owningCubeWhenUnresolved = owningCube;
    }

    /**
     * An unresolved calculated measure takes an unresolved cube as its parent.
     */
    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
        if (parentResource instanceof OMACube)
            setOwningCube((OMACube) parentResource);
    }
}
