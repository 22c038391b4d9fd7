/*
 * Groups instructions into one block that runs them in the order they were added and shares one
 * execution context with all of them. setExecutionContext pushes the context to instructions
 * already added, and addInstruction gives each new one the current context, so the two calls can
 * come in either order. getText joins the instructions' texts into a single script.
 */
package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.execution.relational.offline.CachedTabularResultSet;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExecutionBlock implements ExecutionInstructionInterface
{

    private List<ExecutionInstructionInterface> _instructionList = new ArrayList<>();

    private String _id = null;

    private ExecutionContext _context = null;

    public void execute() throws ExecutionException
    {
        Iterator<ExecutionInstructionInterface> i = _instructionList.iterator();
        while (i.hasNext())
        {
            ExecutionInstructionInterface instruction = i.next();
            // An exception from one instruction propagates at once, and the later instructions are
            // not run.
            instruction.execute();
        }
        // hand the executed instructions to a cached result set
        ResultSetInterface rsi = _context.getResult();
        if (rsi instanceof CachedTabularResultSet)
            ((CachedTabularResultSet) rsi).setInstructions(_instructionList);
    }

    public ExecutionContext getExecutionContext()
    {
        return _context;
    }

    public void setExecutionContext(ExecutionContext context)
    {
        Iterator<ExecutionInstructionInterface> i = _instructionList.iterator();
        while (i.hasNext())
        {
            ExecutionInstructionInterface instruction = i.next();
            instruction.setExecutionContext(context);
        }
        _context = context;
    }

    public ResultSetInterface getResult()
    {
        return _context.getResult();
    }

    public void addInstruction(ExecutionInstructionInterface instruction)
    {
        // Before setExecutionContext is called this passes null, which that later call replaces.
        instruction.setExecutionContext(getExecutionContext());
        _instructionList.add(instruction);
    }

    public ExecutionInstructionInterface[] getInstructions()
    {
        // Returns a fresh array each time, so changes to it do not affect the block's list.
        return _instructionList.toArray(new ExecutionInstructionInterface[_instructionList.size()]);
    }

    public String getID()
    {
        return _id;
    }

    public void setID(String id)
    {
        _id = id;
    }

    public String toString()
    {
        try
        {
            // Checked exceptions from getText are rethrown as IllegalStateException because
            // toString cannot declare them.
            return getText();
        }
        catch (Exception e)
        {
            // Wrap as an unchecked exception
            throw new IllegalStateException(e);
        }
    }

    public String getText() throws GenerationException, MetadataException
    {
        StringBuffer stringBuffer = new StringBuffer();
        Iterator<ExecutionInstructionInterface> i = _instructionList.iterator();
        while (i.hasNext())
        {
            ExecutionInstructionInterface instruction = i.next();
            String text = instruction.getText();
            // An options instruction with empty text is left out entirely and adds no blank line;
            // any other instruction adds its text and a newline, even when its text is empty.
            boolean ignoreEmptyOptions = (instruction instanceof OptionsInstruction) && (text.length() == 0);
            if (!ignoreEmptyOptions)
                stringBuffer.append(text + "\n");
        }
        return stringBuffer.toString();
    }
}
