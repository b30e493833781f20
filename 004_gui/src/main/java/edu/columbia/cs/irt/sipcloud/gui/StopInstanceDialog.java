/*
 * Modal dialog that lists the instances from LoadScalingManager.makeListOfInstances() in a
 * read-only combo so the user can pick one to stop. It follows the region chooser's pattern: the
 * picked text is stored in comboSelection, OK runs the listener set by the caller, and Cancel
 * closes the shell.
 */
package edu.columbia.cs.irt.sipcloud.gui;

import edu.columbia.cs.irt.sipcloud.LoadScalingManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class StopInstanceDialog extends Dialog {

	protected Object result;
	protected Shell shell;
	protected Listener mouseListener;
	/**
	 * Null until an item is chosen; the caller's listener reads it after OK.
	 */
	protected String comboSelection = null;

	/**
	 * Create the dialog.
	 */
	public StopInstanceDialog(Shell parent, int style) {
		super(parent, style);
		setText("Stop Instance");
	}

	/**
	 * Call before open(), because createContents() attaches the listener to OK.
	 */
	public void setListener(Listener listener) {
		mouseListener = listener;
	}

	/**
	 * Open the dialog.
	 *
	 * @return the result
	 */
	public Object open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(320, 180);
		shell.setText(getText());

		Combo combo = new Combo(shell, SWT.READ_ONLY);
		// The list is read once, when the dialog is built, so instances that change while it is
		// open do not appear.
		String[] listOfInstances = LoadScalingManager.makeListOfInstances();
		combo.setItems(listOfInstances);
		combo.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				comboSelection = ((Combo) e.widget).getText();
				System.out.println(comboSelection);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// A default selection, such as pressing Enter on the combo, records the text the
				// same way as a normal pick.
				widgetSelected(e);
			}
		});
		combo.setBounds(24, 49, 277, 23);

		Button btnOK = new Button(shell, SWT.NONE);
		btnOK.addListener(SWT.MouseUp, mouseListener);
		btnOK.setBounds(62, 107, 75, 25);
		btnOK.setText("OK");

		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				shell.close();
			}
		});
		btnCancel.setBounds(177, 107, 75, 25);
		btnCancel.setText("Cancel");

		Label lblChooseAnInstance = new Label(shell, SWT.NONE);
		lblChooseAnInstance.setBounds(24, 10, 224, 32);
		lblChooseAnInstance.setText("Choose a component to stop.");
	}

}
