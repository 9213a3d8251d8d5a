/*
 * Lets a type carry list metadata through a paired setter and getter.
 */
package com.drarinex.caas.common.utils.jsonapi;

import com.drarinex.caas.common.utils.jsonapi.domain.ListMetaData;

public interface JsonAPIHasListMetaData {
    void setListMetaData(ListMetaData listMetaData);
    ListMetaData getListMetaData();
}
