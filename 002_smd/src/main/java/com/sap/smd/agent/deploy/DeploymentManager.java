package com.sap.smd.agent.deploy;

import com.sap.engine.lib.jar.JarExtractor;
import com.sap.smd.agent.SMDAgent;
import com.sap.smd.api.deploy.IApplicationInfo;
import com.sap.smd.api.io.BulkPacket;
import com.sap.smd.api.io.IFilePacket;
import com.sap.smd.api.io.IRemoteFile;
import com.sap.smd.api.util.FileUtils;
import com.sap.smd.log.SMDSystemLogger;
import com.sap.smd.server.util.FileSystemUtils;
import com.sap.smd.util.profile.JStartupProfileHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * DeploymentManager is responsible for deploying plugins to the agent.
 * 
 */
public final class DeploymentManager  {
    
    private static final String DEPLOYMENTFAILED_FILE = ".deploymentfailed";
    private static DeploymentManager mm_instance;
    public static final String PLUGIN_DIR = "applications";
    public static final String ARCHIVE_DIR = "applications.archives";
    public static final String BOOTSTRAP_DIR = "bootstrap";
    public static final String TEMP_DIR = "temp";


    //folder to deploy the *.war files
    private File mm_pluginDir;
    
    // SMD Agent home folder
    private File mm_workingDir;
    private String mm_pluginPath;
    private String mm_workingPath;
    
    //folder keeping the original archives
    private String mm_archivePath;
    
    private static final int READ_REMOTE_BUFFER_SIZE = 2048;
    private File mm_appCfgDir;
    private String mm_appCfgPath;

    private Boolean mm_smdServerSupportsBulkRead = null;

    /**
     * Whether the received archives are also kept in the archive folder.
     */
    private boolean mm_keepOriginalArchive = false;
    
    private DeploymentManager() throws DeploymentException {
    }
    
    private void init() throws DeploymentException {
        File workingDir = new File(JStartupProfileHelper.getSMDAgentPath());
        
        File plugdir = new File(workingDir, PLUGIN_DIR);
        File archivePath = new File(workingDir,ARCHIVE_DIR);
        File appConfigDir = new File(workingDir, "applications.config");
        
        // Uses mkdir, so the agent home from the startup profile must already exist.
        if(!plugdir.exists() && !plugdir.mkdir()) {
            throw new DeploymentException("Cannot create  plugin directory : " + plugdir.toString());
        }
        
        if (!appConfigDir.exists() && !appConfigDir.mkdir()) {
            throw new DeploymentException("Cannot create  application configuration directory : " + appConfigDir.toString());
        }
        
        // Archive keeping is off unless the property is "true", in any case. The archive folder is
        // not created here; installPlugin creates it on demand.
        final String keep_archives = SMDAgent.getRuntimeProperties(true).getProperty("smd.agent.application.keep.archives","false");
        mm_keepOriginalArchive = "true".equalsIgnoreCase(keep_archives);

        try {
            // plugin directory
            mm_pluginDir = plugdir;
            // Canonical paths are kept alongside the File objects so callers can compare them with
            // resolved paths.
            mm_pluginPath = plugdir.getCanonicalPath();
            
            // working directory
            mm_workingDir  = workingDir;
            mm_workingPath = workingDir.getCanonicalPath();
            
            // application config directory
            mm_appCfgDir=appConfigDir;
            mm_appCfgPath=appConfigDir.getCanonicalPath();
            
            // archive path
            mm_archivePath = archivePath.getCanonicalPath();
            
            SMDSystemLogger.info("Agent path: " + mm_workingDir);
            SMDSystemLogger.info("Agelets path: " + mm_pluginPath);
            SMDSystemLogger.info("Agelets configuration path: " + mm_appCfgPath);
        } catch (IOException ioe) {
            throw new DeploymentException(ioe);
        }
    }
    
    /**
     * Diagnostic entry point that prints every system property. It does not touch deployment
     * state.
     */
    public static void main(String[] args) {
        Enumeration en = System.getProperties().keys();
        while (en.hasMoreElements()) {
            String element = (String) en.nextElement();
            System.out.println("Property : " +element + ", value : " + System.getProperties().getProperty(element));
        }
    }
    /**
     * Returns the plugin directory
     * 
     */
    public File getPluginDir() {
        return mm_pluginDir;
    }
    
    public File getWorkingDir() {
        return mm_workingDir;
    }
    
