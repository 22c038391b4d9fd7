package com.ralnoro.iquery.baseinteg;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatAttributes;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatCategory;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescriptionUtil;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatException;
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
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.storage.editableproperties.SectionedPropertyList;
import com.ralnoro.storage.editableproperties.SectionedPropertyMap;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

public class ProcInfoMaps {

    private InformationMap _map = null;                // BI map being manipulated
    // Properties used to store the data passed in by the KEYWORD options.
    private Properties _options;

    private boolean _createTargetFolder = false; // Indicates whether a target folder is to be created
    private boolean _noVerify = false;          // Indicates whether verification is skipped


    ////////////////////////////////////////////////////////////////////////
    /**
     * Checks for valid or usable format. Makes sure that both the format
     * and the data type are correct when seen together.
     * @param dataItem  the dataItem object being checked
     * @param format    the format to be applied to the dataItem
     * @param isUserSpecifiedFormat if true, then the user specified the format;
     * if false, then we generated it on the fly (using the user-specified format
     * for the rounding rule).
     * @return boolean  true if the format is valid, false if it's not
     */
    private boolean isValidFormat(DataItem dataItem, String format,
                                  boolean isUserSpecifiedFormat) {

        // The data item's own check must pass first. A format that cannot be parsed is also
        // rejected.
        if (!dataItem.isValidFormat(format)) {
            return false;
        }

        SASFormatAttributes formatAttr;

        try {
            formatAttr = SASFormatDescriptionUtil.getFormatAttributes(format);
        }
        catch (SASFormatException e) {
            return false;
        }

        SASFormatCategory formatCategory = formatAttr.getType();
        int exprType = dataItem.getExpressionType();

        // This check comes before the switch, so user-defined formats are accepted for every
        // expression type, including types the switch rejects.
        if (formatCategory == SASFormatCategory.USER_DEFINED_CATEGORY) {
            return true; // everything works with "user defined" formats
        }
        switch(exprType) {
        case 3:     // -> character formats only
            if (formatCategory != SASFormatCategory.CHARACTER_CATEGORY) {
                return false;
            }
            break;
        case 2:     // -> numeric, currency conversion or date/datetime formats;
            // A user-specified format may be date/time, numeric or currency conversion. A
            // generated format must be numeric.
            if (isUserSpecifiedFormat) {    // user-specified format
                if (formatCategory != SASFormatCategory.DATE_TIME_CATEGORY &&
                    formatCategory != SASFormatCategory.NUMERIC_CATEGORY &&
                    formatCategory != SASFormatCategory.CURRENCY_CONVERSION_CATEGORY) {
                    return false;
                }
            }
            else if (formatCategory != SASFormatCategory.NUMERIC_CATEGORY) {
                return false;
            }
            break;
        case 4:
        case 5:
        case 6:     // -> date/datetime/numeric or currency conversion formats;
            // A user-specified format may be date/time, numeric or currency conversion. A
            // generated format must be date/time.
            if (isUserSpecifiedFormat) {    // user-specified format
                if (formatCategory != SASFormatCategory.DATE_TIME_CATEGORY &&
                    formatCategory != SASFormatCategory.NUMERIC_CATEGORY &&
                    formatCategory != SASFormatCategory.CURRENCY_CONVERSION_CATEGORY) {
                    return false;
                }
            }
            else if (formatCategory != SASFormatCategory.DATE_TIME_CATEGORY) {
                return false;
            }
            break;
        // Any other expression type rejects every format that is not user-defined.
        default:
            return false;
        }
        return true;
    }

