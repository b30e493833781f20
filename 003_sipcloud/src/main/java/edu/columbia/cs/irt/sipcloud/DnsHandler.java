package edu.columbia.cs.irt.sipcloud;

/**
 * Keeps load balancer DNS records in MySQL. The constructor connects immediately, so each instance
 * opens its own connection.
 */
public class DnsHandler 
{	
	MysqlConnector connector = null;
	
	public DnsHandler() 
	{
		connector = new MysqlConnector();
		connector.connect();
	}
	
	/**
	 * Add new load balancer record to mysql database
	 * @param lbName
	 * @param lbAddr
	 * @param lbPort
	 * @return
	 */
	public boolean addLb(String lbName, String lbAddr, String lbPort)
	{
		return connector.insertLBrecord(lbName, lbAddr, lbPort);
	}
	
	/**
	 * Remove a load balancer record
	 * @param lbName
	 * @return
	 */
	public boolean removeLb(String lbName)
	{
		return connector.deleteLBrecord(lbName);
	}
	
	/**
	 * Closes the current connection first and then returns whatever the new connect attempt
	 * reports.
	 */
	public boolean reconnect()
	{
		connector.close();
		return connector.connect();
	}
	
	public String hyphenateAddress(String address)
	{
		// The dot is escaped because replaceAll takes a regex; "a.b.c.d" becomes "a-b-c-d".
		return address.replaceAll("\\.", "-");
	}
	
	public String nameOfLB(String address)
	{
		// Produces "<hyphenated address>.<sipDomain>", a single DNS label per address.
		return hyphenateAddress(address) + "." + Constants.sipDomain;
	}
}
