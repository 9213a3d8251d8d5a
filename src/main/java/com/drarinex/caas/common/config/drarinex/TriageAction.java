package com.drarinex.caas.common.config.drarinex;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * This is the base interface for triage actions. All triage actions identify an issue by its issue key
 * and may optionally define a comment.
 * <p>
 * Given the polymorphic nature of the TriageAction, we use JsonTypeInfo so that we can support concrete classes
 * that implement this interface, selected by the "action" property.
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, property="action")
@JsonSubTypes({
    // The "action" property value "suppress" selects TriageActionSuppress; each new action class
    // needs its own name here.
    @JsonSubTypes.Type(name="suppress", value=TriageActionSuppress.class)   
})
public interface TriageAction {

    /**
     * Get the issue key of the issue to which this triage action should be applied.
     */
    public String getIssueKey();
    
    /**
     * Get the the comment, if any, associated with the issue to which this triage action should be applied.
     * If this method returns null, then no comment should be applied.
     */
    public String getComment();
    
}
