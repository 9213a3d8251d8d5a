package com.drarinex.caas.common.utils.jsonapi;

import java.util.Set;

/**
 * Provides a mechanism for an object to expose its JSON API references
 * to the serialization process.
 */
public interface JsonAPIReferenceExpandable {
    /**
     * Helper method to supply a list of references which can be used to expand
     * the returned JSON.
     * @return A set of valid references for the JSON API object
     */
    public Set<String> getExpands();
}
