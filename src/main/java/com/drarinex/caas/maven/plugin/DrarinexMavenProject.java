/*
 * Collects, once and at construction, what an analysis needs from one Maven module, and keeps it
 * in lists that the getters hand out as they are. The constructor fills the source roots first,
 * because the source-file scan walks them. It then gathers class-path entries and compiled
 * classes, then WAR and EAR archives from the build directory, then the JVM boot class path.
 * Sources, class files and archives are all found through the supplied JavaAssetScanner. The other
 * modules in scope are read only to decide whether this module's WARs already belong to an EAR.
 */
package com.drarinex.caas.maven.plugin;

import com.drarinex.caas.client.common.JavaAssetScanner;
import com.drarinex.caas.client.common.Project;
import com.drarinex.caas.client.common.impl.utils.JVMUtils;
import com.drarinex.caas.client.common.impl.utils.ValidationUtils;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.maven.artifact.DependencyResolutionRequiredException;
import org.apache.maven.model.Dependency;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.StringUtils;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * Maven-based implementation of a {@link Project}.
 */
public class DrarinexMavenProject implements Project
{
	private final Logger logger;
	private final File baseDir;
	/**
	 * Holds the compile roots followed by the test roots, whether or not they exist on disk;
	 * sourceFiles is built only from those that are directories.
	 */
	private final List<File> sourceRoots;
	private final List<File> sourceFiles;
	private final List<File> classFiles;
	private final List<String> classPathEntries;
	private final List<File> warFiles;
	private final List<File> earFiles;
	private final List<String> bootClasspath;
	private final JavaAssetScanner javaAssetScanner;
	
	/**
	 * DependencyResolutionRequiredException comes from reading the compile and test class paths in
	 * populateClassFileAndClassPathLists and is passed on to the caller.
	 */
	public DrarinexMavenProject(final ILoggerFactory loggerFactory, MavenProject mavenProject, List<MavenProject> scope,
			JavaAssetScanner javaAssetScanner) throws DependencyResolutionRequiredException
	{
		this.sourceRoots = new ArrayList<File>();
		this.sourceFiles = new ArrayList<File>();
		this.classFiles = new ArrayList<File>();
		this.classPathEntries = new ArrayList<String>();
		this.warFiles = new ArrayList<File>();
		this.earFiles = new ArrayList<File>();
		this.bootClasspath = new ArrayList<String>();
	
		ValidationUtils.checkNotNull(mavenProject,  "mavenProject");
		ValidationUtils.checkNotNull(scope,  "scope");
		ValidationUtils.checkNotNull(javaAssetScanner, "javaAssetScanner");
		
		this.logger = loggerFactory.getLogger(getClass().getName());
		this.javaAssetScanner = javaAssetScanner;
		this.baseDir = mavenProject.getBasedir();
		// The base directory can be null, and only the log line is guarded; getBaseDir then
		// returns null.
		if (null != this.baseDir)
		{
			logger.info(Messages.format("DrarinexMavenProject.ScanningForJavaFilesForProject", this.baseDir.getAbsolutePath()));
		}
		
		populateSourceRoots(mavenProject, this.sourceRoots);
		populateClassFileAndClassPathLists(mavenProject, this.classFiles, this.classPathEntries);
		// Must run after populateSourceRoots, since it reads the roots that call collected.
		populateSourceFileList(this.sourceRoots, this.sourceFiles);
		populateWarFiles(mavenProject, scope, this.warFiles);
		populateEarFiles(mavenProject, this.earFiles);

		// add the boot classpath
		String[] bootClasspathAsArray = JVMUtils.getBootClasspath();
		// A null result from JVMUtils leaves the boot class path as an empty list rather than
		// failing.
		this.bootClasspath.addAll(Arrays.asList(null != bootClasspathAsArray ? bootClasspathAsArray : new String[0]));
	}
	
	@Override
	public String getEncoding()
	{
		// Always null, so no encoding is ever reported for a Maven project.
		return null;
	}

	@Override
	public String getJdkCompliance()
	{
		return null;
	}
	
	@Override
	public File getBaseDir()
	{
		return this.baseDir;
	}

	@Override
	public List<File> getSourceRoots()
	{
		// Returns the internal list itself, so a caller that changes it changes what later calls
		// see; the other list getters behave the same way.
		return this.sourceRoots;
	}

	@Override
	public List<File> getSourceFiles()
	{
		return this.sourceFiles;
	}

	@Override
	public List<File> getClassFiles()
	{
		return this.classFiles;
	}

	@Override
	public List<String> getClassPathEntries()
	{
		return this.classPathEntries;
	}

	@Override
	public List<File> getWARFiles()
	{
		return this.warFiles;
	}

	@Override
	public List<File> getEARFiles()
	{
		return this.earFiles;
	}

	@Override
	public List<String> getBootClasspath()
	{
		return this.bootClasspath;
	}

	@Override
	public Project getModifiedSince(Date time)
	{
		// Maven doesn't currently support preparing to emit only files modified
		// since a particular date.  We just emit everything.
		return this;
	}

	/**
	 * Nothing is held open, because every scan finishes inside the constructor.
	 */
	@Override
	public void close()
	{
	}
	