    ////////////////////////////////////////////////////////////////////////
    /**
     * Copies all of the explicit permissions from one object to another.
     * Nothing is copied when both objects are equal or share the same
     * repository id. Existing explicit permissions on the target are
     * cleared first.
     *
     * This method Updates all changes into the metadata repository
     * (by calling updateMetadataAll on the tarObj)
     *
     * @param srcObj        the MetadataInterface object containing explicit
     *                      permissions to copy from.
     * @param tarObj        the MetadataInterface object to copy explicit
     *                      permissions to.
     * @return true if the target's permissions were changed
     */
    private boolean copyAllExplicitPermissions(MetadataInterface srcObj,
                                               MetadataInterface tarObj) throws Exception {
        // The same object, or an object with the same repository id, returns before anything is
        // cleared, so an object is never stripped of its own permissions by copying onto itself.
        if (srcObj.equals(tarObj)) {
            return false;
        }
        if (srcObj.getReposId().equalsIgnoreCase(tarObj.getReposId())) {
            return false;
        }

        // Clearing is written to the repository on its own, before the source and target checks
        // below run. If a check throws, the target stays cleared. From here on, the result is true
        // if anything was cleared, even if nothing is copied.
        boolean bChanged = clearExplicitPermissions(tarObj);

        Random aceRand = new Random();

        Object srcJomaObj = srcObj.getRepositoryEntity();
        if (!(srcJomaObj instanceof Root)) {
            throw new IllegalArgumentException();
        }
        Root srcRoot = (Root) srcJomaObj;

        Object tarJomaObj = tarObj.getRepositoryEntity();
        if (!(tarJomaObj instanceof Root)) {
            throw new IllegalArgumentException();
        }
        Root tarRoot = (Root) tarJomaObj;

        MdObjectStore jomaStore = (MdObjectStore) tarRoot.getObjectStore();
        String repositoryID = tarRoot.getRepositoryID();
        MdFactory factory = jomaStore.getFactory();

        AssociationList srcACList = srcRoot.getAccessControls(true);
        int numSrcAC = srcACList.size();
        // With no source access controls, the target is left cleared, and the result reflects only
        // the clearing.
        if (numSrcAC == 0) {
            return bChanged;
        }

        AssociationList tarACList = tarRoot.getAccessControls(true);
        int numTarAC = tarACList.size();
        // Clearing removes only entries and templates, so any other access control left on the
        // target makes this throw.
        if (numTarAC != 0) {
            throw new IllegalArgumentException();
        }

        boolean bCopied = false;

        // Copy entries from the source to the target
        Iterator srcACIter = srcACList.iterator();
        while (srcACIter.hasNext()) {
            Object aclObj = srcACIter.next();
            if (aclObj instanceof AccessControlEntry) {
                AccessControlEntry srcACEObj = (AccessControlEntry) aclObj;
                AssociationList srcIdList = srcACEObj.getIdentities(true);
                AssociationList srcPermList = srcACEObj.getPermissions(true);
                PermissionCondition srcPermCond = null;
                AssociationList srcPermCondList = srcACEObj.getAssociatedConditions(true);
                // Only the first associated condition is copied; any further conditions on the
                // source entry are not carried over.
                if (srcPermCondList.size() > 0) {
                    srcPermCond = (PermissionCondition) srcPermCondList.get(0);
                }
                // Entries with no identities or no permissions are not copied at all.
                if ((srcIdList.size() == 0) || (srcPermList.size() == 0)) {
                    continue;
                }
                // Each copied entry gets a new name made of the prefix and a random 64-bit value
                // in hex. For example, nextLong() returning 255 gives "ProcINFOMAPS-ff", and a
                // negative value gives 16 hex digits.
                String suffix = Long.toHexString(aceRand.nextLong());
                AccessControlEntry tarACEObj =
                      (AccessControlEntry) factory.createComplexMetadataObject(
                          jomaStore, "ProcINFOMAPS-" + suffix,
                          "AccessControlEntry", repositoryID);
                // The description records the origin as "<-name[desc]" of the source object.
                tarACEObj.setDesc("<-" + srcACEObj.getName() + "[" + srcACEObj.getDesc() + "]");
                // Copy the Identities and Permissions
                Iterator srcIdsIter = srcIdList.iterator();
                while (srcIdsIter.hasNext()) {
                    Identity identity = (Identity) srcIdsIter.next();
                    // The identities and permissions are the source's own objects, linked to the
                    // new entry rather than recreated.
                    tarACEObj.getIdentities().add(identity);
                }
                Iterator srcPermsIterator = srcPermList.iterator();
                while (srcPermsIterator.hasNext()) {
                    Permission permission = (Permission) srcPermsIterator.next();
                    tarACEObj.getPermissions().add(permission);
                }
                if (srcPermCond != null) {
                    // The new condition shares its entry's name suffix, and only its text is
                    // carried over.
                    PermissionCondition tarPermCond =
                            (PermissionCondition) factory.createComplexMetadataObject(
                                jomaStore, "ProcINFOMAPS-" + suffix,
                                "PermissionCondition", repositoryID);
                    tarPermCond.setDesc("<-" + srcPermCond.getName() + "[" + srcPermCond.getDesc() + "]");
                    tarPermCond.setText(srcPermCond.getText());
                    tarACEObj.setAssociatedCondition(tarPermCond);
                }
                tarACList.add(tarACEObj);
                bCopied = true;
                continue;
            } // instanceof AccessControlEntry

            if (aclObj instanceof AccessControlTemplate) {
                AccessControlTemplate srcACTObj = (AccessControlTemplate) aclObj;
                // Templates are shared objects, so the same template is linked to the target
                // rather than duplicated.
                tarACList.add(srcACTObj); // add to list, but do not make a copy
                bCopied = true;
                continue;
            } // instanceof AccessControlTemplate
        } // for each srcACEObj
        // Update a properly formed metadata object list to the metadata repository
        if (bCopied) {
            tarRoot.updateMetadataAll();
            bChanged = true;
        }
        return bChanged;
    }

