/*
 * Checked exception that carries either a message or a wrapped cause, and adds no state beyond
 * what Exception holds.
 */
package com.drarinex.caas.common.utils.jsonapi;

public class JsonAPIObjectResolutionFailedException extends Exception {

	private static final long serialVersionUID = 4244710412991727604L;
    
    public JsonAPIObjectResolutionFailedException(String message) {
        super(message);
    }
    
    public JsonAPIObjectResolutionFailedException(Throwable t) {
        super(t);
    }
}
