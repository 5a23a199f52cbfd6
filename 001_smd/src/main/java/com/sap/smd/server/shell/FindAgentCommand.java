/*
 * Implements find_agent, which reports how the name or address given as the first argument
 * resolves through three separate mechanisms in turn: a plain InetAddress lookup,
 * SMDManager.resolveHostName and SMDManager.getSMDAgent. Each section prints its own heading and
 * then either what it found or a failure line. A failure in one section does not stop the next,
 * and any arguments after the first are ignored.
 */
package com.sap.smd.server.shell;

import com.sap.engine.interfaces.shell.Environment;
import com.sap.smd.SMDManager;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.server.manager.SMDException;
import com.sap.smd.server.manager.SMDHostName;
import com.sap.smd.server.manager.SMDInternalNameResolver;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;

public class FindAgentCommand extends GenericShellCommand {


    public FindAgentCommand(SMDShellManager shellManager)
    {
        super(shellManager);
    }

    public String getHelpMessage() {
        return "Retrieve an agent from name, fully name or IP, use all smd server resolver mechanism (ex find_agent localhost)"; 
    }

    public String getName() {
        return "find_agent"; 
    }

    
    public void exec(Environment env, InputStream is, OutputStream os,
            String[] args) {
        PrintStream buffer = new PrintStream(os);
        // Null or empty args print only the help text.
        if (args == null || args.length <= 0)
        {
            buffer.println(getHelpMessage());
        }
        else
        {
           String agentname = args[0];
           buffer.println("Resolve agent name'" + agentname +"'");
           buffer.println();
           buffer.println("By InetAddress.");
           buffer.println("---------------------------------\n");
           try
           {
               // Every address found for the name is printed as its canonical host name and its
               // host name, separated by a tab. An unresolvable name ends up in the
               // UnknownHostException handler below.
               InetAddress[] inetadds = InetAddress.getAllByName(agentname);
               if (inetadds == null)
               {
                   buffer.println("Cannot resolve the hostname by InetAddress.");
               }
               else
               {
                   buffer.println("Ok, find:\n");
                   for (int i = 0; i < inetadds.length; i++) {
                    InetAddress address = inetadds[i];
                    buffer.println(address.getCanonicalHostName() + "\t" + address.getHostName());
                }
               }
           } catch (UnknownHostException e1) {
               buffer.println("Cannot resolve the hostname by InetAddress. ("+e1.toString()+")");
           }
           
           buffer.println();
           buffer.println("By SMDManager.resolveHostName().");
           buffer.println("---------------------------------\n");
           try
           {
               // Both a null result and an SMDException are reported as a failure to resolve. A
               // found result is read as an SMDInternalNameResolver to print the former agent
               // name.
               SMDHostName  smdhost = SMDManager.getInstance().resolveHostName(agentname);
               if (smdhost == null)
               {
                   buffer.println("Cannot resolve the hostname by SMDManager.resolveHostName.");
               }
               else
               {
                   buffer.println("Ok, find "+((SMDInternalNameResolver)smdhost).getFormerAgentName());   
               }
           } catch (SMDException e2) {
               buffer.println("Cannot resolve the hostname by SMDManager.resolveHostName. ("+e2.toString()+")");
           }
           buffer.println();
           buffer.println("By SMDManager.getSMDAgent().");
           buffer.println("---------------------------------\n");
           // A null handle is reported as not found. Otherwise the canonical host name, host name,
           // address and id are each read from the handle by a call that may throw
           // RemoteException, which is printed.
           ISMDAgentHandle smdhost = SMDManager.getInstance().getSMDAgent(agentname);
           if (smdhost == null) 
           {
               buffer.println("Cannot resolve the hostname by SMDManager.getSMDAgent().");
           }
           else
           {
               try {
                buffer.println("Ok, find "+smdhost.getCanonicalHostName() +" / "+smdhost.getHostName()+" / "+smdhost.getHostAddress()+ " / "+smdhost.getId());
            } catch (RemoteException e) {
                buffer.println("Cannot resolve the hostname by SMDManager.getSMDAgent(). ("+e.toString()+")");
            }   
           }
        }
        
        
        
    }
}
