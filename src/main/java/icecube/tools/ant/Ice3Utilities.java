package icecube.tools.ant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Workspace helpers shared by the tasks that scan every project of a workspace.
 */
public class Ice3Utilities {

	private static final String PROJECT_PROPERTIES = "project.properties";

	/**
	 * Lists the files of a workspace: every file directly inside each folder directly under the
	 * base directory (workspace/project/file). Nothing deeper is listed.
	 * @param baseDir the workspace directory
	 * @return an enumeration of File objects
	 */
	public Enumeration getFiles(File baseDir) {
		Vector files = new Vector();
		File[] projects = baseDir.listFiles();
		// listFiles gives null for a plain file, so files beside the projects are passed over.
		for (int i = 0; null != projects && i < projects.length; ++i) {
			File[] contents = projects[i].listFiles();
			for (int j = 0; null != contents && j < contents.length; ++j) {
				if (contents[j].isFile()) {
					files.add(contents[j]);
				}
			}
		}
		return files.elements();
	}

	/**
	 * Loads a project's project.properties, with any version 1 names migrated to version 2.
	 * @param directory the project directory
	 * @return the properties, or null when the directory has no readable project.properties
	 */
	public Properties getProjectProperties(String directory) {
		Properties properties = new Properties();
		try {
			FileInputStream input = new FileInputStream(new File(directory, PROJECT_PROPERTIES));
			try {
				properties.load(input);
			} finally {
				input.close();
			}
		} catch (IOException anyException) {
			return null;
		}
		new Ice3Migrate1(properties).execute();
		return properties;
	}

	/**
	 * Appends each of the values to a list unless the list already holds it.
	 * @param list the list so far, its entries joined by separator
	 * @param values the values to add, or null to add nothing
	 * @param delimiters the characters that delimit the values
	 * @param separator the string that joins the list's entries
	 * @return the extended list
	 */
	public static String addNonDuplicates(
			String list,
			String values,
			String delimiters,
			String separator) {
		if (null == values) {
			return list;
		}

		StringBuffer result = new StringBuffer(list);
		StringTokenizer tokens = new StringTokenizer(values, delimiters);
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			// Wrapping both in separators matches whole entries only.
			String entries = separator + result + separator;
			if (-1 == entries.indexOf(separator + token + separator)) {
				if (0 != result.length()) {
					result.append(separator);
				}
				result.append(token);
			}
		}
		return result.toString();
	}
}
