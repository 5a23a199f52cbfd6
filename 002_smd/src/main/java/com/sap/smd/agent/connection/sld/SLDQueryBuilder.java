package com.sap.smd.agent.connection.sld;

import com.sap.lcr.api.cim.CIMUtil;
import com.sap.sld.api.util.Version;
import com.sap.sld.api.wbem.cim.CIMElementList;
import com.sap.sld.api.wbem.cim.CIMInstance;
import com.sap.sld.api.wbem.cim.CIMObjectWithReference;
import com.sap.sld.api.wbem.cim.CIMPropertyArray;
import com.sap.sld.api.wbem.cim.CIMReference;
import com.sap.sld.api.wbem.cim.CIMType;
import com.sap.sld.api.wbem.cim.ElementName;
import com.sap.sld.api.wbem.client.WBEMClient;
import com.sap.sld.api.wbem.client.WBEMClientFactory;
import com.sap.sld.api.wbem.client.WBEMClientUtil;
import com.sap.sld.api.wbem.exception.CIMException;
import com.sap.smd.agent.SMDAgent;
import com.sap.smd.agent.connection.ConnectionStatus;
import com.sap.smd.agent.connection.sld.error.SLDAgentModelCreationException;
import com.sap.smd.agent.connection.sld.error.SLDConfigurationMissingException;
import com.sap.smd.agent.connection.sld.error.SLDCredentialsMissingException;
import com.sap.smd.api.AccessDeniedException;
import com.sap.smd.log.SMDPlugginLogger;
import com.sap.smd.log.SMDSystemLogger;
import com.tssap.dtr.client.lib.protocol.Connection;
import com.tssap.dtr.client.lib.protocol.HTTPException;
import com.tssap.dtr.client.lib.protocol.IConnection;
import com.tssap.dtr.client.lib.protocol.IRequest;
import com.tssap.dtr.client.lib.protocol.IResponse;
import com.tssap.dtr.client.lib.protocol.URL;
import com.tssap.dtr.client.lib.protocol.entities.ByteArrayEntity;
import com.tssap.dtr.client.lib.protocol.requests.http.PostRequest;
import com.tssap.dtr.client.lib.protocol.session.BasicAuthenticator;
import com.tssap.dtr.client.lib.protocol.session.SessionContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

/**
 * Build all SLD Query to perform registraion
 * 
 *
 */
public class SLDQueryBuilder extends SLDConfigurationLoader {

  
  /**
   * Hold the status of the initialization of the connection to
   * SLD.
   */
  private boolean mm_initConnectionOk = false;
  
  
  /**
   * Codes identify which check in getSLDClientInstance failed; they are not the level numbers
   * passed to WBEMClientUtil.checkServer.
   */
  public static final byte CHECK_SERVER_REACHABLE_FAILED = 1;
  public static final byte CHECK_SLD_STARTED_FAILED = 2;
  public static final byte CHECK_USER_VALID_FAILED = 3;
  public static final byte CHECK_NAMESPACE_EXISTS_FAILED = 4;
  public static final byte CHECK_SAP_MODEL_LOADED_FAILED = 5;
  public static final byte CHECK_SAP_MODEL_1_5_26_OR_HIGHER_FAILED = 6;
  /**
   * Stays -1 until a check fails; getSLDClientInstance assigns the failure code when a check
   * fails and resets it to -1 when all checks pass.
   */
  private byte mm_connectionCheckFailedID = -1;

  public static final String PATH_SLD_APP = "/sld";

  public static final String PATH_DS_SERVLET = "ds";

  public static final String VALUE_VERSION_2_0 = "2.0";

  public static final String HEADER_DSXML_VERSION = "dsxmlversion";
  public static final String CONTENT_TYPE_XML = "application/xml;charset=utf-8";
  /**
   * Class is a singleton
   */
  private static SLDQueryBuilder instance = null;

  /**
   * private : support singleton
   */
  private SLDQueryBuilder() {
    super();
    // Construction performs the live server checks, so the first getInstance call does network
    // work while holding the class lock.
    updateTestConnectionStatus    ();
  }

  
       /**
         * test the connection with SLD, update the status in mm_initConnectionOk
         * message is logged if check failled
         */
        public void updateTestConnectionStatus    () {
          // The status changes only when the check ends (a reset before it let the connector read a
          // working SLD as failed meanwhile); any exception leaving this method, including unchecked
          // ones such as NumberFormatException from the port, leaves the status false.
          if (SMDSystemLogger.canLog(100)){
                                               SMDSystemLogger.debug( ("[SLDQueryBuilder] check sld connection "+
                                                               "[conf valid: "+ isSLDConfigurationInitOk()+"]."));
                                             }
          if (this.isSLDConfigurationInitOk()) {
            try {
              checkConnection();
              // Set only after checkConnection returned without an exception.
              mm_initConnectionOk = true;
              if (SMDSystemLogger.canLog(100)){
                                                               SMDSystemLogger.debug( ("[SLDQueryBuilder] connection to SLD server is ok."));
                                                             }
            } catch (SLDCredentialsMissingException e1) {
              if (SMDSystemLogger.canLog(500)){
                                              SMDSystemLogger.exception( ("[SLDQueryBuilder] SLD check connection failed"), e1);
                                            }
              mm_initConnectionOk = false;
            } catch (CIMException e1) {
              if (SMDSystemLogger.canLog(500)){
                                             SMDSystemLogger.exception( ("[SLDQueryBuilder] SLD check connection failed"), e1);
                                           }
              mm_initConnectionOk = false;
            } catch (RuntimeException e1) {
              mm_initConnectionOk = false;
              throw e1;
            }
          } else {
            mm_initConnectionOk = false;
          }
        }


