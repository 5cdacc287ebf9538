package aisa.crypto;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * STAND-IN for the crypto token library (a device that can't be had here): a software token.
 * Opening it (Init) makes an RSA key pair and a self-signed certificate whose serial (hex) comes
 * from the system property "aisa.token.cert"; without that property there is no token and Init
 * fails as with no card inserted. Each call answers with a status code first ("0"), then hex data,
 * in the order that mypack.SecurityManager reads.
 */
public class sign {
	private static final String READER = "Software token";
	private static final String KEY_TYPE = "1";
	private static KeyPair keys;
	private static X509CertificateHolder certificate;

	public static sign Instance() {
		return new sign();
	}

	/** code, reader, certificate serial, public key (hex), key type */
	public static synchronized String[] Init() throws Exception {
		String serial = System.getProperty("aisa.token.cert");
		if (serial == null) {
			keys = null;
			throw new IllegalStateException("No token: the card is not inserted");
		}
		if (keys == null || !certificate.getSerialNumber().equals(new BigInteger(serial, 16))) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keys = generator.generateKeyPair();
			X500Name owner = new X500Name("CN=" + serial);
			ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
			certificate = new JcaX509v3CertificateBuilder(owner, new BigInteger(serial, 16), new Date(),
					new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000), owner, keys.getPublic()).build(signer);
		}
		return new String[] { "0", READER, serial, Hex.encodeHexString(keys.getPublic().getEncoded()), KEY_TYPE };
	}

	private static KeyPair opened() {
		if (keys == null)
			throw new IllegalStateException("Token is not open");
		return keys;
	}

	/** code, signature (hex), SHA-256 of the data (hex) */
	public static String[] Sign(String reader, int keytype, byte[] data) throws Exception {
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(opened().getPrivate());
		signature.update(data);
		String hash = Hex.encodeHexString(MessageDigest.getInstance("SHA-256").digest(data));
		return new String[] { "0", Hex.encodeHexString(signature.sign()), hash };
	}

	/** code, detached CMS SignedData with the token's certificate (hex, DER) */
	public static String[] SignCMS(String reader, int keytype, byte[] data) throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(opened().getPrivate()), certificate));
		generator.addCertificates(new JcaCertStore(Arrays.asList(certificate)));
		byte[] cms = generator.generate(new CMSProcessableByteArray(data), false).getEncoded();
		return new String[] { "0", Hex.encodeHexString(cms) };
	}

	/**
	 * mode 0 encrypts to the token's key: RSA-wrapped AES key, then IV and AES-GCM data; mode 1
	 * decrypts that. Answers code, data (hex).
	 */
	public static String[] CryptDecrypt(byte[] data, int mode) throws Exception {
		Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
		Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
		int wrapped = 256, iv = 12;
		if (mode == 0) {
			SecretKey key = KeyGenerator.getInstance("AES").generateKey();
			byte[] nonce = new byte[iv];
			new SecureRandom().nextBytes(nonce);
			rsa.init(Cipher.ENCRYPT_MODE, opened().getPublic());
			aes.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
			byte[] head = rsa.doFinal(key.getEncoded());
			byte[] body = aes.doFinal(data);
			byte[] out = Arrays.copyOf(head, wrapped + iv + body.length);
			System.arraycopy(nonce, 0, out, wrapped, iv);
			System.arraycopy(body, 0, out, wrapped + iv, body.length);
			return new String[] { "0", Hex.encodeHexString(out) };
		}
		rsa.init(Cipher.DECRYPT_MODE, opened().getPrivate());
		SecretKeySpec key = new SecretKeySpec(rsa.doFinal(Arrays.copyOf(data, wrapped)), "AES");
		aes.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOfRange(data, wrapped, wrapped + iv)));
		return new String[] { "0", Hex.encodeHexString(aes.doFinal(Arrays.copyOfRange(data, wrapped + iv, data.length))) };
	}
}
