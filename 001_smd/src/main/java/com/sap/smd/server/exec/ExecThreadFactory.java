/*
 * Makes daemon threads inside a given ExecThreadGroup, named from a prefix, the group's namespace
 * and a per-factory counter.
 */
package com.sap.smd.server.exec;

import EDU.oswego.cs.dl.util.concurrent.ThreadFactory;

public class ExecThreadFactory implements ThreadFactory
{
    int                count = 0;
    private String     m_prefix;
    private ExecThreadGroup mm_tGroup = null;
    
    public ExecThreadFactory(ExecThreadGroup threadGroup,
                              String          prefix)
    {
        m_prefix            = prefix;
        mm_tGroup = threadGroup;
    }
    
    public Thread newThread(Runnable command)
    {
        count++;
        
        // For prefix ExRun in namespace default the third thread made is named ExRun:default_3.
        String threadName = new StringBuffer(50).append(m_prefix).append(":").append(mm_tGroup.getNameSpace()).
																append("_").append(count).toString();
        
        Thread newT = new Thread(mm_tGroup, command, threadName);
        
        // Daemon threads do not keep the JVM running.
        newT.setDaemon(true);
        
        return newT;
    }
}
