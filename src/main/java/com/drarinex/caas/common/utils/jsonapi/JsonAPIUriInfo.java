package com.drarinex.caas.common.utils.jsonapi;

import java.net.URI;

/**
 * Interface to server request information.
 * 
 */
public interface JsonAPIUriInfo {

	URI getBaseUri();

	URI getRequestUri();

}