	/**
	 * Access to SLDQueryBuilder
	 * 
	 * @return the only instance of SLDQueryBuilder
	 */
	public synchronized static SLDQueryBuilder getInstance() {
		// Lazy creation under the class lock ensures only one instance is built, even with
		// concurrent first calls.
		if (instance == null) {
			instance = new SLDQueryBuilder();
		}
		return instance;
	}

  
	/**
	 * Return SLD application URL
	 * 
	 * @return URL representing the sld application
	 * @throws NumberFormatException sld port bad configured
	 * @throws MalformedURLException - invalid parameters or parameters
	 */
	private URL getSLDURL() throws NumberFormatException,
			MalformedURLException {
		// Integer.parseInt throws NumberFormatException for a non-numeric or empty port.
		URL url = new URL(mm_sldprotocol, mm_sldhost,
                                  Integer.parseInt(mm_sldport), PATH_SLD_APP);
                                if (SMDSystemLogger.canLog(100)){
                                              SMDSystemLogger.debug("[SLDQueryBuilder] Url build "+url.toString());
                                            }
                                return url;
	}

	/**
	 * Initialize indigo session context for server to server authentication
	 * 
	 * @return the indigo connection to sld with http.
	 * @throws NumberFormatException http port bad configured
	 * @throws MalformedURLException sld host bad configured
	 * @throws SLDCredentialsMissingException could not read the login/password of the
	 *                                Secure storage
	 */
	private Connection getSLDHTTPConnection()
                        throws NumberFormatException, MalformedURLException,
                        SLDCredentialsMissingException {
                                SessionContext scontext = null;
                        try {
                          final String [] infos =  super.getSLDCredentials();
                          // Only the first two credential entries are used.
                          scontext = new SessionContext(infos[0], infos[1]);
                        } catch (SLDCredentialsMissingException e) {
                          throw e;
                        } catch (Exception e) {
                          throw new SLDCredentialsMissingException(
                              "Cannot read Secure Storage", e);
                        }
		// permits to server to server authentication
		final BasicAuthenticator bauth = new BasicAuthenticator(scontext, false);
		scontext.setAuthenticator(bauth);

		final Connection connection = new Connection(getSLDURL().toString(), scontext);
		// Compression is turned off exactly when HTTP debug logging is on.
		connection.enableCompression(!mm_enableHttpDebugLog);
		
                // Set socket time out 
                connection.setSocketReadTimeout(60000);
                connection.setSocketConnectTimeout(60000);
                
		return connection;
	}

	/**
	 * Build an indigo post request to the sld ds servlet
	 * 
	 * @return an indigo post request to sld
	 * @throws SLDAgentModelCreationException -
	 */
	private IRequest getSLDHTTPostRequest()
			throws SLDAgentModelCreationException {
		// The path is relative; the connection it is sent on was opened with the /sld base URL.
		final PostRequest request = new PostRequest(PATH_DS_SERVLET);
                request.setHeader(HEADER_DSXML_VERSION, VALUE_VERSION_2_0);
		request.setHeader("Content-Type", CONTENT_TYPE_XML);
                request.setHeader("User-Agent", mm_useragent);
                                if (mm_enableHttpDebugLog) {

                                  // Request logging is attached to the plugin logger location only
                                  // while HTTP debug logging is enabled.
                                  request.enableLogging(true);
                                  request.setLocation(SMDPlugginLogger.getLocation());
                                }
		return request;
	}

	/**
	 * Get a new sldClient initalize with the sld user/pass, the sld host/port
	 * 
	 * @return the SLD client instance
	 * @throws SLDCredentialsMissingException could not read the login/password of the
	 *                                Secure storage
	 * @throws CIMException : SLD verification failded
	 */
	private WBEMClient getSLDClientInstance() throws SLDCredentialsMissingException, CIMException {
		// The WBEM client is built from host and port only; mm_sldprotocol is not used for this
		// client.
		final URL url = WBEMClientFactory.newHttpURL( mm_sldhost, Integer.parseInt(mm_sldport));
		final String [] infos =  super.getSLDCredentials();
		final WBEMClient client = WBEMClientFactory.newInstance().createClient(url, infos[0], infos[1]);          
		// The checks run in a fixed order and each assumes the previous ones passed; the first
		// failure records its code in mm_connectionCheckFailedID and rethrows, so later checks are
		// never reached.
		try {
		try {
                  // check server reachable
                  WBEMClientUtil.checkServer(client, 1);
		} catch (CIMException e) {
                  mm_connectionCheckFailedID = CHECK_SERVER_REACHABLE_FAILED;
                  throw e;
		}
		try {
		  // check sld valid creds
                  WBEMClientUtil.checkServer(client, 2);
		} catch (CIMException e) {
                  mm_connectionCheckFailedID = CHECK_USER_VALID_FAILED;
                  throw e;
                }
		try {
                  // check sld started
                  WBEMClientUtil.checkServer(client, 3);
		} catch (CIMException e) {
                  mm_connectionCheckFailedID = CHECK_SLD_STARTED_FAILED;
                  throw e;
		}
                try {
                  // check sap model is loaded into the sld
                  WBEMClientUtil.checkServer(client, 5);
		} catch (CIMException e) {
                  mm_connectionCheckFailedID = CHECK_SAP_MODEL_LOADED_FAILED;
                  throw e;
		}
                // check model is 1.5.26 or higher
                final boolean res = WBEMClientUtil.
                      hasCompatibleSAPModelVersion(client,
                                                   new Version(1,5,26));
                if (!res) {
                  mm_connectionCheckFailedID = CHECK_SAP_MODEL_1_5_26_OR_HIGHER_FAILED;
                  throw new CIMException("SLD Model of '" + this.mm_sldhost
                          + "' is not compatible to register the diagnostics agent (need 1.5.26 or +).", null);
                }
		} catch (CIMException e) {
		  client.disconnect();
		  throw e;
		}
		mm_connectionCheckFailedID = -1;
		// The caller owns the returned client and must disconnect it.
		return client;
	}

