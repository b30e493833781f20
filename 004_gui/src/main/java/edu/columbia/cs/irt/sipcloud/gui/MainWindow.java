/*
 * Builds and runs the main window of the load scaling manager: a tab folder fills the top area and
 * four buttons sit along the bottom, each opening a modal dialog. When a dialog's OK fires, the
 * handler closes that dialog and starts a UIWaitingThread carrying the dialog's selection and a
 * job kind from Constants. open() must build the contents first, because the CanvasUpdater it
 * starts is created there with the shell and tab folder; it then runs the SWT event loop until the
 * shell is disposed.
 */
package edu.columbia.cs.irt.sipcloud.gui;

import edu.columbia.cs.irt.sipcloud.Constants;
import edu.columbia.cs.irt.sipcloud.LoadScalingManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

public class MainWindow {

	protected Shell shlLoadScalingManager;

	/**
	 * Held only for getLsm and setLsm; nothing else in this class reads it.
	 */
	private LoadScalingManager lsm;

	private CanvasUpdater canvasUpdater;

	/**
	 * Started once in open(); nothing in this class joins or stops it.
	 */
	private Thread canvasUpdaterThread;

	private TabFolder tabFolder;

	/**
	 * Open the window.
	 */
	public void open() {
		Display display = Display.getDefault();
		createContents();

		shlLoadScalingManager.open();
		shlLoadScalingManager.layout();

		// the canvas updater runs on its own thread
		canvasUpdaterThread = new Thread(canvasUpdater);
		canvasUpdaterThread.start();

		// Blocks the caller until the shell is disposed, for example when the window is closed;
		// sleep() waits for the next event instead of spinning.
		while (!shlLoadScalingManager.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		shlLoadScalingManager = new Shell();
		shlLoadScalingManager.setSize(772, 660);
		shlLoadScalingManager.setText("Load Scaling Manager");
		// With no layout, each widget keeps the absolute bounds set below: the tab folder spans y
		// 0 to 576, the separator sits at 582, and the 40-high buttons start at 590, inside the
		// 660-high shell.
		shlLoadScalingManager.setLayout(null);

		Label label_1 = new Label(shlLoadScalingManager, SWT.SEPARATOR
				| SWT.HORIZONTAL);
		label_1.setBounds(0, 582, 771, 2);

		Button btnLaunchVm = new Button(shlLoadScalingManager, SWT.NONE);
		btnLaunchVm.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				final VmListDialog dialog = new VmListDialog(
						shlLoadScalingManager, SWT.DIALOG_TRIM
								| SWT.APPLICATION_MODAL);
				// The listener must be handed over before open(), because the dialog attaches it
				// to its OK button while building its contents inside open().
				Listener listener = new Listener() {
					@Override
					public void handleEvent(Event event) {
						// Closing disposes the dialog shell, which ends the dialog's own event
						// loop, while comboSelection and selectedVm remain readable as plain
						// fields.
						dialog.shell.close();
						UIWaitingThread t = new UIWaitingThread("StartInstance");
						t.setStringArgument(dialog.comboSelection);
						t.setBooleanArrayArgument(dialog.selectedVm);
						t.setJobKind(Constants.UIThreadJob_LB_StartInstance);
						t.start();
					}
				};
				dialog.setListener(listener);
				dialog.open();
			}
		});
		btnLaunchVm.setBounds(10, 590, 140, 40);
		btnLaunchVm.setText("Launch VM");

		Button btnDeleteVm = new Button(shlLoadScalingManager, SWT.NONE);
		btnDeleteVm.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				final StopInstanceDialog dialog = new StopInstanceDialog(
						shlLoadScalingManager, SWT.DIALOG_TRIM
								| SWT.APPLICATION_MODAL);
				Listener listener = new Listener() {
					@Override
					public void handleEvent(Event event) {
						dialog.shell.close();
						UIWaitingThread t = new UIWaitingThread("StopInstance");
						t.setStringArgument(dialog.comboSelection);
						t.setJobKind(Constants.UIThreadJob_LB_StopInstance);
						t.start();
					}
				};
				dialog.setListener(listener);
				dialog.open();
			}
		});
		btnDeleteVm.setBounds(156, 590, 140, 40);
		btnDeleteVm.setText("Stop VM");

		Button btnStartCluster = new Button(shlLoadScalingManager, SWT.NONE);
		btnStartCluster.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				final RegionChooserDialog dialog = new RegionChooserDialog(
						shlLoadScalingManager, SWT.DIALOG_TRIM
								| SWT.APPLICATION_MODAL);
				Listener listener = new Listener() {
					@Override
					public void handleEvent(Event event) {
						dialog.shell.close();
						UIWaitingThread t = new UIWaitingThread(
								"StartNewCluster");
						t.setStringArgument(dialog.comboSelection);
						t.setJobKind(Constants.UIThreadJob_LB_StartCluster);
						t.start();
					}
				};
				dialog.setListener(listener);
				dialog.open();
			}
		});
		btnStartCluster.setBounds(300, 590, 140, 40);
		btnStartCluster.setText("Start Cluster");

		Button btnStopCluster = new Button(shlLoadScalingManager, SWT.NONE);
		btnStopCluster.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {

				// Reuses the same region dialog as Start Cluster; only the thread name and the job
				// kind differ.
				final RegionChooserDialog dialog = new RegionChooserDialog(
						shlLoadScalingManager, SWT.DIALOG_TRIM
								| SWT.APPLICATION_MODAL);
				Listener listener = new Listener() {
					@Override
					public void handleEvent(Event event) {
						dialog.shell.close();
						UIWaitingThread t = new UIWaitingThread("StopCluster");
						t.setStringArgument(dialog.comboSelection);
						t.setJobKind(Constants.UIThreadJob_LB_StopCluster);
						t.start();
					}
				};
				dialog.setListener(listener);
				dialog.open();
			}
		});
		btnStopCluster.setBounds(446, 590, 140, 40);
		btnStopCluster.setText("Stop Cluster");

		tabFolder = new TabFolder(shlLoadScalingManager, SWT.NONE);
		tabFolder.setBounds(0, 0, 771, 576);
		// Created last, once the tab folder exists, because it receives the folder; open() starts
		// its thread only after this method returns.
		canvasUpdater = new CanvasUpdater(shlLoadScalingManager, tabFolder);
	}

	public LoadScalingManager getLsm() {
		return lsm;
	}

	public void setLsm(LoadScalingManager lsm) {
		this.lsm = lsm;
	}

}
