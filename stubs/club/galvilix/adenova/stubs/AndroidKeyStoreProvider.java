/*
 * Stand-in for the device's key store: a JCA provider named "AndroidKeyStore", as the platform
 * installs on a device, whose keys live in this process rather than in secure hardware. Its KeyStore
 * answers load, containsAlias and getKey by alias; its "AES" and "HmacSHA256" KeyGenerators take a
 * KeyGenParameterSpec and keep the new key, made by the JDK's own KeyGenerator at the spec's size,
 * under the spec's alias.
 */
package club.galvilix.adenova.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {
	private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

	private AndroidKeyStoreProvider() {
		super("AndroidKeyStore", "1.0", "Process-local stand-in for the device key store");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", Aes.class.getName());
		put("KeyGenerator.HmacSHA256", HmacSha256.class.getName());
	}

	public static synchronized void install() {
		if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
	}

	public static final class Store extends KeyStoreSpi {
		/**
		 * Both arguments are ignored in this stub, while the platform's key store accepts only
		 * null for the stream and the password and throws otherwise.
		 */
		@Override public void engineLoad(InputStream stream, char[] password) { }
		@Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
		@Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
		@Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
		@Override public int engineSize() { return KEYS.size(); }
		@Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
		@Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
		@Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
		@Override public Certificate engineGetCertificate(String alias) { return null; }
		@Override public Date engineGetCreationDate(String alias) { return null; }
		@Override public boolean engineIsCertificateEntry(String alias) { return false; }
		@Override public String engineGetCertificateAlias(Certificate cert) { return null; }

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException("Keys are made by this provider's KeyGenerators");
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException("Keys are made by this provider's KeyGenerators");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException("No certificates");
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException("Keys are not exported");
		}
	}

	private static class Generator extends KeyGeneratorSpi {
		private final String algorithm;
		private KeyGenParameterSpec spec;

		Generator(String algorithm) { this.algorithm = algorithm; }

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
				throws InvalidAlgorithmParameterException {
			if (!(params instanceof KeyGenParameterSpec))
				throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
			spec = (KeyGenParameterSpec) params;
		}

		@Override
		protected void engineInit(SecureRandom random) {
			throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
		}

		@Override
		protected void engineInit(int keySize, SecureRandom random) {
			throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
		}

		@Override
		protected SecretKey engineGenerateKey() {
			try {
				KeyGenerator generator = KeyGenerator.getInstance(algorithm, "SunJCE");
				// Only the size and the alias are taken from the spec; its purposes, modes and
				// padding, which the platform key store enforces on each use of the key, go
				// unapplied, and the key's bytes stay readable through getEncoded, where the
				// platform gives null.
				generator.init(spec.getKeySize());
				SecretKey key = generator.generateKey();
				KEYS.put(spec.getKeystoreAlias(), key);
				return key;
			} catch (Exception exception) {
				throw new IllegalStateException(exception);
			}
		}
	}

	public static final class Aes extends Generator {
		public Aes() { super("AES"); }
	}

	public static final class HmacSha256 extends Generator {
		public HmacSha256() { super("HmacSHA256"); }
	}
}