	  /**
	   * Check if SLD Connection is valid
	   *
	   * @throws SLDCredentialsMissingException 
	   * @throws CIMException 
	   *
	   */
	  public void checkConnection() throws SLDCredentialsMissingException, CIMException {
	     getSLDClientInstance().disconnect();
	  }
        
	/**
	   * Check if the configuration is not missing.
           * Should never has miss configuration here
	   * @throws SLDConfigurationMissingException if configuration missing
	   */
	 private void checkState() throws SLDConfigurationMissingException {
            // isInitOk requires both a loaded configuration and a passed connection check, so
            // after a failed check every query guarded here throws
            // SLDConfigurationMissingException even when the configuration itself is present.
            if (!this.isInitOk()) {
              throw new SLDConfigurationMissingException(
                                    "Cannot execute sld query because the sld configuration is missing.");
            }
        }
         
        /** 
         * Update the agent status in the SLD,  and store the timestamp time of last state change,
         * the http transport is used.
         * @param state the new state
         */
        synchronized void updateTimeOfLastStateChange(int state)
        		throws SLDConfigurationMissingException, SLDCredentialsMissingException,
        		CIMException, SLDAgentModelCreationException,
        		IOException, HTTPException {
          // Delegates with no managing URL.
          this.updateTimeOfLastStateChange(state, null);
        }
        

	/**
	 * Update the agent status in the SLD and store the timestamp time of last state change,
	 * the http transport is used.
	 * @param state the new state
         * @param managing_url optional, may be null
	 */
	synchronized void updateTimeOfLastStateChange(int state, String managing_url)
			throws SLDConfigurationMissingException, SLDCredentialsMissingException,
			CIMException, SLDAgentModelCreationException,
			IOException, HTTPException {
	  if (SMDSystemLogger.canLog(100)){
                                         SMDSystemLogger.debug( "[SLDQueryBuilder.updateTimeOfLastStateChange ] Update the agent status in SLD with value "+ state + " and url :" + managing_url);
						}
    // first verify if the agent state in SLD is different from the current state of agent
	    
    try {
       // Any exception here, including missing configuration, is logged and the update goes on;
       // the checkState call below then decides whether the push may run. This lookup opens its
       // own client, so the server checks run twice per call.
       int currentOperationalStatus = this.retrieveOperationalStatus();
        // retrieveOperationalStatus returns -1 when no single status value is stored, so a state
        // of -1 would also be skipped here.
        if (currentOperationalStatus == state) {
          if (SMDSystemLogger.canLog(100)){
                                                         SMDSystemLogger.debug(
                                                           "[SLDQueryBuilder] updateTimeOfLastStateChange ("+
                                                           state +" , "+managing_url +") was skipped because the new state is equal the state stored in SLD");
                                                         }
        	return; // skip action because no changes
        }
    } catch (Exception e) {
      // no state found in SLD, continue to store the new state
    	SMDSystemLogger.exception( "[SLDQueryBuilder.updateTimeOfLastStateChange ] Cannot retrieved the state in SLD, so action continue to store the new state", e);
    }
        
	  this.checkState();
	  WBEMClient client = null;
		try {
			
			client = getSLDClientInstance();
			String agentname = null;
                          agentname = SLDAgentDataBuilder.buildSLDagentName();
			
			CIMReference agentInstance = getCIMAgentReference(agentname);
			
			// check if agent is exist.
			if (!client.exists(agentInstance)) {
				throw new CIMException("Agent instance '" + agentname + "' not found in SLD repository", null);
			}
			
			
			IConnection con = null;
			try {
				con = this.getSLDHTTPConnection();
				final IRequest post = this.getSLDHTTPostRequest();
				// write the xml data
				ByteArrayOutputStream bout = null;
				try {
					bout = new ByteArrayOutputStream();
			
					// A null startup time is passed because this push only carries the state
					// change.
					final SLDAgentDataBuilder builder = new SLDAgentDataBuilder(mm_useragent, null);
					 if (SMDSystemLogger.canLog(100)){
                                              SMDSystemLogger.debug( "[SLDQueryBuilder] writeTimeOfLastStateChange asked with parameters , agentname : "+agentname+".");
						}
					builder.writeTimeOfLastStateChange(bout, state, managing_url);
                                        if(this.mm_enableHttpDebugLog) {
                                          if (SMDPlugginLogger.canLog(100)){
                                                                                        SMDPlugginLogger.debug( "[SLDQueryBuilder] xml data "+
                                                                                            bout.toString());
                                                                                      }
                                        }
					// The XML is fully buffered first so Content-Length can be set from the buffer
					// size, which equals the entity's byte count.
					post.setRequestEntity(new ByteArrayEntity(bout.toByteArray(),
							CONTENT_TYPE_XML));
					post.setHeader("Content-Length", String.valueOf(bout.size()));
		
				} catch (Exception e1) {
					throw new SLDAgentModelCreationException(e1);
				}
				final IResponse response = post.perform(con, true);
				// 401 and 403 are separated from other non-200 codes so callers can react to bad
				// credentials with AccessDeniedException rather than CIMException.
				if(response.getStatus()==401 || response.getStatus()==403){
				  SMDSystemLogger.error("[SLD.writeTimeOfLastStateChange] Access Denied, check the sld usr and password, to avoid to lock the account the sld registration is disabled.");
				  throw new AccessDeniedException("[SLD.writeTimeOfLastStateChange] Access Denied, check the sld usr and password, to avoid to lock the account the sld registration is disabled.");
				}
				if (SMDSystemLogger.canLog(100)){
                                                               SMDSystemLogger.debug("[SLDQueryBuilder] writeTimeOfLastStateChange done"
                            																   +" , http code returned ="+response.getStatus());
                                                             }
				// Any status other than exactly 200, including other 2xx codes, counts as a failed
				// update.
				if (response.getStatus() != 200) {
					throw new CIMException("SLD error to update the diagnostics agent (httpcode="
							+ response.getStatus() + " )", null);
				}
			} finally {
				// close connection
				if (con != null)
					con.close();
			}
			
		
		} finally {
			// close wbem client
			if (client != null)
				client.disconnect();
		}
	}

