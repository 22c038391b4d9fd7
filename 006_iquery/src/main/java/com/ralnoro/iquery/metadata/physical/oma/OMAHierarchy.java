package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.QualifiedLevelImpl;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerMember;
import com.ralnoro.iquery.metadata.physical.CalculatedMember;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Member;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.NamedSet;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * <code>OMAHierarchy</code> implements the
 * <code>Hierarchy</code> interface on top of a
 * <code>Hierarchy</code> object in the SAS OMR.
 * <p>
 * When the object is unresolved, its levels, named sets,
 * calculated members and owning dimension are kept locally;
 * otherwise they are read from the SAS OMR.
 * <p/>
 * OMAHierarchy extends
 * <code>OMAResourceImpl</code>, and uses most of that 
 * superclass's methods.
 */
public class OMAHierarchy extends OMAResourceImpl implements Hierarchy {

    private static final long serialVersionUID = 1L;

    /**
     * Levels, named sets and calculated members implement this, so setHierarchyLinks can point
     * each restored child back at its hierarchy.
     */
    interface ChildOfHierarchy {
        void setOwningHierarchy(OMAHierarchy ohier);
    }

    private static final Logger _OMALogger = LogManager.getLogger("com.ralnoro.iquery.metadata.physical.oma");
    private static final Logger _logger = LogManager.getLogger(OMAHierarchy.class);

    private com.ralnoro.metadata.remote.Hierarchy _omrHierarchy = null;

    // store the owning dimension only when this object is unresolved
    private OMADimension _owningDimensionWhenUnresolved = null;

    /**
     * This holds Level objects, with the AllLevel included after a resolved getLevels(true). While
     * unresolved, it is the only source of levels.
     */
    private List _qualifiedLevels = new ArrayList();
    private String _hierAllMember = null;
    private String _uniqueNameOfHierAllMember = null;

    private MetadataInterface _metadata = null;
    private OlapServerMember _defaultMember = null;
    private transient int _defaultMemberFlag = 0;

    /**
     * This is set once loadData has cached the All member names.
     */
    private boolean _isDataLoaded = false;

    // Special Level
    private volatile AllLevel _allLevel;

    /**
     * This is read only while unresolved; resolved hierarchies read calculated members from the
     * OMR.
     */
    private List<OMACalculatedMember> _calMembers = new ArrayList<>();
    /**
     * While unresolved, this is the source of named sets. When resolved, it caches the OMANamedSet
     * wrappers so they are reused.
     */
    private List<OMANamedSet> _namedSets = new ArrayList<>();
    
    /**
     *
     * Constructor which takes no parameters.
     */
    public OMAHierarchy() {
        super();
    }

    /**
     *
     * Creates a hierarchy wrapping the given SAS OMR hierarchy.
     * @param omrHierarchy a reference to a 
     * <code>Hierarchy</code> object in the SAS OMR.
     * @param session the SessionContextInterface for this connection
     * @param metadataServer the metadata server for this connection.
     * @throws MetadataException
     */
    public OMAHierarchy(com.ralnoro.metadata.remote.Hierarchy omrHierarchy,
            SessionContextInterface session,
            MetadataServerInterface metadataServer) throws MetadataException {
        super(omrHierarchy, session, metadataServer);
        _omrHierarchy = omrHierarchy;
    }

    @Override
    protected String getDefinitionElementName() {
        return "ReposHierarchy";
    }

    /**
     * Return a string containing the name of the Hierarchy.
     * @return Hierarchy name
     */
    @Override
    public String getHierarchyName() throws MetadataException {
        return getLabel();
    }

    /**
     * Return a string containing the caption of the hierarchy.
     * @return Hierarchy caption
     */
    @Override
    public String getHierarchyCaption() throws MetadataException {
        // The caption comes from the resource description.
        return getDescription();
    }

    /**
     * <p>
     * Return a list of the levels that exist in an OLAP hierarchy,
     * including the All level.
     * </p>
     * <p>
     * Gets a list of
     * <code>Level</code> objects.  
     * <code>MetadataException</code> is thrown if
     * data for the levels cannot be retrieved.
     * </p>
     * <b>Example</b>
     * <p>
     * This call returns the following list:
     * <pre>
     * [All County, State, County]
     * </pre>
     * </p>
     *
     * @return List
     */
    @Override
    public List<Level> getLevels() throws MetadataException {
        return getLevels(true);
    }

