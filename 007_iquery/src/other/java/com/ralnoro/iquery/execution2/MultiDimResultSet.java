package com.ralnoro.iquery.execution2;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.olap.MDXInfo;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.report.xml.EmbeddedOLAPDataWriteROM;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.net.URLDecoder;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A concrete implementation for holding
 * multidimensional result sets.
 */
public class MultiDimResultSet implements ResultSetInterface {

    private ConnectionInterface _connection = null;
    private OLAPDataSetInterface _mdDataSet = null;
    protected String _query = null;
    private List _byGroups = null;
    private DataSource _dataSource = null;
    private MDXInfo _mdxInfo = null;
    /**
     * A new result set starts with the CLOSE flag until setResultSetFlag changes it.
     */
    private ResultSetFlag _resultSetFlag = ResultSetFlag.CLOSE;
    private DataSelection _dataSelection = null;
    private Date _resultSetDate = null;
    /**
     * The debug level is looked up once per instance, so later changes to the logging level do not
     * affect an existing result set.
     */
    private boolean debug = false;


    public MultiDimResultSet() {
        this.debug = Logger.isDebugEnabled(this);
    }

    /**
     * Constructor
     *
     * @param resultSet OLAPDataSetInterface
     */
    public MultiDimResultSet(OLAPDataSetInterface resultSet) {
        // Only the data set is kept here; connection, query, by-groups and date stay null until
        // set.
        this._mdDataSet = resultSet;
        this.debug = Logger.isDebugEnabled(this);
    }

    /**
     * Constructor
     *
     * @param dataSource DataSource
     * @param query String
     * @param mdxInfo MDXInfo
     * @throws ExecutionException
     */
    public MultiDimResultSet(DataSource dataSource,
                             String query,
                             MDXInfo mdxInfo) throws ExecutionException {

        try {
            this.debug = Logger.isDebugEnabled(this);

            _dataSource = dataSource;

            if (_dataSource != null) {
                //Get the groups by information if any
                if (_dataSource.getSummarization() != null) {
                    // By-group columns come from the data source's summarization when it has one;
                    // otherwise _byGroups stays null.
                    _byGroups = _dataSource.getSummarization().getByGroups();
                }
            }
            _connection = _dataSource.getConnection();

            // The query arrives URL-encoded. The one-argument decode uses the platform default
            // encoding, turning '+' into spaces and %xx escapes into characters.
            _query = URLDecoder.decode(query);

            _mdxInfo = mdxInfo;
            if (debug) {
                // Only host and port are logged; the user id and password go straight to the data
                // set.
                Logger.debug("Host : " + _connection.getHost() + ", Port : " + _connection.getPort(), this);
                Logger.debug("MDX : " + _query, this);
                Logger.debug("Ready to call webAF OLAPDataSet.", this);
            }
            // The port is held as text. A non-numeric port makes parseInt throw
            // NumberFormatException, which is not caught here.
            _mdDataSet = new OLAPDataSet(_connection.getHost(),
                                         Integer.parseInt(_connection.getPort()),
                                         _connection.getUserid(),
                                         _connection.getPassword(),
                                         _query);
            // The date is taken only after the data set has been built, so it marks when the
            // results came back.
            _resultSetDate = new Date();
            if (debug) {
                Logger.debug("Returned from webAF OLAPDataSet.", this);
            }
        } catch (OutOfMemoryError outofMem) {
            Logger.error("Error: memory error.", this);
            throw new ExecutionException("java.lang.OutOfMemoryError thrown");
        }
        catch (OLAPException exception) {
            Logger.error(exception.getMessage(), this);
            throw new ExecutionException(exception, exception.getMessage());
        }
    }

    /**
     * Method which retrieve the query specific metadata for the result set.
     *
     * @return The result set's query specific metadata object.
     * @exception ExecutionException
     */
    public ResultSetColumnMetaData getResultSetColumnMetaData() throws ExecutionException {
        // Column metadata is not offered for multidimensional results, so this always throws.
        throw new ExecutionException(IQDataServicesResourceBundle.
                                     getStringResource(
                "MultiDimResultSet.ResultSetColumnMetaData.unsupported.txt"));
    }

    /**
     * This method is used to close the result set.
     * If there is no plan for this result set to be used,
     * release all resources.
     *
     * @throws ExecutionException
     */
    public void close() throws ExecutionException {
        try {
            _mdDataSet.close();
            if (debug) {
                Logger.debug("IQ ResultSetInterface: close() is done.", this);
            }
        }
        catch (OLAPException exception) {
            // Close failures are logged and then rethrown as ExecutionException.
            Logger.error(exception.getMessage(), this);
            throw new ExecutionException(exception, exception.getMessage());
        }
    }

    /**
     * Set the query which was used to execute.
     *
     * @param query String
     * @throws ExecutionException
     */
    public void setQuery(String query) throws ExecutionException {
        this._query = query;
    }