  /**
   * Retrieved the operational status in SLD.
   * @return the value
   * @throws UnknownHostException - the hostname is not resolvable
   */
  public int retrieveOperationalStatus() throws SLDConfigurationMissingException,
			SLDCredentialsMissingException, CIMException,
			UnknownHostException {
	  this.checkState();
		// Remains -1 when the agent instance does not exist, cannot be read, or does not hold
		// exactly one OperationalStatus value.
		int operationalStatus = -1;
		final String agentname = SLDAgentDataBuilder.buildSLDagentName();
		WBEMClient client = null;
		try {
			client = getSLDClientInstance();
			final CIMReference agentCIMReference = getCIMAgentReference(agentname);
			
			if (client.exists(agentCIMReference)) {
				
				final CIMInstance agentInstance = client.getInstance(agentCIMReference, 
						false, false, false, null);
				if (agentInstance != null) {
					// read the operational status of the agent instance
					final CIMPropertyArray ops = agentInstance.getPropertyArray(new ElementName("OperationalStatus"));
					// Only a single-valued status array is read; an empty or multi-valued array
					// leaves -1.
					if (ops != null && ops.getValueArray() != null && ops.getValueArray().size() == 1) {
						operationalStatus = CIMUtil.toInt(ops.getValueArray().getValue(0));
					}
				} 
			}
			
		} finally {
			if (client != null)
				client.disconnect();
		}
		return operationalStatus;
	}
	
        /**
         * Clean existing guid in SLD.
         * @return true if guid changed in SLD
         * @throws UnknownHostException
         */
        public boolean removeGUIDFromSLDAgentInstance() throws SLDConfigurationMissingException,
                        SLDCredentialsMissingException, CIMException,
                        UnknownHostException {
          this.checkState();
          final String agentname = SLDAgentDataBuilder.buildSLDagentName();
          WBEMClient client = null;
          try {
            client = getSLDClientInstance();
            final CIMReference agentCIMReference = getCIMAgentReference(agentname);

            if (client.exists(agentCIMReference)) {

              final CIMInstance agentInstance = client.getInstance(agentCIMReference, false, false, false,
                  null);
              if (agentInstance != null) {
                // The agent's ElementName property is overwritten with an empty string; true is
                // returned only after this write.
                client.setProperty(agentCIMReference, new ElementName("ElementName"),""); 
              } else {
                return false;
              }
            } else {
              return false;
            }

          } finally {
            if (client != null)
              client.disconnect();
          }
          return true;
        }
	
