package com.galvarex.cottonon.ar;

/**
 * What went wrong in an AR session (Session's initAR, startAR, resumeAR, pauseAR and stopAR).
 * Inside this package the name stands for this class, not java.lang.Error.
 */
public class Error extends Exception {
    /**
     * A fixed ID keeps the serialized form the same when the class is rebuilt.
     */
    private static final long serialVersionUID = 1L;

    public Error(String message) {
        super(message);
    }

    /** The message, for the log or the user. */
    public String getString() {
        return getMessage();
    }
}
