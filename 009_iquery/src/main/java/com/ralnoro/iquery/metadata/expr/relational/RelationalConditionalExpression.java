package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.iquery.metadata.expr.ConditionalExpression;

/**
 * Base class for relational conditions. It adds a pair of forced formatting override flags, and
 * each flag's setter fires its own change event.
 */
public abstract class RelationalConditionalExpression extends ConditionalExpression
{
  /** a property has changed on a forced formatting override */
  static public final String EVENT_FF_OVERRIDE_STATUS_CHANGED = "Forced Formatting override status changed";                  
  /** a property has changed on a forced formatting override */
  static public final String EVENT_FF_OVERRIDE_VALUE_CHANGED = "Forced Formatting overridden value changed";

  /**
   * If true, prevent the expression from generating Forced
   * Formatting. Otherwise, allow forced formatting.
  */
  private boolean formattingForcedIsOverridden = false;

  /**
   * If formattingForcedIsOverridden returns true, or the target
   * database does not support embedded locator format syntax, then:
   * 
   * False will prevent the expression from generating forced formatting or locator
   * format syntax. True has no effect.
   * 
   * @see #isFormattingForcedOverridden().
   */
  private boolean formattingForcedOverrideValue = false;
  
  public boolean isFormattingForcedOverridden()
  {
    return formattingForcedIsOverridden;
  }
  
  /**
   * This fires EVENT_FF_OVERRIDE_STATUS_CHANGED on every call, even when the flag keeps its value,
   * so listeners may see repeated notices.
   */
  public void setFormattingForcedOverridden( boolean isOverridden)
  {
    formattingForcedIsOverridden = isOverridden;
    fireChangeEvent( EVENT_FF_OVERRIDE_STATUS_CHANGED );
  }

  /**
   * If isFormattingForcedOverridden returns true, or the target
   * database does not support embedded locator format syntax, then:
   * 
   * False will prevent the expression from generating forced formatting or locator
   * format syntax. True has no effect.
   * 
   * @see #isFormattingForcedOverridden()
   * 
   * @return boolean
   */
  public boolean getFormattingForcedOverrideValue()
  {
    return formattingForcedOverrideValue;
  }

  /**
   * If isFormattingForcedOverridden returns true, or the target
   * database does not support embedded locator format syntax, then:
   * 
   * Setting the value to false will prevent the expression from generating forced formatting or locator
   * format syntax. Setting the value to true has no effect.
   * 
   * @see #isFormattingForcedOverridden()
   */
   public void setFormattingForcedOverrideValue( boolean overrideValue)
   {
     // The stored value is not checked against isFormattingForcedOverridden, so the two flags can
     // be set in either order. The value matters only while an override applies, and the event
     // fires on every call.
     formattingForcedOverrideValue = overrideValue;
     fireChangeEvent( EVENT_FF_OVERRIDE_VALUE_CHANGED );
   }


}
