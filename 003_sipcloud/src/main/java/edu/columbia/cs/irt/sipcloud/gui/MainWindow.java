/*
 * Builds the main Load Scaling Manager window, starts the thread that keeps the VM tabs current,
 * and runs the SWT event loop until the window closes. Four buttons along the bottom each open a
 * modal dialog and give it a listener; when the dialog's OK fires, the listener closes the dialog
 * and starts a UIWaitingThread with the chosen values and a job kind from Constants. Only open
 * starts the updater thread, so createContents alone gives a window whose tabs are never filled.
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

/**
 * Open main window.
 * 
 * @wbp.parser.entryPoint
 */
public class MainWindow
{

	/**
	 * Created in createContents; both the event loop below and the updater's dispose listener
	 * watch it.
	 */
	protected Shell shlLoadScalingManager;
	private LoadScalingManager lsm;
	private CanvasUpdater canvasUpdater;
	private Thread canvasUpdaterThread;
	private TabFolder tabFolder;

	/**
	 * Open the window.
	 */
	public void open()
	{
		Display display = Display.getDefault();
		createContents();
		shlLoadScalingManager.open();
		shlLoadScalingManager.layout();

		// Started only after createContents has built the updater; the thread stops by itself once
		// the shell is disposed.
		canvasUpdaterThread = new Thread(canvasUpdater);
		canvasUpdaterThread.start();

		// Standard SWT loop that dispatches pending events and sleeps when there are none; the
		// canvas redraws queued by the updater run here.
		while (!shlLoadScalingManager.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents()
	{
		shlLoadScalingManager = new Shell();
		shlLoadScalingManager.setSize(772, 660);
		shlLoadScalingManager.setText("Load Scaling Manager");
		// With no layout every child is placed by absolute setBounds; the 660-pixel height fits
		// the 576-pixel tab area, the separator at 582 and the buttons at 590.
		shlLoadScalingManager.setLayout(null);

		Label label_1 = new Label(shlLoadScalingManager, SWT.SEPARATOR | SWT.HORIZONTAL);
		label_1.setBounds(0, 582, 771, 2);

		Button btnLaunchVm = new Button(shlLoadScalingManager, SWT.NONE);
		btnLaunchVm.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseUp(MouseEvent e)
			{
				// The dialog's own event loop blocks this handler until it closes; the listener
				// runs when its OK button is released.
				final VmListDialog dialog = new VmListDialog(shlLoadScalingManager, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
				Listener listener = new Listener()
				{
					@Override
					public void handleEvent(Event event)
					{
						// The dialog is closed before the job thread starts; the job gets the
						// combo text and the selection flags read from the dialog.
						dialog.shell.close();
						UIWaitingThread thread = new UIWaitingThread("StartInstance");
						thread.setStringArgument(dialog.comboSelection);
						thread.setBooleanArrayArgument(dialog.selectedVm);
						thread.setJobKind(Constants.UIThreadJob_LB_StartInstance);
						thread.start();

					}
				};
				dialog.setListener(listener);
				dialog.open();
			}

		});
		btnLaunchVm.setBounds(10, 590, 140, 40);
		btnLaunchVm.setText("Launch VM");

		Button btnDeleteVm = new Button(shlLoadScalingManager, SWT.NONE);
		btnDeleteVm.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseUp(MouseEvent e)
			{
				// Same pattern as Launch VM, but only the combo text is passed to the job.
				final StopInstanceDialog dialog = new StopInstanceDialog(shlLoadScalingManager, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
				Listener listener = new Listener()
				{
					@Override
					public void handleEvent(Event event)
					{
						dialog.shell.close();
						UIWaitingThread thread = new UIWaitingThread("StopInstance");
						thread.setStringArgument(dialog.comboSelection);
						thread.setJobKind(Constants.UIThreadJob_LB_StopInstance);
						thread.start();
					}
				};
				dialog.setListener(listener);
				dialog.open();
			}

		});
		btnDeleteVm.setBounds(156, 590, 140, 40);
		btnDeleteVm.setText("Stop VM");

		Button btnStartCluster = new Button(shlLoadScalingManager, SWT.NONE);
		btnStartCluster.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseUp(MouseEvent e)
			{
				// Start Cluster and Stop Cluster share RegionChooserDialog and differ only in
				// thread name and job kind.
				final RegionChooserDialog dialog = new RegionChooserDialog(shlLoadScalingManager, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
				Listener listener = new Listener()
				{
					@Override
					public void handleEvent(Event event)
					{
						dialog.shell.close();
						UIWaitingThread thread = new UIWaitingThread("StartNewCluster");
						thread.setStringArgument(dialog.comboSelection);
						thread.setJobKind(Constants.UIThreadJob_LB_StartCluster);
						thread.start();

					}
				};
				dialog.setListener(listener);
				dialog.open();
			}

		});
		btnStartCluster.setBounds(300, 590, 140, 40);
		btnStartCluster.setText("Start Cluster");

		Button btnStopCluster = new Button(shlLoadScalingManager, SWT.NONE);
		btnStopCluster.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseUp(MouseEvent e)
			{
				final RegionChooserDialog dialog = new RegionChooserDialog(shlLoadScalingManager, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
				Listener listener = new Listener()
				{
					@Override
					public void handleEvent(Event event)
					{
						dialog.shell.close();
						UIWaitingThread thread = new UIWaitingThread("StopCluster");
						thread.setStringArgument(dialog.comboSelection);
						thread.setJobKind(Constants.UIThreadJob_LB_StopCluster);
						thread.start();
					}
				};
				dialog.setListener(listener);
				dialog.open();
			}

		});
		btnStopCluster.setBounds(446, 590, 140, 40);
		btnStopCluster.setText("Stop Cluster");

		// Must exist before CanvasUpdater is built, since the updater is given it to build its
		// region tabs.
		tabFolder = new TabFolder(shlLoadScalingManager, SWT.NONE);
		tabFolder.setBounds(0, 0, 771, 576);

		canvasUpdater = new CanvasUpdater(shlLoadScalingManager, tabFolder);

	}

	public LoadScalingManager getLsm()
	{
		return lsm;
	}

	public void setLsm(LoadScalingManager lsm)
	{
		this.lsm = lsm;
	}

}
