/*
 * A panel holding an editable combo box where a date is typed as text, which is parsed and
 * formatted with one SimpleDateFormat. The list offers two function strings, a separator and a
 * pick-a-date entry; picking that entry opens a calendar dialog instead of selecting it. The date
 * chosen in the dialog arrives through a valueChanged property event and is written into the combo
 * as formatted text. Each combo action is refired as a dateChanged property change carrying the
 * current text. While the dialog is shown, the editor also acts as a global key dispatcher, so
 * Escape closes the dialog and Enter presses OK.
 */
package com.ralnoro.sap.shared.visual.swing;

import com.ralnoro.swing.visuals.CalendarDayButton;
import com.ralnoro.swing.visuals.CalendarDialog;
import com.ralnoro.swing.visuals.CalendarPanel;
import com.ralnoro.workspace.WAComboBox;
import com.ralnoro.workspace.WAdminResource;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

@SuppressWarnings("serial")
public class DateEditor extends JPanel implements ActionListener, KeyEventDispatcher, PropertyChangeListener {

    private static WAdminResource bundle = new WAdminResource(DateEditor.class);

    public static final String DATE_CHANGED = "dateChanged";
    public static final String DATE_FUNCTION = "date()";
    public static final String TODAY_FUNCTION = "today()";
    /**
     * new String makes a distinct instance, so the identity test in cWAComboBox matches only this
     * list entry and not equal text typed by the user.
     */
    private static Object DATE_SELECTOR = new String(bundle.getString("DateComboBox.select.date.txt"));

    private ExtCalendarPanel panel;
    private WAComboBox cb;
    private SimpleDateFormat dateFormat;

    private class cWAComboBox extends WAComboBox {
        public void setSelectedItem(Object anObject) {
            // The picker entry never becomes the selected item, so the combo keeps its previous
            // text while the calendar opens.
            if (anObject == DATE_SELECTOR) {
               showCalendar();
            } else
                super.setSelectedItem(anObject);
        }
    }

    public DateEditor() {
        this(null, null);
    }

    public DateEditor(SimpleDateFormat format) {
        this(null, format);
    }

    public DateEditor(Date date) {
        this(date, null);
    }

