package com.ralnoro.iquery.metadata.physical.inmemory;

import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.MetadataRepositoryResource;
import com.ralnoro.iquery.metadata.business.impl.ReadingContextV2;
import com.ralnoro.iquery.metadata.business.impl.ResourceRelationshipInterface;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Index;
import com.ralnoro.iquery.metadata.physical.Key;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.Schema;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.StructuredData;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.TableResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * An in-memory table whose columns come from the "charCols" and "numCols" attributes and can be
 * refreshed through the factory while the metadata is not current.
 */
public class InMemoryTable extends InMemoryResourceImpl implements Table, TableResource, StructuredData {
    private InMemoryFactory _factory = InMemoryFactory.getInstance();
    protected Schema _schema;
    protected List<InMemoryColumn> _columns = new ArrayList<InMemoryColumn>();
    protected String _options;


    /**
     * Flag which tells if the the metadata that we have here are current -- i.e. in sync with
     * what the PFS server itself has or not.
     */
    private boolean _hasCurrentPfsMetadata;

    /**
     * Nothing in this class sets the flag to true. While it stays false, every getColumns() and
     * getInMemoryColumns() call asks the factory to update the table.
     */
    protected boolean hasCurrentPfsMetadata() {
        return _hasCurrentPfsMetadata;
    }

    protected void setHasCurrentPfsMetadata(boolean hasCurrentPfsMetadata) {
        _hasCurrentPfsMetadata = hasCurrentPfsMetadata;
    }


    private static final Logger _logger = LogManager.getLogger(InMemoryTable.class);


    public InMemoryTable(){
        _schema = null;
        // Options start as "", so getDataSetOptionsAsString() returns null only after a caller
        // sets null.
        _options = "";
    }

    InMemoryTable(String name, RelationalSchema schema) throws MetadataException{
        this.setLabel(name);
        _schema = schema;
        _options = "";
    }

    //Copy Constructor
    public InMemoryTable(InMemoryTable table){
        super(table);
        this._schema = table._schema;
        this._options = table._options;
        // The list is new, but it holds the same column objects as the source table, so both
        // tables share those columns.
        this._columns.addAll(table._columns);
    }

    public void setColumns(List columns)
    {
        // The given list is stored as is, not copied. Later parsing appends to the caller's list,
        // and every element is read as an InMemoryColumn.
        _columns = columns;
    }

    @Override
    protected String getDefinitionElementName() {
        return "InMemoryTable";
    }

    @Override
    public void consumeExternalReferenceAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeExternalReferenceAttributes(attrsProvider);
        ReadingContextV2 readingContext = attrsProvider.getReadingContext();

        // Character columns are parsed before numeric ones, so _columns holds all "C" columns
        // ahead of the "N" columns from this element.
        String charColsAttr = attrsProvider.consumeAttr("charCols");
        if(charColsAttr != null) {
            this.parseAndAddColumns(charColsAttr, readingContext, false);
        }

        String numColsAttr = attrsProvider.consumeAttr("numCols");
        if(numColsAttr != null) {
            this.parseAndAddColumns(numColsAttr, readingContext, true);
        }

