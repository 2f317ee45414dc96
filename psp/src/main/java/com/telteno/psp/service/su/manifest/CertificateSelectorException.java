/*
 * Subclasses KeySelectorException so a CertificateSelector can throw it straight out of a
 * KeySelector's select method.
 */
package com.telteno.psp.service.su.manifest;

import javax.xml.crypto.KeySelectorException;

public class CertificateSelectorException extends KeySelectorException {

    public CertificateSelectorException(String message) {
        super(message);
    }

    public CertificateSelectorException(Throwable cause) {
        super(cause);
    }
}
