/*
 * Opens file-based secure stores through SecStoreFS and caches the agent's own store in a static
 * field. getSecureStore opens a new store on every call. getAgentSecureStore opens the store at
 * the default path once and returns the cached object until invalidSectoreCache clears it. All
 * three methods lock the class, so clearing and caching never interleave.
 */
package com.sap.smd.agent.security;

import com.sap.security.core.server.secstorefs.SecStoreFS;
import com.sap.smd.agent.launcher.Constants;
import com.sap.smd.log.SMDSystemLogger;

public class SecureStorage {

  private static SecStoreFS mm_ssfs = null;

  /**
   * The next getAgentSecureStore call opens the store from disk again.
   */
  public static synchronized void invalidSectoreCache() {
    mm_ssfs = null;
  }

  /**
   * @param fileName
   * @param keyFileName
   * @return
   * @throws SecureStorageException
   */
  public static synchronized SecStoreFS getSecureStore(String fileName, String keyFileName) throws SecureStorageException {

    SecStoreFS SSFS = new SecStoreFS();

    try {
      SSFS.setFilenames(fileName, keyFileName);

      // Stores that need an interactive key dialog are rejected. The catch below wraps this
      // exception like any other.
      if (SSFS.isKeyDialogRequiredForThisInstance()) {
        throw new UnsupportedOperationException("Key dialog for Sec store not supportes");
      }

      SSFS.openExistingStore();

      return      SSFS;
    } catch (Throwable t) {
      // Every Throwable, errors included, is logged to console and file, then rethrown as
      // SecureStorageException with the cause kept.
      SMDSystemLogger.exception(t.getClass().getName(), t, SMDSystemLogger.LOCATION_CONSOLELOG | SMDSystemLogger.LOCATION_FILELOG);
      throw new SecureStorageException("Getting Secure Store failed: " + t.getMessage(), t);
    }

  }

  /**
   * Get the agent's secure store, cached after the first call.
   * @return
   * @throws SecureStorageException
   */
  public static synchronized SecStoreFS getAgentSecureStore() throws SecureStorageException {
    if (mm_ssfs != null) {
      return mm_ssfs;
    }
    // The cache is set only on success. After a failure it stays null, so the next call tries
    // again.
    mm_ssfs = getSecureStore(getAgentSecureStorePathName(), null);
    return mm_ssfs;
  }

  /**
   * Get the default path name for the agent store.
   * @return
   */
  public static String getAgentSecureStorePathName() {
    return Constants.FILE_SECSTORE_PROPERTIES.getAbsolutePath();
  }

}