    /**
     * Returns the plugin path
     * 
     */
    public String getPluginPath()   {
        return mm_pluginPath;
    }
    
    public String getWorkingPath() {
        return mm_workingPath;
    }
    
    /**
     * Factory method for the singleton class.
     * @return  DeploymentManager
     */
    public static synchronized DeploymentManager getInstance() {
        // Lazy creation under the class lock. A failing init surfaces as an unchecked
        // RuntimeException.
        if (mm_instance == null)    {
            try {
                mm_instance = new DeploymentManager();
                mm_instance.init();
            } catch (DeploymentException de) {
                throw new RuntimeException(de);
            }
        }
        return mm_instance;
    }
 
    /**
     * Expands the archive file under the expandDir.
     * For a .war file only the WEB-INF content is expanded.
     * 
     * @param is    the input stream loaded from the archive file
     * @param fileName  the archive file name, used for the target folder name
     *                  and for guessing its type
     * @param expandDir	the directory where to expand the archive file
     */
    public void expandArchive(InputStream is,
                              String fileName,
                              File expandDir)
													
        throws DeploymentException {
        String canonName = null;
        int idx = -1;
        // The name must end in a dot followed by exactly three characters, so the last '.' must
        // sit at length - 4. For "foo_1.2.3.war" (length 13) the last dot is at index 9, which
        // passes; "foo.jsp2" or "foo" is rejected. Only ".war", in any case, restricts extraction
        // to WEB-INF; any other three-letter extension expands the whole archive.
        if ((idx = fileName.lastIndexOf('.')) != (fileName.length() - 3 - 1)) {
            throw new DeploymentException("Invalid file name : " + fileName +
                                          ". Must be 'xxxpluginnamexxx_N.N.N.war' .");
        }
        canonName = fileName.substring(0, idx);
        final String extension = fileName.substring(idx, fileName.length());

        String fromDirInZipHierarchy =
            extension.toLowerCase().equals(".war") ? "WEB-INF" : null;
        
        
        final File destDir = new File(expandDir, canonName);
        try {
            if (!isInsideDir(expandDir, destDir)) {
                throw new DeploymentException("Invalid file name : " + fileName +
                                              ". The target folder is not inside " + expandDir.getAbsolutePath() + ".");
            }
        } catch (IOException ioe) {
            throw new DeploymentException(ioe);
        }
        boolean extracted = false;
        // The marker lives inside destDir. It is deleted after a complete extraction and created
        // on any failure, so listPlugins skips a partly written folder. If destDir could not be
        // created, the marker cannot be written either, and that is only logged.
        final File failureMarker = new File(destDir, DEPLOYMENTFAILED_FILE);

        try {
            extractCompressedStream(is, fromDirInZipHierarchy, destDir, true);
            extracted = true;
            failureMarker.delete();
        } finally {
            if (!extracted) {
                try {
                    failureMarker.createNewFile();
                } catch(IOException e) {
                    SMDSystemLogger.exception("[DeploymentManager] cannot mark the folder " + destDir.getAbsolutePath() + " as corrupted.",e);
                }
            }
        }
    }
        
    private static final String UNENCRYPTED_FILE_SUFFIX = "_notencrypted";
    
    /**
     * Expands an .ear or .war file under the expandDir.
     * The .war files contained in an .ear file are expanded one by one.
     * 
     * @param file the archive file
     * @param expandDir the directory where to expand the archive file
     */
    public void expandArchive(File file, File expandDir)
        throws DeploymentException, IOException {
        // The .ear contents go to temp/<ear name> and are removed afterwards in every case. Only
        // entries ending in ".war", ".WAR" or ".War" are extracted, and each one is expanded into
        // its own folder under expandDir.
        if (file.getName().toLowerCase().endsWith(".ear")) {
            File tempwar = new File(getInstance().getWorkingPath(), TEMP_DIR);
            tempwar = new File(tempwar, file.getName());
            if (tempwar.exists()) {
                FileUtils.removeDir(tempwar);
            } else {
                tempwar.mkdirs();
            }
            
            // extract only the contained .war files
            Vector filters = new Vector();
            filters.add(".war");
            filters.add(".WAR");
            filters.add(".War");
            try {
                new JarExtractor().extractJar(file.getAbsolutePath(), tempwar.getAbsolutePath(), filters);
                File[] wars = tempwar.listFiles();
                for (int i = 0; i < wars.length; i++) {
                    expandArchive(new FileInputStream(wars[i]), wars[i].getName(), expandDir);
                }
            } finally {
                FileUtils.removeDir(tempwar);
            }
        } else if (file.getName().toLowerCase().endsWith(".war")) {
            expandArchive(new FileInputStream(file), file.getName(), expandDir);
        }
    }

