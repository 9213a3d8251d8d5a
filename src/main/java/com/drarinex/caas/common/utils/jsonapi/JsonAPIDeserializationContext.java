/*
 * Mutable holder for the links read during deserialization, handed to object ID resolvers; null
 * until setLinks.
 */
package com.drarinex.caas.common.utils.jsonapi;

import com.drarinex.caas.common.utils.jsonapi.domain.Links;

/**
 * JSONApi related deserialization context fields
 *
 */
public class JsonAPIDeserializationContext {

    private Links links;

    public void setLinks(final Links links) {
        this.links = links;
    }

    public Links getLinks() {
        return links;
    }



}
