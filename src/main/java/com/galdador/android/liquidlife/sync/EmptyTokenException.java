/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.galdador.android.liquidlife.sync;

public class EmptyTokenException extends RuntimeException {
    public EmptyTokenException(String msg) {
        super(msg);
    }
}
