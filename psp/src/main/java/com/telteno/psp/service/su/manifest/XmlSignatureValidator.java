/*
 * Checks the XML-DSig signature of a parsed document. It unmarshals the document's first Signature
 * element and validates it with a key selector that pulls X509 certificates from the signature's
 * KeyInfo and lets the injected CertificateSelector choose one, whose public key then verifies the
 * signature.
 */
package com.telteno.psp.service.su.manifest;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class XmlSignatureValidator {
    private final CertificateSelector certSelector;

    public XmlSignatureValidator(CertificateSelector certSelector) {
        this.certSelector = certSelector;
    }

    public boolean isValid(Document doc) throws MarshalException, XMLSignatureException {
        DOMValidateContext context = createValidateContext(doc);
        // Returns false when the signature value or a reference digest doesn't verify; a selector
        // rejection arrives wrapped in XMLSignatureException instead.
        return createSignature(context).validate(context);
    }

    private XMLSignature createSignature(DOMValidateContext context) throws MarshalException {
        XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM");
        return signatureFactory.unmarshalXMLSignature(context);
    }

    private DOMValidateContext createValidateContext(Document doc) {
        NodeList ns = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        // Only the first Signature is checked; with none, item(0) is null and the
        // DOMValidateContext constructor throws NullPointerException.
        return new DOMValidateContext(keySelector(), ns.item(0));
    }

    private KeySelector keySelector() {
        return new KeySelector() {
            @Override
            public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
                X509Certificate cert = getCertificate(keyInfo);
                // KeySelectorResult has the single method getKey, so a method reference supplies
                // the certificate's public key.
                return cert::getPublicKey;
            }

            private X509Certificate getCertificate(KeyInfo keyInfo) throws CertificateSelectorException {
                List<XMLStructure> content = keyInfo.getContent();
                // Only the first KeyInfo item is read, and it is expected to be X509Data.
                X509Data data = (X509Data) content.get(0);
                List<X509Certificate> certificates = data.getContent().stream()
                        .filter(cert -> cert instanceof X509Certificate)
                        .map(cert -> (X509Certificate) cert)
                        .collect(Collectors.toList());
                return certSelector.select(certificates);
            }
        };
    }

}
