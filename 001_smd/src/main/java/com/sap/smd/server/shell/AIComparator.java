/*
 * Orders agent information records by one string attribute, chosen by a selector code given at
 * construction. When two records tie on that attribute, their canonical host names decide the
 * order. A null or unrecognised selector sorts by canonical host name alone.
 */
package com.sap.smd.server.shell;

import com.sap.smd.server.manager.SMDRepository;

import java.util.Comparator;

public class AIComparator implements Comparator {
	/**
	 * Null or any code other than KEY, ID, IP, HN, FQHN and AV falls through to the canonical host
	 * name.
	 */
	String mm_sortBy=null;

	public AIComparator() {
	}
	
	public AIComparator(String sortBy) {
		mm_sortBy=sortBy;
	}
	
	/**
	 * Both arguments are cast to SMDRepository.AgentInformation, so sorting a collection with any
	 * other element type throws ClassCastException.
	 */
	public int compare(Object ai1, Object ai2) {
		String value1;
		String value2;
		if(mm_sortBy==null || mm_sortBy.equals("CHN")) {
			value1=((SMDRepository.AgentInformation)ai1).getCanonicalHostName();
			value2=((SMDRepository.AgentInformation)ai2).getCanonicalHostName();
		} else if(mm_sortBy.equals("KEY")) {
			value1=((SMDRepository.AgentInformation)ai1).getAgentKey();
			value2=((SMDRepository.AgentInformation)ai2).getAgentKey();
		} else if(mm_sortBy.equals("ID")) {
			value1=((SMDRepository.AgentInformation)ai1).getAgentID();
			value2=((SMDRepository.AgentInformation)ai2).getAgentID();
		} else if(mm_sortBy.equals("IP")) {
			value1=((SMDRepository.AgentInformation)ai1).getIpAddress();
			value2=((SMDRepository.AgentInformation)ai2).getIpAddress();
		} else if(mm_sortBy.equals("HN")) {
			value1=((SMDRepository.AgentInformation)ai1).getShortHostName();
			value2=((SMDRepository.AgentInformation)ai2).getShortHostName();
		} else if(mm_sortBy.equals("FQHN")) {
			value1=((SMDRepository.AgentInformation)ai1).getLocalHostName();
			value2=((SMDRepository.AgentInformation)ai2).getLocalHostName();
		} else if(mm_sortBy.equals("AV")) {
			value1=((SMDRepository.AgentInformation)ai1).getVersion();
			value2=((SMDRepository.AgentInformation)ai2).getVersion();
		} else {
			value1=((SMDRepository.AgentInformation)ai1).getCanonicalHostName();
			value2=((SMDRepository.AgentInformation)ai2).getCanonicalHostName();
		}
		// Only a tie on the selected attribute reaches the host-name comparison below. With the
		// default selector, that step compares the same two values again and returns 0.
		int result=value1.compareTo(value2);
		if(result!=0) {
			return result;
		}
		value1=((SMDRepository.AgentInformation)ai1).getCanonicalHostName();
		value2=((SMDRepository.AgentInformation)ai2).getCanonicalHostName();
		result=value1.compareTo(value2);
		return result;
	}
	
}
