/*
 * Checked exception whose only constructor passes a message to Exception.
 */
package com.melrinex.dolarcolombia;

public class NoExisteException extends Exception {

    public NoExisteException(String message) {

        super(message);
    }
}
