/*
 * Signals a failure to decrypt an OPC container, with or without an underlying cause.
 */
package com.telteno.psp.service.su;

import java.io.Serializable;

public class OpcContainerDecryptException extends Exception implements Serializable {

    private static final long serialVersionUID = 3280756228301539418L;

    public OpcContainerDecryptException(String message) {
        super(message);
    }
 
    public OpcContainerDecryptException(String message, Throwable cause) {
        super(message, cause);
    }
    
}
