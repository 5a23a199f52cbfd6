/*
 * Runs a low-priority daemon thread that tests the SLD connection on each cycle and, when the test
 * passes, publishes the agent's instance data with the startup time captured once in the
 * constructor. Between cycles the thread sleeps on mm_waitLock for the configured wakeup time.
 * reloadSLDConfiguration takes the same lock to restart a stopped thread and to wake a sleeping
 * one early. The single instance comes from getInstance, whose first call also registers it as a
 * configuration listener. stop only clears the flag, so the thread leaves after its current
 * attempt and wait.
 */
package com.sap.smd.agent.connection.sld.process;

import com.sap.sld.api.wbem.cim.CIM_Util;
import com.sap.sld.api.wbem.exception.CIMException;
import com.sap.smd.agent.connection.sld.ISLDConfigurationListener;
import com.sap.smd.agent.connection.sld.SLDConfigurationLoader;
import com.sap.smd.agent.connection.sld.SLDQueryBuilder;
import com.sap.smd.agent.connection.sld.error.SLDAgentModelCreationException;
import com.sap.smd.agent.connection.sld.error.SLDCredentialsMissingException;
import com.sap.smd.api.AccessDeniedException;
import com.sap.smd.log.SMDSystemLogger;
import com.tssap.dtr.client.lib.protocol.HTTPException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class SLDReg implements Runnable, ISLDConfigurationListener {

  /**
   * Created lazily by getInstance under the class lock.
   */
  private static SLDReg instance = null;

  /**
   * Loop flag read by the worker. start sets it; stop, an access-denied error and an interrupt
   * clear it.
   */
  private volatile boolean mm_running = false;

  /**
   * Marks the current worker. A thread that is no longer referenced here leaves run at its next
   * loop check, so a replacing start retires the older thread.
   */
  private volatile Thread mm_thread = null;

  /**
   * CIM date-time of construction, sent unchanged with every publication for the lifetime of this
   * instance.
   */
  private String mm_startupTime = null;

  private GregorianCalendar mm_nextTry = null;

  /**
   * Monitor shared by await and reloadSLDConfiguration. Waiting on it releases it, so a reload can
   * take it and notify the sleeper.
   */
  private Object mm_waitLock = new Object();

  /**
   * Private constructor.
   */
  private SLDReg() {
    // store the startup time.
    GregorianCalendar now = new GregorianCalendar();
    mm_startupTime = CIM_Util.toCIMDateTime(now.getTime());
    // The constructor runs once through getInstance, so the listener is added only once.
    SLDQueryBuilder.getInstance().addConfListener(this);
  }

  public void run() {
    while (mm_running && mm_thread == Thread.currentThread()) {
      try {
        // The status is refreshed before isInitOk is read, so the check below reflects this
        // cycle's test.
        SLDQueryBuilder.getInstance().updateTestConnectionStatus();
        // publish only if connection test ok
        if (SLDQueryBuilder.getInstance().isInitOk()) {
          SLDQueryBuilder.getInstance().registerAgentInstanceData(this.mm_startupTime);
          SMDSystemLogger.info("[SLD Registration " + SLDQueryBuilder.getInstance().getUrl_display()
                  + "] SLD Data of agent published to SLD Server with success.");
        }
      } catch (AccessDeniedException e) {
        SMDSystemLogger.exception("[SLD registration] Cannot post the sld request (Access Denied).", e);
        // Only this case ends the loop, and only after the wait in finally returns. Every other
        // failure is logged and retried after the wakeup time.
        this.mm_running = false;
      } catch (NumberFormatException e1) {
        SMDSystemLogger.exception("[SLD registration] Cannot post the sld request (bad sld port), next try in "
                + SLDQueryBuilder.getInstance().getSldRegwakeupTime() + " ms.", e1);
      } catch (MalformedURLException e1) {
        SMDSystemLogger.exception("[SLD registration] Cannot post the sld request (sld url malformed), next try in "
                + SLDQueryBuilder.getInstance().getSldRegwakeupTime() + " ms.", e1);
      } catch (IOException e1) {
        SMDSystemLogger.exception("[SLD registration] Cannot post the sld request (socket error), next try in "
                + SLDQueryBuilder.getInstance().getSldRegwakeupTime() + " ms.", e1);
      } catch (HTTPException e1) {
        SMDSystemLogger.exception("[SLD registration] Cannot post the sld request (http error), next try in "
                + SLDQueryBuilder.getInstance().getSldRegwakeupTime() + " ms.", e1);
      } catch (SLDCredentialsMissingException e) {
        SMDSystemLogger.exception("[SLD registration] Cannot post the sld request (sld user/pwd missing), next try in "
                + SLDQueryBuilder.getInstance().getSldRegwakeupTime() + " ms.", e);
      } catch (SLDAgentModelCreationException e) {
        SMDSystemLogger.exception(
                "[SLD registration] Cannot post the sld request (sld agent instance model malformed), next try in "
                        + SLDQueryBuilder.getInstance().getSldRegwakeupTime() + " ms.", e);
      } catch (Exception e) {
        SMDSystemLogger.exception("[SLD registration] Cannot post the request (unknown error), next try in "
                + SLDQueryBuilder.getInstance().getSldRegwakeupTime() + " ms.", e);
      } finally {
        // Placed in finally so that every cycle waits before the next attempt, whether it
        // succeeded or failed.
        await();
      }
    }
  }

  /**
   * Waits for the configured wakeup time or until the configuration is reloaded.
   */
  private void await() {
    synchronized (mm_waitLock) {
      try {
        // Created once, reset to now on every cycle and moved forward by the wakeup time. With
        // 60000 ms it reads the start of this wait plus 60s.
        if (mm_nextTry == null) {
          mm_nextTry = new GregorianCalendar();
        }
        mm_nextTry.setTimeInMillis(System.currentTimeMillis());
        mm_nextTry.add(Calendar.MILLISECOND, SLDQueryBuilder.getInstance().getSldRegwakeupTime());
        if (SLDQueryBuilder.getInstance().isInitOk() && SMDSystemLogger.canLog(300)) {
          displayInLogNextTry();
        }
        // Returns after the wakeup time, or earlier when reloadSLDConfiguration calls notifyAll. A
        // wakeup time of 0 makes Object.wait block until notified.
        mm_waitLock.wait(SLDQueryBuilder.getInstance().getSldRegwakeupTime());
      } catch (InterruptedException e) {
        SMDSystemLogger.exception("[SLD registration] thread stopped due to an unknown error.", e);
        // An interrupt stops the loop, as stop does.
        mm_running = false;
      }
    }
  }

  private void displayInLogNextTry() {
    if (SLDQueryBuilder.getInstance().isSLDConfigurationInitOk()) {
      // mm_nextTry stays null until the first await, so a reload that arrives before then logs
      // nothing.
      if ((mm_nextTry != null) && (mm_nextTry.getTime() != null)) {
        SMDSystemLogger.info("[SLD Registration " + SLDQueryBuilder.getInstance().getUrl_display()
                + "] SLD Data of agent will published again at " + mm_nextTry.getTime().toString());
      }
    }
  }

  /**
   * Synchronized so that concurrent first callers share one instance and the listener is
   * registered once.
   */
  public static synchronized SLDReg getInstance() {
    if (instance == null) {
      instance = new SLDReg();
    }
    return instance;
  }

  public boolean isRunning() {
    if (SMDSystemLogger.canLog(100)) {
      SMDSystemLogger.debug("[SLD registration] Thread running ? " + mm_running);
    }
    return mm_running;
  }

  public void start() {
    // Without a valid configuration the flag stays false. A later reload calls start again.
    if (SLDQueryBuilder.getInstance().isSLDConfigurationInitOk()) {
      mm_running = true;
      Thread sldrefThread = new Thread(this, "SLD-Registration");
      // As a daemon, the thread does not keep the JVM alive.
      sldrefThread.setDaemon(true);
      sldrefThread.setPriority(Thread.MIN_PRIORITY);
      // Assigned before the thread starts, so the new thread passes the identity check in run on
      // its first pass.
      mm_thread = sldrefThread;
      sldrefThread.start();
      if (SMDSystemLogger.canLog(100)) {
          SMDSystemLogger.debug("[SLD registration] Thread started.");
      }
    } else {
      mm_running = false;
    }
  }

  public void forcePublication() throws NumberFormatException, AccessDeniedException, MalformedURLException,
          IOException, HTTPException, SLDCredentialsMissingException, SLDAgentModelCreationException, CIMException {
    // Publishes on the caller's thread without the connection test or the wait, and passes every
    // failure to the caller.
    SLDQueryBuilder.getInstance().registerAgentInstanceData(mm_startupTime);
  }

  public void stop() {
    // Neither interrupts nor notifies the worker. It exits after the attempt in progress and its
    // wait.
    mm_running = false;
    if (SMDSystemLogger.canLog(300)) {
        SMDSystemLogger.debug("[SLD registration] Thread stopped.");
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.sap.smd.agent.connection.sld.ISLDConfigurationListener#reloadSLDConfiguration
   * (com.sap.smd.agent.connection.sld.SLDConfigurationLoader)
   */
  public void reloadSLDConfiguration(SLDConfigurationLoader conf) {
    synchronized (mm_waitLock) {
      // A stopped worker is restarted. A running one is woken by the notify below so the new
      // configuration takes effect at once.
      if (!mm_running) {
        if (SMDSystemLogger.canLog(300)) {
            SMDSystemLogger.debug("[SLD registration] Restart thread.");
        }
        start();
      }
      if (mm_waitLock != null) {
        mm_waitLock.notifyAll();
      }
      displayInLogNextTry();
    }
  }

}
