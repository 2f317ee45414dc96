/*
 * Builds an encrypted OPC container in memory and checks that OpcContainerDecryptor unpacks it
 * into a temporary folder, and that it rejects metadata lacking the IV attribute. The content is
 * gzipped and then AES-CBC encrypted under a random key and IV. The key is RSA-encrypted with the
 * public key of the decryptor's own certificate, and both values go into a metadata part as base64
 * attributes. The certificate and the relationship type base are read from the decryptor by
 * reflection, so the container always matches the constants the decryptor itself uses. The
 * certificate's SHA-1 thumbprint links the package relationship, the key attribute and the content
 * relationship.
 */
package com.telteno.psp.service.su;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HexFormat;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Containers built here for the placeholder partner certificate that the decryptor loads.
 */
class OpcContainerDecryptorTest {
    /**
     * Plaintext the round trip must reproduce; it is gzipped and encrypted into the content part,
     * and expected back in content.xml.
     */
    static final String CONTENT = "<catalog>placeholder content</catalog>";

    /**
     * JUnit injects a fresh temporary directory for each test method, so files written by one test
     * never appear in another.
     */
    @TempDir
    File outputFolder;

    @Test
    void decryptsContainerIntoFolder() throws Exception {
        // The success case names the IV attribute initVector; decrypt is expected to report 1 and
        // to write the content part under its own name into the output folder.
        Resource container = container("initVector");
        assertEquals(1, new OpcContainerDecryptor(container, outputFolder).decrypt());
        assertEquals(CONTENT, Files.readString(new File(outputFolder, "content.xml").toPath()));
    }

    @Test
    void metadataWithoutInitVectorFails() throws Exception {
        // Any other attribute name leaves the metadata without an IV, so decrypt has to throw
        // OpcContainerDecryptException rather than write anything.
        Resource container = container("otherAttribute");
        assertThrows(OpcContainerDecryptException.class, () -> new OpcContainerDecryptor(container, outputFolder).decrypt());
    }

    /**
     * An OPC package whose partner relationship leads to a metadata part with the RSA-encrypted
     * AES key and the IV (under the attribute name given), related to the AES-encrypted gzip
     * content.
     */
    static Resource container(String initVectorAttribute) throws Exception {
        X509Certificate certificate;
        try (InputStream in = ((Resource) decryptorConstant("CERTIFICATE")).getInputStream()) {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        // Upper-case hex of SHA-1 over the DER-encoded certificate, 40 characters long; the same
        // string names the symKey_ attribute, ends the package relationship type and forms the
        // content relationship id.
        String thumbprint = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()));

        // A 16-byte key selects AES-128, and a 16-byte IV matches the AES block size that CBC
        // requires.
        byte[] aesKey = new byte[16];
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(aesKey);
        new SecureRandom().nextBytes(iv);
        // PKCS#1 v1.5 padding accepts up to modulus length minus 11 bytes, so the 16-byte key fits
        // any usual RSA key size.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey());
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (OutputStream gzip = new GZIPOutputStream(gzipped)) {
            gzip.write(CONTENT.getBytes(StandardCharsets.UTF_8));
        }
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));

        ByteArrayOutputStream containerBytes = new ByteArrayOutputStream();
        // The package writes its zip into containerBytes only when it is closed.
        OPCPackage opcPackage = OPCPackage.create(containerBytes);
        PackagePartName metadataName = PackagingURIHelper.createPartName("/metadata/content.xml");
        PackagePartName contentName = PackagingURIHelper.createPartName("/content.xml");
        PackagePart metadata = opcPackage.createPart(metadataName, "application/xml");
        try (OutputStream out = metadata.getOutputStream()) {
            // Produces for example <primaryPartMetadata symKey_THUMBPRINT="base64 key"
            // initVector="base64 IV"/>, with the second attribute named by the caller.
            out.write(("<primaryPartMetadata symKey_" + thumbprint + "=\"" + Base64.getEncoder().encodeToString(rsa.doFinal(aesKey))
                    + "\" " + initVectorAttribute + "=\"" + Base64.getEncoder().encodeToString(iv) + "\"/>").getBytes(StandardCharsets.UTF_8));
        }
        try (OutputStream out = opcPackage.createPart(contentName, "application/octet-stream").getOutputStream()) {
            out.write(aes.doFinal(gzipped.toByteArray()));
        }
        String relationshipTypeBase = (String) decryptorConstant("PACKAGE_RELATIONSHIP_TYPEBASE");
        // A package-level relationship typed base + "/" + thumbprint leads from the package root
        // to the metadata part meant for this certificate.
        opcPackage.addRelationship(metadataName, TargetMode.INTERNAL, relationshipTypeBase + "/" + thumbprint);
        // The metadata part points to the encrypted content with type base + "/content" and id "_"
        // + thumbprint.
        metadata.addRelationship(contentName, TargetMode.INTERNAL, relationshipTypeBase + "/content", "_" + thumbprint);
        // Closing flushes the zip into containerBytes; reading the bytes before this would give an
        // empty or incomplete package.
        opcPackage.close();
        return new ByteArrayResource(containerBytes.toByteArray());
    }

    /** The decryptor's own certificate resource and relationship type, as it uses them. */
    static Object decryptorConstant(String name) throws ReflectiveOperationException {
        // getDeclaredField also finds private fields, but only those declared on this class
        // itself; get(null) works only for static fields and throws NullPointerException for
        // instance fields.
        Field field = OpcContainerDecryptor.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