    @Override
    public List<Level> getLevels(boolean includeAllLevel)
            throws MetadataException {
        List<Level> outLevels;
        if (isUnresolved()) {
            // When unresolved, the stored list is copied as it is, and includeAllLevel does not
            // change the result.
            outLevels = new ArrayList<>(_qualifiedLevels);
        } else {
            // Debug output is gated on the package logger but written to the class logger.
            boolean isDebug = _OMALogger.isDebugEnabled();
            try {
                List omrLevels = new ArrayList(_omrHierarchy.getLevels());
                if (isDebug) {
                    _logger.debug(IQMetadataResourceBundle.getMessageString(
                                "HierarchyImplGetOMRLevels.fmt.txt",
                                String.valueOf(omrLevels.size()),
                                getHierarchyName()));
                }

                List<OMAQualifiedLevel> qualified = new ArrayList<>(
                        omrLevels.size());
                for (Object omrLevel : omrLevels) {
                    com.ralnoro.metadata.remote.Level jomaLevel = (com.ralnoro.metadata.remote.Level) omrLevel;
                    if (isDebug) {
                        _logger.debug(IQMetadataResourceBundle.getMessageString(
                                "HierarchyImplGetLevels.fmt.txt",
                                jomaLevel.toString(),
                                jomaLevel.getClass().getName()));
                    }
                    // False is passed because the managed list is rebuilt below. A level whose
                    // name is already in the previous list is reused, so repeated calls return the
                    // same OMAQualifiedLevel objects.
                    OMAQualifiedLevel qLevel = getRepresentativeLevel(jomaLevel,
                            false);
                    qualified.add(qLevel);
                }

                // Double-checked locking on the volatile field gives every caller the same
                // AllLevel for this hierarchy, even when levels are read from several threads at
                // once.
                AllLevel result = null;
                if (includeAllLevel) {
                    result = _allLevel;
                    if (result == null) {
                        synchronized (this) {
                            result = _allLevel;
                            if (result == null) {
                                _allLevel = result = new AllLevel(this);
                            }
                        }
                    }
                }

                // When included, the All level always comes first, followed by the OMR levels in
                // OMR order, e.g. [All County, State, County].
                List<Level> levels = new ArrayList<>(qualified.size()
                        + (result == null ? 0 : 1));
                if (result != null) {
                    levels.add(result);
                }
                levels.addAll(qualified);
                // The managed list is replaced on every resolved call. It holds the AllLevel only
                // when includeAllLevel was true, and later name lookups read from it.
                _qualifiedLevels = levels;
                // A copy is returned so callers cannot change the managed list.
                outLevels = new ArrayList<>(_qualifiedLevels);
            } catch (MdException e) {
                _logger.error("", e);
                throw new MetadataException(e);
            } catch (RemoteException e) {
                _logger.error("", e);
                throw new MetadataException(e);
            }
        }
        return outLevels;
    }

    /**
     * Return a usable reference to a 
     * <code>OMANamedSet</code> object that
     * is related to one of the supplied
     * <code>NamedSet</code> (SAS
     * OMR version) object.  An existing named set with the
     * same name is reused; otherwise a new one is created
     * and remembered.
     * @param omrNamedSet an un-doctored reference to a 
     * <code>NamedSet</code> (SAS OMR version)
     * object.
     * @return a usable reference -- relating to the 
     * above representative NamedSet
     * object.
     */
    public OMANamedSet getRepresentativeNamedSet(NamedSet omrNamedSet)
    throws MetadataException {

        OMANamedSet out = null;
        String label = null;
        try {
      	  label = omrNamedSet.getName();
        } catch(RemoteException re) {
            error(re);
        }


        if (_namedSets != null) {
      	  int size = _namedSets.size();
      	  for (int i = 0; i < size; i++) {
                OMANamedSet namedSet = _namedSets.get(i);
                // Named sets match by name ignoring case, so an OMANamedSet keeps its identity
                // across getNamedSets calls.
                if (namedSet.getLabel().equalsIgnoreCase(label)) {
              	  out = namedSet;
              	  break;
                }
      	  }
        }
        if (out == null) {
      	  out = new OMANamedSet(omrNamedSet,
      			  				this,
      			  				getMetadataServer());
      	  // New named sets are remembered, so a later call with the same name returns this object.
      	  _namedSets.add(out);
        }

        return out;
    }