    /**
     * Get the query which was used to execute.
     *
     * @return String
     * @throws ExecutionException
     */
    public String getQuery() throws ExecutionException {
        return _query;
    }

    /**
     * This method is used to set the result set flag.
     *
     * @param resultSetFlag ResultSetFlag
     * @throws ExecutionException
     */
    public void setResultSetFlag(ResultSetFlag resultSetFlag) throws ExecutionException {
       _resultSetFlag = resultSetFlag;
    }

    /**
     * This method is used to get the result set flag.
     *
     * @return ResultSetFlag
     * @throws ExecutionException
     */
    public ResultSetFlag getResultSetFlag() throws ExecutionException {
        return _resultSetFlag;
    }

    /**
     * This method is used to get the result set.
     *
     * @return Object
     * @throws ExecutionException
     */
    public Object getResultSet() throws ExecutionException {
        return _mdDataSet;
    }

    /**
     * This method is used to get the result set.
     *
     * @param columnNames String[]
     * @return Object
     * @throws ExecutionException
     */
    public Object getResultSet(String[] columnNames) throws
            ExecutionException {
        // The column names are ignored and the whole data set is returned.
        return _mdDataSet;
    }

    /**
     * This method is used to get the result set.
     *
     * @param rows Object[]
     * @return Object
     * @throws ExecutionException
     */
    public Object getResultSet(Object[] rows) throws ExecutionException {
        // The rows argument is ignored as well.
        return _mdDataSet;
    }

    /**
     * This method is used to set Group by columns.
     *
     * @param byGroups List
     */
    public void setByGroups(List byGroups) {
        _byGroups = byGroups;
    }

    /**
     * This method is used to get Group by columns.
     *
     * @return List
     */
    public List getByGroups() {
        return _byGroups;
    }

    /**
     * This method is used to display the result set on screen.
     *
     * @throws ExecutionException
     */
    public void displayResultSet() throws ExecutionException {
        // Dumps the data set to standard output: every unformatted cell, every formatted cell,
        // then each axis with its headers, tuples, tuple elements and dimensions. OLAP errors
        // become ExecutionException with the localized message.
        try {
            OLAPDataSetInterface dataSet = (OLAPDataSetInterface) getResultSet();
            Object[] unformattedCellData = dataSet.getCells(0, -1);

            System.out.println(IQDataServicesResourceBundle.
                               getStringResource(
                                            "MultiDimResultSet.displayResultSet.unformattedcell.txt"));
            for (int i = 0; i < unformattedCellData.length; i++) {
                System.out.println(i + ": " + unformattedCellData[i].toString());
            }

            // Formatted cells are listed after the unformatted ones, in the same index order.
            String[] cellData = dataSet.getFormattedCells(0, -1);
            System.out.println(IQDataServicesResourceBundle.
                               getStringResource(
                                                 "MultiDimResultSet.displayResultSet.formattedcell.txt"));
            for (int i = 0; i < cellData.length; i++) {
                System.out.println(i + ": " + cellData[i]);
            }

            AxisInterface[] axes = dataSet.getResultSetMetadata().
                    getAxes(0, -1);
            System.out.println(IQDataServicesResourceBundle.getMessageString(
                    "MultiDimResultSet.displayResultSet.axiscount.fmt.txt",
                    new Object[]{new Integer(axes.length)}));

            // Axis, tuple and element details are printed in nested order, so each element appears
            // under its tuple and axis.
            for (int i = 0; i < axes.length; i++) {
                System.out.println(IQDataServicesResourceBundle.getMessageString(
                        "MultiDimResultSet.displayResultSet.axisnumber.fmt.txt",
                        new Object[]{new Integer(axes[i].getAxisNumber())}));
                System.out.println(IQDataServicesResourceBundle.getMessageString(
                        "MultiDimResultSet.displayResultSet.tuplecount.fmt.txt",
                        new Object[]{new Integer(axes[i].getTupleCount())}));
                System.out.println(IQDataServicesResourceBundle.getMessageString(
                        "MultiDimResultSet.displayResultSet.tupledepth.fmt.txt",
                        new Object[]{new Integer(axes[i].getMaximumTupleDepth())}));
                String[] headers = axes[i].getAxisHeaders();
                System.out.print("  ");
                System.out.print(IQDataServicesResourceBundle.getStringResource(
                               "MultiDimResultSet.displayResultSet.axisheader.txt"));
                for (int j = 0; j < headers.length; j++) {
                    System.out.print(" " + headers[j]);
                }
                System.out.println();

                TupleInterface[] tuples = axes[i].getTuples(0, -1);
                System.out.println(IQDataServicesResourceBundle.getMessageString(
                        "MultiDimResultSet.displayResultSet.tuple1.fmt.txt",
                        new Object[]{new Integer(tuples.length)}));
                for (int j = 0; j < tuples.length; j++) {
                    System.out.println(IQDataServicesResourceBundle.getMessageString(
                            "MultiDimResultSet.displayResultSet.tuple2.fmt.txt",
                            new Object[]{new Integer(tuples[j].getTupleIndex())}));
                    TupleElementInterface[] tupleElements = tuples[j].
                            getElements(0, -1);
                    for (int k = 0; k < tupleElements.length; k++) {
                        System.out.println(IQDataServicesResourceBundle.getMessageString(
                                "MultiDimResultSet.displayResultSet.tuple3.fmt.txt",
                                new Object[]{tupleElements[k].getLabel()}));
                        System.out.println(IQDataServicesResourceBundle.getMessageString(
                                "MultiDimResultSet.displayResultSet.tuple4.fmt.txt",
                                new Object[]{new Integer(tupleElements[k].getMinimumCoordinate())}));
                        System.out.println(IQDataServicesResourceBundle.getMessageString(
                                "MultiDimResultSet.displayResultSet.tuple5.fmt.txt",
                                new Object[]{new Integer(tupleElements[k].getMaximumCoordinate())}));
                        System.out.println(IQDataServicesResourceBundle.getMessageString(
                                "MultiDimResultSet.displayResultSet.tuple6.fmt.txt",
                                new Object[]{new Integer(tupleElements[k].getLevelDepth())}));
                        TupleElementInterface tei = tupleElements[k];
                        System.out.println(IQDataServicesResourceBundle.getMessageString(
                                "MultiDimResultSet.displayResultSet.tuple7.fmt.txt",
                                new Object[]{tei.getName()}));
                        TupleInterface tuple = tupleElements[k].getTuple();
                        if (tuple == null) {
                            System.out.println(IQDataServicesResourceBundle.getStringResource(
                                           "MultiDimResultSet.displayResultSet.tuplenull.txt"));
                            continue;
                        }
                        AxisInterface axis = tuple.getAxis();
                        System.out.println(IQDataServicesResourceBundle.getMessageString(
                                "MultiDimResultSet.displayResultSet.tuple8.fmt.txt",
                                new Object[]{tupleElements[k].getLabel(), new Integer(axis.getAxisNumber())}));
                        System.out.print("  ");

                        System.out.print(IQDataServicesResourceBundle.getStringResource(
                                "MultiDimResultSet.displayResultSet.dimensions.txt"));
                        String[] dimensions = axis.getDimensionNames();
                        for (int l = 0; l < dimensions.length; l++) {
                            System.out.print(" " + dimensions[l]);
                        }
                        System.out.println();
                    }
                }
            }
        }
        catch (OLAPException e) {
            throw new ExecutionException(e, e.getLocalizedMessage());
        }
    }

