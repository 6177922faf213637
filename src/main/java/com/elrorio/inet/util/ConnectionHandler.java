package com.elrorio.inet.util;

/**
 * Serves one accepted connection once started.
 */
public interface ConnectionHandler {

    void start();
}
