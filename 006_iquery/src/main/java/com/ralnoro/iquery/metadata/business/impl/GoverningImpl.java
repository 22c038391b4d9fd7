package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;

import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Representation of the <code>Governing conditions</code> section of the
 * information map.
 */

public class GoverningImpl extends AbstractBusinessModelObject implements
    Governing {

    /**
     * The number of output observations that can be retrieved.
     */

    private int _outputObservations;

    /**
     * The number of input observations that can be retrieved.
     */

    private int _inputObservations;

    /**
     * The maximum number of seconds you can spend waiting for data to be
     * fetched.
     */

    private int _seconds;

    /** The common logger instance. */
    private final static Logger _logger;

    static {
        // One logger is shared by all instances. clone() reports a failed copy through it instead
        // of throwing.
        _logger = LogManager.getLogger(GoverningImpl.class);
    } // static

    /**
     * Constructor for the Governing class. All limits start out as -1.
     * @param businessModel business model that contains this object.
     */

    public GoverningImpl(AbstractBusinessModel businessModel) {
        // A limit of -1 means not set. writeDefinition leaves out any limit still at -1, and the
        // readers return -1 when an attribute is absent.
        super(businessModel);
        _outputObservations = -1;
        _inputObservations = -1;
        _seconds = -1;
    } // Governing

    /**
     * This is used when consumeAttributes or readDefinitionV1 fills the fields later. Until then
     * the three limits hold 0, not -1.
     */
    public GoverningImpl() {
        super();
    } // Governing

    /**
     * Get the prefix of the default ID of an object created via a constructor
     * that omit the ID of the object.
     * @return The prefix of the default ID.
     */
    protected String getDefaultIDPrefix() {
        return "GOV_";
    }

    /**
     * Clones this object. If an exception occurs the new object is left as is
     * and the exception is written to the log file.
     * @return The clone of this object.
     */

    public Object clone() throws CloneNotSupportedException {
        // We are subclassible, so we must create the object to return via
        // super.clone()
        // instead of with new.
        GoverningImpl newGoverning = (GoverningImpl) super.clone();

        // A failed copy is only logged, so the caller still gets the object as super.clone() left
        // it.
        try {
            newGoverning.copy(this);
        } catch (MetadataException me) {
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(IQMetadataResourceBundle
                    .getStringResource("GoverningImplNoClone.txt")
                    + me.getLocalizedMessage());
            }
        }

        return newGoverning;

    } // clone

    /**
     * Copies the output and input observation and execution time limits of a governing model
     * object to this object.
     * @param input A governing object from which to copy the attributes.
     */

    public void copy(BusinessModelObject input) throws MetadataException {

        // Anything that is not a Governing is rejected with an unchecked exception, not a
        // MetadataException.
        if (!(input instanceof Governing))
            throw new IQueryServicesIllegalArgumentException(
                IQModelImplUtilities.getMessageFormatter("GoverningImplInvalidArgument.txt"));

        Governing governing = (Governing) input;

        // The two observation limits and the execution time limit are taken from the input.
        _outputObservations = governing.getOutputObservations();

        _inputObservations = governing.getInputObservations();

        _seconds = governing.getExecutionTimeLimit();

    } // copy

    /**
     * Gets the limit on the number of output observations.
     * @return The number of retrieved observations, or -1 if not set.
     * @see #setOutputObservations
     * @see #getInputObservations
     * @see #setInputObservations
     */

    public int getOutputObservations() {
        return _outputObservations;
    } // getOutputObservations

    /**
     * Specifies the limit on the number of output observations.
     * @param maxObservations The number of observations to which to limit
     *            retrievals.
     * @throws MetadataException Thrown when the business model has neither a
     *             relational nor an OLAP structure, or when it is OLAP.
     * @see #getOutputObservations
     * @see #getInputObservations
     * @see #setInputObservations
     */

    public void setOutputObservations(int maxObservations)
            throws MetadataException {

        // All three setters run the same guard: the value is stored and the event fired only for a
        // relational model.
        BusinessModel busModel = getBusinessModel();

        StructureOfData structure = busModel.getStructure();

        // A model that is neither OLAP nor relational is reported as having no data source.
        if (!structure.isOLAP() && !structure.isRelational())
            throw new MetadataException(
                IQModelImplUtilities.getMessageFormatter("GoverningImplNoDataSource.txt"));

        // OLAP models also have a structure but take none of these limits.
        if (structure.isOLAP())
            throw new MetadataException(
                IQModelImplUtilities.getMessageFormatter("GoverningImplOLAPNotSupported.txt"));

        // No range check is made: any int is stored, including -1, which is then written out as
        // not set.
        _outputObservations = maxObservations;

        // The event fires even when the new value equals the old one.
        fireChangeEvent("The governing's limit on output observations changed.");
    } // setOutputObservations

    /**
     * Gets the limit on the number of input observations.
     * @return The number of retrieved observations, or -1 if not set.
     * @see #setInputObservations
     * @see #getExecutionTimeLimit
     * @see #setExecutionTimeLimit
     */

    public int getInputObservations() {
        return _inputObservations;
    } // getInputObservations

    /**
     * Specifies the limit on the number of input observations.
     * @param maxObservations The number of observations to which to limit
     *            retrievals.
     * @throws MetadataException Thrown when the business model has neither a
     *             relational nor an OLAP structure, or when it is OLAP.
     * @see #getInputObservations
     * @see #getExecutionTimeLimit
     * @see #setExecutionTimeLimit
     */

    public void setInputObservations(int maxObservations)
            throws MetadataException {

        BusinessModel busModel = getBusinessModel();

        StructureOfData structure = busModel.getStructure();

        if (!structure.isOLAP() && !structure.isRelational())
            throw new MetadataException(
                IQModelImplUtilities.getMessageFormatter("GoverningImplNoDataSource.txt"));

        if (structure.isOLAP())
            throw new MetadataException(
                IQModelImplUtilities.getMessageFormatter("GoverningImplOLAPNotSupported.txt"));

        _inputObservations = maxObservations;

        fireChangeEvent("The governing's limit on input observations changed.");
    } // setInputObservations

    /**
     * Gets the limit on the number of seconds spent waiting for data to be
     * fetched.
     * @return The number of seconds, or -1 if not set.
     * @see #setExecutionTimeLimit
     * @see #getOutputObservations
     * @see #setOutputObservations
     * @see #getInputObservations
     * @see #setInputObservations
     */

    public int getExecutionTimeLimit() {
        return _seconds;
    } // getExecutionTimeLimit

    /**
     * Specifies the limit on the number of seconds spent waiting for data to be
     * fetched.
     * @param maxSeconds The number of seconds for the limit on execution time.
     * @throws MetadataException Thrown when the business model has neither a
     *             relational nor an OLAP structure, or when it is OLAP.
     * @see #getExecutionTimeLimit
     * @see #getOutputObservations
     * @see #setOutputObservations
     * @see #getInputObservations
     * @see #setInputObservations
     */

    public void setExecutionTimeLimit(int maxSeconds) throws MetadataException {

        BusinessModel busModel = getBusinessModel();

        StructureOfData structure = busModel.getStructure();

        if (!structure.isOLAP() && !structure.isRelational())
            throw new MetadataException(
                IQModelImplUtilities.getMessageFormatter("GoverningImplNoDataSource.txt"));

        if (structure.isOLAP())
            throw new MetadataException(
                IQModelImplUtilities.getMessageFormatter("GoverningImplOLAPNotSupported.txt"));

        // Zero and negative seconds are stored as given.
        _seconds = maxSeconds;

        fireChangeEvent("The governing's limit on execution seconds changed.");
    } // setExecutionTimeLimit

    /**
     * Writes the limits of this object as attributes of the given element.
     * Limits of -1 are not written.
     * @param thisElement The current output element.
     * @param writingContext The current writing context.
     * @throws MetadataException Thrown when the definition cannot be written.
     */
    protected void writeDefinition(
        Element thisElement,
        WritingContext writingContext) throws MetadataException {

        // Parent attributes go first. Each limit equal to its -1 default is skipped, so a limit
        // that is not set leaves no attribute.
        super.writeDefinition(thisElement, writingContext);

        IQModelImplUtilities.setIntAttr(
            thisElement,
            "outObs",
            _outputObservations,
            -1);

        IQModelImplUtilities.setIntAttr(
            thisElement,
            "inObs",
            _inputObservations,
            -1);

        IQModelImplUtilities.setIntAttr(
            thisElement,
            "executionSeconds",
            _seconds,
            -1);

    } // writeDefinition

    /**
     * Consume the attributes that are present on the current element definition
     * in the repository.
     * @param attrsProvider The provider of the attributes.
     * @exception SAXException If a callback throw an exception.
     */

    public void consumeAttributes(AttributesProvider attrsProvider)
            throws SAXException {

        super.consumeAttributes(attrsProvider);
        // Absent attributes read back as -1, matching what writeDefinition leaves out.
        _outputObservations = attrsProvider.consumeIntAttr(
            "outObs",
            -1);
        _inputObservations = attrsProvider.consumeIntAttr(
            "inObs",
            -1);
        _seconds = attrsProvider.consumeIntAttr(
            "executionSeconds",
            -1);

    }

    /**
     * The older format carries only the output limit, under "OutObs" with a capital O, unlike
     * "outObs" here.
     */
    protected void readDefinitionV1(
        Element thisElement,
        ReadingContext readingContext) throws MetadataException {

        super.readDefinitionV1(thisElement, readingContext);
        _outputObservations = IQModelImplUtilities.getIntAttr(
            thisElement,
            "OutObs",
            -1);

        // The other two limits are reset to -1 rather than kept from any earlier state.
        _inputObservations = -1;

        _seconds = -1;
    } // readDefinitionV1

    /**
     * Replace any direct or indirect reference to a Business Model Resource
     * @param oldResource The Business Model Resource object to replace
     * @param newResource The new Business Model Resource
     * @param model The Business Model containing the resource to replace
     * @throws MetadataException Thrown when this object cannot be changed.
     */
    public void replaceResource(
        BusinessModelResource oldResource,
        BusinessModelResource newResource,
        BusinessModel model) throws MetadataException {
        // The short form always cascades.
        replaceResource(oldResource, newResource, model, true);
    }

    /**
     * Replace any direct or indirect reference to a Business Model Resource
     * @param oldResource The Business Model Resource object to replace
     * @param newResource The new Business Model Resource
     * @param model The Business Model containing the resource to replace
     * @param cascade true if recursively changing referencing items directly
     *            and indirectly throughout the ModelItem sub-graph downward.
     * @throws MetadataException Thrown when this object cannot be changed.
     */
    public void replaceResource(
        final BusinessModelResource oldResource,
        final BusinessModelResource newResource,
        final BusinessModel model,
        final boolean cascade) throws MetadataException {

        // This object holds only int limits, so nothing is replaced. The check still makes the
        // call fail when the object cannot be changed.
        changeableCheck();

    }

    protected String getDefinitionElementName() {
        return "Governing";
    }

    /**
     * It references no model items, so it adds nothing to the list.
     */
    @Override
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(
        List<? super ModelItem> intoList) {
        // Does nothing; satisfies subclass contract
    }

    @Override
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        // Does nothing; satisfies subclass contract
    }

}
