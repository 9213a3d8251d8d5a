package com.drarinex.caas.maven.plugin;

import com.drarinex.caas.client.common.Project;
import com.drarinex.caas.client.common.impl.utils.ValidationUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.maven.artifact.DependencyResolutionRequiredException;
import org.apache.maven.model.Dependency;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.DirectoryScanner;
import org.codehaus.plexus.util.StringUtils;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * A class that implements <code>Project</code> by using a Maven project as the underlying project.
 */
public class DrarinexMavenProject implements Project 
{
    private final static String JAVA_SOURCE_INCLUDEPATTERN = "**\\*.java";
    private final static String JAVA_CLASS_INCLUDEPATTERN = "**\\*.class";
	
    private final MavenProject mavenProject;
    private final Logger logger;

    private final Set<File> sourceRoots = new LinkedHashSet<File>();
    private final Set<File> sourceFiles = new LinkedHashSet<File>();
    private final Set<File> classFiles = new LinkedHashSet<File>();
    private final Set<String> classPathEntries = new LinkedHashSet<String>();

    /**
     * Contains {@link File} objects for all the WAR files that are included in this project.
     */
    private List<File> warFileCache;
    /**
     * Contains {@link File} objects for all the EAR files that are included in this project.
     */
    private List<File> earFileCache;
    /**
     * Contains all the maven {@link MavenProject}s that have a scope of dependency for this one.
     */
    private List<MavenProject> scope;

    /**
     * Constructor.
     * 
     * @param  loggerFactory  The logger factory.
     * @param  mavenProject   The maven project we will use as our underlying project.
     * @param  scope          The maven project scope.
     * 
     * @throws DependencyResolutionRequiredException
     *    If any elements are not resolved.
     */
    public DrarinexMavenProject(ILoggerFactory loggerFactory,
                                final MavenProject mavenProject,
                                final List<MavenProject> scope) throws DependencyResolutionRequiredException 
    {
        ValidationUtils.checkNotNull(mavenProject, "mavenProject");
        ValidationUtils.checkNotNull(scope, "scope");
        
        this.mavenProject = mavenProject;
        this.scope = scope;
        this.logger = loggerFactory.getLogger(getClass().getName());
        if (null != mavenProject.getBasedir()) {
        	this.logger.info(Messages.format("DrarinexMavenProject.ScanningForJavaFilesForProject", 
        			mavenProject.getBasedir().getAbsolutePath()));
        }

        populateAllFiles(mavenProject);
        populateSourceFileList(sourceFiles, sourceRoots);
    }

    /**
     * Populate the source roots, class files and class path entries using the Maven project as the source.
     * 
     * @param  mavenProject  The MavenProject we are using as the source of the files.
     */
    private void populateAllFiles(final MavenProject mavenProject) throws DependencyResolutionRequiredException 
    {
        populateSourceRoots(sourceRoots, mavenProject);
        populateClassFileAndClassPathLists(classFiles, classPathEntries, mavenProject);
    }

    @VisibleForTesting
    public MavenProject getMavenProject() 
    {
        return this.mavenProject;
    }

    //------------------------------------------------------------------------------------------------------------------------
    //--- Project.*()
    
    /*
     * @see com.drarinex.caas.client.common.Project#getEncoding()
     */
    public String getEncoding() 
    {
        return null;
    }

    /*
     * @see com.drarinex.caas.client.common.Project#getJdkCompliance()
     */
    public String getJdkCompliance() 
    {
        return null;
    }

    /*
     * @see com.drarinex.caas.client.common.Project#getBaseDir()
     */
    public File getBaseDir() 
    {
        return this.mavenProject.getBasedir();
    }
    
    /*
     * @see com.drarinex.caas.client.common.Project#getSourceRoots()
     */
    public List<File> getSourceRoots() 
    {
        return Lists.newArrayList(this.sourceRoots);
    }
    
    /*
     * @see com.drarinex.caas.client.common.Project#getSourceFiles()
     */
    public List<File> getSourceFiles() 
    {
        return Lists.newArrayList(this.sourceFiles);
    }
    
    /*
     * @see com.drarinex.caas.client.common.Project#getClassFiles()
     */
    public List<File> getClassFiles() 
    {
        return Lists.newArrayList(this.classFiles);
    }
    