    /**
     * Return a usable reference to an 
     * <code>OMAQualifiedLevel</code> object that
     * is related to the supplied
     * <code>Level</code> (SAS OMR version)
     * object.
     * <p>
     * This method calls
     * <code>getLevelWithName()</code> for the
     * specified level name.  If this level name matches,
     * then this matching
     * <code>OMAQualifiedLevel</code> object is returned.
     * If no such
     * <code>OMAQualifiedLevel</code> exists,
     * the method
     * <code>newQualifiedLevel()</code> is called to create it.
     *
     * @param jomaLevel an un-doctored reference to a 
     * <code>Level (SAS OMR version)</code>
     * object.
     * @param addToManagedLevels if true, add a newly created
     * level to the current list.
     * @return a usable reference to an
     * <code>OMAQualifiedLevel</code> object.
     */
    public OMAQualifiedLevel getRepresentativeLevel(
        com.ralnoro.metadata.remote.Level jomaLevel,
        boolean addToManagedLevels) throws MetadataException {

        OMAQualifiedLevel out = null;
        try {
            out = getLevelWithName(jomaLevel.getName());
            if (out == null) {
                out = newQualifiedLevel(jomaLevel);
                if (addToManagedLevels) {
                    _qualifiedLevels.add(out);
                }
            }
        } catch (RemoteException re) {
            error(re);
        }

        return out;
    }

    /**
     * <p>
     * Return the 
     * <code>OMAQualifiedLevel</code> of this hierarchy whose name
     * matches the label of the given level.
     * </p>
     * <p>
     * If no such level exists, a new one is created; when this
     * hierarchy is unresolved, the new level is added to the
     * managed list of levels.
     *
     * @param level the qualified level.
     * @return the equivalent OMAQualifiedLevel
     */
    public OMAQualifiedLevel getEquivalentLevel(QualifiedLevelImpl level)
            throws MetadataException {

        OMAQualifiedLevel out;
        String name = level.getLabel();

        // if the _qualifiedLevels has not been inited, then init them
        getLevels();
        out = getLevelWithName(name);

        if (out == null) {
            out = new OMAQualifiedLevel(this, name);

            // If unresolved, make sure this new one
            // gets into the main list.
            if (isUnresolved()) {
                if (_qualifiedLevels == null) {
                    _qualifiedLevels = new ArrayList();
                }
                _qualifiedLevels.add(out);
            }
        }

        return out;
    }

    /**
     * Get an OMAQualifiedLevel via its name from the internally
     * managed list of levels.
     *
     * @param namedLevel the name of the level to match.
     * @return an OMAQualifiedLevel, if one of the specified name exists
     * in the internally managed list.
     */
    private OMAQualifiedLevel getLevelWithName(String namedLevel)
            throws MetadataException {

        OMAQualifiedLevel out = null;

        if (_qualifiedLevels != null) {
            int size = _qualifiedLevels.size();
            for (int i = 0; i < size; i++) {
                Object oLevel = _qualifiedLevels.get(i);
                OMAQualifiedLevel qLevel = null;
                // Entries that are not OMAQualifiedLevel are skipped, so only qualified levels can
                // match.
                if (oLevel instanceof OMAQualifiedLevel) {
                    qLevel = (OMAQualifiedLevel) oLevel;
                    // Matching ignores case and the first match wins, so "STATE" is returned for
                    // "State".
                    if (qLevel.getLabel().equalsIgnoreCase(namedLevel)) {
                        out = qLevel;
                        break;
                    }
                }
            }
        }
        return out;
    }

    /**
     * Create and return a new 
     * <code>OMAQualifiedLevel</code> based on the
     * supplied parameters.
     *
     * @return a new
     * <code>OMAQualifiedLevel</code> object.
     */
    private OMAQualifiedLevel newQualifiedLevel(
        com.ralnoro.metadata.remote.Level jomaLevel) throws MetadataException {

        return new OMAQualifiedLevel(this, jomaLevel,
                getMetadataServer());
    }

