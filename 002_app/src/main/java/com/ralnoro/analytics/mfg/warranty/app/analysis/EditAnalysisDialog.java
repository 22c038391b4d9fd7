package com.ralnoro.analytics.mfg.warranty.app.analysis;

import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputField;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValue;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Edits an analysis node: its name and the current values of its analysis options. The node is
 * changed only when the user saves or submits, which needs a name and option values that the
 * options' validators take; "Submit now" and "Submit later" also ask for the analysis to be run.
 */
public class EditAnalysisDialog extends Dialog
{
	private static final int SUBMIT_NOW_ID = IDialogConstants.CLIENT_ID + 1;
	private static final int SUBMIT_LATER_ID = IDialogConstants.CLIENT_ID + 2;

	private final AnalysisNode _node;
	private Text _nameText;
	/** Option field -> its text, in the order shown. */
	private final Map _valueTexts = new LinkedHashMap();
	private int _choice = IDialogConstants.CANCEL_ID;

	public EditAnalysisDialog(Shell parentShell, AnalysisNode node)
	{
		super(parentShell);
		_node = node;
	}

	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText(RB.getStringResource("EditAnalysisDialog.title.txt")); //$NON-NLS-1$
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite)super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));

		new Label(area, SWT.NONE).setText(RB.getStringResource("EditAnalysisDialog.name.txt")); //$NON-NLS-1$
		_nameText = new Text(area, SWT.BORDER);
		_nameText.setText(_node.getName() == null ? "" : _node.getName()); //$NON-NLS-1$
		_nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Analysis analysis = _node.getAnalysis();
		if (analysis != null && analysis.getInputFields() != null)
		{
			Iterator itr = analysis.getInputFields().iterator();
			while (itr.hasNext())
			{
				InputField field = (InputField)itr.next();
				new Label(area, SWT.NONE).setText(field.getLabel() != null ? field.getLabel() : field.getName());
				Text text = new Text(area, SWT.BORDER);
				text.setText(joinLabels(field.getCurrentValues()));
				text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				_valueTexts.put(field, text);
			}
		}
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, SUBMIT_NOW_ID, RB.getStringResource("EditAnalysisDialog.submitNow.txt"), true); //$NON-NLS-1$
		createButton(parent, SUBMIT_LATER_ID, RB.getStringResource("EditAnalysisDialog.submitLater.txt"), false); //$NON-NLS-1$
		createButton(parent, IDialogConstants.OK_ID, RB.getStringResource("EditAnalysisDialog.save.txt"), false); //$NON-NLS-1$
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		ModifyListener check = new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				checkInput();
			}
		};
		_nameText.addModifyListener(check);
		Iterator itr = _valueTexts.values().iterator();
		while (itr.hasNext())
			((Text)itr.next()).addModifyListener(check);
		checkInput();
	}

	/**
	 * Saving and submitting need a name, and option values that the options' validators take.
	 */
	private void checkInput()
	{
		boolean valid = _nameText.getText().trim().length() > 0;
		Iterator itr = _valueTexts.entrySet().iterator();
		while (valid && itr.hasNext())
		{
			Map.Entry entry = (Map.Entry)itr.next();
			InputField field = (InputField)entry.getKey();
			Iterator values = values(field, ((Text)entry.getValue()).getText()).iterator();
			while (valid && values.hasNext())
			{
				Object actual = ((InputFieldValue)values.next()).getActualValue();
				try
				{
					if (field.getValidator() != null && actual instanceof String)
						field.getValidator().parseValue((String)actual);
				}
				catch (IllegalArgumentException e)
				{
					valid = false;
				}
			}
		}
		getButton(SUBMIT_NOW_ID).setEnabled(valid);
		getButton(SUBMIT_LATER_ID).setEnabled(valid);
		getButton(IDialogConstants.OK_ID).setEnabled(valid);
	}

	@Override
	protected void buttonPressed(int buttonId)
	{
		if (buttonId == SUBMIT_NOW_ID || buttonId == SUBMIT_LATER_ID || buttonId == IDialogConstants.OK_ID)
		{
			apply();
			_choice = buttonId;
			setReturnCode(OK);
			close();
		}
		else
		{
			super.buttonPressed(buttonId);
		}
	}

	/**
	 * @return true if the user saved or submitted
	 */
	public boolean returnIsOK()
	{
		return getReturnCode() == OK;
	}

	public boolean isSubmitNow()
	{
		return _choice == SUBMIT_NOW_ID;
	}

	public boolean isSubmitLater()
	{
		return _choice == SUBMIT_LATER_ID;
	}

	/**
	 * @return the edited node
	 */
	public AnalysisNode getAnalysisNode()
	{
		return _node;
	}

	/**
	 * Puts the name and the changed option values into the node. A value is entered as the
	 * label of one of the option's possible values (or a value of its own); several values of an
	 * option that takes more than one are separated by commas.
	 */
	private void apply()
	{
		_node.setName(_nameText.getText().trim());
		Iterator itr = _valueTexts.entrySet().iterator();
		while (itr.hasNext())
		{
			Map.Entry entry = (Map.Entry)itr.next();
			InputField field = (InputField)entry.getKey();
			String text = ((Text)entry.getValue()).getText();
			if (!text.equals(joinLabels(field.getCurrentValues())))
				field.setCurrentValues(values(field, text));
		}
	}

	/**
	 * The values the text of an option stands for; several only for an option that takes more
	 * than one.
	 */
	private static List values(InputField field, String text)
	{
		List values = new ArrayList();
		String[] parts = field.getMaxCurrentValues() > 1 ? text.split(",") : new String[] {text}; //$NON-NLS-1$
		for (int i = 0; i < parts.length; i++)
		{
			String label = parts[i].trim();
			if (label.length() > 0)
				values.add(findValue(field.getPossibleValues(), label));
		}
		return values;
	}

	/**
	 * The possible value with the label; else a value of the text itself, which the core's
	 * validator of the option reads.
	 */
	private static InputFieldValue findValue(List possibleValues, String label)
	{
		Iterator itr = possibleValues == null ? null : possibleValues.iterator();
		while (itr != null && itr.hasNext())
		{
			Object o = itr.next();
			if (o instanceof InputFieldValue && label.equals(((InputFieldValue)o).getLabel()))
				return (InputFieldValue)o;
		}
		return new InputFieldValue(label, label);
	}

	private static String joinLabels(List values)
	{
		StringBuffer sb = new StringBuffer();
		Iterator itr = values.iterator();
		while (itr.hasNext())
		{
			Object o = itr.next();
			if (sb.length() > 0)
				sb.append(", "); //$NON-NLS-1$
			if (o instanceof InputFieldValue)
			{
				InputFieldValue value = (InputFieldValue)o;
				sb.append(value.getLabel() != null ? value.getLabel() : String.valueOf(value.getActualValue()));
			}
			else
			{
				sb.append(String.valueOf(o));
			}
		}
		return sb.toString();
	}
}