    /**
     * Clears all of the explicit permissions from one object.
     * Access control entries are deleted; access control templates are
     * only removed from the object's list.
     *
     * This method Updates all changes into the metadata repository
     * (by calling updateMetadataAll on the tarObj)
     *
     * @param tarObj        the MetadataInterface object whose explicit
     *                      permissions are cleared.
     * @return true if the permissions were cleared, false if none were found.
     * @exception Exception if any problem occurs.
     */
    private boolean clearExplicitPermissions(MetadataInterface tarObj)
            throws Exception {
        Object jomaObjx = tarObj.getRepositoryEntity();
        if (!(jomaObjx instanceof Root)) {
            throw new IllegalArgumentException();
        }
        Root jomaObj = (Root) jomaObjx;

        // With no access controls, nothing is updated and false is returned.
        AssociationList acList = jomaObj.getAccessControls(true);
        int numAC = acList.size();

        if (numAC == 0) {
            return false;
        }

        boolean bChanged = false;

        Iterator acIter = acList.iterator();
        while (acIter.hasNext()) {
            Object acObj = acIter.next();
            if (acObj instanceof AccessControlEntry) {
                AccessControlEntry aclObj = (AccessControlEntry) acObj;
                // Removal goes through the iterator so the list can change while it is being
                // walked. The entry is then deleted from the repository.
                acIter.remove();
                aclObj.delete();;
                bChanged = true;
                continue;
            } // instanceof AccessControlEntry

            if (acObj instanceof AccessControlTemplate) {
                // Templates may be used by other objects, so they are only detached here, never
                // deleted.
                acIter.remove(); // removed from the list only, not deleted
                bChanged = true;
                continue;
            } // instanceof AccessControlTemplate
        } // for each acObj

        // Updates all changes into the metadata repository
        if (bChanged) {
            jomaObj.updateMetadataAll();
        }
        return bChanged;
    }


    ///////////////////////////////////////////////////////////////////////////////////
    /** This method sets the current required tables on the information map.
     * The last RequiredDataSources rule of the map is updated with the
     * tables in dsTableList according to the actionID (8 removes the tables,
     * 4 adds the tables that are not yet present). If the resulting list
     * is empty, the RequiredDataSources rule is removed from the map.
     */
    private void setRequiredTables(List dsTableList, int actionID)
            throws MetadataException {

        List rdsList = _map.getObjects(false, RequiredDataSources.class);
        List dataSources = null;
        RequiredDataSources requiredDS = null;
        // Only the last rule is read and updated; earlier rules in the list are ignored.
        if (rdsList != null && rdsList.size() > 0) {
             // get the last one in the list, all others should have been removed
            requiredDS = (RequiredDataSources) rdsList.get(rdsList.size() - 1);
            dataSources = requiredDS.getDataSources();
        }

        // A null result leaves the map untouched. This happens when removing from a map without a
        // rule, or for an action other than 8 or 4 with no rule.
        dataSources = setRequiredTables(dataSources, dsTableList, actionID);

        if (dataSources != null) {
            // When no tables remain, the existing rule is removed and no new rule is created.
            if (dataSources.size() == 0) {
                if (requiredDS != null) {
                    // remove the rule from the map
                    _map.removeBusinessRule(requiredDS);
                }
            } else {
                if (null == requiredDS) {
                    // A rule is created only when at least one table remains.
                    requiredDS = _map.newRequiredDataSources();
                }
                requiredDS.setDataSources(dataSources);
                // register the object (or in this case, verify and refresh)
                 _map.addBusinessRule(requiredDS);
            }
        }
    }

