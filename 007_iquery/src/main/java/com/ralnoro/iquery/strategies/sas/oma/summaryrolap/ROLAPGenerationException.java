/*
 * Lets ROLAP generation failures be thrown and caught as their own subtype of GenerationException;
 * each constructor passes its arguments unchanged to the matching superclass constructor.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.generation2.GenerationException;

/**
 *
 * Exception for ROLAP generation.
 */

public class ROLAPGenerationException extends GenerationException {

  public ROLAPGenerationException() {
    super();
  }

  /**
   * The cause comes before the message here, the same order the superclass constructor takes.
   */
  public ROLAPGenerationException(final Exception cause, final String message) {
    super(cause, message);
  }

  public ROLAPGenerationException(final Exception cause, final String message, final int errCode) {
    super(cause, message, errCode);
  }

  public ROLAPGenerationException(final String message) {
    super(message);
  }

  public ROLAPGenerationException(final String message, final int errCode) {
    super(message, errCode);
  }
  
}
