/*
 * Wraps a repository OLAP schema and lists its cubes: from the remote schema when resolved, or
 * from cubes built out of an XML element when unresolved. Reading that XML takes two passes.
 * readContainedObjectsAsUnresolved creates an unresolved cube for each ReposCube and records it
 * under its prid in seenIds. readAndResolveContainedObjects resolves each ReposCube reference and
 * links the cubes that stay unresolved back to this schema. The connection is found lazily from
 * the schema's software servers and then cached, and cube lookup by label rejects duplicates.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.ObjectUtilities;
import com.ralnoro.iquery.metadata.physical.Connection;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.SASOlapSchema;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.OLAPSchema;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.util.ListFactory;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class OMAOlapSchema
        extends OMASchema
        implements SASOlapSchema {

    /**
     * Remote schema; only the two-argument constructor sets it.
     */
    private OLAPSchema _omrOLAPSchema = null;
    /**
     * Filled by readContainedObjectsAsUnresolved, and returned by getCubes while the schema is
     * unresolved.
     */
    private List unresolvedCubesWhenUnresolved = new ArrayList();
    /**
     * Cache for getConnection. Once it is set, it is never looked up again; a null result is not
     * cached, so the search repeats on the next call.
     */
    private OMAConnection _connection;


    public OMAOlapSchema() {
        super();
    }

    public OMAOlapSchema(OLAPSchema olapSchema,
                         SessionContextInterface sci)
            throws MetadataException {
        super(olapSchema,
                sci);
        _omrOLAPSchema = olapSchema;
    }

    public final static String ELEMENT_WRITE = "ReposOlapSchema";

    protected String getWriteElementName() {
        return ELEMENT_WRITE;
    }

    /**
     * The server class is loaded by name on the first call and kept in a static field. If the
     * class is missing, loadClass raises NoClassDefFoundError.
     */
    protected Class getServerType() {
        return omaSasOlapServerClass == null
                ? (omaSasOlapServerClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMASASOlapServer"))
                : omaSasOlapServerClass;
    }


    public List getCubes()
            throws MetadataException {
        List reposCubes = null;
        if (!isUnresolved()) {
            try {
                // Remote cubes are turned into wrappers. If error returns after a failure, the
                // result is null.
                reposCubes = getReposObjects(_omrOLAPSchema.getCubes(true));
            } catch (MdException e) {
                error(e);
                reposCubes = null;
            } catch (RemoteException e) {
                error(e);
                reposCubes = null;
            }
        } else {
            reposCubes = ListFactory.newList(unresolvedCubesWhenUnresolved);
        }
        return reposCubes;
    }

    public Cube getCubeWithLabel(String cubeName)
            throws MetadataException {
        // Follows the same duplicate rule as the table lookup: a second cube whose label matches,
        // ignoring case, throws, and no match returns null. Here the reason is attached with
        // setReason after the exception is built.
        Cube foundCube = null;
        List cubes = getCubes();
        Iterator cubeIter = cubes.iterator();
        while (cubeIter.hasNext()) {
            Cube cube = (Cube) cubeIter.next();
            if (ObjectUtilities.sameIgnoreCase(cube.getLabel(),
                    cubeName)) {
                if (foundCube == null) {
                    foundCube = cube;
                } else {
                    String msgFormat = "OMAOlapSchema.DuplicateCubeFound.fmt.txt";
                    String[] mp = new String[2];
                    mp[0] = cubeName;
                    mp[1] = getLabel();
                    String msg = IQMetadataResourceBundle.getMessageString(msgFormat,
                            mp);
                    MetadataException mdEx = new MetadataException(msg);
                    Reason reason = new Reason(this,
                            6,
                            80,
                            msgFormat,
                            mp);
                    mdEx.setReason(reason);
                    throw mdEx;
                }
            }
        }
        return foundCube;
    }

    protected void readContainedObjectsAsUnresolved(Element root,
                                                    Map seenIds)
            throws MetadataException {
        // This pass is meant only for unresolved schemas; a resolved schema that reaches it is
        // reported through unexpectedConditionFound.
        if (!isUnresolved()) {
            unexpectedConditionFound();
        }
        List subelements = IQObjectConvenience.getSubelements(root);
        Iterator iter = subelements.iterator();
        while (iter.hasNext()) {
            Element element = (Element) iter.next();
            String elemType = element.getTagName();
            // Only ReposCube children are read, and every other element is skipped. The cube gets
            // its owner before it reads its own children.
            if (elemType.equals("ReposCube")) {
                OMACube unresolvedCube = new OMACube();
                unresolvedCube.readUnresolvedInfo(element);
                unresolvedCube.setOwningOlapSchema(this);
                unresolvedCube.readContainedObjectsAsUnresolved(element,
                        seenIds);
                unresolvedCubesWhenUnresolved.add(unresolvedCube);
                // A cube without a prid is still added to the list, but it is not recorded in
                // seenIds, so it cannot be found by id later.
                String prid = IQObjectConvenience.getAttr(element,
                        "prid");
                if (prid != null) {
                    seenIds.put(prid,
                            unresolvedCube);
                }
            }
        }
    }

    protected void readAndResolveContainedObjects(Element root,
                                                  Map unresolvedIds,
                                                  Map resolvedIds)
            throws MetadataException {
        List subelements = IQObjectConvenience.getSubelements(root);
        Iterator iter = subelements.iterator();
        while (iter.hasNext()) {
            Element element = (Element) iter.next();
            String elemType = element.getTagName();
            if (elemType.equals("ReposCube")) {
                // Resolves the cube reference; the cube is then fetched from resolvedIds under the
                // element's prid.
                OMAResourceImpl.readAndResolveExternalReference2(element,
                        unresolvedIds,
                        resolvedIds);
                OMACube mappedCube = (OMACube) resolvedIds.get(IQObjectConvenience.getAttr(
                        element,
                        "prid"));
                // Only cubes that are still unresolved are linked to this schema.
                if (mappedCube.isUnresolved()) {
                    mappedCube.setOwningOlapSchema(this);
                }
            }
        }
    }

    public Connection getConnection()
            throws MetadataException {
        // On the first call, the software servers are walked in order, and the first connection of
        // the first server that has any is kept. For example, if server A has no connections and
        // server B has two, B's first connection is used. No servers gives null.
        if (_connection == null) {
            List list = getSoftwareServers();
            if (list.size() == 0)
                return null;
            for (Iterator i = list.iterator();
                 i.hasNext() && _connection == null;
            ) {
                SoftwareServer ss = (SoftwareServer) i.next();
                List connections = ss.getConnections();
                if (connections.size() > 0)
                    _connection = (OMAConnection) connections.get(0);
            }
        }
        return _connection;
    }

    /**
     * Class cache shared by all instances and filled by getServerType.
     */
    static private Class omaSasOlapServerClass = null;

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError with the same message,
     * so callers need not catch it.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            Error noClassDefFound = new NoClassDefFoundError(e.getMessage());
            throw noClassDefFound;
        }
    }
}
