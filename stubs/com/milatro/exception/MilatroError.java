package com.milatro.exception;

/**
 * Stand-in for the calling SDK's error: a code and its message.
 */
public class MilatroError {
    public final int code;
    public final String message;

    public MilatroError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code + " " + message;
    }
}
