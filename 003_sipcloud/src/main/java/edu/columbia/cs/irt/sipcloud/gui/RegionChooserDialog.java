/*
 * Shows a small modal dialog with a read-only region combo and OK and Cancel buttons, and blocks
 * in open until the dialog shell is disposed. The chosen region is left in comboSelection for the
 * caller's listener to read; OK runs only that listener, so closing on OK is up to the caller.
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

/**
 * This class draws dialog box which contains just AWS region.
 * 
 */
public class RegionChooserDialog extends Dialog
{
	protected Object result;
	protected Shell shell;
	protected Listener mouseListener;
	/**
	 * Stays null until the user picks an entry, so the listener sees null if OK is pressed first.
	 */
	protected String comboSelection = null;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 * @param style
	 */
	public RegionChooserDialog(Shell parent, int style)
	{
		super(parent, style);
		setText("Choose region");
	}

	/**
	 * Must be called before open, because createContents attaches this listener to OK when the
	 * shell is built.
	 */
	public void setListener(Listener mouseListener)
	{
		this.mouseListener = mouseListener;
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open()
	{
		createContents();

		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Nested event loop: the call returns only once the dialog shell is disposed, by Cancel,
		// by the listener or by the window frame.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents()
	{
		shell = new Shell(getParent(), getStyle());
		shell.setSize(197, 114);
		shell.setText("Choose region");

		Combo combo = new Combo(shell, SWT.READ_ONLY);
		// Only the two region names from Constants are offered.
		combo.setItems(new String[] { Constants.ec2UsEast, Constants.ec2UsWest });
		combo.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				comboSelection = ((Combo) e.widget).getText();
				System.out.println(comboSelection);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
				// A default selection is handled like a normal pick.
				widgetSelected(e);
			}
		});
		combo.setBounds(10, 10, 171, 23);

		Button btnOK = new Button(shell, SWT.NONE);
		// Attached as an untyped MouseUp listener, so it fires on mouse release over OK.
		btnOK.addListener(SWT.MouseUp, mouseListener);
		btnOK.setBounds(10, 51, 75, 25);
		btnOK.setText("OK");

		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseUp(MouseEvent e)
			{
				// Closes without running the listener, so no job is started.
				shell.close();
			}
		});
		btnCancel.setBounds(106, 51, 75, 25);
		btnCancel.setText("Cancel");

	}
}
