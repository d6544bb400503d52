package icecube.tools.ant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * An ant task to provide a space-delimited list of all projects in a
 * workspace, in a build order.
 */
public class Ice3Projects extends Task
{

	/**
	 * Only sizes buffers of names; longer names just grow them.
	 */
	private static final int AVERAGE_NAME_LENGTH = 8;
	private static final String DEPENDENCIES_MKVAR = "USES_PROJECTS";
	private static final int INITIAL_DEPENDENCIES_SIZE = 8;

	private static final int INITIAL_RANK_SIZE = 8;
	private static final String MAKEFILE_CONTINUATION = "\\";
	private static final String JAR_SUFFIX = ".jar";
	private static final int JAR_SUFFIX_LENGTH = JAR_SUFFIX.length();
	private static final String EMPTY_STRING = "";
	private static final String DEPENDENCY_SEP = " ";

	private String delimiters = " \t\n\r\f";
	private String keyFile;
	private final Ice3Utilities ice3utilities = new Ice3Utilities();
	private List projectOrdering;
	private String property;
	/**
	 * Keyed by project name. A name registered twice keeps its first directory and merges its
	 * dependencies.
	 */
	private final Map rankings = new HashMap(INITIAL_DEPENDENCIES_SIZE);
	private String separator = " ";

	/**
	 * Adds a project and its dependencies to the ordering list
	 * @param projectName the name of the project to add
	 * @param directory the directory of this project
	 * @param dependencies a list of this project's dependencies
	 */
	public void addProjectDependencies(
			String projectName,
			String directory,
			String dependencies)
	{
		// Make sure we got a project name to work with
		if (null == projectName || 0 == projectName.length()) {
			// Projects without a name are left out of the ordering entirely.
			return;
		}

		// Check if this project already exists and if so, just add 
		// the dependencies
		if (rankings.containsKey(projectName)) {
			// Repeat registrations only append: "a" then "b c" gives "a b c". An empty list adds
			// nothing.
			if (null != dependencies && 0 != dependencies.length()) {

				// Grab the existing project
				ProjectRanking existingProject = (ProjectRanking) rankings.get(projectName);

				// Add these new dependencies to the old ones
				existingProject.dependencies =
						existingProject.dependencies + DEPENDENCY_SEP + dependencies;
			}
			return;
		}

		// Store the new project
		if (null == dependencies) {
			// Stored as empty rather than null, because a null dependencies field marks a project
			// as already ranked.
			rankings.put(projectName, new ProjectRanking(projectName, directory, EMPTY_STRING));
		} else {
			rankings.put(projectName, new ProjectRanking(projectName, directory, dependencies));
		}
	}

	/**
	 * Scans through the list of projects, attempting to rank them according
	 * to how dependent they are.  Once a given projects ranking can be
	 * established, it is put in the returning list in order.
	 * @param currentProject the current project to attempt ranking on
	 * @param previousRank the rank from the last iteration of ranking
	 * @param currentRank the rank of the current iteration of ranking
	 * @return a completed ranking that was established
	 */
	private ProjectRanking attemptRanking(
			final ProjectRanking currentProject,
			final Integer previousRank,
			final Integer currentRank)
	{
		ProjectRanking result = null;

		// Drop the dependencies that were ranked in the previous pass
		if (null != currentProject.dependencies) {
			// Ranks are compared by identity. Each pass creates a new Integer, so only projects
			// ranked in the immediately previous pass match.
			ListIterator dependencies = currentProject.otherRankings.listIterator();
			while (dependencies.hasNext()) {
				// A dependency ranked in the current pass is removed only in the next one, so a
				// dependent always gets a higher rank than everything it depends on.
				if (previousRank == ((ProjectRanking) dependencies.next()).rank) {
					dependencies.remove();
				}
			}

			// If we don't have any unranked dependencies, then 
			// we can give a rank to this project
			if (0 == currentProject.otherRankings.size() && null != currentProject.dependencies) {
				log(
						currentProject.name + " has a dependency level of " + currentRank.intValue(),
						Project.MSG_DEBUG);
				currentProject.rank = currentRank;
				// Null marks this project as ranked. Later passes skip it, so it enters the
				// ordering only once.
				currentProject.dependencies = null;
				result = currentProject;
			}
		}
		return result;
	}

