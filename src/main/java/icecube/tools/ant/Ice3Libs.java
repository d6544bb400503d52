package icecube.tools.ant;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * An ant task to provide a space-delimited list of libs which all of the
 * projects within the workspace are dependent upon.
 */
public class Ice3Libs extends Task {

	private String libraryList;
	private String property;

	private String delimiters = " \t\n\r\f";
	private String separator = " ";

	private final Ice3Utilities ice3utilities = new Ice3Utilities();

	/**
	 * Collects all of the libraries that the projects within the workspace
	 * are dependent upon.
	 */
	public void execute() throws BuildException {
		// Make sure we have a property
		if (null == property) {
			throw new BuildException("property attribute is required", getLocation());
		}

		// Discover all of the libraries that these projects are dependent upon
		libraryList = null;
		getProject().setProperty(property, getLibraryList());
	}

	/** Returns a cached list of all the libs which the projects are dependent upon. */
	private String getLibraryList() {
		// Return ourself if we have a list
		if (null != libraryList) {
			return libraryList;
		}

		// Scan through this project collecting all of the required libs
		libraryList = "";
		Enumeration files = ice3utilities.getFiles(getProject().getBaseDir());
		while (files.hasMoreElements()) {
			File file = (File) files.nextElement();
			// Files whose directory gives no project properties are skipped. A project without
			// project.uses.libs passes null to addNonDuplicates.
			Properties props = ice3utilities.getProjectProperties(file.getParent());
			if (null != props) {
				libraryList = Ice3Utilities.addNonDuplicates(
							libraryList,
							props.getProperty("project.uses.libs"),
							delimiters,
							separator);
			}
		}

		return libraryList;
	}

	/** Set characters that are used to delimit libraries. */
	public void setDelimiters(String delimiters) {
		this.delimiters = delimiters;
	}

	/**
	 * Defines the name of the ant property to store the library list.
	 * @param property the name of the ant property
	 */
	public void setProperty(String property) {
		this.property = property;
	}

	/** Set a method of marking delimiters in the resulting library list. */
	public void setSeparator(String separator) {
		this.separator = separator;
	}
}
