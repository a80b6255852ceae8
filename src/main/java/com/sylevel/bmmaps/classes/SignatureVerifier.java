/*
 * Checks RSA signatures made with SHA-1 over string data, where both the public key and the
 * signature are Base64 text. A signature that is bad or malformed gives false, while a malformed
 * key and a missing algorithm throw.
 */
package com.sylevel.bmmaps.classes;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier {

    /**
     * The decoded bytes must be an X.509 SubjectPublicKeyInfo structure. A bad structure becomes
     * an IOException. A decode failure of the Base64 text is not caught here and propagates.
     */
    public static PublicKey parsePublicKey(String encodedPublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // This should "never happen" because these JCA algorithms are required by all Android-compatible platforms.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String errorMessage = "Invalid key specification: " + e;
            throw new IOException(errorMessage);
        }
    }

    /**
     * An undecodable signature, an unusable key and a failed signature check all give false. Only
     * a missing algorithm throws.
     */
    public static boolean verifySignature(PublicKey publicKey, String signedData, String signature) throws RuntimeException {
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }

        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // getBytes uses the platform's default charset, so the signer must have signed the
            // same byte encoding.
            sig.update(signedData.getBytes());
            return sig.verify(signatureBytes);
        } catch (NoSuchAlgorithmException e) {
            // This should "never happen" because these JCA algorithms are required by all Android-compatible platforms.
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            return false;
        } catch (SignatureException e) {
            return false;
        }
    }

    /**
     * Null or empty input gives false before any parsing. A malformed key still throws IOException
     * from parsePublicKey.
     */
    public static boolean verifySignatureString(String base64Key, String signedData, String signature) throws IOException {
        if (TextUtils.isEmpty(signedData)
                || TextUtils.isEmpty(base64Key)
                || TextUtils.isEmpty(signature)) {
            return false;
        }

        PublicKey key = parsePublicKey(base64Key);
        return verifySignature(key, signedData, signature);
    }

}
