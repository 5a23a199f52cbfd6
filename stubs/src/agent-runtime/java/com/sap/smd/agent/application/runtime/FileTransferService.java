// Stand-in for the file transfer service of the agent's runtime application, which can't be had: the
// files of an application (the key) live in its configuration folder applications.config/<key>/, the
// folder the registration fills. The third argument of sendFile is not used by this stand-in.
package com.sap.smd.agent.application.runtime;

import com.sap.smd.agent.deploy.DeploymentException;
import com.sap.smd.agent.deploy.DeploymentManager;
import com.sap.smd.api.io.IRemoteFile;
import com.sap.smd.api.io.server.RemoteFile;
import com.sap.smd.api.service.ISMDFileTransferService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.rmi.RemoteException;

public class FileTransferService implements ISMDFileTransferService {

  private File getFolder(String key) {
    return new File(DeploymentManager.getInstance().getAppCfgDir(), key);
  }

  public IRemoteFile getFile(String key, String filePath) throws RemoteException {
    try {
      File file = new File(getFolder(key), filePath);
      return new RemoteFile(new FileInputStream(file), file.getName());
    } catch (FileNotFoundException e) {
      throw new RemoteException("Cannot read " + filePath + " of " + key, e);
    }
  }

  public File sendFile(String key, IRemoteFile fileObject) throws RemoteException {
    File folder = getFolder(key);
    folder.mkdirs();
    try {
      return DeploymentManager.getInstance().copyFileInDir(fileObject, folder);
    } catch (DeploymentException e) {
      throw new RemoteException("Cannot write a file of " + key, e);
    }
  }

  public File sendFile(String key, IRemoteFile fileObject, boolean executable) throws RemoteException {
    return sendFile(key, fileObject);
  }

  public boolean deleteFile(String key, String filePath) throws RemoteException {
    return new File(getFolder(key), filePath).delete();
  }
}
