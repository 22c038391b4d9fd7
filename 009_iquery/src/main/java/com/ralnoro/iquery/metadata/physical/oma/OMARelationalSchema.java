package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.ObjectUtilities;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.util.ListFactory;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A relational schema whose tables come from the repository when resolved, and from tables read
 * out of XML when unresolved.
 */
public abstract class OMARelationalSchema
        extends OMASchema
        implements RelationalSchema {
    private com.ralnoro.metadata.remote.RelationalSchema omrRelationalSchema = null;
    private List unresolvedTablesWhenUnresolved = new ArrayList();

    public OMARelationalSchema() {
        super();
    }

    public OMARelationalSchema(com.ralnoro.metadata.remote.RelationalSchema relSchema,
                               SessionContextInterface sci)
            throws MetadataException {
        super(relSchema,
                sci);
        omrRelationalSchema = relSchema;
    }

    protected void readContainedObjectsAsUnresolved(Element root,
                                                    Map seenIds)
            throws MetadataException {
        // This is only meant for an unresolved schema.
        if (!isUnresolved()) {
            unexpectedConditionFound();
        }
        List subelements = IQObjectConvenience.getSubelements(root);
        Iterator iter = subelements.iterator();
        while (iter.hasNext()) {
            Element element = (Element) iter.next();
            String elemType = element.getTagName();
            // Only ReposTable children are read; other tags are skipped. Each table reads its own
            // contents before it is recorded.
            if (elemType.equals("ReposTable")) {
                OMATable unresolvedTable = new OMATable();
                unresolvedTable.readUnresolvedInfo(element);
                unresolvedTable.setOwningRelationalSchema(this);
                unresolvedTable.readContainedObjectsAsUnresolved(element,
                        seenIds);
                unresolvedTablesWhenUnresolved.add(unresolvedTable);
                String prid = IQObjectConvenience.getAttr(element,
                        "prid");
                // A table without a prid is still listed but is not registered in seenIds, so
                // references cannot reach it.
                if (prid != null) {
                    seenIds.put(prid,
                            unresolvedTable);
                }
            }
        }
    }

    protected void readAndResolveContainedObjects(Element root,
                                                  Map unresolvedIds,
                                                  Map resolvedIds)
            throws MetadataException {
        List subelements = IQObjectConvenience.getSubelements(root);
        Iterator iter = subelements.iterator();
        while (iter.hasNext()) {
            Element element = (Element) iter.next();
            String elemType = element.getTagName();
            if (elemType.equals("ReposTable")) {
                // After this call, resolvedIds holds the table under its prid, which the lookup
                // below relies on.
                OMAResourceImpl.readAndResolveExternalReference2(element,
                        unresolvedIds,
                        resolvedIds);
                OMATable mappedTable = (OMATable) resolvedIds.get(IQObjectConvenience.getAttr(
                        element,
                        "prid"));
                // Only tables that are still unresolved need the parent link; resolved ones get it
                // from the repository.
                if (mappedTable.isUnresolved()) {
                    mappedTable.setOwningRelationalSchema(this);
                }
            }
        }
    }

    public List getContainedTables()
            throws MetadataException {
        if (debug) debug(">> getContainedTables");
        List reposTables = null;
        if (!isUnresolved()) {
            List reposTemp = null;
            try {
                // The repository's table collection is put into an ArrayList before being mapped
                // to wrapper objects.
                reposTemp = new ArrayList(omrRelationalSchema.getTables(true));
                reposTables = getReposObjects(reposTemp);
            } catch (MdException e) {
                error(e);
                // After error(e) the result is null rather than a partial list.
                reposTables = null;
            } catch (RemoteException e) {
                error(e);
                reposTables = null;
            }
        } else {
            // Unresolved schemas return the tables collected by readContainedObjectsAsUnresolved.
            reposTables = ListFactory.newList(unresolvedTablesWhenUnresolved);
        }
        if (debug)
            debug("<< getContainedTables returning: " + reposTables);
        return reposTables;
    }

    /**
     * Labels match ignoring case. This returns null when nothing matches and throws when two
     * tables match, such as "Orders" and "ORDERS".
     */
    public Table getTableWithLabel(String tableName)
            throws MetadataException {
        Table foundTable = null;
        List tables = getContainedTables();
        Iterator tableIter = tables.iterator();
        while (tableIter.hasNext()) {
            Table table = (Table) tableIter.next();
            if (ObjectUtilities.sameIgnoreCase(table.getLabel(),
                    tableName)) {
                if (foundTable == null) {
                    foundTable = table;
                } else {
                    String msgFormat = "OMARelationalSchema.DuplicateTableFound.fmt.txt";
                    String[] mp = new String[2];
                    mp[0] = tableName;
                    mp[1] = getLabel();
                    String msg = IQMetadataResourceBundle.getMessageString(msgFormat,
                            mp);
                    MetadataException mdEx = new MetadataException(msg);
                    // This uses the same reason codes as the duplicate cube check in
                    // OMAOlapSchema.
                    Reason reason = new Reason(this,
                            6,
                            80,
                            msgFormat,
                            mp);
                    mdEx.setReason(reason);
                    throw mdEx;
                }
            }
        }
        return foundTable;
    }
}
