package icecube.tools.ant;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * An ant task to provide a space-delimited list of packages which all of the
 * projects within the workspace utilize.
 */
public class Ice3Packages extends Task {

	private String packageList;
	private String property;

	private String delimiters = " \t\n\r\f";
	private String separator = " ";

	private final Ice3Utilities ice3utilities = new Ice3Utilities();

	/**
	 * Collects all of the packages for the projects within the
	 * current workspace.
	 */
	public void execute() throws BuildException {
		// Make sure we have a property
		if (null == property) {
			throw new BuildException("property attribute is required", getLocation());
		}

		// Discover the packages.
		packageList = null;
		getProject().setProperty(property, getPackageList());
	}

	/** Returns a cached list of all the packages utilized by the workspace's projects. */
	private String getPackageList() {
		// Return ourself if we have a list
		if (null != packageList) {
			return packageList;
		}

		// Scan through this project collecting all of the packages
		packageList = "";
		Enumeration files = ice3utilities.getFiles(getProject().getBaseDir());
		while (files.hasMoreElements()) {
			File file = (File) files.nextElement();
			// Only files whose directory yields project properties contribute. A missing
			// project.packages value is handed to addNonDuplicates as null.
			Properties props = ice3utilities.getProjectProperties(file.getParent());
			if (null != props) {
				packageList = Ice3Utilities.addNonDuplicates(
							packageList,
							props.getProperty("project.packages"),
							delimiters,
							separator);
			}
		}

		return packageList;
	}

	/** Set characters that are used to delimit packages. */
	public void setDelimiters(String delimiters) {
		this.delimiters = delimiters;
	}

	/**
	 * Defines the name of the ant property to store the package list.
	 * @param property the name of the ant property
	 */
	public void setProperty(String property) {
		this.property = property;
	}

	/** Set a method of marking delimiters in the resulting package list. */
	public void setSeparator(String separator) {
		this.separator = separator;
	}
}