    /**
     * Expands an archive file into the destination folder.
     * 
     * The target folder is deleted first if deleteDestination is set.
     * 
     * @param is the input stream containing compressed data
     * @param fromDirInZipHierarchy not null folder which will be extracted, if null the whole hierarchy will be extracted
     * @param destDir folder where to expand the archive
     * @param deleteDestination if set destination folder is deleted before extraction starts
     * @throws DeploymentException
     */
    private void extractCompressedStream(InputStream is,
    		                             String fromDirInZipHierarchy,
    		                             File destDir,
    		                             boolean deleteDestination)
        throws DeploymentException {
    	
        // delete the target folder
        if (destDir.exists() && deleteDestination) {
        	try {
                FileSystemUtils.removeFolderRecursively(destDir, true);
            }
        	catch(IOException deleteError) {
                throw new DeploymentException("Cannot delete folder " + destDir.getAbsolutePath() + ".", deleteError);
            }
        }
        
        // create the target folder
        if(!destDir.mkdir() && !destDir.exists()) {
            throw new DeploymentException("Cannot create folder : " + destDir.toString());
        }
        
        ZipInputStream zipis = new ZipInputStream(is);
        try {
            if(zipis == null || zipis.available() == 0){
                throw new DeploymentException("Invalid ZipInputStream, should be not null and contain zip entries");
            }
        } catch(IOException exc){
            throw new DeploymentException("Unable to get Zip input stream status.", exc); 
        }

        try {
            List l = new ArrayList();
            ZipEntry zipentry;
            while ((zipentry = zipis.getNextEntry())!= null) {
                SMDSystemLogger.getLocation().logT(200,"Zip entry:"+zipentry.getName());
                if (zipentry.getName().indexOf(UNENCRYPTED_FILE_SUFFIX) == -1){
                    extractZipEntry(zipis, zipentry,destDir.toString()+File.separatorChar, fromDirInZipHierarchy);
                    zipis.closeEntry();
                } else {
                    l.add(zipentry);
                    continue;
                }
            }

            Iterator iter = l.iterator();
            ZipEntry jarentry;
            while (iter.hasNext()) {
                jarentry = (ZipEntry)iter.next();
                extractZipEntry(zipis, jarentry,destDir.toString()+File.separatorChar, fromDirInZipHierarchy);
                zipis.closeEntry();
            }

        } catch(OutOfMemoryError oom) {
            SMDAgent.handleOOM(oom);
        } catch (Throwable exc){
            try {
                zipis.close();
            } catch (IOException closeError) {
                SMDSystemLogger.exception("[DeploymentManager] cannot close zip stream.", closeError);
            }
            throw new DeploymentException("Cannot expand zip entry. ", exc);
            
        }

        try {
            zipis.close();
        } catch (IOException exc) {
            throw new DeploymentException("Cannot close zip stream. ",exc);
        }
    }
    
