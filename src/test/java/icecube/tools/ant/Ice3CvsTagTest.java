package icecube.tools.ant;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Ice3CvsTag the way Ant does, over a base directory made for each test.
 */
public class Ice3CvsTagTest {

	@Rule
	public TemporaryFolder workspace = new TemporaryFolder();

	/** Runs the task in the workspace and returns the tag property. */
	private String tag(Project project) {
		project.setBaseDir(workspace.getRoot());
		Ice3CvsTag task = new Ice3CvsTag();
		task.setProject(project);
		task.setProperty("cvs.tag");
		task.execute();
		return project.getProperty("cvs.tag");
	}

	/** CVS/Tag gives the tag without its first character. */
	@Test
	public void readsTagFile() throws Exception {
		File cvs = workspace.newFolder("CVS");
		Files.write(new File(cvs, "Tag").toPath(), "Tmain-branch\n".getBytes("UTF-8"));
		assertEquals("main-branch", tag(new Project()));
	}

	/** Without CVS/Tag, or with an empty one, the tag is Unknown; a user's own value is left alone. */
	@Test
	public void unknownWithoutTagFileAndUserValueKept() throws Exception {
		assertEquals("Unknown", tag(new Project()));
		Files.write(new File(workspace.newFolder("CVS"), "Tag").toPath(), new byte[0]);
		assertEquals("Unknown", tag(new Project()));

		Project project = new Project();
		project.setUserProperty("cvs.tag", "release-1");
		assertEquals("release-1", tag(project));
	}
}
