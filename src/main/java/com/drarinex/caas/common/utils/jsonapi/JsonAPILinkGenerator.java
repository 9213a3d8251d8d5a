package com.drarinex.caas.common.utils.jsonapi;

import com.drarinex.caas.common.utils.jsonapi.annotation.JsonAPIAdditionalLink;
import com.drarinex.caas.common.utils.jsonapi.domain.Link;

/** Builds the {@link Link} described by a {@link JsonAPIAdditionalLink} annotation
 * for the given request URI info, identity link key and entity class.
 */
public interface JsonAPILinkGenerator {
  public Link getLink(JsonAPIAdditionalLink jsonAPIAdditionalLink,
                      JsonAPIUriInfo jsonAPIUriInfo,
                      String identityLinkKey,
                      Class<?> entityClass);
}
