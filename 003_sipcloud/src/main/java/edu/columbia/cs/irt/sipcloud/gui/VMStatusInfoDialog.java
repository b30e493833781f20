/*
 * Shows live charts for one VM: network in, network out and CPU utilization, each fed from the
 * Datapoint lists that LoadScalingManager.getVMStatistic returns, plus the instance's IPs and
 * location looked up from LoadScalingManager.makeListOfInstances. The caller sets the instance
 * with setInstanceID and the position with setLocation before open, since createContents reads
 * both. createContents fetches the data, builds each TimeSeriesCollection with createDataset and
 * wraps it in a chart from createChart. While the dialog is open, the event loop refetches about
 * once a minute, and updateDataset swaps the series inside the same collections so the charts
 * redraw.
 */
package edu.columbia.cs.irt.sipcloud.gui;

import com.amazonaws.services.cloudwatch.model.Datapoint;

import edu.columbia.cs.irt.sipcloud.LoadScalingManager;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.time.Minute;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.xy.XYDataset;
import org.jfree.experimental.chart.swt.ChartComposite;
import org.jfree.ui.RectangleInsets;

public class VMStatusInfoDialog extends Dialog {

	private static final Object result = null;
	protected Shell shell;

    private int x;
    private int y;
    private String instanceID;
	/**
	 * Datapoints for network in, network out and CPU, in the order getVMStatistic takes them from
	 * the result list.
	 */
	private ArrayList<Datapoint> res1;
	private ArrayList<Datapoint> res2;
	private ArrayList<Datapoint> res3;

	public String instancePubIP;
	public String instancePrvIP;
	public String instanceType;
	public String instanceLoc;

	private JFreeChart chart1;
	private TimeSeriesCollection dataSet1;
	private JFreeChart chart2;
    private TimeSeriesCollection dataSet2;
	private JFreeChart chart3;
    private TimeSeriesCollection dataSet3;

    
	/**
	 * Builds a time-series chart with HH:mm time labels and sets the y-axis range by metric: CPU
	 * runs from 0 to 100 percent, and network charts run from 0 to the largest value in the
	 * dataset's first series. The dataset must be a TimeSeriesCollection holding at least one
	 * series, which createDataset always provides.
	 */
	private static JFreeChart createChart(String timeName, String yStr, XYDataset dataset) {
        JFreeChart chart = ChartFactory.createTimeSeriesChart
		(timeName, "Date", yStr, dataset, true, true, false);
        chart.setBackgroundPaint(Color.white);
        XYPlot plot = (XYPlot) chart.getPlot();
        plot.setBackgroundPaint(Color.lightGray);
        plot.setDomainGridlinePaint(Color.white);
        plot.setRangeGridlinePaint(Color.white);
        plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
        plot.setDomainCrosshairVisible(true);
        plot.setRangeCrosshairVisible(true);
        XYItemRenderer itemRenderer = plot.getRenderer();
        if (itemRenderer instanceof XYLineAndShapeRenderer) {
            XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) itemRenderer;
            renderer.setBaseShapesVisible(true);
            renderer.setBaseShapesFilled(true);
        }
        DateAxis axis = (DateAxis) plot.getDomainAxis();
        axis.setDateFormatOverride(new SimpleDateFormat("HH:mm"));
        
        // Any title other than CPU Utilization is treated as network data in KBytes.
        if(!timeName.equalsIgnoreCase("CPU Utilization")) { // if network data
        	ValueAxis yaxis = plot.getRangeAxis();
        	// This default range is kept only when every value is zero. For values 0, 12.5 and
        	// 300, the loop below finds a max of 300 and the axis becomes 0 to 300.
        	yaxis.setRange(new Range(0.0, 1024.0));
        	
        	TimeSeriesCollection timeDataset = (TimeSeriesCollection) dataset;
        	TimeSeries series = timeDataset.getSeries(0);
        	
        	@SuppressWarnings("unchecked")
			List<TimeSeriesDataItem> list = series.getItems();
        	double max = 0;
        	for(int i=0; i<list.size(); i++)
        	{
        		TimeSeriesDataItem item = list.get(i);
        		if(item.getValue().doubleValue() > max)
        			max = item.getValue().doubleValue();
        	}
        	// the axis rejects an empty range, so keep the default when all values are zero
        	if(max > 0)
        		yaxis.setRange(new Range(0.0, max));
        } else { // CPU ultilization        	
            ValueAxis yaxis = plot.getRangeAxis();
            yaxis.setRange(new Range(0.0, 100.0));
        }
        
