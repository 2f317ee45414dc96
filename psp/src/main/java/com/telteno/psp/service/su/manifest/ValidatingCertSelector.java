/*
 * Accepts a signer's certificate list only if it forms a PKIX path to a trust anchor in the given
 * key store, then returns its first certificate. The check time comes from the TimeSource rather
 * than the system clock, and revocation is not checked.
 */
package com.telteno.psp.service.su.manifest;

import com.telteno.common.util.time.TimeSource;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory;

public class ValidatingCertSelector implements CertificateSelector {

    private final TimeSource timeSource;
    private final KeyStore keyStore;
    private final CertificateFactory certificateFactory = new CertificateFactory();

    public ValidatingCertSelector(TimeSource timeSource, KeyStore keyStore) {
        this.timeSource = timeSource;
        this.keyStore = keyStore;
    }

    @Override
    public X509Certificate select(List<X509Certificate> certificates) throws CertificateSelectorException {
        validateCertificateChain(certificates);
        // Index 0 is the path's target certificate, the one whose key verifies the signature.
        return certificates.get(0);
    }

    private void validateCertificateChain(List<? extends Certificate> certificates) throws CertificateSelectorException {
        try {
            CertPathValidator validator = CertPathValidator.getInstance("PKIX");
            CertPath certPath = certificateFactory
                    .engineGenerateCertPath(certificates);
            validator.validate(certPath, validationParams());
        } catch (GeneralSecurityException ex) {
            // Key store and parameter errors are GeneralSecurityExceptions too, so all of these
            // reach callers as CertificateSelectorException.
            throw new CertificateSelectorException(ex);
        }
    }

    private PKIXParameters validationParams() throws KeyStoreException, InvalidAlgorithmParameterException {
        // Trust anchors are the key store's trusted certificate entries; a store without any makes
        // this constructor throw InvalidAlgorithmParameterException.
        PKIXParameters params = new PKIXParameters(keyStore);
        params.setRevocationEnabled(false);
        params.setDate(currentDate());
        return params;
    }

    private Date currentDate() {
        return new Date(timeSource.getTime());
    }
}
