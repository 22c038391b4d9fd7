package com.ralnoro.iquery.baseinteg;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DrillThroughToDetail;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.iquery.util.IOMServerUtils;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.AccessControlEntry;
import com.ralnoro.metadata.remote.AccessControlTemplate;
import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.Identity;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Permission;
import com.ralnoro.metadata.remote.PermissionCondition;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.prompts.definitions.DoubleDefinition;
import com.ralnoro.prompts.definitions.IntegerDefinition;
import com.ralnoro.prompts.definitions.PromptDefinition;
import com.ralnoro.prompts.definitions.TextDefinition;
import com.ralnoro.prompts.definitions.remote.OLAPMemberNameDefinition;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.editableproperties.SectionedPropertyList;
import com.ralnoro.storage.editableproperties.SectionedPropertyMap;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Methods that touch the information map assume _map is already set; only setComputationalLocale
 * checks it for null.
 */
public class ProcInfoMaps {
    /*
     ****************************
     * Private data
     ****************************
     */
    private SessionContextInterface _session;
    private String _customRepos = null;
    private InformationMap _map = null;

    private Properties _options;

    private boolean _createTargetFolder = false;

    private boolean _noVerify = false;

    private boolean _drillThrough = true;

    private DataSourceCube _cube = null;

    private static final Logger _infoLogger = Logger.getLogger(ProcInfoMaps.class);

    private Locale _computationalLocale = null;

    /*
     ******************************
     * Private methods
     ******************************
     */