	/**
	 * Retrieve the SLD managing system association
	 * 
	 * @return SLDManagingAssociationInfo retrieved in the sld. null if don't have one.
	 * @throws UnknownHostException 
	 */
	public SLDManagingAssociationInfo retrieveDiagnosticsAgentMonitoringSystemAssociation() throws SLDConfigurationMissingException,
			SLDCredentialsMissingException, CIMException,
			UnknownHostException {
	  this.checkState();
		final String agentname = SLDAgentDataBuilder.buildSLDagentName();
		WBEMClient client = null;
		try {
			client = getSLDClientInstance();
			final CIMReference agentCIMReference = getCIMAgentReference(agentname);
			if (!client.exists(agentCIMReference)) {
			  if (SMDSystemLogger.canLog(100)){
                                   SMDSystemLogger.debug("Cannot find the agent instance "+agentname+" in SLD LR");
				}
				return null;
			}
			
			CIMInstance agentInstance = client.getInstance(agentCIMReference, 
					false, false, false, null);
			if (agentInstance == null) {
			  if (SMDSystemLogger.canLog(100)){
                                   SMDSystemLogger.debug("Cannot find the agent instance "+agentname+" in SLD LR");
				}
				return null;
			}
			final int operationalStatus;
			final String elementName = agentInstance.getProperty(new ElementName("ElementName")).getValue();
			final String role_com_protocol;
			String role_host;
			String role_port;
			{
				String role1 = null;
				String role2 = null;
				String role3 = null;
				final CIMPropertyArray roles = agentInstance.getPropertyArray(new ElementName("Roles"));
				// Roles must hold exactly four values; index 0 is ignored and 1, 2 and 3 are read
				// as protocol, host and port. Any other size leaves all three null, which disables
				// the fallback association below.
				if (roles != null && roles.getValueArray() != null && roles.getValueArray().size() == 4) {
					role1 = roles.getValueArray().getValue(1);
					role2 = roles.getValueArray().getValue(2);
					role3 = roles.getValueArray().getValue(3);
				} 
				role_com_protocol = role1;
				role_host = role2;
				role_port= role3;
				
				// read the operational status of the agent instance
				final CIMPropertyArray ops = agentInstance.getPropertyArray(new ElementName("OperationalStatus"));
				if (ops != null && ops.getValueArray() != null && ops.getValueArray().size() == 1) {
					operationalStatus = CIMUtil.toInt(ops.getValueArray().getValue(0));
				} else {
					// Defaults to 0 here, while retrieveOperationalStatus uses -1 for the same
					// missing-value case.
					operationalStatus = 0;
				}
				
			}
			
			// Follows the SAP_SMDiagnosticsAgentInstance association from the agent to its
			// SAP_J2EEEngineCluster.
			CIMElementList listAssos = client.associators(agentCIMReference, new ElementName("SAP_SMDiagnosticsAgentInstance"), 
					new ElementName("SAP_J2EEEngineCluster"), null, null, false, false, null);
			CIMObjectWithReference objWref = null;
			if (listAssos.size() == 0) {
                          if (SMDSystemLogger.canLog(100)){
                                                         SMDSystemLogger.debug("No association with a SMD server found for "+agentname+" in SLD LR");
                                                       }
			} else if (listAssos.size() > 1) {
        if (SMDSystemLogger.canLog(400)){
                                  SMDSystemLogger.warning( listAssos.size() + " associations to SMD servers found for "+agentname+" in SLD LR, but only one is allowed ! so the first entry will be used.");
                                }
				// Several associations are tolerated and the first one in the server's returned
				// order is used.
				objWref = (CIMObjectWithReference) listAssos.get(0);
			} else if (listAssos.size() == 1) {
				objWref = (CIMObjectWithReference) listAssos.get(0);
                                if (SMDSystemLogger.canLog(100)){
                                              SMDSystemLogger.debug( "One association to a SMD server found for "+agentname+" in SLD LR");
                                            }
			}
			
			// Without a cluster association, the three role values form a fallback result whose
			// message server host and port are null; if any role is missing, null is returned.
			if (objWref == null) {
			  if (role_com_protocol != null && role_host != null && role_port != null) {
                            if (SMDSystemLogger.canLog(100)){
                                                           SMDSystemLogger.debug( "Find A pseudo sld association "+role_com_protocol + "/"+role_host + 
                                            "/" + role_port +" in SLD LR");
                                                         }
			    return new SLDManagingAssociationInfo(null, null,
						elementName, operationalStatus, role_com_protocol,
						role_host, role_port);
			  }
			    return null;
			}
				// find the host / port of the ms managed by the EngineCluster.
				CIMReference j2ee_engine = objWref.getReference();
				// Follows the cluster to its SAP_BCCentralServiceInstance.
				listAssos = client.associators(j2ee_engine, new ElementName("SAP_J2EEEngineServiceInstance"), 
						new ElementName("SAP_BCCentralServiceInstance"), null, null, false, false, null);
				// Unlike the first hop, this one requires exactly one result; zero or several
				// returns null.
				if (listAssos.size() == 1) {
				  if (SMDSystemLogger.canLog(100)){
                                                                SMDSystemLogger.debug( "Find the SAP_BCCentralServiceInstance of SAP_J2EEEngineCluster "+j2ee_engine.toString()+" in SLD LR");
                                                              }
				} else {
					if (SMDSystemLogger.canLog(400)){
                                                                   SMDSystemLogger.warning( "Cannot find SAP_BCCentralServiceInstance of SAP_J2EEEngineCluster "+j2ee_engine.toString()+" in SLD LR");
                                                                 }
					return null;
				}
				CIMObjectWithReference centralService = null;
				centralService = (CIMObjectWithReference) listAssos.get(0);
				String msgServerHost = centralService.getObject().getProperty(new ElementName("SystemHome")).getValue();
				// A missing SystemHome is an error rather than a null result, unlike the missing
				// associations above.
				if (msgServerHost == null) {
					throw new CIMException("Cannot retrieve the hostname (property SystemHome) of SAP_BCCentralServiceInstance "
							+ centralService.getReference().toString(), null);
				}
				listAssos = client.associators(centralService.getReference(), new ElementName("SAP_BCCentralServiceMsgHttpPort"), 
						new ElementName("SAP_IPServicePort"), null, null, false, false, null);
				// Exactly one SAP_IPServicePort must be associated; zero or several returns null.
				if (listAssos.size() == 1) {
				  if (SMDSystemLogger.canLog(100)){
                                                                SMDSystemLogger.debug( "Find the SAP_BCCentralServiceMsgHttpPort of SAP_BCCentralServiceInstance "+centralService.getReference().toString() +" in SLD LR");
                                                              }
				} else {
					if (SMDSystemLogger.canLog(400)){
                                                                  SMDSystemLogger.warning( "Cannot find SAP_IPServicePort of SAP_BCCentralServiceMsgHttpPort "+centralService.getReference().toString() +" in SLD LR");
                                                                }
					return null;
				}
				CIMObjectWithReference ipServicePort = null;
				ipServicePort = (CIMObjectWithReference) listAssos.get(0);
				// The port is passed on as a string and not parsed here.
				String msgServerPort = ipServicePort.getObject().getProperty(new ElementName("PortNumber")).getValue();
				if (msgServerPort == null) {
					throw new CIMException("Cannot retrieve the port (property PortNumber) of SAP_BCCentralServiceMsgHttpPort "
							+ ipServicePort.getReference().toString(), null);
				}
				
				return new SLDManagingAssociationInfo(msgServerHost, msgServerPort,
						elementName, operationalStatus, role_com_protocol,
						role_host, role_port);
			
		} finally {
			if (client != null)
				client.disconnect();
		}
	}
	
