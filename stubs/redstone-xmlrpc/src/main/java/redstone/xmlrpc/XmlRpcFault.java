/*
 * Stand-in for redstone.xmlrpc.XmlRpcFault (the redstone library is not served by any registry):
 * the fault a server answered, with its code.
 */
package redstone.xmlrpc;

public class XmlRpcFault extends Exception {

	private static final long serialVersionUID = 1L;

	public final int errorCode;

	public XmlRpcFault(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}
}
