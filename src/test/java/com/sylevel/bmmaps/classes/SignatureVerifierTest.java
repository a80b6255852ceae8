/*
 * Checks SignatureVerifier.verifySignatureString against a newly generated RSA pair. A SHA1withRSA
 * signature of a purchase JSON passes under the Base64 X.509 public key. Changed data, an
 * unparseable signature or an unusable key all fail.
 */
package com.sylevel.bmmaps.classes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignatureVerifierTest {

    @Test
    public void acceptsOnlyDataSignedWithTheKeysPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String key = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        String data = "{\"productId\":\"com.sylevel.bmmaps.pre1\",\"purchaseState\":0}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes());
        String signature = Base64.getEncoder().encodeToString(signer.sign());

        assertTrue(SignatureVerifier.verifySignatureString(key, data, signature));
        // Replacing '0' turns purchaseState 0 into 1, so the bytes differ from those signed and
        // verification returns false.
        assertFalse(SignatureVerifier.verifySignatureString(key, data.replace('0', '1'), signature));
        assertFalse(SignatureVerifier.verifySignatureString(key, data, "not base64!"));
        // The two bad keys fail in different ways: the empty one returns false, while "AAAA" lets
        // an IOException escape, so callers must handle both outcomes.
        assertFalse(SignatureVerifier.verifySignatureString("", data, signature));
        assertThrows(IOException.class, () -> SignatureVerifier.verifySignatureString("AAAA", data, signature));
    }
}