    // This method should be called to create explicit permissions on any
    // information map after it has been created.
    private boolean copyAllExplicitPermissions(MetadataInterface fromObject, MetadataInterface toObject) throws Exception {
        _infoLogger.info("In copyAllExplicitPermissions() method.");
        if (fromObject.equals(toObject)) {
            return false;
        }
        // Source and target in the same repository are left alone and nothing is cleared; only a
        // copy across repositories goes on.
        if (fromObject.getReposId().equalsIgnoreCase(toObject.getReposId())) {
            return false;
        }

        // The target's own entries are dropped before copying, so its controls end up as a copy of
        // the source's. The result stays true when this clearing changed something, even if the
        // source has no controls to copy.
        boolean bChanged = clearExplicitPermissions(toObject); // joma wrapper clearExplicit...

        Random aceRand = new Random();

        Object fromJomaObj = fromObject.getRepositoryEntity(); // (joma)WB
        if (!(fromJomaObj instanceof Root)) {
            throw new IllegalArgumentException();
        }
        Root fromRoot = (Root) fromJomaObj;
        Object toJomaObj = toObject.getRepositoryEntity(); // (joma)IMap
        if (!(toJomaObj instanceof Root)) {
            throw new IllegalArgumentException();
        }
        Root toRoot = (Root) toJomaObj;
        MdObjectStore jomaStore = (MdObjectStore)toRoot.getObjectStore();
        String repositoryID = toRoot.getRepositoryID();
        MdFactory factory = jomaStore.getFactory();

        List<Object> fromACList = AssociationListUtil.get(fromRoot.getAccessControls(true));
        int numFromAC = fromACList.size();
        if (numFromAC == 0) {
            return bChanged;
        }

        AssociationList toACList = toRoot.getAccessControls(true);
        int numToAC = toACList.size();
        // clearExplicitPermissions above removes only entries and templates, so any other kind of
        // access control left on the target ends the copy here with IllegalArgumentException.
        if (numToAC != 0) {
            throw new IllegalArgumentException();
        }

        boolean bCopied = false;
        Iterator fromACIter = fromACList.iterator();
        while (fromACIter.hasNext()) {
            Object ac = fromACIter.next();
            if (ac instanceof AccessControlEntry) {
                AccessControlEntry ace = (AccessControlEntry) ac;

                List<Object> idList = AssociationListUtil.get(ace.getIdentities(true));
                List<Object> permList = AssociationListUtil.get(ace.getPermissions(true));
                PermissionCondition permCond = null;
                List<Object> permCondList = AssociationListUtil.get(ace.getAssociatedConditions(true));
                // Only the first associated condition is carried over; any others on the source
                // entry are not copied.
                if (permCondList.size() > 0) {
                    permCond = (PermissionCondition) permCondList.get(0);
                }

                // An entry lacking identities or permissions is skipped and not recreated on the
                // target.
                if ((idList.size() != 0) && (permList.size() != 0)) {
                    // NOTE1: DO NOT COPY ACE TEMPLATE ASSOCIATIONS
                    // NOTE2: DO NOT COPY PERM FACTS
                    String suffix = Long.toHexString(aceRand.nextLong());

                    AccessControlEntry dupACE = (AccessControlEntry) factory.createComplexMetadataObject(
                            jomaStore,
                            "ProcINFOMAPS-" + suffix,
                            "AccessControlEntry",
                            repositoryID);
                    dupACE.setDesc("<-" + ace.getName() + "[" + ace.getDesc() + "]");

                    Iterator idIter = idList.iterator();
                    while (idIter.hasNext()) {
                        Identity id = (Identity) idIter.next();
                        dupACE.getIdentities().add(id);
                    }

                    Iterator permIter = permList.iterator();
                    while (permIter.hasNext()) {
                        Permission perm = (Permission) permIter.next();
                        dupACE.getPermissions().add(perm);
                    }

                    if (permCond != null) {
                        PermissionCondition dupPermCond = (PermissionCondition) factory.createComplexMetadataObject(
                                jomaStore,
                                "ProcINFOMAPS-" + suffix,
                                "PermissionCondition",
                                repositoryID);
                        dupPermCond.setDesc("<-" + permCond.getName() + "[" + permCond.getDesc() + "]");
                        dupPermCond.setText(permCond.getText());
                        dupACE.setAssociatedCondition(dupPermCond);
                    }
                    toACList.add(dupACE);
                    bCopied = true;
                }
            } else if (ac instanceof AccessControlTemplate) {
                 AccessControlTemplate act = (AccessControlTemplate)ac;
                 // Templates are linked to the target as they are, not duplicated, unlike entries,
                 // which get new objects.
                 toACList.add(act);
                 bCopied = true;
            }
        }
        if (bCopied) {
            // Changes are written to the repository once, after the loop, and only if something
            // was added.
            toRoot.updateMetadataAll();
            bChanged = true;
        }

        _infoLogger.info("on return from copyAllExplicitPermissions() method.");
        return bChanged;
    }

    // Removes all explicit access control entries and templates from the
    // given object.
    private boolean clearExplicitPermissions(MetadataInterface targetObj) throws Exception {
        _infoLogger.info("In clearExplicitPermissions() method.");

        Object jomaObj = targetObj.getRepositoryEntity(); // (joma) IMap
        if (!(jomaObj instanceof Root)) {
            throw new IllegalArgumentException();
        }
        Root root = (Root) jomaObj;

        AssociationList acList = root.getAccessControls(true);
        int numAC = acList.size();
        if (numAC == 0) {
            return false;
        }

        boolean bChanged = false;
        Iterator acIter = acList.iterator();
        while (acIter.hasNext()) {
            Object ac = acIter.next();
            if (ac instanceof AccessControlEntry) {
                AccessControlEntry ace = (AccessControlEntry) ac;
                // The entry is unlinked through the iterator so the walk is not disturbed, then
                // deleted.
                acIter.remove();
                ace.delete();
                bChanged = true;
            } else if (ac instanceof AccessControlTemplate) {
                // A template is only unlinked, not deleted, matching the copy, which links
                // templates rather than duplicating them.
                acIter.remove();
                bChanged = true;
           }
        }
        if (bChanged) {
            root.updateMetadataAll();
        }

        _infoLogger.info("On return from clearExplicitPermissions() method.");
        return bChanged;
    }

