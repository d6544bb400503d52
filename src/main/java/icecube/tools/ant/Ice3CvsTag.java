package icecube.tools.ant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * An ant task to provide the CVS tag (or branch name) of a project.
 */
public class Ice3CvsTag extends Task
{
	private static final String CVS_TAG_FILE = "CVS/Tag"; 
	private static final String UNKNOWN_TAG = "Unknown";
	
	private String property;
	
	/**
	 * Sets the name of the property within which the tag name will be stored.
	 * @param property (format: property=property_name)
	 */
	public void setProperty(String property) {
		this.property = property;
	}
	
	public void execute() throws BuildException
	{
        // Make sure we have a property
        if(null == property)
        {
           throw new BuildException("property attribute is required", getLocation());
        }
        
        // Do nothing if we already have the property
        if(null != getProject().getUserProperty(property))
        {
        	return;
        }
                
        // Attempt to read the CVS tag from the disk
        Project antProject = getProject();
        // Stays Unknown when CVS/Tag under the base directory is missing, empty or can't be read.
        String tag = UNKNOWN_TAG;
        BufferedReader inBuffer = null;
        try
        {
            File file = new File(antProject.getBaseDir(), CVS_TAG_FILE);
            inBuffer = new BufferedReader(new FileReader(file));
        	String firstLine = inBuffer.readLine();
        	// Keeps the first line without its leading character.
        	if (null != firstLine && 0 != firstLine.length())
        	{
        		tag = firstLine.substring(1);
        	}
        }
        catch(FileNotFoundException anyException) { }
        catch(IOException anyException) { }
        finally
        {
            if (null != inBuffer)
            {
                try { inBuffer.close(); } catch(IOException anyException) { }
            }
        }

        // Store the resulting tag
        antProject.setUserProperty(property, tag);
	}
}
