package com.drarinex.caas.common.utils.jsonapi.domain;

import java.util.HashMap;

/**
 * Generic class to represent a JsonAPI links attribute
 */
public class Links extends HashMap<String, Link>{
	private static final long serialVersionUID = -8947380619270775298L;
}
