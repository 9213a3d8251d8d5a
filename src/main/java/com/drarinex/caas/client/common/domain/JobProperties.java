package com.drarinex.caas.client.common.domain;

import java.util.ArrayList;
import java.util.Map;

/**
 * The properties submitted with a job, in the order they were added.
 */
public class JobProperties extends ArrayList<Property> {

    private static final long serialVersionUID = 1L;

    public JobProperties() {
    }

    /**
     * Properties holding the one given property.
     */
    public JobProperties(String key, String value) {
        add(new Property(key, value));
    }

    /**
     * Properties holding one property per map entry, in the map's iteration order.
     */
    public JobProperties(Map<String, String> properties) {
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            add(new Property(entry.getKey(), entry.getValue()));
        }
    }
}
