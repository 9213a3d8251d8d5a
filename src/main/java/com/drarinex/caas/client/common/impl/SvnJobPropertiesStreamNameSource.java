/*
 * Derives a stream name from the Subversion URL and repository root stored in job properties.
 * sourceStreamName looks both up with findProperty, takes the working copy path below the root, or
 * failing that the path part of either URI, and turns it into a dash-separated name that
 * StreamNameValidator checks. When no usable path is found, the result carries a null name with
 * the same source label.
 */
package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.JobPropertyResult;
import com.drarinex.caas.client.common.StreamNameResult;
import com.drarinex.caas.client.common.StreamNameSource;
import com.drarinex.caas.client.common.StreamNameValidator;
import com.drarinex.caas.client.common.domain.JobProperties;
import com.drarinex.caas.client.common.domain.Property;
import com.drarinex.caas.common.metadata.JobPropertyTag;
import com.drarinex.caas.common.metadata.SvnSCMJobPropertyTag;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.net.URI;
import java.net.URISyntaxException;

public class SvnJobPropertiesStreamNameSource
  implements StreamNameSource
{
  private final JobPropertyResult jobPropertyResult;
  /**
   * @param jobPropertyResult
   */
  public SvnJobPropertiesStreamNameSource(
    JobPropertyResult jobPropertyResult)
  {
    this.jobPropertyResult = Preconditions.checkNotNull(jobPropertyResult);
  }

  /* (non-Javadoc)
   * @see com.drarinex.caas.client.common.StreamNameSource#sourceStreamName()
   */
  @Override
  public StreamNameResult sourceStreamName()
  {
    String streamName = null;
    JobProperties jobProperties = this.jobPropertyResult.getJobProperties();
    if (null != jobProperties) {
      Property svnURLProperty = findProperty(jobProperties, SvnSCMJobPropertyTag.SvnURL);
      Property svnRootProperty = findProperty(jobProperties, SvnSCMJobPropertyTag.SvnRoot);
      String svnUrl = null != svnURLProperty ? svnURLProperty.getValue() : null;
      String svnRoot = null != svnRootProperty ? svnRootProperty.getValue() : null;
      String path = null;
      // Example: if svnUrl is the root followed by /trunk/app, path becomes /trunk/app; the
      // leading slash is dropped below and the name is trunk-app.
      if (hasProperPrefix(svnUrl, svnRoot)) {
        path = svnUrl.substring(svnRoot.length());
      }
      // If the URL does not start with the root or is not strictly longer than it, fall back to
      // the URI path of the URL, then to that of the root. A bare / or an unparsable URI gives no
      // path from that source, so the next one is tried.
      if (Strings.isNullOrEmpty(path) && !(Strings.isNullOrEmpty(svnUrl) || svnUrl.equals("/"))) {
        path = pathOf(svnUrl);
      }
      if (Strings.isNullOrEmpty(path) && !(Strings.isNullOrEmpty(svnRoot) || svnRoot.equals("/"))) {
        path = pathOf(svnRoot);
      }
      // A path of just / yields no name, so the result has a null stream name.
      if (!Strings.isNullOrEmpty(path) && !(path.equals("/"))) {
        if (path.length() > 1 && path.charAt(0) == '/') {
          streamName = pathToStreamName(path.substring(1));
        } else {
          streamName = pathToStreamName(path);
        }
      }
    }

    return new StreamNameResult(
        null != streamName ? StreamNameValidator.validatedStreamName(streamName) : null,
        "SVN job properties");
  }

  /* (non-Javadoc)
   * @see com.drarinex.caas.client.common.StreamNameSource#getUserFriendlyDescription()
   */
  @Override
  public String getUserFriendlyDescription()
  {
    return "Subversion repository root url and checked out working copy url which map to job properties \"svn.root\" and \"svn.url\" respectively";
  }

  /**
   * Returns the first property whose key equals the tag's text, or null when none does; keys
   * compare case-sensitively.
   */
  static Property findProperty(JobProperties jobProperties, JobPropertyTag jobPropertyTag) {
    for (Property property : jobProperties) {
      if (property.getKey().equals(jobPropertyTag.getTag())) {
        return property;
      }
    }
    return null;
  }

  private static final String pathToStreamName(String path) {
    // String.split drops trailing empty parts, so trunk/app/ gives trunk-app, while a doubled
    // slash inside gives an empty part and a double dash.
    String[] pathParts = path.split("/");
    return Joiner.on('-').join(pathParts);
  }
  private static final String pathOf(String uriAsStr) {
    try {
      URI uri = new URI(uriAsStr);
      return uri.getPath();
    }
    catch (URISyntaxException e)
    {
      // An unparsable value is treated as having no path, which lets the caller try the next
      // source.
      return null;
    }
  }
  /**
   * True only when haystack starts with needle and is strictly longer, so equal strings never
   * produce an empty path from the substring.
   */
  private static final boolean hasProperPrefix(String haystack, String needle) {
    return !Strings.isNullOrEmpty(haystack)
        && !Strings.isNullOrEmpty(needle)
        && haystack.startsWith(needle)
        && haystack.length() > needle.length();
  }
}
