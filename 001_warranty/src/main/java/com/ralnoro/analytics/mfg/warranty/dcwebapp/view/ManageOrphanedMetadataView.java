package com.ralnoro.analytics.mfg.warranty.dcwebapp.view;

import com.ralnoro.analytics.mfg.queue.dcwebapp.DCConst;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.queue.client.OrphanedDataHeader;
import com.ralnoro.analytics.mfg.warranty.coreapi.queue.client.OrphanedDataItem;

import java.util.List;
import java.util.Map;

/**
 * Lists orphaned metadata server objects or orphaned domain objects, with a link to fix them up.
 */

public class ManageOrphanedMetadataView extends BaseWarrantyView {

    /**
     * Model attribute name {@value #MODELATTR_ORPHANED_DATA_HEADERS} specifies the list of {@link OrphanedDataHeader} objects of orphaned data items.
     */
    public static final String MODELATTR_ORPHANED_DATA_HEADERS = "modattrOrphanedDataHeaders";

    private static final String[] REQUIRED_MODEL_ATTRIBUTE_NAMES = {
        MODELATTR_ORPHANED_DATA_HEADERS,
    };

    /**
     * setMetadataType sets these five fields together. metadataType stays null until then, which
     * getPageContent checks.
     */
    private String metadataType;
    private boolean updateMetadataServer = false;
    private String pageName;
    private String linkLabelKey;
    private String noneToManageKey;

    /**
     * No-arg constructor.
     */
    public ManageOrphanedMetadataView() {
        super();
    }

    /**
     * Specifies whether you are managing objects on the metadata server (OMR) or domain objects.
     * @param metadataType String identifying the target for managing the objects: "DomainObjects" or "ServerObjects"
     */
    public void setMetadataType(final String metadataType) {
        // Matching ignores case. A null argument throws NullPointerException at the comparison,
        // and any other unrecognised value throws IllegalArgumentException.
        this.metadataType = metadataType;

        if (metadataType.equalsIgnoreCase("ServerObjects")) {
            this.updateMetadataServer = true;
            this.pageName = "manageOrphanedMetadataObjects.dc";
            this.linkLabelKey = "jobStat.orphanedMetadataObjects.deleteOrphanedMetadataOperation.txt";
            this.noneToManageKey = "jobStat.orphanedMetadataObjects.noneToManage.txt";

        } else if (metadataType.equalsIgnoreCase("DomainObjects")) {
            this.updateMetadataServer = false;
            this.pageName = "manageOrphanedDomainObjects.dc";
            this.linkLabelKey = "jobStat.orphanedDomainObjects.createMetadataForOrphanedDomainObjectsOperation.txt";
            this.noneToManageKey = "jobStat.orphanedDomainObjects.noneToManage.txt";

        } else {
            throw new IllegalArgumentException("Invalid metadata type parameter value: [" + metadataType + "]");
        }
    }

    protected void registerRequiredModelAttributeNames(final List<String> requiredNames) {

        for (int i = 0; i < REQUIRED_MODEL_ATTRIBUTE_NAMES.length; i++) {
            requiredNames.add(REQUIRED_MODEL_ATTRIBUTE_NAMES[i]);
        }
    }

    protected void getPageContent(final StringBuffer sb, final Map<String, Object> model) throws Exception {
        // Fails early with a clear message when the view was never configured, before any output
        // is written.
        if (this.metadataType == null) {
            throw new IllegalArgumentException("No value for metadata type was configured.");
        }

        @SuppressWarnings("unchecked")
        final List<OrphanedDataHeader> allOrphanedDataHeaders = (List<OrphanedDataHeader>) model.get(MODELATTR_ORPHANED_DATA_HEADERS);

        getOrphanedMetadataObjects(sb, model, allOrphanedDataHeaders);
    }

    /**
     * Generates the orphaned objects page.
     * @param sb
     *            StringBuffer that output is written to.
     * @param model Map<String, Object>
     * @param allOrphanedDataHeaders List<OrphanedDataHeader>
     * @throws WarrantyException
     */
    private void getOrphanedMetadataObjects(final StringBuffer sb, final Map<String, Object> model,
        final List<OrphanedDataHeader> allOrphanedDataHeaders) throws WarrantyException {

        try {
            // The fix-up link, with FixUp=Y, appears only when at least one header of the
            // configured kind has items. Otherwise the none-to-manage message is shown.
            if (hasItemsToManage(allOrphanedDataHeaders, this.updateMetadataServer)) {
                final String operationName = RB.getStringResource(this.linkLabelKey);
                writeLink(sb, model, operationName, this.pageName, "FixUp", "Y");
            } else {
                writeBoldLine(sb, RB.getStringResource(this.noneToManageKey));

            }
            // Written after either branch.
            sb.append("</p>");

            final int cnt = allOrphanedDataHeaders.size();
            for (int i = 0; i < cnt; i++) {
                // A break goes before every header after the first, including headers the kind
                // filter below skips, so skipped headers can leave consecutive breaks.
                if (i > 0) {
                    sb.append("<br>");
                }

                final OrphanedDataHeader hdr = allOrphanedDataHeaders.get(i);

                // Only headers whose isForOMR matches the configured kind are listed. The others
                // are passed over.
                if (hdr.isForOMR() == this.updateMetadataServer) {
                    formatOrphanedDataListing(sb, hdr.getTitle(), hdr.getItems(), this.updateMetadataServer);
                }
            }

        } catch (Exception e) {
            // Every failure, including a null header list, is reported as a WarrantyException with
            // the cause attached.
            throw new WarrantyException("Failed to generate orphaned metadata objects page", e);
        }
    }

