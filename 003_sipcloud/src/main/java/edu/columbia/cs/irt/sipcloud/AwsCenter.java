/*
 * Wraps EC2 and CloudWatch clients for two regions so the scaling code can list, launch, tag, open
 * ports for, terminate and measure its VMs. init must run before the other methods that use the
 * regional clients, because it builds the static east and west clients they use. Those methods
 * choose a client by comparing a region string with Constants.ec2UsEast, and any other value
 * selects west. fillVmList turns running, tagged instances into VmElement entries. addInstance
 * launches one instance, keeps a placeholder in LoadScalingManager.vmList while it boots, and
 * returns a filled element that tagInstance and updateSecurityGroup can then act on.
 */
package edu.columbia.cs.irt.sipcloud;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.PropertiesCredentials;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClient;
import com.amazonaws.services.cloudwatch.model.Datapoint;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.GetMetricStatisticsRequest;
import com.amazonaws.services.cloudwatch.model.GetMetricStatisticsResult;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.AuthorizeSecurityGroupIngressRequest;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceState;
import com.amazonaws.services.ec2.model.IpPermission;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.RunInstancesResult;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class AwsCenter {

    // temporary private ID to identify the vm, after actual instance id is
    // available, it will be filled into corresponding VmElement.
    int privateID;

    // east amazon EC2 region instance
    static AmazonEC2 ec2east;

    // west amazon EC2 region instance
    static AmazonEC2 ec2west;

    /**
     * Read credentials, initialize EC2 instances for the east and west
     * regions.
     */
    public void init() throws Exception {

        // The properties file is loaded from the classpath relative to this class's package, and
        // both regional clients share the one credentials object; only the endpoint differs
        // between them.
        AWSCredentials credentials = new PropertiesCredentials(AwsCenter.class
                .getResourceAsStream("AwsCredentials.properties"));
        ec2east = new AmazonEC2Client(credentials);
        ec2east.setEndpoint(Constants.ec2UsEast);

        ec2west = new AmazonEC2Client(credentials);
        ec2west.setEndpoint(Constants.ec2UsWest);

        // Resets the launch counter, so the first addInstance after init hands out privateID 0.
        privateID = 0;
    }

    /**
     * Fill in the VmList with active vms fetched from amazon.
     * 
     * @param vmList
     */
    public void fillVmList(List<VmElement> vmList) {
        // East is scanned before west, and entries are appended to the caller's list without
        // clearing it, so calling this twice on the same list adds each running instance twice.
        fillVmList(ec2east, vmList);
        fillVmList(ec2west, vmList);
    }

    /**
     * Given an amazon ec2 instance representing a region, fill in all active vms into
     * vmList.
     * 
     * @param ec2
     * @param vmList
     */
    private void fillVmList(AmazonEC2 ec2, List<VmElement> vmList) {
        // Service and client errors are printed and swallowed, so elements already added before a
        // failure stay in vmList and the caller sees no exception.
        try {
            DescribeInstancesResult describeInstancesRequest = ec2
                    .describeInstances();
            List<Reservation> reservations = describeInstancesRequest
                    .getReservations();
            // Instances from every reservation are merged into one set before filtering.
            Set<Instance> instances = new HashSet<Instance>();

            for (Reservation reservation : reservations) {
                instances.addAll(reservation.getInstances());
            }

            System.out.println("There are " + instances.size()
                    + " Amazon EC2 instance(s). May not be running.");

            for (Instance instance : instances) {
                InstanceState is = instance.getState();
                // Only the state name "running" passes; pending, stopping or stopped instances are
                // skipped and never reach vmList.
                if (is.getName().compareTo("running") != 0) {
                    continue;
                }

                VmElement e = new VmElement();
                // The type stays "unknown" unless a Type tag carries one of the five accepted
                // values, and only then is the element added to the list.
                e.type = "unknown";
                // fill in the tags and address of e
                List<Tag> tags = instance.getTags();
                for (Tag tag : tags) {
                    // Tags may come in any order: the Type branch and the Seed branch both act on
                    // the same e, so a Seed tag seen before the Type tag still marks the element
                    // that is later added.
                    if (tag.getKey().compareTo("Type") == 0
                            && (tag.getValue().compareTo("conf") == 0
                                    || tag.getValue().compareTo("cassandra") == 0
                                    || tag.getValue().compareTo("ser") == 0
                                    || tag.getValue().compareTo("relay") == 0 || tag
                                    .getValue().compareTo("lb") == 0)) {
                        e.type = tag.getValue();
                        e.instanceID = instance.getInstanceId();
                        e.privAddr = instance.getPrivateIpAddress();
                        e.pubAddr = instance.getPublicIpAddress();

                        // The region is recovered by comparing the client with the east client, so
                        // this relies on init having set the static fields before the scan.
                        e.region = ec2.equals(ec2east) ? Constants.ec2UsEast
                                : Constants.ec2UsWest;
                        e.processRunning = true;
                        vmList.add(e);
                    }

                    if (tag.getKey().compareTo("Seed") == 0
                            && tag.getValue().compareTo("true") == 0)
                    {
                        e.isSeed = true;
                        // When several running instances carry Seed=true, the last one scanned
                        // wins; because west is scanned after east, a west seed replaces an east
                        // one.
                        LoadScalingManager.cassandraSeed = e;
                    }
                }

                if (e.type.compareTo("unknown") == 0) {
                    System.err
                            .println("Type is unknown for instance ID: "
                                    + instance.getInstanceId());
                }
            }
        } catch (AmazonServiceException ase) {
            System.out.println("Caught Exception: " + ase.getMessage());
            System.out.println("Reponse Status Code: " + ase.getStatusCode());
            System.out.println("Error Code: " + ase.getErrorCode());
            System.out.println("Request ID: " + ase.getRequestId());
        } catch (AmazonClientException ace) {
            System.out.println("Error Message: " + ace.getMessage());
        }
    }

    /**
     * starting a Instance from amazon and return an VmElement containing all
     * necessary info.
     * 
     * @param region
     * @param type
     * @return
     */
    public VmElement addInstance(String region, String type) {
        // Client, general image and conf image are all chosen from the same test, so any region
        // other than east gets the west client and the west image ids.
        AmazonEC2 ec2 = region.compareTo(Constants.ec2UsEast) == 0 ? ec2east
                : ec2west;
        String imageId = region.compareTo(Constants.ec2UsEast) == 0 ? Constants.imageId
                : Constants.imageId_uswest2;

        String confImageId = region.compareTo(Constants.ec2UsEast) == 0 ? Constants.confImageId
                : Constants.confImageId_uswest2;

        VmElement e = null;
        int minInstanceCount = 1;
        int maxInstanceCount = 1;

        RunInstancesRequest riRequest;

        // The default image and instance type are set first; for "conf" the whole request is
        // replaced with the conf image and type. Key name, security group and monitoring are set
        // afterwards, so they apply to either request.
        riRequest = new RunInstancesRequest(imageId, minInstanceCount,
                maxInstanceCount);
        riRequest.setInstanceType(Constants.instanceType.toString());
        if (type.compareTo("conf") == 0) {
            riRequest = new RunInstancesRequest(confImageId, minInstanceCount,
                    maxInstanceCount);
            riRequest.setInstanceType(Constants.confInstanceType.toString());
        }

        riRequest.setKeyName(Constants.keyname);
        List<String> sGroup = new LinkedList<String>();
        sGroup.add(Constants.securityGroup);
        riRequest.setSecurityGroups(sGroup);

        riRequest.setMonitoring(false);

        try {

            Date startDate = new Date();

            RunInstancesResult result = ec2.runInstances(riRequest);

            // The start time is read from a Date made before runInstances, so the logged duration
            // covers the request, the fixed boot sleep and the polling.
            long startTime = startDate.getTime();

            List<Instance> resultInstance = result.getReservation()
                    .getInstances();
            // Exactly one instance was requested (min and max both 1), so the first entry is the
            // launched instance.
            Instance ins = resultInstance.get(0);
            String instanceID = ins.getInstanceId();

            e = new VmElement();
            // The counter is read then incremented: after init the first launch gets 0, the second
            // 1, and so on.
            e.privateID = privateID; // number id before actual amazon
                                     // instance id
            e.region = region;

            privateID++;
            // While the instance boots, other code sees this placeholder in vmList with only
            // privateID and region set.
            LoadScalingManager.vmList.add(e);

            // A fixed boot wait comes first; polling for the public address only starts
            // afterwards.
            Thread.sleep(Constants.vmBootTime);
            // waitForInstanceReady returns false only when its sleep is interrupted, and in that
            // case this method returns null.
            if (!waitForInstanceReady(ec2, instanceID)) {
                System.err.println("Error in waitForInstanceReady!");
                return null;
            }
            Date endDate = new Date();
            long endTime = endDate.getTime();
            // For example, a start at 1,000 ms and an end at 91,000 ms log "conf: VM startup took:
            // 90000 milliseconds."
            LoadScalingManager.logger.info(type + ": VM startup took: "
                    + (endTime - startTime) + " milliseconds.");

            // The instance is described again because addresses are only known once the polling
            // has seen a public IP; the runInstances result does not carry them yet.
            DescribeInstancesRequest dir = new DescribeInstancesRequest();
            List<String> instances = new ArrayList<String>();
            instances.add(instanceID);
            dir.setInstanceIds(instances);
            DescribeInstancesResult diResult = ec2.describeInstances(dir);
            List<Reservation> reservations = diResult.getReservations();
            List<Instance> instances2 = new ArrayList<Instance>();
            for (Reservation reservation : reservations) {
                instances2.addAll(reservation.getInstances());
            }
            Instance instance1 = instances2.get(0);
            System.out.println("New instance has been created:");
            System.out.println("\t instanceId="+instance1.getInstanceId());
            System.out.println("\t public IP="+instance1.getPublicIpAddress());
            System.out.println("\t private IP="+instance1.getPrivateIpAddress());

            // drop the placeholder entry added while the instance was booting
            for (VmElement te : LoadScalingManager.vmList) {
                // The placeholder is matched as the same element: privateID alone would also match
                // the instances listed at start, which all keep privateID 0. Breaking right after
                // remove stops the loop from iterating over the list it just changed.
                if (te == e) {
                    LoadScalingManager.vmList.remove(te);
                    break;
                }
            }

            // The element is filled after it has left vmList, so the returned VmElement is not in
            // the shared list; adding it back is left to the caller.
            e.instanceID = instance1.getInstanceId();
            e.pubAddr = instance1.getPublicIpAddress();
            e.privAddr = instance1.getPrivateIpAddress();

            e.region = region;
            e.type = type;

            return e;
        } catch (AmazonServiceException ase) {
            System.out.println("Caught Exception: " + ase.getMessage());
            System.out.println("Reponse Status Code: " + ase.getStatusCode());
            System.out.println("Error Code: " + ase.getErrorCode());
            System.out.println("Request ID: " + ase.getRequestId());
        } catch (AmazonClientException ace) {
            System.out.println("Error Message: " + ace.getMessage());
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        return e;

    }

    /**
     * Wait until the corresponding Instance has been assigned with a public IP
     * address.
     * 
     * @param ec2
     * @param instanceID
     * @return
     */
    public boolean waitForInstanceReady(AmazonEC2 ec2, String instanceID) {
        // The method polls every 3 seconds until a public address appears, then sleeps another 70
        // seconds before returning true; there is no attempt limit.
        boolean ready = false;

        while (!ready) {
            DescribeInstancesRequest dir = new DescribeInstancesRequest();
            List<String> instances = new ArrayList<String>();
            instances.add(instanceID);
            dir.setInstanceIds(instances);

            // Each round builds a fresh request that describes only this one instance ID.
            DescribeInstancesResult diResult = ec2.describeInstances(dir);
            List<Reservation> reservations = diResult.getReservations();
            List<Instance> instances2 = new ArrayList<Instance>();
            for (Reservation reservation : reservations) {
                instances2.addAll(reservation.getInstances());
            }
            // Only one ID was asked for, so the first instance across all reservations is the one
            // being waited on.
            Instance instance1 = instances2.get(0);
            String pubAddr = instance1.getPublicIpAddress();
            if (pubAddr != null) {
                System.out.println("Public IP Address assigned: " + pubAddr);
                ready = true;
            }

            try {
                if (ready) {
                    // The extra 70-second pause after the address appears is part of the startup
                    // time logged by addInstance.
                    Thread.sleep(70 * 1000);
                } else {
                    Thread.sleep(3 * 1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
        }

        return ready;
    }

    /**
     * remove instance with instanceID equals to e.instanceID in region e.region
     * 
     * @param e
     */
    public void removeInstance(VmElement e) {

        // Routing matches the other public methods: anything not equal to the east endpoint string
        // goes to the west client.
        if (e.region.compareTo(Constants.ec2UsEast) == 0)
            removeInstance(ec2east, e);
        else
            removeInstance(ec2west, e);
    }

    /**
     * remove instance with instanceID equals to e.instanceID in region
     * represented by ec2.
     * 
     * @param ec2
     * @param e
     */
    private void removeInstance(AmazonEC2 ec2, VmElement e) {

        // Only e.instanceID is sent, so a placeholder that never received an ID would be sent as a
        // null entry.
        List<String> instances = new LinkedList<String>();
        instances.add(e.instanceID);
        TerminateInstancesRequest tiRequest = new TerminateInstancesRequest(
                instances);

        try {
            // Errors are printed and swallowed, and the element is not removed from any list here;
            // keeping vmList in step is the caller's job.
            ec2.terminateInstances(tiRequest);
        } catch (AmazonServiceException ase) {
            System.out.println("Caught Exception: " + ase.getMessage());
            System.out.println("Reponse Status Code: " + ase.getStatusCode());
            System.out.println("Error Code: " + ase.getErrorCode());
            System.out.println("Request ID: " + ase.getRequestId());
        } catch (AmazonClientException ace) {
            System.out.println("Error Message: " + ace.getMessage());
        }
    }

    /**
     * tag the instance with "Type" and "Seed" keys and there values
     * 
     * @param e
     */
    public void tagInstance(VmElement e) {
        // Needs e.instanceID, e.type and e.region to be set, as they are on the element returned
        // by addInstance.
        if (e.region.compareTo(Constants.ec2UsEast) == 0)
            tagInstance(ec2east, e);
        else
            tagInstance(ec2west, e);
    }

    /**
     * private helper function for public tagInstance function
     * 
     * @param ec2
     * @param e
     */
    private void tagInstance(AmazonEC2 ec2, VmElement e) {
        List<String> instanceIDs = new ArrayList<String>();
        instanceIDs.add(e.instanceID);
        List<Tag> tags = new ArrayList<Tag>();
        Tag tType = new Tag("Type", e.type);

        
        Tag tSeed = null;
        // Seed is "true" only when e is the very object held in LoadScalingManager.cassandraSeed;
        // an equal but separate element gets "false".
        if (LoadScalingManager.cassandraSeed == e)
            tSeed = new Tag("Seed", "true");
        else
            tSeed = new Tag("Seed", "false");

        tags.add(tType);
        tags.add(tSeed);

        CreateTagsRequest ctr = new CreateTagsRequest(instanceIDs, tags);

        // Unlike removeInstance, no exception is caught here, so EC2 errors reach the caller.
        ec2.createTags(ctr);

    }

    /**
     * authorize port 7000 for the public address of element cass in the
     * security group of the other Amazon EC2 region.
     * 
     * @param cass
     */
    public void updateSecurityGroup(VmElement cass) {

        List<IpPermission> rules = new ArrayList<IpPermission>();

        Collection<String> cidrList = new ArrayList<String>();
        // single host range: <ip>/32
        cidrList.add(cass.pubAddr + "/32");
        IpPermission rule = new IpPermission();
        rule.setIpRanges(cidrList);
        rule.setIpProtocol("tcp");
        // From and to both being 7000 opens a single TCP port rather than a range.
        rule.setToPort(7000);
        rule.setFromPort(7000);
        rules.add(rule);

        // The rule is written to the opposite region's client, so a Cassandra node in east is let
        // into the west group of the same name, and the other way round.
        AmazonEC2 ec2 = cass.region.compareTo(Constants.ec2UsEast) == 0 ? ec2west
                : ec2east;

        AuthorizeSecurityGroupIngressRequest ingressReq = new AuthorizeSecurityGroupIngressRequest();
        ingressReq.setGroupName(Constants.securityGroup);
        ingressReq.setIpPermissions(rules);

        // AWS errors, for example an already existing identical rule, are not caught and reach the
        // caller.
        ec2.authorizeSecurityGroupIngress(ingressReq);

    }
    
    /**
     * Fetch the last hour of NetworkIn, NetworkOut and CPUUtilization
     * statistics for the given instance, in that order.
     * 
     * @param instanceID
     * @return
     */
    public ArrayList<List<Datapoint>> getVMStatistic(String instanceID) {
        // The result always holds three lists in this order: index 0 NetworkIn, 1 NetworkOut, 2
        // CPUUtilization.
        ArrayList<List<Datapoint>> resultList = new ArrayList<List<Datapoint>>();
        AWSCredentials credentials = null;
        try {
            credentials = new PropertiesCredentials(AwsCenter.class
                    .getResourceAsStream("AwsCredentials.properties"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A new CloudWatch client with freshly read credentials is created on every call and shut
        // down once its three answers are in.
        AmazonCloudWatchClient cli = new AmazonCloudWatchClient(credentials);
        // Uses its own CloudWatch endpoint and does not depend on init or on the regional EC2
        // clients.
        cli.setEndpoint(Constants.cloudWatchEndpoint);
        GetMetricStatisticsRequest req = new GetMetricStatisticsRequest();

        ArrayList<Dimension> dimensions = new ArrayList<Dimension>();
        Dimension dim = new Dimension();
        dim.setName("InstanceId");
        dim.setValue(instanceID);
        dimensions.add(dim);
        req.setDimensions(dimensions);
        // get time now
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        // set calendar back one hour before now
        cal.add(Calendar.HOUR, -1);
        // The window runs from one hour ago to now; with a 60-second period below, each metric
        // yields up to 60 datapoints, each with Maximum and Average.
        Date before =  cal.getTime();              
        req.setStartTime(before);
        req.setEndTime(now);
        ArrayList<String> statistics = new ArrayList<String>();
        statistics.add("Maximum");
        statistics.add("Average");
        
        req.setNamespace("AWS/EC2");
        req.setMetricName("NetworkIn");
        req.setStatistics(statistics);
        req.setPeriod(60);
        // One request object is reused and only the metric name changes between the three calls,
        // so dimension, window, statistics and period are the same for all three.
        GetMetricStatisticsResult netInRes = cli.getMetricStatistics(req);
        req.setMetricName("NetworkOut");
        GetMetricStatisticsResult netOutRes = cli.getMetricStatistics(req);
        req.setMetricName("CPUUtilization");
        // The Percent unit is set only before the CPU call, so the two network queries are sent
        // without a unit.
        req.setUnit("Percent");
        GetMetricStatisticsResult cpuRes = cli.getMetricStatistics(req);
               
        List<Datapoint> dataRes  = netInRes.getDatapoints();
        List<Datapoint> dataRes2 = netOutRes.getDatapoints();
        List<Datapoint> dataRes3 = cpuRes.getDatapoints();
        resultList.add(dataRes);
        resultList.add(dataRes2);
        resultList.add(dataRes3);
        // The client is shut down only after all three answers have been read; an exception thrown
        // by any of the calls skips this shutdown.
        cli.shutdown();
               

        return resultList;
    }
}
