/*
 * Checked exception that carries only a message string.
 */
package com.selrovik.wdremote.status;

public class IncorrectMediaException extends Exception {

    private static final long serialVersionUID = 1L;

    public IncorrectMediaException(String string) {
        super(string);
    }

}
