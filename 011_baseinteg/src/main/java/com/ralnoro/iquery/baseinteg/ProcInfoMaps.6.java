package com.ralnoro.iquery.baseinteg;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.parser.ExpressionIdentifier;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.JFSResourceFactory;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.SASOlapServer;
import com.ralnoro.iquery.metadata.physical.StoredProcess;
import com.ralnoro.iquery.metadata.physical.oma.OMAMeasure;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatCategory;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescription;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatException;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Works on the single information map in _map. checkDataSource() sets _hasDataSource,
 * _isRelational and _cube, and setStoredProcess() does nothing until it has found a data source.
 */
public class ProcInfoMaps {
    //
    // Commonly used Objects.
    //
    private SessionContextInterface _session;

    private IntelligentQueryMetadataServiceInterface _service;

    private InformationMap _map = null;

    private boolean _isRelational;

    private Properties _options;

    /**
     * Only checkDataSource() sets this, and only to true. If the map has no data source, it keeps
     * its current value.
     */
    private boolean _hasDataSource;

    /**
     * When true, setDataItemExpression() builds the expression without calling
     * _dataServices.verify().
     */
    private boolean _noVerify = false;

    /**
     * Filled in from _map the first time setFormatValue() needs it, then reused.
     */
    private ServerProperties _serverProperties = null;

    private IQDataServices _dataServices = null;

    /**
     * Set only when the first data source is not relational, so it stays null for table-based
     * maps.
     */
    private DataSourceCube _cube = null;

    //
    // Logging uses log4j.
    //
    private static final Logger _infoLogger =
            Logger.getLogger(ProcInfoMaps.class);

