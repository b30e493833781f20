/*
 * Runs one LoadScalingManager operation on its own thread instead of the UI thread. The caller
 * sets the job kind and its arguments through the setters, then starts the thread. run picks the
 * operation by comparing jobKind with the Constants job codes.
 */
package edu.columbia.cs.irt.sipcloud.gui;

import edu.columbia.cs.irt.sipcloud.Constants;
import edu.columbia.cs.irt.sipcloud.LoadScalingManager;

public class UIWaitingThread extends Thread {

	private int jobKind;
	private String stringArgument; 
	private boolean[] boolArrayArgument;
	public UIWaitingThread(String name) {
		super(name);
	}

	public void setStringArgument(String arg)
	{
		stringArgument = arg;
	}
	
	public String getStringArgument()
	{
		return stringArgument;
	}

	public void setBooleanArrayArgument(boolean[] arg)
	{
		boolArrayArgument = arg;
	}
	
	public boolean[] getBooleanArrayArgument()
	{
		return boolArrayArgument;
	}
	
	public void setJobKind(int jobKind)
	{
			this.jobKind = jobKind;
	}

	public int getJobKind()
	{
		return this.jobKind;

	}
	
	@Override
	public void run() {
		// A jobKind that matches none of the codes makes run end without doing anything. The
		// setters must be called before start so that the thread sees the values.
		if(jobKind == Constants.UIThreadJob_LB_StartCluster)
		{
			LoadScalingManager.startNewCluster(stringArgument);
		}
		else if(jobKind == Constants.UIThreadJob_LB_StopCluster)
		{
			LoadScalingManager.stopCluster(stringArgument);
		}
		else if(jobKind == Constants.UIThreadJob_LB_StartInstance)
		{
			LoadScalingManager.addNewVms(stringArgument, boolArrayArgument);
		}
		else if(jobKind == Constants.UIThreadJob_LB_StopInstance)
		{
			// the Stop VM dialog hands on a whole instance line, whose first field is the ID
			LoadScalingManager.stopInstance(stringArgument);
		}
		else if(jobKind == Constants.UIThreadJob_LB_ReConfigInstance)
		{
			LoadScalingManager.reconfigInstanceUsingID(stringArgument);
		}
	}

}