    /*
     * @see com.drarinex.caas.client.common.Project#getClassPathEntries()
     */
    public List<String> getClassPathEntries() 
    {
        return Lists.newArrayList(this.classPathEntries);
    }
    
    /*
     * @see com.drarinex.caas.client.common.Project#getBootClasspath()
     */
    @Override
    public List<String> getBootClasspath() 
    {
        String bootClassPath =  System.getProperty("sun.boot.class.path");
        if (null != bootClassPath) {
        	String[] bootClassPathEntries = bootClassPath.split(File.pathSeparator);
        	return Arrays.asList(bootClassPathEntries);
        }
        return null;
    }

    /**
     * Gets called to populate the source roots of the project.
     * 
     * @param  sourceRoots  The source roots to populate.
     * @param  project      The Maven project the populate from.
     */
    protected void populateSourceRoots(final Collection<File> sourceRoots, final MavenProject project) 
    {
        @SuppressWarnings("unchecked")
        List<String> compileSourceRoots = project.getCompileSourceRoots();
        if (null != compileSourceRoots) {
	        for (String mavenCompileSourceRoot : compileSourceRoots) {
	            sourceRoots.add(new File(mavenCompileSourceRoot));
	        }
        }

        @SuppressWarnings("unchecked")
        List<String> testSourceRoots = project.getTestCompileSourceRoots();
        if (null != testSourceRoots) {
	        for (String mavenTestPathRoot : testSourceRoots) {
	            sourceRoots.add(new File(mavenTestPathRoot));
	        }
        }
    }

    /**
     * Gets called to populate the source files list.
     * 
     * @param  sourceFiles  The source files to populate.
     * @param  sourceRoots  The source files paths we will walk to get the source files file list.
     */
    protected void populateSourceFileList(final Collection<File> sourceFiles, final Collection<File> sourceRoots) 
    {
        for (File sourceRoot : sourceRoots) {
            if (sourceRoot.isDirectory()) {
                this.logger.info(Messages.format("DrarinexMavenProject.CompilerLookingForSourceFiles", sourceRoot));
                scan(sourceRoot, sourceFiles, JAVA_SOURCE_INCLUDEPATTERN);
            }
        }
    }

    /**
     * Gets called to populate the class files and class path entries.
     * 
     * @param  classFiles       The class files to populate.
     * @param  classPathEntries The class path entries to populate.
     * @param  project          The Maven project the populate from.
     */
    protected void populateClassFileAndClassPathLists(final Collection<File> classFiles,
                                                      final Collection<String> classPathEntries,
                                                      final MavenProject project) throws DependencyResolutionRequiredException 
    {
        @SuppressWarnings("unchecked")
        List<String> compileClassPathElements = project.getCompileClasspathElements();
        if (null != compileClassPathElements) {
	        for (String compileClassPathElement : compileClassPathElements) {
	            classPathEntries.add(compileClassPathElement);
	            File compileClassPathElementFile = new File(compileClassPathElement);
	            if (compileClassPathElementFile.isDirectory()) {
	                this.logger.info(Messages.format("DrarinexMavenProject.CompilerLookingForClassFiles", compileClassPathElement));
	                scan(compileClassPathElementFile, classFiles, JAVA_CLASS_INCLUDEPATTERN);
	            }
	        }
        }

        @SuppressWarnings("unchecked")
        List<String> testClassPathElements = project.getTestClasspathElements();
        if (null != testClassPathElements) {
        	testClassPathElements.removeAll(compileClassPathElements); // remove any duplicates.
	        for (String testClassPathElement : testClassPathElements) {
	            classPathEntries.add(testClassPathElement);
	            File testClassPathElementFile = new File(testClassPathElement);
	            if (testClassPathElementFile.isDirectory()) {
	                this.logger.info(Messages.format("DrarinexMavenProject.CompilerLookingForClassFiles", testClassPathElement));
	                scan(testClassPathElementFile, classFiles, JAVA_CLASS_INCLUDEPATTERN);
	            }
	        }
        }
    }

