/*
 * Adapts a remote repository level to the Level interface, answering names, numbers and the owning
 * dimension from the wrapped remote object. getMembers goes from the owning dimension to its cube
 * and OLAP schema to get the OLAP server metadata interface. It builds an OlapServerCube by cube
 * label, finds the server level whose unique name matches this one, and returns that level's
 * members. The hierarchy all-member name is built on demand in loadData and kept in fields. While
 * the level is unresolved, its owning dimension comes from a value stored through
 * setOwningDimension or setUnresolvedParentResource.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerCube;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerDimension;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerHierarchy;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerLevel;
import com.ralnoro.iquery.metadata.physical.Connection;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.CubeContainer;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Member;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.metadata.remote.Hierarchy;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.olap.MetadataInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@code OMALevel} implements the {@code Level} object that
 * uses OMA classes to access the metadata server.
 */
public class OMALevel extends OMAResourceImpl implements Level {
	/**
	 * serialVersionUID.
	 * 
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Starts with no remote level, no stored owning dimension and no all-member name; with
	 * isDataLoaded false, the first getUniqueNameWithHierarchyAllMember call runs loadData.
	 */
	public OMALevel() {
		omrLevel = null;
		owningDimensionWhenUnresolved = null;
		hierAllMember = null;
		uniqueNameOfHierAllMember = null;
		isDataLoaded = false;
	}
	/**
	 * Constructor.
	 * 
	 * @param omrLevel
	 *            Repository level object
	 * @param session
	 *            {@code SessionContextInterface}
	 * @param mdservice
	 *            {@code MetadataServerInterface}
	 * @exception com.ralnoro.iquery.metadata.MetadataException
	 *                On errors.
	 */
	public OMALevel(com.ralnoro.metadata.remote.Level omrLevel, SessionContextInterface session, MetadataServerInterface mdservice) throws MetadataException {
		// The base class gets the same remote object, and this class keeps a typed reference for
		// level-only calls such as getCardinality and getHierarchies.
		super(omrLevel, session, mdservice);
		this.omrLevel = omrLevel;
	}
 	
	@Override
	protected String getDefinitionElementName() {
		// Any caller of this method gets an UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getLevelName() throws MetadataException {
		// The level name is the resource label, and the caption below is the resource description.
		return this.getLabel();
	}

	@Override
	public String getLevelCaption() throws MetadataException {
		return this.getDescription();
	}

