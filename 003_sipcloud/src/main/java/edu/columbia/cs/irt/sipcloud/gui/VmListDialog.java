/*
 * Collects a launch request: a region picked from two region constants in Constants, and a set of
 * VM types chosen with check boxes. Each check box writes its state into selectedVm at the ordinal
 * of its VmTypes constant, and the region text goes into comboSelection. The Launch button only
 * forwards the click to the listener given by setListener, which reads these fields. setListener
 * has to run before open, because the button is wired when the contents are built.
 */
package edu.columbia.cs.irt.sipcloud.gui;

import edu.columbia.cs.irt.sipcloud.Constants;
import edu.columbia.cs.irt.sipcloud.Constants.VmTypes;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class VmListDialog extends Dialog {
	protected Object result;
	protected Shell shell;
	protected Listener mouseListener;
		
	/**
	 * Indexed by VmTypes ordinal; a type with no check box below keeps its slot false.
	 */
	protected boolean[] selectedVm; // size is NUMOFSELECTION based on the number of vm types and user's selection
	private int NUMOFSELECTION;	

	/**
	 * Null until a region is chosen, so the Launch listener must allow for that.
	 */
	protected String comboSelection = null;
	
	
	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public VmListDialog(Shell parent, int style) {
		super(parent, style);
		setText("SWT Dialog");
		// Sizing the array by the enum keeps every ordinal a valid index.
		NUMOFSELECTION = VmTypes.values().length;
		selectedVm = new boolean[NUMOFSELECTION];

		// Starts every type unselected, matching the check boxes, which start unchecked.
		for(int i=0; i < NUMOFSELECTION; i++)
		{
			selectedVm[i] = false;
		}
	}
	public void setListener(Listener mouseListener) {

		this.mouseListener = mouseListener;
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// The contents are rebuilt on each open, but selectedVm is not reset. Reopening the same
		// dialog object therefore keeps earlier flags while the new boxes start unchecked.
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
		shell.setSize(230, 358);
		
		Label lblChooseRegion = new Label(shell, SWT.NONE);
		lblChooseRegion.setText("1. Choose region");
		lblChooseRegion.setBounds(10, 10, 204, 25);
		
		Combo combo = new Combo(shell, SWT.READ_ONLY);
		combo.setItems(new String[] {Constants.ec2UsEast, Constants.ec2UsWest});
		combo.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
			@Override
			public void widgetSelected(SelectionEvent e) {
				comboSelection = ((Combo)e.widget).getText();	
				System.out.println(comboSelection);
			}
		});
		combo.setBounds(31, 41, 158, 23);
		
		Label lblSelectVmsTo = new Label(shell, SWT.NONE);
		lblSelectVmsTo.setBounds(10, 87, 204, 25);
		lblSelectVmsTo.setText("2. Select VMs to launch");
		
		final Button btnLoadBalancer = new Button(shell, SWT.CHECK);
		btnLoadBalancer.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Stores the box's current state on each toggle, so unchecking clears the flag
				// again.
				selectedVm[VmTypes.LB.ordinal()] = btnLoadBalancer.getSelection();
			}
		});
		btnLoadBalancer.setBounds(50, 105, 120, 30);
		btnLoadBalancer.setText("Load Balancer");
		
		Button btnProxy = new Button(shell, SWT.CHECK);
		btnProxy.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectedVm[VmTypes.PROXY.ordinal()] = btnProxy.getSelection();
			}
		});
		btnProxy.setBounds(50, 141, 120, 30);
		btnProxy.setText("Proxy");
		
		Button btnCassandra = new Button(shell, SWT.CHECK);
		btnCassandra.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectedVm[VmTypes.DB.ordinal()] = btnCassandra.getSelection();
			}
		});
		btnCassandra.setBounds(50, 177, 120, 30);
		btnCassandra.setText("Database");
		
		Button btnMediaRelay = new Button(shell, SWT.CHECK);
		btnMediaRelay.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectedVm[VmTypes.RELAY.ordinal()] = btnMediaRelay.getSelection();
			}
		});
		btnMediaRelay.setBounds(50, 213,  120, 30);
		btnMediaRelay.setText("Media relay");
		
		Button btnConference = new Button(shell, SWT.CHECK);
		btnConference.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectedVm[VmTypes.CONFERENCE.ordinal()] = btnConference.getSelection();
			}
		});
		btnConference.setBounds(50, 249, 120, 30);
		btnConference.setText("Conference");
		
		Button btnLaunch = new Button(shell, SWT.NONE);
		// Only forwards the mouse-up; this dialog does not close itself when Launch is pressed.
		btnLaunch.addListener(SWT.MouseUp , mouseListener );
		btnLaunch.setBounds(10, 295, 75, 25);
		btnLaunch.setText("Launch");
		
		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				shell.close();
			}
		});
		btnCancel.setBounds(139, 295, 75, 25);
		btnCancel.setText("Cancel");
		

	}

}
