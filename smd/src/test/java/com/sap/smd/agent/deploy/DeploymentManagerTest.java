package com.sap.smd.agent.deploy;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The search for an application's highest version among its folders, as the agent's start and the
 * setup tools do it.
 */
public class DeploymentManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void versionsWithAQualifierAreCompared() throws Exception {
		File apps = tmp.newFolder("applications");
		new File(apps, "app_1.0.SP1").mkdir();
		new File(apps, "app_2.0.SP1").mkdir();
		assertEquals(apps.getAbsolutePath().replace(File.separatorChar, '/') + "/app_2.0.SP1/",
				DeploymentManager.searchAppForHigherVersion("app", apps.getAbsolutePath()));
	}

	@Test
	public void aLongerVersionWithTheSamePrefixIsHigherInEitherOrder() {
		assertEquals(0, DeploymentManager.findMax(new String[] {"app_1.2.1", "app_1.2"}));
		assertEquals(1, DeploymentManager.findMax(new String[] {"app_1.2", "app_1.2.1"}));
	}
}
