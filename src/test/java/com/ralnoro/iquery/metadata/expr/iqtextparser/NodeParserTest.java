package com.ralnoro.iquery.metadata.expr.iqtextparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.ResourceIdentificationException;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.services.ServiceAttributeInterface;
import com.ralnoro.services.discovery.DiscoveryService;
import com.ralnoro.services.discovery.MetadataAttribute;
import com.ralnoro.services.information.InformationService;
import com.ralnoro.services.session.SessionService;
import com.ralnoro.services.user.UserService;

/**
 * Expression text of each kind the callers use, parsed (ParserUtil.parsePredicate), turned into
 * the expression objects (ParserUtil.newExpressionInterface, as IQModelImplUtilities and
 * ExportJoinImpl do) on an information map over the metadata stand-in's CUSTOMERS table, and
 * formatted back (StringExpressionUtil.getText); bad text gets the parser's own exceptions.
 */
class NodeParserTest {

    private static final String M = "GenericBusinessModelID."; //$NON-NLS-1$
    private static InformationMap map;
    private static List<DataItem> items;

    @BeforeAll
    static void newMap() throws Exception {
        DiscoveryService.defaultInstance().addService(InformationService.getDefault(), new ServiceAttributeInterface [ ] {
            new MetadataAttribute(null, "Information Service", "SoftwareComponent", null) }); //$NON-NLS-1$ //$NON-NLS-2$
        map = InformationMapFactory.getInstance().newInformationMap(
            new SessionService().newSessionContext(new UserService().newUser("demo", "Demo123", null)), //$NON-NLS-1$ //$NON-NLS-2$
            IntelligentQueryMetadataServiceFactory.newService(), Locale.US);
        final DataSourceTable table = map.newDataSourceTable("AppServer", "Sales Library", "CUSTOMERS"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        map.addDataSource(table);
        items = map.newDataItems(table);
        for (final DataItem item : items) {
            map.getRootMapFolder().addBusinessItem(item);
        }
    }

    private static ExpressionInterface expr(final String text) throws MetadataException {
        return ParserUtil.newExpressionInterface(ParserUtil.parsePredicate(text, false, false, false, false),
            map, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
    }

    /** The expression made from the text gives the same text back. */
    private static ExpressionInterface roundTrip(final String text) throws MetadataException {
        final ExpressionInterface e = expr(text);
        assertEquals(text, StringExpressionUtil.getInstance().getText(e, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, map));
        return e;
    }

    private static String function(final ExpressionInterface e) {
        return ((FunctionCall) e).getFunction().toString();
    }

    @Test
    void itemReference() throws Exception {
        final ExpressionInterface e = roundTrip("<<" + M + "Name>>"); //$NON-NLS-1$ //$NON-NLS-2$
        assertSame(items.get(1), e);
        // a column of the map's table: physical:: in the text without a model
        final ExpressionInterface column = expr("physical::<<DST_1.NAME>>"); //$NON-NLS-1$
        assertEquals("NAME", ((QualifiedColumn) column).getColumn().getSasName()); //$NON-NLS-1$
        assertEquals("physical::<<DST_1.NAME>>", StringExpressionUtil.getInstance().getText(column)); //$NON-NLS-1$
    }

    @Test
    void functionCallWithArguments() throws Exception {
        final FunctionCall call = (FunctionCall) roundTrip("PUTN(<<" + M + "Sales>>, 'best8.')"); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(2, call.getArguments().size());
        assertEquals("Uppercase", function(roundTrip("UPCASE(<<" + M + "Name>>)"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        assertEquals("SUM(<<" + M + "Sales>>)", StringExpressionUtil.getInstance().getText(expr("sum(<<" + M + "Sales>>)"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    @Test
    void arithmetic() throws Exception {
        final ExpressionInterface e = roundTrip("<<" + M + "Sales>> + 2 * -<<" + M + "Sales>>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        assertEquals("Addition", function(e)); //$NON-NLS-1$
        assertEquals("Multiplication", function(((FunctionCall) e).getArguments().get(1))); //$NON-NLS-1$
        assertEquals("Parentheses", function(roundTrip("(<<" + M + "Sales>>)"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    @Test
    void comparison() throws Exception {
        roundTrip("<<" + M + "Sales>> >= 10"); //$NON-NLS-1$ //$NON-NLS-2$
        roundTrip("<<" + M + "Sales>> BETWEEN 1 AND 5"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Test
    void conditionWithAndOrNot() throws Exception {
        roundTrip("<<" + M + "Sales>> = 1 AND NOT (<<" + M + "Name>> = 'x' OR <<" + M + "Region>> IS MISSING)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    @Test
    void quotedLiteral() throws Exception {
        final ExpressionInterface e = roundTrip("'it''s'"); //$NON-NLS-1$
        assertEquals(3, e.getExpressionType());
        assertEquals("'it''s'", ((StringExpression) e).getText()); //$NON-NLS-1$
    }

    @Test
    void errorsGetTheParsersExceptions() {
        assertThrows(ParseError.class, () -> expr("<<a>> +")); //$NON-NLS-1$
        assertThrows(ParseError.class, () -> expr("(<<a>> = 1")); //$NON-NLS-1$
        assertThrows(ParseError.class, () -> expr("<<a>> BETWEEN 1 5")); //$NON-NLS-1$
        assertEquals(8, assertThrows(TokenError.class, () -> expr("<<a>> = 'abc")).getPosition()); //$NON-NLS-1$
        assertThrows(ResourceIdentificationException.class, () -> expr("<<" + M + "Nothing>> = 1")); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
