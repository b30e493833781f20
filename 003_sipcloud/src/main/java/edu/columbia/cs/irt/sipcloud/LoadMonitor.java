package edu.columbia.cs.irt.sipcloud;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import redstone.xmlrpc.XmlRpcException;
import redstone.xmlrpc.XmlRpcFault;
import redstone.xmlrpc.XmlRpcProxy;

/**
 * Polls "request_rate" over XML-RPC from every proxy and load balancer. The client set and
 * nser/nlb are fixed at construction.
 */
public class LoadMonitor extends Thread
{
	volatile boolean keepRunning = true;
	ArrayList<overload> serRpcClients = new ArrayList<overload>();
	ArrayList<overload> lbRpcClients = new ArrayList<overload>();
	int nser = 0;
	int nlb = 0;
	
	public LoadMonitor(ArrayList<VmElement> vmList)
	{
		for (VmElement e: vmList) {
			if (e.type.compareTo(Constants.TYPE_SER) == 0 ||
					e.type.compareTo(Constants.TYPE_LB) == 0) {
				URL url;
				try {
					// Proxies and load balancers are both polled on their public address at
					// SER_PORT.
					url = new URL("http://" + e.pubAddr + ":" + Constants.SER_PORT);
				} catch (MalformedURLException e1) {
					System.err.println(e1);
					continue;
				}
				// Calls on the returned object are sent as XML-RPC requests to url.
				overload handler = (overload) XmlRpcProxy.createProxy(url, new Class[] {overload.class}, false);
				if (e.type.compareTo(Constants.TYPE_SER) == 0) {
					serRpcClients.add(handler);
					nser++;
				} else {
					lbRpcClients.add(handler);
					nlb++;
				}
			}
		}
	}
	
	public void run()
	{
		/* To avoid frequent scaling due to fluctuation, we set up two counters for
		 * scale-up and scale-down; we only scale after the condition holds over
		 * several consecutive polls.
		 */
		// Each time when we find a scale-up or scale-down situation, we need to start
		// a new round of counting, i.e. empty the previous counting buffers.
		ScaleCommand cmd = null;
		// Each *Mem holds the counter as it stood after the previous poll; if a counter did not
		// advance during this poll, its streak is reset.
		int serUpCounterMem = 0, serUpCounter = 0;
		int serDnCounterMem = 0, serDnCounter = 0;
		int lbUpCounterMem = 0, lbUpCounter = 0;
		int lbDnCounterMem = 0, lbDnCounter = 0;
		while (keepRunning)
		{
			// SER load
			int totalSerLoad = 0;
			for (overload handler: serRpcClients) {
				try {
					// A failed poll adds nothing to the total, so an unreachable proxy lowers the
					// measured load.
					int load = handler.get("request_rate");
					totalSerLoad += load;
					System.out.print("proxy_load = " + load + "\t");
				} catch (XmlRpcFault e) {
					System.err.println(e);
				} catch (XmlRpcException e) {
					System.err.println(e);
				}
			}
			// Increase SER number
			if (nser < Constants.MAX_NUM_SER &&
					totalSerLoad > Constants.MAX_LOAD_SER * (Constants.SCALE_UP_THRESHOLD_SER + nser - 1.0)) {
				serUpCounterMem = serUpCounter;
				if (++serUpCounter >= 5) {
					// A later branch in the same poll replaces cmd; the last one is handed on below.
					cmd = new ScaleCommand(Constants.CMD_ADD_PROXY, nser+1);
					// empty buffer
					serUpCounterMem = 0;
					serUpCounter = 0;
				}
			}
			// Reduce SER number
			if (nser > 1 &&
					totalSerLoad < Constants.MAX_LOAD_SER * (Constants.SCALE_UP_THRESHOLD_SER + nser - 2.0)) {
				serDnCounterMem = serDnCounter;
				if (++serDnCounter >= 5) {
					cmd = new ScaleCommand(Constants.CMD_RMV_PROXY, nser-1);
					// empty buffer
					serDnCounterMem = 0;
					serDnCounter = 0;
				}
			}
			// Empty counter if relief from pressure before reaching threshold
			if (serUpCounter == serUpCounterMem) {
				serUpCounterMem = 0;
				serUpCounter = 0;
			} else {
				serUpCounterMem = serUpCounter;
			}
			if (serDnCounter == serDnCounterMem) {
				serDnCounterMem = 0;
				serDnCounter = 0;
			} else {
				serDnCounterMem = serDnCounter;
			}
			
			// LB load
			// Do the summation even if there is only one LB for easy programming
			int totalLbLoad = 0;
			for (overload handler: lbRpcClients) {
				try {
					totalLbLoad += handler.get("request_rate");
				} catch (XmlRpcFault e) {
					System.err.println(e);
				} catch (XmlRpcException e) {
					System.err.println(e);
				}
			}
			// Increase LB number
			if (nlb < Constants.MAX_NUM_LB &&
					totalLbLoad > Constants.MAX_LOAD_LB * nlb) {
				lbUpCounterMem = lbUpCounter;
				if (++lbUpCounter >= 3) {
					cmd = new ScaleCommand(Constants.CMD_ADD_LB, nlb+1);
					// empty buffer
					lbUpCounterMem = 0;
					lbUpCounter = 0;
				}
			}
			// Reduce LB number
			if (nlb > 1 &&
					totalLbLoad < Constants.MAX_LOAD_LB * (nlb-1)) {
				lbDnCounterMem = lbDnCounter;
				if (++lbDnCounter >= 3) {
					cmd = new ScaleCommand(Constants.CMD_RMV_LB, nlb-1);
					// empty buffer
					lbDnCounterMem = 0;
					lbDnCounter = 0;
				}
			}
			// Empty counter, same reason as SER
			if (lbUpCounter == lbUpCounterMem) {
				lbUpCounterMem = 0;
				lbUpCounter = 0;
			} else {
				lbUpCounterMem = lbUpCounter;
			}
			if (lbDnCounter == lbDnCounterMem) {
				lbDnCounterMem = 0;
				lbDnCounter = 0;
			} else {
				lbDnCounterMem = lbDnCounter;
			}
			
			// hand the poll's command to the manager, then count afresh
			if (cmd != null) {
				LoadScalingManager.putCommand(cmd);
				cmd = null;
			}
			
			// wait before the next poll
			try {
				// An interrupt is only logged and polling continues; the loop stops only when
				// keepRunning becomes false.
				Thread.sleep(Constants.POLL_INTERVAL);
			} catch (InterruptedException e) {
				System.err.println(e);
			}
		}
	}
	
	/**
	 * Remote stats interface; get returns the named statistic as an Integer.
	 */
	interface overload 
	{
		public Integer get(String stats_name) throws XmlRpcFault;
	}
}
