/*
 * Checks a data selection before generation. For an invalid selection, it logs each reason as an
 * error against the SummaryROLAPGeneration class and then throws one GenerationException with all
 * reasons joined into its message.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.util.Logger;

import java.util.Iterator;
import java.util.List;

public class DataSelectionValidationUtil
{

	/**
	 * Loaded lazily on the first invalid selection and reused on later failures.
	 */
	static Class summaryROLAPGenerationClass;

	/**
	 * Throws a GenerationException listing the reasons if the data selection is not valid.
	 */
	public static void checkValid(final DataSelection dataselection) throws GenerationException
	{
		if (dataselection.isValid())
		{
			return;
		}
		final StringBuffer stringbuffer = new StringBuffer();
		final List reasons = dataselection.getReasonsNotValid();
		for (final Iterator iterator = reasons.iterator(); iterator.hasNext();)
		{
			final Reason reason = (Reason) iterator.next();
			final String s = reason.getReasonString();
			// Reasons are appended with no separator between them.
			stringbuffer.append(s);
			Logger.error(s, summaryROLAPGenerationClass == null ? (summaryROLAPGenerationClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.summaryrolap.SummaryROLAPGeneration"))
					: summaryROLAPGenerationClass);
		}

		final String s1 = IQDataServicesResourceBundle.getStringResource("SQLGeneration.checkValid.invalid.txt") + stringbuffer.toString();
		throw new GenerationException(s1);
	}

	/**
	 * @param className
	 * @return The loaded class.
	 */
	static Class loadClass(final String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (final ClassNotFoundException e)
		{
			// A missing class surfaces as an unchecked NoClassDefFoundError.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
