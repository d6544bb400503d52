package icecube.tools.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the workspace-scanning tasks the way Ant does, over a workspace made for each test.
 */
public class Ice3WorkspaceTest {

	@Rule
	public TemporaryFolder workspace = new TemporaryFolder();

	private Project project;

	/** Makes an Ant project whose base directory is the workspace. */
	@Before
	public void setUp() {
		project = new Project();
		project.setBaseDir(workspace.getRoot());
	}

	/** Writes a file at a path within the workspace, making its folder. */
	private void write(String path, String text) throws Exception {
		File file = new File(workspace.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	/** Splits a result on its separator and sorts it, so that folder listing order can't matter. */
	private static String sorted(String result, String separator) {
		String[] entries = result.split(Pattern.quote(separator));
		Arrays.sort(entries);
		return String.join(" ", entries);
	}

	/** Two v2 projects, one v1 project and a folder that is no project. */
	private void writeListWorkspace() throws Exception {
		write("common/project.properties", "project.name=common\nproject.packages=icecube.common\n"
				+ "project.uses.libs=log4j\nproject.uses.tools=junit\n");
		write("daq/project.properties", "project.name=daq\nproject.packages=icecube.daq icecube.common\n"
				+ "project.uses.libs=common.jar\tlog4j\n");
		write("legacy/project.properties", "project=legacy\n"
				+ "project.dependencies=daq.jar ../tools/lib/ant-contrib ../tools/lib/junit\n");
		write("CVS/Tag", "Tmain\n");
	}

	/** Libraries of every project, a migrated v1 project's included, each once. */
	@Test
	public void libsJoinsEveryProjectsLibs() throws Exception {
		writeListWorkspace();
		Ice3Libs task = new Ice3Libs();
		task.setProject(project);
		task.setProperty("libs");
		task.execute();
		assertEquals("common.jar daq.jar log4j", sorted(project.getProperty("libs"), " "));
	}

	/** Packages joined by another separator; a project without any adds none. */
	@Test
	public void packagesWithSeparator() throws Exception {
		writeListWorkspace();
		Ice3Packages task = new Ice3Packages();
		task.setProject(project);
		task.setProperty("packages");
		task.setSeparator(",");
		task.execute();
		assertEquals("icecube.common icecube.daq", sorted(project.getProperty("packages"), ","));
	}

	/** Tools of every project, a v1 project's tools cut to their names. */
	@Test
	public void toolsJoinsEveryProjectsTools() throws Exception {
		writeListWorkspace();
		Ice3Tools task = new Ice3Tools();
		task.setProject(project);
		task.setProperty("tools");
		task.execute();
		assertEquals("ant-contrib junit", sorted(project.getProperty("tools"), " "));
	}

	/** Each workspace task requires its property attribute. */
	@Test
	public void missingPropertyFails() {
		Ice3Libs libs = new Ice3Libs();
		libs.setProject(project);
		assertThrows(BuildException.class, libs::execute);
		Ice3Packages packages = new Ice3Packages();
		packages.setProject(project);
		assertThrows(BuildException.class, packages::execute);
		Ice3Tools tools = new Ice3Tools();
		tools.setProject(project);
		assertThrows(BuildException.class, tools::execute);
		Ice3Projects projects = new Ice3Projects();
		projects.setProject(project);
		assertThrows(BuildException.class, projects::execute);
	}

	/**
	 * A workspace whose dependency levels are fixed: lib, core, testkit, app, extra, old, and
	 * two projects x and y that depend on each other.
	 */
	private void writeOrderWorkspace() throws Exception {
		write("lib/project.properties", "project.name=lib\n");
		write("core/project.properties", "project.name=core\nproject.uses.libs=lib.jar\n");
		write("testkit/project.properties", "project.name=testkit\nproject.uses.libs=core\n");
		write("app/project.properties", "project.name=app\nproject.uses.libs=lib\n"
				+ "project.test.uses.libs=testkit\n");
		write("extra/project.properties", "project.name=extra\nproject.uses.libs=app\n");
		write("old/project.properties", "project=old\nproject.dependencies=lib.jar\n");
		write("old/project.mk", "# v1 makefile\nUSES_PROJECTS = core\\\n\textra\nOTHER = x\n");
		write("x/project.properties", "project.name=x\nproject.uses.libs=y\n");
		write("y/project.properties", "project.name=y\nproject.uses.libs=x\n");
	}

	/** Runs an Ice3Projects task and returns the folder names it lists, in order. */
	private List projects(Ice3Projects task) {
		task.setProject(project);
		task.setProperty("projects");
		task.execute();
		List names = new ArrayList();
		String[] directories = project.getProperty("projects").split(" ");
		for (int i = 0; i < directories.length; ++i) {
			names.add(new File(directories[i]).getName());
		}
		return names;
	}

	/**
	 * Each project comes after all it depends on; projects in a cycle are left out. The same task
	 * run again gives the same order.
	 */
	@Test
	public void projectsInBuildOrder() throws Exception {
		writeOrderWorkspace();
		Ice3Projects task = new Ice3Projects();
		List expected = Arrays.asList("lib", "core", "testkit", "app", "extra", "old");
		assertEquals(expected, projects(task));
		assertEquals(expected, projects(task));
	}

	/** A keyfile keeps only the projects whose folder holds it, still in build order. */
	@Test
	public void projectsWithKeyfile() throws Exception {
		writeOrderWorkspace();
		write("old/build.xml", "<project/>\n");
		write("core/build.xml", "<project/>\n");
		Ice3Projects task = new Ice3Projects();
		task.setKeyfile("build.xml");
		assertEquals(Arrays.asList("core", "old"), projects(task));
	}
}
