package com.ralnoro.iquery.dataretrieval.convenience;

import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.PromptValuesVisitorInterface;

import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the listeners of a tree of prompt values (the prompt values and their delegates, as
 * visited), so that a value can be set without notifying them: removeAllListeners takes them
 * off, restoreAllListeners puts the same listeners back on the same prompt values.
 */
public class FindAllPromptValuesListenersVisitor implements PromptValuesVisitorInterface
{
	/**
	 * The listeners found, by prompt values, in visiting order.
	 */
	private final Map<PromptValuesInterface, List<PropertyChangeListener>> _listeners =
		new LinkedHashMap<PromptValuesInterface, List<PropertyChangeListener>>();

	/**
	 * Record the listeners of one prompt values object. A prompt values visited twice is recorded
	 * once.
	 */
	public void visit(PromptValuesInterface promptValues)
	{
		if (!_listeners.containsKey(promptValues))
		{
			_listeners.put(promptValues, Arrays.asList(promptValues.getPropertyChangeListeners()));
		}
	}

	/**
	 * Remove every listener found from its prompt values.
	 */
	public void removeAllListeners()
	{
		for (Map.Entry<PromptValuesInterface, List<PropertyChangeListener>> entry : _listeners.entrySet())
		{
			for (PropertyChangeListener listener : entry.getValue())
			{
				entry.getKey().removePropertyChangeListener(listener);
			}
		}
	}

	/**
	 * Put every listener found back on its prompt values.
	 */
	public void restoreAllListeners()
	{
		for (Map.Entry<PromptValuesInterface, List<PropertyChangeListener>> entry : _listeners.entrySet())
		{
			for (PropertyChangeListener listener : entry.getValue())
			{
				entry.getKey().addPropertyChangeListener(listener);
			}
		}
	}
}