    public DateEditor(Date date, SimpleDateFormat format) {
        super(new GridBagLayout());
        // The cast is needed because toPattern and the field's type require a SimpleDateFormat.
        dateFormat = format != null ? format : (SimpleDateFormat)SimpleDateFormat.getDateInstance();

        cb = new cWAComboBox();
        cb.addItem(DATE_FUNCTION);
        cb.addItem(TODAY_FUNCTION);
        cb.addItem(WAComboBox.SEPARATOR);
        cb.addItem(DATE_SELECTOR);
        cb.setEditable(true);
        cb.setToolTipText(bundle.formatString("DateComboBox.date.tooltip.fmt.txt", dateFormat.toPattern()));
        cb.addActionListener(this);
        if (date != null) {
            // The action listener is already added, so this initial selection runs through
            // actionPerformed and fires dateChanged.
            cb.setSelectedItem(dateFormat.format(date));
            // The calendar panel is built eagerly only when a date is given; otherwise
            // showCalendar creates it on first use.
            initCalendarPanel(date);
        }

        add(cb, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    private void initCalendarPanel(Date initialDate) {
        // The panel is created once and reused by every later dialog.
        if (panel == null) {
            panel = new ExtCalendarPanel();
            panel.setGoToButtonMode(0);
            panel.setTodayDisplayFormat(dateFormat);
            panel.showOKButton(true);
            panel.addPropertyChangeListener("valueChanged", this);
        }
        if (initialDate != null) {
            GregorianCalendar cale = (GregorianCalendar)Calendar.getInstance();
            cale.setTime(initialDate);
            panel.setCurrentDate(cale);
        }
    }

    public void setEditable(boolean b) {
        // Unlike setTextEditable, this also enables or disables the combo, so false blocks
        // choosing from the list too.
        cb.setEditable(b);
        cb.setEnabled(b);
    }

    public boolean isEditable() {
        return cb.isEditable();
    }

    public void setTextEditable(boolean b) {
        cb.setEditable(b);
    }

    public boolean isTextEditable() {
        return cb.isEditable();
    }

    public void setToolTipText(String text) {
        cb.setToolTipText(text);
    }

    public String getDate() {
        return getDate(dateFormat);
    }

    public Date getDateValue() {
        String rc = cb.getSelectedItem().toString();
        // Blank text and text that dateFormat cannot parse both give null.
        if (rc == null || (rc = rc.trim()).length() == 0)
            return null;
        try {
            return dateFormat.parse(rc);
        } catch (ParseException err) {
            return null;
        }
    }

    public void setDate(Date date) {
        cb.setSelectedItem(dateFormat.format(date));
    }

    public void setDate(String inVal, DateFormat inFormat) {
        // Blank input clears the combo. Text that inFormat can parse is reformatted with
        // dateFormat, and anything else is shown exactly as given.
        if (inVal == null || (inVal = inVal.trim()).length() == 0) {
            cb.setSelectedItem("");
        } else try {
            cb.setSelectedItem(dateFormat.format(inFormat.parse(inVal)));
        } catch (ParseException err) {
            cb.setSelectedItem(inVal);
        }
    }

    public String getDate(DateFormat outFormat) {
        String rc = cb.getSelectedItem().toString();
        if (rc == null || (rc = rc.trim()).length() == 0)
            rc = null;
        else if (outFormat != null && !dateFormat.equals(outFormat)) try {
            rc = outFormat.format(dateFormat.parse(rc));
        } catch (ParseException err) {
            // convert only if we can
        }
        return rc;
    }

    public void setDateFormat(SimpleDateFormat format) {
        if (format != null) {
            try {
                // The current text must be parsed with the old format before the field is
                // replaced. Text that does not parse stays as typed.
                cb.setSelectedItem(format.format(dateFormat.parse(cb.getSelectedItem().toString())));
            } catch (ParseException err) {
                // the current item is kept as it is when it can't be converted
            }
            dateFormat = format;
            // This replaces the tooltip with the bare pattern, not the message text set in the
            // constructor.
            setToolTipText(dateFormat.toPattern());
        }
    }

    public DateFormat getDateFormat() {
        return dateFormat;
    }

    /**
     * @see #DATE_CHANGED
     */    
    public void actionPerformed(ActionEvent ev) {
      if (ev.getSource() == cb) {
         // With a null old value the event is fired on every action, even when the text did not
         // change.
         firePropertyChange(DATE_CHANGED, null, cb.getSelectedItem().toString());
      }
    }

    /**
     * Shows the date chosen in the calendar panel in the combo box.
     */
    public void propertyChange(PropertyChangeEvent evt) {
       if ("valueChanged".equals(evt.getPropertyName()) && evt.getNewValue() instanceof Calendar) {
           // Setting the item fires an action, so a date picked in the calendar also produces a
           // dateChanged event.
           cb.setSelectedItem(dateFormat.format(((Calendar)evt.getNewValue()).getTime()));
       }
    }

    /**
     * cb and panel are null afterwards, so no other method of this editor may be called after this
     * one.
     */
    public void saveSettingsAndCleanup() {
        if (cb != null) cb.removeActionListener(this);
        if (panel != null) {
            panel.removePropertyChangeListener("valueChanged", this);
            panel.saveSettingsAndCleanup();
        }
        removeAll();
        cb = null;
        panel = null;
    }

    protected static class ExtCalendarPanel extends CalendarPanel implements MouseListener {

        public ExtCalendarPanel() {
            // Each day button gets this listener so that double clicks can be caught.
            for (int i = vectorDays.size() - 1; i >= 0; --i)
                ((CalendarDayButton)vectorDays.get(i)).addMouseListener(this);
        }

        public CalendarDayButton getDayButton(int index) {
            return (CalendarDayButton)vectorDays.elementAt(index);
        }

        public int getDayButtonIndex(JButton b) {
            return vectorDays.indexOf(b);
        }

        public void mousePressed(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        public void mouseClicked(MouseEvent e) {
            // A double click on an enabled day presses OK, so the date is taken without a separate
            // OK click.
            if(e.getClickCount() > 1 && e.getComponent() instanceof CalendarDayButton && e.getComponent().isEnabled()) {
                ExtCalendarPanel parent = (ExtCalendarPanel)SwingUtilities.getAncestorOfClass(ExtCalendarPanel.class, e.getComponent());
                parent.getOKButton().doClick();
            }
        }

        public void saveSettingsAndCleanup() {
            // Removes the listeners added in the constructor before the children are dropped.
            for (int i = vectorDays.size() - 1; i >= 0; --i)
                ((CalendarDayButton)vectorDays.get(i)).removeMouseListener(this);
            removeAll();
        }
    }

    /**
     * Shows the calendar panel in a dialog and updates the calendar panel.
     * 
     */
    private void showCalendar() {
        // Passing null creates the panel if needed without moving its current date.
        initCalendarPanel(null);
        CalendarDialog cd = new CalendarDialog(JOptionPane.getFrameForComponent(this), null, panel);
        cd.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        Point p = getLocationOnScreen();
        // The dialog is placed just below this editor's on-screen position, which requires the
        // editor to be showing.
        cd.setLocation((int)p.getX(), (int)p.getY() + getHeight());
        GregorianCalendar selectedDate = panel.getSelectedDate();
        Date oldDate = selectedDate != null ? selectedDate.getTime() : null;

        try {
            // If the combo text parses, the calendar opens on that date; otherwise it keeps its
            // previous selection.
            Date d = dateFormat.parse(cb.getSelectedItem().toString());
            if (selectedDate == null) {
                selectedDate = (GregorianCalendar)GregorianCalendar.getInstance();
            }
            selectedDate.setTime(d);
            panel.setSelectedDate(selectedDate);
            panel.setCurrentDate(selectedDate);
        } catch (ParseException ex) {
            oldDate = null;
        }

        // The dispatcher is registered with the global focus manager, so it sees key events of
        // every window until it is removed after setVisible returns.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
        cd.setVisible(true);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
        cd.dispose();
    }

    /**
     * Dispatches the key events contorted as necessary for this dialog to work. 
     * 
     * @param evt the key event received from the current keyboard focus manager
     * @return true to consume the event, false to send it to its ultimate target
     */
    public boolean dispatchKeyEvent(KeyEvent evt) {
        // Only key releases are handled, and all other events pass through untouched.
        if (KeyEvent.KEY_RELEASED == evt.getID()) {
            if (KeyEvent.VK_ESCAPE == evt.getKeyCode()) {
                // Escape hides whatever dialog holds the key event's component, not only the
                // calendar dialog.
                Component c = SwingUtilities.getRoot(evt.getComponent());
                if (c instanceof JDialog) {
                	c.setVisible(false);
                	return true;
                }
            }

            if (KeyEvent.VK_ENTER == evt.getKeyCode()) {
                Component c = evt.getComponent();
                CalendarPanel cp = (CalendarPanel)SwingUtilities.getAncestorOfClass(CalendarPanel.class, c);
                // When focus is already on OK, Enter is passed on so the button handles it itself,
                // and it is not clicked twice.
                if (cp != null && cp.getOKButton() != c) {
                	cp.getOKButton().doClick();
                	return true;
                }
            }
        }

        return false;
    }
}
