package com.solsalor.fdk;

/**
 * Receives one result of an init call.
 */
public interface ResultHandler<T> {

  void accept(T result);
}
