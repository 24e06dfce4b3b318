// Stand-in for Stericson's RootShell (not served by any registry here): root was refused.
package com.stericson.RootShell.exceptions;

public class RootDeniedException extends Exception {
    public RootDeniedException(String message) {
        super(message);
    }
}
