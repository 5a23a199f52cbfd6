// Stand-in for the engine's service entry point: started with the service's context, stopped at shutdown.
package com.sap.engine.frame;

public interface ApplicationServiceFrame {

    void start(ApplicationServiceContext context) throws ServiceException;

    void stop() throws ServiceRuntimeException;
}