    /**
     * <p>
     * This method gets the default member from the SAS OMR;
     * the default member is a unique name -- a string with
     * constraints and all levels specified.
     * </p>
     * <p>
     * This method throws 
     * <code>MetadataException</code> when
     * the SAS OMR
     * <code>Hierarchy.getDefaultMember()</code>
     * is unavailable.
     * <p>
     * Example:
     * <pre>
     * [Hot Gifts].[All Categorys].[A Very Long Holiday List].[Books].
     * [My Life As A Teenage Riot]
     * </pre>
     * 
     *
     * @return  String  the default member
     *
     */
    @Override
    public String getDefaultMember() throws MetadataException {
        // A resolved hierarchy is required, since the default member is read from the OMR.
        unresolvedCheck();
        String name;
        try {
            name = _omrHierarchy.getDefaultMember();
        } catch (RemoteException e) {
            _logger.error("", e);
            throw new MetadataException(e);
        }
        return name;
    }

    /**
     * <p>
     * This method gets the All Member from the hierarchy's properties in
     * the metadata.
     * </p>
     * <p>
     * The All Member is a unique name (a string with
     * constraints and all levels specified).
     * </p>
     * <p>
     * This method throws 
     * <code>MetadataException</code> when
     * the SAS OMR
     * <code>Hierarchy.getAllMember()</code>
     * is unavailable.
     * <p>
     * Example:
     * <pre>
     * [Hot Gifts].[All Categorys]
     * </pre>
     * A hierarchy with neither an All member nor an All member caption
     * has no All member; its name alone, such as <code>[Hot Gifts]</code>,
     * is returned.
     *
     * @return  String  the all member name.
     *
     */
    @Override
    public String getAllMember() throws MetadataException {
        unresolvedCheck();
        StringBuilder nameBuffer = new StringBuilder(500);

        try {
            String omrAllMember = _omrHierarchy.getAllMember();
            if (omrAllMember != null) {
                nameBuffer.append(omrAllMember);
            }
        } catch (RemoteException re) {
            error(re);
        }

        // The owning dimension and its hierarchies are looked up on every call, even when the OMR
        // supplies the All member.
        Dimension owningDim = getOwningDimension();
        List<Hierarchy> hierarchies = owningDim.getHierarchies();

        // This is the fallback when the OMR stores no All member. The prefix is "[hierarchy]" only
        // when the dimension has a single hierarchy with the same name, ignoring case; otherwise
        // it is the unique name. The AllMemberCaption property supplies the last part, so
        // dimension and hierarchy "Time" with caption "All Time" give "[Time].[All Time]". With no
        // caption either, the hierarchy has no All member and the name is the prefix alone, under
        // which its top members lie.
        if (nameBuffer.length() == 0) {
            String dim = getDimensionName();
            String hie = getHierarchyName();

            if (dim.equalsIgnoreCase(hie) && hierarchies.size() == 1) {
                nameBuffer.append("[").append(hie).append("]");
            } else {
                nameBuffer.append(getUniqueName());
            }
            String allMemberCaption = null;
            try {
                List<Property> properties = AssociationListUtil.filteredSnapshot(_omrHierarchy.getProperties(),
                        Property.class);
                // The first property named AllMemberCaption, in any case, supplies the caption.
                for (Property property : properties) {
                    if ("AllMemberCaption".equalsIgnoreCase(property.getPropertyName())) {
                        allMemberCaption = property.getDefaultValue();
                        break;
                    }
                }
            } catch (RemoteException re) {
                error(re);
            } catch (MdException e) {
                error(e);
            }
            if (allMemberCaption != null) {
                nameBuffer.append(".[").append(allMemberCaption).append("]");
            }
        }
        return nameBuffer.toString();
    }

    /**
     * This method loads data in order to support proxying for this hierarchy.
     *
     * @throws MetadataException
     */
    private void loadData() throws MetadataException {
        // The All member is computed once and cached, and its unique name is the same string.
        if (!_isDataLoaded) {
            // getAllMember will catch issues with a call to get unique name.
            unresolvedCheck();
            _hierAllMember = getAllMember();
            _uniqueNameOfHierAllMember = _hierAllMember;
            _isDataLoaded = true;
        }
    }

