package com.ralnoro.iquery.baseinteg;
import com.ralnoro.entities.Entity;
import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfAnyHolder;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.metadata.Cardinality;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.CopyFromInterface;
import com.ralnoro.iquery.metadata.business.FilterSet;
import com.ralnoro.iquery.metadata.business.FilterSetRulesContainer;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinType;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.IOMServerUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.meta.SASOMI.ISecurityAdmin;
import com.ralnoro.meta.SASOMI.ISecurityAdminHelper;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.Transformation;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.editableproperties.SectionedPropertyMap;
import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;
import org.omg.CORBA.Any;

public class ProcInfoMaps { 
    
    private SessionContextInterface   _session; 
    private IntelligentQueryMetadataServiceInterface _service; 
    private ServerInterface         _server; 
    private InformationMap          _map            = null;
    private boolean                 _noVerify       = false;
    private IQDataServices          _dataServices   = null;
         
    private static final Logger _infoLogger = Logger.getLogger(ProcInfoMaps.class);

public String[] updFolder(String identifier, String location,
							String newFolderName , String description,
							int actionOnCustomProperties, String [] customProperties, 
							String [] propertiesToDelete) 
	throws com.ralnoro.iquery.metadata.MetadataException {
		
		if (_map == null) {
			MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter
				("ProcInfoMaps.MapNotExist.txt");
				throw new com.ralnoro.iquery.metadata.MetadataException(errorMsg);
		}

		String[] retInfo = {null};

		_infoLogger.info("In updFolder() method.");

		MapFolder parentFolder = getMapFolder(location, false );
		MapFolder folder = parentFolder.getSubfolder(identifier);
		if ( folder == null ) {
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter
			("ProcInfoMaps.InvalidFolderId.fmt.txt", identifier );
			throw new com.ralnoro.iquery.metadata.MetadataException(message);
		}

		if (newFolderName != null) {
			if (parentFolder.getSubfolder(newFolderName) != null) {
				MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter
					("ProcInfoMaps.DuplicateFolderName.fmt.txt", newFolderName );
				throw new com.ralnoro.iquery.metadata.MetadataException(message);
			}
		
			folder.setLabel(newFolderName);
		}

		String  oldDescription = null;
		if (description != null) {
			oldDescription = folder.getDescription();		
			folder.setDescription(description);
		}

		Entity oldEntity = (Entity) folder.getExtendedAttributes();
		Entity entity = null;
		boolean emptyList = (oldEntity == null);

		/* If an exception is raised while the custom properties are modified,
			the label and description are reset to their original values */
		try  {
			// The flag bits are applied in a fixed order: 0x01 clears, 0x08 deletes the named
			// properties, 0x02 replaces the set with a new one, and 0x04 adds properties. Because
			// clearing runs first, flags 0x09 always reach the delete branch with an empty list
			// and give a warning instead of deleting.
			if ((actionOnCustomProperties & 0x01) == 0x01) {
		
				folder.setExtendedAttributes ( null );
				emptyList = true;
			}

			// Deletions and additions work on a copy, so the folder's current attribute object is
			// not changed in place before it is set again.
			if (emptyList == false) { /* Work on a copy of the existing custom properties */
				entity = (Entity) Utils.copy(oldEntity);

			}
	
			if ((actionOnCustomProperties & 0x08) == 0x08 ) { 
				if ( propertiesToDelete != null) {
					if (emptyList == false) {
						deleteCustomAttributes(entity, propertiesToDelete);	
						folder.setExtendedAttributes ( entity );

					} else {
						MessageFormatter messageFormatter = BaseIntegResourceBundle.getMessageFormatter
						("ProcInfoMaps.NoFolderCustomAttributes.fmt.txt", identifier );

						// Warnings are appended to retInfo[0], each between the "%2z" prefix and
						// the "%n" suffix. The null test keeps the first one from starting with
						// "null".
						String warning = "%2z" + messageFormatter + "%n";
						retInfo[0] = (retInfo[0] == null) ? warning : retInfo[0] + warning;
				}
				}

   
			}
	
			if ((actionOnCustomProperties & 0x02) == 0x02 ) {
				Entity entityAttr = newEntity(customProperties);
				folder.setExtendedAttributes ( entityAttr );
			}
	
		
			// Additions start from the copy taken before any replacement, or from null when
			// cleared or empty, not from the 0x02 result. With flags 0x06 the replacement is
			// overwritten by the old properties plus the added ones.
			if ((actionOnCustomProperties & 0x04) == 0x04 && customProperties != null) {	
				Entity entity2 = addCustomAttributes(entity, customProperties);
				folder.setExtendedAttributes ( entity2 );
			}
		} catch (com.ralnoro.iquery.metadata.MetadataException mde) {
			// The label is reset to identifier, the name under which the folder was found.
			if (newFolderName != null) {
				folder.setLabel(identifier);
			}
			if (description != null) {
				folder.setDescription(oldDescription);
			}

			throw mde;
		}
			
		/* check whether the new folder's name is a duplicate */

		if (countOfFolderName(parentFolder, newFolderName ) > 1) {			
			// The rename has already been applied, so a duplicate found here only adds a warning.
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter
				("ProcInfoMaps.DupFolderName.fmt.txt", newFolderName, parentFolder.getDisplayPath() );
			String warning = "%2z" + message + "%n";
			retInfo[0] = (retInfo[0] == null) ? warning : retInfo[0] + warning;
		}

		_infoLogger.info("On return from updFolder() method.");
		return retInfo;
}

public String[] updRelationship(String identifier, int type, String conditions, 
					String description, String imid, int cardinalityType,
					int actionOnCustomProperties, String [] customProperties, 
					String [] propertiesToDelete)
		throws com.ralnoro.iquery.metadata.MetadataException,
		com.ralnoro.iquery.dataservices.DataServicesException,
		com.ralnoro.iquery.dataretrieval.DataRetrievalException, CloneNotSupportedException {


		_infoLogger.info("In updRelationship() method.");

		if (_map == null) {
			MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter
				("ProcInfoMaps.MapNotExist.txt");
				throw new com.ralnoro.iquery.metadata.MetadataException(errorMsg);
		}
		Join join = null;

		String[] retInfo = {null};	

		BusinessRule bRule = _map.getBusinessRuleByID(identifier);
		if (bRule == null || !(bRule instanceof Join)) {
		
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter
                    ("ProcInfoMaps.InvalidJoinId.fmt.txt", identifier );
            throw new com.ralnoro.iquery.metadata.MetadataException(message);
		} else  {

			join = (Join)bRule;
		}

		// make a clone so we can always copy back original setting if an exception occurs
		Join clonedJoin = (Join)join.clone();
	
		// If IMID changed, need to validate it							
		if (imid != null) {
			// if new IMID attribute is different than the old one..
			if (!imid.equalsIgnoreCase(identifier)){				
				// Validation runs only when the new id differs from identifier, ignoring case. The
				// id is set in either case.
				validateImid (imid);
			}
			
			join.setIntraModelID(imid);
		}

	// Codes 1 to 4 select a join type, and 5 (cross) is rejected. Zero or any other value leaves
	// the type unchanged.
	if (type != 0 ) {
			switch (type) {
		
			case 1:
				join.setType(JoinType.INNER);
				break;

			case 2:
				join.setType(JoinType.LEFT);
				break;
			
			case 3:
				join.setType(JoinType.RIGHT);
				break;

			case 4:
				join.setType(JoinType.FULL);
				break;

			case 5:
			{
				MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter
				("ProcInfoMaps.UnsupportedOperationException.fmt.txt", "JOIN TYPE CROSS");
				throw new com.ralnoro.iquery.metadata.MetadataException(errorMsg);
			}

			default:
			}
	}
		
	if (description != null) {
		// An empty description is ignored, so it cannot clear the existing one.
		if ( description.length() != 0)
			join.setDescription(description);
	}

	if (conditions != null) {
		ExpressionInterface expression = StringExpressionUtil.getInstance().newExpression( _map,
									  conditions,
									  9,
									  ResourceScope.PHYSICAL_SCOPE
									  );
		ConditionalExpressionAdapter jce = new ConditionalExpressionAdapter();
		jce.setExpression(expression);
		join.setJoinCondition(jce);
	}

	// Codes 1 to 5 select a cardinality. Zero or any other value leaves it unchanged.
	if (cardinalityType != 0) {
		switch (cardinalityType) {
			case 1:
				join.setCardinality(Cardinality.ONE_TO_ONE);
				break;
			
			case 2:
				join.setCardinality(Cardinality.ONE_TO_MANY);
				break;
			
			case 3:
				join.setCardinality(Cardinality.MANY_TO_ONE);				
				break;

			case 4:
				join.setCardinality(Cardinality.MANY_TO_MANY);				
				break;
				
			case 5:
				join.setCardinality(Cardinality.UNKNOWN);
				break;

			default:
			
		}
	}

		Entity entity = (Entity) join.getExtendedAttributes();
		boolean emptyList = (entity == null);

		try { 
			// Same flag order as in updFolder. Here deletions act on the join's own attribute
			// object, with no copy, and the catch below restores the whole join from the clone.
			if ((actionOnCustomProperties & 0x01) == 0x01) {
		
					join.setExtendedAttributes ( null );
					emptyList = true;
			}

			if ((actionOnCustomProperties & 0x08) == 0x08) { 
				if ( propertiesToDelete != null) {
					if (emptyList == false) {
						deleteCustomAttributes(entity, propertiesToDelete);	

					} else {
						MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter
							("ProcInfoMaps.NoJoinCustomAttributes.fmt.txt", identifier );
						// This assignment overwrites retInfo[0] rather than appending, since no
						// earlier warning can exist at this point.
						retInfo[0] = "%2z" + message + "%n";
					}					
				}
			}
	
			if ((actionOnCustomProperties & 0x02) == 0x02) {
				Entity entityAttr = newEntity(customProperties);
				join.setExtendedAttributes ( entityAttr );
			}
	
			if ((actionOnCustomProperties & 0x04) == 0x04 && customProperties != null) {
				Entity entity2 = addCustomAttributes (entity, customProperties);
				// The join's attributes are set again only when the add returned a different
				// object.
				if (entity2 != entity)
					join.setExtendedAttributes ( entity2 );
			}
		}	
		catch ( MetadataException mde ) {
			((CopyFromInterface)join).copyFrom(clonedJoin);
			throw mde;
		}
		

		// With _noVerify the changes stay on the join without a data services check.
		if (_noVerify) {
			
			_infoLogger.info("On return from updRelationship() method.");
			return retInfo;
		}
		
		// The ok flag makes the finally block restore the join from the clone on any failed
		// verification, including unchecked exceptions, which the catches above do not cover.
		boolean ok = false;
		try {
			_infoLogger.info("In verifying a relationship.");
			_dataServices.verify(join);
			_infoLogger.info("Return from verifying a relationship.");

			ok = true;
	
		} catch (DataServicesException dse) {
		
			throw dse;
		} catch (DataRetrievalException dre) {
		
			throw dre;
		} catch (MetadataException mde) {
		
			throw mde;
		} finally {
			if (ok == false) {
				((CopyFromInterface)join).copyFrom(clonedJoin);
			}
		}
		
		_infoLogger.info("On return from updRelationship() method.");
	
		return retInfo;
}


public String[] setGeneralFilterSet(String[][] filters, String imid) 
	throws com.ralnoro.iquery.metadata.MetadataException,
		com.ralnoro.iquery.dataservices.DataServicesException, 
		CloneNotSupportedException {

	String[] retInfo = {null};	

	_infoLogger.info("In setGeneralFilterSet() method.");

	FilterSetRulesContainer fsrContainer = (FilterSetRulesContainer)_map;
	FilterSet currentFilterSet = fsrContainer.getGeneralFilterSet();
        
    // General filter set exist if and only if currentFilterSet is not null
    if(currentFilterSet != null) {
    	// Without a given id, the new filter set keeps the id of the one it replaces.
    	if (imid == null)
        	imid = currentFilterSet.getIntraModelID();
        // The old general filter set is always removed. With null filters nothing replaces it.
        _map.removeBusinessRule(currentFilterSet);
    }
        
    if (filters == null) {
    	fsrContainer.setGeneralFilterSet(null);
    	return retInfo;
    }

    FilterSet filterSet = newFilterSet(filters, imid);
    
	fsrContainer.setGeneralFilterSet(filterSet);
            
    _map.addBusinessRule(filterSet);

	_infoLogger.info("On return from setGeneralFilterSet() method.");

    return retInfo;
}

public String[] updateRLP(int[] perms, int type, String identityName,
      String[][] filters) throws Exception
  {
    String[] retInfo = { null };

    _infoLogger.info("In updateRLP() method.");

    BriefInformationMap briefMap = _map.getBriefMap();
    if (briefMap == null) {
      MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter
      	("ProcInfoMaps.NoSaveNoRLP.txt");
    	throw new MetadataException(message);
    }

    // The row level permissions are stored on the saved map's repository object, so an unsaved map
    // is rejected above.
    Transformation newMapTrans = (Transformation) briefMap.getRepositoryEntity();
    MdFactory mdFactory = ((Root)newMapTrans).getObjectStore().getFactory();

    IOMI OMRConnection = mdFactory.getConnection().getCMRHandle();
    ISecurityAdmin iSecAdmin = null;
    if (OMRConnection != null)
    {
      org.omg.CORBA.Object obj = OMRConnection._duplicate();
      iSecAdmin = ISecurityAdminHelper.narrow(obj);
    }
    if (iSecAdmin == null)
      throw new MdException("Unable to connect to ISecurityAdmin server");

    // Type 1 means a group. Every other value is treated as a person.
    String identityType = (type == 1) ? "IdentityGroup" : "Person";
    String[][] identities = { { identityType, identityName } };
    VariableArray2dOfAnyHolder currentAuthorizations = new VariableArray2dOfAnyHolder();

    String OMR_URI_TRANSFORMATION_PREFIX = "OMSOBJ:Transformation/";
    String reposId = briefMap.getReposId();
    String resourceURI = OMR_URI_TRANSFORMATION_PREFIX + reposId;

    // The permission names are queried in the same order as the perms indexes.
    iSecAdmin.GetAuthorizationsOnObj("", resourceURI, 0, identities, "ReadMetadata, WriteMetadata, Read",
        currentAuthorizations);

    FilterSet filterSet = null;
    String oldCondition = "";
    BusinessRule rule = null;
    Any[][] authorizations = currentAuthorizations.value;

    // Parse earlier results for that identity
    oldCondition = getPermCondition(iSecAdmin, authorizations);

    // Create the FilterSet object with the new Condition
    String condition = "";
    if(filters != null) {
    	filterSet = newFilterSet(filters, oldCondition);
    	condition = filterSet.getIntraModelID();
    }

    int nAuths = 0;
    // Each perms entry is 0 for no change, 1 for grant (G), 2 for deny (D), and any other value
    // for remove (R). Its index picks the permission: 0 ReadMetadata, 1 WriteMetadata, and 2 or
    // more Read. For example, {1, 0, 3} gives two rows: G ReadMetadata and R Read.
    for( int i = 0; i < perms.length; i++ )
      if( perms[i] != 0 ) 
        nAuths++;

	// Nothing to do
    if( nAuths == 0 )
      return retInfo;

    String[][] auths = new String[0][];
    auths = new String[nAuths][5];

    int n = 0;
    for (int i = 0; i < perms.length; i++)
    {
      if (perms[i] == 0) /* means no change needed */
        continue;
      String permDirective = (perms[i] == 1) ? "G" : ((perms[i] == 2) ? "D" : "R");
      String permName = (i == 0) ? "ReadMetadata" : ((i == 1) ? "WriteMetadata" : "Read");

      // Make sure permission that is to be removed exists.
      if (permDirective == "R") /* R */
      {
        // The third column of row i holds the current value for that permission. When its low two
        // bits are zero there is nothing to remove, so only a warning is added, and the R row is
        // still sent.
        int permVal = authorizations[i][2].extract_long();
        ISecurityAdmin admin = iSecAdmin;
        if ((permVal & 3) <= 0)
        {
          MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter
          	("ProcInfoMaps.NoOpForRemove.fmt.txt", permName, _map, identityName);
          	String warning = "%2z" + message + "%n";
          	retInfo[0] = (retInfo[0] == null) ? warning : retInfo[0] + warning;
        }

      }
      auths[n][0] = identityType;
      auths[n][1] = identityName;
      auths[n][2] = permDirective;
      auths[n][3] = permName;

      if (permName.equals("Read"))
      {
        // Only the Read permission carries the filter condition. It is empty when no filters were
        // given.
        auths[n][4] = condition;
      } else {
        auths[n][4] = "";
      }

      n++;

    }

	// Set the new permissions
    iSecAdmin.SetAuthorizationsOnObj("", resourceURI, 0, auths);

	// Query the metadata layer again to get exactly what is set
	iSecAdmin.GetAuthorizationsOnObj("", resourceURI, 0, identities, "Read",
				currentAuthorizations);

	authorizations = currentAuthorizations.value;

	condition = getPermCondition(iSecAdmin, authorizations);

    iSecAdmin._release();
    iSecAdmin = null;

	// The map is reconciled with the stored condition. When the old rule exists and its id matches
	// the stored condition, it is replaced. Otherwise the new filter set is added. When no
	// condition remains, the old rule is removed.
	if(oldCondition.length() != 0) {
		rule = _map.getBusinessRuleByID(oldCondition);
	}
        
	if(condition.length() != 0) {
		if((rule != null) && oldCondition.equalsIgnoreCase(condition))
			_map.replaceResource((BusinessModelResource) rule, filterSet);
		else
			_map.addBusinessRule(filterSet);
	}
	else if(rule != null) {
		_map.removeBusinessRule((BusinessRule) rule);
	}

    _infoLogger.info("On return from updateRLP() method.");    
    return retInfo;
  }


public Object [] importLocProperties (String [] SasLocales, String locPropFileName ) throws Exception {
	
	
	Object[] retInfo = {null};		

	_infoLogger.info("In importLocProperties() method.");

	if (locPropFileName == null || locPropFileName.trim().length() == 0) {
		MessageFormatter errorMsg =  BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidFileName.txt");
		throw new MetadataException(errorMsg);
	}
	
	if (SasLocales == null || SasLocales.length == 0) {
		MessageFormatter errorMsg =  BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.LocaleMissing.txt");
		throw new MetadataException(errorMsg);
	}


	File localizablePropertiesFile =	getLocPropFile(locPropFileName, false);
	File parentDir = localizablePropertiesFile.getParentFile();
	String baseName = localizablePropertiesFile.getName();
	// The extension is stripped so the locale files can be looked up by base name.
	if (baseName.endsWith(".locprop")) {
		baseName = baseName.substring(0, baseName.length() - ".locprop".length());
	}

	LinkedHashMap sectionMaps = new LinkedHashMap();
	Set mapsForImport = new HashSet();
	// Locales that do not convert to a Java locale are skipped without a warning. The
	// LinkedHashMap keeps the order in which the locales were given.
	for (int j = 0; j < SasLocales.length; j++) {
		// only support Java locale searches, convert sas locale to java locale
		Locale locale = IOMServerUtils.ConvertSASLocaleToJavaLocale (SasLocales[j]);

		if ( locale != null) {
			SectionedPropertyMap spm = loadLocalizedProperties(locale,	parentDir, baseName );
			sectionMaps.put(locale, spm);
			// The set collects the names of all maps mentioned in any locale file.
			mapsForImport = getMapsForImport(spm, mapsForImport);
		}
		} /* end of locales loop */

	Collection locales = sectionMaps.keySet();

	// With a current map, only that map is imported, and it must already be saved so that it has a
	// brief map.
	if (_map != null) {
		BriefInformationMap briefMap = _map.getBriefMap();
		if (briefMap == null) {
			MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter
					("ProcInfoMaps.NoSaveNoImport.fmt.txt", _map);
			throw new MetadataException(errorMsg);
		}

		String mapAbsoluteName = getMapAbsolutePathName(briefMap);
		if (mapsForImport.contains(mapAbsoluteName)) {
						setLocalizedProperties(_map, mapAbsoluteName, sectionMaps, locales);
		} else {
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter
					("ProcInfoMaps.NoMapEntry.fmt.txt", mapAbsoluteName);
			String warning = "%2z" + message + "%n";
			retInfo[0] = (retInfo[0] == null) ? warning : retInfo[0] + warning;
		}
		return retInfo;
	} else { /* map == null, no map was passed in */

		// Without a current map, every map named in the files is opened. A map that fails to open
		// adds a warning and the loop moves on.
		Iterator iterator = mapsForImport.iterator();
		while (iterator.hasNext()) {
			String mapAbsoluteName = (String) iterator.next();
			PathUrl pathUrl = PathUrl.newPathUrlFromAbsolutePath(_server,mapAbsoluteName);
					
			InformationMap iqMap;
			try {
				iqMap = InformationMapFactory.getInstance().newInformationMap(_session, _service, pathUrl);
				} catch (Exception e) {
					MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter
					("ProcInfoMaps.NoMapEntry.fmt.txt", mapAbsoluteName);
				String warning = "%2z" + message + "%n";
				retInfo[0] = (retInfo[0] == null) ? warning : retInfo[0] + warning;
				continue;
			}

			((InformationMapImpl)iqMap).beginLocalization();
						// The properties are set between beginLocalization and endLocalization.
						setLocalizedProperties(iqMap, mapAbsoluteName, sectionMaps, locales);
			((InformationMapImpl)iqMap).endLocalization();
			// Each map opened here is disposed after use.
			iqMap.dispose();
		}

	}

	_infoLogger.info("On return from importLocProperties() method.");

	return retInfo;
	
}

}
