package com.ralnoro.iquery.strategies.sas.oma.relational;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLCompositeAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFactoryInterface;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalSASFactory;
import com.ralnoro.iquery.util.Logger;

import java.util.Iterator;

/**
 * The default family member of Code Generation for SAS language SQL Generation.
 * This family member uses strategy of instructing the RDBMS to do as much work
 * as the SQL Facility access to that RDBMS permits.
 * <br>
 * A client may simply say
 * <br>
 * <pre>
 *<br>SQLGeneration cgi = new SQLGeneration();
 *<br>ExecutionInstructions ei = cgi.generateInstructions(ds, "temp1");
 * </pre>
 * <br>
 * This is object is not inherently thread save.
 *
 *
 * <p>Title: Information Image Link Generation Toolkit</p>
 */
public class SQLGeneration implements CodeGenerationInterface {

    /**
     * This is the main hook to the SQL Facility. Although this is most likely
     * not the best way to do it, SQLGeneration uses a SQLFactoryInterface
     * implementation to create the pieces that make up the SQL Statement.
     */
    protected SQLFactoryInterface _factory = null;

    /**
     * default constructor for SQLGeneration
     */
    public SQLGeneration() {
        // Every instance builds its pieces through the SAS relational factory. Subclasses may
        // replace _factory.
        _factory = new RelationalSASFactory();
    }

    /**
     * Creates an execution instruction from a DataSelection
     */
    @Override
    public ExecutionInstructionInterface generateInstructions(DataSelection ds, String outputTable) throws GenerationException {
        // Validation comes first, so an invalid selection throws before any composite is built.
        checkValid(ds);
        // The factory must return an SQLCompositeAbstract, or this cast fails.
        SQLCompositeAbstract sqlca = (SQLCompositeAbstract) _factory.createSQLComposite(ds);

        // Prepare SQL for generation
        sqlca.prepareSQL();

        // Generate SQL from the composite and create the instruction for it

        return sqlca.createInstruction(sqlca.writeSQL());
    }

    /**
     * Method checkValid
     *
     * @param ds the data selection to check; its reasons for being invalid are logged and thrown
     *
     */
    protected void checkValid(DataSelection ds) throws GenerationException {

        // A null ds throws NullPointerException here, not GenerationException.
        if (!ds.isValid()) {

            // Each reason is logged on its own and appended one per line. An extra blank line then
            // separates them from the closing generic message.
            Iterator it = ds.getReasonsNotValid().iterator();
            StringBuffer error = new StringBuffer();
            while (it.hasNext()) {
                String msg = ((Reason) it.next()).getReasonString();
                Logger.error(msg, this);
                error.append(msg);
                error.append('\n');
            }
            error.append('\n');
            error.append(IQDataServicesResourceBundle.getStringResource("SQLGeneration.checkValid.invalid.txt"));

            // The message carries every reason, so callers see all failures at once rather than
            // only the first.
            throw new GenerationException(error.toString());
        }

    }
}
