/*
 * Exception carrying the details of an id that could not be resolved to an object: the Java type,
 * a display type name, the deserialization path, and the id both raw and as text. Every field is
 * set once in the constructor and read through getters, and only the message is derived from them.
 */
package com.drarinex.caas.common.utils.jsonapi;

public class JsonAPIObjectNotFoundException extends JsonAPIObjectResolutionFailedException 
{
	private final Class<?> type;
	private final String typeName;
	private final String path;
	private final Object id;
	private final String idAsString;
	
	public 
	JsonAPIObjectNotFoundException(Class<?> type, String typeName, String path, Object id, String idAsString)
	{
		// The message capitalizes the first letter of typeName, so "user" gives "User not found."
		// and "x" gives "X not found."; a null or empty name gives "Unknown entity not found."
		super(String.format("%s not found.", 
				(null != typeName && typeName.length() != 0) ?
				Character.toUpperCase(typeName.charAt(0)) + ((typeName.length() > 1) ? typeName.substring(1) : "") :
				"Unknown entity"));
		this.type = type;
		this.typeName = typeName;
		this.path = path;
		this.id = id;
		this.idAsString = idAsString;
	}

	/**
	 * @return the type
	 */
	public Class<?>
	getType() {
		return type;
	}

	/**
	 * @return the typeName
	 */
	public String
	getTypeName() {
		return typeName;
	}

	/**
	 * @return the path
	 */
	public String
	getPath() {
		return path;
	}

	/**
	 * @return the id
	 */
	public Object
	getID() {
		return id;
	}

	/**
	 * @return the idAsString
	 */
	public String
	getIDAsString() {
		return idAsString;
	}

	private static final long serialVersionUID = -2191371153489439761L;

}
