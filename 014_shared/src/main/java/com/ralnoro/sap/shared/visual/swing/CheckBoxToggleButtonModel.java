package com.ralnoro.sap.shared.visual.swing;

import javax.swing.JToggleButton;

/**
 * Defines a special type of ButtonModel to support the partial state
 * of the CheckBox component.
 */
class CheckBoxToggleButtonModel extends JToggleButton.ToggleButtonModel {
    boolean m_bArmed;
    boolean m_bPressed;

    /**
     * Must be paired with tempPressedOff. A second call before Off overwrites the saved armed and
     * pressed values.
     */
    public void tempPressedOn() {
        m_bArmed = isArmed();
        m_bPressed = isPressed();
        // Writes stateMask directly instead of calling setPressed or setArmed, so no change events
        // fire while painting.
        stateMask |= PRESSED;
        stateMask |= ARMED;
    }

    public void tempPressedOff() {
        if (m_bArmed) {
            stateMask |= ARMED;
        } else {
            stateMask &= ~ARMED;
        }

        if (m_bPressed) {
            stateMask |= PRESSED;
        } else {
            stateMask &= ~PRESSED;
        }
    }
}