    /**
     * Extract a zip entry from stream
     *
     * @param zis ZipInputStream, to get the content
     * @param ze ZipEntry, the representation of the entry to extract
     * @param dest String
     * @param fromDir string, restricts extraction to a sub dir of the hierarchy (null for extracting everything)
     * @throws ZipException
     * @throws IOException
     */
    private void extractZipEntry(ZipInputStream zis, ZipEntry ze, final String dest, String fromDir)
        throws ZipException, IOException {

        try {
            String targetFileName = ze.getName();
        	if((fromDir != null) && !ze.getName().toLowerCase().startsWith(fromDir.toLowerCase())) {
        		return;
        	}
            
            if( fromDir != null) {
                StringBuffer strbuf = new StringBuffer(targetFileName);
                // Removes the fromDir prefix plus the separator after it. For example,
                // "WEB-INF/classes/A.class" becomes "classes/A.class". The prefix test above
                // ignores case, so "web-inf/..." is stripped in the same way.
                strbuf.delete(0,fromDir.length() + 1);
                targetFileName = strbuf.toString();
            }

            File file = new File ( dest+targetFileName );
            File fileToDelete = new File(dest+targetFileName +UNENCRYPTED_FILE_SUFFIX);

            // skip entries which would be written outside the target folder
            String canonicalDest = new File(dest).getCanonicalPath();
            String canonicalFile = file.getCanonicalPath();
            if (!canonicalFile.equals(canonicalDest)
                    && !canonicalFile.startsWith(canonicalDest + File.separator)) {
                return;
            }

            if ( ze.isDirectory() ) {
                if ( !file.exists() ) {
                    createDir(file);
                }else{
                    createDir(file);
                }
            } else {
                if ( !file.getParentFile().exists() ) {
                    createDir(file.getParentFile());
                }

                // A plain entry replaces any sibling file carrying the "_notencrypted" suffix, so
                // only one of the two remains.
                fileToDelete.delete();

                final BufferedOutputStream bos =
                    new BufferedOutputStream(new FileOutputStream(file));
                try {
                    final byte[] inbuf = new byte[READ_REMOTE_BUFFER_SIZE];

                    int i;
                    while((i = zis.read(inbuf, 0, READ_REMOTE_BUFFER_SIZE)) !=
                          -1) {
                        bos.write(inbuf, 0, i);
                    }
                    bos.flush();
                } finally {
                    bos.close();
                }
            }
        } catch (ZipException zee){
            throw zee;
        } catch (IOException ioe){
            throw ioe;
        }
    }
    

    private void createDir(File dir) throws IOException {
        // mkdirs also returns false when the directory already exists, so exists() separates that
        // case from a real failure.
        if(!dir.mkdirs() && !dir.exists()) {
            throw new IOException("Cannot create directory : " + dir.getName());
        }
    }

    /**
     * Returns true only for a path strictly below dir after canonicalisation. The base gets a
     * trailing separator, so "/a/apps" does not accept "/a/appsX", and the length check rejects
     * dir itself. For example, "/a/apps/../x" resolves to "/a/x" and is refused.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator)
               && path.length() > base.length() + 1;
    }
    
    /**
     * Removes a plugin from the plugin path.
     * @param pluginName a plugin name
     * @param version a version of the plugin
     */
    public void removePlugin(final String pluginName, String version) 
        throws DeploymentException {
    	
        File[] matchedPlugins = getPluginDir().listFiles(new FileFilter(){
            public boolean accept(File file){
                return file.getName().equals(pluginName) ||
                       file.getName().startsWith(pluginName +"_");
            }
        });
        
        // listFiles returns null only when the plugin directory cannot be listed. An empty match
        // is not an error, and the method then goes on to the archive cleanup.
        if(matchedPlugins == null) {
            throw new DeploymentException("Plugin "+ pluginName + ", version "+ version + " does not exists.");
        }

        for(int i = 0; i < matchedPlugins.length; i++) {
            File file = matchedPlugins[i];
            // With a null version, only a folder named exactly pluginName is removed, and
            // versioned folders are left alone.
            if(version == null) { //a latest version of the plugin with no version string will be deleted.
            	if(file.getName().startsWith(pluginName + "_")) {
                    continue;
                }
            	
            	try {
                    FileSystemUtils.removeFolderRecursively(file, true);
                }
            	catch(IOException deleteError) {
                    throw new DeploymentException("Cannot remove folder " + file.getAbsolutePath()  , deleteError);
                }
            }
            
            // "*" removes every folder named pluginName or starting with pluginName_. Any other
            // version removes only the first folder ending in "_" + version and then stops.
            if("*".equals(version)) {
                try {
                    FileSystemUtils.removeFolderRecursively(file, true); 
                }
                catch(IOException deleteError) {
                    throw new DeploymentException("Cannot remove folder " + file.getAbsolutePath() , deleteError);
                }
            }
            else 
            if(file.getName().endsWith("_" + version)){
            	try {
                    FileSystemUtils.removeFolderRecursively(file, true);
                    break;
                }            	
            	catch(IOException deleteError) {
                    throw new DeploymentException("Cannot remove folder " + file.getAbsolutePath() , deleteError);
                }                
            }
        }
        
        //if no original archive is kept, there is nothing more to remove
        if(! mm_keepOriginalArchive) {
        	return;
        }
        
        // try to remove them from the archive folder
        final File archDir = new File(mm_archivePath);
        if( archDir.exists()){
            if( "*".equals(version)){
                deleteAllFilenameStartsWith(mm_archivePath,pluginName);
            } else {
                deleteAllFilenameStartsWith(mm_archivePath, pluginName+"_"+version);
            }
        }
    }
    
