/*
 * Thrown by start() when the save path is null or empty.
 */
package com.dalvivo.actibook.api.exception;

public class Viewer_NotSetSavePath_Exception extends Viewer_Exception {

	private static final long serialVersionUID = 5718828956604203160L;

}
