/*
 * Wraps a repository measure so that it can be used as a Measure. Most getters first call
 * unresolvedCheck and then read one property of the remote measure. A RemoteException or
 * MdException goes to error, and if error returns, the getter falls back to its default value. The
 * owning cube comes from the remote measure once it is resolved, and from a cube set locally while
 * it is unresolved. The dimension name, cube name and resource container are all taken from the
 * owning dimension or the owning cube.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class OMAMeasure
        extends OMAResourceImpl
        implements Measure {

    private static final long serialVersionUID = 1L;

    /**
     * Remote measure read by every resolved lookup. Only the three-argument constructor sets it;
     * the no-argument constructor leaves it null.
     */
    private com.ralnoro.metadata.remote.Measure omrMeasure = null;
    /**
     * Cube that getOwningCube returns while this measure is unresolved; it is set through
     * setOwningCube or setUnresolvedParentResource.
     */
    private OMACube owningCubeWhenUnresolved = null;

    public OMAMeasure() {
        super();
    }

    public OMAMeasure(com.ralnoro.metadata.remote.Measure meas,
                      SessionContextInterface sci,
                      MetadataServerInterface metadataServer)
            throws MetadataException {
        super(meas,
                sci,
                metadataServer);
        omrMeasure = meas;
    }

    public static final String ELEMENT_WRITE = "ReposMeasure";

    protected String getDefinitionElementName() {
        return ELEMENT_WRITE;
    }

    public String getMeasureName()
            throws MetadataException {
        return getLabel();
    }

    public String getMeasureCaption()
            throws MetadataException {
        return getDescription();
    }

    public int getAggregator()
            throws MetadataException {
        unresolvedCheck();
        // 9 is the aggregation code used when the statistic is not recognized
        int aggtypemeth = 9;
        try {
            String aggstring = omrMeasure.getStatistic();
            // The names are compared ignoring case, so "avg" maps to 5, "n" to 2 and "Calculated"
            // to 8.
            if (aggstring.equalsIgnoreCase("SUM"))
                aggtypemeth = 1;
            else if (aggstring.equalsIgnoreCase("AVG"))
                aggtypemeth = 5;
            else if (aggstring.equalsIgnoreCase("N"))
                aggtypemeth = 2;
            else if (aggstring.equalsIgnoreCase("MIN"))
                aggtypemeth = 3;
            else if (aggstring.equalsIgnoreCase("MAX"))
                aggtypemeth = 4;
            else if (aggstring.equalsIgnoreCase("VAR"))
                aggtypemeth = 6;
            else if (aggstring.equalsIgnoreCase("STD"))
                aggtypemeth = 7;
            else if (aggstring.equalsIgnoreCase("CALCULATED"))
                aggtypemeth = 8;
        } catch (RemoteException e) {
            // If error returns without throwing, the method returns the unrecognized code.
            error(e);
        }
        return aggtypemeth;
    }

    public Cube getOwningCube()
            throws MetadataException {
        // A resolved measure replaces this value with its first remote cube, or with null if it
        // has none; a failed remote call leaves the local value in place.
        OMACube cube = owningCubeWhenUnresolved;
        if (!isUnresolved()) {
            try {
                List ownerCubes = new ArrayList(omrMeasure.getCubes());
                if (ownerCubes.size() > 0) {
                    // When the measure belongs to several cubes, only the first one in the order
                    // getCubes returns them is used.
                    cube = (OMACube) getReposObject((com.ralnoro.metadata.remote.Cube) ownerCubes.get(0));
                } else {
                    cube = null;
                }
            } catch (MdException e) {
                error(e);
            } catch (RemoteException e) {
                error(e);
            }
        }
        return cube;
    }

    public int getExpressionType() {
        return ExpressionUtil.getExprType(2);
    }

    public String getDimensionName()
            throws MetadataException {
        Dimension dim = getOwningDimension();
        return dim.getLabel();
    }

    public boolean isInMeasureDimension()
            throws MetadataException {
        // Every measure of this class reports itself as part of the measure dimension.
        return true;
    }

    public Dimension getOwningDimension()
            throws MetadataException {
        unresolvedCheck();
        OMADimension dim = null;
        try {
            // getReposObject turns the remote owning dimension into its wrapper, which is cast to
            // OMADimension.
            dim = (OMADimension) getReposObject(omrMeasure.getOwningDimension());
        } catch (MdException e) {
            error(e);
        } catch (RemoteException e) {
            error(e);
        }
        return dim;
    }

    public OMAResourceImpl getResourceContainer()
            throws MetadataException {
        // The container is the owning cube, so it is null when the measure has no cube.
        return (OMAResourceImpl) getOwningCube();
    }

    public String getCubeName()
            throws MetadataException {
        Cube cube = getOwningCube();
        // Gives null instead of failing when no owning cube is known.
        return cube == null ? null : cube.getLabel();
    }

    public String getUniqueName()
            throws MetadataException {
        unresolvedCheck();
        String unique = null;
        try {
            unique = omrMeasure.getUniqueName();
        } catch (RemoteException e) {
            error(e);
        }
        return unique;
    }

    public String getUniqueNameWithHierarchyAllMember()
            throws MetadataException {
        // A measure has no hierarchy, so this is the same as its plain unique name.
        return getUniqueName();
    }

    public String getMeasureUniqueName()
            throws MetadataException {
        return getUniqueName();
    }

    public String getSasFormat()
            throws MetadataException {
        unresolvedCheck();
        String fmt = null;
        try {
            fmt = omrMeasure.getSASFormat();
        } catch (RemoteException e) {
            error(e);
        }
        return fmt;
    }

    /**
     * Has an effect only while the measure is unresolved, because a resolved lookup replaces this
     * value.
     */
    public void setOwningCube(OMACube cube) {
        owningCubeWhenUnresolved = cube;
    }

    /**
     * An unresolved measure takes an unresolved cube as its parent.
     */
    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
        // Parent resources that are not an OMACube are ignored.
        if (parentResource instanceof OMACube)
            setOwningCube((OMACube) parentResource);
    }

}
