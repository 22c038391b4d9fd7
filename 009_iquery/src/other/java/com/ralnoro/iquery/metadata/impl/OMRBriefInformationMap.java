/*
 * Wraps a repository Transformation entity as a brief information map, layered on the Metadata
 * base class. The constructors hand a Transformation, its impl or stub, or any object to the
 * superclass. copyTo duplicates the base metadata, then clones the first stored source text into a
 * new TextStore attached to the copy. delete goes through a persistor, while superDelete reaches
 * the base-class delete. getStructure scans the transformation's sources to flag cube and
 * physical-table inputs, and repository MdExceptions are rethrown as metadata or service
 * exceptions.
 */
package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.metadata.remote.Cube;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.PhysicalTable;
import com.ralnoro.metadata.remote.TextStore;
import com.ralnoro.metadata.remote.Transformation;
import com.ralnoro.metadata.remote.impl.TransformationImpl;
import com.ralnoro.metadata.remote.impl.TransformationImpl_Stub;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.Metadata;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The impl object for a Brief Information Map in IQ.
 * 
 */
public class OMRBriefInformationMap extends Metadata implements BriefInformationMap {

    public OMRBriefInformationMap() throws RemoteException {
        super();
    }

    public OMRBriefInformationMap(Transformation transformation) throws RemoteException {
        super(transformation);
    }

    public OMRBriefInformationMap(TransformationImpl impl) throws RemoteException {
        super(impl);
    }

    public OMRBriefInformationMap(TransformationImpl_Stub stub) throws RemoteException {
        super(stub);
    }

    public OMRBriefInformationMap(Object obj) throws RemoteException {
        super(obj);
        // The check runs after super(obj), so the superclass has already received the object
        // before a non-Transformation is rejected with an unchecked RuntimeException.
        if (!(obj instanceof Transformation)) {
            throw new RuntimeException(IQMetadataResourceBundle.getStringResource("OMRBriefInformationMap.WrongKindObj.txt"));
        }
    }

    @Override
    public MetadataInterface copyTo(FolderInterface folderInterface, java.lang.String param) throws ServiceException,
                    RemoteException {
        // The base copy is made first, because the source text below is attached to this new
        // object, not to the original.
        MetadataInterface newInformationMap = super.copyTo(folderInterface, param);
        try {
            Transformation map = getTransformation(this);

            List list = map.getSourceCodes(true);
            // Only the first TextStore is cloned; with an empty list the copy is returned without
            // any source code.
            if (list.size() > 0) {
                TextStore sourceCode = (TextStore) list.get(0);
                // The new TextStore is created in the copy's repository with an empty name and
                // then given param, the same name that was passed to super.copyTo.
                MetadataInterface newMetadata = newInformationMap.getRepository()
                                .newMetadata(newInformationMap.getReposId(), "", "TextStore");
                TextStore newSourceCode = (TextStore) newMetadata.getRepositoryEntity();
                newSourceCode.setName(param);
                newSourceCode.setStoredText(sourceCode.getStoredText());
                // map is reassigned to the copy's transformation, so setSourceCode changes the new
                // map and leaves the original untouched.
                map = getTransformation(newInformationMap);
                map.setSourceCode(newSourceCode);
            }
        } catch(MdException ex) {
            // The exception is logged without a message and rethrown wrapped in MetadataException.
            Logger.error(null, this, ex);
            throw new MetadataException(ex, null);
        }
        return newInformationMap;
    }

    /**
     * Returns the underlying Transformation object, throwing an exception if not a Transformation.
     * 
     * @param metadata Metadata object whose repository entity should be a Transformation.
     * @return The underlying Transformation object.
     */
    private Transformation getTransformation(MetadataInterface metadata) throws ServiceException, RemoteException {
        // This helper is used on both this object and the copy; an entity of any other type is
        // logged and raised as a MetadataException instead of failing later on a cast.
        Object obj = metadata.getRepositoryEntity();
        if (!(obj instanceof Transformation)) {
            String msg = IQMetadataResourceBundle.getMessageString("OMRInformationMapPersistor.NotOMRTransformationObj.fmt.txt",
                            new String[] { Utils.toString(obj) });
            Logger.error(msg, this);
            throw new MetadataException(msg);
        }
        return (Transformation) obj;
    }

    /** @see com.ralnoro.iquery.metadata.business.BriefInformationMap#getType() */
    public java.lang.String getType() throws RemoteException {
        return "BriefInformationMap";
    }

    @Override
    public void delete() throws ServiceException, RemoteException {
        try {
            // Deletion goes to a new OMRInformationMapPersistor instead of Metadata.delete, which
            // superDelete below still exposes.
            OMRInformationMapPersistor persistor = new OMRInformationMapPersistor();
            persistor.delete(this);
        } catch(MdException ex) {
            throw new ServiceException(ex, null);
        }
    }

    /**
     * Delete this information map from the OMR, using the super class method. This allows sub-classes that need to change the behavior of the delete, but
     * use this method inside their delete.
     * 
     * @throws ServiceException
     * @throws RemoteException
     */
    public void superDelete() throws ServiceException, RemoteException {
        // This calls Metadata.delete directly and skips the persistor path taken by the overridden
        // delete.
        super.delete();
    }

    public StructureOfData getStructure() throws ServiceException, java.rmi.RemoteException {
        boolean isRelational = false;
        boolean isOLAP = false;
        try {
            Transformation trans = this.getTransformation(this);
            // The sources are copied into a list and scanned twice, and each loop stops at its
            // first match. For example, sources [PhysicalTable, Cube] set both flags, while an
            // empty source list leaves both false.
            List list = new ArrayList(trans.getTransformationSources(true));

            // first check for cubes
            for(Iterator it = list.iterator(); it.hasNext();) {
                if (it.next() instanceof Cube) {
                    isOLAP = true;
                    break;
                }

            }
            // then for physical tables
            for(Iterator it = list.iterator(); it.hasNext();) {
                if (it.next() instanceof PhysicalTable) {
                    isRelational = true;
                    break;
                }
            }
        } catch(MdException ex) {
            throw new ServiceException(ex, null);
        }

        // Sources of any other type set neither flag, so the result may report neither relational
        // nor OLAP.
        StructureOfData sod = new StructureOfData();
        sod.setIsRelational(isRelational);
        sod.setIsOLAP(isOLAP);
        return sod;
    }

}
