/*
 * Chooses, from a signature's certificate list, the one whose key verifies it.
 */
package com.telteno.psp.service.su.manifest;

import java.security.cert.X509Certificate;
import java.util.List;

public interface CertificateSelector {
    X509Certificate select(List<X509Certificate> certificates) throws CertificateSelectorException;
}