    /**
     * Sets a default format value from server properties.
     *
     * @param dataItem the detailed DataItem to have its format set
     */
    private void setFormatValue(DataItem dataItem)
        throws MetadataException, SASFormatException {
        // Derives a default format for a column or measure item. An item built on other data items
        // inherits or drops a format. An item built on physical resources takes the column or
        // measure SAS format when the server accepts it, and otherwise a default from the server's
        // list.
        int actualDataItemType = dataItem.getExpressionType();
        ExpressionInterface expr = dataItem.getExpression();
        StructureOfDataItem itemStruct = dataItem.getStructure();

        if (itemStruct != StructureOfDataItem.STRUCTURE_COLUMN &&
            itemStruct != StructureOfDataItem.STRUCTURE_MEASURE) {
            return; // we only care for Columns and Measures
        }

        List formatsList = null;

        if (_serverProperties == null) {
            _serverProperties = _map.getServerProperties();
        }
        SASFormatCategory formatType;

        // Type 2 picks the numeric category and type 3 the character category. Every other type
        // falls to date/time, so the default format below is a date/time one in that case.
        if (actualDataItemType == 2) {
            formatType = SASFormatCategory.NUMERIC_CATEGORY;
        } else if (actualDataItemType == 3) {
            formatType = SASFormatCategory.CHARACTER_CATEGORY;
        } else {
            formatType = SASFormatCategory.DATE_TIME_CATEGORY;
        }
        formatsList = _serverProperties.getSASFormatDescriptions(formatType);

        /* The getSASFormatDescriptions() method is used to retrieve a list
         * of SASFormatDescription objects corresponding to the given SAS
         * format category.
         */

        String firstValidFormat = null;

        // Only the first description in the category is used. If the list is empty,
        // firstValidFormat stays null, so every branch that uses it clears the format.
        Iterator iter = formatsList.iterator();
        if (iter.hasNext()) {
            SASFormatDescription fmtDescription =
                (SASFormatDescription) iter.next();
            // The default is base name, width, a dot, then decimals if any. Base COMMA, width 12,
            // decimals 2 gives "COMMA12.2". Decimals -1 gives "COMMA12.".
            firstValidFormat = fmtDescription.getBaseFormatName() +
                               fmtDescription.getDefaultWidth() + ".";
            int d = fmtDescription.getDefaultDecimalWidth();
            if (d > -1) {
                firstValidFormat += d;
            }
        }

        DataItemActionType usageType = dataItem.getUsage();
        Class expressionClass =
                (itemStruct == StructureOfDataItem.STRUCTURE_MEASURE) ?
                    Measure.class : Column.class;
        List exprResources = dataItem.getResources(expressionClass, 0);
        List businessResources = dataItem.getResources(DataItem.class, 0);

        // With several data items in the expression, no single format applies, so the format is
        // cleared.
        if (businessResources.size() > 1) {
            dataItem.setFormat(null);
        } else if (businessResources.size() == 1) {
            // A lone data item passes its format on only when no physical resource is mixed in and
            // both items have the same expression type. Otherwise the format is cleared.
            if (exprResources.size() == 0 &&
                dataItem.getExpressionType() ==
                ((DataItem) businessResources.get(0)).getExpressionType()) {
                dataItem.setFormat(
                        ((DataItem) businessResources.get(0)).getFormat());
            } else {
                dataItem.setFormat(null);
            }
        } else {
            // We need to start handling the formats for the actual DataItems
            // based on 4 things. Data Item type, Format being used, the Usage
            // type for that DataItem and the number of DataItems in the DataItem's
            // Expression.
            if (itemStruct == StructureOfDataItem.STRUCTURE_COLUMN) {
                List columns = exprResources;
                if (columns.size() > 1) {
                    // With several columns, only expression types 3 to 6 with aggregate usage get
                    // the default format. Every other combination falls through to a cleared
                    // format.
                    int type = dataItem.getExpression().getExpressionType();

                    switch (type) {
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            if (usageType == DataItemActionType.USAGE_AGGREGATE) {
                                dataItem.setFormat(firstValidFormat);
                                break;
                            }
                            // fall through

                        default:
                            dataItem.setFormat(null);
                    }
                } else if (columns.size() == 1 ||
                           expr instanceof QualifiedColumn) {
                    QualifiedColumn thisColumn;
                    if (columns.size() == 0) {
                        thisColumn = (QualifiedColumn) expr;
                    } else {
                        thisColumn = (QualifiedColumn) columns.get(0);
                    }
                    String SASFormat = thisColumn.getSasFormat();
                    if ((SASFormat == null) || (SASFormat.length() <= 0)) {

                        // A column with no SAS format gets no format when numeric or character,
                        // but gets the date/time default otherwise.
                        if ((actualDataItemType == 2) ||
                            (actualDataItemType == 3)) {
                            dataItem.setFormat(null);
                        } else {
                            // put in a default format -- DATE, TIME or DATE_TIME
                            dataItem.setFormat(firstValidFormat);
                        }
                    } else { // SASFormat need to check its valid
                        // check the format against server
                        if (isValidFormat(dataItem, SASFormat, false)) {
                            dataItem.setFormat(SASFormat);
                        } else {
                            dataItem.setFormat(firstValidFormat);
                        }
                    }
                }
            }

            if (itemStruct == StructureOfDataItem.STRUCTURE_MEASURE) {
                List measures = exprResources;

                // Unlike the column branch, an invalid or empty measure format is cleared rather
                // than replaced with the default.
                if (measures.size() == 1 || expr instanceof OMAMeasure) {
                    OMAMeasure measure;

                    if (measures.size() == 0) {
                        measure = (OMAMeasure) expr;
                    } else {
                        measure = (OMAMeasure) measures.get(0);
                    }
                    String SASFormat = measure.getSasFormat();

                    if ((SASFormat != null) && (SASFormat.length() > 0)
                        && isValidFormat(dataItem, SASFormat, false)) {
                        dataItem.setFormat(SASFormat);
                    } else {
                        dataItem.setFormat(null);
                    }
                } else {
                    dataItem.setFormat(null);
                }
            }
        }

    }

