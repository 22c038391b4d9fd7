/*
 * OMAColumn exposes a column from the remote metadata repository through the Column interface,
 * answering from the wrapped remote column when resolved and from locally held fields when
 * unresolved. Getters that work in both states (owning table, DBMS type, the server's column name
 * and type) start from the local field and replace it with a remote call only when isUnresolved is
 * false. The other getters call unresolvedCheck before they read omrColumn. Remote failures are
 * passed to error. Key queries pick keys by requested key class, and the is* methods test those
 * lists for emptiness. The write, read, consume and copy methods carry the locally held values, so
 * an unresolved column can still report them.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.ForeignKey;
import com.ralnoro.iquery.metadata.physical.Index;
import com.ralnoro.iquery.metadata.physical.IndexKey;
import com.ralnoro.iquery.metadata.physical.Key;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.PrimaryKey;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.TableRelationshipKey;
import com.ralnoro.iquery.metadata.physical.UniqueKey;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.util.ListFactory;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class OMAColumn extends OMAResourceImpl implements Column {
    private static final long serialVersionUID = 1L;

    /**
     * Remote column behind every resolved query; set only by the three-argument constructor.
     */
    private com.ralnoro.metadata.remote.Column omrColumn;

    /**
     * Table reported by getOwningTable while unresolved; filled by setOwningTable, directly or
     * through setUnresolvedParentResource.
     */
    private OMATable owningTableWhenUnresolved = null;

    private List unresolvedKeysWhenUnresolved = new ArrayList();

    /**
     * Element name handed to the base class by getDefinitionElementName.
     */
    public final static String ELEMENT_WRITE = "ReposColumn";

    /**
     * DBMS type reported while unresolved. It defaults to 0, which getExpressionType reads as
     * having no DBMS type, so it falls back to the server's column type.
     */
    private int columnTypeWhenUnresolved;

    /**
     * Server's column type while unresolved; setExternalReferenceInfo stores "N" or "C" here.
     */
    private String sasColumnTypeWhenUnresolved;

    private String sasColumnNameWhenUnresolved;

    /**
     * Attribute names shared by writeExternalReference and both read paths; changing one side
     * alone breaks round trips.
     */
    private static final String ATTR_COLUMN_TYPE = "columnType";

    private static final String ATTR_SAS_COLUMN_TYPE = "sasColumnType";

    private static final String ATTR_SAS_COLUMN_NAME = "sasColumnName";

    public OMAColumn() {
    }

    public OMAColumn(com.ralnoro.metadata.remote.Column omrColumn, SessionContextInterface sci,
            MetadataServerInterface metadataServer) throws MetadataException {
        // The base class receives the remote object too; the field keeps it typed as a column for
        // the column-specific calls.
        super(omrColumn, sci, metadataServer);
        this.omrColumn = omrColumn;
    }

    protected String getDefinitionElementName() {
        return ELEMENT_WRITE;
    }

    /**
     * Picks the expression type from the DBMS type, or from the server's type when the DBMS type
     * is 0. With DBMS type 0 and server type "C" the result is 3, with "N" it is 2, and with null
     * or any other value it stays 0. A nonzero DBMS type goes through ExpressionUtil.getExprType
     * instead.
     */
    public int getExpressionType() {
        int exprType = 0;

        try {
            int dbmsType = getDbmsType();
            if (dbmsType == 0) {
                String sasType = getSasType();
                if (sasType != null) {
                    if (sasType.equals("C"))
                        exprType = 3;
                    else if (sasType.equals("N"))
                        exprType = 2;
                }
            } else {
                exprType = ExpressionUtil.getExprType(dbmsType);
            }

        } catch (MetadataException e) {
            // A MetadataException is swallowed here and only logged in debug mode, so a failed
            // lookup yields whatever exprType held, 0 unless set before the failure.
            if (debug) {
                debug(e.getMessage());
            }
        }

        return exprType;
    }

    /**
     * Maps a java.sql.Types constant to its constant name; values not listed fall through to
     * "OTHER". For example, Types.NVARCHAR gives "OTHER", and dataTypeFromString turns that back
     * into Types.OTHER, so unlisted types do not round-trip.
     */
    public static String dataTypeToString(int type) {
        String name = "OTHER";
        if (type == java.sql.Types.ARRAY) {
            name = "ARRAY";
        } else if (type == java.sql.Types.BIGINT) {
            name = "BIGINT";
        } else if (type == java.sql.Types.BINARY) {
            name = "BINARY";
        } else if (type == java.sql.Types.BIT) {
            name = "BIT";
        } else if (type == java.sql.Types.BLOB) {
            name = "BLOB";
        } else if (type == java.sql.Types.CHAR) {
            name = "CHAR";
        } else if (type == java.sql.Types.CLOB) {
            name = "CLOB";
        } else if (type == java.sql.Types.DATE) {
            name = "DATE";
        } else if (type == java.sql.Types.DECIMAL) {
            name = "DECIMAL";
        } else if (type == java.sql.Types.DISTINCT) {
            name = "DISTINCT";
        } else if (type == java.sql.Types.DOUBLE) {
            name = "DOUBLE";
        } else if (type == java.sql.Types.FLOAT) {
            name = "FLOAT";
        } else if (type == java.sql.Types.INTEGER) {
            name = "INTEGER";
        } else if (type == java.sql.Types.JAVA_OBJECT) {
            name = "JAVA_OBJECT";
        } else if (type == java.sql.Types.LONGVARBINARY) {
            name = "LONGVARBINARY";
        } else if (type == java.sql.Types.LONGVARCHAR) {
            name = "LONGVARCHAR";
        } else if (type == java.sql.Types.NULL) {
            name = "NULL";
        } else if (type == java.sql.Types.NUMERIC) {
            name = "NUMERIC";
        } else if (type == java.sql.Types.OTHER) {
            name = "OTHER";
        } else if (type == java.sql.Types.REAL) {
            name = "REAL";
        } else if (type == java.sql.Types.REF) {
            name = "REF";
        } else if (type == java.sql.Types.SMALLINT) {
            name = "SMALLINT";
        } else if (type == java.sql.Types.STRUCT) {
            name = "STRUCT";
        } else if (type == java.sql.Types.TIME) {
            name = "TIME";
        } else if (type == java.sql.Types.TIMESTAMP) {
            name = "TIMESTAMP";
        } else if (type == java.sql.Types.TINYINT) {
            name = "TINYINT";
        } else if (type == java.sql.Types.VARBINARY) {
            name = "VARBINARY";
        } else if (type == java.sql.Types.VARCHAR) {
            name = "VARCHAR";
        }
        return name;
    }

    /**
     * Inverse of dataTypeToString. Matching is case-sensitive and exact, so "varchar" yields
     * Types.OTHER, and a null name throws NullPointerException at the first equals call.
     */
    public static int dataTypeFromString(String name) {
        int type = java.sql.Types.OTHER;
        if (name.equals("ARRAY")) {
            type = java.sql.Types.ARRAY;
        } else if (name.equals("BIGINT")) {
            type = java.sql.Types.BIGINT;
        } else if (name.equals("BINARY")) {
            type = java.sql.Types.BINARY;
        } else if (name.equals("BIT")) {
            type = java.sql.Types.BIT;
        } else if (name.equals("BLOB")) {
            type = java.sql.Types.BLOB;
        } else if (name.equals("CHAR")) {
            type = java.sql.Types.CHAR;
        } else if (name.equals("CLOB")) {
            type = java.sql.Types.CLOB;
        } else if (name.equals("DATE")) {
            type = java.sql.Types.DATE;
        } else if (name.equals("DECIMAL")) {
            type = java.sql.Types.DECIMAL;
        } else if (name.equals("DISTINCT")) {
            type = java.sql.Types.DISTINCT;
        } else if (name.equals("DOUBLE")) {
            type = java.sql.Types.DOUBLE;
        } else if (name.equals("FLOAT")) {
            type = java.sql.Types.FLOAT;
        } else if (name.equals("INTEGER")) {
            type = java.sql.Types.INTEGER;
        } else if (name.equals("JAVA_OBJECT")) {
            type = java.sql.Types.JAVA_OBJECT;
        } else if (name.equals("LONGVARBINARY")) {
            type = java.sql.Types.LONGVARBINARY;
        } else if (name.equals("LONGVARCHAR")) {
            type = java.sql.Types.LONGVARCHAR;
        } else if (name.equals("NULL")) {
            type = java.sql.Types.NULL;
        } else if (name.equals("NUMERIC")) {
            type = java.sql.Types.NUMERIC;
        } else if (name.equals("OTHER")) {
            type = java.sql.Types.OTHER;
        } else if (name.equals("REAL")) {
            type = java.sql.Types.REAL;
        } else if (name.equals("REF")) {
            type = java.sql.Types.REF;
        } else if (name.equals("SMALLINT")) {
            type = java.sql.Types.SMALLINT;
        } else if (name.equals("STRUCT")) {
            type = java.sql.Types.STRUCT;
        } else if (name.equals("TIME")) {
            type = java.sql.Types.TIME;
        } else if (name.equals("TIMESTAMP")) {
            type = java.sql.Types.TIMESTAMP;
        } else if (name.equals("TINYINT")) {
            type = java.sql.Types.TINYINT;
        } else if (name.equals("VARBINARY")) {
            type = java.sql.Types.VARBINARY;
        } else if (name.equals("VARCHAR")) {
            type = java.sql.Types.VARCHAR;
        }
        return type;
    }

    /**
     * Returns the locally set table while unresolved. Otherwise it asks the repository for the
     * remote column's table and maps it to its wrapper. If error returns after a remote failure,
     * the unresolved-state field is returned instead.
     */
    public Table getOwningTable() throws MetadataException {
        if (debug) {
            debug(">> getOwningTable");
        }

        OMATable owningTable = owningTableWhenUnresolved;

        try {
            if (!isUnresolved()) {
                // The cast assumes the repository wrapper for a column's table is an OMATable; any
                // other wrapper type throws ClassCastException.
                owningTable = (OMATable) getReposObject(omrColumn.getTable());
            }
        } catch (MdException e) {
            error(e);
        } catch (RemoteException e) {
            error(e);
        }

        if (debug) {
            debug("<< getOwningTable returning: " + Utils.toString(owningTable));
        }

        return owningTable;
    }

    /**
     * Makes the owning table this column's parent in the resource hierarchy, in both the resolved
     * and the unresolved state.
     */
    public OMAResourceImpl getResourceContainer() throws MetadataException {
        return (OMAResourceImpl) getOwningTable();
    }

    /**
     * An empty or null description falls back to the base label, so a blank description never
     * becomes the label.
     */
    public String getLabel() {
        String label = getDescription();
        if (label == null || label.length() == 0) {
            label = super.getLabel();
        }

        return label;
    }

    /**
     * Unlike getDbmsType, the name has no local field, so it is only read from the remote column.
     */
    public String getDbmsName() throws MetadataException {
        unresolvedCheck();

        String dbmsName = null;
        try {
            dbmsName = omrColumn.getColumnName();
        } catch (RemoteException e) {
            error(e);
        }

        return dbmsName;
    }

    /**
     * Works in both states. When unresolved it returns the stored type, 0 unless set by a read,
     * consume or setUnresolvedProperties call.
     */
    public int getDbmsType() throws MetadataException {
        int dbmsType = columnTypeWhenUnresolved;
        try {
            if (!isUnresolved()) {
                dbmsType = omrColumn.getColumnType();
            }
        } catch (RemoteException e) {
            error(e);
        }

        return dbmsType;
    }

    /**
     * Stays 0 if error returns after a remote failure.
     */
    public int getDbmsLength() throws MetadataException {
        unresolvedCheck();

        int dbmsLength = 0;
        try {
            dbmsLength = omrColumn.getColumnLength();
        } catch (RemoteException e) {
            error(e);
        }

        return dbmsLength;
    }

    /**
     * Makes this column an unresolved external reference to the column of the given name (in the
     * server's tables) and type.
     *
     * @param sasName the server's name of the column
     * @param isNumeric true for a numeric column (the server's type N), false for a character one (C)
     */
    public void setExternalReferenceInfo(String sasName, boolean isNumeric) {
        // Marked unresolved first so later getters read the fields set below rather than the
        // remote column.
        setUnresolved();
        sasColumnNameWhenUnresolved = sasName;
        // The DBMS type is left as it was, 0 by default, so getExpressionType then derives 2 for
        // isNumeric true and 3 for false.
        sasColumnTypeWhenUnresolved = isNumeric ? "N" : "C";
    }

    /**
     * Same pattern as getDbmsType: the local name while unresolved, the remote name otherwise.
     */
    public String getSasName() throws MetadataException {
        String sasName = sasColumnNameWhenUnresolved;
        try {
            if (!isUnresolved()) {
                sasName = omrColumn.getSASColumnName();
            }
        } catch (RemoteException e) {
            error(e);
        }

        return sasName;
    }

    public String getSasType() throws MetadataException {
        String sasType = sasColumnTypeWhenUnresolved;
        try {
            if (!isUnresolved()) {
                sasType = omrColumn.getSASColumnType();
            }
        } catch (RemoteException e) {
            error(e);
        }

        return sasType;
    }

    /**
     * Length and format have no local field and need a resolved column.
     */
    public int getSasLength() throws MetadataException {
        unresolvedCheck();

        int sasLength = 0;
        try {
            sasLength = omrColumn.getSASColumnLength();
        } catch (RemoteException e) {
            error(e);
        }

        return sasLength;
    }

    public String getSasFormat() throws MetadataException {
        unresolvedCheck();

        String sasFormat = null;
        try {
            sasFormat = omrColumn.getSASFormat();
        } catch (RemoteException e) {
            error(e);
        }

        return sasFormat;
    }

    /**
     * Passing Key.class makes the result the table relationship keys followed by the index keys.
     */
    public List getKeys() throws MetadataException {
        if (debug) {
            debug(">> getKeys");
        }

        List keys = getKeys(Key.class);

        if (debug) {
            debug("<< getKeys returning: " + keys);
        }

        return keys;
    }

    /**
     * Picks a branch by the first listed key type that keyClass is the same as or a subtype of:
     * PrimaryKey, UniqueKey, ForeignKey, TableRelationshipKey, IndexKey, then Key. Asking for Key
     * itself reaches only the last branch. A fresh list is built on every call, so callers may
     * change it.
     */
    public List getKeys(Class keyClass) throws MetadataException {
        if (debug) {
            debug(">> getKeys");
        }

        unresolvedCheck();
        // Null, or any class outside the Key hierarchy, is rejected with an
        // IllegalArgumentException whose localized message names the Key interface.
        if (keyClass == null || (!Key.class.isAssignableFrom(keyClass))) {
            String messageString = IQMetadataResourceBundle.getMessageString("OMAColumn.illegalType.fmt.txt",
                    new String[] { "com.ralnoro.iquery.metadata.physical.Key" });

            throw new IllegalArgumentException(messageString);
        }

        List list = ListFactory.newList();
        try {
            if (PrimaryKey.class.isAssignableFrom(keyClass)) {
                // Filtering is by the concrete OMA wrapper class, so a key wrapper of another
                // class never counts as a primary key here.
                for (Object obj : getReposObjects(omrColumn.getKeys())) {
                    if (obj instanceof OMAPrimaryKey) {
                        list.add(obj);
                    }
                }
            } else if (UniqueKey.class.isAssignableFrom(keyClass)) {
                for (Object obj : getReposObjects(omrColumn.getKeys())) {
                    if (obj instanceof OMAUniqueKey) {
                        list.add(obj);
                    }
                }
            } else if (ForeignKey.class.isAssignableFrom(keyClass)) {
                for (Object obj : getReposObjects(omrColumn.getKeys())) {
                    if (obj instanceof OMAForeignKey) {
                        list.add(obj);
                    }
                }
            } else if (TableRelationshipKey.class.isAssignableFrom(keyClass)) {
                // No filtering: every wrapper of the remote column's keys is included, whatever
                // its kind.
                list.addAll(getReposObjects(omrColumn.getKeys()));
            } else if (IndexKey.class.isAssignableFrom(keyClass)) {
                // Each index the column belongs to adds its own key, one entry per index.
                for (Index index : (List<Index>) getReposObjects(omrColumn.getIndexes())) {
                    list.add(index.getKey());
                }
            } else if (Key.class.isAssignableFrom(keyClass)) {

                // A plain Key covers both table relationship keys and index keys.
                list.addAll(getKeys(TableRelationshipKey.class));
                // The two recursive calls each repeat the checks and the remote lookups, and their
                // results are appended without removing duplicates.
                list.addAll(getKeys(IndexKey.class));
            }
        } catch (MdException e) {
            error(e);
        } catch (RemoteException e) {
            error(e);
        }

        if (debug) {
            debug("<< getKeys returning: " + list);
        }

        return list;
    }

    /**
     * Writes the values getDbmsType, getSasType and getSasName return. For a resolved column these
     * are the current remote values, so a reader of the element can rebuild an unresolved column
     * that still reports them.
     */
    protected void writeExternalReference(Element element, WritingContext writingContext) throws MetadataException {
        super.writeExternalReference(element, writingContext);

        IQModelImplUtilities.setIntAttr(element, ATTR_COLUMN_TYPE, getDbmsType());
        IQModelImplUtilities.setAttr(element, ATTR_SAS_COLUMN_TYPE, getSasType());
        IQModelImplUtilities.setAttr(element, ATTR_SAS_COLUMN_NAME, getSasName());
    }

    protected void readExternalReferenceV1(Element element, ReadingContext readingContext) throws MetadataException {
        super.readExternalReferenceV1(element, readingContext);
        // A missing type attribute reads as 0, which later steers getExpressionType to the
        // server's type.
        columnTypeWhenUnresolved = IQModelImplUtilities.getIntAttr(element, ATTR_COLUMN_TYPE, 0);
        sasColumnTypeWhenUnresolved = IQModelImplUtilities.getAttr(element, ATTR_SAS_COLUMN_TYPE);
        sasColumnNameWhenUnresolved = IQModelImplUtilities.getAttr(element, ATTR_SAS_COLUMN_NAME);
    }

    /**
     * Reads back the attributes writeExternalReference writes. A column written inside its
     * table's column list has none of them; setExternalReferenceInfo gives it its name and
     * type in the server instead.
     */
    public void consumeExternalReferenceAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeExternalReferenceAttributes(attrsProvider);
        // Unlike the string attributes below, a missing type attribute resets the stored DBMS type
        // to 0 rather than keeping the earlier value.
        columnTypeWhenUnresolved = attrsProvider.consumeIntAttr(ATTR_COLUMN_TYPE, 0);
        String sasType = attrsProvider.consumeAttr(ATTR_SAS_COLUMN_TYPE);
        if (sasType != null)
            sasColumnTypeWhenUnresolved = sasType;
        String sasName = attrsProvider.consumeAttr(ATTR_SAS_COLUMN_NAME);
        if (sasName != null)
            sasColumnNameWhenUnresolved = sasName;
    }

    /**
     * Also copies the DBMS type and the server's type and name of a source column, which an unresolved
     * column reports.
     */
    public void setUnresolvedProperties(PhysicalResource sourceResource) throws MetadataException {
        super.setUnresolvedProperties(sourceResource);
        // A source that is not a Column gets only the base class copy, and the three column fields
        // keep their values.
        if (sourceResource instanceof Column) {
            Column sourceColumn = (Column) sourceResource;
            columnTypeWhenUnresolved = sourceColumn.getDbmsType();
            sasColumnTypeWhenUnresolved = sourceColumn.getSasType();
            sasColumnNameWhenUnresolved = sourceColumn.getSasName();
        }
    }

    /**
     * An unresolved column takes an unresolved table as its parent.
     */
    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
        // Any parent that is not an OMATable is ignored without error.
        if (parentResource instanceof OMATable)
            setOwningTable((OMATable) parentResource);
    }

    /**
     * Sets only the unresolved-state table; while the column is resolved, getOwningTable ignores
     * it.
     */
    public void setOwningTable(OMATable table) {
        owningTableWhenUnresolved = table;
    }

    /**
     * Each is* method builds the full key list through getKeys, so it costs remote lookups and
     * needs a resolved column.
     */
    public boolean isUniqueKey() throws MetadataException {
        boolean isUniqueKey = false;
        if (getKeys(UniqueKey.class).size() > 0) {
            isUniqueKey = true;
        }

        return isUniqueKey;
    }

    public boolean isPrimaryKey() throws MetadataException {
        boolean isPrimaryKey = false;
        if (getKeys(PrimaryKey.class).size() > 0) {
            isPrimaryKey = true;
        }

        return isPrimaryKey;
    }

    public boolean isForeignKey() throws MetadataException {
        boolean isForeignKey = false;
        if (getKeys(ForeignKey.class).size() > 0) {
            isForeignKey = true;
        }

        return isForeignKey;
    }

    /**
     * True when the column belongs to at least one index, since the IndexKey branch adds one key
     * per index.
     */
    public boolean isIndex() throws MetadataException {
        boolean isIndex = false;
        if (getKeys(IndexKey.class).size() > 0) {
            isIndex = true;
        }

        return isIndex;
    }
}
