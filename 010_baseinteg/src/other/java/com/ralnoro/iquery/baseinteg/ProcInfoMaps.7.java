package com.ralnoro.iquery.baseinteg;
import com.ralnoro.entities.Entity;
import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfAnyHolder;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.metadata.Cardinality;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.AssociationRule;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.CopyFromInterface;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.FilterSet;
import com.ralnoro.iquery.metadata.business.FilterSetRulesContainer;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinType;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.meta.SASOMI.ISecurityAdmin;
import com.ralnoro.meta.SASOMI.ISecurityAdminHelper;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.Transformation;
import java.util.Iterator;
import java.util.List;
import org.omg.CORBA.Any;

public class ProcInfoMaps {

    private InformationMap _map = null;
    private boolean _isRelational;
    private boolean _MLS_Id = false;
    private boolean _noVerify = false;
    private IQDataServices _dataServices = null;

    public String [] updFilter(String identifier, String filterName, String condition,
            String description, String imid, int actionOnCustomProperties,
            String [] customProperties, String [] propertiesToDelete, boolean hidden)
    throws MetadataException, DataServicesException, CloneNotSupportedException {

        FilterItem filterItem = null;
        // retInfo has one element, which holds the collected warning text or stays null when there
        // is none.
        String [] retInfo = {null};
        if (_map == null) {
            MessageFormatter errorMsg = getMessageFormatter(
                "ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(errorMsg);
        }
        BusinessItem bItem = _map.getBusinessItemByID(identifier);
        if (bItem != null && bItem instanceof FilterItem) {
            // work on a copy; the original is updated only after verification
            filterItem = (FilterItem) bItem.clone();
            if (imid != null) {
                if (!imid.equalsIgnoreCase(identifier)) {
                    validateImid(imid);
                }
                filterItem.setIntraModelID(imid);
            }
            if (filterName != null) {
                filterItem.setLabel(filterName);
            }
            if (description != null) {
                filterItem.setDescription(description);
            }
            boolean isHidden = filterItem.isHidden();
            if (isHidden != hidden) {
                filterItem.setIsHidden(hidden);
            }
            if (condition != null) {
                if (_isRelational) {
                    ExpressionInterface expression = StringExpressionUtil.getInstance()
                        .newExpression(_map, condition, 9, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
                    filterItem.setExpression(expression);
                } else {
                    ResourceAwareStringExpression rase = (ResourceAwareStringExpression)
                        StringExpressionUtil.getInstance().newExpression(_map, condition);
                    MemberFilterExpression filterExpression = parseForMemberFilterExpression(rase);
                    filterItem.setExpression(filterExpression);
                }
            }

            // action bits: 1 clears, 8 deletes, 2 replaces, 4 adds custom properties
            Entity entity = (Entity) filterItem.getExtendedAttributes();
            boolean emptyList = entity == null;
            // Clearing sets emptyList, so a delete requested in the same call finds nothing and
            // produces the warning instead.
            if ((actionOnCustomProperties & 1) == 1) {
                filterItem.setExtendedAttributes(null);
                emptyList = true;
            }
            if ((actionOnCustomProperties & 8) == 8 && propertiesToDelete != null) {
                if (!emptyList) {
                    deleteCustomAttributes(entity, propertiesToDelete);
                } else {
                    Object[] args = { identifier };
                    // Warnings carry a "%2z" prefix and a "%n" suffix so that several can be
                    // joined into retInfo[0].
                    retInfo[0] = "%2z" + getMessage(
                        "ProcInfoMaps.NoFilterCustomAttributes.fmt.txt", args) + "%n";
                }
            }
            if ((actionOnCustomProperties & 2) == 2) {
                Entity entityAttr = newEntity(customProperties);
                filterItem.setExtendedAttributes(entityAttr);
            }
            // A new entity is stored only when addCustomAttributes returns a different object from
            // the one it was given.
            if ((actionOnCustomProperties & 4) == 4 && customProperties != null) {
                Entity entity2 = addCustomAttributes(entity, customProperties);
                if (entity2 != entity) {
                    filterItem.setExtendedAttributes(entity2);
                }
            }
            // Verification runs on the copy. If it throws, the copy is never written back and the
            // filter in the map keeps its previous state.
            if (!_noVerify) {
                _dataServices.verify(filterItem);
            }
            ((CopyFromInterface) bItem).copyFrom(filterItem);
            // The duplicate-name check runs after the copy has been written back, so it sees the
            // new label. A duplicate only adds a warning.
            if (filterName != null) {
                MapFolder mapFolder = _map.getMapFolderContaining(bItem);
                String warning = checkDuplicateName(
                    filterItem.getIntraModelID(), filterName, FilterItem.class, mapFolder);
                if (warning != null) {
                    retInfo[0] = retInfo[0] == null ? warning : retInfo[0] + warning;
                }
            }
            return retInfo;
        }
        String[] args = { identifier };
        MessageFormatter message = getMessageFormatter(
            "ProcInfoMaps.InvalidFilterId.fmt.txt", args);
        throw new MetadataException(message);
    }

    public String [] updFolder(String identifier, String location, String newFolderName,
            String description, int actionOnCustomProperties, String [] customProperties,
            String [] propertiesToDelete)
    throws MetadataException {

        if (_map == null) {
            MessageFormatter errorMsg = getMessageFormatter(
                "ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(errorMsg);
        }
        String [] retInfo = {null};
        MapFolder parentFolder = getMapFolder(location, false);
        MapFolder folder = parentFolder.getSubfolder(identifier);
        if (folder == null) {
            Object[] args = { identifier };
            MessageFormatter message = getMessageFormatter(
                "ProcInfoMaps.InvalidFolderId.fmt.txt", args);
            throw new MetadataException(message);
        }
        if (newFolderName != null) {
            // Renaming to a name the parent already holds is rejected before anything on the
            // folder changes.
            if (parentFolder.getSubfolder(newFolderName) != null) {
                Object[] args = { newFolderName };
                MessageFormatter message = getMessageFormatter(
                    "ProcInfoMaps.DuplicateFolderName.fmt.txt", args);
                throw new MetadataException(message);
            }
            folder.setLabel(newFolderName);
        }
        String oldDescription = null;
        if (description != null) {
            oldDescription = folder.getDescription();
            folder.setDescription(description);
        }

        Entity oldEntity = (Entity) folder.getExtendedAttributes();
        Entity entity = null;
        boolean emptyList = oldEntity == null;
        try {
            if ((actionOnCustomProperties & 1) == 1) {
                folder.setExtendedAttributes(null);
                emptyList = true;
            }
            if (!emptyList) {
                // Deletions act on a copy of the attributes and reach the folder only through
                // setExtendedAttributes. A failure in deleteCustomAttributes therefore leaves the
                // folder's attributes as they were.
                entity = (Entity) Utils.copy(oldEntity);
            }
            if ((actionOnCustomProperties & 8) == 8 && propertiesToDelete != null) {
                if (!emptyList) {
                    deleteCustomAttributes(entity, propertiesToDelete);
                    folder.setExtendedAttributes(entity);
                } else {
                    Object[] args = { identifier };
                    String warning = "%2z" + getMessage(
                        "ProcInfoMaps.NoFolderCustomAttributes.fmt.txt", args) + "%n";
                    retInfo[0] = retInfo[0] == null ? warning : retInfo[0] + warning;
                }
            }
            if ((actionOnCustomProperties & 2) == 2) {
                Entity entityAttr = newEntity(customProperties);
                folder.setExtendedAttributes(entityAttr);
            }
            if ((actionOnCustomProperties & 4) == 4 && customProperties != null) {
                Entity entity2 = addCustomAttributes(entity, customProperties);
                folder.setExtendedAttributes(entity2);
            }
        } catch (MetadataException e) {
            // restore label and description changed above
            if (newFolderName != null) {
                // The label is reset to identifier, the name the folder was looked up by. The
                // description gets back the value saved before the change.
                folder.setLabel(identifier);
            }
            if (description != null) {
                folder.setDescription(oldDescription);
            }
            throw e;
        }
        // A second folder with the new name in the parent only produces a warning, unlike the
        // check above, which throws.
        if (countOfFolderName(parentFolder, newFolderName) > 1) {
            String[] args = { newFolderName, parentFolder.getDisplayPath() };
            String warning = "%2z" +
                BaseIntegResourceBundle.getMessageString(
                  "ProcInfoMaps.DupFolderName.fmt.txt", args) + "%n";
            retInfo[0] = retInfo[0] == null ? warning : retInfo[0] + warning;
        }
        return retInfo;
    }

    public String [] updRelationship(String identifier, int type, String conditions,
            String description, String imid, int cardinalityType, int actionOnCustomProperties,
            String [] customProperties, String [] propertiesToDelete)
    throws MetadataException, DataServicesException, DataRetrievalException, CloneNotSupportedException {

        if (_map == null) {
            MessageFormatter errorMsg = getMessageFormatter(
                "ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(errorMsg);
        }
        Join join = null;
        String [] retInfo = {null};
        BusinessRule bRule = _map.getBusinessRuleByID(identifier);
        if (bRule != null && bRule instanceof Join) {
            join = (Join) bRule;
            // kept to roll the join back on failure
            Join clonedJoin = (Join) join.clone();
            if (imid != null) {
                if (!imid.equalsIgnoreCase(identifier)) {
                    validateImid(imid);
                }
                join.setIntraModelID(imid);
            }
            // 0 leaves the join type unchanged. 1 to 4 select inner, left, right and full. 5
            // (cross) is rejected. Other values are ignored.
            if (type != 0) {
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
                            Object[] args = { "JOIN TYPE CROSS" };
                            MessageFormatter errorMsg = getMessageFormatter(
                                "ProcInfoMaps.UnsupportedOperationException.fmt.txt", args);
                            throw new MetadataException(errorMsg);
                        }
                    default:
                        break;
                }
            }
            // An empty description is ignored, so a join description cannot be cleared here.
            if (description != null && description.length() != 0) {
                join.setDescription(description);
            }
            if (conditions != null) {
                ExpressionInterface expression = StringExpressionUtil.getInstance()
                    .newExpression(_map, conditions, 9, ResourceScope.PHYSICAL_SCOPE);
                ConditionalExpressionAdapter jce = new ConditionalExpressionAdapter();
                jce.setExpression(expression);
                join.setJoinCondition(jce);
            }
            // 0, or a code outside 1 to 5, leaves the cardinality unchanged.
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
                        break;
                }
            }

            Entity entity = (Entity) join.getExtendedAttributes();
            boolean emptyList = entity == null;
            try {
                if ((actionOnCustomProperties & 1) == 1) {
                    join.setExtendedAttributes(null);
                    emptyList = true;
                }
                if ((actionOnCustomProperties & 8) == 8 && propertiesToDelete != null) {
                    if (!emptyList) {
                        deleteCustomAttributes(entity, propertiesToDelete);
                    } else {
                        Object[] args = { identifier };
                        retInfo[0] = "%2z" + getMessage(
                            "ProcInfoMaps.NoJoinCustomAttributes.fmt.txt", args) + "%n";
                    }
                }
                if ((actionOnCustomProperties & 2) == 2) {
                    Entity entityAttr = newEntity(customProperties);
                    join.setExtendedAttributes(entityAttr);
                }
                if ((actionOnCustomProperties & 4) == 4 && customProperties != null) {
                    Entity entity2 = addCustomAttributes(entity, customProperties);
                    if (entity2 != entity) {
                        join.setExtendedAttributes(entity2);
                    }
                }
            } catch (MetadataException mde) {
                ((CopyFromInterface) join).copyFrom(clonedJoin);
                throw mde;
            }
            if (_noVerify) {
                return retInfo;
            }
            boolean ok = false;
            // The catch clauses only rethrow; the rollback happens in finally.
            try {
                _dataServices.verify(join);
                ok = true;
            } catch (DataServicesException dse) {
                throw dse;
            } catch (DataRetrievalException dre) {
                throw dre;
            } catch (MetadataException mde) {
                throw mde;
            } finally {
                // Any exception from verify, checked or not, leaves ok false, so the join is
                // restored from the clone before the exception propagates.
                if (!ok) {
                    ((CopyFromInterface) join).copyFrom(clonedJoin);
                }
            }
            return retInfo;
        }
        String[] args = { identifier };
        MessageFormatter message = getMessageFormatter(
            "ProcInfoMaps.InvalidJoinId.fmt.txt", args);
        throw new MetadataException(message);
    }