    private List setRequiredTables(List dataSources, List dsTableList, int action)
            throws MetadataException {

        // Any action other than 8 or 4 returns the list unchanged.
        if (action == 8) {          // remove the given tables
            if (dataSources != null && dataSources.size() > 0) {
                dataSources.removeAll(dsTableList);
            }
        } else if (action == 4) {   // add the given tables not yet present
            if (dataSources != null && dataSources.size() > 0) {
                if (dsTableList.size() > 0) {
                    Iterator it = dsTableList.iterator();
                    while (it.hasNext()) {
                        Object obj = it.next();
                        // Tables already present are skipped, so adding the same table twice keeps
                        // one entry.
                        if (!dataSources.contains(obj)) {
                            dataSources.add(obj);
                        }
                    }
                }
            } else {
                // With no existing tables, the caller's list object itself is returned, not a
                // copy. An empty caller list therefore leads to the rule being removed.
                dataSources = dsTableList;
            }
        }

        return dataSources;
    }

    ///////////////////////////////////////////////////////////////////////////////
    /** Set the value of boolean options.
     *
     * @param initCap whether the first letter of each word is changed to
     *               uppercase
     * @param replaceUnderscores  whether the underscore character is replaced
     *                                     with the space character
     * @param useLabels whether the table and column labels are used when
     *            metadata objects are created
     * @param createNew       whether the target folder is to be created
     * @param noVerify        whether verification is skipped
     * @param MLS_Id     value of the MLS_ID option
     */
    private void setBooleanOptions(boolean initCap,
                                   boolean replaceUnderscores,
                                   boolean useLabels,
                                   boolean createNew,
                                   boolean noVerify,
                                   boolean MLS_Id) {

        // Every option key is always written, as the strings "1" or "0".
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

        // These two flags are kept in fields and are not stored in the options.
        _createTargetFolder = createNew;
        _noVerify = noVerify;
    }

    private String getMapAbsolutePathName(BriefInformationMap briefMap)
            throws Exception { // NOSONAR: Exception type

        // A null map gives a null path rather than an exception.
        if (briefMap == null) {
            return null;
        }

        PathUrl url = briefMap.getPathUrl();
        String absoluteName = url.getAbsolutePath();
        return absoluteName;
    }

    // -------- Methods for Import
    // -------- and Export of Language Specific Properties


    /**
     * Attempts to load the localized property file, using the given Locale,
     * searching for:
     *    for incoming locale['xx', 'YY']
     *        "prefix_xx_YY.locprop" file else
     *        "prefix_xx.locprop" file
     *    for a locale without language
     *        "prefix.locprop" file
     * then throws a MetadataException if no localized properties file
     * could be found.
     *
     * @param locale  the Locale object to be searched for.
     * @param parentDirectory the File object of the directory to search
     *                for locprop files.
     * @param prefix  the String prefix to be searched for.
     */
    private
    SectionedPropertyMap loadLocalizedProperties(Locale locale,
                                    File parentDirectory,
                                    String prefix
                                    ) throws MetadataException {

        List propFiles = new ArrayList();
        String propFilename;
        File propFile;
        // For prefix "map" and locale fr_CA, "map_fr_CA.locprop" is tried and then
        // "map_fr.locprop". A locale with a language never falls back to "map.locprop". A locale
        // without a language tries only "map.locprop", even if it has a country.
        if (locale.getLanguage().length() > 0) {
            if (locale.getCountry().length() > 0) {
                propFilename = prefix + "_" +
                           locale.getLanguage() + "_" +
                           locale.getCountry() +
                           ".locprop";
                File propFile1 = new File(parentDirectory, propFilename);
                propFiles.add(propFile1);
            }
            propFilename = prefix + "_" +
                            locale.getLanguage() +
                            ".locprop";
            File propFile1 = new File(parentDirectory, propFilename);
            propFiles.add(propFile1);
        } else {
            propFilename = prefix + ".locprop";
            propFile = new File(parentDirectory, propFilename);
            propFiles.add(propFile);
        }

        Reader rdr = null;
        SectionedPropertyMap localizedPropertyMap = null;
        Iterator iter = propFiles.iterator();
        // Candidates are tried from most to least specific, and the first that opens and loads
        // wins. Any failure, missing or unreadable, moves on to the next candidate.
        while (iter.hasNext()) {
            propFile = (File) iter.next();
            try {
              rdr = new InputStreamReader(
                    new FileInputStream(propFile),
                    Charset.forName("US-ASCII"));
              localizedPropertyMap = new SectionedPropertyMap();
              localizedPropertyMap.load(rdr);
              rdr.close();
              break;
            } catch (Exception e) {
              continue;
            }
        } // while (iter.hasNext());

        // The error names the last candidate tried: the language-only name, or the prefix-only
        // name.
        if (localizedPropertyMap == null) {
            String[] args = new String[2];
            args[0] = propFilename;    // <Property File Name>
            args[1] = parentDirectory.getAbsolutePath(); // <Directory Path>
            MessageFormatter message =
                getMessageFormatter("ProcInfoMaps.NoImportFile.fmt.txt", args);

            throw new MetadataException(message);
        }

        return localizedPropertyMap;
    }

