/* Stand-in for the framework's CalendarPanel: a month view to pick a date, with OK button (see README, "Stand-ins"). */
package com.ralnoro.swing.visuals;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A month of day buttons (6 rows of 7, in {@link #vectorDays}) with buttons for the previous and next
 * month. A click selects a day; OK fires the property change "valueChanged" with the selected date (a
 * GregorianCalendar). With a non-zero go-to button mode a "Today" button goes to today's date.
 */
public class CalendarPanel extends JPanel implements ActionListener
{
	private static final long serialVersionUID = 1L;

	/** The 42 day buttons, row by row. */
	protected Vector vectorDays = new Vector(42);
	private final JLabel m_month = new JLabel("", SwingConstants.CENTER);
	private final JButton m_prev = new JButton("<");
	private final JButton m_next = new JButton(">");
	private final JButton m_today = new JButton();
	private final JButton m_ok = new JButton("OK");
	private final JPanel m_south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	private GregorianCalendar m_current = new GregorianCalendar();
	private GregorianCalendar m_selected;
	private DateFormat m_todayFormat = DateFormat.getDateInstance();

	public CalendarPanel()
	{
		super(new BorderLayout());
		JPanel north = new JPanel(new BorderLayout());
		north.add(m_prev, BorderLayout.WEST);
		north.add(m_month, BorderLayout.CENTER);
		north.add(m_next, BorderLayout.EAST);
		JPanel days = new JPanel(new GridLayout(7, 7));
		String[] names = new DateFormatSymbols().getShortWeekdays();
		int first = m_current.getFirstDayOfWeek();
		for (int i = 0; i < 7; i++)
			days.add(new JLabel(names[(first - 1 + i) % 7 + 1], SwingConstants.CENTER));
		for (int i = 0; i < 42; i++)
		{
			CalendarDayButton b = new CalendarDayButton();
			b.addActionListener(this);
			vectorDays.add(b);
			days.add(b);
		}
		m_today.addActionListener(this);
		m_today.setVisible(false);
		m_ok.setVisible(false);
		m_ok.addActionListener(this);
		m_prev.addActionListener(this);
		m_next.addActionListener(this);
		m_south.add(m_today);
		m_south.add(m_ok);
		add(north, BorderLayout.NORTH);
		add(days, BorderLayout.CENTER);
		add(m_south, BorderLayout.SOUTH);
		refresh();
	}

	/** @param mode 0: no "Today" button; otherwise the button is shown. */
	public void setGoToButtonMode(int mode)
	{
		m_today.setVisible(mode != 0);
	}

	/** The format of today's date on the "Today" button. */
	public void setTodayDisplayFormat(DateFormat format)
	{
		m_todayFormat = format;
		refresh();
	}

	public void showOKButton(boolean b)
	{
		m_ok.setVisible(b);
	}

	public JButton getOKButton()
	{
		return m_ok;
	}

	/** Shows the month of the date. */
	public void setCurrentDate(GregorianCalendar date)
	{
		m_current = (GregorianCalendar)date.clone();
		refresh();
	}

	/** @return the selected date, or null when none is. */
	public GregorianCalendar getSelectedDate()
	{
		return m_selected == null ? null : (GregorianCalendar)m_selected.clone();
	}

	public void setSelectedDate(GregorianCalendar date)
	{
		m_selected = date == null ? null : (GregorianCalendar)date.clone();
		refresh();
	}

	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		if (src == m_prev || src == m_next)
		{
			m_current.add(Calendar.MONTH, src == m_prev ? -1 : 1);
			refresh();
		}
		else if (src == m_today)
		{
			setCurrentDate(new GregorianCalendar());
			setSelectedDate(new GregorianCalendar());
		}
		else if (src == m_ok)
		{
			if (m_selected != null)
				firePropertyChange("valueChanged", null, getSelectedDate());
		}
		else if (src instanceof CalendarDayButton)
		{
			int day = Integer.parseInt(((CalendarDayButton)src).getText().trim());
			GregorianCalendar sel = (GregorianCalendar)m_current.clone();
			sel.set(Calendar.DAY_OF_MONTH, day);
			setSelectedDate(sel);
		}
	}

	private void refresh()
	{
		m_month.setText(new SimpleDateFormat("MMMM yyyy").format(m_current.getTime()));
		m_today.setText(m_todayFormat.format(new GregorianCalendar().getTime()));
		GregorianCalendar c = (GregorianCalendar)m_current.clone();
		c.set(Calendar.DAY_OF_MONTH, 1);
		int lead = (c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7;
		int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int i = 0; i < vectorDays.size(); i++)
		{
			CalendarDayButton b = (CalendarDayButton)vectorDays.get(i);
			int day = i - lead + 1;
			boolean in = day >= 1 && day <= days;
			b.setText(in ? String.valueOf(day) : " ");
			b.setEnabled(in);
			boolean selected = in && m_selected != null && m_selected.get(Calendar.YEAR) == c.get(Calendar.YEAR)
					&& m_selected.get(Calendar.MONTH) == c.get(Calendar.MONTH) && m_selected.get(Calendar.DAY_OF_MONTH) == day;
			b.setForeground(selected ? Color.RED : null);
		}
	}
}
