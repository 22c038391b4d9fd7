/*
 * Wraps a remote repository hierarchy as a physical Hierarchy. Levels are read once from the
 * repository, wrapped as qualified levels and cached, and newQualifiedLevel can add more to that
 * cache. The all-member name comes from the repository or is built from the hierarchy name and its
 * AllMemberCaption property. getMember follows dimension, cube, OLAP schema and connection to find
 * host, port and the first credentials, opens an OLAP metadata session and fetches the top or
 * default member, caching session and member. While unresolved, the owning dimension is the one
 * given to setOwningDimension.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.QualifiedLevelImpl;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerMember;
import com.ralnoro.iquery.metadata.physical.Connection;
import com.ralnoro.iquery.metadata.physical.Credentials;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Member;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.Level;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectList;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.Metadata;
import com.ralnoro.util.ListFactory;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OMAHierarchy extends OMAResourceImpl implements Hierarchy {

    private com.ralnoro.metadata.remote.Hierarchy omrHierarchy = null;
    /**
     * Used as the owning dimension only while this object is unresolved; getOwningDimension
     * ignores it otherwise.
     */
    private OMADimension owningDimensionWhenUnresolved = null;
    private List levelsList = null;
    /**
     * Both fields are filled together by loadData with the same all-member name, guarded by
     * isDataLoaded.
     */
    private String hierAllMember = null;
    private String uniqueNameOfHierAllMember = null;
    /**
     * OLAP metadata session created on the first getMember call that gets past the connection
     * lookup, then reused together with the host, port and credentials below.
     */
    private MetadataInterface metadata = null;
    private String hostname = null;
    private String port = null;
    /**
     * Stay empty strings when the connection has no credentials, so the session is opened with a
     * blank userid and password.
     */
    private String userID = "";
    private String password = "";
    /**
     * Member last built by getMember; allMemberType records which type (1 or 2) it was built for,
     * so asking for the other type rebuilds it.
     */
    private OlapServerMember allMember = null;
    private int allMemberType = 0;
    private boolean isDataLoaded = false;
    
    public static final String ELEMENT_WRITE = "ReposHierarchy";

	public OMAHierarchy()
	{
        super();
	}

    public OMAHierarchy(com.ralnoro.metadata.remote.Hierarchy omrHierarchy, SessionContextInterface pSci)
        throws MetadataException {
        super(omrHierarchy, pSci);
        this.omrHierarchy = omrHierarchy;
    }

	/**
	 * Element name used when this object is written out.
	 */
	protected String getWriteElementName() {
		return ELEMENT_WRITE;
	}
	
    public String getHierarchyName()
        throws MetadataException {
        // The hierarchy name is this object's label.
        return getLabel();
    }

    public String getHierarchyCaption()
        throws MetadataException {
        // The caption is this object's description.
        return getDescription();
    }

    /**
     * Builds the level list on the first call only: each remote Level becomes an OMALevel wrapped
     * in a QualifiedLevelImpl, and objects of other types are skipped. An unresolved hierarchy
     * caches an empty list; if error returns after a failure, the partial list built so far is
     * cached.
     */
    public List getLevels()
        throws MetadataException {
        if (levelsList == null) {
            List aqLevelsList = new ArrayList();
            if (!isUnresolved()) {
				try {
					// get the list of levels from the OMR
					List levelsOmrList = new ArrayList(omrHierarchy.getLevels());

					if (debug)
						Logger.debug(IQMetadataResourceBundle.getMessageString("HierarchyImplGetOMRLevels.fmt.txt",
																											new String[] {String.valueOf(levelsOmrList.size()), getHierarchyName()}),
														 this);

					// convert to our "IS" level representations and associate with
					// OMA representations
					Iterator levelsIter = levelsOmrList.iterator();
					Object nextLevel = null;
					QualifiedLevelImpl qual = null;
					OMALevel curr = null;
					while (levelsIter.hasNext()) {
						nextLevel = levelsIter.next();
						if (debug)
							Logger.debug(IQMetadataResourceBundle.getMessageString("HierarchyImplGetLevels.fmt.txt",
																													new String[] {nextLevel.toString(),nextLevel.getClass().getName()}),
																 this);
							 
						if (nextLevel instanceof Level) {
							// get OMA representation
							curr = (OMALevel) getReposObject((Level)nextLevel);
							// get qualified level object and save it
							qual = new QualifiedLevelImpl(this, curr);
							aqLevelsList.add(qual);
						}
					}
				} catch (MdException e) {
					error(e);
				} catch (java.rmi.RemoteException e) {
					error(e);
				}
			}
            // save this collection internally so subsequent calls to this method
			// do not require reevaluating the collection
			levelsList = aqLevelsList;
        }

        // Callers get the result of ListFactory.newList, not the cached field itself.
        return ListFactory.newList(levelsList);
    }

	/**
	 * Compares with equals on each cached level; returns null when no qualified level wraps
	 * pLevel.
	 */
	public QualifiedLevelImpl getQualifiedLevel(com.ralnoro.iquery.metadata.physical.Level pLevel)
		throws MetadataException {
		QualifiedLevelImpl qual = null;
	
		List levels = getLevels();
		Iterator iter = levels.iterator();
		while (iter.hasNext()) {
			QualifiedLevelImpl curr = (QualifiedLevelImpl) iter.next();
			if (curr.getLevel().equals(pLevel)) {
			  qual = curr;
			  break;
			}
		}

		return qual;
	}

	/**
	 * Returns the existing qualified level for pLevel, or creates one and appends it to the cache
	 * so later getLevels calls include it. getQualifiedLevel runs first because it calls
	 * getLevels, which makes levelsList non-null before the add.
	 */
	public QualifiedLevelImpl newQualifiedLevel(OMALevel pLevel)
		throws MetadataException {
			QualifiedLevelImpl qual = getQualifiedLevel(pLevel);
			if(qual==null) {
				qual = new QualifiedLevelImpl(this, pLevel);
				this.levelsList.add(qual);
			}
			return qual;
		}

    public String getDefaultMember()
        throws MetadataException {
        // Null when the repository has no default member, or when the remote call fails and error
        // returns.
        unresolvedCheck();
        String mem = null;

        try {
            mem = omrHierarchy.getDefaultMember();
        } catch (RemoteException e) {
            error(e);
        }
        return mem;
    }

    /**
     * Returns the repository AllMember if it is set; otherwise the name is built from the
     * hierarchy and its AllMemberCaption property, or is the hierarchy's name alone when there is
     * no caption either.
     */
    public String getAllMember()
        throws MetadataException {
        unresolvedCheck();
        String mem = null;

        try {
            mem = omrHierarchy.getAllMember();
        } catch (RemoteException e) {
            error(e);
        }
				// build the all member name from the hierarchy name and its
				// AllMemberCaption property if there is no AllMember information
				if (mem == null || mem.equalsIgnoreCase("")) {
            StringBuffer sb = new StringBuffer();
            String dimName = getDimensionName();
            String hierName = getHierarchyName();
            // Example: dimension and hierarchy both named Geo give the prefix [Geo], compared
            // without case; otherwise the hierarchy's repository unique name is the prefix. A
            // caption of All Geo then yields [Geo].[All Geo].
            if (dimName.equalsIgnoreCase(hierName))
            {
                sb.append("[");
                sb.append(hierName);
                sb.append("]");
            } else {
                sb.append(getUniqueName());
            }
            String allMemberCaption = null;
            try {
                AssociationList propList = omrHierarchy.getProperties();
                MdObjectList internalList = propList.getInternalListObject();
                boolean keepChecking = true;
                int i = 0;
                int numProps = propList.size();
                Property prop = null;
                // Walks the properties in order and stops at the first named AllMemberCaption,
                // ignoring case; its default value is the caption.
                while (i < numProps & keepChecking) {
                    prop = (Property) internalList.elementAt(i);
                    if (prop.getPropertyName().equalsIgnoreCase("AllMemberCaption")) {
                        keepChecking = false;
                        // get the default value
                        allMemberCaption = prop.getDefaultValue();
                    }
                    i++;
                }
            } catch (RemoteException e) {
                error(e);
            } catch (MdException e) {
                error(e);
            }
            // If no AllMemberCaption property exists, the hierarchy has no all member and the name
            // is the prefix alone, under which its top members lie.
            if (allMemberCaption != null) {
                sb.append(".[");
                sb.append(allMemberCaption);
                sb.append("]");
            }

            mem = sb.toString();
        }
        return mem;
    }

    /**
     * Every hierarchy wrapped by this class reports itself as the default hierarchy.
     */
    public boolean isDefaultHierarchy()
        throws MetadataException {
    	return true; 
    }

    /**
     * Runs once per object: the name from getAllMember becomes the value returned by
     * getUniqueNameWithHierarchyAllMember.
     */
    private void loadData()
        throws MetadataException {
        if (!isDataLoaded) {
            unresolvedCheck();

            hierAllMember = getAllMember();
            uniqueNameOfHierAllMember = hierAllMember;
            isDataLoaded = true;
        }
    }

    public String getDimensionName()
        throws MetadataException {
        // Takes the label of whichever dimension getOwningDimension returns.
        return getOwningDimension().getLabel();
    }

    /**
     * Only read while the hierarchy is unresolved.
     */
    public void setOwningDimension(OMADimension owningDimension) {
        this.owningDimensionWhenUnresolved = owningDimension;
    }

	/**
	 * Hierarchies of this class never report themselves as being in the measure dimension.
	 */
	public boolean isInMeasureDimension()
		throws MetadataException {
		return false;
	}

	/**
	 * While resolved, the owning dimension is fetched from the repository on each call and the
	 * value from setOwningDimension is ignored; while unresolved that value is returned as is,
	 * possibly null.
	 */
	public Dimension getOwningDimension()
		throws MetadataException {
			OMADimension owningDimension = this.owningDimensionWhenUnresolved;
			if (!isUnresolved()) {
				try {
					owningDimension = (OMADimension) getReposObject(omrHierarchy.getOwningDimension());
				} catch (MdException e) {
					error(e);
				} catch (java.rmi.RemoteException e) {
					error(e);
				}
			}
			return owningDimension;
	}

    public OMAResourceImpl getContainer()
        throws MetadataException {
        return (OMAResourceImpl) getOwningDimension();
    }

    public String getCubeName()
        throws MetadataException {
        Cube cube = getOwningDimension().getOwningCube();
        // Null when the owning dimension has no cube.
        return cube == null ? null : cube.getLabel();
    }

    public String getHierarchyUniqueName()
        throws MetadataException {
        return getUniqueName();
    }

    public String getUniqueName()
        throws MetadataException {
        // Fails through unresolvedCheck before touching the remote hierarchy.
        unresolvedCheck();
        String uniqueName = null;

        try {
            uniqueName = omrHierarchy.getUniqueName();
        } catch (java.rmi.RemoteException e) {
            error(e);
        }
        return uniqueName;
    }

    /**
     * The name is computed by loadData on the first call and reused afterwards.
     */
    public String getUniqueNameWithHierarchyAllMember()
        throws MetadataException {
	    if (!isDataLoaded) {
            loadData();
        }
        return uniqueNameOfHierAllMember;
    }

    /**
     * Synchronized because hostname, port, credentials, metadata and allMember are all filled
     * lazily on first use. The member built is cached and returned on later calls of the same
     * type.
     */
    public synchronized Member getMember(int type)
        throws MetadataException {

		// 2 returns the top member, 1 the default member
		if (type != 1 & type != 2)
			 throw new MetadataException(IQMetadataResourceBundle.getStringResource("HierarchyImplInvalidParameter.txt"));

        // if we do not yet have an allMember reference
        if (allMember == null || allMemberType != type) {
        	// get connection information from the OMA logic of this object
           	unresolvedCheck();
        	// need to get parent dimension
        	Dimension dim = getOwningDimension();
        	// need to get parent cube
        	Cube cube = dim.getOwningCube();

			// Connection details are looked up only while hostname or port is still null; once
			// both are set, later calls reuse them. Only the first entry of the credentials list
			// is used, and a break anywhere in the dimension, cube, schema, connection chain ends
			// in a MetadataException.
			if (hostname == null || port == null) {
				// get hostname and port from owning Dimension chain
				if (dim != null) {
					// get OlapSchema from Cube
					if (cube != null) {
						OlapSchema omaOS = cube.getOwningOlapSchema();
						if (omaOS != null) {
							Connection connection = ((OMAOlapSchema) omaOS).getConnection();
							if (connection != null) {
								hostname = connection.getHostname();
								port = connection.getPort();
								// for now hope that there is only one credentials object that
								// matters for logon
								List credsList = connection.getCredentialsList();
								if (credsList != null && credsList.size() != 0) {
									Credentials creds = (Credentials) credsList.get(0);
									if (creds != null) {
										userID = creds.getUserid();
										password = creds.getPassword();
									}
								}
							}
						}
					}
				}
				if (hostname == null || port == null)
					throw new MetadataException(IQMetadataResourceBundle.getStringResource("HierarchyImplErrorInMember.txt"));
			}
			try {
				// Created once and reused; a port string that is not a decimal integer makes
				// Integer.parseInt throw NumberFormatException out of this method.
				if (metadata == null) {
					// the port needs to be an integer
					metadata =
						new Metadata(hostname, Integer.parseInt(port), userID, password);
				}

				// The filter narrows the server's hierarchies to this cube name and this
				// hierarchy's unique name; only the first hierarchy returned is used.
				Filter filter = new Filter();
				String hierarchyName = this.getUniqueName();
				String cubeName = this.getCubeName();
				filter.setCubeName(cubeName);
				filter.setUniqueHierarchyName(hierarchyName);
				HierarchyInterface[] tempH = metadata.getHierarchies(filter);
				MemberInterface mem = null;

				// The type was checked on entry, so the else branch is type 1.
				if (type == 2) {
					mem = tempH[0].getTopMember();
				} else {
					mem = tempH[0].getDefaultMember();
				}
				allMember = new OlapServerMember(mem);
				// connection information is needed for the deferred retrieve
				allMember.setConnectionInfo(metadata, hostname, port, userID, password, cubeName);
				allMember.setOwningDimension(this.getOwningDimension());
				allMember.setOwningHierarchy(this);
				// Recording the type lets the next call with the same type return this member
				// without contacting the server.
				allMemberType = type;
				
			}
			catch (OLAPException e){
				// include hierarchy name in error message
				error(IQMetadataResourceBundle.getMessageString("OMAHierarchy.getMemberError.txt", 
					new Object[] {getHierarchyName()}), e);
			}
		}
		// Callers asking for the same type share one member object.
		return allMember;
    }

	/**
	 * Returns the same constant for every hierarchy.
	 */
	public int getExpressionType()
	{
		return 3;
	}
            
}