	/**
	 * Generates the list of projects and stores it in the property.
	 * @throws BuildException if the property name is not given.
	 */
	public void execute() throws BuildException {

		// Make sure we have a property.
		if (null == property) {
			throw new BuildException("property attribute is required", getLocation());
		}

		// Discover all of the projects and their dependencies
		setupProjects();

		// Fill out which projects are dependent upon which other ones
		fillProjectOrder();

		// Search for the key-file if we have one
		String keyedProjects = scanForKeyFile();

		// Store the results in the property.
		getProject().setProperty(property, keyedProjects);
	}

	/**
	 * Looks into the workspace for the project's dependencies.
	 * @param projectToUse the project to get dependencies for
	 */
	private void fillDependencies(ProjectRanking projectToUse) {
		/* Isolate and examine each project dependency */
		StringTokenizer dependencies =
				new StringTokenizer(projectToUse.dependencies, delimiters, true);
		if (dependencies.hasMoreTokens()) {
			log(projectToUse.name + " is dependent upon:", Project.MSG_DEBUG);
		} else {
			log(
					projectToUse.name
							+ " is not dependent upon any other project.",
					Project.MSG_DEBUG);
		}

		// Walk the list of dependencies
		while (dependencies.hasMoreTokens()) {
			String dependentProject = dependencies.nextToken();

			// Check for a delimiter instead of a value
			boolean isDelimitor = (-1 != delimiters.indexOf(dependentProject));
			// The tokenizer returns delimiters as tokens; they are skipped here.
			if (!isDelimitor) {
				// Strip the end of the dependency if needed
				if (dependentProject.endsWith(JAR_SUFFIX)) {
					// Strips the jar suffix so "foo.jar" matches project "foo".
					dependentProject =
							dependentProject.substring(0, 
									dependentProject.length() - JAR_SUFFIX_LENGTH);
				}

				// For all of the valid dependencies, hook them into their
				// corresponding ranking objects.
				ProjectRanking dependency = (ProjectRanking) rankings.get(dependentProject);
				// Names that aren't workspace projects are ignored and never hold up ranking. A
				// name listed twice is added twice and dropped in the same pass.
				if (null != dependency) {
					projectToUse.otherRankings.add(dependency);
					log("  - " + dependency.name, Project.MSG_DEBUG);
				}
			}
		}
	}

	/** Fills in the ordering list of projects. */
	private void fillProjectOrder() {
		// Nothing to do if the ordering is already known.
		if (null != projectOrdering) {
			// setupProjects clears the ordering, so each execution recomputes it.
			return;
		}

		// If there are no projects, leave quietly
		if (0 == rankings.size()) {
			log("There are no IceCube projects in this workspace.", Project.MSG_DEBUG);
			projectOrdering = new ArrayList(0);
			return;
		}

		// 1) Set up all of the interdependencies between projects
		Collection values = rankings.values();
		Iterator projects = values.iterator();
		while (projects.hasNext()) {
			ProjectRanking currentProject = (ProjectRanking) projects.next();

			// Reset the ranking state
			currentProject.rank = null;
			// Reset before linking so links from an earlier ordering don't carry over.
			currentProject.otherRankings = new ArrayList(INITIAL_RANK_SIZE);
		}

		log("Setting up all the cross-references between projects.", Project.MSG_DEBUG);
		projects = values.iterator();
		while (projects.hasNext()) {
			ProjectRanking currentProject = (ProjectRanking) projects.next();
			fillDependencies(currentProject);
		}

		// 2) Walk the entire lot of projects until some ordering is discovered.
		projectOrdering = new ArrayList(values.size());

		// Keep track of each iteration of our scan
		Collection ranks = new ArrayList(INITIAL_RANK_SIZE);
		// No project ever holds rank 0. The first pass therefore removes nothing and gives rank 1
		// exactly to projects with no workspace dependencies.
		Integer previousRank = new Integer(0);
		ranks.add(previousRank);

		// Continue to walk through the projects until we are no longer making progress
		boolean stillWorking = true;
		// Stops after the first pass that ranks nothing. Projects still unranked are in a cycle or
		// depend on one, and never reach the ordering.
		while (stillWorking) {
			/* Just so we can tell */
			stillWorking = false;

			/* Make a brand, spankin' new ranking... */
			Integer currentRank = new Integer(previousRank.intValue() + 1);
			ranks.add(currentRank);

			/* Examine all of the projects, looking for any that can be ranked */
			projects = values.iterator();
			while (projects.hasNext()) {
				ProjectRanking currentProject = (ProjectRanking) projects.next();

				// Now rank this puppy.
				ProjectRanking rankingComplete =
						attemptRanking(currentProject, previousRank, currentRank);

				// Store the resulting completed ranking.
				if (null != rankingComplete) {
					// The ordering grows in rank order, dependencies before dependents. Order
					// within one rank follows the map's iteration.
					projectOrdering.add(rankingComplete);
					stillWorking = true;
				}
			}

			/* Record this situation & try again */
			previousRank = currentRank;
		}

		// 3) Now walk the entire list, generating error stats as needed
		findUnresolvedDependencies(values);
	}

