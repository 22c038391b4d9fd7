/*
 * Turns a SearchSubObject's criteria into SAS code that PROC SQL runs on the workspace server, and
 * saves each search's hits in a work table named by an object type prefix plus the search number.
 * It then reads those tables back as lists of SearchResultObject. createSearchResults must run
 * before getSearchResults(SearchSubObject) for the same node, because the latter only selects from
 * the table the former created. A search within reads the parent search's work table instead of
 * the metadata library, so searches can be chained. The overload taking a SearchResultObject
 * expands one hit into related objects, such as the tables that use a column or the children of a
 * data model node.
 */
package com.ralnoro.sap.shared.visual.metadata.search;

import com.ralnoro.rio.MVAResultSet;
import com.ralnoro.sap.shared.R3SDUtil;
import com.ralnoro.sap.shared.dal.AbstractBaseDataAccessLayer;
import com.ralnoro.workspace.Workspace;
import com.ralnoro.workspace.WsAppServerCodeException;
import com.ralnoro.workspace.WsAppServerFailException;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Every query goes through the inherited m_server in one of two ways: as SAS code with
 * submitSASCode, which leaves its output in work tables, or as SQL with submitSQLStatement, which
 * returns rows. Library names and the language filter come from the inherited getSAPMetaLibRef and
 * getSAPLanguage.
 */
public class SearchDataAccessLayer extends AbstractBaseDataAccessLayer {

    /** The table classes that the table search and the table-by-field search keep. */
    private static final String SEARCHED_TABCLASSES = "('TRANSP','POOL','VIEW','CLUSTER')";

    /**
     * Builds the name of the work table a search writes to from a per-type prefix and the node's
     * search number; a TABLE search numbered 3 gets work.TBL3 and an ENTITY search numbered 12
     * gets work.ET12. The same name is used when the search is created, when it is read back and
     * when a later search runs within it. Any other type throws IllegalArgumentException naming
     * the node's label.
     */
    private String getTargetTableName(SearchSubObject node) {
        String rc;
        switch (node.getSearchObjectType()) {
        case SearchSubObject.TABLE:
            rc = new StringBuffer().append("work.TBL")
                    .append(node.getSearchNumber()).toString();
            break;
        case SearchSubObject.TABLE_COLUMN:
            rc = new StringBuffer().append("work.TCOL")
                    .append(node.getSearchNumber()).toString();
            break;
        case SearchSubObject.COLUMN:
            rc = new StringBuffer().append("work.COLS")
                    .append(node.getSearchNumber()).toString();
            break;
        case SearchSubObject.INFOCUBE:
            rc = new StringBuffer().append("work.CUBE")
                    .append(node.getSearchNumber()).toString();
            break;
        case SearchSubObject.INFOOBJECT:
            rc = new StringBuffer().append("work.IOBJ")
                    .append(node.getSearchNumber()).toString();
            break;
        case SearchSubObject.ODS:
            rc = new StringBuffer().append("work.ODS")
                    .append(node.getSearchNumber()).toString();
            break;
        case SearchSubObject.DATA_MODEL:
            rc = new StringBuffer().append("work.DM")
                    .append(node.getSearchNumber()).toString();
            break;
        case SearchSubObject.ENTITY:
            rc = new StringBuffer().append("work.ET")
                    .append(node.getSearchNumber()).toString();
            break;
        default:
            throw new IllegalArgumentException(
                    new StringBuffer().append("node type not recognized: ")
                            .append(node.getLabel()).toString());
        }
        return rc;
    }