	/**
	 * Each root string becomes a File with no existence check, and a null list from Maven is
	 * skipped rather than failing.
	 */
	private void populateSourceRoots(MavenProject mavenProject, Collection<File> sourceRoots)
	{
		List<String> compileSourceRoots = mavenProject.getCompileSourceRoots();
		if (null != compileSourceRoots)
		{
			for(final String mavenCompileSourceRoot : compileSourceRoots)
			{
				sourceRoots.add(new File(mavenCompileSourceRoot));
			}
		}
		
		List<String> testSourceRoots = mavenProject.getTestCompileSourceRoots();
		if (null != testSourceRoots)
		{
			for(final String mavenTestPathRoot : testSourceRoots)
			{
				sourceRoots.add(new File(mavenTestPathRoot));
			}
		}
	}
	
	private void populateSourceFileList(
		final Collection<File> sourceRoots,
		final Collection<File> sourceFiles)
	{
		for(final File directory : sourceRoots)
		{
			// Roots that are missing or are not directories are passed over without a message.
			if (directory.isDirectory())
			{
				logger.info(Messages.format("DrarinexMavenProject.CompilerLookingForSourceFiles", directory));
				Iterables.addAll(sourceFiles, javaAssetScanner.findSource(directory));
			}
		}
	}
	
	/**
	 * Every class-path element goes into classPathEntries, JAR paths included, but only directory
	 * elements are scanned for class files.
	 */
	private void populateClassFileAndClassPathLists(
		MavenProject mavenProject, 
		final Collection<File> classFiles,
		final Collection<String> classPathEntries)
		throws DependencyResolutionRequiredException
	{
		List<String> compileClassPathElements = mavenProject.getCompileClasspathElements();
		if (null != compileClassPathElements)
		{
			for(final String compileClassPathElement : compileClassPathElements)
			{
				classPathEntries.add(compileClassPathElement);
				
				File compileClassPathElementFile = new File(compileClassPathElement);
				if (compileClassPathElementFile.isDirectory())
				{
					logger.info(Messages.format("DrarinexMavenProject.CompilerLookingForClassFiles", compileClassPathElement));
					Iterables.addAll(classFiles, javaAssetScanner.findOutput(compileClassPathElementFile));
				}
			}
		}

		List<String> testClassPathElements = mavenProject.getTestClasspathElements();
		if (null != testClassPathElements)
		{
			// We already added all of the regular class path entries above.  Those are also included in the test class path.
			// Remove those entries from the test class path entries that we just got.
			testClassPathElements.removeAll(compileClassPathElements);
	
			// For example, compile [target/classes, a.jar] and test [target/test-classes,
			// target/classes, a.jar] leave only target/test-classes here, so each entry is
			// recorded once.
			for(final String testClassPathElement : testClassPathElements)
			{
				classPathEntries.add(testClassPathElement);
				
				File testClassPathElementFile = new File(testClassPathElement);
				if (testClassPathElementFile.isDirectory())
				{
					logger.info(Messages.format("DrarinexMavenProject.CompilerLookingForClassFiles", testClassPathElement));
					Iterables.addAll(classFiles, javaAssetScanner.findOutput(testClassPathElementFile));
				}
			}
		}
	}

	/**
	 * Acts only when the packaging is "ear", in any letter case, and adds every .ear file the
	 * scanner finds under the build directory.
	 */
	private List<File> populateEarFiles(MavenProject	mavenProject, List<File> files)
	{
		if ( StringUtils.equalsIgnoreCase( mavenProject.getPackaging() , "ear" ) )
		{
			final File root = new File( mavenProject.getBuild().getDirectory() );		
			Iterables.addAll( files, javaAssetScanner.findFilesWithSuffix( root, ".ear" ) );
		}
		
		return files;
	}

	private void populateWarFiles(MavenProject mavenProject, List<MavenProject> scope, List<File> warFiles)
	{
		List<File> projectWarFiles = new ArrayList<File>();
		
		// A module that is not packaged as "war" contributes no WAR files.
		if (StringUtils.equalsIgnoreCase(mavenProject.getPackaging(), "war"))
		{
			boolean includeWars = true; 
			final File root = new File(mavenProject.getBuild().getDirectory());
			Iterables.addAll(projectWarFiles, javaAssetScanner.findFilesWithSuffix(root, ".war"));
			// The other modules are consulted only when this build actually produced WAR files.
			if(!projectWarFiles.isEmpty()){
				for (final MavenProject earProject : getProjectsInScopeByPackaging(scope, "ear"))
				{
					List<Dependency> dependencies = earProject.getDependencies();
					for (Dependency earProjectDependency : dependencies)
					{
						// Matching uses group and artifact IDs only, so an EAR that depends on any
						// version of this module suppresses its WARs.
						if (mavenProject.getGroupId().equals(earProjectDependency.getGroupId()) &&
							mavenProject.getArtifactId().equals(earProjectDependency.getArtifactId()))
						{
							// this war project is part of an ear project,  so do not include the war as part of the scope 
							//  the ear will get added
							includeWars = false;
							// Leaves only the dependency loop; the remaining EAR projects are
							// still checked, but includeWars stays false.
							break;
						}
					}
				}
				if (includeWars)
				{
					warFiles.addAll(projectWarFiles);
				}
			}
		}
	}

	/**
	 * Returns a filtered view over scope, with packaging compared ignoring case, so "EAR" and
	 * "ear" both match.
	 */
	private Iterable<MavenProject> getProjectsInScopeByPackaging(List<MavenProject> scope, final String packagingType)
	{
		return Collections2.filter(scope,  new Predicate<MavenProject>()
		{
			@Override
			public boolean apply(MavenProject p)
			{
				return StringUtils.equalsIgnoreCase(packagingType, p.getPackaging());						
			}
		});
	}

}
