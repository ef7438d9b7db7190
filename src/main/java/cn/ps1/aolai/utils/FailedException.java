/*
 * Unchecked exception whose message alone names the failure.
 */
package cn.ps1.aolai.utils;

public class FailedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FailedException(String message) {
        super(message);
    }
}
