/*
 * Declares getters for a short and a long description text.
 */
package com.sap.smd.server.exec;

public interface IDescription {

    public String getDescription();

    public String getLongDescription();

}