        // This runs after both attributes are parsed and covers every column in the list,
        // including any that were already there.
        for(InMemoryColumn column : _columns)
            column.setOwningTable(this);
    }


    /**
     * This method is used to parse the attribute values of either the "charCols" or
     * "numCols" attributes.  It in turn calls processColumnText for each column, sending
     * it just the "text" for each column that specifies its location and sasname/label.
     *
     * @param attr          The string to parse
     * @param readingContext  The current reading context
     * @param colTypeIsNum  Flag to tell if we're parsing numCols or charCols.
     * @throws SAXException If a parse exception occurs.  This shouldn't occur with
     * well-formed input.
     */
    private void parseAndAddColumns(String attr, ReadingContextV2 readingContext,
                               boolean colTypeIsNum )
            throws SAXException
    {
        /*
         * Columns are separated by single semicolons; a doubled semicolon is part of the column text.
         */
        boolean done = false;
        // A lone ';' ends a column and ";;" stands for a literal ';'. For example,
        // "id1,x;;y;id2,z" gives "id1,x;y" and "id2,z". A ';' in the last position is not a
        // separator and stays in the final text.
        int semiColon = -1;
        int columnTextStart = 0;
        boolean columnHasDoubledSemicolons = false;

        for (; !done;) {
            semiColon = attr.indexOf(';', semiColon + 1);

            // With no separator left, the rest of the string is the last column. An empty
            // attribute passes "", and no column is added for it.
            if (semiColon == -1) {
                String text = attr.substring(columnTextStart,attr.length());
                 processColumnText(text, readingContext, colTypeIsNum,
                         columnHasDoubledSemicolons);
                done = true;
            } else {
                if (semiColon + 1 < attr.length()) {
                    char nextChar = attr.charAt(semiColon + 1);
                    if (nextChar == ';') {
                       // It's a double semicolon, so we keep scanning.
                       // But we remember this fact to resolve correctly
                       // later
                       columnHasDoubledSemicolons = true;
                       // This skips the second ';' of the pair, so the next search starts after it
                       // and the pair is never taken as a separator.
                       semiColon++;
                    } else {
                        // This is a column's worth of data
                        String text = attr.substring(columnTextStart,semiColon);
                        processColumnText(text, readingContext, colTypeIsNum,
                                columnHasDoubledSemicolons);
                        // Start the next column
                        columnTextStart = semiColon + 1;
                        // The doubled-semicolon flag applies to one column only, so it is reset
                        // for the next one.
                        columnHasDoubledSemicolons = false;
                    }
               }
          }
       }
    }


    /**
      * This method is only called internally by parseAndAddColumns().  It is called
      * once for each column substring (columnText) that specifies the column's location/id
      * and its label/sasname.  These items are separated by a comma.
      * <p>
      * If hasSemi is true it means that there are doubled-semicolomns that must be
      * undoubled.
      * @param columnText The substring from the numCols or charCols attribute value
      *        that specifies a single column's worth of stuff.
      *
      * @param readingContext  The current reading context
      * @param colTypeIsNum  Flag to tell if we're parsing numCols or charCols.
      * @throws SAXException If a parse exception occurs.  This shouldn't occur with
      * well-formed input.
      */
     private void processColumnText( String columnText, ReadingContextV2 readingContext,
                      boolean colTypeIsNum, boolean hasSemi )
                              throws SAXException
     {
        if(hasSemi)
            columnText = unDoubleSemicolons(columnText) ;

       // The split is at the first comma, so the persistence id cannot hold a comma while the name
       // after it can. Text with no comma adds no column.
       int iComma  = columnText.indexOf(',');

       if(iComma >= 0){
           String columnPersistenceID = columnText.substring(0,iComma);
           String sasName = columnText.substring(iComma+1);
           InMemoryColumn column =
                 (InMemoryColumn) readingContext.getObjectForNewObjectElement(columnPersistenceID, "InMemoryColumn");
           // The label and the SAS name are both the text after the comma.
           column.setLabel(sasName);
           column.setSasName(sasName);
           column.setSasType(colTypeIsNum ? "N" : "C");
           _columns.add(column);
       }
     }

     /**
      * Each ";;" becomes ";" and a lone ';' passes through unchanged. For example, "a;;;;b"
      * becomes "a;;b".
      */
     private static String unDoubleSemicolons(String text)
     {
        StringBuffer buf = new StringBuffer(text.length());

        for (int i=0; i < text.length(); i++) {
            char c = text.charAt(i);
            buf.append(c);
            if (c == ';') {
                // Keep next semicolon.  Don't pass the next
                // character through
                if ( (i + 1 < text.length()) && (text.charAt(i+1) == ';')) {
                    i++;
                }
            }
        }
        return(buf.toString());
     }


    public void setSchema(Schema schema) {
        _schema = schema;
    }


    public Schema getSchema() throws MetadataException {
       return this._schema;
    }


    /**
     * Use setSchema(...) instead.
     *
     * @param schema
     */
    @Deprecated
    public void setRelationalSchema(RelationalSchema schema) {
        _schema = schema;
    }

    /**
     * Use getSchema() instead.
     *
     * @return The relational schema stored in this Table
     * @throws MetadataException
     */
    @Override
    @Deprecated
    public RelationalSchema getRelationalSchema() throws MetadataException {
        // Returns null when the schema is unset or is not a RelationalSchema.
        return (_schema instanceof RelationalSchema) ? (RelationalSchema) _schema : null;
    }

    public void setAccessPath(AccessPathToRelationalData accessPath){
        // Only the schema is taken from the access path; anything else it holds is dropped.
        setSchema(accessPath.getSchema());
    }

    @Nonnull
    @Override
    public List<AccessPath> getAccessPaths() {
        // Each call builds a new path, and the list always holds exactly one element.
        AccessPathToRelationalData path = new AccessPathToRelationalData();
        path.setSchema(_schema);

        // Try to set the RelationalServer in case an outside class is expecting it.
        if (_schema instanceof SASLibrary) {
            try {
                List<SoftwareServer> servers = ((SASLibrary) _schema).getSoftwareServers();
                // The assert is checked only when assertions are enabled. Only the first server is
                // used.
                assert (!servers.isEmpty()); // IMPLEMENT what do we do with multiple servers?
                // Just pick the first server.
                path.setRelationalServer((RelationalServer) servers.get(0));
            } catch (MetadataException e) {
                // Continue without a server; only log the problem.
                _logger.debug("Exception trying to get software server on InMemoryTable", e);
            }
        }
        return Collections.singletonList((AccessPath)path);
    }
   /**
    *
    * @param forceQueryToPfs If this flag is set - query the metadata from PFS every time else query
    *                        the already available list of columns.
    * @return
    * @throws MetadataException
    */
    public List<Column> getColumns(boolean forceQueryToPfs) throws MetadataException{
        // Even when forced, a refresh happens only while _hasCurrentPfsMetadata is false.
        if(forceQueryToPfs) return getColumns();

        // A copy is returned so that callers cannot change this table's list.
        return new ArrayList<Column>(_columns);
    }

    @Override
    public List<Column> getColumns() throws MetadataException {
        // The reference is taken before the refresh. The result copies this list object, which
        // updateTable receives, so any reassignment of _columns during the refresh does not show
        // up in this call's result.
        List<InMemoryColumn> oldColumns = _columns;
        if (!_hasCurrentPfsMetadata) {

            List<AccessPath> aps = this.getAccessPaths();
            AccessPath ap = aps.get(0);
            if (ap != null) {
                Schema schema = ap.getSchema();
                // Only an InMemorySASLibrary schema triggers a refresh. Any other schema returns
                // the columns already held.
                if (schema instanceof InMemorySASLibrary) {
                    InMemorySASLibrary inMemorySASLibrary = (InMemorySASLibrary)schema;
                    try {
                        _factory.updateTable(inMemorySASLibrary, this, oldColumns);
                    } catch (ExecutionException e) {
                        // ExecutionException is wrapped so that callers only deal with
                        // MetadataException.
                        throw new MetadataException(e);
                    }
                }
            }
        }
        return new ArrayList<Column>(oldColumns);
    }

    /**
     * This follows the same refresh rules as getColumns(), but the result keeps the InMemoryColumn
     * type.
     */
    public List<InMemoryColumn> getInMemoryColumns() throws MetadataException {
        List<InMemoryColumn> oldColumns = _columns;
        if (!_hasCurrentPfsMetadata) {

            List<AccessPath> aps = this.getAccessPaths();
            AccessPath ap = aps.get(0);
            if (ap != null) {
                Schema schema = ap.getSchema();
                if (schema instanceof InMemorySASLibrary) {
                    InMemorySASLibrary inMemorySASLibrary = (InMemorySASLibrary)schema;
                    try {
                        _factory.updateTable(inMemorySASLibrary, this, oldColumns);
                    } catch (ExecutionException e) {
                        throw new MetadataException(e);
                    }
                }
            }
        }

        return new ArrayList<>(oldColumns);
    }



    public List<Index> getIndexes() throws MetadataException {
        /* TODO - This function is not implemented yet */
        String errorMsg = IQModelImplUtilities.getMessage("BusinessModelImplUnsupportedMethod.txt");
        throw new UnsupportedOperationException(errorMsg);
    }

    @Override
    public String getSasName()
        throws MetadataException
    {
        return getLabel();
    }

    @Override
    public String getDbmsName()
        throws MetadataException
    {
        return getLabel();
    }

    @Override
    public String getDataSetOptionsAsString()
    {
        return _options;
    }

    public void setDataSetOptionsAsString(String options){
        _options = options;
    }


    @Override
    public List<Key> getKeys() throws MetadataException
    {
        /* TODO - This function is not implemented yet */
        String errorMsg = IQModelImplUtilities.getMessage("BusinessModelImplUnsupportedMethod.txt");
        throw new UnsupportedOperationException(errorMsg);
    }

    @Override
    public <T extends Key> List<T> getKeys(@Nonnull Class<T> type) throws MetadataException {
        /* TODO - This function is not implemented yet */
        String errorMsg = IQModelImplUtilities.getMessage("BusinessModelImplUnsupportedMethod.txt");
        throw new UnsupportedOperationException(errorMsg);
    }

    /** @see ModelResource#replaceDirectReferences(Object, Object)  */
    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        // The replacement for the schema must be a RelationalSchema or null, or the cast throws
        // ClassCastException.
        _schema = (RelationalSchema) replace(_schema, oldObject, newObject);
        replaceInList(_columns, oldObject, newObject);
    }

    @Override
    public String getType(){
        return IQModelImplUtilities.getMessage("Type.Table.txt");
    }


    @Override
    public void addUnresolvedChildResource(PhysicalResource childResource)
            throws MetadataException {
    }


    @Override
    public List<PhysicalResource> getChildResources(ExternalResourceType type) throws MetadataException {
        // The columns are returned whatever type is asked for, in a new list each time.
        return new ArrayList<PhysicalResource>(_columns);
    }


    @Override
    public PhysicalResource getParentResource() throws MetadataException {
        return _schema;
    }


    @Override
    public String getSearchString() throws MetadataException {
        // Builds "*[@Name='<label>'][<parent used-by string>]". The schema must implement
        // ResourceRelationshipInterface.
        StringBuffer search = new StringBuffer("*");
        search.append(IQModelImplUtilities.namePredicate(this.getLabel()));
        search.append("[");
        ResourceRelationshipInterface parent = (ResourceRelationshipInterface) _schema;
        ExternalResourceType ctype = getResourceType();
        search.append(parent.getUsedBySearchString(ctype));
        search.append("]");
        return search.toString();
    }


    @Override
    public String getUsedBySearchString(ExternalResourceType usingType) throws MetadataException {
        ResourceRelationshipInterface parent = (ResourceRelationshipInterface) _schema;
        ExternalResourceType type =
                getResourceType();
        String associationName = usingType.getAssociationToTypeName(type);

        StringBuffer search = new StringBuffer(associationName);
        search.append(IQModelImplUtilities.nameSearchStep(this.getLabel())).append("/");

        search.append(parent.getUsedBySearchString(type));

        return search.toString();
    }


    @Override
    public void setUnresolvedParentResource(PhysicalResource parentResource)
            throws MetadataException {
    }


    @Override
    public void setUnresolvedProperties(PhysicalResource sourceResource)
            throws MetadataException {
    }


    @Override
    public MetadataRepositoryResource getConstrainingResource() throws MetadataException
    {
        // Assume that the constraining resource is the parent returned by getParentResource().
        return (MetadataRepositoryResource) _schema;
    }


    @Override
    public String getRelationshipNameFromKnownConstrainer() {
        return "Tables";
    }

    @Override
    public ExternalResourceType getResourceType() {
        return ExternalResourceType.Table;
    }


    @Override
    public void setAccessingSASLibraryWhenUnresolved(SASLibrary library) {
         // The library becomes the schema, so getParentResource() and getConstrainingResource()
         // return it.
         _schema = library;
    }


    @Override
    public StructureOfData getStructure() {
        return StructureOfData.RELATIONAL;
    }
}
