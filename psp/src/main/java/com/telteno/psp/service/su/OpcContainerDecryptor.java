/*
 * Decrypts the partner-specific parts of an OPC package and writes their plaintext to
 * `outputFolder`. The partner id is an underscore plus the uppercase SHA-1 thumbprint of a
 * classpath certificate. `decrypt()` follows every package relationship whose type is the base URI
 * plus that thumbprint to a metadata part. The metadata part's single `primaryPartMetadata`
 * element holds an RSA-encrypted, Base64 AES key under `symKey` plus the partner id, and a Base64
 * IV. The metadata part's relationship whose id equals the partner id leads to the content part,
 * which is AES-CBC decrypted, gunzipped and saved under its part name.
 */
package com.telteno.psp.service.su;

import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.common.util.StringExtensionsKt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackageRelationshipCollection;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.springframework.core.io.Resource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Decrypts an encrypted OPC container.
 * 
 * Each metadata part related to the partner carries an RSA-encrypted AES key and an IV for its
 * related content part. The content part is AES-decrypted, gunzipped and written to the output folder.
 */
public class OpcContainerDecryptor {

    
    private final static String PACKAGE_RELATIONSHIP_TYPEBASE = "http://schemas.shavlik.com/2014/01/opc";
    /**
     * This certificate is parsed once per constructor call, and only its thumbprint is used.
     */
    private static final Resource CERTIFICATE = ResourceUtils.classPathResource("f-secure.cer");
    
    private final Resource encryptedContainer;
    private final File outputFolder;
    private final String partnerId;
    
    /**
     * Caches RSA-decrypted AES keys by their Base64 attribute text. Metadata parts sharing one
     * encrypted key then need a single keystore load and RSA decrypt. The cache lives as long as
     * this instance and is never cleared.
     */
    private final HashMap<String, byte[]> decryptedSymKeyFromSymKeyAttribute = new HashMap<>();

    public OpcContainerDecryptor(Resource encryptedContainer, File outputFolder) {
        this.encryptedContainer = encryptedContainer;
        this.outputFolder = outputFolder;
        // A missing or unparsable certificate fails the constructor with an unchecked exception.
        partnerId = getPartnerRelationshipId(CERTIFICATE);
    }

    private String getPartnerRelationshipId(Resource certificate) {
        try (InputStream in = certificate.getInputStream()) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
            // A SHA-1 digest is 20 bytes, so `partnerId` is 41 characters: `_` followed by 40
            // uppercase hex digits.
            return "_" + getThumbPrint(cert);
        } catch (IOException | GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
    
    private String getThumbPrint(X509Certificate certificate) throws GeneralSecurityException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // The digest is taken over the DER encoding of the whole certificate.
        byte[] data = certificate.getEncoded(); 
        md.update(data); 
        byte[] digest = md.digest();
        return StringUtils.toUpperCase(Hex.encodeHexString(digest));
    }
    

    /**
     * @return Number of Encrypted OPC Resources decrypted.
     */
    public int decrypt() throws OpcContainerDecryptException {
        try (InputStream in = encryptedContainer.getInputStream();
             OPCPackage opcContainer = OPCPackage.open(in)) {
            // The leading underscore is stripped for the relationship type, but it stays in the
            // attribute name and the relationship id. A container with no matching relationships
            // returns 0 without error.
            PackageRelationshipCollection relationships = opcContainer.getRelationshipsByType(PACKAGE_RELATIONSHIP_TYPEBASE + "/" + partnerId.substring(1));

            int decryptedXmlFilesCount = 0;
            for (PackageRelationship relationship : relationships) {
                PackagePart metaDataPart = opcContainer.getPart(PackagingURIHelper.createPartName(relationship.getTargetURI()));
                Document doc = loadXmlDocument(metaDataPart);
                NodeList metaDataNodes = doc.getElementsByTagName("primaryPartMetadata");
                // Zero or several metadata elements abort the whole call, and files already
                // written by earlier iterations stay in `outputFolder`.
                if (metaDataNodes.getLength() != 1) {
                    throw new OpcContainerDecryptException("Unexpected number of meta-data nodes='" + metaDataNodes.getLength() + "'");
                }
                Element metaDataNode = (Element) metaDataNodes.item(0);
                byte[] decryptedAesKey = getAesKey(metaDataNode);
                // The IV is read per part, while the key may come from the cache.
                byte[] initializationVector = StringExtensionsKt.fromBase64(getMandatoryAttribute(metaDataNode, "initVector"));
                extractEncryptedResource(metaDataPart, initializationVector, new SecretKeySpec(decryptedAesKey, "AES"));
                decryptedXmlFilesCount++;
            }
            return decryptedXmlFilesCount;
        } catch (IOException | GeneralSecurityException | InvalidFormatException | ParserConfigurationException | SAXException e) {
            // `OpcContainerDecryptException` thrown inside the loop isn't in this list, so it
            // propagates unchanged. Only the listed checked exceptions are rewrapped with their
            // message.
            throw new OpcContainerDecryptException("Failed to decrypt OPC container: " + e.getMessage());
        }
    }

