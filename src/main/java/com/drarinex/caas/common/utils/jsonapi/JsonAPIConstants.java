/*
 * String constants for a JSON API document format: top-level section keys, link and meta entry
 * names for offset paging and expansion, query parameter names and their defaults, path template
 * delimiters, a filter id and a context attribute name.
 */
package com.drarinex.caas.common.utils.jsonapi;

/**
 * Defines constants used by the module.
 */
public class JsonAPIConstants {

  public static final String LINKS_DOCUMENT_KEY = "links";
  public static final String META_DOCUMENT_KEY = "meta";
  public static final String LINKED_DOCUMENT_KEY = "linked";
  public static final String HREF_LINK_KEY = "href";
  public static final String TYPE_LINK_KEY = "type";

  public static final String FIELDS_META_KEY = "fields";
  /**
   * Keys under meta that describe a page of results by its offset, the neighbouring offsets, the
   * limit and the size.
   */
  public static final String PREV_OFFSET_META_KEY = "prevOffset";
  public static final String OFFSET_META_KEY = "offset";
  public static final String NEXT_OFFSET_META_KEY = "nextOffset";
  public static final String LIMIT_META_KEY = "limit";
  public static final String SIZE_META_KEY = "size";
  public static final String EXPAND_META_KEY = "expand";

  public static final String OFFSET_QUERY_PARAM = "_offset";
  public static final String LIMIT_QUERY_PARAM = "_limit";
  public static final String EXPAND_QUERY_PARAM = "_expand";
  /**
   * Defaults for the _offset and _limit parameters, held as text like the parameter values
   * themselves.
   */
  public static final String DEFAULT_OFFSET_QUERY_PARAM_VALUE = "0";
  public static final String DEFAULT_LIMIT_QUERY_PARAM_VALUE = "10";

  /**
   * Delimiters around a template variable in a path, as in "{id}".
   */
  public static final String START_TEMPLATE_PATH_PART = "{";
  public static final String END_TEMPLATE_PATH_PART = "}";

  public static final String JSON_API_FILTER_ID = "jsonAPIFilter";

  /**
   * The attribute name is the package name itself.
   */
  public static final String JSON_API_DESERIALIZATION_CONTEXT_ATTR =
      "com.drarinex.caas.common.utils.jsonapi";
}
