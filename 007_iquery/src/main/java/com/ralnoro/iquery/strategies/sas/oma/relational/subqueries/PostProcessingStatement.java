package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

/**
 * Class to implement Post Processing SAS Code
 * - part for a Create Table Data Selection
 */
public class PostProcessingStatement
    extends SQLComponentAbstract {


    /**
     * Nothing to prepare for this object.
     */
    public void prepareSQL() throws GenerationException {
    }

    /**
     * Returns the statement terminator.
     */
    public String writeSQL() {
        // Only closes the preceding statement with a semicolon and newline. It holds no state, so
        // prepareSQL has nothing to do.
        StringBuffer proc = new StringBuffer();
        proc.append(";\n");
        return proc.toString();
    }
}