        return chart;
    }
    
	// chart data set
	private static XYDataset createDataset(String timeName, ArrayList<Datapoint> res) {
        // Turns the datapoints into one series keyed by minute. CPU averages are used as they are.
        // Network averages under 2 become 0, and larger ones are divided by 1024, so 51200 becomes
        // 50. An empty list gives a single zero point at the current minute, so the chart always
        // has an item to show and scan.
        TimeSeries series = new TimeSeries(timeName);
        series.setDescription("Description");
        series.setDomainDescription("Domain Desc");
        series.setRangeDescription("RangeDesc");
		for(int i=0; i<res.size(); i++) {
			Datapoint datapoint = res.get(i);
            Minute minute =  new Minute(datapoint.getTimestamp());
            if(timeName.equalsIgnoreCase("CPU Utilization"))
            	series.add(minute, datapoint.getAverage() );
        	else {
        		if(datapoint.getAverage() < 2)
        			series.add(minute, 0);
        		else
        			series.add(minute, (datapoint.getAverage()/1024) ); // convert into KBytes 
        	}
		}
		if(res.size() ==0) {
			Minute minute =  new Minute();
			series.add(minute, 0 );
		} else {
			System.out.println("==> " + res);
		}
		
        TimeSeriesCollection dataset = new TimeSeriesCollection();
        dataset.addSeries(series);
        return dataset;
    }

	 /**
	  * Rebuilds a series the same way as createDataset and swaps it into the collection chosen by
	  * timeName, so the chart bound to that collection redraws in place. A name matching none of
	  * the three leaves every collection unchanged. The y-axis range set in createChart is not
	  * recomputed here.
	  */
	 private void updateDataset(String timeName, ArrayList<Datapoint> res) {
	        TimeSeries series = new TimeSeries(timeName);
	        series.setDescription("Description");
	        series.setDomainDescription("Domain Desc");
	        series.setRangeDescription("RangeDesc");
			for(int i=0; i<res.size(); i++) {
				Datapoint datapoint = res.get(i);
	            Minute minute =  new Minute(datapoint.getTimestamp());
	            if(timeName.equalsIgnoreCase("CPU Utilization"))
	            	series.add(minute, datapoint.getAverage() );
	        	else {
	        		if(datapoint.getAverage() < 2)
	        			series.add(minute, 0);
	        		else
	        			series.add(minute, (datapoint.getAverage()/1024) ); // convert into KBytes 
	        	}
			}
			if(res.size() ==0) {
				Minute minute =  new Minute();
				series.add(minute, 0 );
			} else {
				System.out.println("==> " + res);
			}
			if(timeName.equalsIgnoreCase("Network In")) {
				dataSet1.removeAllSeries();
				dataSet1.addSeries(series);
			} else if(timeName.equalsIgnoreCase("Network Out")) {
				dataSet2.removeAllSeries();
				dataSet2.addSeries(series);				
			} else if(timeName.equalsIgnoreCase("CPU Utilization")){
				dataSet3.removeAllSeries();
				dataSet3.addSeries(series);
			}			
		}

	 	public VMStatusInfoDialog(Shell parent, int style) {
		super(parent, style);
	}
	
	public void setListener(Listener mouseListener) {
	}
	
	/**
	 * Matches, ignoring case, the first space-separated field of each instance line, and takes the
	 * next four fields as type, public IP, private IP and location. With no match these fields
	 * stay null and the labels show "null". With several matches the last one wins, and a matching
	 * line with fewer than five fields throws ArrayIndexOutOfBoundsException.
	 */
	public void setInstanceID(String instanceID) {

		this.instanceID = instanceID;

		String[] vmLists = LoadScalingManager.makeListOfInstances();
		for(int i=0; i< vmLists.length; i++) {
			String[] vmInfo = vmLists[i].split(" ");
			if(vmInfo[0].equalsIgnoreCase(instanceID)) {
				instanceType = vmInfo[1];
				instancePubIP = vmInfo[2];
				instancePrvIP = vmInfo[3]; 
				instanceLoc = vmInfo[4];
				
			}
		}
	}
	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Start of the current refresh interval.
		Date date = new Date();
		// wakes the sleep below each second, so the minute's refresh comes without other events
		Runnable wake = new Runnable() {
			public void run() {
			}
		};
		
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.timerExec(1000, wake);
				display.sleep();
				Date newDate = new Date(); 
				// Refreshes at the first idle moment more than 60 seconds after the last refresh:
				// opened at 0 s, refreshed just after 60 s, then again after 120 s.
				if(newDate.getTime() - date.getTime() > 60000) {
					date = newDate;
					updateContents();
				}
			}
		}
		// A negative delay cancels the pending wake timer so it does not fire after the dialog is
		// gone.
		display.timerExec(-1, wake);
		return result; 
	}
	
	public void getVMStatistic() {
		// get Historical data
		ArrayList<List<Datapoint>> resultList = LoadScalingManager.getVMStatistic(instanceID);
				
		// The casts need the returned lists to be ArrayLists, otherwise they throw
		// ClassCastException. Index 0 is network in, 1 is network out and 2 is CPU, matching the
		// order updateContents uses.
		res1 = (ArrayList<Datapoint>) resultList.get(0);
		res2 = (ArrayList<Datapoint>) resultList.get(1);
		res3 = (ArrayList<Datapoint>) resultList.get(2);
	}
	
	private void updateContents()
	{
		// Runs on the UI thread inside the event loop, so the dialog does not respond to input
		// while the statistics are fetched.
		getVMStatistic();
		
		updateDataset("Network In", res1);
		updateDataset("Network Out", res2);
		updateDataset("CPU Utilization", res3);
	}
	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
        shell = new Shell(getParent(), getStyle());
        shell.setSize(620, 640);
        // x and y are zero unless setLocation ran before open.
        shell.setLocation(x, y);
        // get Historical data
        getVMStatistic();
        
        // Two equal columns put the four cells in a 2x2 grid: the two network charts on top, with
        // the CPU chart and the info panel below.
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        gridLayout.makeColumnsEqualWidth = true;
        shell.setLayout(gridLayout);

        // Every cell reuses this one GridData object, so all of them get the same 300x300 size
        // hint.
        GridData gridData = new GridData();
        gridData.widthHint = 300;
        gridData.heightHint = 300;
        
        dataSet1 = (TimeSeriesCollection) createDataset("Network In", res1);
        chart1 = createChart("Network In", "KBytes", dataSet1);
        chart1.setTitle("Network In"); 
        // chart 1 Window
        ChartComposite frame1 = new ChartComposite(shell, SWT.PUSH, chart1, true);
        frame1.setLayoutData(gridData); 
        frame1.setDisplayToolTips(true);
        frame1.setHorizontalAxisTrace(false);
        frame1.setVerticalAxisTrace(false);
 
        dataSet2 = (TimeSeriesCollection) createDataset("Network Out", res2);
       
        chart2 = createChart("Network Out", "KBytes", dataSet2);
        chart2.setTitle("Network Out"); 
        // chart 2 Window
        ChartComposite frame2 = new ChartComposite(shell, SWT.PUSH, chart2, true);
        frame2.setLayoutData(gridData);
        frame2.setDisplayToolTips(true);
        frame2.setHorizontalAxisTrace(false);
        frame2.setVerticalAxisTrace(false);
 
        dataSet3 = (TimeSeriesCollection) createDataset("CPU Utilization", res3);
        
        chart3 = createChart("CPU Utilization", "Percent", dataSet3);
        chart3.setTitle("CPU Utilization"); 
 
         // chart 3 Window
        ChartComposite frame3 = new ChartComposite(shell, SWT.PUSH, chart3, true);
        frame3.setLayoutData(gridData);
        frame3.setDisplayToolTips(true);
        frame3.setHorizontalAxisTrace(false);
        frame3.setVerticalAxisTrace(false);
        
        // display instance information below chart
        Composite composite = new Composite(shell, SWT.PUSH);
        // The composite has no layout, so its labels and button are placed by setBounds, and the
        // layout data set on them is not used.
        composite.setSize(300, 300);
        composite.setLayoutData(gridData);
        
        Label title = new Label(composite, SWT.NONE);
        title.setLayoutData(gridData);
        title.setBounds(50, 50, 250, 25);
        title.setText("Instance " + instanceID + " Statistics");
        
        Label title2 = new Label(composite, SWT.NONE);
        title2.setLayoutData(gridData);
        title2.setBounds(50, 75, 250, 25);
        title2.setText("Public IP " + instancePubIP);
        
        Label title3 = new Label(composite, SWT.NONE);
        title3.setLayoutData(gridData);
        title3.setBounds(50, 100, 250, 25);
        title3.setText("Private IP " + instancePrvIP);
        
        Label title5 = new Label(composite, SWT.NONE);
        title5.setLayoutData(gridData);
        title5.setBounds(50, 125, 250, 25);
        title5.setText("Instance Location");

        Label title4 = new Label(composite, SWT.NONE);
        title4.setLayoutData(gridData);
        title4.setBounds(50, 150, 250, 25);
        title4.setText("    " + instanceLoc);
                
        
 		// Closing disposes the shell, which ends the refresh loop in open.
 		Button btnCancel = new Button(composite, SWT.NONE);
 		btnCancel.addMouseListener(new MouseAdapter() {
 			@Override
 			public void mouseUp(MouseEvent e) {
 				shell.close();
 			}
 		});
 		btnCancel.setBounds(200, 250, 75, 25);
 		btnCancel.setText("Close");
 		
	}

	public void setLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