    /**
     * List the names of the currently deployed plugins.
     * 
     * @return an array of Strings contain plugin name, version and state delimited
     *  by ";"
     */
    public String[] listPlugins()
    {
        File[] plugins = mm_pluginDir.listFiles(new FileFilter()  {
                public boolean accept(File pathname) {
                    // Only directories count as plugins. Folders with the failure marker or with
                    // no content are left out and logged.
                    if(pathname.isDirectory()) {
                        final File  error = new File(pathname, DEPLOYMENTFAILED_FILE);
                        if(error.exists()) {
                            SMDSystemLogger.warning("Skipped the folder " + pathname  + " for the agent application list creation because the data are corrupted.");
                            return false;
                        }
                        File[] subfiles = pathname.listFiles();
                        if( subfiles == null || subfiles.length == 0){
                            SMDSystemLogger.warning("Skipped the folder " + pathname  + " for the agent application list creation because the folder is empty.");
                            return false;
                        }
                        
                        return true;
                    }
                    else {
                        return false;
                    }                    
                }
            });
            
            String[] pluginInfo;
            if(plugins == null) {
                pluginInfo = new String[0];
            }
            else {
                pluginInfo  = new String[plugins.length];
                for(int i = 0; i < plugins.length; i++) {
                    
                    File plugin = plugins[i];
                    String pluginFullName = plugin.getName();
                    StringBuffer buffer = new StringBuffer();
                    String   pluginName = pluginFullName;
                    String version = "";
                    
                    int index = pluginFullName.indexOf('_');
                    
                    if(index != -1) {
                        // Splits at the first '_'. For example, "foo_1.2.3" gives
                        // "foo;1.2.3;deployed", and "foo" gives "foo;;deployed". A name that
                        // itself contains '_' is split at that underscore.
                        version     = pluginFullName.substring(index + 1);
                        pluginName = pluginFullName.substring(0, index);
                    }
                    
                    buffer.append(pluginName).append(";").append(version);
                    
                    buffer.append(";").append("deployed");
                    
                    pluginInfo[i] = buffer.toString();
                }
            }
            
            return pluginInfo;
    }
    
    /**
     * Copies the file represented by remoteFile into the given directory. Returns the
     * file object representing the file.
     * @param remoteFile a stream wrapper for a file
     * @param targetDir a directory in which the received file is copied to.
     */
    public File copyFileInDir(IRemoteFile remoteFile, File targetDir)
        throws DeploymentException {

        final FileOutputStream fos;
        File tempFile = null;
        try {
            tempFile = new File(targetDir, remoteFile.getName());
            // Rejects remote names that would resolve outside targetDir or to targetDir itself,
            // before any file is opened.
            if (!isInsideDir(targetDir, tempFile)) {
                throw new DeploymentException("Invalid file name : " + remoteFile.getName() +
                                              ". The file is not inside " + targetDir.getAbsolutePath() + ".");
            }
            fos = new FileOutputStream(tempFile);
        } catch (RemoteException e) {
            throw new DeploymentException(e);
        } catch (FileNotFoundException e) {
            throw new DeploymentException(e);
        } catch (IOException e) {
            throw new DeploymentException(e);
        }

        IFilePacket filePacket;
        BulkPacket bulkPacket;
        int amountRead;
        long c1 = 0, c2 = 0, length = 0;
        double transferRate;

        try {
            if (serverSupportsBulkRead(remoteFile)) {
                for(;;) {
                    c1 = System.currentTimeMillis();
                    bulkPacket = remoteFile.bulkRead();
                    c2 += System.currentTimeMillis() - c1;
                    amountRead = bulkPacket.amountRead;

                    if (amountRead == -1) {
                        break;
                    }

                    length += amountRead;
                    fos.write(bulkPacket.bytes, 0, amountRead);
                }
            }
            else
            {
                for(;;) {
                    filePacket = remoteFile.read();
                    amountRead = filePacket.getAmountRead();
                    if (amountRead == -1) {
                        break;
                    }
                    fos.write(filePacket.getBytes(), 0, amountRead);
                }
            }
        }
        catch (IOException ioe) {
            // A failed transfer leaves no partial file behind. The same applies when closing the
            // remote file fails.
            tempFile.delete();
            throw new DeploymentException(ioe); 
        }
        finally {
            if(c2 > 0) {
            	// 1000 * length / c2 is long arithmetic giving whole bytes per second; dividing by
            	// 1000 turns it into KB/s. For example, 4,096,000 bytes in 2,000 ms gives
            	// 2,048,000 B/s, logged as 2048 KB/s. c2 only accumulates in the bulk path, so the
            	// legacy path always logs "n.a.".
            	transferRate = 1000 * length / c2;
                transferRate /= 1000;
                if(SMDSystemLogger.canLog(100)) {
                    SMDSystemLogger.debug("[RemoteFile KPI " + tempFile.getName() + ", length: " + length + " duration: " + c2 + "]  transfer rate : " + Math.round(transferRate) + " KB/s.");
                }
            }
            else {
                if(SMDSystemLogger.canLog(100)) {
                    SMDSystemLogger.debug("[RemoteFile KPI " + tempFile.getName() + ", length: " + length + "] transfer rate : n.a. KB/s. ");
                }
            }

            if (fos !=null) {
                try {
                fos.flush();
                fos.close();
                } catch(IOException ioe) {
                    throw new DeploymentException(ioe);
                }
            }
            
            try {
                remoteFile.close();
            } catch (RemoteException e) {
                tempFile.delete();
                throw new DeploymentException(e);
            }
        }
        
        return tempFile;
    }

