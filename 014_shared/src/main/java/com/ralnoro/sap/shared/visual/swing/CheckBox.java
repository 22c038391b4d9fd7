/*
 * A check box that can show a third, partial look: the partial flag is kept apart from the
 * selected state, and painting briefly forces the pressed and armed bits through its own model.
 */
package com.ralnoro.sap.shared.visual.swing;

import java.awt.Graphics;

import javax.swing.JCheckBox;

public class CheckBox extends JCheckBox {

    boolean partial=false;

    public CheckBox() {
        super();
        // paint casts the model to CheckBoxToggleButtonModel, so a later setModel with any other
        // model type would throw ClassCastException on the next paint.
        this.setModel(new CheckBoxToggleButtonModel());
    }

    public CheckBox(String label) {
        super(label);
        this.setModel(new CheckBoxToggleButtonModel());
    }

    public void setPartial(boolean b) {
        partial = b;
    }

    public boolean getPartial() {
        return partial;
    }

    // A partial box is painted as pressed and armed, then the model state is restored
    public void paint(Graphics g) {
        CheckBoxToggleButtonModel m = (CheckBoxToggleButtonModel)getModel();
        // Disabled boxes are painted normally even when partial.
        if (isEnabled() && partial)
            m.tempPressedOn();
        super.paint(g);
        if (isEnabled() && partial)
            m.tempPressedOff();
    }


}