    /**
     * Return the name of the dimension which the hierarchy
     * is contained in.
     * @return Dimension name
     */
    @Override
    public String getDimensionName() throws MetadataException {
        Dimension dim = getOwningDimension();
        return dim.getLabel();
    }

    /*
     * Stores the owning dimension used while this object is unresolved.
     */
    public void setOwningDimension(OMADimension inputOwningDimension) {
        _owningDimensionWhenUnresolved = inputOwningDimension;
    }

    /**
     * <p>
     * Return true if the hierarchy is contained in a Measure
     * Dimension.
     * </p>
     *
     * @return  boolean 
     */
    @Override
    public boolean isInMeasureDimension() throws MetadataException {
        return false;
    }

    /**
     * <p>
     * Return the 
     * <code>Dimension</code> in which this
     * Hierarchy is located.
     * </p>
     *
     * @return The dimension containing the hierarchy.
     */
    @Override
    public Dimension getOwningDimension() throws MetadataException {
        // The stored dimension is used only while unresolved. Once resolved, the owning dimension
        // is read from the OMR on each call.
        OMADimension outDimension = _owningDimensionWhenUnresolved;
        if (!isUnresolved()) {
            try {
                com.ralnoro.metadata.remote.Dimension omrDimension = _omrHierarchy.getOwningDimension();
                outDimension = (OMADimension) getReposObject(omrDimension);
            } catch (MdException e) {
                error(e);
            } catch (RemoteException e) {
                error(e);
            }
        }
        return outDimension;
    }

    /**
     * Get the owning resource container
     * @return owning container resource
     * @throws MetadataException if exception occurs retrieving container.
     */
    @Override
    public OMAResourceImpl getResourceContainer() throws MetadataException {
        // This assumes the owning dimension is an OMAResourceImpl. While unresolved with no
        // dimension set, it returns null.
        return (OMAResourceImpl) getOwningDimension();
    }

    @Override
    public String getRelationshipNameFromKnownConstrainer() {
        return "Hierarchies";
    }

    @SuppressWarnings("unchecked")
    @Override
    public void consumeExternalReferenceRelatedItems(final RelatedObjectListsHolder rilsHolder) throws SAXException {
        super.consumeExternalReferenceRelatedItems(rilsHolder);
        // Each list is replaced by the objects restored under the same relationship names written
        // in addRelationshipsToUnresolvedResources.
        _qualifiedLevels = rilsHolder.consumeObjects("Levels", OMAQualifiedLevel.class);
        _namedSets = rilsHolder.consumeObjects("NamedSets", OMANamedSet.class);
        _calMembers = rilsHolder.consumeObjects("CalculatedMembers", OMACalculatedMember.class);

        // Restored children get their link back to this hierarchy only after all three lists are
        // set.
        setHierarchyLinks(_qualifiedLevels);
        setHierarchyLinks(_namedSets);
        setHierarchyLinks(_calMembers);
    }

    private <T extends ChildOfHierarchy> void setHierarchyLinks(List<T> omaObjects) {
        int size = omaObjects.size();
        for (int i = 0; i < size; i++) {
            T omaObject = omaObjects.get(i);
            omaObject.setOwningHierarchy(this);
        }
    }

    @Override
    protected void addRelationshipsToUnresolvedResources(IdentityHashMap mapping) {
        // These relationship names must match the ones read back in
        // consumeExternalReferenceRelatedItems.
        noteRelationshipsWithOtherUnresolvedResources(mapping, "Levels",
                _qualifiedLevels);
        noteRelationshipsWithOtherUnresolvedResources(mapping, "NamedSets", _namedSets);
        noteRelationshipsWithOtherUnresolvedResources(mapping,
                "CalculatedMembers", _calMembers);
    }
    
    @Override
    public String getCubeName()
            throws MetadataException {
        Dimension dim = getOwningDimension();
        Cube cube = dim.getOwningCube();
        return cube == null ? null : cube.getLabel();
    }

    @Override
    public String getHierarchyUniqueName()
            throws MetadataException {
        return getUniqueName();
    }

