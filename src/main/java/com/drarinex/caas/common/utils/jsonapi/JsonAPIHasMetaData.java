package com.drarinex.caas.common.utils.jsonapi;

import com.drarinex.caas.common.utils.jsonapi.domain.MetaData;

/**
 * Implemented by objects which carry JSON API meta data.
 *
 */
public interface JsonAPIHasMetaData {

    public void setMetaData(final MetaData metaData);

    public MetaData getMetaData();

}
