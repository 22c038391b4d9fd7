package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.util.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers for managing a list of steps.
 */
@SASScope
public class StepManager {

	/**
	 * Logger is named after the step package rather than this class.
	 */
	private static final Logger _logger = LogManager.getLogger("com.ralnoro.iquery.metadata.business.step");
    
      /**
	  * Adds the step to the list.   Steps are added at the end of the list.
	  * @param step The step to add to the list.
	  * @param steps The list of Steps
	  */
	public static void addStep(@Nonnull StepInterface step, @Nonnull List<? super StepInterface> steps) {
		Preconditions.ensureNonNull(step, _logger);
		Preconditions.ensureNonNull(steps, _logger);
		steps.add(step);
	}


	//Special step numbers: -999 means "last step in the list"; -1 selects the
	//first step in getStep and is rejected by removeStep.

	/**
	 * Gets a step from the list.  -1 selects the first step and -999 the last step.
	 * @param stepNumber The index of the step to get, or -1 for the first step and 
	 *                -999 for the last step in the list.  Steps that are in the list can be accessed 
	 *                with the step number equal to the zero-relative index of the step 
	 *                within the List. 
	 * @param steps The list of steps to get the step from.
	 * @throws IndexOutOfBoundsException if the step number is negative and not -1 or -999,
	 *                or if the list is empty.
	 * @return The step, or null if the step number is past the end of the list.
	 */
	public static StepInterface getStep(int stepNumber, List<? extends StepInterface> steps) {
		// stepNum becomes the last valid index, e.g. size 3 gives 2; an empty list also gives 0,
		// so step 0 passes the check and get(0) throws.
		int stepNum = steps.size();
		if (stepNum > 0) {
			stepNum--;
		}

		// Any number past the last index is logged and answered with null instead of an exception.
		if (stepNumber > stepNum) {
			if(_logger.isEnabled(Level.ERROR)) {
				_logger.error(IQMetadataResourceBundle.getStringResource("StepsInvalidStep.txt"));
			}
			return null;
		}

		StepInterface step = null;
		// -1 and -999 reach here because they are below stepNum; any other negative number goes to
		// get and throws.
		if (stepNumber == -1) {
			step = steps.get(0);
		} else if (stepNumber == -999) {
			step = steps.get(stepNum);
		} else {
			step = steps.get(stepNumber);
		}
		return step;
	}

	/**
	 * Gets a list of steps. This list is a copy of this instances steps list.
	 * @return A copy of the steps.
	 * @param steps - the list of steps to duplicate.
	 */
	public static List<StepInterface> getSteps(List<StepInterface> steps) {
		// The returned list is new, so changes to it leave the input untouched, but the step
		// objects are shared.
		return new ArrayList<StepInterface>(steps);
	}

	/**
	 * Sets (replaces) this steps steps list to the input setOfSteps list. 
	 * If the input list is null this list is cleared (of all steps).
	 * @param setOfSteps The new list of steps to assign to this instance.  This list may be null.
	 */
	public static void setSteps(@Nullable List<? extends StepInterface> setOfSteps, @Nonnull List<? super StepInterface> steps) {
		Preconditions.ensureNonNull(steps, _logger);
		// Passing the same list as both arguments leaves it empty, since it is cleared before the
		// copy.
		steps.clear();
		if (setOfSteps != null) {
			steps.addAll(setOfSteps);
		}
	}

	/**
	 * Removes a step from List.  Steps with the number stepNumber and higher are moved down (stepNumber+1 becomes stepNumber, etc.)
	 * -999 removes the last step from the list; -1 is rejected and nothing is removed.
	 * @param stepNumber - The step number to remove from the list.  
	 * @throws IndexOutOfBoundsException if the step number is negative and not -1 or -999,
	 *                or if the list is empty.
	 */
	public static void removeStep(int stepNumber, List steps) {
		int stepNum = steps.size();
		if (stepNum > 0) {
			stepNum--;
		}

		if (stepNumber > stepNum) {
			if(_logger.isEnabled(Level.ERROR)) {
				_logger.error(IQMetadataResourceBundle.getStringResource("StepsInvalidStep.txt"));
			}
			return;
		}
		// -1 is logged and ignored here, unlike getStep, where it selects the first step.
		if (stepNumber == -1) {
			if(_logger.isEnabled(Level.ERROR)) {
				_logger.error(IQMetadataResourceBundle.getStringResource("StepsInvalidStep.txt"));
			}	
			return;
		}
			
				
		if (stepNumber == -1) {
			steps.remove(0);
		} else if (stepNumber == -999) {
			// On an empty list stepNum is 0, so removing the last step throws.
			steps.remove(stepNum);
		} else {
			// The int argument selects List.remove(int), so this removes by position, not by
			// value.
			steps.remove(stepNumber);
		}
	}


}
