package com.sap.smd.agent.connection.sld;

import com.sap.bc.proj.jstartup.JStartupFramework;
import com.sap.engine.lib.jaxp.DocumentBuilderFactoryImpl;
import com.sap.engine.lib.jaxp.TransformerFactoryImpl;
import com.sap.sld.api.util.SAPModelUtil;
import com.sap.sld.api.wbem.cim.CIM_Util;
import com.sap.smd.agent.SMDAgent;
import com.sap.smd.agent.connection.ConnectionStatus;
import com.sap.smd.agent.launcher.Constants;
import com.sap.smd.agent.util.RunExec;
import com.sap.smd.log.SMDSystemLogger;
import com.sap.smd.util.SMDAgentVersionHelper;
import com.sap.smd.util.profile.JStartupProfileHelper;
import com.sap.smd.util.profile.JstartupHostNameResolver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is used to build the xml data file that should be send to the SLDBridge.
 * The supported instance data are:
 *             -the agent instance and the agent instance-to-agent host association.
 *             -the agent instance-to-managed-system-java instance.
 */
public class SLDAgentDataBuilder {
  // attributes for diagnostics agent group 
    public static final String ATTR_TIMEOF_LAST_CHANGE = "TimeOfLastStateChange";
    public static final String ATTR_OPERATIONALSTATUS = "OperationalStatus";
    /**
     * Also compared against the state argument of addagentRootClass, so changing it changes which
     * state triggers the operational status query.
     */
    public static final int IT_JAVA_SYSTEM_INSTANCE = 0;
    public static final String ATTR_NAME = "name";

	public static final String SAP_J2EEEngineCluster = "SAP_J2EEEngineCluster";

	public static final String SAP_DiagnosticsAgentInstance = "SAP_DiagnosticsAgentInstance";

	public static final String SAP_ComputerSystem = "SAP_ComputerSystem";

	public static final String SAP_DiagnosticsAgentInstanceHost = "SAP_DiagnosticsAgentInstanceHost";

	public static final String SAP_J2EEEngineServiceInstance = "SAP_J2EEEngineServiceInstance";

	public static final String SAP_BCCentralServiceInstance = "SAP_BCCentralServiceInstance";

	public static final String SAP_BCCentralServiceMsgHttpPort = "SAP_BCCentralServiceMsgHttpPort";

	public static final String SAP_IPServicePort = "SAP_IPServicePort";

	public static final String SAP_SMDiagnosticsAgentInstance = "SAP_SMDiagnosticsAgentInstance";

	public static final String ATTR_MERGE_ROOTS = "merge_roots";

	 public static final String ATTR_PORTNUMBER = "PortNumber";

	public static final String ATTR_ROOT_ROLE = "root_role";
    public static final String ATTR_SUPPLIER_VENDOR = "supplier_vendor";
    public static final String ATTR_MODEL_VERSION = "model_version";


    public static final String ATTR_CAPTION = "Caption";
	public static final String ATTR_CREATIONCLASSNAME = "CreationClassName";

	public static final String ATTR_CLEAN = "clean";
    public static final String ATTR_MERGE_MEMBERS = "merge_members";
    public static final String ATTR_MEMBER_ROLE = "member_role";
    public static final String ATTR_ASSOC_NAME = "association_name";

	public static final String NAME = "Name";
	public static final String ATTR_SYNC = "sync";

    public static final String ATTR_MERGE_PROPS = "merge_properties";

    public static final String ATTR_SYSTEMHOME = "SystemHome";
	public static final String ATTR_ELEMENTNAME = "ElementName";

    public static final String MEMBERCLASS = "memberclass";
    public static final String DEPENDENT = "Dependent";
    public static final String ANTECEDENT = "Antecedent";
    public static final String LONE = "LONE";
	public static final String SAP_COM = "sap.com";
	public static final String ATTR_SUPPLIER_NAME = "supplier_name";