    /**
     * @param allOrphanedDataHeaders List<OrphanedDataHeader>
     * @param managingOMRObjects boolean
     * @return boolean
     */
    private boolean hasItemsToManage(final List allOrphanedDataHeaders, final boolean managingOMRObjects) {

        // Stops at the first header of the requested kind that has items. An empty list returns
        // false. Elements are cast to OrphanedDataHeader.
        boolean hasItemsToManage = false;
        int cnt = allOrphanedDataHeaders.size();
        for (int i = 0; !hasItemsToManage && (i < cnt); i++) {
            final OrphanedDataHeader hdr = (OrphanedDataHeader) allOrphanedDataHeaders.get(i);

            if ((hdr.getItems().size() > 0) && (hdr.isForOMR() == managingOMRObjects)) {
                hasItemsToManage = true;
            }
        }
        return hasItemsToManage;
    }

    /**
     * Writes the table of orphaned data
     * @param sb StringBuffer
     * @param title String
     * @param orphanedDataItems List
     * @param isOmrObject boolean Indicates whether the objects in this table correspond to the OMR or domain.
     */
    protected void formatOrphanedDataListing(final StringBuffer sb, final String title, final List orphanedDataItems, final boolean isOmrObject) {

        // Order is table start, column header row, then the title line inside the table.
        writeStartTable(sb);

        writeOrphanedDataHeader(sb, isOmrObject);

        writeBoldLine(sb, title);

        // An empty item list still gets a table, holding one empty row.
        if (orphanedDataItems.size() == 0) {
            writeEmptyTableRow(sb, 4);

        } else {
            for (int itemIdx = 0; itemIdx < orphanedDataItems.size(); itemIdx++) {
                final OrphanedDataItem item = (OrphanedDataItem) orphanedDataItems.get(itemIdx);

                writeOrphanedDataItemRow(sb, item, itemIdx, isOmrObject);
            }
        }

        writeEndTable(sb);
    }

    /**
     * Writes the table column headers
     * @param sb StringBuffer
     * @param isOmrObject boolean Indicates whether the objects in this table correspond to the OMR or domain.
     */
    protected void writeOrphanedDataHeader(final StringBuffer sb, final boolean isOmrObject) {
        sb.append("<tr><th>");
        sb.append(RB.getStringResource("jobStat.orphanedData.colId.txt"));
        sb.append("</th><th>");
        sb.append(RB.getStringResource("jobStat.orphanedData.colName.txt"));
        sb.append("</th><th>");

        // The third column depends on the kind: description for OMR objects, owner for domain
        // objects.
        if (isOmrObject) {
            sb.append(RB.getStringResource("jobStat.orphanedData.colDescription.txt"));
        } else {
            sb.append(RB.getStringResource("jobStat.orphanedData.colOwner.txt"));
        }
        sb.append("</th></tr>").append(DCConst.EL);
    }

    /**
     * Writes the row describing an orphaned data item.
     * @param sb StringBuffer
     * @param item OrphanedDataItem
     * @param fileInfoIdx int
     * @param isOmrObject boolean Indicates whether the objects in this table correspond to the OMR or domain.
     */
    protected void writeOrphanedDataItemRow(final StringBuffer sb, final OrphanedDataItem item, final int fileInfoIdx,
        final boolean isOmrObject) {

        sb.append("<tr");

        // Generate a pattern of alternating row shaded and not shaded.

        if ((fileInfoIdx % 2) == 1) {
            sb.append(" bgcolor=\"#D7D9F4\"");
        }

        sb.append("><td>").append(QueueClientUtil.getPrintValue(item.getKeyId()));
        sb.append("</td><td>").append(QueueClientUtil.getPrintValue(escapeHtml(item.getName())));

        sb.append("</td><td>");
        if (isOmrObject) {
            // The value is escaped first, so a null description or owner reaches getPrintValue as
            // null.
            sb.append(QueueClientUtil.getPrintValue(escapeHtml(item.getDescription())));
        } else {
            sb.append(QueueClientUtil.getPrintValue(escapeHtml(item.getOwner())));
        }

        sb.append("</td></tr>").append(DCConst.EL);
    }

    /**
     * Same five-character replacement as the other views. Null returns null, and non-String values
     * go through String.valueOf.
     */
    private static String escapeHtml(final Object value) {
        if (value == null) {
            return null;
        }
        final String text = String.valueOf(value);
        final StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