    private boolean serverSupportsBulkRead(IRemoteFile remoteFile) {
        // The probe runs once per instance and its result is cached for every later transfer. Any
        // exception from the remote call counts as "not supported". resetServerSupport clears the
        // cache so the next copy probes again.
        if (mm_smdServerSupportsBulkRead == null) {
            try {
                if (remoteFile.bulkReadSupport()) {
                    mm_smdServerSupportsBulkRead = new Boolean(true);
                } else {
                    mm_smdServerSupportsBulkRead = new Boolean(false);
                    SMDSystemLogger.info("[DeploymentManager.serverSupportsBulkRead] bulk read is not supported by server");
                }
            } catch (Exception e) {
                mm_smdServerSupportsBulkRead = new Boolean(false);
                SMDSystemLogger.info("[DeploymentManager.serverSupportsBulkRead] Bulk read is not supported by server. Remote call failed, using old implementation.");
            }
        }
        return mm_smdServerSupportsBulkRead.booleanValue();
    }

    /**
     * Receives the archive from the remote file and expands it into the plugin folder.
     */
    public void installPlugin(IRemoteFile remoteFile)
        throws DeploymentException {

        File tempFile = null;
        try {
        	
        	// create temp directory if not existing
            File tmpDir = new File(getWorkingPath(),TEMP_DIR);
            if(!tmpDir.exists() && !tmpDir.mkdirs()) {
                throw new DeploymentException("Could not create temp directory");
            }
            
            // copy the file in the temp directory
            tempFile = getInstance().copyFileInDir(remoteFile, tmpDir);
            
            if(mm_keepOriginalArchive ){
                final File archDir = new File(mm_archivePath);
                if( !archDir.exists()){
                    archDir.mkdirs(); // create the archive folder
                }
                // The archive name is cut at its first '_'. For example, "foo_1.2.3.war" becomes
                // "foo", so older archives of the same application are deleted before the new one
                // is copied in.
                String filename = remoteFile.getName().split("_")[0];

                // delete all the archive files start with the same filename
                deleteAllFilenameStartsWith(mm_archivePath, filename);
                FileUtils.copy(tempFile,new File(archDir,tempFile.getName()));
            }
            // An empty received file is logged and skipped rather than thrown. The temp copy is
            // still removed in the finally block.
            if( tempFile.length() == 0) {
                SMDSystemLogger.error("Skipped the agent application " + tempFile.getName() + " sent by managing system because the file is empty.");
            } else {
                // expand the archive to deploy in applications folder
                final InputStream archiveStream = new FileInputStream(tempFile);
                try {
                    expandArchive(archiveStream, remoteFile.getName(), getPluginDir());
                } finally {
                    try {
                        archiveStream.close();
                    } catch (IOException closeError) {
                        SMDSystemLogger.exception("[DeploymentManager] cannot close " + tempFile.getAbsolutePath(), closeError);
                    }
                }
            }
            
        } catch (FileNotFoundException e) {
            throw new DeploymentException("Could not find local file " + tempFile.getAbsolutePath(), e);
        } catch (OutOfMemoryError oom) {
            SMDAgent.handleOOM(oom);
        } catch (Throwable e) {
            throw new DeploymentException(e);
        } finally {
            //delete temporary file
            if(tempFile != null) {
                tempFile.delete();
            }
        }
    }
    