	public static final String INSTANE = "instance";
	public static final String SUPPLIER_VERSION = "supplier_version";
	public static final String MODEL_1_5_26 = "1.5.26";
	public static final String VALUE = "value";
	public static final String PROPERTY = "property";
	public static final String DIR_PROFILE = "DIR_PROFILE";
	public static final String SAPSYSTEMNAME = "SAPSYSTEMNAME";
	public static final String SAPSYSTEM = "SAPSYSTEM";
	public static final String FALSE= "FALSE";
	public static final String TRUE= "TRUE";

	//The saved host name.
    private String mm_hostname = null, mm_ip=null;
    //The saved dom.
    private Document mm_dom = null;
    //The agent id.
    private String mm_agentId = null;
    //The agent startup time.
    private String mm_startuptime = null;

    /**
     * Create a new instance of this class for collect the agent data.
     * The DocumentBuilderFactory is used to create the dom. The host is queried
     * to get the canonical name and ip address.
     *
     * @param agent_id The agent id
     * @param startupTime the time the agent was launched. Used to set value of the property StartupTime.
     * @throws ParserConfigurationException A parser configuration exception
     * @throws FactoryConfigurationError   A factory configuration exception
     * @throws UnknownHostException An unknown host exception
     */
    public SLDAgentDataBuilder(String agent_id, String startupTime) throws ParserConfigurationException, FactoryConfigurationError, UnknownHostException {
        // Use one builder per write. Every write method appends a new sldinfo root to this
        // document, and a DOM document holds only one root element.
        mm_dom = new DocumentBuilderFactoryImpl().newDocumentBuilder().newDocument();
        mm_agentId = agent_id;
        mm_startuptime = startupTime;
        //Get the host name.
        String[] hostinfos = buildSLDAgentHostname();
        // Relies on buildSLDAgentHostname returning the host name first and the IP address second.
        mm_hostname  = hostinfos[0];
        mm_ip = hostinfos[1];
    }

	private void addGroupAgentInstance(Element sldinfo) throws IOException {
		//Add group node as childl
		Element group = mm_dom.createElement("group");
		// The update and status writers repeat this group name and type; keep all three in step.
		group.setAttribute("name", "DiagnosticsAgentInstance");
		group.setAttribute("group_type", "GENERIC");
		//Add rootclass node.
		addagentRootClass(group, true, true, true, false, 0, null);
		//Add memberclass node
		addAgentHostMember(group, true);
		sldinfo.appendChild(group);
	}

	private void addJavaInstanceMember(Element group, String sid,
			String hostname, String instanceNumber) {
		Element memberclass = createMemberClassNode("SAP_ApplicationSystemInstance", "SAP_DiagnosticsAgentMonitoredSystem", false, false);
		Properties props = new Properties();
		props.setProperty(ATTR_CREATIONCLASSNAME, "SAP_ApplicationSystemInstance");
		// Only the system ID is trimmed and upper-cased; the instance number goes in as passed.
		// For sid " j2e ", host h1 and instance "00" this gives "J2E.HostName.<normalized
		// h1>.InstanceNumber.00". A null sid throws here.
		props.setProperty(NAME, sid.trim().toUpperCase()+".HostName."+SAPModelUtil.normalizeHostname(hostname)+".InstanceNumber."+instanceNumber);
		addProperties(props, memberclass);
		group.appendChild(memberclass);
	}

