/*
 * Stand-in for Amazon EC2 and CloudWatch (neither can be had here): one HTTP server on 127.0.0.1
 * speaking the Query API actions the Load Scaling Manager calls. EC2 regions are told apart by the
 * endpoint's path (/us-east-1/, /us-west-2/), CloudWatch is served under /monitoring. Instances
 * live in memory; each running one is a StandInVm on its own loopback address.
 */
package standin.sipcloud;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInCloud {

	public static final String EAST = "us-east-1";
	public static final String WEST = "us-west-2";
	private static final String EC2_NS = "http://ec2.amazonaws.com/doc/2016-11-15/";
	private static final String CW_NS = "http://monitoring.amazonaws.com/doc/2010-08-01/";
	// loopback addresses are never reused within one process
	private static final AtomicInteger nextHost = new AtomicInteger(10);

	/** One instance: what EC2 keeps of it, and its VM while it runs. */
	public static class Instance {
		public final String id;
		public final String region;
		public final String imageId;
		public final String type;
		public final String pubAddr;
		public final String privAddr;
		public final long launched = System.currentTimeMillis();
		public final Map<String, String> tags = new LinkedHashMap<String, String>();
		public volatile StandInVm vm;

		Instance(String id, String region, String imageId, String type, String pubAddr, String privAddr) {
			this.id = id;
			this.region = region;
			this.imageId = imageId;
			this.type = type;
			this.pubAddr = pubAddr;
			this.privAddr = privAddr;
		}

		public boolean running() {
			return vm != null;
		}
	}

	private final int sshPort;
	private final Path vmRoot;
	private final Map<String, Instance> instances = new LinkedHashMap<String, Instance>();
	/** "region: protocol port cidr" for each security group rule authorized. */
	public final List<String> ingressRules = new ArrayList<String>();
	private HttpServer http;
	private ScheduledExecutorService sampler;

	public StandInCloud(int sshPort, Path vmRoot) {
		this.sshPort = sshPort;
		this.vmRoot = vmRoot;
	}

	public void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newFixedThreadPool(4));
		http.start();
		sampler = Executors.newSingleThreadScheduledExecutor();
		sampler.scheduleAtFixedRate(this::sampleCpu, 0, 5, TimeUnit.SECONDS);
	}

	public String endpoint(String region) {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + region;
	}

	public String cloudWatchEndpoint() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/monitoring";
	}

	public synchronized void stop() throws IOException {
		for (Instance i : instances.values()) {
			terminate(i);
		}
		sampler.shutdownNow();
		http.stop(0);
		((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
	}

	public synchronized List<Instance> instances() {
		return new ArrayList<Instance>(instances.values());
	}

	public synchronized Instance instance(String id) {
		return instances.get(id);
	}

	/** Launches a running instance with its VM, as RunInstances does. */
	public synchronized Instance runInstance(String region, String imageId, String type) throws IOException {
		int n = nextHost.getAndIncrement();
		// Unlike EC2 RunInstances, MinCount and MaxCount are ignored, so each call launches
		// exactly one instance. It is reported as running at once, where EC2 first reports
		// pending.
		Instance i = new Instance(String.format("i-%08x", n), region, imageId, type, "127.0.0." + n, "127.0.1." + n);
		i.vm = new StandInVm(i.pubAddr, sshPort, vmRoot.resolve(i.id));
		instances.put(i.id, i);
		return i;
	}

	public synchronized void terminate(Instance i) throws IOException {
		if (i.vm != null) {
			i.vm.close();
			i.vm = null;
		}
	}

	/**
	 * Unlike CloudWatch, every running instance gets the same CPUUtilization: the load of this
	 * whole Java process, sampled every five seconds. A negative reading, which the JDK gives when
	 * the load is unavailable, is skipped.
	 */
	private void sampleCpu() {
		double load = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
				.getProcessCpuLoad() * 100;
		for (Instance i : instances()) {
			StandInVm vm = i.vm;
			if (vm != null && load >= 0) {
				vm.cpu.set(load);
			}
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> params = form(query == null ? body : query + "&" + body);
		String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
		String action = params.getOrDefault("Action", "");
		String xml;
		int status = 200;
		try {
			synchronized (this) {
				if (path.equals("monitoring") && action.equals("GetMetricStatistics")) {
					xml = getMetricStatistics(params);
				} else if (path.equals(EAST) || path.equals(WEST)) {
					xml = ec2(path, action, params);
				} else {
					throw new IllegalArgumentException("InvalidAction|The action " + action + " is not valid for this web service.");
				}
			}
		} catch (IllegalArgumentException e) {
			String[] codeAndMessage = e.getMessage().split("\\|", 2);
			status = 400;
			xml = "<Response><Errors><Error><Code>" + codeAndMessage[0] + "</Code><Message>" + escape(codeAndMessage[1])
					+ "</Message></Error></Errors><RequestID>standin</RequestID></Response>";
		}
		byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : encoded.split("&")) {
			if (!pair.isEmpty()) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	/** The values of Prefix.1, Prefix.2, ... in order. */
	private static List<String> numbered(Map<String, String> params, String prefix, String suffix) {
		List<String> values = new ArrayList<String>();
		for (int k = 1; params.containsKey(prefix + k + suffix); k++) {
			values.add(params.get(prefix + k + suffix));
		}
		return values;
	}

	private Instance find(String region, String id) {
		Instance i = instances.get(id);
		if (i == null || !i.region.equals(region)) {
			throw new IllegalArgumentException("InvalidInstanceID.NotFound|The instance ID '" + id + "' does not exist");
		}
		return i;
	}

	private String ec2(String region, String action, Map<String, String> params) {
		String head = "<" + action + "Response xmlns=\"" + EC2_NS + "\"><requestId>standin</requestId>";
		String tail = "</" + action + "Response>";
		switch (action) {
		case "DescribeInstances": {
			List<String> ids = numbered(params, "InstanceId.", "");
			StringBuilder set = new StringBuilder("<reservationSet>");
			for (Instance i : instances.values()) {
				if (i.region.equals(region) && (ids.isEmpty() || ids.contains(i.id))) {
					set.append("<item><reservationId>r-").append(i.id.substring(2)).append("</reservationId>")
							.append("<ownerId>standin</ownerId><groupSet/><instancesSet>").append(item(i))
							.append("</instancesSet></item>");
				}
			}
			for (String id : ids) {
				find(region, id);
			}
			return head + set + "</reservationSet>" + tail;
		}
		case "RunInstances": {
			Instance i;
			try {
				i = runInstance(region, params.get("ImageId"), params.getOrDefault("InstanceType", "m1.small"));
			} catch (IOException e) {
				throw new IllegalArgumentException("InsufficientInstanceCapacity|" + e.getMessage());
			}
			return head + "<reservationId>r-" + i.id.substring(2) + "</reservationId><ownerId>standin</ownerId>"
					+ "<groupSet/><instancesSet>" + item(i) + "</instancesSet>" + tail;
		}
		case "TerminateInstances": {
			StringBuilder set = new StringBuilder("<instancesSet>");
			for (String id : numbered(params, "InstanceId.", "")) {
				Instance i = find(region, id);
				String previous = state(i);
				try {
					// EC2 answers shutting-down at this point, but here the VM stops at once, so
					// the current state is already terminated. The instance also stays listed for
					// good, because nothing removes it from the map.
					terminate(i);
				} catch (IOException e) {
					throw new IllegalArgumentException("InternalError|" + e.getMessage());
				}
				set.append("<item><instanceId>").append(id).append("</instanceId><currentState>").append(state(i))
						.append("</currentState><previousState>").append(previous).append("</previousState></item>");
			}
			return head + set + "</instancesSet>" + tail;
		}
		case "CreateTags": {
			List<String> keys = numbered(params, "Tag.", ".Key");
			for (String id : numbered(params, "ResourceId.", "")) {
				// Only instance IDs can be tagged here; any other resource ID gives
				// InvalidInstanceID.NotFound, whereas EC2 tags many resource types.
				Instance i = find(region, id);
				for (int k = 0; k < keys.size(); k++) {
					i.tags.put(keys.get(k), params.getOrDefault("Tag." + (k + 1) + ".Value", ""));
				}
			}
			return head + "<return>true</return>" + tail;
		}
		case "AuthorizeSecurityGroupIngress": {
			// The security group named in the request is ignored, and a duplicate rule is added
			// again. EC2 checks the group and rejects duplicates.
			for (int k = 1; params.containsKey("IpPermissions." + k + ".IpProtocol"); k++) {
				String p = "IpPermissions." + k + ".";
				for (String cidr : numbered(params, p + "IpRanges.", ".CidrIp")) {
					ingressRules.add(region + ": " + params.get(p + "IpProtocol") + " " + params.get(p + "FromPort") + "-"
							+ params.get(p + "ToPort") + " " + cidr);
				}
			}
			return head + "<return>true</return>" + tail;
		}
		default:
			throw new IllegalArgumentException("InvalidAction|The action " + action + " is not valid for this web service.");
		}
	}

	private static String state(Instance i) {
		return i.running() ? "<code>16</code><name>running</name>" : "<code>48</code><name>terminated</name>";
	}

	private static String item(Instance i) {
		StringBuilder xml = new StringBuilder("<item><instanceId>").append(i.id).append("</instanceId><imageId>")
				.append(escape(i.imageId)).append("</imageId><instanceState>").append(state(i))
				.append("</instanceState><instanceType>").append(escape(i.type)).append("</instanceType>");
		if (i.running()) {
			xml.append("<privateIpAddress>").append(i.privAddr).append("</privateIpAddress><ipAddress>").append(i.pubAddr)
					.append("</ipAddress>");
		}
		xml.append("<tagSet>");
		for (Map.Entry<String, String> tag : i.tags.entrySet()) {
			xml.append("<item><key>").append(escape(tag.getKey())).append("</key><value>").append(escape(tag.getValue()))
					.append("</value></item>");
		}
		return xml.append("</tagSet></item>").toString();
	}

	private String getMetricStatistics(Map<String, String> params) {
		String metric = params.getOrDefault("MetricName", "");
		String id = null;
		for (int k = 1; params.containsKey("Dimensions.member." + k + ".Name"); k++) {
			if (params.get("Dimensions.member." + k + ".Name").equals("InstanceId")) {
				id = params.get("Dimensions.member." + k + ".Value");
			}
		}
		// Period is ignored, so datapoints always come one per minute. Only Average and Maximum
		// are computed, whereas CloudWatch also offers Sum, Minimum and SampleCount.
		List<String> statistics = numbered(params, "Statistics.member.", "");
		Instance i = id == null ? null : instances.get(id);
		StringBuilder points = new StringBuilder("<Datapoints>");
		if (i != null && i.vm != null && params.get("Namespace").equals("AWS/EC2")) {
			Meter meter = metric.equals("NetworkIn") ? i.vm.networkIn
					: metric.equals("NetworkOut") ? i.vm.networkOut : metric.equals("CPUUtilization") ? i.vm.cpu : null;
			String unit = metric.equals("CPUUtilization") ? "Percent" : "Bytes";
			long start = Math.max(Instant.parse(params.get("StartTime")).toEpochMilli(), i.launched) / 60000 * 60000;
			long end = Instant.parse(params.get("EndTime")).toEpochMilli();
			for (long m = start; meter != null && m <= end; m += 60000) {
				double[] averageAndMaximum = meter.minute(m);
				points.append("<member><Timestamp>").append(Instant.ofEpochMilli(m)).append("</Timestamp>");
				if (statistics.contains("Average")) {
					points.append("<Average>").append(averageAndMaximum[0]).append("</Average>");
				}
				if (statistics.contains("Maximum")) {
					points.append("<Maximum>").append(averageAndMaximum[1]).append("</Maximum>");
				}
				points.append("<Unit>").append(unit).append("</Unit></member>");
			}
		}
		return "<GetMetricStatisticsResponse xmlns=\"" + CW_NS + "\"><GetMetricStatisticsResult>" + points
				+ "</Datapoints><Label>" + escape(metric) + "</Label></GetMetricStatisticsResult>"
				+ "<ResponseMetadata><RequestId>standin</RequestId></ResponseMetadata></GetMetricStatisticsResponse>";
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
