/*
 * Round-trips table information requests and responses through toString and the string
 * constructor. It checks that a filter over 12000 characters, an error text holding &, < and >,
 * and an empty password each come back unchanged.
 */
package com.ralnoro.iquery.metadata.business.impl.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The table information messages written by toString and read back through the message
 * constructor, as the security service and its host exchange them.
 */
class TableInfoServiceTest {

    @Test
    void longFilterReadsBackWhole() throws Exception {
        final StringBuilder filter = new StringBuilder();
        // Each pass appends a clause carrying the current length, so no two clauses are alike. The
        // loop ends once the text reaches 12000 characters, and the final 1 = 1 completes the
        // trailing AND.
        while (filter.length() < 12000) {
            filter.append("(REGION = 'East' OR AMOUNT > ").append(filter.length()).append(") AND ");
        }
        filter.append("1 = 1");
        final TableInfoServiceResponse response = new TableInfoServiceResponse();
        response.setTableName("ORDERS");
        response.setFilter(filter.toString());
        assertEquals(filter.toString(), new TableInfoServiceResponse(response.toString()).getFilter());
    }

    @Test
    void errorWithMarkupReadsBack() throws Exception {
        final TableInfoServiceResponse response = new TableInfoServiceResponse();
        response.setTableName("ORDERS");
        response.setError("Sales & Marketing <East>");
        response.setInError(true);
        assertEquals("Sales & Marketing <East>", new TableInfoServiceResponse(response.toString()).getError());
    }

    @Test
    void emptyPasswordReadsBack() throws Exception {
        final TableInfoServiceRequest request = new TableInfoServiceRequest();
        request.setUserid("demo");
        request.setPassword("");
        request.setDomain("DefaultAuth");
        request.setTableName("ORDERS");
        // The empty password must read back as an empty string, not as null.
        assertEquals("", new TableInfoServiceRequest(request.toString()).getPassword());
    }
}
