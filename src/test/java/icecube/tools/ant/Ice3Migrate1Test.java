package icecube.tools.ant;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.apache.tools.ant.Project;
import org.junit.Test;

/**
 * Migrates version 1 project properties, in an Ant project and in raw properties.
 */
public class Ice3Migrate1Test {

	private static final String DEPENDENCIES = "common.jar ../tools/lib/ant-contrib log4j";

	/** V1 names in an Ant project become their v2 names; tools lose their path. */
	@Test
	public void migratesAntProject() {
		Project project = new Project();
		project.setProperty("project", "daq");
		project.setProperty("default_package", "icecube.daq");
		project.setProperty("project.dependencies", DEPENDENCIES);
		Ice3Migrate1 task = new Ice3Migrate1();
		task.setProject(project);
		task.execute();

		assertEquals("daq", project.getProperty("project.name"));
		assertEquals("icecube.daq", project.getProperty("project.packages.default"));
		assertEquals("common.jar log4j", project.getProperty("project.uses.libs"));
		assertEquals("ant-contrib", project.getProperty("project.uses.tools"));
	}

	/** Raw properties are migrated in place, and an existing v2 value wins. */
	@Test
	public void migratesRawPropertiesKeepingV2Values() {
		Properties properties = new Properties();
		properties.setProperty("project", "daq");
		properties.setProperty("project.name", "daq-v2");
		properties.setProperty("project.dependencies", DEPENDENCIES);
		new Ice3Migrate1(properties).execute();

		assertEquals("daq-v2", properties.getProperty("project.name"));
		assertEquals("common.jar log4j", properties.getProperty("project.uses.libs"));
		assertEquals("ant-contrib", properties.getProperty("project.uses.tools"));
	}
}
