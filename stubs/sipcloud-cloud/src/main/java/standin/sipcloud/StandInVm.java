/*
 * Stand-in for one VM of the SIP cloud (EC2 instances can't be had here), bound to its own
 * loopback address: an SSH server on the given port that takes public-key login for ec2-user and
 * root, keeps SFTP uploads under this VM's folder and records each command without running it
 * (exit status 0); a SIP counter on UDP 5062; and an XML-RPC server on TCP 5062 whose
 * get("request_rate") answers the SIP requests counted over the last second.
 */
package standin.sipcloud;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpFileSystemAccessor;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.sftp.server.SftpSubsystemProxy;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import com.sun.net.httpserver.HttpServer;

public class StandInVm {

	public static final int SIP_PORT = 5062;

	public final String address;
	public final Path folder;
	/**
	 * NetworkIn counts only SFTP uploads, command text, XML-RPC request bodies and UDP datagrams.
	 * NetworkOut counts only XML-RPC replies. Neither covers all traffic on the interface, as
	 * CloudWatch does.
	 */
	final Meter networkIn = new Meter();
	final Meter networkOut = new Meter();
	final Meter cpu = new Meter();
	private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
	private final Deque<Long> sipRequests = new ArrayDeque<Long>();
	private final SshServer ssh;
	private final DatagramSocket sip;
	private final HttpServer xmlRpc;

	StandInVm(String address, int sshPort, Path folder) throws IOException {
		this.address = address;
		this.folder = folder;
		Files.createDirectories(folder);

		ssh = SshServer.setUpDefaultServer();
		ssh.setHost(address);
		ssh.setPort(sshPort);
		ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Any key is accepted for these two users, whereas an EC2 instance admits only the key
		// pair it was launched with.
		ssh.setPublickeyAuthenticator((user, key, session) -> user.equals("ec2-user") || user.equals("root"));
		ssh.setCommandFactory((channel, command) -> new RecordedCommand(command));
		SftpSubsystemFactory sftp = new SftpSubsystemFactory();
		sftp.setFileSystemAccessor(new SftpFileSystemAccessor() {
			@Override
			public SeekableByteChannel openFile(SftpSubsystemProxy subsystem, FileHandle handle, Path file, String id,
					Set<? extends OpenOption> options, FileAttribute<?>... attrs) throws IOException {
				// the VM's directories are there before any upload
				Files.createDirectories(file.getParent());
				return SftpFileSystemAccessor.super.openFile(subsystem, handle, file, id, options, attrs);
			}
		});
		sftp.addSftpEventListener(new SftpEventListener() {
			@Override
			public void written(ServerSession session, String id, FileHandle handle, long offset, byte[] data,
					int dataOffset, int dataLen, Throwable thrown) {
				networkIn.add(dataLen);
			}
		});
		ssh.setSubsystemFactories(Collections.singletonList(sftp));
		ssh.setFileSystemFactory(new VirtualFileSystemFactory(folder));
		ssh.start();

		sip = new DatagramSocket(new InetSocketAddress(address, SIP_PORT));
		Thread counter = new Thread(this::countSip, "sip-" + address);
		counter.setDaemon(true);
		counter.start();

		XmlRpcStreamServer rpc = new XmlRpcStreamServer() { };
		rpc.setHandlerMapping(name -> {
			if (!name.equals("get")) {
				throw new XmlRpcNoSuchHandlerException("No such handler: " + name);
			}
			return request -> {
				if ("request_rate".equals(request.getParameter(0))) {
					return requestRate();
				}
				throw new XmlRpcException("Unknown statistic: " + request.getParameter(0));
			};
		});
		xmlRpc = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), SIP_PORT), 0);
		xmlRpc.createContext("/", exchange -> {
			try {
				rpc.execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection() {
					public InputStream newInputStream() {
						return new FilterInputStream(exchange.getRequestBody()) {
							public int read(byte[] b, int off, int len) throws IOException {
								int n = super.read(b, off, len);
								networkIn.add(Math.max(n, 0));
								return n;
							}
						};
					}

					public OutputStream newOutputStream() throws IOException {
						exchange.getResponseHeaders().set("Content-Type", "text/xml");
						exchange.sendResponseHeaders(200, 0);
						return new FilterOutputStream(exchange.getResponseBody()) {
							public void write(byte[] b, int off, int len) throws IOException {
								out.write(b, off, len);
								networkOut.add(len);
							}
						};
					}

					public void close() {
						exchange.close();
					}
				});
			} catch (XmlRpcException e) {
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
			}
		});
		xmlRpc.start();
	}

	private void countSip() {
		byte[] buffer = new byte[65536];
		while (!sip.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				sip.receive(packet);
			} catch (IOException e) {
				return;
			}
			networkIn.add(packet.getLength());
			String firstLine = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).split("\r?\n", 2)[0];
			if (firstLine.trim().endsWith("SIP/2.0")) {
				synchronized (sipRequests) {
					sipRequests.add(System.currentTimeMillis());
				}
			}
		}
	}

	/** SIP requests received over the last second. */
	public int requestRate() {
		long since = System.currentTimeMillis() - 1000;
		synchronized (sipRequests) {
			while (!sipRequests.isEmpty() && sipRequests.peek() < since) {
				sipRequests.poll();
			}
			return sipRequests.size();
		}
	}

	/** The commands run over SSH, in order. */
	public List<String> commands() {
		synchronized (commands) {
			return new ArrayList<String>(commands);
		}
	}

	/** The file uploaded to a remote path, in this VM's folder. */
	public Path file(String remotePath) {
		return folder.resolve(remotePath.replaceFirst("^/", ""));
	}

	void close() throws IOException {
		ssh.stop(true);
		sip.close();
		xmlRpc.stop(0);
	}

	private class RecordedCommand implements Command {
		private final String command;
		private ExitCallback exit;
		private OutputStream out;

		RecordedCommand(String command) {
			this.command = command;
		}

		public void start(ChannelSession channel, Environment env) throws IOException {
			commands.add(command);
			System.out.println("[stand-in VM " + address + "] $ " + command);
			networkIn.add(command.length());
			out.flush();
			exit.onExit(0);
		}

		public void destroy(ChannelSession channel) {
		}

		public void setExitCallback(ExitCallback callback) {
			exit = callback;
		}

		public void setInputStream(InputStream in) {
		}

		public void setOutputStream(OutputStream out) {
			this.out = out;
		}

		public void setErrorStream(OutputStream err) {
		}
	}
}