	/**
	 * @param agentname the agent name
	 * @return the CIM reference
	 */
	private CIMReference getCIMAgentReference(String agentname) {
		// The instance is identified by both the Name and CreationClassName keys.
		final CIMReference agentInstance = new CIMReference(null,
				null, new ElementName("SAP_DiagnosticsAgentInstance"));
		agentInstance.setKey(new CIMReference.CIMKey(new ElementName("Name"), CIMType.STRING, agentname));
		agentInstance.setKey(new CIMReference.CIMKey(new ElementName("CreationClassName"), CIMType.STRING, "SAP_DiagnosticsAgentInstance"));
		return agentInstance;
	}
	
	/** 
	 * Register the agent instance data.
	 * The SLD LR parameters are decoded from the configuration
	 * @param agentStartupTime the computed time of the startup of the agent, null if started is actived to now.
	 * @exception IOException -
	 * @exception HTTPException -
	 * @exception NumberFormatException sld port bad configured
         * @exception MalformedURLException invalid sld host/protocol/port
	 * @exception SLDCredentialsMissingException could not read the login/password of the Secure storage
	 * @exception SLDAgentModelCreationException  the data model used by the sld query to perform the push in the sld LR
	 * @exception AccessDeniedException - Password invalid, the SLD LR push is disabled.
         * @exception CIMException SLD registration fail.
	 */
	public void registerAgentInstanceData(String agentStartupTime) throws IOException,
                        HTTPException, NumberFormatException,
                        MalformedURLException,
                        SLDCredentialsMissingException, 
                        SLDAgentModelCreationException, AccessDeniedException, CIMException {

          // A failed model version check only produces a warning; the push still runs. checkState
          // is not called, so this push does not require isInitOk.
          if (this.isConnectionFailureBecauseCIMModelNot_1_5_26()) {
            if (SMDSystemLogger.canLog(400)){
                                            SMDSystemLogger.warning(
                                                "SLD Model of '" + this.mm_sldhost + "' is not compatible to register the diagnostics agent (need CIM Model 1.5.26 or +).");
                                          }
          }
          IConnection con = null;
          try {
            con = this.getSLDHTTPConnection();
            final IRequest post = this.getSLDHTTPostRequest();
            // write the xml data
            ByteArrayOutputStream bout = null;
            try {
              bout = new ByteArrayOutputStream();
              final SLDAgentDataBuilder builder = new SLDAgentDataBuilder(mm_useragent, agentStartupTime);
              builder.writeAgentInstanceData(bout);
              if(this.mm_enableHttpDebugLog) {
                if (SMDPlugginLogger.canLog(100)){
                                                      SMDPlugginLogger.debug( "[SLDQueryBuilder] xml data "+bout.toString());
                                                    }
              }
              post.setRequestEntity(new ByteArrayEntity(
                    bout.toByteArray(), CONTENT_TYPE_XML));
              post.setHeader(
                    "Content-Length", String.valueOf(bout.size()));

            } catch (Exception e1) {
              throw new SLDAgentModelCreationException(e1);
            }
            final IResponse response = post.perform(con,true);
            if(response.getStatus()==401 || response.getStatus()==403){
              SMDSystemLogger.error("[SLD.registerAgentInstanceData] Access Denied, check the sld usr and password, to avoid to lock the account the sld registration is disabled.");
              throw new AccessDeniedException("[SLD.registerAgentInstanceData] Access Denied, check the sld usr and password, to avoid to lock the account the sld registration is disabled.");
            }
            if (SMDSystemLogger.canLog(100)){
                                           SMDSystemLogger.debug(
                                             "[SLDQueryBuilder] "+"push done and response returned"
                                             +", code = "+response.getStatus()+" duration= "+response.getDuration()+" ms.");
                                         }
            if (response.getStatus() != 200) {
              throw new CIMException(
                    "SLD error to register the diagnostics agent instance data (httpcode="
                                  + response.getStatus() + ").", null);
            }
          } finally {
            if (con != null) con.close();
          }

	}
	
