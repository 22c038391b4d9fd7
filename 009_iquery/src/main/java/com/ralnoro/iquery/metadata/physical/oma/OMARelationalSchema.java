/*
 * Base wrapper for a repository relational schema. When resolved, it lists its tables from the
 * remote schema. When unresolved, it uses the tables read from the ReposTable references of a
 * version 1 map. Tables are looked up by a case-insensitive label, and a label that matches two
 * tables is an error rather than a choice.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.util.ListFactory;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

public abstract class OMARelationalSchema
        extends OMASchema
        implements RelationalSchema {
    private static final long serialVersionUID = 1L;

    /**
     * Remote schema; only the three-argument constructor sets it.
     */
    private com.ralnoro.metadata.remote.RelationalSchema omrRelationalSchema = null;
    /**
     * Starts out empty, so an unresolved schema whose element was never read reports no tables.
     * readExternalReferenceV1 replaces it.
     */
    private List unresolvedTablesWhenUnresolved = new ArrayList();

    public OMARelationalSchema() {
        super();
    }

    public OMARelationalSchema(com.ralnoro.metadata.remote.RelationalSchema relSchema,
                               SessionContextInterface sci,
                               MetadataServerInterface metadataServer)
            throws MetadataException {
        super(relSchema,
                sci,
                metadataServer);
        omrRelationalSchema = relSchema;
    }

    /**
     * Reads the ReposTable references under the schema's element (version 1 maps). They become
     * unresolved tables owned by this schema.
     */
    protected void readExternalReferenceV1(Element root,
                                           ReadingContext readingContext)
            throws MetadataException {
        // The superclass reads its own part of the element before the table list is replaced.
        super.readExternalReferenceV1(root,
                readingContext);
        // Only ReposTable elements directly under the root are read, and each one must become an
        // OMATable.
        unresolvedTablesWhenUnresolved = pre92_readExternalReferenceListDirectlyUnderElement(root,
                readingContext,
                "ReposTable",
                new Class[] { OMATable.class });
        // Each unresolved table gets this schema as its owner, so that it can report that owner
        // before resolution.
        Iterator iter = unresolvedTablesWhenUnresolved.iterator();
        while (iter.hasNext()) {
            ((OMATable) iter.next()).setOwningRelationalSchema(this);
        }
    }

    public List getContainedTables()
            throws MetadataException {
        if (debug) debug(">> getContainedTables");
        List reposTables = null;
        if (!isUnresolved()) {
            List reposTemp = null;
            try {
                // The remote tables are copied into a list and turned into wrappers by
                // getReposObjects. If error returns after a failure, the result is null.
                reposTemp = new ArrayList(omrRelationalSchema.getTables(true));
                reposTables = getReposObjects(reposTemp);
            } catch (MdException e) {
                error(e);
                reposTables = null;
            } catch (RemoteException e) {
                error(e);
                reposTables = null;
            }
        } else {
            // Unresolved schemas answer from the tables read out of the map element.
            reposTables = ListFactory.newList(unresolvedTablesWhenUnresolved);
        }
        if (debug)
            debug("<< getContainedTables returning: " + reposTables);
        return reposTables;
    }

    public Table getTableWithLabel(String tableName)
            throws MetadataException {
        return getTableWithLabel(tableName,
                getContainedTables());
    }

    /**
     * Same as {@link #getTableWithLabel(String)}, among the given tables.
     */
    protected Table getTableWithLabel(String tableName,
                                      List tables)
            throws MetadataException {
        // The scan continues after the first match. For example, tables labelled "Sales" and
        // "SALES" both match "sales", and the second match throws a MetadataException naming the
        // table and this schema. No match returns null.
        Table foundTable = null;
        Iterator tableIter = tables.iterator();
        while (tableIter.hasNext()) {
            Table table = (Table) tableIter.next();
            if (IQModelImplUtilities.sameIgnoreCase(table.getLabel(),
                    tableName)) {
                if (foundTable == null) {
                    foundTable = table;
                } else {
                    String msgFormat = "OMARelationalSchema.DuplicateTableFound.fmt.txt";
                    String[] mp = new String[2];
                    mp[0] = tableName;
                    mp[1] = getLabel();
                    MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter(msgFormat,
                            (Object[]) mp);
                    // The reason carries the same message key and parameters as the formatted
                    // message.
                    Reason reason = new Reason(this,
                            6,
                            80,
                            msgFormat,
                            mp);
                    throw new MetadataException(msg,
                            Arrays.asList(reason));
                }
            }
        }
        return foundTable;
    }
}