    /**
     * <p>
     * Return a string containing the unique name of the hierarchy.
     * This is normally the fully qualified name of the hierarchy:
     * <pre>
     * [Dimension].[Hierarchy]
     * </pre>
     * </p>
     * <p>
     * An example is
     * <pre>
     * [Product].[Default]
     * </pre>
     * </p>
     *
     * @return A string containing the unique name of the hierarchy.
     */
    @Override
    public String getUniqueName() throws MetadataException {
        // A resolved hierarchy is required, and getAllMember and getMember build names from this
        // value.
        unresolvedCheck();
        String uniqueName = null;
        try {
            uniqueName = _omrHierarchy.getUniqueName();
        } catch (RemoteException re) {
            error(re);
        }
        return uniqueName;
    }

    /**
     * <p>
     * Return a string containing the unique name of the hierarchy's
     * All member, as returned by <code>getAllMember()</code>.
     * </p><p>
     * An example is
     * <pre>
     * [Hot Gifts].[All Categorys]
     * </pre>
     * </p>
     *
     * @return A string containing the unique name of the All member.
     */
    @Override
    public String getUniqueNameWithHierarchyAllMember()
            throws MetadataException {
        if (!_isDataLoaded) {
            loadData();
        }

        // The first call needs a resolved hierarchy; later calls return the cached value.
        return _uniqueNameOfHierAllMember;
    }