	/**
	 * Create the managed system agent association in SLD.
	 * @param sid the sid of the system
	 * @param hostname the host name of the system
	 * @param instancenumber the instance number
	 * @param instance_type the instance type
	 * @throws IOException - 
	 * @throws HTTPException - 
	 * @throws NumberFormatException -
         * @throws MalformedURLException 
	 * @throws SLDCredentialsMissingException the secure storage credential thrown when reading the slduser/slduserpassword
	 * @throws SLDConfigurationMissingException the sld configuration needed is missing
         * @throws SLDAgentModelCreationException used to marchal a dsxml instance
         * @throws AccessDeniedException the sld refuse the access with the provided password
         * @throws CIMException SLD registration fail.
	 */
	public void createAgentInstanceDataManagedSystemAssociation(String sid,
			String hostname, String instancenumber, int instance_type) throws IOException,
			HTTPException, NumberFormatException,
			MalformedURLException,SLDCredentialsMissingException,
			SLDConfigurationMissingException, SLDAgentModelCreationException, AccessDeniedException, CIMException {
	  // Fails fast with SLDConfigurationMissingException before any connection is opened.
	  this.checkState();
		IConnection con = null;
		try {
			con = this.getSLDHTTPConnection();
			final IRequest post = this.getSLDHTTPostRequest();
			// write the xml data
			ByteArrayOutputStream bout = null;
			try {
				bout = new ByteArrayOutputStream();
				
				final SLDAgentDataBuilder builder = new SLDAgentDataBuilder(mm_useragent, null);
				
				
				 if (SMDSystemLogger.canLog(100)){
                                             SMDSystemLogger.debug(
                                                 "[SLDQueryBuilder] " +
                            "createAgentInstanceDataManagedSystemAssociation asked with parameters , "+
                            "sid : "+sid+" hostname : "+hostname + " InsNR : "+instancenumber+ " type "+instance_type);
                                               }
				builder.writeAgentInstanceManagedSystemAssociation(bout,sid,hostname,instancenumber,instance_type);
                                if(this.mm_enableHttpDebugLog) {
                                  if (SMDPlugginLogger.canLog(100)){
                                                                                   SMDPlugginLogger.debug(
                                                                                    "[SLDQueryBuilder] "+
                                                                                    "xml data "+bout.toString());
                                                                                 }
                                }
				post.setRequestEntity(new ByteArrayEntity(bout.toByteArray(),
						CONTENT_TYPE_XML));
				post.setHeader(
						"Content-Length", String.valueOf(bout.size()));
	
			} catch (Exception e1) {
				throw new SLDAgentModelCreationException(e1);
			} 
			// Same response handling as the other pushes: 401 and 403 become
			// AccessDeniedException, any other non-200 a CIMException.
			final IResponse response = post.perform(con,true);
			if(response.getStatus()==401 || response.getStatus()==403){
			  SMDSystemLogger.error("[SLD.createAgentInstanceDataManagedSystemAssociation] Access Denied, check the sld usr and password, to avoid to lock the account the sld registration is disabled.");
			  throw new AccessDeniedException("[SLD.registerAgentInstanceData] Access Denied, check the sld usr and password, to avoid to lock the account the sld registration is disabled.");
			}
			if (SMDSystemLogger.canLog(100)){
                                             SMDSystemLogger.debug(
                                               "[SLDQueryBuilder] " + 
                                               "createAgentInstanceDataManagedSystemAssociation done"+
                              " , http code returned ="+response.getStatus());
                                               }
			if (response.getStatus() != 200) {
				throw new CIMException("SLD error to create the diagnostics agent managed system association (httpcode="
						+ response.getStatus() + " ) with parameter following " +
								  "sid : "+sid+" hostname : "+hostname + " InsNR : "+instancenumber+ " type "+instance_type, null);
			}

		} finally {
			if (con != null) con.close();
		}
			
		
	}
	
