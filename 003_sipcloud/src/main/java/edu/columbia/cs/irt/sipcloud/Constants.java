package edu.columbia.cs.irt.sipcloud;

import com.amazonaws.services.ec2.model.InstanceType;

/**
 * Shared static settings. Fields that are not final can be reassigned at runtime by any class.
 */
public class Constants 
{
	// AWS Account specific information
	public static String keyname = "heartshapedkey";
	public static String securityGroup = "sipcloud";
	public static String sshUser = "ec2-user";
	public static String sipDomain = "calls.cloudphone.example";
	
	// Customized AMI, the instance type and key file are needed to modify if different from previous
	public static String imageId = "ami-da64b8b3";
	public static InstanceType instanceType = InstanceType.T1Micro;
	
	// URL of AWS EC2 service
	public static String ec2UsEast = "ec2.us-east-1.amazonaws.com";
	public static String ec2UsWest = "ec2.us-west-2.amazonaws.com";
	// URL of AWS CloudWatch service
	public static String cloudWatchEndpoint = "monitoring.us-east-1.amazonaws.com";
	
	// Asterisk conference server properties: the key files are needed to modify as well if different from previous
	public static String confImageId = "ami-0bfa1d62";
	public static InstanceType confInstanceType = InstanceType.M1Small;
	public static String confSshUser = "root";
	
	// US-west AMI
	public static String imageId_uswest2 = "ami-943bb6a4";
	public static String confImageId_uswest2 = "ami-a0199490";
	
	// Parameters for load detector
	public static final double MAX_LOAD_SER = 200.0;
	public static final double MAX_LOAD_LB = 5000.0;
	/**
	 * Scale-up needs total SER load above MAX_LOAD_SER * (0.85 + n - 1); with n = 2 that is 200 *
	 * 1.85 = 370.
	 */
	public static final double SCALE_UP_THRESHOLD_SER = 0.85;  // threshold for increment SER number
	public static final double SCALE_DOWN_THRESHOLD_SER = 0.50;  // threshold for decrement SER number
	/**
	 * Upper bounds on instance counts; LoadMonitor emits no scale-up command at or above them.
	 */
	public static final int MAX_NUM_SER = 4; // max number of active proxies
	public static final int MAX_NUM_LB = 1; // max number of load balancers
	
	// Parameters for UI interface
	public static final String TYPE_CONF = "conf";
	public static final String TYPE_CASS = "cassandra";
	public static final String TYPE_SER = "ser";
	public static final String TYPE_LB = "lb";
	public static final String TYPE_RELAY = "relay";
	public static final String TYPE_NA = "unknown";
	public static final String TAG_TYPE = "Type";
	public static final String TAG_SEED = "Seed";
	public static final String CMD_ADD_PROXY = "Add Proxy";
	public static final String CMD_RMV_PROXY = "Remove Proxy";
	public static final String CMD_ADD_LB = "Add Load Balancer";
	public static final String CMD_RMV_LB = "Remove Load Balancer";
	/**
	 * Milliseconds between load polls, used directly with Thread.sleep.
	 */
	public static final long POLL_INTERVAL = 3000;
	public static long vmBootTime = 10000L; // instance set-up time
	
	// Building fields for different roles
	public static final String SER_PORT = "5062";
	public static final String relayPort = "20679";
	public static final String conferencePort = "5060";
	public static final String cassPort = "9160";
	
	// Local file paths
	public static String privKeyFile = "key/heartshapedkey.pem";
	public static int sshPort = 22;
	
	// MySQL database holding the load balancers' DNS records
	public static String dbUrl = "jdbc:mariadb://localhost:3306/sipcloud";
	public static String dbUser = "sipcloud";
	public static String dbPassword = "sipcloud";
	public static String logFileName = "java-%u.log";
	public static String localConfDir = "conf/";
	public static String serConfigFileName = "ser.cfg";
	public static String lbConfigFileName = "ser-lb.cfg";
	public static String cassConfigFileName = "cassandra.yaml";
	public static String cass108ConfigFileName = "cassandra108.yaml";
	public static String dispatchListFileName = "dispatcher.list";
	public static String astSipConfigFileName = "asterisk_sip.conf";
	public static String astRemoteSipConfigFileName = "sip.conf";
	/**
	 * Appended to a config file name to locate its template under localConfDir.
	 */
	public static String templateExtension = ".temp";
	public static String astScriptFileName = "astConfig.sh";
	
	// Remote file paths
	public static String remoteSerConfigDirPath = "/home/ec2-user/sip-router/";
	public static String remoteLbConfigDirPath = "/home/ec2-user/sip-router/";
	public static String remoteCassConfigDirPath = "/home/ec2-user/apache-cassandra-1.0.8/conf/";
	public static String remoteAstConfigDirPath = "/etc/asterisk/";
	
	// Flags for the communication between UI thread and working threads
	public static int UIThreadJob_LB_StartCluster = 0;
	public static int UIThreadJob_LB_StopCluster = 1;
	public static int UIThreadJob_LB_StartInstance = 2;
	public static int UIThreadJob_LB_StopInstance = 3;
	public static int UIThreadJob_LB_ReConfigInstance = 4;
	
	public static enum VmTypes {
		PROXY, LB, DB, RELAY, CONFERENCE;
		/**
		 * Maps 0..4 to constants in declaration order, matching ordinal(); any other value throws
		 * a checked Exception.
		 */
		public static VmTypes getVmType(int ordinal) throws Exception {
			switch (ordinal) {
			case 0:	return PROXY;
			case 1:	return LB;
			case 2:	return DB;
			case 3:	return RELAY;
			case 4:	return CONFERENCE;
			default:
				throw new Exception("Integer out of bounds for VmType!");
			}
		}
	};
}