	/**
	 * Any unresolved dependencies indicate circular dependencies.  Warn the
	 * users of these dependencies.
	 *
	 * @param projects the entire collection of projects to scan for circular
	 *                 dependencies
	 */
	private void findUnresolvedDependencies(Collection projects) {
		List circularDependencies = new ArrayList(1);
		Iterator iterator = projects.iterator();

		// Loop through each of the projects, identifying any circular dependencies.
		while (iterator.hasNext()) {
			ProjectRanking currentProject = (ProjectRanking) iterator.next();
			// Only projects that were never ranked still have entries here.
			if (0 != currentProject.otherRankings.size()) {
				// Now look for *why* this project isn't being ranked.
				// Place all of the circularly dependent projects into a list
				// so they may be combined as one error.
				Iterator others = currentProject.otherRankings.iterator();
				while (others.hasNext()) {
					ProjectRanking other = (ProjectRanking) others.next();
					// Only direct two-way links are named. Longer cycles, or waiting on a cyclic
					// project, get the generic warning. A project listing itself appears as its
					// own cross-dependency.
					if (other.otherRankings.contains(currentProject)) {
						circularDependencies.add(other);
					}
				}

				// Can't generate good error strings for these if something else
				// was going on
				if (0 == circularDependencies.size()) {
					log(
							"Can not resolve the references for "
									+ currentProject.name
									+ ".",
							Project.MSG_WARN);
				} else {
					log(currentProject.name + " has a cross-dependency with:", Project.MSG_WARN);
					others = circularDependencies.iterator();
					while (others.hasNext()) {
						log(
								"  - "
										+ ((ProjectRanking) others.next()).name,
								Project.MSG_WARN);
					}
				}
			}

			// Clean out list for reuse
			circularDependencies.clear();
		}
	}

	/**
	 * Scans the ordered list of projects and returns all of the projects
	 * that have key files.
	 * @return a list of projects with keyfiles.
	 */
	public String scanForKeyFile() {
		// Scan through the projects
		StringBuffer result = new StringBuffer(projectOrdering.size() * AVERAGE_NAME_LENGTH);
		Iterator iterator = projectOrdering.iterator();
		while (iterator.hasNext()) {
			String directory = ((ProjectRanking) iterator.next()).directory;

			// Check for a key file and add it to the results if matches.
			if ((null != keyFile) && !(new File(directory, keyFile)).exists()) {
				continue;
			}
			if (0 != result.length()) {
				result.append(separator);
			}
			// The result lists directories, not project names, joined by separator.
			result.append(directory);
		}

		return result.toString();
	}

