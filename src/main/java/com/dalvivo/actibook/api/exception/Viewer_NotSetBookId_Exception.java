/*
 * Thrown by start() when the book id is null or empty.
 */
package com.dalvivo.actibook.api.exception;

public class Viewer_NotSetBookId_Exception extends Viewer_Exception {

	private static final long serialVersionUID = 5478558470039697409L;

}