    /**
     * Starts a search for files using the scanner used by maven.
     * 
     * @param  root            The directory to scan from.
     * @param  files           The list of files we are going to populate.
     * @param  includePattern  The matching pattern of which files to include in the scan.
     */
    protected void scan(final File root, final Collection<File> files, final String includePattern) 
    {
        DirectoryScanner directoryScanner = new DirectoryScanner();
        directoryScanner.setCaseSensitive(false);
        directoryScanner.setBasedir(root);
        directoryScanner.setIncludes(new String[] {includePattern});
        
        directoryScanner.scan(); 
        
        for (String fileName : directoryScanner.getIncludedFiles()) {
            File file = new File(root, fileName);
            files.add(file);
        }
    }

    /*
     * @see com.drarinex.caas.client.common.Project#getModifiedSince(java.util.Date)
     */
    public Project getModifiedSince(Date time) 
    {
        // Always the whole project, regardless of the given time.
        return this;
    }
    
    /*
     * @see com.drarinex.caas.client.common.Project#getEARFiles()
     */
    public List<File> getEARFiles()
    {
    	if (null == this.earFileCache) {
    		List<File> earFiles = findEarFiles();
    		if (!earFiles.isEmpty()) {
    			this.earFileCache = new ArrayList<File>();
    			this.earFileCache.addAll(earFiles);
    		}
    	}

    	return (earFileCache != null) ? earFileCache : Collections.<File>emptyList();
    }

    /**
     * Finds all the EAR files that are part of this project.
     * 
     * @return List of all the EAR files.
     */
    private List<File> findEarFiles()
    {
        ArrayList<File> files = new ArrayList<File>();
        if (StringUtils.equalsIgnoreCase(this.mavenProject.getPackaging(), "ear")) {
        	scan(new File(this.mavenProject.getBuild().getDirectory()), files, "**\\*.ear");
        }

        return files;
    }

    /*
     * @see com.drarinex.caas.client.common.Project#getWARFiles()
     */
    public List<File> getWARFiles()
    {
    	if (null == this.warFileCache) {
    		List<File> warFiles = findWarFiles();
    		if (!warFiles.isEmpty()) {
    			this.warFileCache = new ArrayList<File>();
    			this.warFileCache.addAll(warFiles);
    		}
    	}

    	return (warFileCache != null) ? warFileCache : Collections.<File>emptyList();
    }
    
    /**
     * Find all war files that are part of this project.
     * 
     * @return List of all the war files 
     */
    private List<File> findWarFiles()
    {
        ArrayList<File> files = new ArrayList<File>();
        boolean includeWars = true;

        ArrayList<File> projectWarFiles = new ArrayList<File>();
        if (StringUtils.equalsIgnoreCase(this.mavenProject.getPackaging(), "war")) {
            scan(new File(this.mavenProject.getBuild().getDirectory()), projectWarFiles, "**\\*.war");

            if (!projectWarFiles.isEmpty()) {
            	// if this war project has an ear project referencing it (the war project itself)
	        	// in its dependencies, then we want to use the war project in the ear project 
            	// rather than using the war project directly.
	            for (MavenProject earProject : getProjectsInScopeByPackaging("ear")) {
	                @SuppressWarnings("unchecked")
	                List<Dependency> dependencies = earProject.getDependencies();
	                for (Dependency earProjectDependency : dependencies) {
	                    if (this.mavenProject.getGroupId().equals(earProjectDependency.getGroupId())
	                        && this.mavenProject.getArtifactId().equals(earProjectDependency.getArtifactId())) {
	                        includeWars = false;
	                        break;
	                    }
	                }
	            }
	
	            if (includeWars) {
	                files.addAll(projectWarFiles);
	            }
            }
        }

        return files;
    }

    /**
     * Returns all the projects in this projects scope that match a predicate.
     * 
     * @param  packagingType  The packaging type to match with.
     * @return Iterable list of all the maven projects that match.
     */
    protected Iterable<MavenProject> getProjectsInScopeByPackaging(final String packagingType) 
    {
        return Collections2.filter(this.scope, new Predicate<MavenProject>()
        {
            public boolean apply(MavenProject p) 
            {
                return StringUtils.equalsIgnoreCase(packagingType, p.getPackaging());
            }
        });
    }

    //------------------------------------------------------------------------------------------------------------------------
    //--- Closable.*()
   
    public void close() 
    {
        // Nothing to release.
    }

}
