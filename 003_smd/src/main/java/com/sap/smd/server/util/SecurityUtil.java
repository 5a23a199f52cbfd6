/*
 * Answers who the caller is and whether they may act, using two security sources. getCurrentUser
 * and checkAuthorization read the engine's per-thread security context, which getCurrentSession
 * reaches by walking from the thread context to its security session. checkAuthorization compares
 * the caller against configured engine security roles and throws when none match.
 * isUserAuthorizedForRequest instead asks the user management factory for the user logged in with
 * an HTTP request and checks two fixed role names. getCurrentSession returns null instead of
 * throwing when the thread or security context cannot be reached.
 */
package com.sap.smd.server.util;

import com.sap.engine.frame.container.registry.ObjectRegistry;
import com.sap.engine.frame.core.thread.ClientThreadContext;
import com.sap.engine.interfaces.security.SecurityContext;
import com.sap.engine.interfaces.security.SecurityContextObject;
import com.sap.engine.interfaces.security.SecurityRole;
import com.sap.engine.interfaces.security.SecuritySession;
import com.sap.security.api.IRole;
import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.smd.SMDManager;
import com.sap.smd.api.AccessDeniedException;
import com.sap.smd.log.SMDLogger;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Security Helper Class used for checking the
 * current user and its role memberships
 */
public class SecurityUtil
{
	public static String getCurrentUser()
    {
        // A null at any step (no thread context, no security object or no principal) gives a null
        // user, logged only at debug level.
        SecuritySession session = getCurrentSession();
        String       currentUser = null;
        
        if (session != null)
        {
            Principal principal = session.getPrincipal();

            if (principal == null)
            {
                if (SMDLogger.canLog(100))
                {
                    SMDLogger.debug("[SMD][SecurityUtil] principal is null!");
                }
            }
            else
            {
                // The user name is the principal's toString text.
                currentUser = principal.toString();
            }
        }
        else
        {
            if (SMDLogger.canLog(100))
            {
                SMDLogger.debug("[SMD][SecurityUtil] Current session is null!");
            }
        }
        return currentUser;
    }

    public static void checkAuthorization( String action_label) throws AccessDeniedException{
    	
    	// check the roles Property
    	String checkingRole = SMDManager.getInstance().getServiceFrameProps().getProperty("smd.agent.role","administrators");
    	// The property holds a comma-separated role list, defaulting to "administrators". tokenize
    	// drops empty tokens, so an empty value or ",," yields zero roles and skips the check. "a,
    	// b" yields "a" and " b", trimmed below.
    	String[] roles = StringUtils.tokenize(checkingRole,',');
    	boolean authenticated = false;
    	if(roles.length == 0 ){
    		// no role configured: bypass check
    		authenticated = true;
    	}else{  // check All the roles ( ',' join )
    		boolean debug = SMDLogger.canLog(100);
            ObjectRegistry or = SMDManager.getInstance().getApplicationServiceContext().getContainerContext().getObjectRegistry();
            SecurityContext securityContext = (SecurityContext)or.getServiceInterface("security");
            // Any one role the caller holds grants access and ends the loop. A role name the
            // security context does not know is skipped, not treated as a denial.
            for ( int i = 0 ;  i< roles.length ; i++) {
	            String role = roles[i].trim();
				SecurityRole securityRole = securityContext.getAuthorizationContext().getSecurityRoleContext().getSecurityRole(role );
	            if (securityRole == null) {
	                // Debug messages print the whole configured list, not the single role being
	                // tested.
	                if (debug)
	                    SMDLogger.debug("[SecurityUtil.checkAuthorization] Authorization Check: Cannot determine role for '" + checkingRole + "'.");
	            }
	            else {
	                if (securityRole.isCallerInRole()) {
	                    if (debug)
	                        SMDLogger.debug("[SecurityUtil.checkAuthorization] Authorization Check: user is member of role: '" + checkingRole + "'.");
	                    authenticated = true;
	                    break;
	                } else {
	                    if (debug)
	                        SMDLogger.debug("[SecurityUtil.checkAuthorization] Authorization Check: user is not member of role: '" + checkingRole + "'.");
	                }
	            }
	        }
        }
    	if(!authenticated){
    			// The message names the action label and the configured role list.
    			throw new AccessDeniedException("Access denied - "+action_label+" requires some Security Roles: "+checkingRole);
    	}
    }
    
    private static SecuritySession getCurrentSession()
    {
        SecuritySession session = null;
        ClientThreadContext contextThread = null;
        try{
        // Any exception while reaching the thread system is swallowed and reported as no session.
        contextThread = SMDManager.getInstance().getApplicationServiceContext().getCoreContext().getThreadSystem().getThreadContext();
        }catch (Exception t){
        	return null;
        }
        if (contextThread == null)
        {
            if (SMDLogger.canLog(100))
            {
                SMDLogger.debug("[SMD][SecurityUtil]  Current thread context is null!");
            }
            return null;
        }

        try
        {
        	
            // Exceptions during this lookup are logged and leave session null.
            SecurityContextObject contextObject = (SecurityContextObject)contextThread.getContextObject("security");

            if (contextObject != null)
            {
                session = contextObject.getSession();
            }
            else
            {
                if (SMDLogger.canLog(100))
                {
                    SMDLogger.debug("[SMD][SecurityUtil] Current security thread context is null!");
                }
            }
        }
        catch (Exception e)
        {
            SMDLogger.exception("[SMD][SecurityUtil] ERROR: Current security thread context is null!",e);
        }
        
        return session;
    }

    /**
     * Logic for determining if this given request has been authorized.
     */
    public static boolean isUserAuthorizedForRequest(HttpServletRequest req, HttpServletResponse resp) {
        // if the user does not have the proper role(s), check will fail
        SMDLogger.debug("[SMD][SecurityUtil] Admin Check");

        IUser user = UMFactory.getAuthenticator().getLoggedInUser(req, resp);
        if (user == null) {
           SMDLogger.debug("[SMD][SecurityUtil] No user authenticated with this request");
           // With no logged-in user, forceLoggedInUser is asked to start a logon through the
           // response, and this request is refused.
           UMFactory.getAuthenticator().forceLoggedInUser(req, resp);
           return false;
        }
       
        // Short-circuit evaluation checks the second role only when the user lacks the first.
        return (isUserMemberOfRole(user, "Administrator")
                || isUserMemberOfRole(user, "SAP_JAVA_NWADMIN_CENTRAL"));
    }

    private static boolean isUserMemberOfRole(IUser user, String role) {
        try {
            // An unknown role and a UMException both yield false, so a lookup problem denies
            // access rather than granting it.
            IRole umeRole = UMFactory.getRoleFactory().getRoleByUniqueName(role);
            if (umeRole==null){
                SMDLogger.info("[SMD][SecurityUtil] UME role "+ role+" not found");
            	// be restrictive
            	return false;
            } else {
                SMDLogger.debug("[SMD][SecurityUtil] Checking user " + user.getName()+" against role "+ role);
                boolean result = user.isMemberOfRole(umeRole.getUniqueID(), true);
                SMDLogger.debug("[SMD][SecurityUtil] UME check on user " + user.getName()+" against role "+ role+" : "+ result );
                return result;
            }
        } catch (UMException e) {
            SMDLogger.exception("[SMD][SecurityUtil] ERROR: failed to check role membership for user " + user.getName(), e);
        }
    	return false;
    }
}