    @Override
    public synchronized Member getMember(int memberFlag)
            throws MetadataException {
        // Only flags 1 and 2 are accepted. 2 asks for the hierarchy's top member and 1 for its
        // default member; any other value throws MetadataException.
        if ((memberFlag == 1) || (memberFlag == 2)) {
            if ((_defaultMember == null) || (_defaultMemberFlag != memberFlag)) {
                unresolvedCheck();

                // Set the dimension of the hierarchy for lookup purpose
                Dimension dim = getOwningDimension();
                OLAPServerUtilities olapServerUtil = null;
                // OLAP metadata is taken once from the shared OLAPServerUtilities instance, set to
                // this hierarchy's dimension, and kept for later calls.
                if (_metadata == null) {
                    olapServerUtil = OLAPServerUtilities.getInstance();
                    olapServerUtil.setOlapMetadata(dim);
                    _metadata = olapServerUtil.getOlapMetadata();
                }

                // Filter the hierarchies based on cube name and unique hierarchy
                // name
                try {
                    Filter filter = new Filter();
                    String uniqueName = this.getUniqueName();
                    String cubeName = this.getCubeName();
                    filter.setCubeName(cubeName);
                    filter.setUniqueHierarchyName(uniqueName);
                    // The filter on cube name and unique hierarchy name is expected to match this
                    // hierarchy, and the first result is used.
                    HierarchyInterface[] hierarchies = _metadata.getHierarchies(filter);

                    // Filter the member based on hierarchy
                    MemberInterface member = null;

                    // The getTopMember() must return the Member that represents the
                    // overall 'All' for that hierarchy
                    if (memberFlag == 2) {
                        member = hierarchies[0].getTopMember();
                    } else {
                        member = hierarchies[0].getDefaultMember();
                    }
                    // The member is cached, so later calls with the same flag skip the OLAP lookup.
                    // The method is synchronized, so only one thread builds it.
                    _defaultMember = new OlapServerMember(member);
                    _defaultMember.setOwningDimension(getOwningDimension());
                    _defaultMemberFlag = memberFlag;
                } catch (OLAPException e) {
                    error(IQModelImplUtilities.getMessageFormatter("OMAHierarchy.getMemberError.fmt.txt", getHierarchyName()), e);
                }
            }
        } else {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("HierarchyImplInvalidParameter.txt"));
        }
        return _defaultMember;
    }

    @Override
    public int getExpressionType() {
        return 3;
    }

    @Override
    public String getType() {
        return IQModelImplUtilities.getMessage("Type.Hierarchy.txt");
    }

    @Override
    public ExternalResourceType getResourceType() {
        return ExternalResourceType.Hierarchy;
    }

    @Override
    public List<PhysicalResource> getChildResources(
            ExternalResourceType type) throws MetadataException {

        List<PhysicalResource> resources;
        // Level and QualifiedLevel both return the levels without the All level. Any other type
        // yields an empty immutable list.
        if ((type == ExternalResourceType.Level) || (type == ExternalResourceType.QualifiedLevel)) {
            resources = new ArrayList<>(getLevels(false));
        } else if (type == ExternalResourceType.CalculatedMember) {
            resources = new ArrayList<>(getCalculatedMembers());
        } else if (type == ExternalResourceType.NamedSet) {
            resources = new ArrayList<>(getNamedSets());
        } else {
            resources = Collections.emptyList();
        }
        return resources;
    }

    @Override
    public PhysicalResource getParentResource()
    throws MetadataException {
        return getOwningDimension();
    }

    @Override
    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
        if (childResource != null) {
            // Both level kinds share one list without duplicates, and only OMAQualifiedLevel gets
            // a link back to this hierarchy. Null and other types are ignored.
            if ((childResource instanceof OMAQualifiedLevel) || (childResource instanceof OMALevel)) {
                if (_qualifiedLevels == null) {
                    _qualifiedLevels = new ArrayList();
                }
                if (!_qualifiedLevels.contains(childResource)) {
                    _qualifiedLevels.add(childResource);
                }
                if (childResource instanceof OMAQualifiedLevel) {
                    OMAQualifiedLevel qLevel =
                        (OMAQualifiedLevel) childResource;
                    qLevel.setOwningHierarchy(this);
                }
            } else if (childResource instanceof OMACalculatedMember) {
                if (_calMembers == null) {
                    _calMembers = new ArrayList<>();
                }
                if (!_calMembers.contains(childResource)) {
                    _calMembers.add((OMACalculatedMember) childResource);
                }
            } else if (childResource instanceof OMANamedSet) {
                if (_namedSets == null) {
                    _namedSets = new ArrayList<>();
                }
                if (!_namedSets.contains(childResource)) {
                    _namedSets.add((OMANamedSet) childResource);
                }
            }
        }
    }

    @Override
    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
        // Only an OMADimension is accepted as parent; anything else is ignored.
        if ((parentResource != null) && (parentResource instanceof OMADimension)) {
            setOwningDimension((OMADimension) parentResource);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
	public List<CalculatedMember> getCalculatedMembers() throws MetadataException {
        List<CalculatedMember> calMembers;
        // Unresolved hierarchies return a copy of the local list. Resolved ones read the OMR on
        // each call and wrap failures in MetadataException.
        if (isUnresolved()) {
            calMembers = new ArrayList<>(_calMembers);
        } else {
            try {
                calMembers = getReposObjects(_omrHierarchy.getCalculatedMembers(), CalculatedMember.class);
            } catch (MdException e) {
                _logger.error("", e);
                throw new MetadataException(e);
            } catch (RemoteException e) {
                _logger.error("", e);
                throw new MetadataException(e);
            }

        }

        if (_OMALogger.isDebugEnabled()) {
            _logger.debug("Got " + calMembers.size() + " calculated members back from OMR for hierarchy " + getHierarchyName());
        }

        return calMembers;
    }

    /**
     * This method will get the Namedsets under the current hierarchy
     * in a list.
     * @return List
     */
    @SuppressWarnings("unchecked")
    @Override
	public List<com.ralnoro.iquery.metadata.physical.NamedSet> getNamedSets()
			throws MetadataException {
		List<com.ralnoro.iquery.metadata.physical.NamedSet> namedSets;
		if (isUnresolved()) {
			namedSets = new ArrayList<>(_namedSets);
		} else {

                namedSets = new ArrayList<>();
                try {
                    List omrNamedSets = new ArrayList(_omrHierarchy
                            .getNamedSets());
                    Iterator it = omrNamedSets.iterator();

                    while (it.hasNext()) {
                        Object obj = it.next();
                        // Entries that are not NamedSet are skipped. Each kept entry goes through
                        // getRepresentativeNamedSet, so known sets are reused.
                        if (obj instanceof NamedSet) {
                            NamedSet omrNamedSet = (NamedSet) obj;
                            OMANamedSet omaNamedSet = getRepresentativeNamedSet(
                                    omrNamedSet);
                            namedSets.add(omaNamedSet);
                        }
                    }

                    if (_OMALogger.isDebugEnabled()) {
                        _logger.debug("Got " + namedSets.size()
                                + " named set objects back from OMR for hierarchy "
                                + getHierarchyName());
                    }
                } catch (MdException e) {
                    error(e);
                } catch (RemoteException e) {
                    error(e);
                }

        }

        return namedSets;
    }

}
