package com.drarinex.caas.common.impl;

import com.drarinex.caas.common.OperatingSystemDependencies;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Utility class to perform operating system dependent operations.
 *
 */
public class OperatingSystemDependenciesImpl
implements OperatingSystemDependencies
{

  /**
   * The system property key for the operating system name.
   */
  private final static String KEY_OS_NAME = "os.name";


  /**
   * The system property key for the microprocessor architecture.
   */
  private final static String KEY_ARCH = "os.arch";


  /** {@inheritDoc} */
  @Override
  public String getPlatform()
  {
    String osName = this.getOsName().toLowerCase();
    String arch = System.getProperty(KEY_ARCH);

    if (null == arch)
    {
      arch = "unknown";
    }

    if (osName.equals("mac os x"))
    {
      return "macosx";
    }

    if (osName.contains("linux"))
    {
      if (arch.contains("64"))
      {
        return "linux64";
      }
      else
      {
        return "linux";
      }
    }

    if (osName.contains("windows"))
    {
      if (arch.contains("64"))
      {
        return "win64";
      }
      else
      {
        return "win32";
      }
    }

    return "unknown";
  }


  /** {@inheritDoc} */
  @Override
  public boolean isWindows()
  {
    final String platform = this.getPlatform();
    return platform.equals("win32") || platform.equals("win64");
  }


  /** {@inheritDoc} */
  @Override
  public boolean isMacOSX()
  {
    return this.getPlatform().equals("macosx");
  }

  /** {@inheritDoc} */
  @Override
  public String makeBinaryName(final String name)
  {
    return this.isWindows() ? this.makeName(name, ".exe") : name;
  }

  /** {@inheritDoc} */
  @Override
  public String makeShellScriptName(final String name)
  {
    return this.isWindows() ? this.makeName(name, ".bat") : this.makeName(name, ".sh");
  }

  /** {@inheritDoc} */
  @Override
  public File resolveCommand(final File dir, final String command)
  throws FileNotFoundException
  {
    File resolved = null;

    File scriptFile = new File(dir, this.makeShellScriptName(command));

    if (scriptFile.exists())
    {
      resolved = scriptFile;
    }

    if (null == resolved)
    {
      File executableFile = new File(dir, this.makeBinaryName(command));

      if (executableFile.exists())
      {
        resolved = executableFile;
      }
    }

    if (null == resolved)
    {
      throw new FileNotFoundException(String.format("The command '%s' in the directory '%s' could not be resolved", command, dir));
    }

    return resolved;
  }


  /** {@inheritDoc} */
  @Override
  public boolean makeExecutable(final File file)
  {
    boolean ok = true;

    if (! file.canExecute())
    {
      ok = file.setExecutable(true, true);
    }

    return ok;
  }


  /** {@inheritDoc} */
  @Override
  public boolean makeNonExecutable(final File file)
  {
    boolean ok = true;

    if (file.canExecute())
    {
      ok = file.setExecutable(false);
    }

    return ok;
  }

  /**
   * Get the name of the operating system given by the system property.
   *
   * @return The name of the operating system given by the system property or a
   *         constant if the property is not set.
   *
   * @see System#getProperties()
   *
   */
  protected String getOsName()
  {
    final String name = System.getProperty(KEY_OS_NAME);

    if (name == null)
    {
      // This should not happen as all JVMs should set the os.name property.
      return "unknown";
    }

    return name;
  }


  /**
   * Make the name by ensuring that the suffix is there. Note that the format is
   * case insensitive.
   *
   * @param name
   *          The name to be normalised.
   * @param suffix
   *          The suffix to be guaranteed to be present with the name.
   * @return The normalised name.
   *
   */
  protected String makeName(final String name, final String suffix)
  {
    if (null == name || name.isEmpty())
    {
      throw new IllegalArgumentException("name cannot be null or empty.");
    }

    String lowerCaseName = name.toLowerCase();
    String returnName = name;

    if (! lowerCaseName.endsWith(suffix))
    {
      returnName = name + suffix;
    }

    return returnName;
  }
}
