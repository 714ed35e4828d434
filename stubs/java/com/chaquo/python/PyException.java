// Stand-in for com.chaquo.python.PyException (Chaquopy, not served by any registry): a Python
// exception, as "Type: message", raised on the Java side.
package com.chaquo.python;

public class PyException extends RuntimeException {
    public PyException(String message) {
        super(message);
    }
}
