/*
 * Read-only access to a status as its name text.
 */
package com.sap.smd.api;

public abstract interface IAgentStatus
{
    public String getStatus();
}