    /**
     * Picks the table a search reads from. With searchWithin set, it is the parent search's work
     * table, built with the same prefix as getTargetTableName and the parent search number, so a
     * TABLE search within search 2 reads work.TBL2. Otherwise it is a metadata table in the
     * library named by getSAPMetaLibRef.
     */
    private String getSourceTableName(SearchSubObject node)
            throws RemoteException {
        String rc;
        switch (node.getSearchObjectType()) {
        case SearchSubObject.TABLE:
            rc = node.isSearchWithin() ? new StringBuffer().append("work.TBL")
                    .append(node.getParentSearchNumber()).toString()
                    : new StringBuffer().append(getSAPMetaLibRef())
                            .append(".TABLES").toString();
            break;
        // Outside a parent search, the table-column search uses TABLES as the t side of its join
        // with FIELDS in createTableColumnsSearchStmt.
        case SearchSubObject.TABLE_COLUMN:
            rc = node.isSearchWithin() ? new StringBuffer().append("work.TCOL")
                    .append(node.getParentSearchNumber()).toString()
                    : new StringBuffer().append(getSAPMetaLibRef())
                            .append(".TABLES").toString();
            break;
        case SearchSubObject.COLUMN:
            rc = node.isSearchWithin() ? new StringBuffer().append("work.COLS")
                    .append(node.getParentSearchNumber()).toString()
                    : new StringBuffer().append(getSAPMetaLibRef())
                            .append(".FIELDS").toString();
            break;
        // InfoCube and ODS searches both read the fixed work.BWTREE table when not searching
        // within; createInfoCubeOrODSSearchStmt then separates them by the type column.
        case SearchSubObject.INFOCUBE:
            rc = node.isSearchWithin() ? new StringBuffer().append("work.CUBE")
                    .append(node.getParentSearchNumber()).toString()
                    : "work.BWTREE";
            break;
        case SearchSubObject.INFOOBJECT:
            rc = node.isSearchWithin() ? new StringBuffer().append("work.IOBJ")
                    .append(node.getParentSearchNumber()).toString()
                    : new StringBuffer().append(getSAPMetaLibRef())
                            .append(".RSDIOBJT").toString();
            break;
        case SearchSubObject.ODS:
            rc = node.isSearchWithin() ? new StringBuffer().append("work.ODS")
                    .append(node.getParentSearchNumber()).toString()
                    : "work.BWTREE";
            break;
        case SearchSubObject.DATA_MODEL:
            rc = node.isSearchWithin() ? new StringBuffer().append("work.DM")
                    .append(node.getParentSearchNumber()).toString()
                    : new StringBuffer().append(getSAPMetaLibRef())
                            .append(".DMHIER").toString();
            break;
        case SearchSubObject.ENTITY:
            rc = node.isSearchWithin() ? new StringBuffer().append("work.ET")
                    .append(node.getParentSearchNumber()).toString()
                    : new StringBuffer().append(getSAPMetaLibRef())
                            .append(".ET").toString();
            break;
        default:
            throw new IllegalArgumentException(
                    new StringBuffer().append("node type not recognized: ")
                            .append(node.getLabel()).toString());
        }
        return rc;
    }

    /**
     * Chooses the statement builder by object type, logs the generated code at debug level and
     * submits it, which creates or replaces the node's target work table. Nothing is returned; the
     * rows are read later by getSearchResults. An unknown type throws IllegalArgumentException
     * before anything is submitted.
     */
    public void createSearchResults(SearchSubObject node)
            throws WsAppServerFailException, WsAppServerCodeException,
            RemoteException {
        String src = null;
        switch (node.getSearchObjectType()) {
        case SearchSubObject.TABLE:
            src = createTableSearchStmt(node);
            break;
        case SearchSubObject.TABLE_COLUMN:
            src = createTableColumnsSearchStmt(node);
            break;
        case SearchSubObject.COLUMN:
            src = createColumnsSearchStmt(node);
            break;
        case SearchSubObject.INFOCUBE:
            src = createInfoCubeOrODSSearchStmt(node);
            break;
        case SearchSubObject.INFOOBJECT:
            src = createInfoObjectSearchStmt(node);
            break;
        // ODS shares the InfoCube builder, which chooses its type filter from the node's object
        // type.
        case SearchSubObject.ODS:
            src = createInfoCubeOrODSSearchStmt(node);
            break;
        case SearchSubObject.DATA_MODEL:
            src = createDataModelSearchStmt(node);
            break;
        case SearchSubObject.ENTITY:
            src = createEntitySearchStmt(node);
            break;
        default:
            throw new IllegalArgumentException(
                    new StringBuffer().append("node type not recognized: ")
                            .append(node.getLabel()).toString());
        }
        Workspace.getDefaultLogger().debug(src);
        m_server.submitSASCode(src);
    }

