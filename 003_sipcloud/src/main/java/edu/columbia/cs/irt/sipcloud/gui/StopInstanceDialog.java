/*
 * Builds a dialog that lets the user pick one entry from the instance list LoadScalingManager
 * builds, then hands the OK click to a listener supplied from outside. The pick is kept in
 * comboSelection for that listener to read. setListener has to run before open, because
 * createContents wires the listener into the OK button when the shell is built. open then pumps
 * events until Cancel, or whatever the outside listener does, closes the shell.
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
	 * Stays null until the user picks an item, so a listener reading it must handle null when OK
	 * is pressed with nothing chosen.
	 */
	protected String comboSelection = null;
	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public StopInstanceDialog(Shell parent, int style) {
		super(parent, style);
		setText("Stop Instance");
	}
	public void setListener(Listener mouseListener) {
		this.mouseListener = mouseListener;
	}
	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// The shell and widgets are rebuilt on each open, so the combo lists the instances as they
		// are at that moment.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller here, dispatching events, until the shell is disposed by Cancel or by
		// the outside listener.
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

		String[] listOfInstances = LoadScalingManager.makeListOfInstances();
	
		combo.setItems(listOfInstances);
		combo.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Enter or a double-click on the combo records the choice the same way as a plain
				// selection.
				widgetSelected(e);
			}
			@Override
			public void widgetSelected(SelectionEvent e) {
				comboSelection = ((Combo)e.widget).getText();	
				System.out.println(comboSelection);
			}
		});
		combo.setBounds(24, 49, 277, 23);

		
		Button btnOK = new Button(shell, SWT.NONE);
		// The listener is captured now and SWT rejects a null listener, so setListener must come
		// before open.
		btnOK.addListener(SWT.MouseUp , mouseListener );		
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
