/*
 * Checked exception for pool configuration and pool manager errors, with an optional message.
 */
package com.brarolin.trs;

public class TRSPoolException extends Exception {

    public TRSPoolException() {
        super();
    }

    public TRSPoolException(String strMessage) {
        super(strMessage);
    }
}
