/*
 * Base type for all errors start() throws over missing settings.
 */
package com.dalvivo.actibook.api.exception;

public class Viewer_Exception extends Exception {

    private static final long serialVersionUID = 307661184518561058L;

}
