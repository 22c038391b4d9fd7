/*
 * Shows an analysis as a two-column property and value table, with an optional read-only text of
 * the view's data beneath it. The constructor fills the table once. setHasDataAccessRestrictions
 * refills it so the data-selection row follows the flag, and setViewData swaps the data text and
 * lays the panel out again. With a null analysis the table has no rows, only its packed columns.
 */
package com.ralnoro.analytics.mfg.warranty.app.analysis;

import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputField;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Shows the definition of an analysis (name, type, status, dates, data selection and the
 * analysis options with their current values) and, below it, the data of the view if it has
 * any.
 */
public class AnalysisDetailResultsPanel extends AnalysisResultsPanel
{
	private final Analysis _analysis;
	private final Table _table;
	private Text _data;

	public AnalysisDetailResultsPanel(Composite parent, int style, int panelStyle, Analysis analysis)
	{
		super(parent, style, panelStyle);
		_analysis = analysis;
		setLayout(new GridLayout(1, false));

		_table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
		_table.setHeaderVisible(true);
		_table.setLinesVisible(true);
		_table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		new TableColumn(_table, SWT.LEFT).setText(RB.getStringResource("AnalysisDetailResultsPanel.property.txt")); //$NON-NLS-1$
		new TableColumn(_table, SWT.LEFT).setText(RB.getStringResource("AnalysisDetailResultsPanel.value.txt")); //$NON-NLS-1$
		fillTable();
	}

	/**
	 * Both accessibility checks count a null analysis as accessible, so a panel without an
	 * analysis reports no restriction.
	 */
	public boolean isAnalysisAccessible()
	{
		return _analysis == null || _analysis.isAccessible();
	}

	public boolean isDataFilterAccessible()
	{
		return _analysis == null || _analysis.isDataSelectionAccessible();
	}

	@Override
	public void setViewData(Object data)
	{
		// The old data text is disposed before a new one is made, so the table is followed by one
		// data text at most; null data just removes it.
		if (_data != null)
		{
			_data.dispose();
			_data = null;
		}
		if (data != null)
		{
			_data = new Text(this, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
			_data.setText(data.toString());
			_data.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		}
		// A child was added or removed, so layout(true) drops cached sizes and lets the grid size
		// the new text or give the freed space back to the table.
		layout(true);
	}

	@Override
	public void setHasDataAccessRestrictions(boolean hasRestrictions)
	{
		// The flag is stored first because fillTable reads it back through
		// hasDataAccessRestrictions.
		super.setHasDataAccessRestrictions(hasRestrictions);
		fillTable();
	}

	@Override
	public boolean setFocus()
	{
		return _table.setFocus();
	}

	private void fillTable()
	{
		// Rows are cleared first, so a refill does not append a second copy of every row.
		_table.removeAll();
		if (_analysis != null)
		{
			addRow("AnalysisDetailResultsPanel.name.txt", _analysis.getName()); //$NON-NLS-1$
			addRow("AnalysisDetailResultsPanel.type.txt", _analysis.getAnalysisType() == null ? null : _analysis.getAnalysisType().getLabel()); //$NON-NLS-1$
			addRow("AnalysisDetailResultsPanel.warrantyType.txt", _analysis.getWarrantyType() == null ? null : _analysis.getWarrantyType().getLabel()); //$NON-NLS-1$
			addRow("AnalysisDetailResultsPanel.status.txt", _analysis.getStatus() == null ? null : _analysis.getStatus().toString()); //$NON-NLS-1$
			addRow("AnalysisDetailResultsPanel.created.txt", format(_analysis.getCreatedDate())); //$NON-NLS-1$
			addRow("AnalysisDetailResultsPanel.modified.txt", format(_analysis.getModifiedDate())); //$NON-NLS-1$
			// The data selection is named only when the user may see it.
			addRow("AnalysisDetailResultsPanel.dataSelection.txt", hasDataAccessRestrictions() || !_analysis.isDataSelectionAccessible() //$NON-NLS-1$
					? RB.getStringResource("AnalysisDetailResultsPanel.restricted.txt") //$NON-NLS-1$
					: (_analysis.getDataFilterId() == null ? null : _analysis.getDataFilterId().toString()));
			// Option rows follow the fixed rows in the list's order, each with its label (or its
			// name when the label is null) and its current value string.
			if (_analysis.getInputFields() != null)
			{
				Iterator itr = _analysis.getInputFields().iterator();
				while (itr.hasNext())
				{
					InputField field = (InputField)itr.next();
					TableItem item = new TableItem(_table, SWT.NONE);
					item.setText(new String[] {field.getLabel() != null ? field.getLabel() : field.getName(), field.getCurrentValueString()});
				}
			}
		}
		// Columns are packed after every fill, even an empty one, so their widths fit the current
		// texts.
		TableColumn[] columns = _table.getColumns();
		for (int i = 0; i < columns.length; i++)
		{
			columns[i].pack();
		}
	}

	private void addRow(String key, String value)
	{
		TableItem item = new TableItem(_table, SWT.NONE);
		// The key is looked up in the bundle for the property's name; a null value becomes an
		// empty cell.
		item.setText(new String[] {RB.getStringResource(key), value == null ? "" : value}); //$NON-NLS-1$
	}

	private static String format(Date date)
	{
		// Uses the default locale's date and time style; a null date stays null, which addRow
		// shows as an empty cell.
		return date == null ? null : DateFormat.getDateTimeInstance().format(date);
	}
}