    /**
     * Reads the target work table left by createSearchResults and maps each row to a
     * SearchResultObject. The node type char decides how getSearchResults(SearchResultObject)
     * later expands the hit: 'T' for table hits, 'C' columns, 'E' entities, 'I' InfoCubes, 'O' or
     * 'Z' ODS, 'X' InfoObjects, and the first char of objtyp for data models. Each string column
     * is trimmed, so a null value in a read column throws NullPointerException. The result set is
     * closed in finally even when reading fails.
     */
    public List getSearchResults(SearchSubObject node)
            throws WsAppServerFailException, SQLException {
        List rc = new ArrayList();
        ResultSet res = null;
        try {
            String sql;
            char type;
            switch (node.getSearchObjectType()) {
            case SearchSubObject.TABLE:
            // Table and table-column searches both store only tabname and tabtext, so both come
            // back as 'T' hits with a blank level and position 0.
            case SearchSubObject.TABLE_COLUMN:
                sql = new StringBuffer().append(
                        "Select tabname, tabtext from ").append(
                        getTargetTableName(node)).append(';').toString();
                Workspace.getDefaultLogger().debug(sql);

                res = m_server.submitSQLStatement(sql);

                while (res.next()) {
                    rc.add(new SearchResultObject(' ', 'T', 0,
                            res.getString(1).trim(), res.getString(2).trim()));
                }
                break;
            // Leaving tabname out of this distinct select collapses a field that occurs in many
            // tables into one hit per name, text and rollname. Rollname is kept as additional
            // info, and case 'C' of the other overload uses it with the field name to list the
            // tables holding that field.
            case SearchSubObject.COLUMN:
                sql = new StringBuffer().append(
                        "Select distinct fldname, fldtext, rollname from ")
                        .append(getTargetTableName(node)).append(';')
                        .toString();
                Workspace.getDefaultLogger().debug(sql);
                res = m_server.submitSQLStatement(sql);
                while (res.next()) {
                    rc.add(new SearchResultObject(' ', 'C', 0,
                            res.getString(1).trim(), res.getString(2).trim(),
                            res.getString(3).trim()));
                }
                break;
            case SearchSubObject.DATA_MODEL:
                sql = new StringBuffer().append(
                        "Select level, objtyp, objtext, seqpos from ").append(
                        getTargetTableName(node)).append(';').toString();
                Workspace.getDefaultLogger().debug(sql);
                res = m_server.submitSQLStatement(sql);
                // Level and type are the first chars of the trimmed level and objtyp values; level
                // "2" gives '2'. The seqpos is stored with the hit and marks where case 'D' starts
                // scanning for its children. An empty trimmed value makes charAt(0) throw
                // StringIndexOutOfBoundsException.
                while (res.next()) {
                    final char level = res.getString(1).trim().charAt(0);
                    type = res.getString(2).trim().charAt(0);
                    final String text = res.getString(3).trim();
                    final int pos = res.getInt(4);
                    rc.add(new SearchResultObject(level, type, pos, text, null));
                }
                break;
            case SearchSubObject.ENTITY:
                sql = new StringBuffer().append("Select entid, cvalue from ")
                        .append(getTargetTableName(node)).append(';')
                        .toString();
                Workspace.getDefaultLogger().debug(sql);
                res = m_server.submitSQLStatement(sql);
                while (res.next()) {
                    rc.add(new SearchResultObject(' ', 'E', 0,
                            res.getString(1).trim(), res.getString(2).trim()));
                }
                break;
            case SearchSubObject.INFOCUBE:
                sql = new StringBuffer().append("Select node, txtlg from ")
                        .append(getTargetTableName(node)).append(';')
                        .toString();
                Workspace.getDefaultLogger().debug(sql);
                res = m_server.submitSQLStatement(sql);
                while (res.next()) {
                    // The node's type name is appended in brackets to the text; txtlg "Sales" with
                    // a type name of InfoCube gives "Sales [InfoCube]".
                    rc.add(new SearchResultObject(' ', 'I',
                            0, res.getString(1).trim(),
                            new StringBuffer().append(res.getString(2).trim())
                                    .append(" [").append(node.getTypeName())
                                    .append("]").toString()));
                }
                break;
            case SearchSubObject.ODS:
                sql = new StringBuffer().append(
                        "Select node, txtlg, type from ").append(
                        getTargetTableName(node)).append(';').toString();
                Workspace.getDefaultLogger().debug(sql);
                res = m_server.submitSQLStatement(sql);
                while (res.next()) {
                    // Rows whose type is ODS_TRANS, in any case, become 'Z' hits and all other
                    // rows become 'O', so the two ODS variants can be told apart.
                    type = (res.getString(3).trim().equalsIgnoreCase("ODS_TRANS")) ? 'Z'
                            : 'O';
                    rc.add(new SearchResultObject(' ', type, 0, res.getString(1)
                            .trim(), new StringBuffer().append(
                            res.getString(2).trim()).append(" [").append(
                            node.getTypeName()).append("]").toString()));
                }
                break;
            case SearchSubObject.INFOOBJECT:
        	sql = new StringBuffer().append("Select iobjnm, txtlg, type from ")
        									.append(getTargetTableName(node)).append(';').toString();
        	Workspace.getDefaultLogger().debug(sql);
        	res = m_server.submitSQLStatement(sql);
        	// The InfoObject target table holds one row per InfoObject per using cube or ODS
        	// object, so the same iobjnm repeats. lastIOB keeps the last name added, and a row is
        	// skipped when its name equals it ignoring case. Only directly repeated rows are
        	// dropped: names A, A, B give hits A and B.
        	String currIOB = "";
        	String lastIOB = "";
        	while (res.next()) {
        	    currIOB = res.getString(1).trim();
        	    if (!currIOB.equalsIgnoreCase(lastIOB)) {
            		// The target table name is stored as additional info so that case 'X' of the
            		// other overload can query the same table for this InfoObject's usages.
            		rc.add(new SearchResultObject(' ', 'X', 0,
            			res.getString(1).trim(), res.getString(2).trim(), getTargetTableName(node)));
            		lastIOB=currIOB;
        	    }
        	}
        	break;
            default:
                throw new IllegalArgumentException(
                        new StringBuffer().append(
                                "node type not recognized: ").append(
                                node.getLabel()).toString());
            }
        } finally {
            R3SDUtil.closeResultSet(res);
        }
        return rc;
    }

