package icecube.tools.ant;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * An ant task to provide a space-delimited list of tools which all of the
 * projects within the workspace are dependent upon.
 */
public class Ice3Tools extends Task {

	private String toolList;
	private String property;

	private String delimiters = " \t\n\r\f";
	private String separator = " ";

	private final Ice3Utilities ice3utilities = new Ice3Utilities();

	/**
	 * Collects all of the tools that the projects within the workspace are
	 * dependent upon.
	 */
	public void execute() throws BuildException {
		// Make sure we have a property
		if (null == property) {
			throw new BuildException("property attribute is required", getLocation());
		}

		// Discover all of the tools that these projects are dependent upon
		toolList = null;
		getProject().setProperty(property, getToolList());
	}

	/** Returns a cached list of all the tools which the projects are dependent upon. */
	private String getToolList() {
		// Return ourself if we have a list
		if (null != toolList) {
			return toolList;
		}

		// Scan through this project collecting all of the required tools
		toolList = "";
		Enumeration files = ice3utilities.getFiles(getProject().getBaseDir());
		while (files.hasMoreElements()) {
			File file = (File) files.nextElement();
			// Directories without project properties are skipped. A project lacking
			// project.uses.tools contributes a null value to addNonDuplicates.
			Properties props = ice3utilities.getProjectProperties(file.getParent());
			if (null != props) {
				toolList = Ice3Utilities.addNonDuplicates(
							toolList,
							props.getProperty("project.uses.tools"),
							delimiters,
							separator);
			}
		}

		return toolList;
	}

	/** Set characters that are used to delimit tools. */
	public void setDelimiters(String delimiters) {
		this.delimiters = delimiters;
	}

	/**
	 * Defines the name of the ant property to store the tool list.
	 * @param property the name of the ant property
	 */
	public void setProperty(String property) {
		this.property = property;
	}

	/** Set a method of marking delimiters in the resulting tool list. */
	public void setSeparator(String separator) {
		this.separator = separator;
	}
}