    private Document loadXmlDocument(PackagePart metaDataPart) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // Reject DOCTYPE declarations to prevent external entity resolution
        docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        return docBuilder.parse(metaDataPart.getInputStream());
    }

    private byte[] getAesKey(Element metaDataNode) throws OpcContainerDecryptException, GeneralSecurityException, IOException {
        // For example, with a partner id of `_AB12…`, the attribute read is `symKey_AB12…`.
        String symKeyAsString = getMandatoryAttribute(metaDataNode, "symKey" + partnerId);
        byte[] decryptedAesKey = decryptedSymKeyFromSymKeyAttribute.get(symKeyAsString);
        if (decryptedAesKey == null) {
            byte[] encryptedAesKey = StringExtensionsKt.fromBase64(symKeyAsString);
            // The keystore is loaded only on a cache miss.
            decryptedAesKey = decryptWithPrivateKeyUsingRSA(encryptedAesKey, getPrivateKey());
            decryptedSymKeyFromSymKeyAttribute.put(symKeyAsString, decryptedAesKey);
        }

        return decryptedAesKey;
    }

    private void extractEncryptedResource(PackagePart metaDataPart, byte[] initializationVector, SecretKey aesKey) throws OpcContainerDecryptException, InvalidFormatException, IOException, GeneralSecurityException {
        
        // The lookup is by relationship id (the underscore form), not by relationship type as in
        // `decrypt()`.
        PackageRelationship relationshipToPrimaryPart = metaDataPart.getRelationship(partnerId);
        
        if (relationshipToPrimaryPart == null) {
            throw new OpcContainerDecryptException("Failed to get primary part relationship using relationship id='" + partnerId + "'");
        }

        PackagePart primaryContentPackagePart = metaDataPart.getRelatedPart(relationshipToPrimaryPart);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = primaryContentPackagePart.getInputStream()) {
            // The whole encrypted part is buffered in memory, because the cipher call below
            // decrypts it in one `doFinal`.
            IOUtils.copy(in, out);
        }
        byte[] decryptedByteSequence = decryptWithAESAndDecompress(out.toByteArray(), aesKey, initializationVector);
        // The file takes the content part's name, not the metadata part's name.
        saveDecryptedResource(primaryContentPackagePart.getPartName().getName(), decryptedByteSequence);

    }

    private void saveDecryptedResource(String name, byte[] content) throws IOException {
        // The result is ignored: the folder may already exist, and a failure to create it surfaces
        // when the file is opened below.
        outputFolder.mkdirs();

        // An existing file of the same name is overwritten.
        try (OutputStream out = new FileOutputStream(new File(outputFolder, name))) {
            out.write(content);
        }
    }

    private String getMandatoryAttribute(Element metaDataNode, String attributeName) throws OpcContainerDecryptException {
        String attributeValue = metaDataNode.getAttribute(attributeName);
        // DOM `getAttribute` returns an empty string for an absent attribute, so absent and empty
        // values are both rejected.
        if (attributeValue.equals("")) {
            throw new OpcContainerDecryptException(metaDataNode.getNodeName() + " missing attributed named '" + attributeName + "'");
        }
        return attributeValue;
    }

    private PrivateKey getPrivateKey() throws GeneralSecurityException, IOException {
        String p12Password = "<P12_PASSWORD>";
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        try (InputStream in = ResourceUtils.getResourceStream("F-Secure-Certificate.pfx")) {
            keystore.load(in, p12Password.toCharArray());
        }
        // The key is taken from whichever alias the keystore lists first. An empty keystore makes
        // `nextElement` throw `NoSuchElementException`, which is unchecked and escapes
        // `decrypt()`'s catch.
        String keyAlias = getFirstAlias(keystore);
        return (PrivateKey) keystore.getKey(keyAlias, p12Password.toCharArray());
    }

    private String getFirstAlias(KeyStore keystore) throws KeyStoreException {
        return keystore.aliases().nextElement();
    }

    /**
     * PKCS#1 v1.5 padding. A wrong key or corrupt data becomes `OpcContainerDecryptException`
     * carrying only the cause's message.
     */
    private byte[] decryptWithPrivateKeyUsingRSA(byte[] encrypted, PrivateKey privateRsaKey) throws OpcContainerDecryptException {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateRsaKey);
            return cipher.doFinal(encrypted);
        } catch (GeneralSecurityException e) {
            throw new OpcContainerDecryptException("Cannot decrypt AES key: " + e.getMessage());
        }
    }

    private byte[] decryptWithAESAndDecompress(byte[] encryptedSequence, SecretKey aesKey, byte[] iv) throws GeneralSecurityException, IOException {

        Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV must be 16 bytes for AES-CBC, and the RSA-decrypted key must be 16, 24 or 32
        // bytes long. Otherwise `init` throws a `GeneralSecurityException`.
        aesCipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));

        byte[] sequenceToDecompress = aesCipher.doFinal(encryptedSequence);

        // Decryption happens before decompression, so the plaintext must be gzip data. Anything
        // else fails with an `IOException`.
        return decompress(sequenceToDecompress);
    }

    private byte[] decompress(byte[] contentBytes) throws IOException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtils.copy(new GZIPInputStream(new ByteArrayInputStream(contentBytes)), out);

        return out.toByteArray();
    }

}
