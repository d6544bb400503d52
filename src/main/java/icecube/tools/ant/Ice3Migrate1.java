package icecube.tools.ant;

import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * An ant task to migrate properties in project.properties from version 1 format to
 * version 2 format.
 */
public class Ice3Migrate1 extends Task
{
	/**
	 * Prefix that marks a v1 dependency as a tool. It is cut off before the name is stored.
	 */
	private static final String TOOLS_LIB = "../tools/lib/";
	private static final int TOOLS_LIB_LENGTH = TOOLS_LIB.length();
	private static final String OLD_PROJECT_NAME_PROP = "project";
	private static final String NEW_PROJECT_NAME_PROP = "project.name";
	private static final String OLD_DEFAULT_PACKAGE_PROP = "default_package";
	private static final String NEW_DEFAULT_PACKAGE_PROP = "project.packages.default";
	
	/**
	 * Null when run as an ant task. When set, every read and write goes to this object instead of
	 * the project.
	 */
	private Properties properties;
	
	/** Configure this task to work with an ant task. */
	public Ice3Migrate1() { }
	
	/**
	 * Configures this task for use with raw properties instead of an ant
	 * project.
	 * @param properties a set of properties to migrate
	 */
	public Ice3Migrate1(Properties properties)
	{
		this.properties = properties;
	}
	
	/** Migrates the properties within the project.properties file from old-style to new-style */
	public void execute() throws BuildException
	{
		// Each step writes only while its v2 property is absent, so running the migration again
		// changes nothing.
		transformProperty(OLD_PROJECT_NAME_PROP, NEW_PROJECT_NAME_PROP);
		transformProperty(OLD_DEFAULT_PACKAGE_PROP, NEW_DEFAULT_PACKAGE_PROP);
		transformDependencies("project.dependencies",
							  "project.uses.libs",
							  "project.uses.tools");
		transformDependencies("test.dependencies",
		                      "project.test.uses.libs",
		                      "project.test.uses.tools");
	}
	
	/** Return a property from one of the managed sets. */
	private String getProperty(String name)
	{
		if(null != properties)
		{
			return properties.getProperty(name);
		}
		else
		{
			return getProject().getProperty(name);
		}
	}
	
	/**
	 * Takes the contents of the v1 dependency and distributes the libs and tools
	 * from that dependency into their proper place.
	 * @param dependencyProperty: the name of the field containing the dependencies in v1
	 * @param libsProperty     : the name of the field which will contain any lib projects
	 * @param toolsProperty    : the name of the field which will contain any tool projects
	 */
	private void transformDependencies(String dependencyProperty,
						 			   String libsProperty,
					 				   String toolsProperty)
	{
		// Ensure we're not looking at an up-to-date environment so we don't overwrite things.
		if(null != getProperty(libsProperty) ||
		   null != getProperty(toolsProperty))
		{
			// If either v2 list already exists, neither is written, even when the other is
			// missing.
			return;
		}
		
		// Reformat and prepare to store the dependencies
		StringBuffer usesLibs = new StringBuffer();
		StringBuffer usesTools = new StringBuffer();
		
		String projectDependencies = getProperty(dependencyProperty);
		// With no v1 value, both v2 properties are still written, as empty strings.
		if(null != projectDependencies)
		{
			// Loop through all of the tokens in the old project
			StringTokenizer dependencies = new StringTokenizer(projectDependencies);
			while(dependencies.hasMoreTokens())
			{
				// Grab the next dependency
				String dependency = dependencies.nextToken();
				
				// Determine the proper place to store the dependency
				if(dependency.startsWith(TOOLS_LIB))
				{
					// Add this dependency to the tools
					if(0 != usesTools.length())
					{
						usesTools.append(' ');
					}
					// Drops TOOLS_LIB_LENGTH (13) characters, so "../tools/lib/ant-contrib" is
					// stored as "ant-contrib".
					usesTools.append(dependency.substring(TOOLS_LIB_LENGTH));
				}
				else
				{
					// Add this dependency to the libs
					if(0 != usesLibs.length())
					{
						// A single space joins entries, so the stored lists never begin or end
						// with one.
						usesLibs.append(' ');
					}
					usesLibs.append(dependency);
				}		
			}
		}
		
		if(null != properties)
		{
			properties.setProperty(libsProperty, usesLibs.toString());
			properties.setProperty(toolsProperty, usesTools.toString());
		}
		else
		{
			getProject().setProperty(libsProperty, usesLibs.toString());
			getProject().setProperty(toolsProperty, usesTools.toString());
		}
	}
	
	/**
	 * Converts the old-style name into a new-style name.
	 * @param oldProperty name of the property within the v1 properties file
	 * @param newProperty the name of the property to use within the v2 file
	 */
	private void transformProperty(String oldProperty, String newProperty)
	{
		// Only convert over if we can find the old property and can't find the new
		if(null != getProperty(newProperty))
		{
			// An existing v2 value always wins over the v1 one.
			return;
		}
		
		String valueOfOld = getProperty(oldProperty);
		if(null == valueOfOld)
		{
			// Nothing is written when the v1 property is missing.
			return;
		}
		
		if(null != properties)
		{
			properties.setProperty(newProperty, valueOfOld);
		}
		else
		{
			getProject().setProperty(newProperty, valueOfOld);
		}
	}
}