    /**
     * Expands one hit by its node type char into a new list of SearchResultObject. That char was
     * set by the other overload or by an earlier expansion. Only 'C', 'D', 'E' and 'X' can be
     * expanded; any other char throws IllegalArgumentException. Values taken from the hit go
     * through quoteLiteral before being placed in string literals, and the result set is closed in
     * finally.
     */
    public List getSearchResults(SearchResultObject node)
            throws WsAppServerFailException, WsAppServerCodeException,
            SQLException, RemoteException {
        MVAResultSet res = null;
        List rc = new ArrayList();
        final StringBuffer stmt = new StringBuffer(100);

        try {
            char type;
            switch (node.getNodeType()) {
            // Joins TABLES and FIELDS on tabname to list the tables that have a field with this
            // hit's name and rollname; each row becomes a 'T' hit.
            case 'C':
                stmt.append(
                        "select distinct t.tabname, t.tabtext, f.language from ")
                        .append(getSAPMetaLibRef()).append(".tables t, ");
                stmt.append(getSAPMetaLibRef()).append(".fields f ");
                stmt.append("where f.fldname ='").append(quoteLiteral(node.getName()))
                        .append('\'');
                stmt.append(" and f.rollname ='").append(
                        quoteLiteral(node.getAdditionalInfo())).append('\'');
                stmt.append(" and t.tabname = f.tabname ;");
                Workspace.getDefaultLogger().debug(stmt);

                res = m_server.submitSQLStatement(stmt.toString());
                while (res.next()) {
                    rc.add(new SearchResultObject(' ', 'T', 0,
                            res.getString(1).trim(), res.getString(2).trim()));
                }
                break;
            // The hit's level char is read as a decimal digit, so level '2' gives levelPlusOne 3.
            // A non-digit char makes Character.digit return -1, which gives 0.
            case 'D':
                final int levelPlusOne = Character
                        .digit(node.getLevel(), 10) + 1;

                // A SAS data step copies the hit's direct children into work.temp. It reads dmhier
                // rows past the hit's seqpos, and STOP ends the step at the first row at the hit's
                // level or above. The subsetting if keeps only rows exactly one level deeper. With
                // seqpos 40 and level 2, rows with seqpos above 40 are read in stored order until
                // one has level 2 or less, and those at level 3 are kept.
                stmt
                        .append("data work.temp ; set ")
                        .append(getSAPMetaLibRef())
                        .append(".dmhier ");
                stmt.append("(where=(seqpos GT ").append(node.getSeqpos())
                        .append(")); ");
                stmt.append("if level LE ").append(node.getLevel()).append(
                        " then STOP ; ");
                stmt.append(" if level EQ ").append(levelPlusOne).append(
                        " ; ");
                stmt.append(" run;");

                // work.temp is replaced on every 'D' expansion, so it is read straight after this
                // step.
                m_server.submitSASCode(stmt.toString());

                final String sStmt = "select objtyp, level, seqpos, objid, text from work.temp";
                Workspace.getDefaultLogger().debug(sStmt);

                res = m_server.submitSQLStatement(sStmt);

                // The argument order differs from the select: column 2 (level) and column 1
                // (objtyp) supply the level and type chars, seqpos the position, and objid and
                // text the last two arguments. A child whose type char is 'D' can therefore be
                // expanded again by this case.
                while (res.next()) {
                    rc.add(new SearchResultObject(res.getString(2).trim()
                            .charAt(0), res.getString(1).trim().charAt(0), res
                            .getInt(3), res.getString(4).trim(), res
                            .getString(5).trim()));
                }
                break;
            case 'E':
                // Renaming cvalue to tabname and dropping language on et lets it join TABLES on
                // tabname to get each table's text. The first char of entrytyp becomes the hit
                // type, and types starting with D or E are left out.
                stmt
                        .append(
                                " select a.tabname, entrytyp, tabtext from ")
                        .append(getSAPMetaLibRef()).append(
                                ".et(rename=(cvalue=tabname) drop = language) as a, ");
                stmt.append(getSAPMetaLibRef()).append(
                        ".tables as b");

                stmt.append(" where entid = '").append(quoteLiteral(node.getName()));
                stmt.append("' and a.tabname = b.tabname;");

                Workspace.getDefaultLogger().debug(stmt);

                res = m_server.submitSQLStatement(stmt.toString());

                while (res.next()) {
                    type = res.getString(2).trim().charAt(0);
                    if ((type != 'D') && (type != 'E')) {
                        rc
                                .add(new SearchResultObject(' ', type, 0, res
                                        .getString(1).trim(), res
                                        .getString(3).trim()));
                    }
                }
                break;
	    // The table name comes from the hit's additional info, which
	    // getSearchResults(SearchSubObject) set to the InfoObject search's target table. Rows are
	    // filtered by the quoted iobjnm to list that InfoObject's usages.
	    case 'X':
		stmt.append("select distinct object, objecttxtlg, type from "); 
		stmt.append(node.getAdditionalInfo());
		stmt.append(" where iobjnm ='").append(quoteLiteral(node.getName())).append("';");
		Workspace.getDefaultLogger().debug(stmt);
		
		res = m_server.submitSQLStatement(stmt.toString());

		while (res.next()) {
		    // The type column holds the literals written by createInfoObjectSearchStmt. InfoCube
		    // in any case maps to 'I', ODS maps to 'O', and anything else maps to the char with
		    // code 0. The type name is kept in brackets after the text.
		    String typeName = res.getString(3).trim();
		    if (typeName.equalsIgnoreCase("InfoCube")) {
			type = 'I';
		    } else if (typeName.equalsIgnoreCase("ODS")) {
			type = 'O';
		    } else {
			type = 0;
                    }
		    rc.add(new SearchResultObject(' ', type, 0, res.getString(1).trim(),
			    new StringBuffer().append(res.getString(2).trim()).append(" [")
				.append(typeName).append("]").toString()));
		}
		break;
            default:
                throw new IllegalArgumentException(new StringBuffer().append(
                        "invalid node type: ").append(node.getNodeType())
                        .toString());
            }
        } finally {
            R3SDUtil.closeResultSet(res);
        }
        return rc;
    }

