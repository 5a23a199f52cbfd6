/*
 * Maps a numeric access-denied cause code to a constant-style name for log or error text. Codes 0
 * through 18 each have their own name, and any other byte value, including negative ones, yields
 * "UNKNOWN CAUSE".
 */
package com.sap.smd.agent.connection;

/**
 * Helper to format exception cause. <br>
 */
public class J2EEAccessDeniedMsgHelper {

	/**
	 * Compares the code against each value in turn. For example, a cause of 3 returns
	 * "USER_IS_LOCKED", while 19 or -1 match no branch and fall through to the final else.
	 */
	public static String formatExceptionCause(byte cause) {
		if (cause == 0) {
			return "WRONG_USERNAME_PASSWORD_COMBINATION";
		} else if (cause == 1) {
			return "PASSWORD_EXPIRED";
		} else if (cause == 2) {
			return "USER_IS_CURRENTLY_NOT_VALID";
		} else if (cause == 3) {
			return "USER_IS_LOCKED";
		} else if (cause == 4) {
			return "CERTIFICATE_IS_NOT_TRUSTED";
		} else if (cause == 5) {
			return "NO_USER_MAPPED_TO_THIS_CERTIFICATE";
		} else if (cause == 6) {
			return "SAP_LOGON_TICKET_HAS_EXPIRED";
		} else if (cause == 7) {
			return "SAP_LOGON_TICKET_IS_NOT_TRUSTED";
		} else if (cause == 8) {
			return "UNABLE_TO_CREATE_SAP_LOGON_TICKET";
		} else if (cause == 9) {
			return "EMERGENCY_USER_IS_ACTIVE";
		} else if (cause == 10) {
			return "UNABLE_TO_PASS_SAP_LOGON_TICKET ";
		} else if (cause == 11) {
			return "UNABLE_TO_GET_SAP_LOGON_TICKET ";
		} else if (cause == 12) {
			return "DIGEST_CREDENTIALS_NOT_VALID ";
		} else if (cause == 13) {
			return "P4_TICKET_NOT_VALID ";
		} else if (cause == 14) {
			return "ACTIVE_USERS_LIMIT_RECHED ";
		} else if (cause == 15) {
			return "USER_ALREADY_LOGGED_IN ";
		} else if (cause == 16) {
			return "USER_NOT_LOGGED_IN ";
		} else if (cause == 17) {
			return "NO_LOGIN_MODULE_SUCCEEDED ";
		} else if (cause == 18) {
			return "IO_EXCEPTION ";
		} else {
			return "UNKNOWN CAUSE";
		}
	}
}