    /**
     * Searches a directory for the highest version of an application.
     * @param applicationName  the name of the target application, whose higher
     *                         version should be obtained.
     * @param prefix the directory where the application should reside.
     */
    public static String searchAppForHigherVersion(String applicationName, String prefix)
        throws DeploymentException {
        // This instance skips init(). searchForHigherVersion uses only its arguments, so no agent
        // directories are needed.
        return new DeploymentManager().searchForHigherVersion(applicationName,prefix);
    }
    
    public String searchForHigherVersion(final String target, String start) {
        FileFilter filter = new FileFilter() {
            public boolean accept(File pathname) {
                return   pathname.getName().equals(target) ||
                         pathname.getName().startsWith(target +"_") ;

            }
        };
        
        File[] files = new File(start).listFiles(filter);
        
        if(files == null) {
            return null;
        }
        
        String[] arrays = new String[files.length];
        for(int j = 0; j < arrays.length; j++) {
            arrays[j] = files[j].getName();
        }
                
        // -1 only occurs when no name matched, because the files array is empty.
        int result = findMax(arrays);
        if(result == -1) {
            return null;
        }
        File maxFile = files[result];
        // The result uses '/' on every platform and ends in '/' for a directory. For example, a
        // directory "foo_2.0" under "C:\x" gives "C:/x/foo_2.0/".
        return maxFile.getAbsolutePath().replace(File.separatorChar, '/') + (maxFile.isDirectory() ? "/" : "");
    }