    /**
     * Creates a new DataSourceCube reference with the given name in the cube.
     *
     * @param serverName the name of the cube server
     * @param cubeName   the name of the cube
     * @return a new DataSourceCube reference to the named cube
     */
    private DataSourceCube newDataSourceCube(String serverName, String cubeName)
        throws MetadataException {
        DataSourceCube dataSourceCube = null;
        String schemaName = null;
        _infoLogger.info("In newDataSourceCube() method.");

        // Get the list of OLAP servers.
        List serverTypes = new ArrayList();
        serverTypes.add(SASOlapServer.class);
        // Asks only for SAS OLAP servers. Matching is by label, and only the first server with
        // that label is searched, because the outer loop always breaks after it.
        List servers = _service.getSoftwareServers(_session, serverTypes);
        SASOlapServer server = null;
        OlapSchema schema = null;

        // hunt down our specified server name
        Iterator itServers = servers.iterator();

        // Outside loop looks through the servers
        while (itServers.hasNext()) {
            SASOlapServer thisServer = (SASOlapServer) itServers.next();

            if ((thisServer.getLabel()).equals(serverName)) {
                server = thisServer;
                List schemas = thisServer.getOlapSchemas();
                Iterator itSchemas = schemas.iterator();

                // Only the first schema of the server is used
                schema = (OlapSchema) itSchemas.next();
                schemaName = schema.getLabel();
                List cubes = schema.getCubes();
                Iterator itCubes = cubes.iterator();

                // Nested loop finds our specified cube and creates the
                // corresponding new, empty DataSourceCube
                while (itCubes.hasNext()) {
                    Cube thisCube = (Cube) itCubes.next();
                    // The cube name comparison is case-sensitive. The first cube with that name
                    // wins.
                    if ((thisCube.getCubeName()).equals(cubeName)) {
                        dataSourceCube = _map.newDataSourceCube(server, schema,
                                                                thisCube);
                        dataSourceCube.setLabel(cubeName);
                        break;
                    }
                }
                break;
            }
        }
        // The server check comes first, so the cube message is built only when schemaName has been
        // set from a found server.
        if (server == null) {
            String[] msgArgs = new String[] {serverName};
            MessageFormatter message =
                    BaseIntegResourceBundle.getMessageFormatter(
                            "ProcInfoMaps.ServerNotFound.fmt.txt", msgArgs);
            throw new MetadataException(message);
        }
        if (dataSourceCube == null) {
            String[] msgArgs = new String[] {cubeName, schemaName, serverName};
            MessageFormatter message =
                    BaseIntegResourceBundle.getMessageFormatter(
                            "ProcInfoMaps.CubeNotFound.fmt.txt", msgArgs);
            throw new MetadataException(message);
        }
        _infoLogger.info("On return from newDataSourceCube() method.");
        return dataSourceCube;
    }

    /**
     * This method checks to make sure that the active information map
     * has an associated DataSource.
     */
    private void checkDataSource() {
        // Only the first data source decides whether the map is relational. A non-relational first
        // source must be a DataSourceCube, or the cast fails.
        List dsList = _map.getObjects(false, DataSource.class);
        if ((dsList == null) || (dsList.size() == 0)) {
            // _hasDataSource defaults to false
            return;
        }


        _hasDataSource = true;
        DataSource dataSource = (DataSource) dsList.get(0);
        StructureOfData dataSourceStruct = dataSource.getStructure();
        _isRelational = dataSourceStruct.isRelational();
        if (!_isRelational) {
            _cube = (DataSourceCube) dataSource;
        }
    }

