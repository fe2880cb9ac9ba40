/*
 * Thrown by start() when the book URL is null or empty.
 */
package com.dalvivo.actibook.api.exception;

public class Viewer_NotSetBookUrl_Exception extends Viewer_Exception {

	private static final long serialVersionUID = -3597757968276782926L;

}
