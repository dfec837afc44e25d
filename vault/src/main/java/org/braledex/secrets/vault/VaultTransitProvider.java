/*
 * Registers, under one provider name, the JCA cipher, signature and MAC algorithm names that map
 * to the Vault-backed engine classes. Each entry has a SupportedKeyClasses attribute that limits
 * it to Vault key types. Symmetric ciphers and MACs take VaultSecretKey, and RSA and signature
 * entries take the private and public Vault key classes.
 */
package org.braledex.secrets.vault;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

/**
 * Security provider that uses the Hashicorp Vault transit engine to perform encryption, signing and
 * MAC operations.
 */
public class VaultTransitProvider extends Provider {
	/** Provider name. */
	public static final String NAME = "BraleDexHashicorpVault";

	/** constructor. */
	public VaultTransitProvider() {
		// Provider name, version 1.0 and a description, as required by the Provider constructor.
		super(NAME, 1.0, "BraleDex integration with Hashicorp Vault transit engine");
		// The puts run inside doPrivileged because changing a Provider's entries can need
		// permission when a security manager is active.
		AccessController.doPrivileged(
				(PrivilegedAction<Void>) () -> {
					put("Cipher.AES/GCM/NoPadding", VaultCipher.class.getName());
					put("Cipher.AES/GCM/NoPadding SupportedKeyClasses", VaultSecretKey.class.getName());

					put("Cipher.ChaCha20-Poly1305", VaultCipher.class.getName());
					put("Cipher.ChaCha20-Poly1305 SupportedKeyClasses", VaultSecretKey.class.getName());

					// A "|"-separated class list lets one attribute accept both Vault private and
					// Vault public keys.
					final String privateAndPublic = VaultPrivateKey.class.getName() + "|"
							+ VaultPublicKey.class.getName();

					put("Cipher.RSA/ECB/OAEPWithSHA-256AndMGF1Padding", VaultCipher.class.getName());
					put("Cipher.RSA/ECB/OAEPWithSHA-256AndMGF1Padding SupportedKeyClasses", privateAndPublic);

					put("Signature.SHA256WithRSA", VaultSignature.RsaPkcs1Sha256Signature.class.getName());
					put("Signature.SHA256WithRSA SupportedKeyClasses", privateAndPublic);

					put("Signature.SHA384WithRSA", VaultSignature.RsaPkcs1Sha384Signature.class.getName());
					put("Signature.SHA384WithRSA SupportedKeyClasses", privateAndPublic);

					put("Signature.SHA512WithRSA", VaultSignature.RsaPkcs1Sha512Signature.class.getName());
					put("Signature.SHA512WithRSA SupportedKeyClasses", privateAndPublic);

					// Maps to the generic engine, which works only after a PSSParameterSpec is
					// set. The named MGF1 entries below fix the digest in advance.
					put("Signature.RSASSA-PSS", VaultSignature.GenericRsaPssSignature.class.getName());
					put("Signature.RSASSA-PSS SupportedKeyClasses", privateAndPublic);

					put("Signature.SHA256WithRSAAndMGF1", VaultSignature.RsaPssSha256Signature.class.getName());
					put("Signature.SHA256WithRSAAndMGF1 SupportedKeyClasses", privateAndPublic);

					put("Signature.SHA384WithRSAAndMGF1", VaultSignature.RsaPssSha384Signature.class.getName());
					put("Signature.SHA384WithRSAAndMGF1 SupportedKeyClasses", privateAndPublic);

					put("Signature.SHA512WithRSAAndMGF1", VaultSignature.RsaPssSha512Signature.class.getName());
					put("Signature.SHA512WithRSAAndMGF1 SupportedKeyClasses", privateAndPublic);

					put("Signature.SHA256WithECDSA", VaultSignature.EcdsaP256Sha256Signature.class.getName());
					put("Signature.SHA256WithECDSA SupportedKeyClasses", privateAndPublic);

					put("Signature.SHA384WithECDSA", VaultSignature.EcdsaP384Sha384Signature.class.getName());
					put("Signature.SHA384WithECDSA SupportedKeyClasses", privateAndPublic);

					// SHA512WithECDSA is served by the P-521 engine.
					put("Signature.SHA512WithECDSA", VaultSignature.EcdsaP521Sha512Signature.class.getName());
					put("Signature.SHA512WithECDSA SupportedKeyClasses", privateAndPublic);

					put("Signature.Ed25519", VaultSignature.Ed25519Signature.class.getName());
					put("Signature.Ed25519 SupportedKeyClasses", privateAndPublic);

					// The HMAC entries accept only Vault secret keys.
					put("Mac.HmacSHA224", VaultMac.HmacSha224.class.getName());
					put("Mac.HmacSHA224 SupportedKeyClasses", VaultSecretKey.class.getName());

					put("Mac.HmacSHA256", VaultMac.HmacSha256.class.getName());
					put("Mac.HmacSHA256 SupportedKeyClasses", VaultSecretKey.class.getName());

					put("Mac.HmacSHA384", VaultMac.HmacSha384.class.getName());
					put("Mac.HmacSHA384 SupportedKeyClasses", VaultSecretKey.class.getName());

					put("Mac.HmacSHA512", VaultMac.HmacSha512.class.getName());
					put("Mac.HmacSHA512 SupportedKeyClasses", VaultSecretKey.class.getName());

					return null;
				}
		);
	}
}
