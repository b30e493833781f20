package edu.columbia.cs.irt.sipcloud;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * SSH to one VM with the EC2 key file Constants.privKeyFile: connection test, SFTP upload and
 * remote commands. Host keys are not checked, since every VM is new.
 */
public class SshClient
{
	private static final int TIMEOUT = 15000;
	private String host;
	private String user = Constants.sshUser;

	public SshClient(String host)
	{
		this.host = host;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	private Session openSession() throws JSchException
	{
		JSch jsch = new JSch();
		jsch.addIdentity(Constants.privKeyFile);
		Session session = jsch.getSession(user, host, Constants.sshPort);
		session.setConfig("StrictHostKeyChecking", "no");
		session.connect(TIMEOUT);
		return session;
	}

	/**
	 * True when a session to the host opens with the key file.
	 */
	public boolean testConnection()
	{
		try {
			openSession().disconnect();
			return true;
		} catch (JSchException e) {
			System.err.println("SSH to " + user + "@" + host + " failed: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Copies a local file to the remote path over SFTP; false, with the reason printed, when
	 * anything fails.
	 */
	public boolean uploadFile(String localFileName, String remoteFileName)
	{
		Session session = null;
		try {
			if (localFileName == null || remoteFileName == null) {
				throw new IllegalArgumentException("no file to upload");
			}
			session = openSession();
			ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
			sftp.connect(TIMEOUT);
			sftp.put(localFileName, remoteFileName);
			sftp.disconnect();
			return true;
		} catch (Exception e) {
			System.err.println("Upload of " + localFileName + " to " + host + ":" + remoteFileName + " failed: " + e.getMessage());
			return false;
		} finally {
			if (session != null) {
				session.disconnect();
			}
		}
	}

	public void exec(String cmd)
	{
		exec(cmd, false);
	}

	/**
	 * Runs the command, printing its output, and returns when it ends. pty asks for a
	 * pseudo-terminal, which sudo and init scripts need.
	 */
	public void exec(String cmd, boolean pty)
	{
		Session session = null;
		try {
			session = openSession();
			ChannelExec channel = (ChannelExec) session.openChannel("exec");
			channel.setCommand(cmd);
			channel.setPty(pty);
			channel.setErrStream(System.err, true);
			BufferedReader out = new BufferedReader(new InputStreamReader(channel.getInputStream()));
			channel.connect(TIMEOUT);
			String line;
			while ((line = out.readLine()) != null) {
				System.out.println(line);
			}
			channel.disconnect();
		} catch (Exception e) {
			System.err.println("Remote command on " + host + " failed: " + e.getMessage());
		} finally {
			if (session != null) {
				session.disconnect();
			}
		}
	}
}