    /**
     * Returns null for null input, and StringBuffer.append then writes that as the four characters
     * null.
     */
    private static String quoteLiteral(String value) {
        // quotes are doubled so the value stays inside the SAS string literal
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Gives the PROC SQL option that caps output rows when the node is limited. A row limit of 500
     * yields "outobs = 500" and so "proc sql outobs = 500 ; ". Otherwise it returns an empty
     * string and the step has no cap.
     */
    private String getOutobs(SearchSubObject node) {
        return node.isLimited() ? new StringBuffer().append("outobs = ").append(
                node.getSearchInput().getRowLimit()).toString() : "";
    }

    /**
     * Maps the search type to a PROC SQL operator. BEGINS_WITH uses like because addFieldClause
     * then adds the % wildcard, and an unknown type falls back to contains.
     */
    private String getSearchTypeOperator(SearchSubObject node) {
        final String rc;
        switch (node.getSearchType()) {
        case SearchInput.CONTAINS:
            rc = " contains ";
            break;
        case SearchInput.BEGINS_WITH:
            rc = " like ";
            break;
        case SearchInput.EXACT:
            rc = " = "; // exact match
            break;
        default:
            rc = " contains ";
            break;
        }
        return rc;
    }

    /**
     * Appends one condition of the form field, operator, quoted text, plus a newline.
     * Case-insensitive searches wrap the field in upcase, so callers must pass text already
     * upper-cased, as every create method does. Field tabname, BEGINS_WITH, text MA and no case
     * sensitivity give upcase(tabname) like 'MA%'.
     */
    private void addFieldClause(int searchType, StringBuffer rc,
            String searchStr, boolean isCaseSensitive, String operator,
            String fieldname) {
        if (isCaseSensitive) {
            rc.append(fieldname);
        } else {
            rc.append("upcase(").append(fieldname).append(")");
        }
        // quotes are doubled so the search text stays inside the SAS string literal
        rc.append(operator).append("'").append(
                searchStr == null ? null : searchStr.replace("'", "''"));
        if (searchType == SearchInput.BEGINS_WITH) {
            rc.append("%'\n");
        } else {
            rc.append("'\n");
        }
    }

    /**
     * Builds PROC SQL that creates the target table from the tabname and tabtext of matching
     * tables. The search parts set on the node decide whether tabname, tabtext or both are tested.
     * Both tests sit inside one parenthesised or-group, so the trailing and-filters apply to the
     * whole group.
     */
    private String createTableSearchStmt(SearchSubObject node)
            throws RemoteException {
        final StringBuffer rc = new StringBuffer(200);
        String searchStr = node.getSearchString();
        final String operator = getSearchTypeOperator(node);
        final boolean isCaseSensitive = node.isCaseSensitive();

        // Upper-casing here pairs with the upcase() that addFieldClause puts around each field, so
        // both sides are compared in upper case.
        if (!isCaseSensitive) {
            searchStr = searchStr.toUpperCase();
        }
        rc.append("proc sql ").append(getOutobs(node)).append(" ; \n");
        rc.append("create table ").append(getTargetTableName(node)).append(
                " as \n");

        rc.append("select tabname, tabtext from ");
        rc.append(getSourceTableName(node));
        rc.append(" where (");
        boolean tabnameAdded = false;
        if (node.containsSearchPartId(SearchInput.PART_NAME)) {
            addFieldClause(node.getSearchType(), rc, searchStr,
                    isCaseSensitive, operator, "tabname");
            tabnameAdded = true;
        }

        if (node.containsSearchPartId(SearchInput.PART_TEXT)) {
            if (tabnameAdded) {
                rc.append(" or ");
            }
            addFieldClause(node.getSearchType(), rc, searchStr,
                    isCaseSensitive, operator, "tabtext");
        }
        rc.append(")");
        // Outside a search within, only rows for the current language and the classes in
        // SEARCHED_TABCLASSES are kept. A parent TBL table holds only tabname and tabtext, so
        // these filters are not applied within it.
        if (!node.isSearchWithin()) {
            rc.append(" and language = '").append(getSAPLanguage()).append(
                    "' and tabclass in " + SEARCHED_TABCLASSES + ";");
        } else {
            rc.append(';');
        }
        rc.append("\nquit;");
        return rc.toString();
    }

    /**
     * Matches a table by its name or by any field's name, rollname or text. FIELDS as f is joined
     * with the source as t on tabname, and distinct keeps each table once. Within a parent search,
     * t is the parent's TCOL table while f still comes from the library FIELDS.
     */
    private String createTableColumnsSearchStmt(SearchSubObject node)
            throws RemoteException {
        final StringBuffer rc = new StringBuffer(200);
        String searchStr = node.getSearchString();
        final String operator = getSearchTypeOperator(node);
        final boolean isCaseSensitive = node.isCaseSensitive();

        if (!isCaseSensitive) {
            searchStr = searchStr.toUpperCase();
        }
        rc.append("proc sql ").append(getOutobs(node)).append(" ; \n");
        rc.append("create table ").append(getTargetTableName(node)).append(
                " as \n");

        rc.append("select distinct f.tabname, t.tabtext from   ");
        rc.append(
                new StringBuffer().append(getSAPMetaLibRef()).append(".")
                        .append("fields").append(" f,").toString())
                .append(getSourceTableName(node)).append(" t ");

        rc.append("\n where (");

        boolean fieldAdded = false;
        if (node.containsSearchPartId(SearchInput.PART_TABLE)) {
            addFieldClause(node.getSearchType(), rc, searchStr,
                    isCaseSensitive, operator, "t.tabname");
            fieldAdded = true;
        }
        if (node.containsSearchPartId(SearchInput.PART_NAME)) {
            if (fieldAdded) {
                rc.append(" or ");
            }
            addFieldClause(node.getSearchType(), rc, searchStr,
                    isCaseSensitive, operator, "f.fldname");
            fieldAdded = true;
        }
        if (node.containsSearchPartId(SearchInput.PART_ROLLNAME)) {
            if (fieldAdded) {
                rc.append(" or ");
            }
            addFieldClause(node.getSearchType(), rc, searchStr,
                    isCaseSensitive, operator, "f.rollname");
            fieldAdded = true;
        }
        if (node.containsSearchPartId(SearchInput.PART_TEXT)) {
            if (fieldAdded) {
                rc.append(" or ");
            }
            addFieldClause(node.getSearchType(), rc, searchStr,
                    isCaseSensitive, operator, "f.fldtext");
        }

        rc.append(")");

        // f and t are filtered by language and t by tabclass as in the table search; the join on
        // tabname is needed in both branches.
        if (!node.isSearchWithin()) {
            rc.append(" and f.language = '").append(getSAPLanguage()).append(
                    "' and t.language = '").append(getSAPLanguage()).append(
                    "' and t.tabclass in " + SEARCHED_TABCLASSES + "\n and f.tabname = t.tabname ;");
        } else {
            rc.append("\n and f.tabname = t.tabname ; ");
        }
        rc.append("\nquit;");
        return rc.toString();
    }

    private String createColumnsSearchStmt(SearchSubObject node)
            throws RemoteException {
        final StringBuffer rc = new StringBuffer(200);
        String searchStr = node.getSearchString();
        final String operator = getSearchTypeOperator(node);
        final boolean isCaseSensitive = node.isCaseSensitive();

        if (!isCaseSensitive) {
            searchStr = searchStr.toUpperCase();
        }
        rc.append("proc sql ").append(getOutobs(node)).append(" ; \n");
        rc.append("create table ").append(getTargetTableName(node)).append(
                " as \n");

        // Keeps tabname next to the field columns so a table-name part can match and a later
        // search within can test it; getSearchResults leaves tabname out of its distinct select.
        rc
                .append("select distinct fldname, rollname, fldtext, tabname  from   ");
        rc.append(getSourceTableName(node));

        rc.append(" where (");

        boolean fieldAdded = false;
        if (node.containsSearchPartId(SearchInput.PART_TABLE)) {
            addFieldClause(node.getSearchType(), rc, searchStr,
                    isCaseSensitive, operator, "tabname");
            fieldAdded = true;
        }
        if (node.containsSearchPartId(SearchInput.PART_NAME)) {
            if (fieldAdded) {
                rc.append(" or ");
            }
            addFieldClause(node.getSearchType(), rc, searchStr,
                    isCaseSensitive, operator, "fldname");
            fieldAdded = true;
        }
        if (node.containsSearchPartId(SearchInput.PART_ROLLNAME)) {
            if (fieldAdded) {
                rc.append(" or ");
            }
            addFieldClause(node.getSearchType(), rc, searchStr,
                    isCaseSensitive, operator, "rollname");
            fieldAdded = true;
        }
        if (node.containsSearchPartId(SearchInput.PART_TEXT)) {
            if (fieldAdded) {
                rc.append(" or ");
            }
            addFieldClause(node.getSearchType(), rc, searchStr,
                    isCaseSensitive, operator, "fldtext");
        }
        rc.append(")");

        // Parent COLS tables have no language column, so the language filter applies only to the
        // library FIELDS table.
        if (!node.isSearchWithin()) {
            rc.append(" and language = '").append(getSAPLanguage()).append(
                    "' ;");
        } else {
            rc.append(';');
        }
        rc.append("\nquit;");
        return rc.toString();
    }

    /**
     * Tests objid for the name part and text for the text part. Level, objtyp and seqpos are kept
     * so that hits can later be expanded by case 'D'.
     */
    private String createDataModelSearchStmt(SearchSubObject node)
            throws RemoteException {
        final StringBuffer rc = new StringBuffer(200);
        String searchStr = node.getSearchString();
        final String operator = getSearchTypeOperator(node);
        final boolean isCaseSensitive = node.isCaseSensitive();

        if (!isCaseSensitive) {
            searchStr = searchStr.toUpperCase();
        }
        rc.append("proc sql ").append(getOutobs(node)).append(" ; \n");
        rc.append("create table ").append(getTargetTableName(node)).append(
                " as \n");

        rc
                .append("select objid, objtyp, level, seqpos, objtext, text from  ");
        rc.append(getSourceTableName(node));

        rc.append(" where (");
        boolean tabnameAdded = false;
        if (node.containsSearchPartId(SearchInput.PART_NAME)) {
            addFieldClause(node.getSearchType(), rc, searchStr,
                    isCaseSensitive, operator, "objid");
            tabnameAdded = true;
        }

        if (node.containsSearchPartId(SearchInput.PART_TEXT)) {
            if (tabnameAdded) {
                rc.append(" or ");
            }
            addFieldClause(node.getSearchType(), rc, searchStr,
                    isCaseSensitive, operator, "text");
        }
        rc.append(")");

        if (!node.isSearchWithin()) {
            rc.append(" and language = '").append(getSAPLanguage()).append(
                    "' ;");
        } else {
            rc.append(';');
        }
        rc.append("\nquit;");
        return rc.toString();
    }

    private String createEntitySearchStmt(SearchSubObject node)
            throws RemoteException {
        final StringBuffer rc = new StringBuffer(200);
        String searchStr = node.getSearchString();
        final String operator = getSearchTypeOperator(node);
        final boolean isCaseSensitive = node.isCaseSensitive();

        if (!isCaseSensitive) {
            searchStr = searchStr.toUpperCase();
        }
        rc.append("proc sql ").append(getOutobs(node)).append(" ; \n");
        rc.append("create table ").append(getTargetTableName(node)).append(
                " as \n");

        rc.append("select entid, cvalue from  ");
        rc.append(getSourceTableName(node));

        rc.append(" where (");
        boolean tabnameAdded = false;
        if (node.containsSearchPartId(SearchInput.PART_NAME)) {
            addFieldClause(node.getSearchType(), rc, searchStr,
                    isCaseSensitive, operator, "entid");
            tabnameAdded = true;
        }

        if (node.containsSearchPartId(SearchInput.PART_TEXT)) {
            if (tabnameAdded) {
                rc.append(" or ");
            }
            addFieldClause(node.getSearchType(), rc, searchStr,
                    isCaseSensitive, operator, "cvalue");
        }
        rc.append(")");
        // Outside a search within, only rows of the current language with entrytyp 'D' are kept;
        // the parent ET table has only entid and cvalue.
        if (!node.isSearchWithin()) {
            rc.append(" and language = '")
							.append(getSAPLanguage())
							.append(	"' and entrytyp = 'D'  ;");
        } else {
            rc.append(';');
        }
        rc.append("\nquit;");
        return rc.toString();
    }

    /**
     * Shared by InfoCube and ODS searches: both read node, txtlg and type, and test node for the
     * name part and txtlg for the text part. Outside a search within, only rows of type INFOCUBE,
     * or of type ODS or ODS_TRANS, are kept, sorted by node. The type column lets getSearchResults
     * mark ODS_TRANS hits as 'Z'.
     */
    private String createInfoCubeOrODSSearchStmt(SearchSubObject node)
            throws RemoteException {
        final StringBuffer rc = new StringBuffer(200);
        String searchStr = node.getSearchString();
        final String operator = getSearchTypeOperator(node);
        final boolean isCaseSensitive = node.isCaseSensitive();

        if (!isCaseSensitive) {
            searchStr = searchStr.toUpperCase();
        }
        rc.append("proc sql ").append(getOutobs(node)).append(" ; \n");
        rc.append("create table ").append(getTargetTableName(node)).append(
                " as \n");

        rc.append("select node, txtlg, type from ");
        rc.append(getSourceTableName(node));

        rc.append(" where (");
        boolean nodeAdded = false;
        if (node.containsSearchPartId(SearchInput.PART_NAME)) {
            addFieldClause(node.getSearchType(), rc, searchStr,
                    isCaseSensitive, operator, "node");
            nodeAdded = true;
        }

        if (node.containsSearchPartId(SearchInput.PART_TEXT)) {
            if (nodeAdded) {
                rc.append(" or ");
            }
            addFieldClause(node.getSearchType(), rc, searchStr,
                    isCaseSensitive, operator, "txtlg");
        }

        rc.append(")");
        if (!node.isSearchWithin()) {
            if (node.getSearchObjectType() == SearchSubObject.INFOCUBE) {
                rc.append(" and type = 'INFOCUBE' order by node;");
            } else {
                rc.append(" and  ( type = 'ODS' or type = 'ODS_TRANS') order by node;");
            }
        } else {
            rc.append(';');
        }
        rc.append("\nquit;");
        return rc.toString();
    }

    /**
     * Runs several PROC SQL steps in one submission. Matching InfoObjects go into work.xiobj with
     * no row limit and are joined to their ODS objects and InfoCubes with texts. Both sets are
     * unioned into the target name plus temp, the limit is applied to the distinct names in the
     * master table, and master is left-joined to temp into the target table. The limit therefore
     * counts InfoObjects, not rows: with a limit of 10 and one InfoObject used in 30 cubes, the
     * final table can hold more than 10 rows.
     */
    private String createInfoObjectSearchStmt(SearchSubObject node)
            throws RemoteException {
        final StringBuffer rc = new StringBuffer(200);
        String searchStr = node.getSearchString();
        final String operator = getSearchTypeOperator(node);
        // work.xiobj is a fixed name shared by every InfoObject search, so each run replaces it.
        String interimIOBJTable  = "work.xiobj";
        final boolean isCaseSensitive = node.isCaseSensitive();

        if (!isCaseSensitive) {
            searchStr = searchStr.toUpperCase();
        }

	rc.append("proc sql ; \n");
	rc.append("create table ").append(interimIOBJTable).append(" as \n");
	rc.append("select iobjnm, txtlg from ");
	rc.append(getSourceTableName(node));

	rc.append(" where (");
	boolean added = false;
	if (node.containsSearchPartId(SearchInput.PART_NAME)) {
	    addFieldClause(node.getSearchType(), rc, searchStr,
		    isCaseSensitive, operator, "iobjnm");
	    added = true;
	}

	if (node.containsSearchPartId(SearchInput.PART_TEXT)) {
	    if (added) {
		rc.append(" or ");
	    }
	    addFieldClause(node.getSearchType(), rc, searchStr,
		    isCaseSensitive, operator, "txtlg");
	}

	rc.append(")");
	rc.append(" ; \n");

	// ODS specific output
	rc.append("create table work.Iobjs_ods as \n");
	rc.append("select t.iobjnm, t.txtlg, 'ODS' as type, ");
	    rc.append("od.odsobject as object, od.iobjnm, _adddesc.txtlg as objecttxtlg \n");
	rc.append("from ").append(interimIOBJTable).append(" as t ");
	rc.append("join ").append(getSAPMetaLibRef()).append(".rsdodsoiobj as od ");
	// Only rows with a non-blank ODS object are joined. The left join keeps an ODS that has no
	// text row, leaving objecttxtlg blank.
	rc.append("on t.iobjnm = od.iobjnm and od.odsobject NE '' \n" );
	rc.append("left join ").append(getSAPMetaLibRef()).append(".rsdodsot as _adddesc ");
	rc.append("on od.odsobject = _adddesc.odsobject; \n");

	// Infocube specific output
	rc.append("create table work.Iobjs_Cube as select t.iobjnm,t.txtlg, 'INFOCUBE' as type, ");
	rc.append("ic.infocube, ic.iobjnm, _adddesc.txtlg as objecttxtlg \n");
	rc.append("from ").append(interimIOBJTable).append(" as t \n");
	rc.append("join ").append(getSAPMetaLibRef()).append(".rsdcubeiobj as ic ");
	rc.append("on t.iobjnm = ic.iobjnm and ic.infocube NE '' \n");
	rc.append("left join ").append(getSAPMetaLibRef()).append(".rsdcubet as _adddesc ");
	rc.append("on ic.infocube=_adddesc.infocube ; \n");
		
	// Combine all results into a single table
	rc.append("proc sql ; \n");
	// For search 4 this is work.IOBJ4temp, which holds every usage row; union also drops rows that
	// are identical.
	rc.append("create table ").append(getTargetTableName(node)).append("temp ");
	rc.append("as select  * from work.Iobjs_ods union  ");
	rc.append("select * from work.Iobjs_cube order by iobjnm, object ;");
	rc.append("quit ;");
	
	// Create a "master" table of the distinct InfoObject names, limited by the row limit
	rc.append("proc sql ").append(getOutobs(node)).append(" ;\n");
	rc.append("create table ").append(getTargetTableName(node)).append("master as \n");
	rc.append("select distinct iobjnm ");
	rc.append("from ").append(getTargetTableName(node)).append("temp ; \n");
	rc.append("quit ; \n");

	// Merge the temp table and the master table
	rc.append("proc sql ; \n");
	// The left join from master keeps each limited name with all of its temp rows. This final
	// table is the one getSearchResults and any search within it read.
	rc.append("create table ").append(getTargetTableName(node)).append(" as \n");
	rc.append("select * from ").append(getTargetTableName(node)).append("master as m  \n");
	rc.append("left join ").append(getTargetTableName(node)).append("temp as d ");
	rc.append("on m.iobjnm = d.iobjnm ; \n");
	rc.append("quit ; \n");

	return rc.toString();
    }
}