	/**
         * Update the agent status in the SLD
	 * @throws SLDCredentialsMissingException the credential on secure storage missing
	 * @throws CIMException the SLD update fail
	 * @throws SLDConfigurationMissingException the sld configuration missing
	 * @throws SLDAgentModelCreationException the dsxml marshal fail
	 * @throws HTTPException the http connection fail
	 * @throws IOException the http connection fail
	 */
	synchronized void updateAgentStatus()
			throws SLDConfigurationMissingException, SLDCredentialsMissingException,
			CIMException, SLDAgentModelCreationException,
			IOException, HTTPException {
	  if (SMDSystemLogger.canLog(100)){
                                         SMDSystemLogger.debug( "[SLD Update] Update the agent status in SLD. Agent state :"
                + SLDAgentDataBuilder.convertAgentStatusinSLDStatus());
      // Nested inside the debug guard, so the connector status is only logged when debug level 100
      // is enabled.
      if (SMDAgent.getConnector() != null && SMDAgent.getConnector().getConnectionStatus() != null) {
                                                        ConnectionStatus status = SMDAgent.getConnector().getConnectionStatus();
                                                        SMDSystemLogger.debug( "[SLD Update] Current Agent state from connector  :"
        + status);
                                                        }
    }
		
		this.checkState();
		WBEMClient client = null;
		try {
			
			client = getSLDClientInstance();
			String agentname = null;
			agentname = SLDAgentDataBuilder.buildSLDagentName();
			
			CIMReference agentInstance = getCIMAgentReference(agentname);
			
			// check if agent is exist.
			if (!client.exists(agentInstance)) {
				throw new CIMException("Agent instance '" + agentname + "' not found in SLD repository", null);
			}
			
			
			IConnection con = null;
			try {
				con = this.getSLDHTTPConnection();
				final IRequest post = this.getSLDHTTPostRequest();
				// write the xml data
				ByteArrayOutputStream bout = null;
				try {
					bout = new ByteArrayOutputStream();
			
					final SLDAgentDataBuilder builder = new SLDAgentDataBuilder(mm_useragent, null);
					 if (SMDSystemLogger.canLog(100)){
                                              SMDSystemLogger.debug( "[SLDQueryBuilder] updateAgentStatus asked with parameters , agentname : "+agentname+".");
						}
					builder.updatestatus(bout);
                                        if(this.mm_enableHttpDebugLog) {
                                          if (SMDPlugginLogger.canLog(100)){
                                                                                           SMDPlugginLogger.debug(
                                                                                              "[SLDQueryBuilder] xml data "+bout.toString());
                                                                                         }
                                        }
					post.setRequestEntity(new ByteArrayEntity(bout.toByteArray(),
							CONTENT_TYPE_XML));
					post.setHeader("Content-Length", String.valueOf(bout.size()));
		
				} catch (Exception e1) {
					throw new SLDAgentModelCreationException(e1);
				}
				final IResponse response = post.perform(con, true);
				if(response.getStatus()==401 || response.getStatus()==403){
                  SMDSystemLogger.error("[SLDQueryBuilder.updateAgentStatus] Access Denied, check the sld usr and password, to avoid to lock the account the sld registration is disabled.");
                  throw new AccessDeniedException("[SLD.updateAgentStatus] Access Denied, check the sld usr and password, to avoid to lock the account the sld registration is disabled.");
				}
				 if (SMDSystemLogger.canLog(100)){
                                               SMDSystemLogger.debug(
                                                 "[SLDQueryBuilder] " + 
                                                 "updateAgentStatus done , http code returned ="
                                                     +response.getStatus());
                                               }
				if (response.getStatus() != 200) {
					throw new CIMException("SLD error to update the diagnostics agent (httpcode="
							+ response.getStatus() + " )", null);
				}
			} finally {
				// close connection
				if (con != null)
					con.close();
			}
			
		
		} finally {
			// close wbem client
			if (client != null)
				client.disconnect();
		}
	}
  
	
	
	/**
	 * Return the status of sld configuration and connection
	 */
	public boolean isInitOk() {
          if (SMDSystemLogger.canLog(100)){
                                SMDSystemLogger.debug(
                                  "[SLDQueryBuilder] " +
                                  "sld connection status : "+
                                  ((mm_initConnectionOk) ? "VALID" : "INVALID"));
                              }
	  // Both the configuration and the last connection check must be valid.
	  return super.isSLDConfigurationInitOk() && mm_initConnectionOk;
	}
	
	
	/**
	 * @see com.sap.smd.agent.connection.sld.SLDConfigurationLoader#reloadSLDConf()
	 */
	public void reloadSLDConf() {
    // Order matters: the configuration is reloaded, then the connection is retested, then
    // listeners are notified so they observe the new isInitOk result.
    super.reloadSLDConf();
    this.updateTestConnectionStatus    ();
    super.notifyListenersForChanges();
	}
	
	/**
	 * Clean the object
	 */
	public void cleanup() {
          super.cleanup();
          // The next getInstance call builds a new instance and reruns the connection check;
          // references already held keep the old object.
          instance = null;
	}


        /**
         * @return true only if the checked connection to SLD is failed because of the CIM model is not 1.5.26.
         */
        public boolean isConnectionFailureBecauseCIMModelNot_1_5_26() {
          // True only when the last recorded failure was the model version check.
          return this
              .getConnectionCheckFailedID() == CHECK_SAP_MODEL_1_5_26_OR_HIGHER_FAILED;
        }

        /**
         * Return a constant 
         * @return the error number, "-1" means that no error detected
         * @see WBEMClientUtil
         */
        public byte getConnectionCheckFailedID() {
          // -1 means no failed check has been recorded.
          return this.mm_connectionCheckFailedID;
        }
}