    /**
     * Takes the string in a ResourceAwareStringExpression and parses it for a
     * MemberFilterExpression.
     *
     * @param rase  the ResourceAwareStringExpression to convert
     */
    private MemberFilterExpression parseForMemberFilterExpression(ResourceAwareStringExpression rase)
        throws MetadataException {
        _infoLogger.info("In parseForMemberFilterExpression() method.");

        // Create a list of ExpressionIdentifiers.
        List idents = rase.getExpressionIdentifiers();
        int i, indexOfCond;
        String value;
        boolean isNegated = false;

        // Find the index where the Comparison Operator is located in idents
        indexOfCond = -1;
        // Looks only at string tokens. Negated operators are tested first because "NOT IN"
        // contains "IN" and "!=" contains "=", so the plain test would otherwise match them. Any
        // string holding "IN" or "=" counts, for example "JOIN".
        for (i = 0; i < idents.size(); i++) {
            ExpressionIdentifier ei = (ExpressionIdentifier) idents.get(i);
            value = ei.getStringValue();
            if (ei.isString() && (value != null)) {
                if ((value.trim().toUpperCase().indexOf("NOT IN") != -1) ||
                    (value.trim().toUpperCase().indexOf("<>") != -1) ||
                    (value.trim().toUpperCase().indexOf("!=") != -1)) {
                    indexOfCond = i;
                    isNegated = true;
                    break;
                } else if ((value.trim().toUpperCase().indexOf("IN") != -1) ||
                           (value.trim().toUpperCase().indexOf("=") != -1)) {
                    indexOfCond = i;
                    break;
                }
            }
        }
        if (indexOfCond == -1) {
            MessageFormatter message =
                    BaseIntegResourceBundle.getMessageFormatter(
                            "ProcInfoMaps.InvalidOlapOperator.txt");
            throw new MetadataException(message);
        }

        // Get the data item for the member filter expression
        DataItem dataItem = null;
        // The left side may hold string tokens and at most one resource, and that resource must be
        // a DataItem. A second resource or any other token kind fails.
        for (i = 0; i < indexOfCond; i++) {
            ExpressionIdentifier ei = (ExpressionIdentifier) idents.get(i);
            if (ei.isResource()) {
                BusinessModelResource bmo = ei.getBusinessModelResource();
                if (dataItem != null) {
                    MessageFormatter message =
                            BaseIntegResourceBundle.getMessageFormatter(
                                    "ProcInfoMaps.NoExpressionsOnLHS.fmt.txt",
                                    dataItem.getIdentityString(),
                                    bmo.getIdentityString());
                    throw new MetadataException(message);
                }
                if (!(bmo instanceof DataItem)) {
                    MessageFormatter message =
                            BaseIntegResourceBundle.getMessageFormatter(
                                    "ProcInfoMaps.DataItemExpectedOnLHS.fmt.txt",
                                    bmo.getIdentityString());
                    throw new MetadataException(message);
                }
                dataItem = (DataItem) bmo;
            } else if (!ei.isString()) {
                MessageFormatter message =
                        BaseIntegResourceBundle.getMessageFormatter(
                                "ProcInfoMaps.DataItemExpectedOnLHS.fmt.txt",
                                ei.getStringValue());
                throw new MetadataException(message);
            }
        }
        // Did we actually find a Data Item?
        if (dataItem == null) {
            MessageFormatter message =
                    BaseIntegResourceBundle.getMessageFormatter(
                            "ProcInfoMaps.NoDataItemInFilter.txt");
            throw new MetadataException(message);
        }

        // At this point we have a Data Item with information
        // to be used in a Member Filter Expression.

        // This needs to set to the Expression Type of the Data Item
        // so that brackets or quotation marks will be placed around
        // each of the Member Names according to the type of the DataItem.
        int type = dataItem.getExpressionType();

        List members = new ArrayList();

        // Process the right hand side of the filter.
        for (i = indexOfCond + 1; i < idents.size(); i++) {
            ExpressionIdentifier ei = (ExpressionIdentifier) idents.get(i);
            value = ei.getStringValue();
            if (ei.isOlapMember()) {
                // Wrap the member name in exactly one pair of brackets
                String value1 = "[" + value + "]";
                String value2 = value1.replaceAll("^[\\[]*", "[");
                String value3 = value2.replaceAll("[\\]]+$", "]");
                StringExpression memberExpression = new StringExpression();
                memberExpression.setText(value3);
                memberExpression.setExpressionType(type);
                members.add(memberExpression);
            } else if (ei.isResource()) {
                BusinessModelResource bmo = ei.getBusinessModelResource();
                if (!(bmo instanceof Prompt)) {
                    MessageFormatter message =
                            BaseIntegResourceBundle.getMessageFormatter(
                                    "ProcInfoMaps.OlapMemberExpectedOnRHS.fmt.txt",
                                    value);
                    throw new MetadataException(message);
                }
                Prompt prompt = (Prompt) bmo;
                members.add(prompt);
            } else if (!ei.isString()) {
                MessageFormatter message =
                        BaseIntegResourceBundle.getMessageFormatter(
                                "ProcInfoMaps.OlapMemberExpectedOnRHS.fmt.txt",
                                value);
                throw new MetadataException(message);
            }
        }

        MemberFilterExpression mfe = new MemberFilterExpression();
        mfe.setWhatToCompare(dataItem);
        mfe.setIsNegated(isNegated);
        mfe.setMemberNames(members);

        _infoLogger.info("On return from parseForMemberFilterExpression() method.");

        return mfe;
    }