     private void setRequiredTables(List dsTableList, int actions) throws MetadataException {
        _infoLogger.info("In setRequiredTables() method.");


        RequiredDataSources requiredDS;
        List rdsList = _map.getObjects(false, RequiredDataSources.class);
        List dataSources = null;
        requiredDS = null;
        if (rdsList != null && rdsList.size() > 0) {
            // Only the last RequiredDataSources rule on the map is read and updated; earlier ones
            // are left as they are.
            requiredDS = (RequiredDataSources) rdsList.get(rdsList.size() - 1);
            dataSources = requiredDS.getDataSources();
        }
        dataSources = setRequiredTables(dataSources, dsTableList,
                actions);
        // A null result means no rule existed and nothing was appended, so nothing changes; an
        // empty list removes the rule.
        if (dataSources != null) {
            if (dataSources.size() == 0) {
                if (requiredDS != null)
                    _map.removeBusinessRule(requiredDS);
            } else {
                if (requiredDS == null)
                    requiredDS = _map.newRequiredDataSources();
                // The rule is added back even when it already existed.
                requiredDS.setDataSources(dataSources); // overwrites
                // previous
                _map.addBusinessRule(requiredDS);
            }
        }

        _infoLogger.info("On return from setRequiredTables() method.");
    }

    /**
     * Computes the new list of required data sources.
     * 
     * @param dataSources
     *            The current required data sources, or null.
     * @param dsTableList
     *            The tables to remove or append.
     * @param action
     *            8 removes the tables, 4 appends them; any other value keeps
     *            the current list.
     * @return the resulting list of required data sources.
     */
        private List setRequiredTables(List dataSources, List dsTableList, int action) throws MetadataException {

        if (action == 8) {
            // remove tables from required list
            if (dataSources != null && dataSources.size() > 0)
               dataSources.removeAll(dsTableList);
            // what is left in dataSources is to be REPLACED
        } else if (action == 4) {
            // append to required list
            if ((dataSources != null) && (dataSources.size() > 0)) {
                if (dsTableList.size() > 0) {
                     Iterator it = dsTableList.iterator();
                     while (it.hasNext()) {
                         Object obj = it.next();
                         // Tables already listed are skipped, so [A,B] plus [B,C] gives [A,B,C].
                         if (!dataSources.contains(obj)) {
                             dataSources.add(obj);
                         }
                     }
                }
            } else {
                // With no current list the given list itself is returned, not a copy, so later
                // changes to one show in the other.
                dataSources = dsTableList;
            }
        }
        return dataSources;
    }

    private void setDrillThrough(int drillThroughOpt) throws MetadataException {

        boolean allowDrillThrough = (drillThroughOpt != 2);
        // _drillThrough starts true, so a request to allow drill-through does nothing until a
        // disable has been recorded; only a change of state touches the map.
        if (allowDrillThrough != _drillThrough) {
            List<DrillThroughToDetail> drillThroughRules;
            // Get all drill-through business rules from map
            drillThroughRules = _map.getResources(DrillThroughToDetail.class);
            DrillThroughToDetail drillThrough;
            // Only 2 disables; every other option value allows drill-through.
            if (drillThroughOpt == 2) {
                // Disable drillthrough ==> delete all drill through rules we find
                for (BusinessRule rule : drillThroughRules) {
                    drillThrough = (DrillThroughToDetail) rule;
                    _map.removeBusinessRule(drillThrough);
                }
            } else { // always enable drill through
                if ((drillThroughRules == null)
                        || (drillThroughRules.size() == 0)) {
                     // Add one if not already there
                     if (_cube.isDrillThroughEnabled()) {
                         BusinessRule rule = _map.newDrillThroughToDetail();
                         _map.addBusinessRule(rule);
                     }
                } else {
                   // Enable existing rule
                    drillThrough = drillThroughRules.get(0);
                    // Only the first existing rule is switched on; the others keep their setting.
                    drillThrough.setIsDrillThroughAllowed(true);
                 }
            }
            _drillThrough = allowDrillThrough;
        }
    }