	@Override
	public List<Member> getMembers() throws MetadataException {
		unresolvedCheck();

		List<Member> members = null;
		
		// With no owning dimension, the method logs an error and returns an empty list rather than
		// throwing.
		Dimension dim = getOwningDimension();
		
		MetadataInterface metadata = null;  // The metadata interface to the olap server
		if( dim != null ) {
			Cube owningCube = dim.getOwningCube();
			if (owningCube != null) {
				CubeContainer olapSchema = owningCube.getOwningOlapSchema();
				if (olapSchema == null) {
					ArrayMessageFormatter msF = new ArrayMessageFormatter( 
						ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
						new Object [] {getCubeName(),IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoCredentials.txt")});
					throw new MetadataException(msF.toString());
				} else {
					// A schema that is not an OMAOlapSchema gives a null connection here, so it
					// fails with the no-credentials message before the metadata is read.
					Connection conn = (olapSchema instanceof OMAOlapSchema) ? ((OMAOlapSchema)olapSchema).getConnection() : null;
					if (conn == null) {
						ArrayMessageFormatter msF = new ArrayMessageFormatter( 
							ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
							new Object [] {getCubeName(),IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoCredentials.txt")});
						throw new MetadataException(msF.toString());
					}
					if (olapSchema instanceof OMAOlapSchema) {
						metadata = ((OMAOlapSchema)olapSchema).getMetadata();
					} else {
						ArrayMessageFormatter msF = new ArrayMessageFormatter( 
							ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
							new Object [] {getCubeName(),IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoCredentials.txt")});
						throw new MetadataException(msF.toString());
					}
				}
			}

			// Also reached when the dimension has no owning cube: metadata is still null, so the
			// call fails with the no-connection message.
			if (metadata == null) {
				ArrayMessageFormatter msF = new ArrayMessageFormatter( 
					ArrayMessageFormatter.LISTSTYLE_ONEPERLINE,
					new Object [] {getCubeName(),IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoConnection.txt")});
				throw new MetadataException(msF.toString());
			}
			
			// The server cube is looked up by the label that getCubeName returns.
			OlapServerCube cube = new OlapServerCube(metadata, getCubeName() );
			
			// Debug output is gated on the package logger's level, though the messages are written
			// through the class logger.
			if (_OMALogger.isDebugEnabled()) {
				_logger.debug(IQMetadataResourceBundle.getMessageString("LevelImplGetMembers.fmt.txt",getCubeName()));
				_logger.debug(IQMetadataResourceBundle.getMessageString("LevelImplGetCube.fmt.txt",cube.getCubeName()));
				_logger.debug(IQMetadataResourceBundle.getMessageString("LevelImplGetCubeLabel.fmt.txt",cube.getLabel()));
			}

			// Find the level of the OLAP server cube that matches this level
			List dimensions = cube.getDimensions();
			boolean found = false;
            // All three loops stop at the first match through the found flag. The comparison
            // ignores case, so a level named [Time].[Year] matches a server level named
            // [TIME].[YEAR].
            for (Iterator it = dimensions.iterator(); it.hasNext() && found == false;) {
            	OlapServerDimension dimension = (OlapServerDimension)it.next();
				List hierarchies = dimension.getHierarchies();
				for (Iterator ith = hierarchies.iterator(); ith.hasNext() && found == false;) {
					OlapServerHierarchy hierarchy = (OlapServerHierarchy)ith.next();
					List levels = hierarchy.getLevels();
					for (Iterator itl = levels.iterator(); itl.hasNext() && found == false;) {
						OlapServerLevel level = (OlapServerLevel)itl.next();
						if( this.getUniqueName().equalsIgnoreCase(level.getLevelUniqueName()) ) {
							// The matched server level is given this level's owning dimension and
							// the hierarchy's owning hierarchy before its members are read.
							level.setOwningDimension(getOwningDimension());
							level.setOwningHierarchy(hierarchy.getOwningHierarchy());
							members = level.getMembers();
							found = true;
						}
					}
				}
            }
		} else {
			if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR)) {
				_logger.error(IQMetadataResourceBundle.getStringResource("OLAPServerUtilitiesNoDimension.txt"));
			}
		}
		
		// A missing dimension, no matching server level, or null members from the server level all
		// end here. The caller gets a new empty list, never null.
		if( members == null ) {
			if (_logger.isEnabled(org.apache.logging.log4j.Level.ERROR)) {
				_logger.error(IQMetadataResourceBundle.getStringResource("HierarchyImplErrorInMember.txt"));
			}			
			members = new ArrayList<Member>();
		} 

		return members;
	}

	@Override
	public int getLevelNumber() throws MetadataException {
		unresolvedCheck();

		int levelNumber = 0;
		try {
			// The level number is the remote level's cardinality. If error returns instead of
			// throwing, the result stays 0.
			levelNumber = omrLevel.getCardinality();
		}
		catch (RemoteException e) {
			error(e);
		}
		return levelNumber;		
	}

	@Override
	public int getExpressionType() {
		return ExpressionUtil.getExprType(1);
	}

	@Override
	public String getDimensionName() throws MetadataException {
		Dimension dim = getOwningDimension();
		// Needs an owning dimension. A null from getOwningDimension makes this call throw a
		// NullPointerException.
		return dim.getLabel();
	}

	@Override
	public boolean isInMeasureDimension() throws MetadataException {
		int dimType = getOwningDimension().getDimensionType();
		return dimType == 1; // measure dimension
	}

	@Override
	public Dimension getOwningDimension() throws MetadataException {
		// Unresolved levels return the stored dimension, which may be null. Resolved levels ask
		// the remote level and map the answer through getReposObject. If error returns after a
		// failure, the stored value is returned instead.
		OMADimension outDimension = owningDimensionWhenUnresolved;
		if (isUnresolved() == false){
            try {
	        	com.ralnoro.metadata.remote.Dimension omrDimension = omrLevel.getOwningDimension();

	            outDimension = (OMADimension)getReposObject(omrDimension);
		 	   } catch (MdException e) {
		 		 error(e);
		 	   } catch (RemoteException e) {
		 		 error(e);
		 	   }
		}
	    return outDimension;
	}	

	@Override
	public String getCubeName() throws MetadataException {
		Dimension dim = getOwningDimension();
		Cube cube = dim.getOwningCube();
		// Returns null when the dimension has no owning cube, but like getDimensionName it needs
		// the dimension itself to be non-null.
		return cube == null ? null : cube.getLabel();
	}

	@Override
	public String getUniqueName() throws MetadataException {
		unresolvedCheck();

		String uniqueName = null;
		try {
			uniqueName = omrLevel.getUniqueName();
		}
		catch (RemoteException e) {
			error(e);
		}
		return uniqueName;	
	}

	@Override
	public String getLevelUniqueName() throws MetadataException {
		return getUniqueName();
	}
	
	@Override
	public String getUniqueNameWithHierarchyAllMember() throws MetadataException {
		// loadData runs whenever the flag is false and sets uniqueNameOfHierAllMember from the
		// level's first hierarchy.
		if (isDataLoaded == false){
			loadData();
		}
		return uniqueNameOfHierAllMember;
	}

	@Override
	public String getSasFormat() throws MetadataException {
		// Levels from this source carry no SAS format.
		return null;
	}

	private OMADimension owningDimensionWhenUnresolved;
	
	/**
	 * The stored dimension is read by getOwningDimension only while the level is unresolved.
	 */
	public void setOwningDimension(OMADimension inputOwningDimension){
		owningDimensionWhenUnresolved = inputOwningDimension;
	}

    private void loadData() throws MetadataException {
    	if (isDataLoaded == false){
	        unresolvedCheck();
	        try {
	    	    List<Hierarchy> hierarchies = AssociationListUtil.filteredSnapshot(omrLevel.getHierarchies(), Hierarchy.class);
	            // Only the first hierarchy linked to the level is used. A level with no
	            // hierarchies makes get(0) throw IndexOutOfBoundsException.
	            Hierarchy omrHier = hierarchies.get(0);
	            hierAllMember = omrHier.getAllMember();
	            // No all member on the hierarchy: build it from the hierarchy name and its AllMemberCaption property
	            if (hierAllMember == null || hierAllMember.equalsIgnoreCase("")){ 
	            	// The buffer holds the opening part of the name, and the closing part is added
	            	// once the caption is known.
	            	StringBuffer nameBuffer = new StringBuffer();
	            	nameBuffer.append("[");
	            	nameBuffer.append(omrHier.getName());
	            	nameBuffer.append("].[");
	            	
	            	String allMemberCaption = null;
	                
	            	try {
	           	    	List<Property> properties = AssociationListUtil.filteredSnapshot(omrHier.getProperties(), Property.class);
	                	for(Property property: properties){
	                		// The first property whose name equals AllMemberCaption, ignoring
	                		// case, supplies the caption through its default value. Later matches
	                		// are ignored.
	                		if (property.getPropertyName().equalsIgnoreCase("AllMemberCaption")){
	                			allMemberCaption = property.getDefaultValue();
	                			break;
	                		}
	                	}
	                }
	            	catch (RemoteException ee) {
	                   // Failures reading properties are handled inside the fallback. If error
	                   // returns, the caption stays null and the all-member name becomes null.
	                   error(ee);
	                }
	                catch (MdException e) {
	                	error(e);
	                }

	            	// The fallback name has the form [hierarchy].[caption]. For example, hierarchy
	            	// Time with caption All Time gives [Time].[All Time]. With no caption either, the
	            	// hierarchy has no all member and the name is null.
	            	nameBuffer.append(allMemberCaption);
	            	nameBuffer.append("]");
	            	// When the caption is null the buffer reads "[Time].[null]", so the null
	            	// check, not the buffer, decides the result.
	            	hierAllMember = allMemberCaption == null ? null : nameBuffer.toString();
	            }
	            // hierAllMember holds the working value, and this field is the one returned by
	            // getUniqueNameWithHierarchyAllMember.
	            uniqueNameOfHierAllMember = hierAllMember; 
	        }
	        catch (com.ralnoro.metadata.remote.MdException e) {
	     	   error(e);
	        }
	        catch (RemoteException e) {
		   	 		error(e);
		   	 }
    	}
    }
    
 	@Override
	public String getType() {
		// The type text is a localized message looked up by key, not a fixed string.
		return IQModelImplUtilities.getMessage("Type.Level.txt"); 
	}
	
    @Override
	public ExternalResourceType getResourceType() {
		return ExternalResourceType.Level; 
	}
 
    @Override
	public List getChildResources( ExternalResourceType type) throws MetadataException {
    	// Returns null, not an empty list, for every resource type.
    	return null;
    }
	///////////
	// Private
	///////////	
    private com.ralnoro.metadata.remote.Level omrLevel;
    private String hierAllMember;
    private String uniqueNameOfHierAllMember;
    private boolean isDataLoaded;

    @Override
    public PhysicalResource getParentResource() throws MetadataException {
    	// The parent is whatever container the base class holds, not the owning dimension from the
    	// repository.
    	return getResourceContainer();
    }

	@Override
	public void addUnresolvedChildResource(PhysicalResource childResource)
			throws MetadataException {
		// do nothing
	}

	@Override
	public void setUnresolvedParentResource(
			PhysicalResource parentResource)
			throws MetadataException {
		// Only an OMADimension parent is recorded as the owning dimension. Other parent types are
		// ignored, and the instanceof test already rules out null.
		if (parentResource != null && parentResource instanceof OMADimension) {
			setOwningDimension((OMADimension)parentResource);
		}
	}
    
    /**
     * The class logger gets all messages, while the package-named logger below only controls
     * whether debug messages in getMembers are built.
     */
    private static final Logger _logger = LogManager.getLogger(OMALevel.class);
	private static final Logger _OMALogger = LogManager.getLogger("com.ralnoro.iquery.metadata.physical.oma");
}
