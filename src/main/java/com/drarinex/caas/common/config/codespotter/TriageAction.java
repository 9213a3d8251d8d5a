package com.drarinex.caas.common.config.codespotter;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * An abstract base representation for any TriageAction JSON object
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "action")
@JsonSubTypes({
        @JsonSubTypes.Type(value = TriageActionSuppress.class, name = "suppress"),
})
public interface TriageAction {

    String getIssueKey();

    String getComment();
}
