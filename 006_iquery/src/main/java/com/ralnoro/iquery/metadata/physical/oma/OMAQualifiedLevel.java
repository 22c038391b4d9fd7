/*
 * Wraps one remote level of an OLAP hierarchy as a qualified level and answers its names, members,
 * cardinality and all-member name. A level is either resolved, holding a remote Level object, or
 * unresolved, holding only a name given when it is built or read lazily. Most lookups go through
 * the owning hierarchy: dimension, cube name, container and parent all come from _hierarchy, so it
 * must be set before they are used. Members are read live by walking an OlapServerCube that is
 * built from the owning schema's metadata. Equality and hashing rest on the label, compared
 * ignoring case, together with the owning hierarchy.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.QualifiedLevel;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerCube;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerDimension;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerHierarchy;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerLevel;
import com.ralnoro.iquery.metadata.physical.Connection;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.CubeContainer;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Member;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.metadata.remote.Level;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.storage.olap.MetadataInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Internal implementation for the QualifiedLevel interface.
 * 
 */
public class OMAQualifiedLevel extends OMAResourceImpl implements
		QualifiedLevel, OMAHierarchy.ChildOfHierarchy {

	private static final long serialVersionUID = 1L;
	/**
	 * Owning hierarchy. getOwningDimension, getCubeName, getResourceContainer, getParentResource
	 * and getMembers all dereference it, so a level made with the no-argument constructor needs
	 * setOwningHierarchy or setUnresolvedParentResource before any of them is called.
	 */
	private OMAHierarchy _hierarchy;

	/**
	 * Pointer to the underlying JOMA Level object. Instance variable will be
	 * null if resource initialized as unresolved.
	 */
	private Level _jomaLevel;
	/**
	 * Class-named logger that hides the package-named _logger of the base class within this class.
	 */
	private static final Logger _logger = LogManager
			.getLogger(OMAQualifiedLevel.class);

	/**
	 * Leaves every field unset; the hierarchy and the unresolved name are filled in later.
	 */
	public OMAQualifiedLevel() {
		// No code
	}

	/**
	 * Resolved form. hierarchy must be non-null because its session is read in the super call,
	 * which runs before jomaLevel is checked for null.
	 */
	public OMAQualifiedLevel(OMAHierarchy hierarchy, Level jomaLevel,
			MetadataServerInterface metadataServer) throws MetadataException {
		super(jomaLevel, hierarchy.getSession(), metadataServer);
		if (jomaLevel == null) {
			throw new IQueryServicesIllegalArgumentException(
					IQMetadataResourceBundle
							.getMessageFormatter("QualifiedLevelImplLevelRequired.txt")); //$NON-NLS-1$
		}
		_hierarchy = hierarchy;
		_jomaLevel = jomaLevel;
	}

	/**
	 * Creates a new instance of OMAQualifiedLevel and marks it as unresolved.
	 * 
	 * @param hierarchy
	 *            Owning hierarchy for this object.
	 * @param levelName
	 *            Name for the underlying Level.
	 */
	public OMAQualifiedLevel(OMAHierarchy hierarchy, String levelName)
			throws MetadataException {
		// Unresolved form: the base class keeps levelName as the label, and _jomaLevel stays null.
		super(hierarchy.getSession(), levelName);
		_hierarchy = hierarchy;
		_jomaLevel = null;
		setUnresolved();
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.QualifiedLevel#getOwningHierarchy()
	 */
	@Override
	public Hierarchy getOwningHierarchy() throws MetadataException {
		return _hierarchy;
	}

	/**
	 * Set the owning hierarchy, which is a hierarchy. This occurs when creating
	 * the qualified level object with incomplete or lazy initialization.
	 * 
	 * @param hier
	 */
	@Override
	public void setOwningHierarchy(OMAHierarchy hier) {
		_hierarchy = hier;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.QualifiedLevel#getLevelName()
	 */
	@Override
	public String getLevelName() throws MetadataException {
		// The label is the unresolved name or the remote level's name, so this may be null when
		// the remote call fails.
		return getLabel();
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.QualifiedLevel#getLevelUniqueName()
	 */
	@Override
	public String getLevelUniqueName() throws MetadataException {
		// Builds a bracketed MDX-style name and drops the dimension part when it would only repeat
		// the hierarchy.
		Dimension dimension = getOwningDimension();

		// Dimension properties
		@SuppressWarnings("unchecked")
		List<Hierarchy> numberOf = dimension.getHierarchies();
		// Both parts come from the owning hierarchy, not from the dimension object; the dimension
		// only supplies the hierarchy count.
		String dim = _hierarchy.getDimensionName();
		String hie = _hierarchy.getHierarchyName();

		StringBuffer levelU = new StringBuffer();
		levelU.append("["); //$NON-NLS-1$

		// Dimension "Time" with a single hierarchy "time" and level "Year" gives "[time].[Year]";
		// dimension "Geo" with hierarchy "Region" and level "Country" gives
		// "[Geo].[Region].[Country]".
		if (dim.equalsIgnoreCase(hie) && numberOf.size() == 1) {
			levelU.append(hie);
		} else {
			levelU.append(dim);
			levelU.append("].[");//$NON-NLS-1$
			levelU.append(hie);
		}
		levelU.append("].["); //$NON-NLS-1$
		levelU.append(toString());
		levelU.append("]"); //$NON-NLS-1$
		return levelU.toString();
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.QualifiedLevel#getLevelCaption()
	 */
	@Override
	public String getLevelCaption() throws MetadataException {
		// The caption is the description and can be null.
		return this.getDescription();
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.QualifiedLevel#getMembers()
	 */
	@Override
	public List<Member> getMembers() throws MetadataException {
		List<Member> members = null;

		MetadataInterface metadata = null;
		CubeContainer olapSchema;

		// Path: dimension, then cube, then schema, then the schema's metadata, then a fresh
		// OlapServerCube searched for the level of the same name.
		Dimension dim = this.getOwningDimension();
		if (dim != null) {
			Cube owningCube = dim.getOwningCube();
			if (owningCube != null) {
				olapSchema = owningCube.getOwningOlapSchema();

				// Both the missing-schema and the missing-connection cases report the cube name
				// with the no-credentials message.
				if (olapSchema == null) {
					ArrayMessageFormatter msF = new ArrayMessageFormatter(
							ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
							new Object[] {
									getCubeName(),
									IQMetadataResourceBundle
											.getStringResource("OLAPServerUtilitiesNoCredentials.txt") }); //$NON-NLS-1$
					throw new MetadataException(msF.toString());
				}
				// A schema that is not an OMAOlapSchema yields no connection and so fails here.
				Connection conn = olapSchema instanceof OMAOlapSchema
						? ((OMAOlapSchema) olapSchema).getConnection() : null;
				if (conn == null) {
					ArrayMessageFormatter msF = new ArrayMessageFormatter(
							ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
							new Object[] {
									getCubeName(),
									IQMetadataResourceBundle
											.getStringResource("OLAPServerUtilitiesNoCredentials.txt") }); //$NON-NLS-1$

					throw new MetadataException(msF.toString());
				}

				if (olapSchema instanceof OMAOlapSchema) {
					metadata = ((OMAOlapSchema) olapSchema).getMetadata();
				} else {
					ArrayMessageFormatter msF = new ArrayMessageFormatter(
							ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
							new Object[] {
									getCubeName(),
									IQMetadataResourceBundle
											.getStringResource("OLAPServerUtilitiesNoCredentials.txt") }); //$NON-NLS-1$

					throw new MetadataException(msF.toString());
				}
			}

			// With no owning cube, metadata is never assigned, so the check below throws the
			// unable-to-connect message.
			String cubename = getCubeName();
			if (metadata == null) {
				ArrayMessageFormatter msF = new ArrayMessageFormatter(
						ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
						new Object[] {
								cubename,
								IQMetadataResourceBundle
										.getStringResource("OLAPServerUtilitiesUnableToConnect.txt") }); //$NON-NLS-1$

				throw new MetadataException(msF.toString());
			}

			// A new cube wrapper is built on each call, so members are fetched again every time.
			OlapServerCube cube = new OlapServerCube(metadata, cubename);
			List dimensions = cube.getDimensions();

			boolean found = false;
			// Searching for member
			for (Iterator it = dimensions.iterator(); it.hasNext() && !found;) {
				OlapServerDimension dimension = (OlapServerDimension) it.next();
				// Links each server-side dimension to this level's owning dimension before its
				// hierarchies are read.
				dimension.setOwningDimension(this.getOwningDimension());
				List hierarchies = dimension.getHierarchies();
				for (Iterator ith = hierarchies.iterator(); ith.hasNext()
						&& !found;) {
					OlapServerHierarchy hierarchyO = (OlapServerHierarchy) ith
							.next();
					// only need to find members that are in the hierarchy
					// of the level
					if (hierarchyO.getHierarchyName().equalsIgnoreCase(
							_hierarchy.getHierarchyName())) {
						hierarchyO.setOwnDimension(dimension
								.getOwningDimension());
						List levels = hierarchyO.getLevels();
						for (Iterator itl = levels.iterator(); itl.hasNext()
								&& !found;) {
							OlapServerLevel level = (OlapServerLevel) itl.next();
							String olapName = level.getLevelName();
							String thisName = this.toString();
							// Set owning dimension
							level.setOwningDimension(this.getOwningDimension());
							level.setOwningHierarchy(hierarchyO
									.getOwningHierarchy());

							// If the names match and we have level
							// information, we found the level implementation
							// for the current level
							if (olapName.equalsIgnoreCase(thisName)) {
								members = level.getMembers();
								found = true;
							}
						}
					}
				}
			}
		} else {
			// With no owning dimension nothing is thrown; the error is logged and an empty list is
			// returned below.
			if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR)) {
				_logger.error(IQMetadataResourceBundle
						.getStringResource("OLAPServerUtilitiesNoDimension.txt")); //$NON-NLS-1$
			}
		}
		if (members == null) {
			if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR)) {
				_logger.error(IQMetadataResourceBundle
								.getStringResource("HierarchyImplErrorInMember.txt")); //$NON-NLS-1$
			}
			// Callers always get a list, never null; an unmatched level or a member lookup that
			// returns null gives an empty list.
			members = new ArrayList<>();
		}

		return members;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.QualifiedLevel#getLevelNumber()
	 */
	@Override
	public int getLevelNumber() throws MetadataException {
		// Reads the remote level's cardinality; if error(e) returns without throwing, the result
		// is 0.
		unresolvedCheck();
		int levelNumber = 0;
		try {
			levelNumber = _jomaLevel.getCardinality();
		} catch (RemoteException e) {
			error(e);
		}
		return levelNumber;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.QualifiedLevel#getSasFormat()
	 */
	@Override
	public String getSasFormat() throws MetadataException {
		// No format is kept for this kind of level; always null.
		return null;
	}

	@Override
	protected String getDefinitionElementName() {
		return "ReposLevel"; //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.physical.OMAResource#replaceResource(com.ralnoro.iquery.metadata.business.BusinessModelResource, com.ralnoro.iquery.metadata.business.BusinessModelResource, com.ralnoro.iquery.metadata.business.BusinessModel)
	 */
	@Override
	public void replaceResource(BusinessModelResource oldResource,
			BusinessModelResource newResource, BusinessModel model)
			throws MetadataException {
		// Passes recursive as true; the four-argument override has an empty body.
		replaceResource(oldResource, newResource, model, true);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.physical.OMAResource#replaceResource(com.ralnoro.iquery.metadata.business.BusinessModelResource, com.ralnoro.iquery.metadata.business.BusinessModelResource, com.ralnoro.iquery.metadata.business.BusinessModel, boolean)
	 */
	@Override
	public void replaceResource(BusinessModelResource oldResource,
			BusinessModelResource newResource, BusinessModel model,
			boolean recursive) throws MetadataException {
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.QualifiedLevel#getDimensionName()
	 */
	@Override
	public String getDimensionName() throws MetadataException {
		// Label of the dimension reached through the owning hierarchy.
		return getOwningDimension().getLabel();
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.QualifiedLevel#isInMeasureDimension()
	 */
	@Override
	public boolean isInMeasureDimension() throws MetadataException {
		int dimType = getOwningDimension().getDimensionType();
		// dimension type 1 marks the measure dimension
		return (dimType == 1);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.QualifiedLevel#getOwningDimension()
	 */
	@Override
	public Dimension getOwningDimension() throws MetadataException {
		// Delegates to the hierarchy, so a level with no hierarchy cannot answer this.
		return _hierarchy.getOwningDimension();
	}

	// ///////////////////////////////////////////////////////////////////////////
	// OLAP information methods
	// ///////////////////////////////////////////////////////////////////////////

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.physical.OLAPElement#getCubeName()
	 */
	@Override
	public String getCubeName() throws MetadataException {
		return _hierarchy.getCubeName();
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.physical.OLAPElement#getUniqueName()
	 */
	@Override
	public String getUniqueName() throws MetadataException {
		// Reads the name directly from the remote level; a RemoteException is passed to error(e),
		// and if that returns the result is null.
		unresolvedCheck();
		String uniqueName = null;
		try {
			uniqueName = _jomaLevel.getUniqueName();
		} catch (RemoteException e) {
			error(e);
		}
		return uniqueName;
	}

	@Override
	public String getUniqueNameWithHierarchyAllMember()
			throws MetadataException {
		// loadData fills uniqueNameOfHierAllMember from the first hierarchy linked to the remote
		// level.
		if (!isDataLoaded) {
			loadData();
		}
		// Null when the hierarchy has no all member and no AllMemberCaption property.
		return uniqueNameOfHierAllMember;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelItem#getIdentityString()
	 */
	@Override
	public String getIdentityString() {
		// Fills the third argument of the format with a hyphen.
		String msg = IQMetadataResourceBundle.getMessageString(
				"IdentityStringThreeArgs.fmt.txt", "QualifiedLevel", //$NON-NLS-1$
				getLabel(), "-"); //$NON-NLS-1$
		return msg;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.Expression#getExpressionType()
	 */
	@Override
	public int getExpressionType() {
		return 3;
	}

	/**
	 * Determines if two QualifiedLevel objects are equivalent. Equivalence
	 * means referencing the same Level object in the metadata.
	 */
	@Override
	public boolean equals(Object obj) {
		// Two levels are equal when IQModelImplUtilities.same accepts their hierarchies and their
		// labels match ignoring case; the remote Level object is not compared.
		boolean rc = false;
		OMAQualifiedLevel that = null;
		if (obj instanceof OMAQualifiedLevel) {
			that = (OMAQualifiedLevel) obj;
			if (IQModelImplUtilities.same(that._hierarchy, _hierarchy)
					&& IQModelImplUtilities.sameIgnoreCase(that.getLabel(),
							this.getLabel())) {
				rc = true;
			}
		}

		return rc;
	}

	/**
	 * hashCode method for this class. The hash code is calculated based off the
	 * label (name) and hierarchy.
	 * 
	 * @return Calculated hash code.
	 */
	@Override
	public int hashCode() {
		// Example: 19 plus the label hash, then times 7 plus the hierarchy hash; a null hierarchy
		// leaves only 19 plus the label hash.
		int hashCode = 19;
		// label
		hashCode += IQModelImplUtilities.hashIgnoreCase(getLabel());

		// owning hierarchy
		if (_hierarchy != null) {
			hashCode = hashCode * 7 + _hierarchy.hashCode();
		}
		return hashCode;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelRepositoryResource
	 * #getResourceContainer()
	 */
	@Override
	public OMAResourceImpl getResourceContainer() throws MetadataException {
		// The search path that getUsedBySearchString builds continues from this level to its
		// hierarchy, adding a '/' and the hierarchy's own path.
		return _hierarchy;
	}

	@Override
	public String getRelationshipNameFromKnownConstrainer() {
		// Name of the association that links a hierarchy to its levels.
		return "Levels"; //$NON-NLS-1$
	}


	/**
	 * Set by loadData from the remote hierarchy's all member, or rebuilt from its caption.
	 */
	private String hierAllMember = null;
	/**
	 * Value returned by getUniqueNameWithHierarchyAllMember.
	 */
	private String uniqueNameOfHierAllMember = null;

	/**
	 * Guard checked by the getter and by loadData before any remote reads.
	 */
	private boolean isDataLoaded = false;

	private void loadData() throws MetadataException {
		if (isDataLoaded) {
			return;
		}
		unresolvedCheck();
		try {

			List<com.ralnoro.metadata.remote.Hierarchy> listHiers = AssociationListUtil
					.filteredSnapshot(_jomaLevel.getHierarchies(), com.ralnoro.metadata.remote.Hierarchy.class); //$NON-NLS-1$

			// Only the first associated hierarchy is used.
			com.ralnoro.metadata.remote.Hierarchy omrHier = listHiers.get(0);
			// When getAllMember returns null, the empty-string test below is false, so the result
			// stays null.
			hierAllMember = omrHier.getAllMember();
			// No all-member name is reported, so one is built from the hierarchy name and its
			// caption; hierarchy "Time" with caption "All Time" gives "[Time].[All Time]".
			if ("".equalsIgnoreCase(hierAllMember)) {
				StringBuffer nameBuffer = new StringBuffer();
				nameBuffer.append("[");//$NON-NLS-1$
				nameBuffer.append(omrHier.getName());
				nameBuffer.append("].[");//$NON-NLS-1$
				String aM = null;
				try {
					List<Property> properties = AssociationListUtil
							.filteredSnapshot(omrHier.getProperties(), Property.class); //$NON-NLS-1$
					// The first property named AllMemberCaption, ignoring case, supplies the
					// caption. If none is found, aM stays null and the hierarchy has no all member.
					for (Property property : properties) {
						if (property.getPropertyName()
								.equalsIgnoreCase("AllMemberCaption")) { //$NON-NLS-1$
							aM = property.getDefaultValue();
							break;
						}
					}
				} catch (RemoteException ee) {
					error(ee);
				} catch (MdException e) {
					error(e);
				}
				// When no caption was found, aM is null and the text built here is discarded on
				// the next line.
				nameBuffer.append(aM);
				nameBuffer.append("]");//$NON-NLS-1$
				// Any name is built only when a caption was found.
				this.hierAllMember = aM == null ? null : nameBuffer.toString();
			}
			// The built or reported name is used unchanged as the unique name.
			uniqueNameOfHierAllMember = this.hierAllMember;

		} catch (MdException e) {
			error(e);
		} catch (RemoteException e) {
			error(e);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelItem#getType()
	 */
	@Override
	public String getType() {
		return IQMetadataResourceBundle.getMessageString("Type.Level.txt"); //$NON-NLS-1$
	}

	@Override
	public ExternalResourceType getResourceType() {
		return ExternalResourceType.QualifiedLevel;
	}

	@Override
	public List getChildResources(ExternalResourceType type)
			throws MetadataException {
		// Levels list no child resources of any type; the result is null rather than empty.
		return null;
	}

	@Override
	public PhysicalResource getParentResource() throws MetadataException {
		// The parent in the physical tree is the owning hierarchy.
		return getOwningHierarchy();
	}

	@Override
	public void addUnresolvedChildResource(PhysicalResource childResource)
			throws MetadataException {
	}

	@Override
	public void setUnresolvedParentResource(PhysicalResource parentResource)
			throws MetadataException {
		// Only an OMAHierarchy is taken as parent; null and other resource types are ignored.
		if (parentResource != null && parentResource instanceof OMAHierarchy) {
			setOwningHierarchy((OMAHierarchy) parentResource);
		}
	}

}