    private void deleteAllFilenameStartsWith(String directory, final String name)
    {
        FileFilter filter = new FileFilter()
        {
            /**
             * Accept all files or directories named <param>name</param>, starting with <param>name</param> followed by "_",
             * or named <param>name</param> followed by a single extension.
             */
            public boolean accept(File pathname)
            {
                // Matches the exact name, name followed by '_', or name followed by one extension.
                // For example, "foo" matches "foo_1.0.war" and "foo.war" but not "foobar_1.0.war",
                // and "foo_1.2" matches "foo_1.2.war" but not "foo_1.2.3.war".
                return pathname.getName().equals(name) ||
                       pathname.getName().startsWith(name + "_") ||
                       (pathname.getName().startsWith(name + ".") && pathname.getName().lastIndexOf('.') == name.length());

            }
        };

        File[] files = new File(directory).listFiles(filter);
        if (files == null)
        {
        	return;
        }

        String[] arrays = new String[files.length];
        for (int j = 0; j < arrays.length; j++)
        {
            File file = files[j];
        	if( !file.delete())
            {
                SMDSystemLogger.warning("[DeploymentManager] cannot delete archive file " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Finds a max version in the input list, according to the following rules:
     * I) Ignores a ".jar" file extension;
     * II) Ignores everything in the string before the first "_" character, including
     * "_" character itself. E.g. application_1.1.1 -> 1.1.1, anApp -> "".
     * III) Splits the remaining string by "." character (dot).
     * IV) Compares each element as Long. Returns the index of max element.
     * V) If the version string has no element, 0 is used.
     * @param endNames a list of the names of the application.
     * @return the index in the list, pointing to the maximum element in the
     *         the list of presumed to be higher version.
     */
    public static int findMax(final  String[] endNames) {
        
        int result = -1;
        Object[] resultElements = null;
        for(int i = 0; i < endNames.length; i++) {
            String name = endNames[i];
            // II)
            String version = "";
            int index = name.indexOf('_');
            if(index != -1) {
                version = name.substring(index + 1);
            }
            // I) + III) + V)
            Object[] elements = getVersionElements(version);
            // IV)
            if(resultElements == null){
                result = i;
                resultElements = elements;
                continue;
            }
            // compareVersion never returns 0. When the shorter version equals the start of the
            // longer one, the longer is higher, so ["a_1.2", "a_1.2.1"] and ["a_1.2.1", "a_1.2"]
            // both yield "a_1.2.1". Identical versions resolve to the later index.
            int switchValue = compareVersion(resultElements, elements);
            
            // switchValue greater than 0 does not switch the resultElements and result
            if(switchValue < 0 ){
                result = i;
                resultElements = elements;
            }
        }
         
        return result;
    }
    /**
     * @param left the first part of the version
     * @param right the second part of the version
     * @return the comparison value
     * version of left is greater than that of right if the CompareValue > 0
     * version of left is less than that of right if the CompareValue < 0
     */
    private static int compareVersion(Object[] left, Object[] right){
        int CompareValue = -1;
        //always compare to the lesser length
        for(int i =0;i<right.length && i<left.length;i++){
            CompareValue = ((Long) left[i]).compareTo((Long) right[i]);
            if(CompareValue != 0 )
                return CompareValue;
        }
        return left.length > right.length ? 1 : -1;
    }
            /**
             * Splits a version string into its numeric elements.
             * @param version the version String of an application
             * @return splitted version elements.
             */
    private static Object[] getVersionElements(String version)
    {
        if (version.endsWith(".jar")) {
                version = version.substring(0, version.length() - 4);
        }

        StringTokenizer t = new StringTokenizer(version, ".");
        Object[] result = new Object[t.countTokens()];

        // An empty version, such as "app" with no '_' or "app_", yields the single element 0. For
        // example, "app_1.2.jar" yields [1, 2] once ".jar" is stripped.
        if ( t.countTokens() == 0 )
        {
            result = new Object[1];
            result[0] = new Long(0);
            return result;
        }
        int i = 0;
        
        while(t.hasMoreTokens()) {
            String token = t.nextToken();
            try {
                // Each numeric token is converted with new Long. When a token is not a number, a 0
                // is stored for it and every later slot, and the loop stops.
                result[i] = new Long(token);
                i++;
            } catch(Exception ex) {
                while (i < result.length) {
                    result[i++] = new Long(0);
                }
                break;
            }
        }
        return result;
    }
    
    public IApplicationInfo[] getApplications() {
        String[] apps = getInstance().listPlugins();
        
        HashMap appmap = new HashMap();
        
        // Folders are grouped by the part before the first '_', and each folder's version is
        // collected under that name.
        for(int i = 0; i < apps.length; i++) {
            String app = apps[i];
            String[] tokens = app.split(";");
            
            if(appmap.get(tokens[0]) == null) {
                ApplicationInfo info = new ApplicationInfo(tokens[0]);
                if(!"".equals(tokens[1])) {
                    info.addVersion(tokens[1]);
                }
                appmap.put(tokens[0],info);
            }
            else {
                ApplicationInfo info = (ApplicationInfo)appmap.get(tokens[0]);
                if(!"".equals(tokens[1])) {
                    info.addVersion(tokens[1]);
                }
            }
        }
        IApplicationInfo[] result = new IApplicationInfo[appmap.size()];
        result = (IApplicationInfo[])appmap.values().toArray(result);
        return result;
    }
    
    /**
     * Installs the configuration archive in the application configuration directory.
     * 
     * @param remoteFile a remote file holding the configuration archive
     */
    public void installAppConfiguration(final IRemoteFile remoteFile)
        throws DeploymentException {
        File tempFile = null;
        try {
            // temp directory
            File tmpDir = new File(getWorkingPath(), TEMP_DIR);
            
            //create temp directory  if does not exist
            if (!tmpDir.exists() && !tmpDir.mkdirs()) {
                throw new DeploymentException("Could not create temp directory");
            }
            
            //copy the configuration file to temp directory
            tempFile = getInstance().copyFileInDir(remoteFile, tmpDir);
            
            //expand the archive over the apps configuration directory
            this.extractCompressedStream(new FileInputStream(tempFile), null, getAppCfgDir(), false);
        } catch (FileNotFoundException e) {
            throw new DeploymentException("Could not find local file " + tempFile.getAbsolutePath(),e);
        } finally {
            //delete temporary configuration archive file
            if(tempFile != null) {
                tempFile.delete();
            }
            
        }
    }
    
    /**
     * Returns the application configuration directory.
     * 
     * @return the application configuration directory.
     */
    public File getAppCfgDir() {
        return mm_appCfgDir;
    }
    
    /**
     * Returns the canonical path of the application configuration directory.
     * 
     * @return returns the canonical path of the application configuration directory.
     */
    public String getAppCfgPath() {
        return mm_appCfgPath;
    }
    
    /**
     * Only the path string changes; mm_workingDir stays the same. Temp folders are built from this
     * path, so they follow the new value.
     */
    public void setWorkingPath(String path) {
        mm_workingPath = path;
    }
    
    public void resetServerSupport() {
       mm_smdServerSupportsBulkRead = null;
    }
}