	/** Loads the dependencies of every project in the workspace */
	private void setupProjects() {
		// Forces fillProjectOrder to rebuild the ordering on this execution, from projects found
		// afresh.
		projectOrdering = null;
		rankings.clear();

		// Enumerate all of the files.
		Enumeration files = ice3utilities.getFiles(getProject().getBaseDir());
		while (files.hasMoreElements()) {
			File file = (File) files.nextElement();
			String filename = file.getName();

			// Search for a project properties file
			Properties props = ice3utilities.getProjectProperties(file.getParent());
			// A file is used only when its directory yields project properties. The name always
			// comes from those properties, even for project.mk.
			if (null != props) {
				String projectName = props.getProperty("project.name");

				if (
						"project.xml".equals(filename)
						|| "project.properties".equals(filename)) {
					log(
							"Found IceCube project "
									+ file.getParent()
									+ " ("
									+ file.toString()
									+ ").",
							Project.MSG_DEBUG);
					addProjectDependencies(
							projectName,
							file.getParent(),
							props.getProperty("project.uses.libs"));
					// Test dependencies merge into the same entry, so they also constrain build
					// order.
					addProjectDependencies(
							projectName,
							file.getParent(),
							props.getProperty("project.test.uses.libs"));
				} else if (
						"project.mk".equals(filename)) {
					boolean done = false;
					boolean usingLines = false;
					StringBuffer dependencies = new StringBuffer(INITIAL_DEPENDENCIES_SIZE * AVERAGE_NAME_LENGTH);
					FileReader input = null;
					try {
						// Open up the old makefile
						input = new FileReader(file);
						BufferedReader reader = new BufferedReader(input);

						// Read through it, line-by-line, until we've correctly 
						// parsed it
						String line = reader.readLine();
						while (!done && null != line) {
							line = line.trim();

							// Grab the new value for this section.
							if ((!usingLines) && line.startsWith(DEPENDENCIES_MKVAR)) {
								// Without '=', indexOf gives -1, making start 0 and ending the
								// parse with no dependencies.
								int start = line.indexOf('=') + 1;
								if (0 == start) {
									done = true;
								} else {
									line = line.substring(start).trim();
									usingLines = true;
								}
							}

							// See if we've completely read in this record
							if (usingLines) {
								int lengthToCopy = line.length();
								// A trailing backslash continues onto the next line. As in make,
								// the backslash-newline stands for a space: "foo\" then "bar"
								// gives "foo bar".
								if (line.endsWith(MAKEFILE_CONTINUATION)) {
									--lengthToCopy;
								} else {
									done = true;
								}

								// Copy what's left of the line into the dependencies
								dependencies.append(line.substring(0, lengthToCopy));
								if (!done) {
									dependencies.append(DEPENDENCY_SEP);
								}
							}

							// Set up for the next loop
							line = reader.readLine();
						}

						// Add this project's dependencies
						if (usingLines) {
							// Registers nothing if no USES_PROJECTS line with '=' was found.
							addProjectDependencies(
									projectName,
									file.getParent(),
									dependencies.toString());
						}
					} catch (FileNotFoundException fileNotFound) {
						// A read error is printed and skips only this makefile; the scan goes on.
						System.out.println(fileNotFound.toString());
					} catch (IOException ioError) {
						System.out.println(ioError.toString());
					} finally {
						if (null != input) {
							try {
								input.close();
							} catch (IOException ignored) { }
						}
					}
				}
			}
		}
	}

	/* Set characters that are used to delimit the projects. */
	public void setDelimiters(String delimiters) {
		this.delimiters = delimiters;
	}

	/**
	 * Restricts the list of projects to the ones that have this key file.
	 * @param keyFile the name of a resource to define a project as a build one.
	 */
	public void setKeyfile(String keyFile) {
		this.keyFile = keyFile;
	}

	/**
	 * Defines the name of the ant property to store the list into.
	 * @param property the name of the ant property
	 */
	public void setProperty(String property) {
		this.property = property;
	}

	/* Set a method of marking delimiters in the project list. */
	public void setSeparator(String separator) {
		this.separator = separator;
	}

	/**
	 * Holds information about a project, including its
	 * dependencies and how important it is relative to the
	 * other projects.
	 */
	private static class ProjectRanking
	{
		private final String name;
		private final String directory;
		/**
		 * The Integer of the pass that ranked this project, compared by identity. Null while
		 * unranked.
		 */
		private Object rank;
		/**
		 * Non-null exactly while the project is unranked.
		 */
		private String dependencies;
		/**
		 * Dependencies not yet ranked. Entries left after ordering mean the project never got a
		 * rank.
		 */
		private List otherRankings;

		private ProjectRanking(String name, String directory, String dependencies)
		{
			this.name = name;
			this.directory = directory;
			this.dependencies = dependencies;
		}

	}
}
