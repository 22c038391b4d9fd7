/*
 * A button that calls a no-argument method, named by a string, on a target object when clicked.
 * The Method is looked up on the first click through the workspace utility and then cached. On any
 * failure, an InvocationTargetException is first unwrapped to its cause, the error is printed and
 * posted to the messages window, and the button is disabled.
 */
package com.ralnoro.sap.shared.visual.swing;

import com.ralnoro.workspace.Workspace;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.Icon;
import javax.swing.JButton;

public class GenericButton extends JButton implements ActionListener {
    private Object   m_obj;
    private String   m_methodName;
    private Method   m_method;

    public GenericButton(String label, Icon icon,
                         String methodName, Object obj) {
        super(label, icon);
        m_obj = obj;
        m_methodName = methodName;
        m_obj = obj;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent e) {
        try {
            if(m_method == null) {
                // The lookup uses the runtime class of m_obj, so a method declared only on a
                // subclass is found.
                m_method = Workspace.getMdFactory().getUtil().findValidMethods(m_obj.getClass(), m_methodName, null);
            }
            // A null argument array means the method is called with no arguments.
            m_method.invoke(m_obj, null);
        }
        catch(Exception ex1) {
            Exception ex2 = ex1;
            if (ex2 instanceof InvocationTargetException) {
                ex2 = (ex2.getCause() instanceof Exception) ? (Exception)ex2.getCause() : ex2;
            }
            ex2.printStackTrace();
            Workspace.getWorkspace().getMessagesWindow().addMessage(
                "Unable to perform action: "+m_methodName+": "+ex2.toString(),
                1);
            // Disabling stops the same failing call from being repeated by further clicks.
            setEnabled(false);
        }
    }
}
