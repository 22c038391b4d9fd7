/*
 * Wraps a remote repository level as a physical Level. getMembers follows the owning dimension to
 * its cube, OLAP schema and connection, opens an OlapServerCube with the first credentials, and
 * searches the server's dimensions, hierarchies and levels for one whose unique name matches this
 * level, returning its members. loadData derives the all-member name from the level's first
 * repository hierarchy. While unresolved, the owning dimension is whatever setOwningDimension
 * stored.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerCube;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerDimension;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerHierarchy;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerLevel;
import com.ralnoro.iquery.metadata.physical.Connection;
import com.ralnoro.iquery.metadata.physical.Credentials;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.Hierarchy;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectList;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class    OMALevel extends OMAResourceImpl 
    implements Level {
    
    private com.ralnoro.metadata.remote.Level omrLevel = null;
    /**
     * Used as the owning dimension only while this object is unresolved.
     */
    private OMADimension owningDimensionWhenUnresolved = null;
    /**
     * Both fields are set together by loadData to the same all-member name.
     */
    private String hierAllMember = null;
    private String uniqueNameOfHierAllMember = null;
    private boolean isDataLoaded = false;
    
    public static final String ELEMENT_WRITE = "ReposLevel";
	   
    public OMALevel() {
        super();
    }
    
    public OMALevel(com.ralnoro.metadata.remote.Level omrLevel, SessionContextInterface pSci) 
	throws MetadataException {
        super(omrLevel, pSci);
        this.omrLevel = omrLevel;
    }
    	
	/**
	 * Element name used when this object is written out.
	 */
	protected String getWriteElementName() {
		return ELEMENT_WRITE;
	}
    	
    /**
     * The level name is this object's label and the caption below is its description.
     */
    public String getLevelName() 
        throws MetadataException {
        return getLabel();
    }
    
    public String getLevelCaption() 
        throws MetadataException {
        return getDescription();
    }
    
    /**
     * Connection details are gathered afresh on every call with no caching; userID and password
     * stay empty strings when no credentials exist. When the owning dimension is null or no server
     * level matches, an error is logged and an empty list returned.
     */
    public List getMembers() throws MetadataException {
		unresolvedCheck();
		// store logon information
		String hostname=null;
		String port=null;
		String userID="";
		String password="";

		List membersList =null;
        
		Dimension dim = getOwningDimension();
		// get parent cube
		if (dim != null) {
			Cube cube = dim.getOwningCube();
			// get OlapSchema info from Cube
			if (cube != null) {
				OlapSchema omaOS = cube.getOwningOlapSchema();
				if (omaOS != null) {
					Connection connection =
					  ((OMAOlapSchema) omaOS).getConnection();
					if (connection != null) {
						hostname = connection.getHostname();
						port = connection.getPort();
						// for now hope that there is only one
						// credentials object that matters for
						// logon
						List credsList = connection.getCredentialsList();
	
						if (credsList != null && credsList.size() != 0) {
							Credentials creds =
							  (Credentials) credsList.get(0);
							if (creds != null) {
								userID = creds.getUserid();
								password = creds.getPassword();
							}
						}
	
					}
				}
			}
			// Built even when hostname or port stayed null because the chain from dimension to
			// connection broke.
			OlapServerCube serv =
			  new OlapServerCube(
			    hostname,
			    port,
			    userID,
		      	password,
		      	getCubeName());		
			
			
			// The password is masked in the debug output.
			if(debug)
			{
			    Logger.debug(IQMetadataResourceBundle.getMessageString("LevelImplGetMembers.fmt.txt",
				   									new Object[] {hostname,port,userID,"********",getCubeName()}), this);
			    Logger.debug(IQMetadataResourceBundle.getMessageString("LevelImplGetCube.fmt.txt",
				   									new Object[] {serv.getCubeName()}),this);
			    Logger.debug(IQMetadataResourceBundle.getMessageString("LevelImplGetCubeLabel.fmt.txt",
				   									new Object[] {serv.getLabel()}),this);
				
			}
			// Now retrieve level and, through level, members
			List dimList = serv.getDimensions();
			// iterate through dims
			boolean levelfound = false;
			Iterator dimIter = dimList.iterator();
			OlapServerDimension odim = null;
			// All three loops stop once levelfound is set, so the first server level whose unique
			// name matches this level's, ignoring case, supplies the members. getUniqueName is
			// read from the repository again for each server level compared.
			while (dimIter.hasNext() & !levelfound) 
			{
				odim = (OlapServerDimension) dimIter.next();
				List ohierarchies = odim.getHierarchies();
				// iterate through Hierarchies
				Iterator hierIter = ohierarchies.iterator();
				OlapServerHierarchy oHier = null;
				while (hierIter.hasNext() & !levelfound) {
					oHier = (OlapServerHierarchy) hierIter.next();
					List oLevels = oHier.getLevels();
					Iterator oLevelIter = oLevels.iterator();
					OlapServerLevel oLevel = null;
					while (oLevelIter.hasNext() & !levelfound) {
						oLevel = (OlapServerLevel) oLevelIter.next();
						if(this.getUniqueName().equalsIgnoreCase(oLevel.getLevelUniqueName())) {
							levelfound = true;
							membersList = oLevel.getMembers();
						}
					}
				}
			}
		}
		// Logged with the same message resource OMAHierarchy uses when member lookup fails.
		if(membersList==null){
    		Logger.error(IQMetadataResourceBundle.getStringResource("HierarchyImplErrorInMember.txt"),
						this);
			membersList = new ArrayList();
		}
			
        return membersList;
    }
    
    /**
     * Returns the repository's cardinality value as the level number; stays 0 when the remote call
     * fails and error returns.
     */
    public int getLevelNumber() throws MetadataException {
    	unresolvedCheck();
        int cardinality = 0;
        
        try {
          cardinality = omrLevel.getCardinality();
        }
        catch (java.rmi.RemoteException e) {
            error(e);
        }
        return cardinality;
    }
    
	public int getExpressionType() {
		// The expression type comes from ExpressionUtil for code 1.
		return ExpressionUtil.getExprType(1);
	} 
	
	public String getDimensionName() 
        throws MetadataException {
        return getOwningDimension().getLabel();
    }
    
	public boolean isInMeasureDimension() 
        throws MetadataException {
		// dimension type 1 is the measure dimension
		return getOwningDimension().getDimensionType() == 1;
	}
	
    /**
     * While resolved, the owning dimension is fetched from the repository on each call and the
     * stored value is ignored; while unresolved the stored value, possibly null, is returned.
     */
    public Dimension getOwningDimension() throws MetadataException {    	
		OMADimension owningDimension = owningDimensionWhenUnresolved;
		if (!isUnresolved()) {
			try {
				owningDimension = 
					(OMADimension) this.getReposObject(omrLevel.getOwningDimension());
			}
			catch (com.ralnoro.metadata.remote.MdException e) {
				error(e);
			}
			catch (java.rmi.RemoteException e) {
				error(e);
			}
		}
		return owningDimension;
    }
    
    public OMAResourceImpl getContainer() throws MetadataException {
        return (OMAResourceImpl) getOwningDimension();
    }
    
    public String getCubeName() 
        throws MetadataException {
        Cube cube = getOwningDimension().getOwningCube();
        // Null when the owning dimension has no cube.
        return cube == null ? null : cube.getLabel();
    }
    
    public String getUniqueName() 
        throws MetadataException {
        unresolvedCheck();
    	String uniqueName = null;
        try {
            uniqueName = omrLevel.getUniqueName();
        }
        catch (java.rmi.RemoteException e) {
            error(e);
        }
        return uniqueName;
    }

    public String getLevelUniqueName() 
        throws MetadataException {
        return getUniqueName();
    }
    
    /**
     * May be null when the first hierarchy has neither an AllMember value nor an AllMemberCaption
     * property.
     */
    public String getUniqueNameWithHierarchyAllMember() 
        throws MetadataException {
		if (!isDataLoaded)
		loadData();
        return uniqueNameOfHierAllMember;
    }

    /**
     * Levels of this class never carry a format.
     */
    public String getSasFormat() 
        throws MetadataException {
        return null;
    }
    
    public void setOwningDimension(OMADimension owningDimension) {
    	this.owningDimensionWhenUnresolved = owningDimension;
    }

    /**
     * Only the first hierarchy listed for this level is used. If its AllMember is empty, the name
     * becomes [name].[caption] from the hierarchy's name and its AllMemberCaption default value,
     * for example name Time with caption All Time gives [Time].[All Time]. Unlike OMAHierarchy,
     * the prefix is always the plain name and a missing caption gives null rather than the prefix
     * alone.
     */
    private void loadData() throws MetadataException {
        if (!isDataLoaded) {
            unresolvedCheck();

            try {
                List hiers = new ArrayList(omrLevel.getHierarchies());
                // only look at the first hierarchy
                Hierarchy curr = (Hierarchy) hiers.get(0);
                hierAllMember = curr.getAllMember();
				if (hierAllMember == null || hierAllMember.equalsIgnoreCase("")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("[");
                    sb.append(curr.getName());
                    sb.append("].[");
                    String allMemberCaption = null;

                    try {
                        AssociationList propList = curr.getProperties();
                        MdObjectList internalList = propList.getInternalListObject();
                        boolean keepChecking = true;
                        int i = 0;
                        int numProps = propList.size();

                        com.ralnoro.metadata.remote.Property prop = null;

                        // Stops at the first property named AllMemberCaption. If none exists, the
                        // caption stays null and the hierarchy has no all member.
                        while (i < numProps & keepChecking) {
                            prop = (Property) internalList.elementAt(i);
                            if (prop.getPropertyName().equalsIgnoreCase("AllMemberCaption")) {
                                keepChecking = false;
                                
                                // get the default value
                                allMemberCaption = prop.getDefaultValue();
                            }

                            i++;
                          }
                    }
                    catch (java.rmi.RemoteException e) {
                        error(e);
                    }
                    catch (MdException e) {
                    	error(e);
                    }
                    // Appended even when the caption is null, but the built string is then
                    // discarded by the assignment below.
                    sb.append(allMemberCaption);
                    sb.append("]");
                    hierAllMember = allMemberCaption == null ? null : sb.toString();
				}
                
				// Also runs when AllMember was set in the repository, copying it unchanged.
				uniqueNameOfHierAllMember = hierAllMember;
            }
			catch (MdException e) {
				error(e);
			} catch(RemoteException e2) {
				error(e2);
			}
        }
    }
}
