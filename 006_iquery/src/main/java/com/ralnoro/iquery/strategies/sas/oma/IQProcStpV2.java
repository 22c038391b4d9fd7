package com.ralnoro.iquery.strategies.sas.oma;

import com.ralnoro.MissingValues;
import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.prompts.PromptValueNotFoundException;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.DateDefinition;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import com.ralnoro.util.DateTypes;

import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the PROC STP code that runs a stored process of the second generation (usage version
 * 2.0) on the workspace server of a query. The stored process is named by its metadata folder
 * path; each prompt value becomes an INPUTPARAM value (a prompt with several values repeats its
 * name). The listing form only lists the stored process's details and prompts into the log:
 * <pre>
 * proc stp program='/Shared Data/Stored Processes/Sales';
 *    inputparam region='West' year='2010';
 * run;
 * </pre>
 * Call {@link #prepareSQL()} after the setters and before {@link #write()}.
 */
public class IQProcStpV2 {

    private static final String NEWLINE = "\n";

    /** The session the stored process runs for (the code does not depend on it); null when there is no query. */
    private final SessionContextInterface _session;

    private StoredProcessInterface _storedProcess = null;

    private ExecutionContext _context = null;

    private PromptValuesInterface _promptValues = null;

    private Locale _computationLocale = null;

    private boolean _listingOnly = false;

    /** Set by prepareSQL: the folder path of the stored process. */
    private String _program = null;

    /** Set by prepareSQL: the parameter values as text, by parameter name, in prompt order. */
    private Map<String, List<String>> _parameters = null;

    /**
     * @param session the session of the query the stored process runs for, or null
     */
    public IQProcStpV2(SessionContextInterface session) {
        _session = session;
    }

    public void setStoredProcess(StoredProcessInterface storedProcess) {
        _storedProcess = storedProcess;
    }

    /**
     * @param context the context of the run, or null when the code is only described; its
     *            computational locale is used when no computation locale is set
     */
    public void setExecutionContext(ExecutionContext context) {
        _context = context;
    }

    /**
     * @param promptValues the values of the stored process's prompts; none when not set
     */
    public void setPromptValues(PromptValuesInterface promptValues) {
        _promptValues = promptValues;
    }

    /**
     * @param locale the locale numeric values are written in
     */
    public void setComputationLocale(Locale locale) {
        _computationLocale = locale;
    }

    /**
     * @param listingOnly true to write the code that lists the stored process instead of running
     *            it
     */
    public void setListingOnly(boolean listingOnly) {
        _listingOnly = listingOnly;
    }

    /**
     * Reads the path of the stored process and turns its prompt values into parameter texts. Only
     * prompts whose value is available are passed; the stored process uses its defaults for the
     * others.
     *
     * @throws IllegalStateException if no stored process was set
     * @throws PromptValueNotFoundException if a value cannot be read
     */
    public void prepareSQL() throws ServiceException, RemoteException, PromptValueNotFoundException {
        if (_storedProcess == null) {
            throw new IllegalStateException("No stored process to run"); //$NON-NLS-1$
        }

        PathUrl pathUrl = _storedProcess.getPathUrl();
        if (pathUrl == null) {
            _program = "/" + _storedProcess.getName(); //$NON-NLS-1$
        }
        else {
            _program = (pathUrl.getPath() == null ? "" : "/" + pathUrl.getPath()) + "/" + pathUrl.getName(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        Locale locale = _computationLocale;
        if (locale == null && _context != null) {
            locale = _context.getComputationalLocale();
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }

        _parameters = new LinkedHashMap<String, List<String>>();
        if (_promptValues != null) {
            for (PromptDefinitionInterface definition : _promptValues.getPromptGroup().getPromptDefinitions(true)) {
                if (_promptValues.isPromptValueAvailable(definition)) {
                    List<String> texts = new ArrayList<String>();
                    for (Object value : _promptValues.getPromptValueAsList(definition)) {
                        texts.add(toText(value, definition, locale));
                    }
                    _parameters.put(definition.getPromptName(), texts);
                }
            }
        }
    }

    /**
     * The text a stored process receives for a value: dates in the server's date, time or datetime form
     * of the prompt's date type, numbers in the computation locale without grouping, missing
     * values empty.
     */
    private static String toText(Object value, PromptDefinitionInterface definition, Locale locale) {
        if (value == null || value instanceof MissingValues) {
            return ""; //$NON-NLS-1$
        }
        if (value instanceof Date) {
            DateTypes type = definition instanceof DateDefinition ? ((DateDefinition) definition).getDateType() : null;
            String pattern = type == DateTypes.TIMESTAMP ? "ddMMMyyyy:HH:mm:ss" //$NON-NLS-1$
                : type == DateTypes.TIME ? "HH:mm:ss" : "ddMMMyyyy"; //$NON-NLS-1$ //$NON-NLS-2$
            return new SimpleDateFormat(pattern, Locale.ENGLISH).format((Date) value);
        }
        if (value instanceof Number) {
            NumberFormat format = NumberFormat.getInstance(locale);
            format.setGroupingUsed(false);
            format.setMaximumFractionDigits(15);
            return format.format(value);
        }
        return value.toString();
    }

    /**
     * @return the PROC STP code prepared
     * @throws IllegalStateException if prepareSQL has not run
     */
    public String write() {
        if (_program == null) {
            throw new IllegalStateException("prepareSQL has not run"); //$NON-NLS-1$
        }

        StringBuffer code = new StringBuffer();
        code.append("proc stp program=").append(quote(_program)).append(";").append(NEWLINE); //$NON-NLS-1$ //$NON-NLS-2$
        if (_listingOnly) {
            code.append("   list general prompts;").append(NEWLINE); //$NON-NLS-1$
        }
        else if (!_parameters.isEmpty()) {
            code.append("   inputparam"); //$NON-NLS-1$
            for (Map.Entry<String, List<String>> parameter : _parameters.entrySet()) {
                for (String text : parameter.getValue()) {
                    code.append(' ').append(parameter.getKey()).append('=').append(quote(text));
                }
            }
            code.append(";").append(NEWLINE); //$NON-NLS-1$
        }
        code.append("run;").append(NEWLINE); //$NON-NLS-1$
        return code.toString();
    }

    /** A literal of the server in single quotes (no macro resolution), quotes inside doubled. */
    private static String quote(String text) {
        return "'" + text.replace("'", "''") + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
}
