package icecube.tools.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Test;

/**
 * Runs ExtendTokens the way Ant does.
 */
public class ExtendTokensTest {

	/** Runs the task over a source and returns the property it sets. */
	private static String extend(ExtendTokens task, String source) {
		Project project = new Project();
		task.setProject(project);
		task.setProperty("result");
		task.setSource(source);
		task.execute();
		return project.getProperty("result");
	}

	/** Each token gets the prefix and suffix; the delimiters are kept. */
	@Test
	public void prefixAndSuffixWrapEachToken() {
		ExtendTokens task = new ExtendTokens();
		task.setPrefix("lib/");
		task.setSuffix(".jar");
		assertEquals("lib/a.jar lib/b.jar", extend(task, "a b"));
	}

	/** With dropnulls, runs of delimiters give one separator and leading ones none. */
	@Test
	public void dropnullsWithSeparator() {
		ExtendTokens task = new ExtendTokens();
		task.setDropnulls(true);
		task.setSeparator(",");
		assertEquals("a,b", extend(task, " a  b"));
	}

	/** The property attribute is required. */
	@Test
	public void missingPropertyFails() {
		ExtendTokens task = new ExtendTokens();
		task.setProject(new Project());
		assertThrows(BuildException.class, task::execute);
	}
}
