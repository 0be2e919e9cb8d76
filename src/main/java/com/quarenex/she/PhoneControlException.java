package com.quarenex.she;

/** Cancels a speech start, and carries a phone tool's refusal with its message. */
public class PhoneControlException extends Exception {
    public PhoneControlException() {
        super();
    }

    public PhoneControlException(String message) {
        super(message);
    }
}
