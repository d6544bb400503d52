package icecube.tools.ant;

import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * An ant task to add a prefix and a suffix to tokens.
 */
public class ExtendTokens extends Task {

	/**
	 * Each character here is one delimiter. Delimiter characters are copied, or replaced by the
	 * separator, rather than dropped.
	 */
	private String delimiters = " \t\n\r\f";
	private boolean dropnulls = false;

	private String prefix = "";
	private String property = null;
	private String separator = null;
	private String suffix = "";
	private String source = "";

	/**
	 * Extends a string and stores it in a property.
	 * @throws BuildException if the property name is not given.
	 */
	public void execute() throws BuildException {

        // Make sure we have a property.
        if(null == property) {
           throw new BuildException("property attribute is required", getLocation());
        }

		StringBuffer result = new StringBuffer();
		// Delimiters come back as one-character tokens, so each can be copied or replaced
		// individually.
		StringTokenizer tokens = new StringTokenizer(source, delimiters, true);
		// Starting true lets dropnulls drop leading delimiters. With dropnulls, prefix "[" and
		// suffix "]", the source " a  b" gives "[a] [b]".
		boolean previousWasDelimiter = true;
		
		while(	tokens.hasMoreTokens() ) { 
			
			String token = tokens.nextToken();
			
			// Check for delimitor instead of value
			boolean isDelimitor = ( -1 != delimiters.indexOf(token) );
			if( isDelimitor ) {
				// A delimiter is skipped only when dropnulls is set and it follows another
				// delimiter or the start. A trailing delimiter is still kept once.
				if( !previousWasDelimiter || !dropnulls ) {
					if( null != separator ) {
						result.append(separator);
					} else {
					    result.append(token);
                    }
				}
				previousWasDelimiter = true;
			} else {
				result.append(prefix);
				result.append(token);
				result.append(suffix);
				previousWasDelimiter = false;
			}
		}

		// Store extended string in property
		getProject().setProperty(property, result.toString());
	}

	/** Set characters that are used to delimit tokens. */
	public void setDelimiters(String delimiters) {
		this.delimiters = delimiters;
	}

	/**
	 * Determines whether to prevent duplicate delimiters in result.
	 * @param dropnulls if true, then extra delimiters are not put in the result
	 */
	public void setDropnulls(boolean dropnulls) {
		this.dropnulls = dropnulls;
	}

	/** Set a string to be prepended on each token in a source string. */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/** Set the name of the property to hold the tokens. */
	public void setProperty(String property) {
		this.property = property;
	}

	/** Set a method of marking delimiters in the result string. */
	public void setSeparator(String separator) {
		// Exactly one character is accepted. Leaving separator unset keeps the original delimiter
		// characters.
		if( 1 != separator.length() ) {
			throw new BuildException("separator must be a single character", getLocation());
		}
		this.separator = separator;
	}

	/** Set the source string to be extended. */
	public void setSource(String source) {
		this.source = source;
	}

	/** Set a string to be appended after each token in a source string. */
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
}
