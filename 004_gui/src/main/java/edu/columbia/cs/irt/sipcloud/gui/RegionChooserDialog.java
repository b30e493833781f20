/*
 * Modal dialog that lets the user pick one of two EC2 region names from a read-only combo and
 * passes the OK click to a listener supplied by the caller. The chosen text is kept in
 * comboSelection for that listener to read, and Cancel just closes the shell.
 */
package edu.columbia.cs.irt.sipcloud.gui;

import edu.columbia.cs.irt.sipcloud.Constants;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class RegionChooserDialog extends Dialog {

	protected Object result;
	protected Shell shell;
	protected Listener mouseListener;
	/**
	 * Stays null until the user picks an item, so pressing OK without a choice leaves null for the
	 * caller's listener.
	 */
	protected String comboSelection = null;

	/**
	 * Create the dialog.
	 */
	public RegionChooserDialog(Shell parent, int style) {
		super(parent, style);
		setText("Choose region");
	}

	/**
	 * Must be called before open(), since createContents() registers this listener on the OK
	 * button at build time; a listener set afterwards is never attached.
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
		// Nested event loop: open() returns only once the shell is disposed, either by Cancel or
		// by the caller's listener closing it.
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
		shell.setSize(197, 114);
		shell.setText("Choose region");

		Combo combo = new Combo(shell, SWT.READ_ONLY);
		combo.setItems(new String[] { Constants.ec2UsEast, Constants.ec2UsWest });
		combo.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				comboSelection = ((Combo) e.widget).getText();
				System.out.println(comboSelection);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
		combo.setBounds(10, 10, 171, 23);

		Button btnOK = new Button(shell, SWT.NONE);
		btnOK.addListener(SWT.MouseUp, mouseListener);
		btnOK.setBounds(10, 51, 75, 25);
		btnOK.setText("OK");

		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				shell.close();
			}
		});
		btnCancel.setBounds(106, 51, 75, 25);
		btnCancel.setText("Cancel");
	}

}
