/*
 * Polls the VM list from LoadScalingManager once a second on its own thread and redraws VM icons
 * on per-region tabs whenever the list changes. Each list entry is a space-separated string whose
 * second field picks the icon and column, whose fifth field picks the tab and whose sixth field
 * marks a seed. The polling thread decides whether to redraw, then hands all widget work to the
 * SWT UI thread through asyncExec: first disposal of the old labels, then one runnable that builds
 * the new ones. The loop ends once the shell passed to the constructor is disposed.
 */
package edu.columbia.cs.irt.sipcloud.gui;

import edu.columbia.cs.irt.sipcloud.Constants;
import edu.columbia.cs.irt.sipcloud.LoadScalingManager;

import java.util.ArrayList;
import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

/**
 * 
 * This class instance periodically asks LoadScalingManager about list of VMs.
 * Then, it updates Canvases' contents with new list of VMs.
 * 
 */
class CanvasUpdater implements Runnable
{
	private Shell shell;
	/**
	 * Set once a non-empty list has been drawn and cleared again when the list turns empty, so a
	 * run of empty lists before anything was shown causes no redraw.
	 */
	private boolean isFirstRun;
	/**
	 * Volatile because the dispose listener writes it on the UI thread while the polling loop
	 * reads it.
	 */
	private volatile boolean isDisposed;
	/**
	 * Icons keyed by the VM type field, plus "Seed" for seed databases; the keys must match the
	 * type strings in the list.
	 */
	private Hashtable<String, Image> vmImages;
	/**
	 * Last list drawn, compared with each new poll to decide whether to redraw; the UI-thread
	 * drawing runnable also reads it.
	 */
	private String[] vmListStrings;

	/**
	 * Icon and caption labels of the current drawing, filled on the UI thread and disposed at the
	 * next redraw.
	 */
	private ArrayList<Label> vmLabelLists;
	private ArrayList<Label> vmLabelInfoLists;
	private FontData[] fD;

	/**
	 * One tab per region, east then west; when no tab name matches an entry, the drawing code ends
	 * its search on the last tab and uses that one.
	 */
	private ArrayList<TabbarDataCenter> tabbarGroup;

	private MenuController menuController;

	public CanvasUpdater(Shell shell, TabFolder tabFolder)
	{
		this.shell = shell;
		isDisposed = false;
		// closing the main window ends the polling thread
		shell.addDisposeListener(new DisposeListener()
		{
			@Override
			public void widgetDisposed(DisposeEvent e)
			{
				isDisposed = true;
			}
		});

		tabbarGroup = new ArrayList<TabbarDataCenter>();
		TabbarDataCenter tmpTabbarDataCenter = new TabbarDataCenter(tabFolder, Constants.ec2UsEast);
		tabbarGroup.add(tmpTabbarDataCenter);
		tmpTabbarDataCenter = new TabbarDataCenter(tabFolder, Constants.ec2UsWest);
		tabbarGroup.add(tmpTabbarDataCenter);

		vmLabelLists = new ArrayList<Label>();
		vmLabelInfoLists = new ArrayList<Label>();

		// Images are created on the shell's display and kept for the lifetime of this object.
		Image vmProxy = new Image(shell.getDisplay(), "res/ser.png");
		Image vmLb = new Image(shell.getDisplay(), "res/lb.png");
		Image vmDb = new Image(shell.getDisplay(), "res/cassandra.png");
		Image vmRelay = new Image(shell.getDisplay(), "res/relay.png");
		Image vmConf = new Image(shell.getDisplay(), "res/conf.png");
		Image vmDbSeed = new Image(shell.getDisplay(), "res/cassandra_seed.png");
		Image vmNA = new Image(shell.getDisplay(), "res/type_na.png");

		vmImages = new Hashtable<String, Image>();
		vmImages.put("ser", vmProxy);
		vmImages.put("lb", vmLb);
		vmImages.put("cassandra", vmDb);
		vmImages.put("relay", vmRelay);
		vmImages.put("conf", vmConf);
		vmImages.put("Seed", vmDbSeed);
		vmImages.put("unknown", vmNA);

		menuController = new MenuController();
		isFirstRun = false;
	}

