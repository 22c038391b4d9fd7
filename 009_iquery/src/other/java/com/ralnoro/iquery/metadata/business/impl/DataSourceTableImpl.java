/*
 * Presents one relational table as a business-model data source. It pairs the table with an access
 * path (server and schema) and keeps a list of QualifiedColumnImpl wrappers, one per table column.
 * The full constructor and read fill in the table and access path, then call loadColumns to
 * rebuild that list; the other constructors leave these empty for the reader. write and read
 * mirror each other through Server, Schema and Table subelements, and read falls back to a SAS
 * library reached from the table's package when no schema is stored. getDataSetOptionsAsString
 * merges a row-level security filter into the table's data set options, ahead of any existing
 * WHERE clause.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.security.DataSecurityFactory;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.OMAResourceFactory;
import com.ralnoro.iquery.metadata.physical.OMAWrapper;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.Schema;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.oma.OMATable;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.PhysicalTable;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.util.ListFactory;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class DataSourceTableImpl extends DataSourceImpl implements DataSourceTable, SecuredObjectInterface
{
	// Contains the access path needed to connect to the data.
	private AccessPathToRelationalData accessPath;
	// The table that establishes the underlying data.
	private Table table;
	// Contains a list of QualifiedColumn entries corresponding to the 
	// columns of this DataSourceTable.
	private List columns = ListFactory.newList();


	/**
	 * Both arguments are required. The table also supplies the first label and description, and
	 * its columns are wrapped at once, so getColumns is filled right after construction.
	 */
	DataSourceTableImpl(BusinessModelImpl businessModel, AccessPathToRelationalData accessPath, Table table)
		throws MetadataException
	{
		super(businessModel);
		
		if (accessPath == null)
		    throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource(
		            "DataSourceTableImpl.AccessPathArgument.txt")); 

		if (table == null)
		    throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource(
            "DataSourceTableImplTableArgument.txt"));

        setAccessPath(accessPath);
		this.table = table;
		setLabel(this.table.getLabel());
		setDescription(this.table.getDescription());

		// Must come after the table is assigned, since loadColumns reads the table's columns.
		loadColumns();
	}

	/**
	 * Leaves the access path, table and columns empty, to be filled by read.
	 */
	DataSourceTableImpl(BusinessModelImpl businessModel)
	{
		super(businessModel);
	}


	DataSourceTableImpl(BusinessModelImpl businessModel, String id, String name, String label)
	{
		super(businessModel, id, name, label);
	}


    protected String getDefaultIDPrefix()
    {
        return "DST_";
    }


	/**
	  * Returns the reasons why this <code>DataSourceTable</code> cannot be used.
	  */
	public List getReasonsUnusable() 
	{
		// The parent's reasons come first; the table and access path are checked only when this
		// source is resolved.
		List reasons = super.getReasonsUnusable();
		
		if (!isUnresolved())
		{
			if (this.table != null)
			    addReasonsForReferencedObject(reasons, table);
			else
			{
				// A resolved source with no table gets its own reason, built from a message key
				// and this object's identity.
				reasons.add(new Reason(this, 2, 41, 
				    "DataSourceTableImpl.NoTableDefinedForDataSource.fmt.txt",
				    new String[] { getIdentityString() }));
			}

			if (this.accessPath != null)
			    addReasonsForReferencedObject(reasons, accessPath);
		}

		return reasons;
	}


	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel bm)
		throws MetadataException
	{
		replaceResource(oldResource, newResource, bm, true);
	}


   	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, 
		                        BusinessModel bm, boolean objectsOnly) throws MetadataException
	{
		// The read-only check runs before any reference is touched, so a read-only model changes
		// nothing.
		readOnlyCheck();
		super.replaceResource(oldResource, newResource, bm, objectsOnly);
		accessPath.replaceResource(oldResource, newResource, bm, objectsOnly);
		
        table = (com.ralnoro.iquery.metadata.physical.Table)Utils.replaceResource(table, 
                            oldResource, newResource, bm, objectsOnly);

		// Each column first replaces the references it holds, and is then swapped out itself if it
		// is the resource being replaced; the list keeps its size and order.
		for (int i = 0; i < columns.size(); i++)
		{
			QualifiedColumnImpl qCol = (QualifiedColumnImpl) columns.get(i);

			if (qCol instanceof BusinessModelResourceReferencer)
			    qCol.replaceResource(oldResource, newResource, bm, objectsOnly);

			if (qCol == oldResource)
			    columns.set(i, newResource);
		}
	}

    public List getResources(Class type, int mask)
    {
        // The class filter is normalised once and then applied to the parent's resources, the
        // access path's and the table, all gathered into one list.
        type = Utils.verifyResourceClass(type);
        List result = super.getResources(type, mask);
        
        result.addAll(accessPath.getResources(type, mask));
        Utils.addResource(result, table, type, mask);
        
        return result;
    }

    public List getDirectlyReferencedItems()
    {
        List result = IQObjectConvenience.newList();

        // Only the access path and the table count as direct references; the column wrappers are
        // not added.
        Utils.accumulate(result, accessPath);
        Utils.accumulate(result, table);

        return result;
    }

	public Object clone() throws CloneNotSupportedException
	{
		DataSourceTableImpl newObject = ( DataSourceTableImpl) super.clone();

		// The clone gets the object returned by getAccessPath rather than sharing this object's
		// field.
		if (accessPath != null)
		    newObject.accessPath = getAccessPath();

		// A resolved clone gets a new column list built from its table, so its wrappers point at
		// the clone rather than at this object; an unresolved clone keeps whatever list
		// super.clone gave it.
		if (!newObject.isUnresolved())
		{
			newObject.columns = new ArrayList();

			try
			{
				List tableColumns = newObject.table.getColumns();
				Iterator i = tableColumns.iterator();
				while (i.hasNext())
				{
					Column col = (Column) i.next();
					QualifiedColumnImpl qCol = new QualifiedColumnImpl(newObject, col);
					newObject.columns.add(qCol);
				}
			}
			catch (MetadataException e)
			{
			    final String message = IQMetadataResourceBundle.getStringResource(
                    "DataSourceTableImpl.ErrorGettingColumns.txt");
                Logger.error(message, this, e);
				// A failure while reading columns is logged and then reported as
				// CloneNotSupportedException, so the caller never receives a half-built clone.
				throw new CloneNotSupportedException(message);
			}
		}

		return newObject;
	}


    public void setAccessPath(AccessPathToRelationalData accessPath) throws MetadataException
    {
        if (accessPath == null)
            throw new IllegalArgumentException();

        // The field holds what copy returns rather than the argument itself.
        this.accessPath = (AccessPathToRelationalData) accessPath.copy();
    }


	/*
	* @see com.ralnoro.iquery.metadata.business.DataSource#getAccessPath()
	*/
	public AccessPathToRelationalData getAccessPath()
	{
		// Callers get the result of copy, never the stored field itself.
		return (AccessPathToRelationalData) accessPath.copy();
	}

	public List getAccessPaths()
	{
		List accessPaths = new ArrayList();
		// The list always has exactly one entry, this source's access path.
		accessPaths.add(getAccessPath());
		return accessPaths;
	}
	

	public AccessPath getAbstractAccessPath()
	{
		return getAccessPath();
	}
	

	/*
	* @see com.ralnoro.iquery.metadata.business.DataSourceTable#getTable()
	*/
	public Table getTable()
	{
		return table;
	}


	public List getColumns() throws MetadataException
	{
        return ListFactory.newList(columns);
	}


	/*
	* @see com.ralnoro.iquery.metadata.business.DataSourceTable#getKeys()
	*/
	public List getKeys() throws MetadataException
	{
        final String message = IQMetadataResourceBundle.getStringResource(
                "BusinessModelImplUnsupportedMethod.txt");
		// Keys are not supported here; both getKeys forms always throw.
		throw new UnsupportedOperationException(message);
	}


	/*
	* @see com.ralnoro.iquery.metadata.business.DataSourceTable#getKeys(java.lang.Class)
	*/
	public List getKeys(Class keyClass) throws MetadataException
	{
        final String message = IQMetadataResourceBundle.getStringResource(
                "BusinessModelImplUnsupportedMethod.txt");
		throw new UnsupportedOperationException(message);
	}


	public String getSasName() throws MetadataException
	{
		String sasTableName = null;

		// An unresolved table cannot give its name, so the call fails with a message naming the
		// table instead of returning null.
		if (table.isUnresolved())
		{
            final String message = IQMetadataResourceBundle.getMessageString(
                    "RepositoryObject.IsUnresolved.fmt.txt", 
                    new String[] { table.getIdentityString() });
			throw new MetadataException(message);
		}
		else
		{
			sasTableName = table.getSasName();
		}

		return sasTableName;
	}


	public String getDbmsName() throws MetadataException
	{
		String dbmsName = null;

		if (table.isUnresolved())
		{
            final String message = IQMetadataResourceBundle.getMessageString(
                    "RepositoryObject.IsUnresolved.fmt.txt", 
                    new String[] { table.getIdentityString() });
			throw new MetadataException(message);
		}
		else
			dbmsName = table.getDbmsName();

		return dbmsName;
	}


	public RelationalSchema getRelationalSchema()
	    throws MetadataException
	{
		return table.getRelationalSchema();
	}

	QualifiedColumnImpl getQualifiedColumn(Column col)
	{
		QualifiedColumnImpl qCol = null;

		Iterator i = columns.iterator();

		// A linear scan that stops at the first wrapper whose column equals col; it returns null
		// when none matches.
		while (i.hasNext() && qCol == null)
		{
			QualifiedColumnImpl currentQCol = (QualifiedColumnImpl) i.next();
			Column column = currentQCol.getColumn();
			if (column.equals(col))
				qCol = currentQCol;
		}

		return qCol;
	}


	QualifiedColumnImpl newQualifiedColumn(Column column)
	{
		// Get-or-create: an existing wrapper is reused, so this method never adds a second wrapper
		// for the same column.
		QualifiedColumnImpl col = getQualifiedColumn(column);

		if (col == null)
		{
			col = new QualifiedColumnImpl(this, column);
			columns.add(col);
		}

		return col;
	}


	public StructureOfData getStructure()
	{
		return StructureOfData.getStructure(table);
	}


    // Element names used when writing this object to XML.
    protected String getWriteElementName()
    {
        return "DataSourceTable";
    }


    protected String getWriteUseElementName()
    {
        return "DataSourceTableUse";
    }

    public Element write(final Element parentElement, BusinessModelResourceList writtenResources)
        throws MetadataException
    {
		// Server, Schema and Table are each written, only when present, as a named subelement that
		// wraps a use reference; read looks for these same three names.
		Element dataSourceElement = super.write(parentElement, writtenResources);
		SoftwareServer server = accessPath.getServer();
		Schema schema = accessPath.getSchema();
		
		if (server != null)
		    server.writeUse(
		        IQObjectConvenience.newSubelement(dataSourceElement, "Server"), writtenResources);

		if (schema != null)
		    schema.writeUse(
		        IQObjectConvenience.newSubelement(dataSourceElement, "Schema"), writtenResources);

		if (table != null)
    		table.writeUse(
                IQObjectConvenience.newSubelement(dataSourceElement, "Table"), writtenResources);
        
        return dataSourceElement;
    }

    public void read(final Element element, final Map oldIds) throws MetadataException
    {
        super.read(element, oldIds);
        
        RelationalServer server = null;
        RelationalSchema schema = null;

		// Each wrapper element is optional and only its first child is read; a missing or empty
		// wrapper leaves the value null.
		Element serverElement = IQObjectConvenience.getFirstSubelementNamed(element, "Server");
		Element schemaElement = IQObjectConvenience.getFirstSubelementNamed(element, "Schema");
		Element tableElement = IQObjectConvenience.getFirstSubelementNamed(element, "Table");
		
		if (serverElement != null)
		{
            List servers = IQObjectConvenience.getSubelements(serverElement);

            if ( servers.size() > 0)
                server = (RelationalServer) getModel().readBusinessModelResourceUse((Element) servers.get(0), oldIds);
        }
		
		if (schemaElement != null)
		{
            List schemas = IQObjectConvenience.getSubelements(schemaElement);

            if (schemas.size() > 0)
                schema = (RelationalSchema) getModel().readBusinessModelResourceUse((Element) schemas.get(0), oldIds);
		}
        
        if (tableElement != null)
        {
            List tables = IQObjectConvenience.getSubelements(tableElement);
            
            if (tables.size() > 0)
            {
                table = (Table) getModel().readBusinessModelResourceUse((Element) tables.get(0), oldIds);
                // Columns are rebuilt only when a table was read; otherwise the list stays as it
                // was.
                loadColumns();
            }
        }
        
        // With no stored schema, a SAS library reaching the table's package is used instead. This
        // is done only when the table is an OMATable, and the result may be null.
        if ((schema == null) && (table instanceof OMATable))
        	schema = (SASLibrary) pickAnAccessingSasLibraryForTable((OMATable)table);

		// The access path is always rebuilt from what was read, even when both server and schema
		// are null.
		accessPath = new AccessPathToRelationalData(server, schema);
    }

    /**
     * Only call when the schema is null.
     * Finds a SAS library that contains or uses the table's package.
     */
    private RelationalSchema pickAnAccessingSasLibraryForTable(OMATable tbl) throws MetadataException {
    	com.ralnoro.metadata.remote.RelationalSchema lib = null;
    	RelationalSchema sasLib = null;
		try {
	    	// An unresolved table has no repository object to query, so the search fails at once.
	    	if (tbl.isUnresolved())
	    		  throw new MetadataUnresolvedException(this, getLabel());
			PhysicalTable pt = (PhysicalTable)tbl.getOMAObject();
			lib = pt.getTablePackage();
			// If the table's own package is a SAS library, that library is used. Otherwise the
			// packages that use it are scanned and the first SAS library found wins; a null
			// package gives null.
			if (lib instanceof com.ralnoro.metadata.remote.SASLibrary)
			{
				sasLib = (RelationalSchema)getReposObject(lib);
			}
			else if (lib != null)
			{
				Collection packages = lib.getUsedByPackages();
				// The loop walks a new ArrayList built from the collection and stops as soon as a
				// library is found.
				Iterator pkgNames = new ArrayList(packages).iterator();
				while (pkgNames.hasNext() && sasLib == null)
				{
					Root pkg = (Root)pkgNames.next();
					if (pkg instanceof com.ralnoro.metadata.remote.SASLibrary)
					{
						sasLib = (RelationalSchema)getReposObject(pkg);
					}
				}
			}
		} catch (MdException e) {
			// Repository errors and remote errors are both wrapped as MetadataException.
			throw new MetadataException(e, null);
		} catch (RemoteException e) {
			throw new MetadataException(e, null);
		}
		return sasLib;
    }
    
    private OMAWrapper getReposObject(Root rsr) throws MetadataException {
    	return OMAResourceFactory.getReposObject(rsr, getBusinessModel().getSession());
    }

	public String getDataSetOptionsAsString()
	{
		String dataSetOptions = null;
		// Options are built only for a resolved table; otherwise the method returns null.
		if (table != null && !table.isUnresolved())
		{
			dataSetOptions = table.getDataSetOptionsAsString();
			String rowLevelSecurityPredicate = null;
			try
			{
				SessionContextInterface sci = getBusinessModel().getSession();
				// The filter comes from a security broker for the current session. A failure here
				// is logged and rethrown as a RuntimeException, since this method declares no
				// checked exception.
				rowLevelSecurityPredicate = DataSecurityFactory.getInstance().newBroker(sci).getDataFilter(this);
			}
			catch (MetadataException e)
			{
	            String msg = IQMetadataResourceBundle.getMessageString(
	            		"DataSourceTableImpl.ErrorGettingRowLevelSecurity.txt", 
						new String[] {table.getIdentityString()});
                Logger.error(msg, this, e);
                throw new RuntimeException(msg, e);
            }
			if (rowLevelSecurityPredicate == null)
			{
				String msg = IQMetadataResourceBundle.getMessageString(
	            		"DataSourceTableImpl.WarnGettingRowLevelSecurity.txt", 
						new String[] {table.getIdentityString()});
                Logger.warn(msg, this);

                // No filter could be determined: exclude all rows.
                rowLevelSecurityPredicate = "1=0";
			}
			// A blank filter leaves the options unchanged, so an empty string from the broker adds
			// nothing.
			if (rowLevelSecurityPredicate.trim().length() > 0)
			{
				if (dataSetOptions == null || dataSetOptions.trim().length() == 0)
				{
					// With no options at all the result is the filter alone; for example, the
					// filter dept='A' gives WHERE=(dept='A').
					dataSetOptions = "WHERE=(" + rowLevelSecurityPredicate + ")";
				}
				else
				{
					// Put the security parameter at the beginning
					StringBuffer existingWhere = new StringBuffer();
					// When options exist but contain no WHERE, an empty WHERE=() is appended so
					// the splice below has a clause to work on; for example, OBS=10 becomes OBS=10
					// WHERE=().
					if (dataSetOptions.toUpperCase().indexOf("WHERE=") < 0)
						dataSetOptions = dataSetOptions + " WHERE=()";
					// Adding 7 skips the six characters of WHERE= plus the next character, which
					// is taken as the opening parenthesis. The search ignores case, and only the
					// first match is used.
					int whereStart = dataSetOptions.toUpperCase().indexOf("WHERE=")+7;
        	        int whereEnd = whereStart;
        	        int paranthesisNesting = 0;
        	        int quoteForNesting = 0;
        	        char quote = ' ';
    	            // Finds where the existing clause ends: the closing parenthesis outside quotes
    	            // that matches the one after WHERE=. Parentheses inside quotes are not counted,
    	            // and only the matching quote character ends a quoted run. If none is found,
    	            // whereEnd stays at whereStart.
    	            for (int i = whereStart;i<dataSetOptions.length();i++)
	            	{
            	        char a = dataSetOptions.charAt(i);
    	                if (a == '(')
        	            {
            	            if (quoteForNesting == 0) paranthesisNesting++;
                	    }
    	                else if (a == ')')
        	            {
            	            if (quoteForNesting == 0)
            	            {
            	                if (paranthesisNesting == 0)
            	                {
            	                    whereEnd = i;
            	                    break;
            	                }
            	                paranthesisNesting--;
            	            }
                	    }
    	                else if (a == '\'' || a=='\"') 
        	            {
            	            if (quoteForNesting == 0)
            	            {
            	                quoteForNesting = 1;
            	                quote = a;
            	            }
            	            else if (a == quote)
                    	        quoteForNesting = 0;
    	                }
	            	}
    	            // Worked example: options OBS=10 WHERE=(x>1) with filter dept='A' give
    	            // whereStart 14 and whereEnd 17. So part1 is OBS=10 WHERE=(, part2 is x>1 and
    	            // part3 is ), and the result is OBS=10 WHERE=((dept='A' AND (x>1))).
    	            String part1 = dataSetOptions.substring(0,whereStart);
        	        String part2 = dataSetOptions.substring(whereStart,whereEnd).trim();
            	    String part3 = dataSetOptions.substring(whereEnd,dataSetOptions.length());
            	    
            	    // An empty existing clause takes the filter alone, so OBS=10 WHERE=() becomes
            	    // OBS=10 WHERE=((dept='A')).
            	    if (part2.length() == 0) existingWhere.append(rowLevelSecurityPredicate);
            	    else existingWhere.append(rowLevelSecurityPredicate + " AND (" +	part2 + ")");
		
					dataSetOptions = part1 + "(" + existingWhere.toString() + ")" + part3;
				}
			}
		}
		return(dataSetOptions);
	}

	public boolean isCaseEnabled() throws MetadataException
	{
		boolean caseEnabled = false;
		
		// Only an OMATable can report this; any other table type, or no table at all, gives false.
		if (table instanceof OMATable)
		{
			OMATable oTable = (OMATable) table;
			caseEnabled = oTable.isCaseEnabled();
		}
		
		return caseEnabled;
	}


    public boolean isSpecialCharEnabled() throws MetadataException 
    {
        boolean specialCharEnabled = false;
		
		// Same rule as isCaseEnabled: the result is false unless the table is an OMATable.
		if (table instanceof OMATable)
		{
			OMATable oTable = (OMATable) table;
			specialCharEnabled = oTable.isSpecialCharEnabled();
		}
		
		return specialCharEnabled;
    }


    private void loadColumns() throws MetadataException
    {
        // The list is cleared first, so a rebuild replaces the old wrappers rather than adding to
        // them; the table must be set before this is called.
        columns.clear();
        List tableColumns = table.getColumns();
        Iterator i = tableColumns.iterator();

        while (i.hasNext())
        {
            Column col = (Column) i.next();
            QualifiedColumnImpl qCol = new QualifiedColumnImpl(this, col);
            columns.add(qCol);
        }
    }
}
