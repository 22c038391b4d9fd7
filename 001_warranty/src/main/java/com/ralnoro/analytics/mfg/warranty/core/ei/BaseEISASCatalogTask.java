/*
 * Reads Emerging Issues graphic results, stored as meta XML entries in a SAS catalog, and builds
 * AnalysisResult objects from them. getAnalysisResult forms a cache key, then either reads the
 * serialized file cache or calls getAnalysisResultFromCatalog. That method names the entry with
 * getCatalogEntryName, loads it through the inner EICatalogReader and parses it with
 * AnalysisViewParser. The clone flag set at construction bypasses the cache and is also passed to
 * the parser. EICatalogReader maps the EI type and report id to a catalog name and a library, then
 * delegates to the inherited readCatalogEntry.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.queueapi.client.XMLUtil;
import com.ralnoro.analytics.mfg.warranty.core.analysis.AnalysisViewParser;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSASCatalogTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.Schema;
import com.ralnoro.analytics.mfg.warranty.core.util.MiscUtil;
import com.ralnoro.analytics.mfg.warranty.core.util.ResourceReader;
import com.ralnoro.analytics.mfg.warranty.core.util.SerializedFileCacheManager;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

abstract public class BaseEISASCatalogTask extends BaseSASCatalogTask {

    /**
     * Compared without regard to case against EICatalogAttributes.getAttributeType() in
     * getCatalogEntryName to pick the entry prefix; they are the only two non-baseline types
     * accepted there.
     */
    protected final static String ATTRTYPE_PRODUCTION_PERIOD = "ProductionPeriod";
    protected final static String ATTRTYPE_CLAIM_PERIOD = "ClaimPeriod";



    protected ID _alertOrganizerId;
    /**
     * When true, getAnalysisResult neither reads nor writes the serialized cache, and the flag is
     * also handed to AnalysisViewParser.parse.
     */
    protected boolean _clone = false;


    public BaseEISASCatalogTask(SessionInfo si, ID alertOrganizerId, boolean clone) {
        super(si);
        _alertOrganizerId = alertOrganizerId;
        _clone = clone;
    }

    protected boolean getCloneGraphics() {
        return _clone;
    }

    /**
       @return Always "eiInternal.finalGraphicResults".
    */
    @Override
    public String getResultName() {
        return BaseFetchEIGraphicResultsCommand.ITCPARAM_INTERNAL_FINAL_GRAPHIC_RESULTS;
    }

    /**
       Returns the meta XML file name for:
       <ul>
       <li>a baseline graphic
       <pre>baseline_&lt;unique defined entity&gt;</pre>
       <li>the production period
       <pre>eimatrix_&lt;unique defined entity&gt;</pre>
       <li>the claim period
       <pre>model_a_&lt;unique defined entity&gt;</pre>
       </ul>
     */
    protected String getCatalogEntryName(EICatalogAttributes catAttrs) {
        String metaFileName = null;

        // The baseline flag is tested first, so a baseline graphic always gets the "baseline_"
        // prefix whatever its attribute type.
        if (catAttrs.getBaseline()) { //it's a baseline graphic
            metaFileName = MiscUtil.getMetaXMLFileName("baseline_" + catAttrs.getUniqueDefinedEntity());
        }
        else {
            // Matching ignores case, so "claimperiod" also selects "model_a_"; a null attribute
            // type would throw NullPointerException on the next line.
            String attrType = catAttrs.getAttributeType();
            if (attrType.equalsIgnoreCase(ATTRTYPE_PRODUCTION_PERIOD)) {
                metaFileName = MiscUtil.getMetaXMLFileName("eimatrix_" + catAttrs.getUniqueDefinedEntity());
            }
            else if (attrType.equalsIgnoreCase(ATTRTYPE_CLAIM_PERIOD)) {
                metaFileName = MiscUtil.getMetaXMLFileName("model_a_" + catAttrs.getUniqueDefinedEntity());
            }
            else {
                // Any other type fails here instead of yielding a null name;
                // getAnalysisResultFromCatalog wraps this in a WarrantyException that names the
                // alert.
                throw new IllegalStateException("Found invalid Emerging Issues attribute type [" + attrType + "]");
            }
        }
        return metaFileName;
    }

    /**
       Constructs a cache key and then returns the SAS analysis result object,
       read from the cache or from the SAS catalog. When cloning graphics the
       cache is bypassed.
    */
    protected AnalysisResult getAnalysisResult(EIType analType, ID runGroupId, ID alertId, EICatalogAttributes catAttrs) throws WarrantyException {
        // The key holds analysis type, run group, session locale and alert id. The locale is part
        // of it because the parser builds the result for that locale, so sessions with different
        // locales get separate cache entries.
        String[] keys = new String[catAttrs == null ? 4 : 5];
        keys[0] = analType.getMetadataName();
        keys[1] = runGroupId.getInternalRep();
        keys[2] = getSessionInfo().getLocale().toString();
        keys[3] = alertId.getInternalRep();
        if ( catAttrs != null ) {
            // The fifth part separates the graphics of one alert; for example type
            // "ProductionPeriod", baseline true, report "R1", entity "E" gives
            // "ProductionPeriod_T_R1_E".
            keys[4] = catAttrs.getAttributeType()
                + "_"
                + (catAttrs.getBaseline() ? "T" : "F")
                + "_"
                + catAttrs.getReportId()
                + "_"
                + catAttrs.getUniqueDefinedEntity();
        }

        AnalysisResult result = null;

        // Cloning always rereads the catalog and leaves the cache untouched, so a cloned result is
        // never stored for later non-clone calls.
        if (getCloneGraphics()) {
            result = getAnalysisResultFromCatalog(alertId, catAttrs, false);
        }
        else {
            // A null return counts as a miss. The freshly read result is then written under the
            // same keys, so the next call with identical keys skips the catalog. Both paths pass
            // useWork false and so read from the user schema, not WORK.
            result = (AnalysisResult) SerializedFileCacheManager.instance()
                .readObjectFromCache("AnalysisResult", keys, null);
            if (result == null) {
                result = getAnalysisResultFromCatalog(alertId, catAttrs, false);
                SerializedFileCacheManager.instance()
                    .writeObjectToCache("AnalysisResult", keys, result, null);
            }
        }

        return result;
    }

    /**
       Returns a SAS analysis result object composed from reading several metadata files
       stored in the same SAS catalog.
    */
    protected AnalysisResult getAnalysisResultFromCatalog(ID alertId, EICatalogAttributes catAttrs, boolean useWork) throws WarrantyException {
        AnalysisResult result = null;
        try {
            //Get the report id for the catalog
            String reportIdStr = catAttrs.getReportId();
            ID reportId = new ID(reportIdStr);

            //Reader for the entries of the report's catalog
            EICatalogReader catalogReader = new EICatalogReader(catAttrs.getEIType(), reportId, useWork);

            String metaFileName = getCatalogEntryName(catAttrs);

            String xml = (String) catalogReader.read(metaFileName);
            // A missing entry becomes EI_GRAPHIC_RESULT_NOT_FOUND, carrying the entry name and the
            // alert id as message arguments.
            if (xml == null) {
                throw new WarrantyException(ErrorCode.EI_GRAPHIC_RESULT_NOT_FOUND,
                    new String[]{ metaFileName, alertId.getInternalRep() });
            }

            try {
                // parse to a DOM and create the result
                Document analysisViewDoc = XMLUtil.parse(xml, false);
                // The reader is handed to the parser, so any further entries it loads come from
                // the same library and catalog. SAX and IO parse failures both map to
                // ANAL_RESULT_CATALOG_READ_ERROR.
                result = AnalysisViewParser.parse(analysisViewDoc, getSessionInfo().getLocale(), catalogReader, getCloneGraphics(), alertId);
            }
            catch (SAXException e) {
                throw new WarrantyException(ErrorCode.ANAL_RESULT_CATALOG_READ_ERROR, e);
            }
            catch (IOException e) {
                throw new WarrantyException(ErrorCode.ANAL_RESULT_CATALOG_READ_ERROR, e);
            }
        }
        catch (WarrantyException we) {
            throw we;
        }
        catch (Exception e) {
            throw new WarrantyException("Failed to get analysis result from alert: "
                + alertId.getInternalRep(),e);
        }
        return result;
    }

    /**
     * Given an compound ID string in the EI driver, get the
     * corresponding parts, based on the ordinal position.
     */
    protected String getNthCompoundIdValue(String compoundKey, int itemToSelect) {
    	// Reads the first itemToSelect tokens separated by "|" and keeps the last one, so
    	// selection is 1-based: "A|B|C" with 2 gives "B". An index past the end gives the last
    	// token ("C" for 5). An index of 0 or less, or an empty key, gives null. StringTokenizer
    	// merges adjacent delimiters, so "A||C" with 2 gives "C".
    	String nthValue = null;
    	 // find the token (delimiter) in the uniqued defined entity (using 1-index)
       StringTokenizer tokens = new StringTokenizer(compoundKey, "|");
       int count = tokens.countTokens();
       for (int i=0; i<count && i<itemToSelect;i++) {
           nthValue = tokens.nextToken();
       }
       return nthValue;
    }

    /**
     * An inner class, so it can use the enclosing task's session info, logger and
     * readCatalogEntry; each instance is bound to one EI type, one report and one library.
     */
    protected class EICatalogReader implements ResourceReader {

        private EIType _eiType = null;
        private ID _reportId = null;
        private String _schemaName;


        /**
         * A null type or report id is rejected at once. useWork selects the "WORK" library;
         * otherwise the session's USERRL schema name is used.
         */
        public EICatalogReader(EIType eiType, ID reportId, boolean useWork) {

            if (reportId == null)
                throw new IllegalStateException("Null report ID");
            if (eiType == null)
                throw new IllegalStateException("Null EIType");

            _eiType = eiType;
            _reportId = reportId;

            if (useWork) _schemaName = "WORK";
            else _schemaName = Schema.USERRL.getName(getSessionInfo());
        }

        /**
           Reads the named entry from the report's catalog. Automated EI alerts
           use the catalog "ei_&lt;report id&gt;", analytical and threshold
           alerts use the report id itself.
         */
        public Object read(String resourceName) throws WarrantyException {

            String catalogName = null;
            if ( _eiType.equals(EIType.AUTOMATED) ) {
                catalogName = "ei_" + _reportId.getInternalRep();
            }
            else if ( _eiType.equals(EIType.ANALYTICAL) )  {
                catalogName = _reportId.getInternalRep();
            }
            else if ( _eiType.equals(EIType.THRESHOLD) )  {
                catalogName = _reportId.getInternalRep();
            }
            else {
                // Any other EIType, NEWMODEL included, has no catalog mapping and fails here.
                throw new IllegalArgumentException("Unknown EIType [" + _eiType + "]");
            }

            try {
                _logger.info("CatalogReader.read: [lib=" + _schemaName + ", catalog=" + catalogName + ", file=" + resourceName + "]");
                // The entry comes back as a String that may be null; getAnalysisResultFromCatalog
                // reports that case.
                String xml = readCatalogEntry(_schemaName, catalogName, resourceName);
                return xml;
            }
            catch (FileNotFoundException e) {
                _logger.error("EICatalogReader.read, Not found: [lib=" + _schemaName + ", catalog=" + catalogName + ", file=" + resourceName + "]", e);
                throw new WarrantyException(ErrorCode.EI_GRAPHIC_CATALOG_FILE_NOT_FOUND,
                    new String[]{ catalogName, _schemaName, resourceName, e.getLocalizedMessage() });
            }
            catch (IOException e) {
                _logger.error("EICatalogReader.read, IOException: [lib=" + _schemaName + ", catalog=" + catalogName + ", file=" + resourceName + "]", e);
                throw new WarrantyException(ErrorCode.EI_GRAPHIC_CATALOG_FAILED_ACCESS,
                    new String[]{ catalogName, _schemaName, resourceName});
            }
            catch (QueuingException e) {
                _logger.error("EICatalogReader.read, Unknown error: [lib=" + _schemaName + ", catalog=" + catalogName + ", file=" + resourceName + "]", e);
                throw new WarrantyException(ErrorCode.EI_GRAPHIC_CATALOG_FAILED_ACCESS,
                    new String[]{ catalogName, _schemaName, resourceName});
            }
        }

    }

}