    /**
     * Adds a RunStoredProcess rule to the actual mapping.
     *
     * @param storedProcess    the name of the stored process
     * @param storedProcessLoc the SBIP location of the stored process
     * @return 0 -- successful
     * 1 -- no data source
     *             2 -- stored process or its location not found
     * @exception Exception    any error occurs
     */
    public int setStoredProcess(String storedProcess, String storedProcessLoc)
        throws Exception {
        // Returns 1 for no data source, 2 when no stored process matches, and 0 on success.
        // storedProcess must not be null, since it is trimmed without a check.
        if (!_hasDataSource) {
            return 1; // We can only associate stored processes with data mapping
        }

        _infoLogger.info("In setStoredProcess() method.");

        // Get the list of available stored processes
        StoredProcessInterface spi = null;
        storedProcessLoc = (storedProcessLoc == null) ? null : storedProcessLoc.trim();
        List<StoredProcessInterface> spList = _map.getAvailableStoredProcesses(true);
        boolean found = false;
        boolean hasLocation =
            (storedProcessLoc != null) && (storedProcessLoc.trim().length() > 0);
        storedProcess = storedProcess.trim();
        // An empty name counts as found without searching. spi stays null, so any existing
        // RunStoredProcess rule is removed and none is added, which clears the association.
        if (storedProcess.length() == 0) {
            found = true;
        }

        // The location gets a trailing slash so it can match the path built below.
        // "/Shared/Reports" becomes "/Shared/Reports/".
        if (hasLocation && !storedProcessLoc.endsWith("/")) {
            storedProcessLoc += "/";
        }

        // Look for the stored process specified.
        Iterator<StoredProcessInterface> it = spList.iterator();
        while (!found && it.hasNext()) {
            spi = it.next();
            // Names are matched case-insensitively. Without a location, the first stored process
            // with that name is taken.
            if (!spi.getName().equalsIgnoreCase(storedProcess)) {
                continue;
            }

            // Did the user specify a location along with the name?
            if (!hasLocation) {
                found = true;
                break;
            }

            PathUrl url = spi.getPathUrl();
            // Builds "/root/path/" to compare with the location, case-insensitively. Root "Shared"
            // with path "Reports/Sales" gives "/Shared/Reports/Sales/". A null path gives
            // "/Shared/".
            String sbipPath = "/" + url.getRootTree() + "/";
            if (url.getPath() != null) {
                sbipPath += url.getPath();
                if (!sbipPath.endsWith("/")) {
                    sbipPath += "/";
                }
            }
            if (sbipPath.equalsIgnoreCase(storedProcessLoc)) {
                found = true;
                break;
            }
        }
        if (!found) {
            return 2;
        }

        // We have a stored process.  Remove existing stored process
        // rule, if any, and add the new one.
        List<BusinessRule> rules = _map.getObjects(false, BusinessRule.class);

        // Removes at most one RunStoredProcess rule. The loop stops right after the first match.
        for (BusinessRule rule : rules) {
            if (rule instanceof RunStoredProcess) {
                _map.removeBusinessRule(rule);
                break;
            }
        }

        if (spi != null) {
            StoredProcess spr =
                (StoredProcess) (Object) JFSResourceFactory.newJFSResource(spi);
            RunStoredProcess rsp = _map.newRunStoredProcess();
            rsp.setStoredProcess(spr);
            rsp.setLabel(spi.getName());
            _map.addBusinessRule(rsp);
        }
        _infoLogger.info("On return from setStoredProcess() method.");
        return 0;
    }

