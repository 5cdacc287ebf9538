/*
 * Exercises SecurityManager twice. With the system property aisa.token.cert set, it checks that
 * the plain signature, hash, CMS signature and encrypt/decrypt round trip come out consistent with
 * standard JCA and Bouncy Castle verification. With the property cleared, each of the four calls
 * checked must report an error and answer a one-byte zero array instead of throwing.
 */
package mypack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.junit.Test;

/**
 * The token calls of SecurityManager.
 */
public class SecurityManagerTest {
	/**
	 * UTF-8 Cyrillic text, so the data holds multi-byte, non-ASCII bytes.
	 */
	private static final byte[] DATA = "Извещение № 1".getBytes(StandardCharsets.UTF_8);

	@Test
	public void signsEncryptsAndDecryptsWithTheToken() throws Exception {
		// Set before the constructor, because isError is checked straight after it; JUnit fixes no
		// test order, so each test sets or clears the property itself.
		System.setProperty("aisa.token.cert", "1A01");
		SecurityManager token = new SecurityManager();
		assertFalse(token.isError());
		assertEquals("1A01", token.getCertSerial());

		byte[] signed = token.getNewSignature(DATA);
		// getPublickey must give X.509 SubjectPublicKeyInfo bytes for X509EncodedKeySpec to decode
		// it; verifying then proves getNewSignature returned a bare SHA256withRSA signature over
		// DATA.
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(token.getPublickey()));
		Signature check = Signature.getInstance("SHA256withRSA");
		check.initVerify(key);
		check.update(DATA);
		assertTrue(check.verify(signed));
		// 64 hex characters are 32 bytes, the length of a SHA-256 digest.
		assertEquals(64, token.getHash().length());

		// The CMS is detached, so the content is supplied again here, and the signer is checked
		// against the certificate carried inside the CMS.
		CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(DATA), token.getNewSignatureCMS(DATA));
		SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
		X509CertificateHolder certificate = (X509CertificateHolder) cms.getCertificates().getMatches(null).iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));

		byte[] secret = token.EncryptMessage(DATA);
		// ISO-8859-1 maps each byte to one char, so this asks whether the plaintext byte sequence
		// appears anywhere in the ciphertext.
		assertFalse(new String(secret, StandardCharsets.ISO_8859_1).contains(new String(DATA, StandardCharsets.ISO_8859_1)));
		assertArrayEquals(DATA, token.DecryptMessage(secret));
		// Two uppercase hex digits per byte, zero-padded: 0 gives "00", 0xAB gives "AB", 0x1F
		// gives "1F".
		assertEquals("00AB1F", token.bytesToString(new byte[] { 0, (byte) 0xAB, 0x1F }));
		assertFalse(token.isError());
	}

	@Test
	public void withoutTokenEveryCallFailsSoft() {
		System.clearProperty("aisa.token.cert");
		SecurityManager token = new SecurityManager();
		assertTrue(token.isError());
		assertFalse(token.isReady());
		// new byte[1] is a single zero byte, the failure answer expected from every call below.
		assertArrayEquals(new byte[1], token.getNewSignature(DATA));
		assertArrayEquals(new byte[1], token.getNewSignatureCMS(DATA));
		assertArrayEquals(new byte[1], token.EncryptMessage(DATA));
		assertArrayEquals(new byte[1], token.getSignature());
	}
}
