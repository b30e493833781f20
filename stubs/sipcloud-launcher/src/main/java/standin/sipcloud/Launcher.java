/*
 * Starts the stand-in cloud (stand-in for EC2, CloudWatch and the VMs), points the Load Scaling
 * Manager's settings at it and at the local MariaDB, and runs the program's own Main. Run from
 * 003_sipcloud/, with key/heartshapedkey.pem in place (stubs/start-sipcloud.sh does both).
 */
package standin.sipcloud;

import java.nio.file.Paths;

import edu.columbia.cs.irt.sipcloud.Constants;
import edu.columbia.cs.irt.sipcloud.Main;

public class Launcher {

	public static void main(String[] args) throws Exception {
		StandInCloud cloud = new StandInCloud(2222, Paths.get("target/standin-vms"));
		cloud.start(0);
		Constants.ec2UsEast = cloud.endpoint(StandInCloud.EAST);
		Constants.ec2UsWest = cloud.endpoint(StandInCloud.WEST);
		Constants.cloudWatchEndpoint = cloud.cloudWatchEndpoint();
		Constants.sshPort = 2222;
		Constants.dbUrl = "jdbc:mariadb://127.0.0.1:3306/sipcloud";
		Main.main(args);
		cloud.stop();
		System.exit(0);
	}
}
