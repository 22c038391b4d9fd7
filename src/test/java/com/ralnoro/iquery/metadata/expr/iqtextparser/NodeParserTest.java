/*
 * Builds one information map, shared by all tests, over the CUSTOMERS table, with that table's
 * data items in the root folder. The tests then check three things: expression text survives
 * parsing, conversion to expression objects and formatting back; a FractionOfTotal call takes its
 * denominator type from its quoted argument; and a read-only refusal leaves its exception's cause
 * open for the caller. Because the map is static, a test that changes an item must undo the
 * change.
 */
package com.ralnoro.iquery.metadata.expr.iqtextparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.MetadataNotChangeableException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModelObject;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.services.ServiceAttributeInterface;
import com.ralnoro.services.discovery.DiscoveryService;
import com.ralnoro.services.discovery.MetadataAttribute;
import com.ralnoro.services.information.InformationService;
import com.ralnoro.services.session.SessionService;
import com.ralnoro.services.user.UserService;

/**
 * Expression text parsed (ParserUtil.parsePredicate), turned into the expression objects
 * (ParserUtil.newExpressionInterface, as IQModelImplUtilities and ExportJoinImpl do) on an
 * information map over the metadata stand-in's CUSTOMERS table, and formatted back
 * (StringExpressionUtil.getText).
 */
class NodeParserTest {

    /**
     * Prefix of every business item ID written between << and >> in the expression texts.
     */
    private static final String M = "GenericBusinessModelID."; //$NON-NLS-1$
    private static InformationMap map;

    @BeforeAll
    static void newMap() throws Exception {
        // The information service is registered with discovery before the map is made, and this
        // setup keeps that order.
        DiscoveryService.defaultInstance().addService(InformationService.getDefault(), new ServiceAttributeInterface [ ] {
            new MetadataAttribute(null, "Information Service", "SoftwareComponent", null) }); //$NON-NLS-1$ //$NON-NLS-2$
        map = InformationMapFactory.getInstance().newInformationMap(
            new SessionService().newSessionContext(new UserService().newUser("demo", "Demo123", null)), //$NON-NLS-1$ //$NON-NLS-2$
            IntelligentQueryMetadataServiceFactory.newService(), Locale.US);
        final DataSourceTable table = map.newDataSourceTable("AppServer", "Sales Library", "CUSTOMERS"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        map.addDataSource(table);
        // Adding every data item of the table to the root folder is what lets the IDs Sales, Name
        // and Region resolve in the tests.
        for (final Object item : map.newDataItems(table)) {
            map.getRootMapFolder().addBusinessItem((DataItem) item);
        }
    }

    @Test
    void textToExpressionAndBack() throws Exception {
        // The text is written exactly as getText produces it, with a unary minus, a doubled quote
        // inside 'it''s' and IS MISSING. Any change in spacing or case would fail the equality
        // even if the parse were right.
        final String text = "<<" + M + "Sales>> + 2 * -<<" + M + "Sales>> >= 10 AND NOT (UPCASE(<<" + M //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            + "Name>>) = 'it''s' OR <<" + M + "Region>> IS MISSING)"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        final ExpressionInterface e = ParserUtil.newExpressionInterface(ParserUtil.parsePredicate(text, false, false, false, false),
            map, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
        assertEquals(text, StringExpressionUtil.getInstance().getText(e, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, map));
    }

    @Test
    void fractionOfTotalReadsTheNumericDenominatorType() throws Exception {
        final String text = "FractionOfTotal(<<" + M + "Sales>>, 'Unknown Denominator Type=[2]')"; //$NON-NLS-1$ //$NON-NLS-2$
        final ExpressionInterface e = ParserUtil.newExpressionInterface(ParserUtil.parseCalculation(text, false, false, false, false),
            map, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
        // The quoted argument carries a numeric code in brackets, and the test expects it to be
        // read as the row-total denominator type.
        assertEquals(FractionOfTotalExpression.DENOMINATOR_IS_ROW_TOTAL, ((FractionOfTotalExpression) e).getDenominatorType());
    }

    @Test
    void refusedEditTakesTheCauseItsCallerGives() throws Exception {
        final AbstractBusinessModelObject region = (AbstractBusinessModelObject) map.getBusinessItemByID("Region"); //$NON-NLS-1$
        region.setIsReadOnly(true);
        try {
            final MetadataNotChangeableException refused = assertThrows(MetadataNotChangeableException.class, () -> region.setDescription("Areas")); //$NON-NLS-1$
            final Exception cause = new Exception("locked by another user"); //$NON-NLS-1$
            // initCause throws IllegalStateException when a cause is already set, including one
            // passed to a constructor, so this call succeeds only if the exception was made
            // without a cause.
            refused.initCause(cause);
            assertSame(cause, refused.getCause());
        } finally {
            // The map is shared, so the item is made writable again whatever the outcome.
            region.setIsReadOnly(false);
        }
    }
}
