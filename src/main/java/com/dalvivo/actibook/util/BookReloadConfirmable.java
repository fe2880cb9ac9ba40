/*
 * Single-method callback whose one method, BookReloadConfirmed, takes and returns nothing.
 */
package com.dalvivo.actibook.util;

public interface BookReloadConfirmable {

    public void BookReloadConfirmed();
}
