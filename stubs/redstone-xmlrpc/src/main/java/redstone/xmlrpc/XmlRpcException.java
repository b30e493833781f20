/*
 * Stand-in for redstone.xmlrpc.XmlRpcException (the redstone library is not served by any
 * registry): a call that failed in transport or in parsing the answer. Unchecked.
 */
package redstone.xmlrpc;

public class XmlRpcException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public XmlRpcException(String message, Throwable cause) {
		super(message, cause);
	}
}
