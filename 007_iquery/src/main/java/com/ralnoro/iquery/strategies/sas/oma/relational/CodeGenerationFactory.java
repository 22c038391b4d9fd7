package com.ralnoro.iquery.strategies.sas.oma.relational;

import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.RelationalPostProcessGeneration;
import com.ralnoro.iquery.strategies.sas.oma.sff.FFGeneration;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.SummaryROLAPGeneration;

/** CodeGenerationFactory is a factory through which a implementation of the {@link com.ralnoro.iquery.strategies.sas.oma.relational.CodeGenerationInterface} can be created given the
 * properties of a Data Selection.
 * <br>
 * <pre>
 *<br>CodeGenerationFactory gen = new CodeGenerationFactory();
 *<br>CodeGenerationInterface cgi = gen.selectCodeGenerator(ds, rp);
 *<br>ExecutionInstructions ei = cgi.generateInstructions(ds, "temp1");
 * </pre>
 */

public class CodeGenerationFactory {


    /** Selects the appropriate Code Generation family member supported by the <code> CodeGenerationInterface </code> interface.
     * <br>
     * If the DataSelection is described by {@link SummaryROLAPGeneration} the toolkit will select a
     * {@link com.ralnoro.iquery.strategies.sas.oma.summaryrolap.SummaryROLAPGeneration},
     * <br>
     * If the DataSelection is described by {@link RelationalPostProcessGeneration} the toolkit will select a
     * {@link com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.RelationalPostProcessGeneration},
     * <br>
     * If the DataSelection is described by {@link FFGeneration} the toolkit will select a
     * {@link com.ralnoro.iquery.strategies.sas.oma.sff.FFGeneration},
     * <br>
     * If none of the above apply the toolkit will select {@link SQLGeneration}
     *@param ds A data selection to create query(ies) for
     *@param rp The retrieval policy use
     *@return Returns a family member of CodeGeneration
     *@throws GenerationException If there is an error in data selection or generation
     */
    public CodeGenerationInterface selectCodeGenerator(DataSelection ds, RetrievalPolicy rp) throws GenerationException {
        CodeGenerationInterface cgi = null;
        // Order matters: the first check that accepts the selection wins. A selection that both
        // SummaryROLAP and post-process generation could handle always goes to SummaryROLAP.
        if (SummaryROLAPGeneration.canHandle(ds)) {
            cgi = new SummaryROLAPGeneration();
        } else if (RelationalPostProcessGeneration.canHandle(ds)) {
            cgi = new RelationalPostProcessGeneration(ds);
        } else if (FFGeneration.isUnformattedDataNeeded(ds)) {
            cgi = new FFGeneration(rp, ds);
        } else {
            // Fallback for any selection the three checks reject. Here the retrieval policy is
            // ignored.
            cgi = new SQLGeneration();
        }
        return cgi;
    }
}