	@Override
	public void run()
	{
		while (!isDisposed)
		{
			try
			{
				// Polls once a second; an interrupt is only printed and the loop goes on.
				Thread.sleep(1000);
			}
			catch (InterruptedException e1)
			{
				e1.printStackTrace();
			}

			String[] vmListStringsTemp = LoadScalingManager.makeListOfInstances();
			
			// A null result means no list this round, and the previous drawing stays.
			if(vmListStringsTemp == null)
				continue;
			
			// skip redrawing when the list is unchanged
			if (vmListStrings != null && vmListStrings.length == vmListStringsTemp.length)
			{
				// Compares entry by entry and prints every differing pair, not just the first; a
				// list of another length always redraws.
				boolean isAllSame = true;
				for (int i = 0; i < vmListStringsTemp.length; i++)
				{
					if (!vmListStrings[i].equals(vmListStringsTemp[i]))
					{
						System.out.println("[" + vmListStrings[i] + "] vs [" + vmListStringsTemp[i] + "]");
						isAllSame = false;
					}
				}

				if (isAllSame)
					continue;
			}

			// Stored before the empty check, so a repeated empty list is then caught by the
			// comparison above.
			vmListStrings = vmListStringsTemp;

			// Example: the first polls return empty lists and are skipped; a list of three VMs
			// sets the flag; when the list later turns empty, the flag is set here and cleared
			// below, and the old icons are removed once.
			if (vmListStrings.length == 0 && isFirstRun == false)
				continue;
			else
				isFirstRun = true;


			if (vmListStrings.length == 0 && isFirstRun)
			{
				isFirstRun = false;
			}

			for (int i = 0; i < vmListStrings.length; i++)
			{
				System.out.println("[" + i + "]" + vmListStrings[i]);
			}

			// Each old label is disposed through asyncExec because widgets may only be touched on
			// the UI thread; these runnables are queued ahead of the drawing runnable, so the old
			// icons go before the new ones appear.
			for (final Label label : vmLabelLists)
			{
				Display display = Display.getDefault();
				display.asyncExec(new Runnable()
				{
					@Override
					public void run()
					{
						label.dispose();
					}
				});
			}

			for (final Label label : vmLabelInfoLists)
			{
				Display display = Display.getDefault();
				display.asyncExec(new Runnable()
				{
					@Override
					public void run()
					{
						label.dispose();
					}
				});
			}

			// The disposal runnables already hold their labels, so the lists can be emptied now
			// for the labels the drawing step adds.
			vmLabelLists.clear();
			vmLabelInfoLists.clear();

			shell.getDisplay().asyncExec(new Runnable()
			{
				@Override
				public void run()
				{
					// Per-type counts of icons already placed, index 1 for a region containing
					// "east" and 0 otherwise, so each tab stacks its own columns.
					int[] lb_n = new int[2];
					int[] proxy_n = new int[2];
					int[] db_n = new int[2];
					int[] media_n = new int[2];
					int[] conf_n = new int[2];
					int[] temp_n = new int[2];
					int x = 0;
					int y = 0;
					// Each icon slot is 95 pixels tall; the icon sits 9 pixels below the slot top
					// and its caption 26 pixels above the slot bottom.
					int icon_height = 95;
					int pix_bt_ic_lb = 9;
					String infoString = null;
					for (int i = 0; i < vmListStrings.length; i++)
					{
						Label label = null;
						Label infoLabel = null;
						// Fields: 0 instance ID, 1 type, 2 and 3 the two addresses shown as IP and
						// Prv, 4 region name, 5 seed flag.
						String[] vmInfo = vmListStrings[i].split(" ");
						TabbarDataCenter tDC = null;
						int isEast = 0;
						for (int j = 0; j < tabbarGroup.size(); j++)
						{
							tDC = tabbarGroup.get(j);
							if (vmInfo[4].equalsIgnoreCase(tDC.getTabName()))
							{
								break;
							}
						}

						y = 25;

						System.out.println(vmInfo[0] + "::" + vmInfo[1]);
						if (vmInfo[4].contains("east"))
							isEast = 1;
						else
							isEast = 0;

						// Example: the third load balancer in the east finds lb_n[1] equal to 2,
						// so y is 25 + 95 * 2 = 215; its icon goes at (50, 224) and its caption at
						// (50, 284).
						if (vmInfo[1].equals("lb"))
						{
							x = 50;
							y = y + icon_height * lb_n[isEast];
							lb_n[isEast]++;
							infoString = "Load Balancer\nIP:" + vmInfo[2] + "\nPrv:" + vmInfo[3];
						} else if (vmInfo[1].equals("ser"))
						{
							x = 200;
							y = y + icon_height * proxy_n[isEast];
							proxy_n[isEast]++;
							infoString = "Proxy\nIP:" + vmInfo[2] + "\nPrv:" + vmInfo[3];
						} else if (vmInfo[1].equals("cassandra"))
						{
							x = 350;
							y = y + icon_height * db_n[isEast];
							db_n[isEast]++;
							infoString = "Database\nIP:" + vmInfo[2] + "\nPrv:" + vmInfo[3];
						} else if (vmInfo[1].equals("relay"))
						{
							x = 50;
							y = y + icon_height * media_n[isEast];
							media_n[isEast]++;
							infoString = "Media Relay\nIP:" + vmInfo[2] + "\nPrv:" + vmInfo[3];
						} else if (vmInfo[1].equals("conf"))
						{
							x = 200;
							y = y + icon_height * conf_n[isEast];
							conf_n[isEast]++;
							infoString = "Conference\nIP:" + vmInfo[2] + "\nPrv:" + vmInfo[3];
						} else if (vmInfo[1].equals("unknown"))
						{
							x = 50;
							y = y + icon_height * temp_n[isEast];
							temp_n[isEast]++;
							infoString = "Initilizing VM";
						}
						// Load balancers, proxies and databases share the tab's first canvas,
						// relays and conference servers the second, and VMs still initializing the
						// third.
						if (vmInfo[1].equals("lb") || vmInfo[1].equals("ser") || vmInfo[1].equals("cassandra"))
						{
							label = new Label(tDC.canvas_1, 5);
							infoLabel = new Label(tDC.canvas_1, SWT.LEFT);
						} else if (vmInfo[1].equals("relay") || vmInfo[1].equals("conf"))
						{
							label = new Label(tDC.canvas_2, 5);
							infoLabel = new Label(tDC.canvas_2, SWT.LEFT);
						} else if (vmInfo[1].equals("unknown"))
						{
							label = new Label(tDC.canvas_3, 5);
							infoLabel = new Label(tDC.canvas_3, SWT.LEFT);
						}

						// A true seed flag shows the seed icon whatever the type is.
						if (vmInfo[5].equalsIgnoreCase("true"))
						{
							label.setImage(vmImages.get("Seed"));
						} else
							label.setImage(vmImages.get(vmInfo[1]));

						label.pack();
						label.setLocation(x, y + pix_bt_ic_lb);

						// The popup menu items carry the instance ID from field 0.
						menuController.makePopUpForVMIcon(label, infoString, vmInfo);

						// Each caption gets a new 10-point copy of its label's font.
						fD = infoLabel.getFont().getFontData();
						fD[0].setHeight(10);
						infoLabel.setFont(new Font(infoLabel.getDisplay(), fD[0]));
						infoLabel.setText(infoString);
						infoLabel.pack();
						infoLabel.setLocation(x, y + icon_height - 26);

						// Kept so the next redraw can dispose them.
						vmLabelLists.add(label);
						vmLabelInfoLists.add(infoLabel);
					}

				}
			});
		}
	}
}