    private void setBooleanOptions(boolean initCap, boolean replaceUnderscores, boolean useLabels, boolean createTargetFolder, boolean noVerify,
            boolean MLS_Id) {
        // Flags go into the options as the strings "1" and "0"; createTargetFolder and noVerify
        // are kept in fields instead.
        String trueVal = "1";
        String falseVal = "0";
        if (initCap) {
            _options.setProperty("INIT_CAP", trueVal);
        } else {
            _options.setProperty("INIT_CAP", falseVal);
        }
        if (replaceUnderscores) {
            _options.setProperty("REPLACE_UNDERSCORES", trueVal);
        } else {
            _options.setProperty("REPLACE_UNDERSCORES", falseVal);
        }
        if (useLabels) {
            _options.setProperty("USE_LABELS", trueVal);
        } else {
            _options.setProperty("USE_LABELS", falseVal);
        }
        if (MLS_Id) {
            _options.setProperty("MLS_ID", trueVal);
        } else {
            _options.setProperty("MLS_ID", falseVal);
        }
        
        _createTargetFolder = createTargetFolder;
        _noVerify = noVerify;
    }

    private String getMapAbsolutePathName(BriefInformationMap briefMap) throws Exception {
        // No map yields null rather than an exception.
        if (briefMap == null) {
            return null;
        }
        PathUrl url = briefMap.getPathUrl();
        String absoluteName = url.getAbsolutePath();
        return absoluteName;
    }

