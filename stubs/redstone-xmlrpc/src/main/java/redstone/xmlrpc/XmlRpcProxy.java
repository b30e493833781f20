/*
 * Stand-in for redstone.xmlrpc.XmlRpcProxy (the redstone library is not served by any registry):
 * a dynamic proxy that sends each call of the given interfaces as an XML-RPC methodCall named after
 * the Java method, with its arguments, to one URL, and returns the result. The protocol is Apache
 * XML-RPC's.
 */
package redstone.xmlrpc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class XmlRpcProxy implements InvocationHandler {

	private final XmlRpcClient client = new XmlRpcClient();

	private XmlRpcProxy(URL url, boolean streamMessages) {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(url);
		config.setContentLengthOptional(streamMessages);
		client.setConfig(config);
	}

	public static Object createProxy(URL url, Class<?>[] interfaces, boolean streamMessages) {
		return Proxy.newProxyInstance(interfaces[0].getClassLoader(), interfaces, new XmlRpcProxy(url, streamMessages));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			return method.invoke(this, args);
		}
		try {
			return client.execute(method.getName(), args == null ? new Object[0] : args);
		} catch (XmlRpcException e) {
			// a fault the server sent is a plain XmlRpcException; transport and parse failures
			// are subclasses
			if (e.getClass() == XmlRpcException.class) {
				throw new XmlRpcFault(e.code, e.getMessage());
			}
			throw new redstone.xmlrpc.XmlRpcException(e.getMessage(), e);
		}
	}
}
