package com.ralnoro.analytics.mfg.queue.wsps;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

/**
 * A compute server task that runs blocks of code one after the other until
 * {@link #getNextSASCodeBlock()} returns null.
 */
public abstract class TaskWspsSasLoop extends TaskWspsSas {

	private String[] _currentBlock;

	protected TaskWspsSasLoop(JobInterface owningJob) {
		super(null, owningJob);
	}

	/**
	 * @return the next block of code, or null when all have run
	 */
	public abstract String[] getNextSASCodeBlock();

	/**
	 * @return the name of the block last returned by {@link #getNextSASCodeBlock()}
	 */
	public abstract String getNextSASCodeBlockName();

	/**
	 * @return the block being run
	 */
	public String[] getSasCode() {
		return _currentBlock;
	}

	public void execute() throws QueuingException {
		for (_currentBlock = getNextSASCodeBlock(); _currentBlock != null; _currentBlock = getNextSASCodeBlock()) {
			getOwningJob().logJobComment("Code block " + getNextSASCodeBlockName() + " of task " + getTaskName());
			runCode(_currentBlock);
		}
	}
}
