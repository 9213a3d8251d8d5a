/*
 * Meta data carrier that also reports whether private data should be included.
 */
package com.drarinex.caas.common.utils.jsonapi;

public interface JsonAPIHasPrivateData extends JsonAPIHasMetaData {

    public boolean includePrivateData();

}