	/**
	 * Writes the host as the agent's computer system. With detailed set, saposcol hardware
	 * properties are added. Any failure there is only logged, so the member still carries name,
	 * caption and IP address.
	 */
	private void addAgentHostMember(Element group, boolean detailed) {
		Element memberclass = createMemberClassNode(SAP_ComputerSystem, SAP_DiagnosticsAgentInstanceHost, true, true);
		Properties props = new Properties();
		props.setProperty(ATTR_CREATIONCLASSNAME, SAP_ComputerSystem);
		props.setProperty(NAME, mm_hostname);
		props.setProperty(ATTR_CAPTION, mm_hostname);
		props.setProperty("IPAddress", mm_ip);
		if (detailed) {
			try {
				Document saposcol = getSAPOSColHostInfo();

				if (saposcol != null) {
					NodeList hardware_properties = saposcol.getElementsByTagName(PROPERTY);
					if (hardware_properties != null &&  hardware_properties.getLength() > 0) {
						for(int i=0; i < hardware_properties.getLength(); i++){
							Node node = hardware_properties.item(i);
							if (node instanceof Element) {
								String name = ((Element) node).getAttribute(ATTR_NAME);
								//Do not set any of the already set properties.
								if (name.equalsIgnoreCase(ATTR_NAME) || name.equalsIgnoreCase(ATTR_CAPTION) || name.equalsIgnoreCase("IPAddress"))
									continue;

								NodeList nvalue = ((Element) node).getElementsByTagName(VALUE);
								// Only properties with exactly one value element are copied; those
								// with none or several are skipped.
								if (nvalue != null && nvalue.getLength() ==1) {
									String value = "";
									Node firstchild = nvalue.item(0).getFirstChild();
									if (firstchild != null) {
										value = firstchild.getNodeValue();
									}
									// An empty value element has no child, and a non-text first
									// child gives a null node value. Both become "" because
									// Properties rejects null values.
									if (value == null) {
                            		    value = "";
                            		}

                            		// A name repeated in the saposcol output keeps its last value.
                            		props.setProperty(name, value);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				SMDSystemLogger.exception(
						"Cannot retrieve saposcol hardware info for SLD data instance.",
						e);
			}
		}
		addProperties(props, memberclass);
		group.appendChild(memberclass);
	}

	private Element createMemberClassNode(String name, String assocName,
			boolean sync, boolean merge_properties) {
		// Every member class gets Dependent as root role, Antecedent as member role, no member
		// merging and clean mode LONE. Only the name, the association and the sync flag vary.
		Element memberclass = mm_dom.createElement(MEMBERCLASS);
		memberclass.setAttribute(ATTR_NAME, name);
		memberclass.setAttribute(ATTR_ASSOC_NAME, assocName);
		memberclass.setAttribute(ATTR_ROOT_ROLE, DEPENDENT);
		memberclass.setAttribute(ATTR_MEMBER_ROLE, ANTECEDENT);
		memberclass.setAttribute(ATTR_SYNC, sync ? TRUE : FALSE);
		memberclass.setAttribute(ATTR_MERGE_MEMBERS, FALSE);
		memberclass.setAttribute(ATTR_CLEAN, LONE);
		return memberclass;
	}

    /**
     * Return the saposcol host information associated with the agent running system.
     *
     * @return the parsed saposcol host output information (or null in case of error)
     */
    private Document getSAPOSColHostInfo() {

		// Returning null makes the caller skip the hardware properties without logging anything.
		if (JStartupProfileHelper.isSMDAgent710FileSystem()) {
			// saposcol is not looked up for a 710 file system layout
			return null;			
		}
		
        try {
            // The path is relative, so it resolves against the process working directory.
            RunExec exec = new RunExec("SapOsCol Info for SAP", ".." + File.separator
                    + ".." + File.separator + "exe" + File.separator + "saposcol -b");
            int status = exec.execAndWaitFor();
            // A non-zero exit gives no data, and partial output is not parsed.
            if (status != 0) {
                return null;
            }

            String outp = exec.getOutput();
            if (outp != null && outp.length() > 0) {
                // parse the output string to Document
                Document doc = new DocumentBuilderFactoryImpl().newDocumentBuilder().parse(new ByteArrayInputStream(outp.getBytes()));
                return doc;
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * Return the host name and the host ip address as string array.
     *
     * @return the host name and ip
     * @throws UnknownHostException An unknown host exception
     */
    public static String [] buildSLDAgentHostname() throws UnknownHostException {
    		// Name and IP come from the same resolved address, so both always refer to one host.
    		InetAddress inetaddress = JstartupHostNameResolver.getAgentFQN(false);    		

            // If the reverse lookup fails, getCanonicalHostName returns the textual IP address,
            // which is then normalized like a name.
            String hostname = inetaddress.getCanonicalHostName();
            // This method will return host names in upper case.
            hostname = SAPModelUtil.normalizeHostname(hostname);

            //Get the host ip address.
            String ip = inetaddress.getHostAddress();
            // Index 0 is the host name and index 1 the IP address; callers depend on this order.
            return new String []{hostname, ip};
    }

	/**
	 * Builds and returns the SLD agent name.
	 * 
	 * @return the built SLD agent name
	 * @throws UnknownHostException thrown in case the host name cannot be found
	 */
	public static String buildSLDagentName()
			throws UnknownHostException {
		//Get the agent name similar to the format: <SID>.SystemHome.<hostname>.InstanceNumber.<instance number>
		String instanceNumber = JStartupFramework.getParam(SAPSYSTEM); // "00";
		String sid = JStartupFramework.getParam(SAPSYSTEMNAME); // "J2E";
		// For SAPSYSTEMNAME J2E, SAPSYSTEM 00 and host HOST1 this gives
		// "J2E.SystemHome.HOST1.InstanceNumber.00". A null parameter appears as the text "null".
		// The host is resolved again on every call.
		return sid + "." +ATTR_SYSTEMHOME + "." + buildSLDAgentHostname()[0] + ".InstanceNumber." + instanceNumber;
	}

	/**
	 * Maps agent state to SLD status text. No agent, a shutting-down agent or no connector gives
	 * "Stopped". A disabled connector gives "Service" whatever its connection status. Both
	 * last-connect and last-registration errors give "Lost Comm", and any other status gives
	 * "Unknown".
	 */
	public static String convertAgentStatusinSLDStatus()  {
		if (SMDAgent.get() != null && !SMDAgent.get().isShutdown()) {
			if (SMDAgent.getConnector() == null) {
				return "Stopped";
			}
			ConnectionStatus status =SMDAgent.getConnector().getConnectionStatus();

			if (!SMDAgent.getConnector().isEnabled()) {
				return "Service";
			} else  if (status == ConnectionStatus.CONNECTED) {
				return "OK";
			} else if (status == ConnectionStatus.DISCONNECTED) {
				return "No Contact";
			} else if (status == ConnectionStatus.LAST_CONNECT_ON_ERROR) {
				return "Lost Comm";
			} else if (status == ConnectionStatus.FATAL_ERROR) {
			    return "Error";
			} else if (status == ConnectionStatus.LAST_REGISTRATION_ON_ERROR) {
				return "Lost Comm";
			}
			else {
				return "Unknown";
			}

		} else {
			return "Stopped";
		}
	}

	/**
	 * detailedInformation adds instance details and installation info. update_timeOfLastChange
	 * stamps the current time. For state, -1 leaves OperationalStatus out, IT_JAVA_SYSTEM_INSTANCE
	 * writes it only when the SLD query reports -1, and any other value is written as given. A
	 * null managing_url leaves Roles out. Status is always set.
	 */
	private void addagentRootClass(Element group,
			boolean sync, boolean merge_properties, boolean detailedInformation, boolean update_timeOfLastChange, int state, String managing_url) throws IOException {
		Properties runtimeProps = SMDAgent.getRuntimeProperties();
		String servername = runtimeProps.getProperty("sap.solution.manager.server.name");

		String instanceNumber = JStartupFramework.getParam(SAPSYSTEM); // "00";
		//Get the profile path.
		String sid =  JStartupFramework.getParam(SAPSYSTEMNAME); //"J2E";
		String dirProfile = JStartupFramework.getParam(DIR_PROFILE);

		if (servername == null || servername.length() == 0){
			servername = mm_hostname + "(no server name)";
		}

		Element rootclass = mm_dom.createElement("rootclass");
		rootclass.setAttribute("name", SAP_DiagnosticsAgentInstance);
		rootclass.setAttribute(ATTR_MERGE_ROOTS, "TRUE");
		rootclass.setAttribute(ATTR_SYNC, sync ? TRUE : FALSE);
		rootclass.setAttribute(ATTR_MERGE_PROPS, merge_properties ? TRUE : FALSE);
		// The root uses clean mode NONE, while members use LONE; roots are always merged.
		rootclass.setAttribute(ATTR_CLEAN, "NONE");

		Properties props = new Properties();
		props.setProperty(ATTR_CREATIONCLASSNAME, SAP_DiagnosticsAgentInstance);
		// Resolves the host again; an UnknownHostException here leaves this method as its
		// IOException.
		props.setProperty(NAME, buildSLDagentName());
		// Properties rejects null values, so the instance number, SID and profile directory must
		// be non-null when details are requested.
		if (detailedInformation) {
			props.setProperty(ATTR_CAPTION, "Diagnostics Agent instance");
			props.setProperty("HostName", mm_hostname);
			props.setProperty("InstanceNumber", instanceNumber);
			props.setProperty("SAPSystemName", sid);
			// Both paths resolve against the working directory, so they depend on where the agent
			// was started.
			props.setProperty("RootDirectory", new File("..").getCanonicalPath());
			props.setProperty("WorkingDirectory", new File(".").getCanonicalPath());
			props.setProperty("StartProfilePath", dirProfile);
			props.setProperty("InstanceProfilePath", dirProfile);
			props.setProperty("NameFormat", "SAP standard");
    		props.setProperty("Distribution", "1");
    		props.setProperty("EnabledState", "3" /*"Disabled"*/);
    		if (mm_startuptime != null) {
    			props.setProperty("StartupTime", mm_startuptime);
    		}
    		props.setProperty("ServingStatus", "0");
    		props.setProperty("RequestedState", "2");
    		props.setProperty("EnabledDefault", "2");

			loadInstallationInfo(props);
		}
		//set status property
		props.setProperty("Status", convertAgentStatusinSLDStatus());
		// Only the instance-update path sets this flag.
		if (update_timeOfLastChange) {
			props.setProperty(ATTR_TIMEOF_LAST_CHANGE, CIM_Util.toCIMDateTime(new Date()));
		}
		// OperationalStatus
		if (state != -1) {
			// For this state the SLD query decides. OperationalStatus is written as 0 only when
			// the query returns -1 and is otherwise left out. A query failure is logged at debug
			// level and the property omitted.
			if (state == IT_JAVA_SYSTEM_INSTANCE) {
				try {
					int op = SLDQueryBuilder.getInstance().retrieveOperationalStatus();
					if (op == -1) {
						props.setProperty(ATTR_OPERATIONALSTATUS, CIM_Util.toCIMInteger(state));
					}
				} catch (Exception e) {
					if (SMDSystemLogger.canLog(100)) {
						SMDSystemLogger.debug("error to set the property operational status in xml data",e);
					}
				}
			} else {
				props.setProperty(ATTR_OPERATIONALSTATUS, CIM_Util.toCIMInteger(state));
			}
		}

		if (managing_url != null) {
			props.setProperty("Roles", managing_url);
		}
		addProperties(props, rootclass);
		group.appendChild(rootclass);
	}

	/**
	 * Load installation info into the created property instance
	 *
	 * @param props the property instance
	 * @throws IOException runtime IO exception in case the gaining of the installation information failed
	 */
	private void loadInstallationInfo(Properties props) throws IOException {   		
    	//StartProfileName, OpSysUser, HomeDirectory, InstanceProfileName, InstallDate
    	File sapinstInfo = new File(Constants.ROOT_CONFIGURATION, "installationinfo.properties");
    	// Without the file the installation properties are absent. Keys missing from an existing
    	// file are sent as "na", except INSTDATE, which is then left out.
    	if (sapinstInfo.exists()) {
    		FileInputStream input = null;
			try {
				input = new FileInputStream(sapinstInfo);
				Properties addprops =new Properties();
	    		addprops.load(input);
				props.setProperty("OpSysUser", addprops.getProperty("USERNAME","na"));
				props.setProperty("HomeDirectory", addprops.getProperty("USERHOME", "na"));
				props.setProperty("StartProfileName", addprops.getProperty("START_PROFILE", "na"));
				props.setProperty("InstanceProfileName", addprops.getProperty("SID_PROFILE", "na"));

				// INSTDATE holds the installation date in milliseconds
				String date = addprops.getProperty("INSTDATE");
				if (date != null) {
					// For example, "86400000" is one day after the epoch. A non-numeric value
					// throws NumberFormatException out of this method.
					long long_date = Long.parseLong(date);
					Date instDate = new Date(long_date);
					props.setProperty("InstallDate", CIM_Util.toCIMDateTime(instDate));
				}
			} finally {
				// The stream is closed even when loading or parsing fails.
				if (input != null) {
					input.close();
				}
			}
    	}
    }

    /**
     * Create a collection of all the data about this agent without any SLD resource.
     * This group is used at agent instance registration at Bridge.
     *
     * @throws IOException runtime IO exception in case the creation failed
     */
    private void addSLDInfoNodeForAgentRegistration() throws IOException {
    	//Add independees agent  group.
    	Element sldinfo = addSLDInfoRootNode();
    	// Registration sends full details and saposcol hardware data, but no timestamp or Roles;
    	// OperationalStatus 0 only while the SLD holds no status for the agent.
    	addGroupAgentInstance(sldinfo);
    }

    /**
     * Create the data for updating the agent instance state and time of last state change.
     *
     * @param status operational status of the node
     * @param managing_url the SMSE url.
     * @throws IOException runtime IO exception in case the creation failed
     */
    private void addSLDInfoNodeForAgentInstanceUpdate(int status, String managing_url) throws IOException {
    	//Add independees agent  group.
    	Element sldinfo = addSLDInfoRootNode();
		//Add group node as child
		Element group = mm_dom.createElement("group");
		// The update sends no details or hardware data. It does send the time of last change,
		// OperationalStatus according to status, and Roles when a URL is given.
		group.setAttribute("name", "DiagnosticsAgentInstance");
		group.setAttribute("group_type", "GENERIC");
		//Add rootclass node.
		addagentRootClass(group,true, true, false, true, status, managing_url);
		//Add memberclass node
		addAgentHostMember(group, false);
		sldinfo.appendChild(group);
    }

    private void addSLDInfoNodeForAgentManagedSystemAssociation(String sid,
			String hostname, String instancenumber, int instance_type) throws IOException {
     //Add independents agent-instance/java instance group.
		Element sldinfo = addSLDInfoRootNode();
		//Add group node as child
		Element group = mm_dom.createElement("group");
		group.setAttribute("name", "DiagnosticsAgentInstanceManagedSystem");
		group.setAttribute("group_type", "GENERIC");
		// The association root carries no details, timestamp or OperationalStatus and does not
		// merge properties.
		addagentRootClass(group,true, false, false, false, -1, null);
		//Add memberclass nodes.
		if (instance_type == IT_JAVA_SYSTEM_INSTANCE) {
			// Any other instance type gives a group with the root class only.
			addJavaInstanceMember(group, sid, hostname, instancenumber);
		}
		sldinfo.appendChild(group);
	}

    /**
     * Create and return the root node for the xml data for SLD bridge.
     *
     * @return the node object.
     */
	private Element addSLDInfoRootNode() {
		Element sldinfo = mm_dom.createElement("sldinfo");
		sldinfo.setAttribute(ATTR_SUPPLIER_NAME, "DiagnosticsAgentInstance");
		sldinfo.setAttribute(ATTR_SUPPLIER_VENDOR, SAP_COM);
		String version = "1.0";
		try {
			version = SMDAgentVersionHelper.getAgentVersionFromJarFile();
		} catch (IOException e) {
			SMDSystemLogger.exception(
					"Cannot determine agent version to add it in SLD data instance.",
					e);
			// A failed version lookup does not abort the build; this marker is sent instead.
			version = "NOT_AVAILABLE";
		}
		sldinfo.setAttribute(SUPPLIER_VERSION, version);
		//attribute: model_version
		sldinfo.setAttribute(ATTR_MODEL_VERSION, MODEL_1_5_26);
		// Becomes the document element, so a second root on the same document fails.
		mm_dom.appendChild(sldinfo);
		return sldinfo;
	}

    /**
     * Add to the current node the properties .
     *
     * @param props the property collection.
     * @param parent the parent node to which the property instances has to be added.
     * @return the Instance node.
     */
    private Element addProperties(Properties props, Element parent) {
        Element instance = mm_dom.createElement(INSTANE);

        Element property = null;
        // Properties enumerates keys in hash order, so the property elements do not follow the
        // order in which they were set.
        Enumeration enumkeys = props.propertyNames();
        Element nvalue = null;
        while (enumkeys.hasMoreElements()) {
            String key = (String)enumkeys.nextElement();
            String value = props.getProperty(key);
            property = mm_dom.createElement(PROPERTY);
            property.setAttribute(ATTR_NAME, key);
            nvalue = mm_dom.createElement(VALUE);
            // Values are stored as text nodes, and the transformer escapes markup characters on
            // output.
            nvalue.appendChild(mm_dom.createTextNode(value));
            property.appendChild(nvalue);
            instance.appendChild(property);
        }
        parent.appendChild(instance);
        return instance;
    }

    /**
     * Create and save to the underlying output stream  the agent data for the SLD Bridge.
     *
     * @param output the output stream.
     * @throws TransformerException   A transformer exception
     * @throws IOException if IO problems occur
     */
    public void writeAgentInstanceData(OutputStream output) throws TransformerException, IOException {
    	//The DOM data.
    	addSLDInfoNodeForAgentRegistration();
        // create transform factory for outputting the agent data.
        TransformerFactory tFactory = new TransformerFactoryImpl();
        // create a transformer
        Transformer transformer = tFactory.newTransformer();
        // The whole document is serialized with the transformer's default output settings.
        DOMSource source = new DOMSource(mm_dom);
        StreamResult result = new StreamResult(output);
        //transform the dom into the file.
        transformer.transform(source, result);

    }

    /**
     * A status of -1 omits OperationalStatus, IT_JAVA_SYSTEM_INSTANCE leaves it to the SLD query,
     * and a null managing_url omits Roles.
     */
    public void writeTimeOfLastStateChange(OutputStream output, int status, String managing_url) throws TransformerException, IOException {
    	//The DOM data.
    	addSLDInfoNodeForAgentInstanceUpdate(status, managing_url);
        // create transform factory for outputting the agent data.
        TransformerFactory tFactory = new TransformerFactoryImpl();
        // create a transformer
        Transformer transformer = tFactory.newTransformer();
        DOMSource source = new DOMSource(mm_dom);
        StreamResult result = new StreamResult(output);
        //transform the dom into the file.
        transformer.transform(source, result);

    }
    /**
     * Sends only the current Status and host identity, with no details, timestamp,
     * OperationalStatus or hardware data.
     */
    public void updatestatus(OutputStream output) throws TransformerException, IOException {
		//The DOM data.
		Element sldinfo = addSLDInfoRootNode();
		//Add group node as child
		Element group = mm_dom.createElement("group");
		group.setAttribute("name", "DiagnosticsAgentInstance");
		group.setAttribute("group_type", "GENERIC");
		//Add rootclass node.
		addagentRootClass(group, true, true, false, false, -1, null);
		//Add memberclass node
		addAgentHostMember(group, false);
		sldinfo.appendChild(group);
		// create transform factory for outputting the agent data.
		TransformerFactory tFactory = new TransformerFactoryImpl();
		// create a transformer
		Transformer transformer = tFactory.newTransformer();
		DOMSource source = new DOMSource(mm_dom);
		StreamResult result = new StreamResult(output);
		//transform the dom into the file.
		transformer.transform(source, result);

	}

    /**
     * Write the xml data for the agent to the sld bridge for the ManagedSystemAssociation.
     *
     * @param output the saving output stream.
     * @param sid the system id.
     * @param hostname the host name
     * @param instancenumber the system instance number.
     * @param instance_type the instance type
     * @throws TransformerException A transformer exception
     * @throws IOException if IO problems occur
     */
    public void writeAgentInstanceManagedSystemAssociation(OutputStream output, String sid, String hostname, String instancenumber, int instance_type) throws TransformerException, IOException {
    	//Create the dom data.
    	addSLDInfoNodeForAgentManagedSystemAssociation(sid, hostname, instancenumber, instance_type);
        // create transform factory for outputting the agent data.
        TransformerFactory tFactory = new TransformerFactoryImpl();
        // create a transformer
        Transformer transformer = tFactory.newTransformer();
        // Serializes everything the builder's document holds, so this must be the builder's only
        // write.
        DOMSource source = new DOMSource(mm_dom);
        StreamResult result = new StreamResult(output);
        //transform the dom into the file.
        transformer.transform(source, result);

    }
}