    /**
     * Private method to handle the localized prop file.
     * 
     * @param locale
     * @param parentDir
     * @param baseName
     * @return the properties loaded from the first readable file.
     * @throws MetadataException
     */
    private SectionedPropertyMap loadLocalizedProperties(Locale locale, File parentDir, String baseName) throws MetadataException {
        _infoLogger.info("In loadLocalizedProperties method.");
        List propFiles = new ArrayList();
        File propFile;
        String propFilename;
        // Candidates are tried from most to least specific, e.g. base "sales" with locale fr_CA
        // gives sales_fr_CA.locprop, then sales_fr.locprop. The plain sales.locprop is tried only
        // for a locale without a language.
        if (locale.getLanguage().length() > 0) {
            // look for the most specific file, the one with the locale
            // in the name
            if (locale.getCountry().length() > 0) {
                String propFilename1 = baseName + "_" + locale.getLanguage() + "_" + locale.getCountry() + ".locprop";
                File propFile1 = new File(parentDir, propFilename1);
                propFiles.add(propFile1);
            }
            // add less specific language file
            propFilename = baseName + "_" + locale.getLanguage() + ".locprop";
            File propFile1 = new File(parentDir, propFilename);
            propFiles.add(propFile1);
        } else {
            // we are using the default locale, get base prop file
            propFilename = baseName + ".locprop";
            propFile = new File(parentDir, propFilename);
            propFiles.add(propFile);
        }
        Reader rdr = null;
        SectionedPropertyMap localizedPropertyMap = null;
        for (Iterator iter = propFiles.iterator(); iter.hasNext();) {
            propFile = (File) iter.next();
            try {
                // Any failure to open or parse moves on to the next candidate. Files are read as
                // US-ASCII, the charset the writer uses.
                rdr = new InputStreamReader(new FileInputStream(propFile), Charset.forName("US-ASCII"));
                localizedPropertyMap = new SectionedPropertyMap();
                localizedPropertyMap.load(rdr);
                rdr.close();
                break;
            } catch (Exception e) {
                // keep going through files
            }
        }
        // The error names propFilename, which is the last candidate tried, not the most specific
        // one.
        if (localizedPropertyMap == null) {
            // unable to find an appropriate import file, throw an exception
            MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NoImportFile.fmt.txt", propFilename,
                    parentDir.getAbsolutePath());
            throw new MetadataException(message);
        }
        _infoLogger.info("On return from loadLocalizedProperties method.");
        return localizedPropertyMap;
    }

    private File getLocPropFile(String locPropFileName, boolean toExport) {

        /** Check to see if the *.locProp is appended into the file name? */
        String separator = System.getProperty("file.separator");
        StringBuilder sb = new StringBuilder();

        if (!locPropFileName.endsWith(separator)) {
            sb.append(separator);
        }

        sb.append(locPropFileName);

        // Only an all-lower or all-upper ".locprop" counts as the extension, so "out.LocProp"
        // becomes "out.LocProp.locprop".
        if (!(locPropFileName.endsWith(".locprop") || locPropFileName.endsWith(".locprop".toUpperCase()))) {
            sb.append(".locprop");
        }

        return new File(sb.toString());
    }

    private void checkStringArraySize(String[] array, int expectedSize) throws MetadataException {
        // Only a shorter array is an error; extra elements are accepted.
        if (array.length < expectedSize) {
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.IncorrectArraySize.fmt.txt",
                    "String", expectedSize, array.length);
            throw new MetadataException(errorMsg);
        }
    }

    private void checkIntArraySize(int[] array, int expectedSize) throws MetadataException {
        if (array.length < expectedSize) {
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.IncorrectArraySize.fmt.txt", "int", expectedSize, array.length);
            throw new MetadataException(errorMsg);
        }
    }

    private void checkObjectArraySize(Object[] array, int expectedSize) throws MetadataException {
        if (array.length < expectedSize) {
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.IncorrectArraySize.fmt.txt",
                    "Object", expectedSize, array.length);
            throw new MetadataException(errorMsg);
        }
    }

    private void checkBooleanArraySize(boolean[] array, int expectedSize) throws MetadataException {
        if (array.length < expectedSize) {
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.IncorrectArraySize.fmt.txt", "boolean", expectedSize, array.length);
            throw new MetadataException(errorMsg);
        }
    }

    private void writeToLocPropFile(SectionedPropertyList sections, String locPropFileName) throws Exception {
        File locPropFile = getLocPropFile(locPropFileName, true);
        OutputStream os = new FileOutputStream(locPropFile);
        // US-ASCII, matching the charset used when these files are loaded.
        sections.save(os, Charset.forName("US-ASCII"));
        os.close();
    }

    private String percentSignHandling(String s) {
        /**
         * iMap must also double each % that appears in any message (i.e.
         * META.VALUE) that it writes to the SAS log. The APIs use the standard
         * printf rules to format severity and error text that it writes to the
         * SAS log. Therefore, a % char is a special char meaning that a format
         * specifier follows, so we must store %% in the log so it shows a
         * single % char.
         */
        char percentSign = '%';
        // Each % becomes %%, e.g. "50% off" gives "50%% off" and "%%" gives "%%%%".
        int index = s.indexOf(percentSign, 0);

        if (index == -1) {
            return s;
        }

        StringBuffer printableString = new StringBuffer();
        int beginIndex = 0;

        while (index > -1 && index < s.length()) {
            // Steps past the % so the substring includes it; the second one is appended right
            // after.
            index++;
            printableString.append(s.substring(beginIndex, index));
            printableString.append(percentSign);
            beginIndex = index;
            index = s.indexOf(percentSign, beginIndex);
        }

        printableString.append(s.substring(beginIndex));
        return printableString.toString();
    }

    /**
     * This function takes in the new locale for the map and sets it as the
     * target of the map (any translation later on gets converted to this
     * locale). NULL keeps the current computational locale.
     * 
     * @param newLocale
     * @return the previous computational locale; when none was set, the
     *         session's default computational locale.
     */
    private Locale setComputationalLocale(Locale newLocale) {
        // Read through the getter, so with nothing set the session default comes back and is then
        // stored below, pinning it.
        Locale oldLocale = getComputationalLocale();
        if (newLocale == null) {
            newLocale = oldLocale;
        }
        _computationalLocale = newLocale;
        // References are compared, not values, so an equal but distinct Locale object is still
        // passed on to the map.
        if ((_map != null) && (oldLocale != newLocale)) {
            _map.setComputationalLocale(newLocale);
        }
        return oldLocale;
    }

    private Locale getComputationalLocale() {
        if (_computationalLocale == null) {
            // Not cached; each call asks the session again until a locale is set.
            return LocaleUtilities.getDefaultComputationalLocale(_session);
        }
        return _computationalLocale;
    }

    /**
     * Sets the session viewer locale from a SAS locale string and returns the
     * previous viewer locale.
     * 
     * @param sasLocale
     *            A valid SAS locale string
     * @return the previous viewer locale as Java object
     * @exception MetadataException
     *                when the locale string cannot be converted
     */

    public Locale setViewerLocale(String sasLocale) throws MetadataException {
        Locale javaLocale = IOMServerUtils.ConvertSASLocaleToJavaLocale(sasLocale);
        /**
         * Set the viewer locale
         */
        Locale oldLocale = LocaleUtilities.SetDefaultViewerLocale(_session, javaLocale);
        return oldLocale;
    }

    private void validateStringLength(String value, int maxLength, int minLength, boolean defaultValue)
            throws MetadataException {
        // A limit of zero or less switches that bound off; e.g. a max of 8 rejects "abcdefghi",
        // and a min of 0 allows "".
        if ((maxLength > 0) && (value.length() > maxLength) || ((minLength > 0) && (value.length() < minLength))) {
            String msgId = defaultValue ? "ProcInfoMaps.InvalidLengthOfDefaultValue.fmt.txt" : 
                "ProcInfoMaps.InvalidLengthOfValue.fmt.txt";
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter(msgId, value);
            throw new MetadataException(errorMsg);
        }
    }

    /**
     * Validates the minimum and maximum value counts and sets them on the
     * prompt definition.
     * 
     * @param definition
     * @param maxValueCount
     *            -1 means unlimited
     * @param minValueCount
     * @param promptControllerType
     *            the selection type; only 2 and 3 allow more than one value.
     * @param promptType
     *            1 text, 2 integer, 3 double, 4 OLAP member name
     * @param defaultValues
     * @param defaultToAll
     * @throws MetadataException
     */
    private void seMinMaxCount(PromptDefinition definition, int maxValueCount, int minValueCount,
            int promptControllerType, int promptType, Object[] defaultValues,
            boolean defaultToAll) throws MetadataException {

        // Only controller types 2 and 3 accept several values. For the others any count above 1 is
        // an error, and both counts become 1, so 0 or -1 are taken as 1.
        if ((promptControllerType != 2)
                && (promptControllerType != 3)) {
            if (maxValueCount > 1 || minValueCount > 1) {
                MessageFormatter errorMsg = BaseIntegResourceBundle
                        .getMessageFormatter("ProcInfoMaps.MinMaxValueNotApply.txt");
                throw new MetadataException(errorMsg);
            } else {
                maxValueCount = 1;
                minValueCount = 1;
            }
        } else {
            // E.g. type 2 with max -1 and min 0 gives min 1 and max Integer.MAX_VALUE; a max of 0
            // or 1 is rejected, as is any max below min.
            minValueCount = minValueCount > 1 ? minValueCount : 1;
            maxValueCount = (maxValueCount > 1) ? maxValueCount : ((maxValueCount == -1) ? Integer.MAX_VALUE
                            : maxValueCount); // -1:means unlimited
            if (maxValueCount < 2 || maxValueCount < minValueCount) {
                MessageFormatter errorMsg = BaseIntegResourceBundle
                        .getMessageFormatter("ProcInfoMaps.InvalidMaxValueCount.fmt.txt", maxValueCount);
                throw new MetadataException(errorMsg);
            }
        }
        if (maxValueCount != -1) {
            // max != unlimited, valid max Vs min ?
            if (maxValueCount < minValueCount) {
                MessageFormatter errorMsg = BaseIntegResourceBundle
                        .getMessageFormatter("ProcInfoMaps.InvalidMinMaxValueCount.txt");
                // the maximum number is less than the minimum number of value
                // count
                throw new MetadataException(errorMsg);
            }
        }
        // promptType must match the definition's class or the cast fails; values outside 1 to 4
        // set nothing.
        switch (promptType) {
        case 1: {
            TextDefinition textDefinition = (TextDefinition) definition;
            textDefinition.setMinimumValueCount(minValueCount);
            if (maxValueCount != -1) {
                textDefinition.setMaximumValueCount(maxValueCount);
            }
            break;
        }
        case 2: {
            IntegerDefinition integerDefinition = (IntegerDefinition) definition;
            integerDefinition.setMinimumValueCount(minValueCount);
            if (maxValueCount != -1) {
                integerDefinition.setMaximumValueCount(maxValueCount);
            }
            break;
        }
        case 3: {
            DoubleDefinition dblDefinition = (DoubleDefinition) definition;
            dblDefinition.setMinimumValueCount(minValueCount);
            if (maxValueCount != -1) {
                dblDefinition.setMaximumValueCount(maxValueCount);
            }
            break;
        }
        case 4: {
            OLAPMemberNameDefinition olapMemberNameDefinition = (OLAPMemberNameDefinition) definition;
            olapMemberNameDefinition.setMinimumValueCount(minValueCount);
            if (maxValueCount != -1) {
                olapMemberNameDefinition.setMaximumValueCount(maxValueCount);
            }
            break;
        }
        }
    }

    private void validateNumber(Double doubleObj, int maxDecimal, boolean integerOnly) throws MetadataException {
        double dblValue = doubleObj.doubleValue();
        if (integerOnly) {
            // The tolerance is one-sided: 3.00000000001 passes as an integer, but 2.99999999999
            // does not, since its floor is 2.
            boolean isInteger = (Math.abs(dblValue - Math.floor(dblValue)) < 0.0000000001);
            if (!isInteger || Double.isInfinite(dblValue)) {
                MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidInteger.fmt.txt", doubleObj);
                throw new MetadataException(errorMsg);
            }
        } else {
            // Scale comes from Double.toString, so 1.25 has scale 2 and fails a max of 1, and 1.0
            // has scale 1 and fails a max of 0. NaN or infinity make valueOf throw
            // NumberFormatException.
            BigDecimal big = BigDecimal.valueOf(doubleObj);
            int scale = big.scale();
            // A maxDecimal of -1 means no limit on decimals.
            if (scale > maxDecimal && maxDecimal != -1) {
                MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter(
                        "ProcInfoMaps.ValueExceedsMaxDecimals.fmt.txt", dblValue, maxDecimal);
                throw new MetadataException(errorMsg);
            }
        }
    }

    private String getRelativePath(String mapPath) {
        mapPath = mapPath.trim();
        if ((mapPath.toUpperCase()).startsWith("SBIP://")) {
             int relPathIndex = mapPath.indexOf("/", "SBIP://".length());
             // no path after the repository name means the repository root
             mapPath = relPathIndex != -1 ? mapPath.substring(relPathIndex) : ""; //relative to iquery custom repos
        }
        // Only one trailing slash is removed.
        int index = mapPath.lastIndexOf("/"); //remove trailing delimiter
        if (((index != -1) && (index == (mapPath.length() - 1)))) {
           mapPath = mapPath.substring(0, index);
        }
        if (mapPath.length() == 0) {  // boundary case
            mapPath = "/";
        } else if (mapPath.charAt(0) != '/') {
            mapPath = "/" + mapPath; // insert leading delimiter
        }
        // With a custom repository set, its name is put in front, e.g. _customRepos followed by
        // "/Reports".
        if (_customRepos != null) {
            mapPath = _customRepos.concat(mapPath);
        }
        return mapPath;
    }

    public SessionContextInterface getSessionContext() {
        return _session;
    }
 }
