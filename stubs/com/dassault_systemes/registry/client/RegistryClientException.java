// Working replacement for the platform's registry client: its failure to read or parse the registry.
package com.dassault_systemes.registry.client;

public class RegistryClientException extends Exception {
    private static final long serialVersionUID = 1L;

    public RegistryClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
