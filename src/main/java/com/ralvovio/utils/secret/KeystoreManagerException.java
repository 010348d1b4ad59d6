/*
 * Checked wrapper, so KeystoreManager callers handle one exception type that carries the cause.
 */
package com.ralvovio.utils.secret;

public class KeystoreManagerException extends Exception {

    public KeystoreManagerException(Throwable cause) {
        super(cause);
    }
}