    @SuppressWarnings("unchecked")
    public String [] editCurrentMap(String description, boolean [] booleanParms,
            int joinModel, int actionsOnCustomProperties, String [] customProperties,
            String [] customPropertiesToRemove, int requiredTable, String [] requiredTableListAdd,
            String [] requiredTableListRemove ) throws Exception {

        if (_map == null) {
            MessageFormatter errorMsg = getMessageFormatter(
                "ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(errorMsg);

        }
        String [] retInfo = {null};
        if (description != null) {
            _map.setDescription(description);
        }

        if (actionsOnCustomProperties > 0) {
            retInfo[0] = editCustomProperties(
               actionsOnCustomProperties, customProperties, customPropertiesToRemove);
        }

        if (requiredTable > 0) {
            String warning = editRequiredTables(
              requiredTable, requiredTableListAdd, requiredTableListRemove);
            if (warning != null) {
                retInfo[0] = retInfo[0] == null ? warning : retInfo[0] + warning;
            }
        }

        // booleanParms must hold at least five entries, in the order initCap, replaceUnderscores,
        // useLabels, createTargetFolder, noVerify. _MLS_Id is passed on as it stands.
        boolean initCap = booleanParms[0];
        boolean replaceUnderscores = booleanParms[1];
        boolean useLabels = booleanParms[2];
        boolean createTargetFolder = booleanParms[3];
        boolean noVerify = booleanParms[4];
        setBooleanOptions(
           initCap, replaceUnderscores, useLabels, createTargetFolder, noVerify, _MLS_Id);

        List associationRules = _map.getObjects(false, AssociationRule.class);
        // joinModel 1 removes every association rule. joinModel 2 adds one only when the map has
        // none, so repeated calls never stack rules.
        if (joinModel == 1 && associationRules.size() > 0) {
            for (Iterator iterator = associationRules.iterator(); iterator.hasNext();) {
                AssociationRule associationRule = (AssociationRule) iterator.next();
                _map.removeBusinessRule(associationRule);
            }
        } else if (joinModel == 2 && (associationRules == null || associationRules.size() == 0)) {

            String [] associationRuleRetArr = addAssociationRule(null, null, null, null);
            if (associationRuleRetArr[0] != null) {
                retInfo[0] = retInfo[0] == null
                ? associationRuleRetArr[0]
                : retInfo[0] + associationRuleRetArr[0];
            }
        }
        return retInfo;
    }

    public String [] setGeneralFilterSet(String [][] filters, String imid)
    throws MetadataException, DataServicesException, CloneNotSupportedException {

        String [] retInfo = {null};
        FilterSetRulesContainer fsrContainer = (FilterSetRulesContainer)_map;
        FilterSet currentFilterSet = fsrContainer.getGeneralFilterSet();
        if (currentFilterSet != null) {
            // Without an explicit imid, the replacement keeps the ID of the filter set it
            // replaces.
            if (imid == null) {
                imid = currentFilterSet.getIntraModelID();
            }
            _map.removeBusinessRule(currentFilterSet);
        }
        // Null filters leave the map with no general filter set, since the old one has already
        // been removed.
        if (filters == null) {
            fsrContainer.setGeneralFilterSet(null);
            return retInfo;
        }
        FilterSet filterSet = newFilterSet(filters, imid);
        fsrContainer.setGeneralFilterSet(filterSet);
        _map.addBusinessRule(filterSet);

        return retInfo;
    }

    public String[] updateRLP (int [] perms, int type, String identityName, String [][] filters)
    throws Exception {
        String [] retInfo = {null};
        BriefInformationMap briefMap = _map.getBriefMap();
        // Row-level permissions are set on the map's repository entity, which is reached only
        // through the brief map.
        if (briefMap == null) {
            MessageFormatter message = getMessageFormatter(
                "ProcInfoMaps.NoSaveNoRLP.txt");
            throw new MetadataException(message);
        }
        Transformation newMapTrans = (Transformation)briefMap.getRepositoryEntity();
        MdFactory mdFactory = ((Root)newMapTrans).getObjectStore().getFactory();
        IOMI OMRConnection = mdFactory.getConnection().getCMRHandle();
        ISecurityAdmin iSecAdmin = null;
        if (OMRConnection != null) {
            // narrow works on a duplicate of the connection reference, which is released once the
            // authorizations have been read back.
            org.omg.CORBA.Object obj = OMRConnection._duplicate();
            iSecAdmin = ISecurityAdminHelper.narrow(obj);
        }
        if (iSecAdmin == null) {
            throw new MdException("Unable to connect to ISecurityAdmin server");
        }

        // type 1 selects a group; any other value is treated as a person.
        String identityType = (type == 1) ? "IdentityGroup" : "Person";
        String[] []identities = { {identityType, identityName}};
        VariableArray2dOfAnyHolder currentAuthorizations
         = new VariableArray2dOfAnyHolder();
        String OMR_URI_TRANSFORMATION_PREFIX = "OMSOBJ:Transformation/";
        String reposId = briefMap.getReposId();
        String resourceURI = OMR_URI_TRANSFORMATION_PREFIX + reposId;

        // Permissions are requested in the order ReadMetadata, WriteMetadata, Read. The loops
        // below depend on that order, because perms[i] and authorizations[i] are both indexed 0,
        // 1, 2 in it.
        iSecAdmin.GetAuthorizationsOnObj("", resourceURI, 0,
            identities, "ReadMetadata, WriteMetadata, Read", currentAuthorizations);

        FilterSet filterSet = null;
        String oldCondition = "";
        BusinessModelResource oldResource = null;
        Any [][]authorizations = null;
        authorizations = currentAuthorizations.value;
        oldCondition =  getPermCondition(iSecAdmin,authorizations);
        String condition = "";
        if (filters != null) {
            // The new filter set is created with the ID of the condition currently attached to the
            // Read permission. A later match against the re-read condition therefore means the
            // same rule, which can be replaced in place instead of added again.
            filterSet = newFilterSet(filters, oldCondition);
            condition = filterSet.getIntraModelID();

        }

        int nAuths = 0;
        // Counting first sizes auths exactly. When every entry is 0 the method returns without
        // sending anything to the security server.
        for (int i = 0; i < perms.length; i++) {
            if (perms[i] == 0) {
                continue;
            }
            ++nAuths;

        }

        if (nAuths == 0) {
            return retInfo;
        }
        String [][] auths = new String[0][];
        auths = new String[nAuths][5];
        int n = 0;
        for (int i = 0; i < perms.length; i++) {
            if (perms[i] == 0) {
                continue;
            }

            // 1 grants, 2 denies, anything else removes the permission
            String permDirective =
              (perms[i] == 1) ? "G" : (perms[i] == 2) ? "D" : "R";
            String permName =
              (i == 0) ? "ReadMetadata" : (i == 1) ? "WriteMetadata" : "Read";
            // permDirective always holds one of the three literals above, so == matches the
            // literal "R".
            if (permDirective == "R") {
                int permVal = authorizations[i][2].extract_long();
                ISecurityAdmin admin = iSecAdmin;
                // A remove is reported as a no-op when neither of the two low bits is set in the
                // current value for this permission. The request is still sent.
                if ((permVal & 3) <= 0) {
                    Object[] args = { permName, _map.getLabel(), identityName };
                    String warning = "%2z" +
                        BaseIntegResourceBundle.getMessageString(
                          "ProcInfoMaps.NoOpForRemove.fmt.txt", args) + "%n";
                    retInfo[0] = retInfo[0] == null ? warning : retInfo[0] + warning;
                }
            }
            auths[n][0] = identityType;
            auths[n][1] = identityName;
            auths[n][2] = permDirective;
            auths[n][3] = permName;
            // Only the Read permission carries the filter set ID as its condition; the metadata
            // permissions get an empty condition.
            if (permName.equals("Read")) {
                auths[n][4] = condition;
            }else {
                auths[n][4] = "";
            }
            ++n;

        }
        iSecAdmin.SetAuthorizationsOnObj("", resourceURI, 0, auths);
        // The Read authorization is read again after the update. The condition the server now
        // holds, not the one requested, decides how the map's filter sets are reconciled below.
        iSecAdmin.GetAuthorizationsOnObj("", resourceURI, 0, identities,
            "Read", currentAuthorizations);
        authorizations = currentAuthorizations.value;
        condition = getPermCondition(iSecAdmin, authorizations);
        iSecAdmin._release();
        iSecAdmin = null;
        if (oldCondition.length() != 0) {
            oldResource = _map.getBusinessRuleByID(oldCondition);
        }
        // If a condition remains and equals the old one, the new set replaces the old filter set.
        // Any other condition adds the new set. No condition removes the old set from the map.
        if (condition.length() != 0) {
            if (oldResource != null && oldCondition.equalsIgnoreCase(condition)) {
                _map.replaceResource(oldResource, filterSet);

            }else {
                _map.addBusinessRule(filterSet);
            }
        }else {
            if (oldResource != null) {
                _map.removeBusinessRule((BusinessRule)oldResource);
            }
        }
        return retInfo;
    }
}