    /**
     * Creates and sets the expression object in a RootDataItem in the metamodel.
     *
     * @param dItem          DataItem to set expression
     * @param expressionText the text of the expression
     * @param exprType       the type of this expression
     * @return message string
     * @exception MetadataException        on unexpected error
     * @exception DataServicesException   if Data Services was unable to verify
     *                                    your expression
     */
    private String setDataItemExpression(RootDataItem dItem,
                                         String expressionText, int exprType)
        throws MetadataException, DataServicesException {
        _infoLogger.info("In setDataItemExpression() method.");

        ExpressionInterface expression = null;
        String warning = null; // Warning message to return

        try {
            expression =
                    StringExpressionUtil.getInstance().newExpression(_map,
                            expressionText, exprType,
                            ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
            if (!_noVerify) {
                _dataServices.verify(_map, expression);
            }
        } catch (DataServicesException e) {
            // Reason code -2 is turned into a returned warning instead of an exception, and the
            // expression is still stored. Any other code is rethrown before the item is changed.
            // The method returns null when there is no warning.
            if (e.getReasonCode() != -2) {
                throw e;
            } else {
                warning = "%2z" + e.getMessage() + "%n"; // not an error
            }
        }

        dItem.setExpression(expression);
        _infoLogger.info("On return from setDataItemExpression() method.");
        return warning;
    }

    /**
     * This method finds data item from column name and data source.
     *
     * @param dsName     data source name
     * @param columnName column name
     * @return DataItem
     * @exception MetadataException failed to find data item
     */
    private DataItem getDataItemFromColumn(String dsName, String columnName)
        throws MetadataException {
        _infoLogger.info("In getDataItemFromColumn() method.");

        DataItem dItem = null;
        // dsName is looked up as an ID and must name a table data source, or the cast fails.
        DataSourceTable dsTable =
            (DataSourceTable) _map.getDataSourceByID(dsName);
        if (dsTable == null) {
            MessageFormatter message =
                    BaseIntegResourceBundle.getMessageFormatter(
                            "ProcInfoMaps.InvalidDataSource.fmt.txt", dsName);
            throw new MetadataException(message);
        }
        // get list of columns
        List columns = dsTable.getColumns();
        Iterator itColumns = columns.iterator();
        while (itColumns.hasNext()) {
            QualifiedColumn thisColumn = (QualifiedColumn) itColumns.next();
            String column = thisColumn.getSasName();
            // Compares column SAS names case-insensitively. The first match is used to create a
            // new data item with _options.
            if (columnName.equalsIgnoreCase(column)) {
                dItem = _map.newDataItem(thisColumn, _options);
                break;
            }
        }
        if (dItem == null) {
            MessageFormatter message =
                    BaseIntegResourceBundle.getMessageFormatter(
                            "ProcInfoMaps.InvalidColumn.fmt.txt", columnName,
                            dsName);
            throw new MetadataException(message);
        }
        _infoLogger.info("On return from getDataItemFromColumn() method.");
        return dItem;
    }

    /**
     * Assigns effective permissions to the item, based on the rank, sort,
     * filter and navigate settings.
     *
     * @param item       the item to be updated
     * @param rank       rank permissions
     * @param sort       sort permissions
     * @param filter     filter permissions
     * @param navigate   navigate permissions
     * @exception MetadataException   if some of the permissions could not be
     *                                applied to the given item.
     */
    private void setPermissions(DataItem item, int rank, int sort, int filter,
                                int navigate)
        throws MetadataException {
        StructureOfDataItem struct = item.getStructure();

        _infoLogger.info("In setPermissions() method.");

        // Column, dimension, hierarchy, or level: apply rank...navigate.
        // Measure: no permission can be applied, so any non-zero setting fails.

        if ((struct == StructureOfDataItem.STRUCTURE_COLUMN) ||
            (struct == StructureOfDataItem.STRUCTURE_DIMENSION) ||
            (struct == StructureOfDataItem.STRUCTURE_HIERARCHY) ||
            (struct == StructureOfDataItem.STRUCTURE_LEVEL)) {
            // For rank, sort, filter and navigate, 0 leaves the setting alone, 1 enables it, and
            // any other value disables it. Each is written only when it differs from the current
            // state.
            if (rank != 0) {
                boolean supported = (rank == 1);
                boolean current_status =
                    item.isActionSupported(DataItemActionType.STEP_RANK);

                if (supported != current_status) {
                    item.setActionSupported(DataItemActionType.STEP_RANK,
                                            supported);
                }
            }
            if (sort != 0) {
                boolean supported = (sort == 1);
                List allowedSorts = getAllowedSortTypes(item);
                // getAllowedSortTypes() always adds SORT_NONE for non-measures. So a size above 1
                // means at least one real sort is enabled, and a size of 1 means sorting is off.
                boolean current_status =
                        (allowedSorts.size() > 1 ? true : false);

                if (supported != current_status) {
                    // Toggle base sort options.
                    item.setActionSupported(DataItemActionType.SORT_ASCENDING,
                                            supported);
                    item.setActionSupported(DataItemActionType.SORT_DESCENDING,
                                            supported);
                    item.setActionSupported(DataItemActionType.SORT_NONE,
                                            supported);
                    // Except for the Column type, toggle others.
                    if (struct != StructureOfDataItem.STRUCTURE_COLUMN) {
                        item.setActionSupported(DataItemActionType.SORT_CRITERIA,
                                                supported);
                        item.setActionSupported(DataItemActionType.SORT_HIERARCHICAL_ASCENDING,
                                                supported);
                        item.setActionSupported(DataItemActionType.SORT_HIERARCHICAL_DESCENDING,
                                                supported);
                    }
                    // SORT_NONE was just switched off with the others. It is turned back on so a
                    // disabled item can still be unsorted.
                    if (!supported) {
                        // Always leave SORT_NONE enabled.
                        item.setActionSupported(DataItemActionType.SORT_NONE,
                                                true);

                    }
                }
            }
            if (struct == StructureOfDataItem.STRUCTURE_COLUMN) {
                // column cannot accept filter or navigate changes
                if ((filter != 0) || (navigate != 0)) {
                    MessageFormatter message =
                            BaseIntegResourceBundle.getMessageFormatter(
                                    "ProcInfoMaps.Permissions.RankAndSortOnly.fmt.txt",
                                    item.getIntraModelID());
                    throw new MetadataException(message);
                }
            }
            if (navigate != 0) {
                boolean supported = (navigate == 1);
                boolean current_status =
                    item.isActionSupported(DataItemActionType.STEP_NAVIGATE);

                if (supported != current_status) {
                    item.setActionSupported(DataItemActionType.STEP_NAVIGATE,
                                            supported);
                }
            }
            if (filter != 0) {
                boolean supported = (filter == 1);
                boolean current_status =
                    item.isActionSupported(DataItemActionType.STEP_MEMBER_FILTER);

                // Only the member filter state is checked, but all four filter actions are set
                // together so they stay in step.
                if (supported != current_status) {
                    item.setActionSupported(DataItemActionType.STEP_DATABASED_FILTER,
                                            supported);
                    item.setActionSupported(DataItemActionType.STEP_DATE_FILTER,
                                            supported);
                    item.setActionSupported(DataItemActionType.STEP_MEMBER_FILTER,
                                            supported);
                    item.setActionSupported(DataItemActionType.STEP_MEMBER_PROPERTY_FILTER,
                                            supported);
                }
            }
        } else if ((struct == StructureOfDataItem.STRUCTURE_MEASURE) &&
                   ((rank != 0) || (sort != 0) || (filter != 0) ||
                    (navigate != 0))) {
            // Permissions cannot be applied to a measure.
            MessageFormatter message =
                    BaseIntegResourceBundle.getMessageFormatter(
                            "ProcInfoMaps.Permissions.NotApplied.fmt.txt",
                            item.getIntraModelID());
            throw new MetadataException(message);
        }
        _infoLogger.info("On return from setPermissions() method.");
    }

    /**
     * Given a DataItem, this method returns a list of the allowed sort types
     * that are associated with the item.
     *
     * @param item The item we care about.
     */
    private List getAllowedSortTypes(DataItem item) {
        // Keeps only the four sort actions from the supported list and ignores everything else.
        List validActions = item.getSupportedActionsList();
        List allowedSorts = new ArrayList();
        Iterator actionIterator = validActions.iterator();
        StructureOfDataItem struct = item.getStructure();
        while (actionIterator.hasNext()) {
            DataItemActionType sortType =
                (DataItemActionType) actionIterator.next();
            if (sortType.equals(DataItemActionType.SORT_ASCENDING)) {
                allowedSorts.add(DataItemActionType.SORT_ASCENDING);
            } else if (sortType.equals(DataItemActionType.SORT_DESCENDING)) {
                allowedSorts.add(DataItemActionType.SORT_DESCENDING);
            } else if (sortType.equals(DataItemActionType.SORT_HIERARCHICAL_ASCENDING)) {
                allowedSorts.add(DataItemActionType.SORT_HIERARCHICAL_ASCENDING);
            } else if (sortType.equals(DataItemActionType.SORT_HIERARCHICAL_DESCENDING)) {
                allowedSorts.add(DataItemActionType.SORT_HIERARCHICAL_DESCENDING);
            }
        }
        // SORT_NONE is added whether or not it is in the supported list, except for measures.
        if (struct != StructureOfDataItem.STRUCTURE_MEASURE) {
            // Always support the ability to add SORT_NONE to a non-measure
            // DataItem object.
            allowedSorts.add(DataItemActionType.SORT_NONE);
        }

        return allowedSorts;
    }
}
