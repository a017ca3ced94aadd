package com.solsalor.fdk.exception;

/**
 * Thrown when the remote tester service could not be bound in time.
 */
public class RemoteBindException extends Exception {

  public RemoteBindException(String message) { super(message); }
}