    /**
     * Gets the local properties file to write or read the localized properties.
     * The file separator is prepended unless the name ends with it, and
     * ".locprop" is appended unless the name already ends with it.
     *
     * @param locPropFileName the file name or the name including the path
     *                        where the localized properties file is to be
     *                        written.
     * @param toExport       not used.
     */
    private File getLocPropFile(String locPropFileName, boolean toExport) {

        String separator = System.getProperty("file.separator"); //$NON-NLS-1$
        StringBuilder sb = new StringBuilder();

        // The separator is added in front unless the name ends with it. On a "/" separator, "out"
        // becomes "/out.locprop".
        if (!locPropFileName.endsWith(separator)) {
            sb.append(separator);
        }
        sb.append(locPropFileName);
        // Only ".locprop" and ".LOCPROP" count as the extension. A mixed-case ".LocProp" gets
        // ".locprop" appended again.
        if (!locPropFileName.endsWith(".locprop") //$NON-NLS-1$
                               && !locPropFileName.endsWith(".locprop".toUpperCase()) //$NON-NLS-1$
                        ) {
            sb.append(".locprop"); //$NON-NLS-1$
        }

        return new File(sb.toString());
    }

    /**
     * Writes the sections to the local properties file.
     *
     * @param sections   the sections that contain the localized text
     * @param locPropFileName the name of the localized properties file to be
     *                   written.
     */
    private void writeToLocPropFile(SectionedPropertyList sections,
                                    String locPropFileName)
                                     throws Exception { // NOSONAR: Exception type

        File locPropFile = getLocPropFile(locPropFileName, true);
        // An existing file at this path is overwritten.
        OutputStream os = new FileOutputStream(locPropFile);
        // Written as US-ASCII so loadLocalizedProperties reads it back with the same charset.
        sections.save(os, Charset.forName("US-ASCII"));
        os.close();

    }


    // -------- Utility Methods --------
    /**
     * This function is used to handle the '%' special scenario in properties format.
     *
     * @param s the string with % to be handled
     */
    private String percentSignHandling(String s) {
        char percentSign = '%';
        // Each '%' is doubled. "a%b" becomes "a%%b", and "%%" becomes "%%%%".
        int index = s.indexOf(percentSign, 0);

        // If string contains no %, get original string
        if (index == -1) {
            return s;
        }

        StringBuffer printableString = new StringBuffer();
        int beginIndex = 0;
        // Double the % signs if any by using the StringBuffer
        while (index > -1 && index < s.length()) {
            // The index moves past the '%' so that the copied slice ends with it and the next
            // search starts after it.
            index++;
            printableString.append(s.substring(beginIndex, index));
            printableString.append(percentSign);
            beginIndex = index;
            index = s.indexOf(percentSign, beginIndex);
        }
        printableString.append(s.substring(beginIndex));

        return printableString.toString();
    }


    ///////////////////////////////////////////////////////////////////////////
    // Get messages with no arguments from the resource bundle.
    protected static String getMessage(String key) {
        return (BaseIntegResourceBundle.getStringResource(key));
    }

    // Get messages with arguments from the resource bundle.
    protected static String getMessage(String key, Object[] args) {
        return (BaseIntegResourceBundle.getMessageString(key, args));
    }

    // Get messages with no arguments from the resource bundle.
    protected static MessageFormatter getMessageFormatter(String key) {
        return (BaseIntegResourceBundle.getMessageFormatter(key));
    }

    // Get messages with arguments from the resource bundle.
    protected static MessageFormatter getMessageFormatter(String key,
            Object[] args) {
        return (BaseIntegResourceBundle.getMessageFormatter(key, args));
    }

}
