package com.ralnoro.iquery.execution;

import com.ralnoro.iquery.execution.instructions.AllocationInstruction;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.omg.CORBA.StringHolder;

/**
 * A server connection kept for a user session (see {@link ConnectionRecycler}). It remembers what
 * was already done on the session's server, so it is not done twice: the library allocations
 * submitted and the stored processes run.
 */
public class UserSessionConnectionDecorator implements ConnectionInterface
{
    private final ConnectionInterface _component;
    private final Set<String> _allocations = new HashSet<String>();
    private final Map<String, Object> _storedProcesses = new HashMap<String, Object>();

    public UserSessionConnectionDecorator(ConnectionInterface component)
    {
        _component = component;
    }

    /** @return the connection this decorates. */
    public ConnectionInterface getComponent()
    {
        return _component;
    }

    @Override
    public org.omg.CORBA.Object getObject()
    {
        return _component.getObject();
    }

    @Override
    public void generatePassword(String domain, StringHolder userId, StringHolder password)
        throws ConnectionFactoryException
    {
        _component.generatePassword(domain, userId, password);
    }

    /**
     * Does nothing: the connection stays open for the session's next queries (a result set that
     * used it closes it when done). ConnectionRecycler closes the component when the session's
     * connections are closed.
     */
    @Override
    public void close()
    {
    }

    public synchronized boolean hasAllocationInstructionBeenSubmitted(AllocationInstruction instruction)
    {
        return _allocations.contains(allocationKey(instruction));
    }

    public synchronized void addSubmittedAllocationInstruction(AllocationInstruction instruction)
    {
        _allocations.add(allocationKey(instruction));
    }

    /** @return the entry registered for the stored process, or null when it has not run. */
    public synchronized Object hasStoredProcessBeenExecuted(String storedProcessKey)
    {
        return _storedProcesses.get(storedProcessKey);
    }

    public synchronized void registerStoredProcessAsExecuted(String storedProcessKey, Object entry)
    {
        _storedProcesses.put(storedProcessKey, entry);
    }

    private static String allocationKey(AllocationInstruction instruction)
    {
        if (instruction.getStatement() != null)
        {
            return instruction.getStatement();
        }
        return instruction.getLibname() + " " + instruction.getEngine() + " " + instruction.getPath() + " "
            + instruction.getOptions();
    }
}
