/* Stand-in for the workspace framework's WATransitionWizardModel: the model of a wizard's page transitions, handed to the code that fills a wizard (see README, "Stand-ins"). */
package com.ralnoro.workspace;

/**
 * The page transitions of a wizard. The pages of {@link WAWizardDialog} follow each other in the
 * order they are added, so this model holds nothing more.
 */
public class WATransitionWizardModel
{
}
