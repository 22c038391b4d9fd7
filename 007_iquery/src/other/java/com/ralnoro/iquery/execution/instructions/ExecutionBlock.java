/*
 * Groups instructions into a sequence that shares one execution context and runs them in insertion
 * order. Each instruction stores its result on the context, so the block's result is whatever the
 * last instruction to call setResult left there. When that result is a CachedTabularResultSet, the
 * block hands it the full instruction list.
 */
package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.execution.relational.offline.CachedTabularResultSet;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExecutionBlock implements ExecutionInstructionInterface {
    
	private List _instructionList = new ArrayList();
	
	private String _id = null;
	
	ExecutionContext _context = null;

    public void execute() throws ExecutionException {
        
       // An exception from any instruction stops the loop and propagates, so later instructions do
       // not run and no instruction list is attached to the result.
       for (Iterator i = _instructionList.iterator();i.hasNext();) {
           ExecutionInstructionInterface instruction = (ExecutionInstructionInterface)i.next();
           
           instruction.execute();
       }
       
       ResultSetInterface resultSet = this._context.getResult();
       
       if(resultSet instanceof CachedTabularResultSet) {
       	((CachedTabularResultSet)resultSet).setInstructions(this._instructionList);
       }
    }
    /**
	 * @param context the context to set
	 */
	public void setExecutionContext(ExecutionContext context) {
		// The context is passed to every instruction already added, so instructions added before
		// the context was set still end up sharing it.
		Iterator iter = this._instructionList.iterator();
		
		while(iter.hasNext()) {
			ExecutionInstructionInterface instruction = (ExecutionInstructionInterface)iter.next();
			
			instruction.setExecutionContext(context);
		}
		
		this._context = context;
	}
	    /**
	 * @return the context
	 */
	public ExecutionContext getExecutionContext() {
		return this._context;
	}

    public ResultSetInterface getResult() {
        return this._context.getResult();
    }

    public void addInstruction(ExecutionInstructionInterface instruction) {
    	
    	// This gives the instruction the block's current context, which is null if none has been
    	// set yet; a later setExecutionContext overwrites it.
    	instruction.setExecutionContext(this.getExecutionContext());
        _instructionList.add(instruction);
    }

	public String getID() {
		return _id;
	}
	
	public void setID(String id) {
		_id = id;
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		Iterator iter =  this._instructionList.iterator();
		
		while(iter.hasNext()) {
			ExecutionInstructionInterface instruction = (ExecutionInstructionInterface)iter.next();
			buffer.append(instruction + "\n");
		}
		
		return buffer.toString();
	}
}