    /**
     * This method is used to write the result set to an XML element.
     *
     * @param rootNode The Element to which the result set is to be
     *   written.
     * @throws ExecutionException
     */
    public void write(Element rootNode) throws ExecutionException {
        try {
            // The writer receives the result set date so that it can be written along with the
            // data.
            EmbeddedOLAPDataWriteROM olapDataWriter = new EmbeddedOLAPDataWriteROM(_mdDataSet);
            olapDataWriter.setResultSetDate(getResultSetDate());
            olapDataWriter.write(rootNode);
        }
        catch (OutOfMemoryError outofMem) {
          Logger.error(outofMem.getLocalizedMessage(),this);
          throw new ExecutionException(IQDataServicesResourceBundle
                                           .getStringResource(
                        "MultiDimResultSet.write.outofmemory.txt"));
        }
    }

    /**
     * This method is used to get the Data selection object.
     *
     * @return DataSelection
     * @throws ExecutionException
     */
    public DataSelection getDataSelection() throws ExecutionException {
      // This always throws the unchecked UnsupportedOperationException, not the declared
      // ExecutionException.
      throw new UnsupportedOperationException(IQDataServicesResourceBundle.
                                              getStringResource(
                  "MultiDimResultSet.getdataselection.unsupported.txt"));
    }

    /**
     * This method is used to set the Data selection object.
     *
     * @param dataSelection DataSelection
     * @throws ExecutionException
     */
    public void setDataSelection(DataSelection dataSelection) throws
            ExecutionException {
        _dataSelection = dataSelection;
    }

    /**
     * Returns the result set type as defined by IQ Data Services.
     *
     * @return int Result set type.
     */
    public int getType() throws ExecutionException {
        // Zero marks the multidimensional type, while SASResultSet reports 1.
        return 0;
    }

    public Date getResultSetDate(){
        return _resultSetDate;
    }

    public void setResultSetDate(Date resultSetDate){
        _resultSetDate = resultSetDate;
    }
}
