/*
 * Writes installationinfo.properties, which describes an installed agent instance. main checks
 * prerequisites, logs the parameters, runs executeTasks and exits the process with its result.
 * executeTasks reads the required parameters and derives the instance directory as
 * sapdir/sid/prefix+number. It creates SMDAgent/configuration beneath that directory and passes
 * everything to generateInstallationInfo. Result codes are 0 for success, 3 for an IOException and
 * -1 for any other exception; -1 is also the exit status when main catches an exception.
 */
package com.sap.smd.setup.tasks;

import com.sap.smd.setup.IFileDescriptor;
import com.sap.smd.setup.SetupFileWriter;
import com.sap.smd.setup.SetupTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class InstallationInfoGenerator extends SetupTask {




	public int executeTasks(String[] p_args) throws Exception {
		parseCMDLine(p_args);
		return executeTasks();
	}





	public static void main(String[] p_args)
	{
		InstallationInfoGenerator instance = new InstallationInfoGenerator();

		// A non-zero prerequisite result ends the process with that code before any file is
		// written.
		int ec = instance.checkPrerequisites(p_args);
		if(ec!=0)
		{
			System.exit(ec);
		}
		instance.dumpParameters();
		instance.newLine();
		instance.log("Start post installation sapinst information generation ...");
		instance.newLine();
		try {
			ec = instance.executeTasks();
			instance.newLine();
			instance.displayDatetime();
			instance.log("Task completed with status "+ (ec==0?"SUCCESS":"ERROR") +" ("+ec+")");

			// The process exit status is the result of executeTasks.
			System.exit(ec);
		} catch (Exception e) {
			instance.newLine();
			instance.displayDatetime();
			instance.log("Error occurs during the task execution.",e);
			System.exit(-1);
		}

	}

	/*
	 * (non-Javadoc)
	 * @see com.sap.smd.setup.SetupTask#executeTasks()
	 */
	public int executeTasks() {

		try
		{

			String sid = getParameterNotNull("sid");			
			String number = getParameterNotNull("number");
			String host = getParameterNotNull("host");
			String sapdir = getParameterNotNull("sapdir");
			String jdk = getParameterNotNull("javahome");
			String sysProfilePath = getParameterNotNull("profiledir");
			// startProfileName is the only optional parameter; a null value is written as "na".
			String startProfileName = getParameter("startProfileName",true);
			String sidProfileName = getParameterNotNull("sidProfileName");
			String username = getParameterNotNull("username");
			String userhome = getParameterNotNull("userhome");
			String prefix = getParameterNotNull("prefix");;
			// For example prefix "J" and number "98" give instance name "J98" and the directory
			// sapdir/sid/J98.
			String name = prefix+number;



			File smddir = new File(sapdir,sid);
			File instDir = new File(smddir,name);


			File conf = new File(instDir,"SMDAgent"+File.separator+"configuration");
			File targetFile = new File(conf,"installationinfo.properties");
			// The directory must exist before FileOutputStream opens the target file inside it.
			createDirectories(conf.getAbsoluteFile());

			generateInstallationInfo(sid, name, number, host, jdk, instDir, sysProfilePath, targetFile, startProfileName, sidProfileName, username, userhome);
			log("STEP 1 - File "+targetFile.getAbsolutePath()+" generated.");
			return 0;
		} catch (IOException e1)
		{
			log("! Error ! during  post installation sapinst information generation.",e1);
			// IOExceptions map to 3, while all other exceptions fall through to -1.
			return 3;
		} catch (Exception e1)
		{
			log("! Error ! during  post installation sapinst information generation.",e1);
		}

		return -1;
	}




	private void generateInstallationInfo(String sid, String name, String number, String host, String jdk, File instDir, String sysProfilePath, File targetFile, String startProfileName, String sidProfileName, String username, String userhome) throws IOException
	{
		String sep = File.separator;
		FileOutputStream fos = null;
		try
		{
			// Opening the stream truncates any existing installationinfo.properties; no backup is
			// taken here.
			fos = new FileOutputStream(targetFile);
			SetupFileWriter template = new SetupFileWriter(targetFile.getName(),IFileDescriptor.DESC_INSTALLATION_PROPERTIES);
			template.addLineBreak(2);
			template.addProperty("SAPSYSTEM", number);
			template.addProperty("SAPSYSTEMNAME", sid);
			template.addProperty("INSTANCE_NAME",name);

			template.addProperty("DIR_INSTANCE", instDir.getAbsolutePath());
			template.addProperty("DIR_PROFILE", sysProfilePath );
			if(startProfileName!=null)
			{
				template.addProperty("START_PROFILE", startProfileName);	
			}else
			{
				template.addProperty("START_PROFILE", "na");
			}
			

			template.addProperty("SID_PROFILE", sidProfileName);
			template.addProperty("USERNAME", username);
			template.addProperty("USERHOME", userhome);

			// INSTDATE is the write time in milliseconds since the epoch.
			template.addProperty("INSTDATE", String.valueOf(new Date().getTime()));
			template.writeContent(fos);
		}finally
		{
			if(fos!=null){
				fos.close();
			}
		}

	}


}
