/*
 * Checked exception carrying only a message, for failed secure-file or card operations.
 */
package com.dravozo.sfclibrary;

/**
 * Thrown where a secure file or the card it lies on can't be used as asked.
 */
public class SfcException extends Exception {

    public SfcException(String message) {
        super(message);
    }
}
