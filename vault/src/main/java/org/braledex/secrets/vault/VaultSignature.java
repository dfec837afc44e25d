/*
 * Implements a JCA signature engine that signs and verifies through Vault's transit sign and
 * verify endpoints, using the VaultClient carried by the key. Each update call goes into a
 * MessageBuffer. The hashed buffer digests locally and sends the digest with prehashed set to
 * true. The unhashed buffer keeps every byte and sends the raw message. engineSign and
 * engineVerify drain and reset the buffer, post a JSON request and decode the reply, so an init
 * call must come before either. Nested subclasses fix the digest, Vault hash name and padding
 * variant for each algorithm, and GenericRsaPssSignature picks a PSS subclass from
 * PSSParameterSpec and forwards every call to it.
 */
package org.braledex.secrets.vault;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.fieldIfNotNull;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import org.braledex.http.util.Uris;
import org.braledex.json.JsonException;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.util.Reject;
import org.braledex.util.encode.Base64;

/**
 * Signature provider that uses Vault's <i>sign</i> and <i>verify</i> endpoints.
 * <p>
 * Vault requires its data to be Base64-encoded, so the message is either hashed locally and sent to Vault
 * as prehashed input, or buffered fully in order to perform the Base64 transformation in one go.
 */
public class VaultSignature extends SignatureSpi {
	/**
	 * Vault signatures take the form prefix, key version, colon, Base64. engineSign strips this
	 * form and engineVerify rebuilds it.
	 */
	private static final String SIGNATURE_PREFIX = "vault:v";
	private static final String PKCS1_V15 = "pkcs1v15";
	private static final String PSS = "pss";
	private static final String VAULT_SHA256 = "sha2-256";
	private static final String VAULT_SHA384 = "sha2-384";
	private static final String VAULT_SHA512 = "sha2-512";
	/**
	 * Pointers into the Vault response body: the signature string from the sign call and the
	 * boolean result from the verify call.
	 */
	private static final JsonPointer SIGNATURE_POINTER = JsonPointer.ptr("data/signature");
	private static final JsonPointer VALID_POINTER = JsonPointer.ptr("data/valid");

	/**
	 * Holds the message between engineUpdate and the next sign or verify, which empties it so the
	 * instance can be reused.
	 */
	private final MessageBuffer buffer;
	/**
	 * The Vault hash name, or null for Ed25519. fieldIfNotNull then leaves hash_algorithm out of
	 * the request.
	 */
	private final String hashAlgorithm;
	private final String algorithmVariant;

	/**
	 * Set by engineInitSign or engineInitVerify. Sign and verify dereference it for the client,
	 * key name and version.
	 */
	private VaultKey key;

	VaultSignature(MessageBuffer buffer, String hashAlgorithm, String algorithmVariant) {
		this.buffer = buffer;
		this.hashAlgorithm = hashAlgorithm;
		this.algorithmVariant = algorithmVariant;
	}

	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		key = VaultKey.asVaultKey(publicKey);
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		key = VaultKey.asVaultKey(privateKey);
	}

	@Override
	protected void engineUpdate(byte b) {
		// Wraps the single byte so it goes through the same buffer path as array input.
		engineUpdate(new byte[] {b}, 0, 1);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int length) {
		buffer.update(input, offset, length);
	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		final VaultClient client = key.getVaultClient();
		// The bytes are taken before reset so the request carries this message, while the buffer
		// starts empty for the next one.
		final byte[] data = buffer.getBytes();
		buffer.reset();
		// Input is Base64 because Vault takes encoded data. For hashed buffers it is the digest,
		// and prehashed tells Vault not to hash it again.
		final JsonValue request = json(object(
			field("key_version", key.getKeyVersion()),
			field("input", Base64.encode(data)),
			field("prehashed", buffer.isPrehashed()),
			field("marshalling_algorithm", "asn1"),
			fieldIfNotNull("hash_algorithm", hashAlgorithm),
			fieldIfNotNull("signature_algorithm", algorithmVariant)
		));

		try {
			final JsonValue response = client.post("/sign/" + Uris.urlEncodePathElement(key.getKeyName()), request)
					.getOrThrowIfInterrupted();
			String encodedSig = response.get(SIGNATURE_POINTER).asString();
			if (encodedSig == null) {
				throw new SignatureException("No signature returned from Vault");
			}

			// Strips the prefix and version, for example "vault:v2:QUJD": start is 7, the next
			// colon is at 8, and substring(9) leaves "QUJD". A string without the prefix is
			// decoded whole.
			if (encodedSig.startsWith(SIGNATURE_PREFIX)) {
				int start = SIGNATURE_PREFIX.length();
				int end = encodedSig.indexOf(':', start);
				// The prefix is present but no colon ends the version number, so nothing decodable
				// is left.
				if (end == -1) {
					throw new SignatureException("Invalid signature data returned by Vault");
				}
				encodedSig = encodedSig.substring(end + 1);
			}

			return Base64.decode(encodedSig);
		} catch (IOException e) {
			throw new SignatureException("Unable to sign data", e);
		}
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		final VaultClient client = key.getVaultClient();
		final byte[] data = buffer.getBytes();
		buffer.reset();
		// Rebuilds Vault's signature form from the raw bytes and the key's version, for example
		// version 3 gives "vault:v3:" followed by the Base64 signature.
		final String signature = SIGNATURE_PREFIX + key.getKeyVersion() + ":" + Base64.encode(sigBytes);
		final JsonValue request = json(object(
				field("input", Base64.encode(data)),
				field("signature", signature),
				field("prehashed", buffer.isPrehashed()),
				field("marshalling_algorithm", "asn1"),
				fieldIfNotNull("hash_algorithm", hashAlgorithm),
				fieldIfNotNull("signature_algorithm", algorithmVariant)
		));

		try {
			final JsonValue response = client.post("/verify/" + Uris.urlEncodePathElement(key.getKeyName()), request)
					.getOrThrowIfInterrupted();
			// required() rejects a missing data/valid field. Its JsonException is caught below and
			// wrapped, so a malformed reply becomes a SignatureException and is never read as
			// false.
			return response.get(VALID_POINTER).required().asBoolean();
		} catch (IOException | JsonException e) {
			throw new SignatureException("Unable to verify signature", e);
		}
	}

	/**
	 * The deprecated string-keyed parameter API is not supported and throws
	 * UnsupportedOperationException on every call.
	 */
	@Override @Deprecated
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
		throw new UnsupportedOperationException();
	}

	@Override @Deprecated
	protected Object engineGetParameter(String param) throws InvalidParameterException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Strategy for collecting message data. getBytes yields what is sent as input, isPrehashed
	 * gives the matching request flag, and reset prepares for the next message.
	 */
	private interface MessageBuffer {
		void update(byte[] input, int offset, int length);
		byte[] getBytes();
		boolean isPrehashed();
		void reset();
	}

	/**
	 * Hashes incoming data and sends the digest to Vault as prehashed input.
	 */
	static class HashedMessageBuffer implements MessageBuffer {
		private final MessageDigest digest;

		/**
		 * Maps a missing JDK digest to IllegalStateException, so the failure shows when the engine
		 * is constructed.
		 */
		HashedMessageBuffer(String hashAlgorithm) {
			try {
				digest = MessageDigest.getInstance(hashAlgorithm);
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException("Unsupported hash algorithm: " + hashAlgorithm, e);
			}
		}

		@Override
		public void update(byte[] input, int offset, int length) {
			digest.update(input, offset, length);
		}

		@Override
		public byte[] getBytes() {
			// digest() completes the hash and returns it, for example 32 bytes for SHA-256.
			return digest.digest();
		}

		@Override
		public boolean isPrehashed() {
			return true;
		}

		@Override
		public void reset() {
			digest.reset();
		}
	}

	/**
	 * Buffers incoming data before sending this off to Vault.
	 */
	static class UnhashedMessageBuffer implements MessageBuffer {
		/**
		 * Holds the whole message in memory until sign or verify, because the Base64 input has to
		 * be built in one go.
		 */
		private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		@Override
		public void update(byte[] input, int offset, int length) {
			buffer.write(input, offset, length);
		}

		@Override
		public byte[] getBytes() {
			return buffer.toByteArray();
		}

		@Override
		public boolean isPrehashed() {
			return false;
		}

		@Override
		public void reset() {
			buffer.reset();
		}
	}

	/**
	 * RSA PKCS#1 v1.5 signature using SHA256 hashing.
	 */
	public static class RsaPkcs1Sha256Signature extends VaultSignature {
		/** constructor. */
		public RsaPkcs1Sha256Signature() {
			// The JDK digest name and the Vault hash name must describe the same hash, because
			// Vault is told which hash produced the prehashed input.
			super(new HashedMessageBuffer("SHA-256"), VAULT_SHA256, PKCS1_V15);
		}
	}

	/**
	 * RSA PKCS#1 v1.5 signature using SHA384 hashing.
	 */
	public static class RsaPkcs1Sha384Signature extends VaultSignature {
		/** constructor. */
		public RsaPkcs1Sha384Signature() {
			super(new HashedMessageBuffer("SHA-384"), VAULT_SHA384, PKCS1_V15);
		}
	}

	/**
	 * RSA PKCS#1 v1.5 signature using SHA512 hashing.
	 */
	public static class RsaPkcs1Sha512Signature extends VaultSignature {
		/** constructor. */
		public RsaPkcs1Sha512Signature() {
			super(new HashedMessageBuffer("SHA-512"), VAULT_SHA512, PKCS1_V15);
		}
	}

	/**
	 * RSASSA-PSS signature using SHA256 hashing and MGF1 generation.
	 */
	public static class RsaPssSha256Signature extends VaultSignature {
		/** constructor. */
		public RsaPssSha256Signature() {
			super(new HashedMessageBuffer("SHA-256"), VAULT_SHA256, PSS);
		}
	}

	/**
	 * RSASSA-PSS signature using SHA384 hashing and MGF1 generation.
	 */
	public static class RsaPssSha384Signature extends VaultSignature {
		/** constructor. */
		public RsaPssSha384Signature() {
			super(new HashedMessageBuffer("SHA-384"), VAULT_SHA384, PSS);
		}
	}

	/**
	 * RSASSA-PSS signature using SHA512 hashing and MGF1 generation.
	 */
	public static class RsaPssSha512Signature extends VaultSignature {
		/** constructor. */
		public RsaPssSha512Signature() {
			super(new HashedMessageBuffer("SHA-512"), VAULT_SHA512, PSS);
		}
	}

	/**
	 * ECDSA signature with P256 curve and SHA256 hashing.
	 */
	public static class EcdsaP256Sha256Signature extends VaultSignature {
		/** constructor. */
		public EcdsaP256Sha256Signature() {
			// The ECDSA classes pass no signature variant, so signature_algorithm is left out of
			// the request.
			super(new HashedMessageBuffer("SHA-256"), VAULT_SHA256, null);
		}
	}

	/**
	 * ECDSA signature with P384 curve and SHA384 hashing.
	 */
	public static class EcdsaP384Sha384Signature extends VaultSignature {
		/** constructor. */
		public EcdsaP384Sha384Signature() {
			super(new HashedMessageBuffer("SHA-384"), VAULT_SHA384, null);
		}
	}

	/**
	 * ECDSA signature with P521 curve and SHA512 hashing.
	 */
	public static class EcdsaP521Sha512Signature extends VaultSignature {
		/** constructor. */
		public EcdsaP521Sha512Signature() {
			super(new HashedMessageBuffer("SHA-512"), VAULT_SHA512, null);
		}
	}

	/**
	 * Edwards-curve Ed25519 signature.
	 */
	public static class Ed25519Signature extends VaultSignature {
		/** constructor. */
		public Ed25519Signature() {
			// Ed25519 sends the raw message with prehashed false and leaves out both algorithm
			// fields.
			super(new UnhashedMessageBuffer(), null, null);
		}
	}

	/**
	 * Generic signature implementation that accepts {@link PSSParameterSpec} algorithm parameters.
	 */
	public static class GenericRsaPssSignature extends SignatureSpi {
		/**
		 * Null until engineSetParameter accepts a PSSParameterSpec. Every forwarding method checks
		 * it first.
		 */
		private VaultSignature signature;

		@Override
		protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
			// Fails with a state error when no parameters have been set yet, before anything
			// reaches the delegate.
			Reject.rejectStateIfTrue(signature == null, "PSS parameters have not been set");
			signature.engineInitVerify(publicKey);
		}

		@Override
		protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
			Reject.rejectStateIfTrue(signature == null, "PSS parameters have not been set");
			signature.engineInitSign(privateKey);
		}

		@Override
		protected void engineUpdate(byte b) throws SignatureException {
			Reject.rejectStateIfTrue(signature == null, "PSS parameters have not been set");
			signature.engineUpdate(b);
		}

		@Override
		protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
			Reject.rejectStateIfTrue(signature == null, "PSS parameters have not been set");
			signature.engineUpdate(b, off, len);
		}

		@Override
		protected byte[] engineSign() throws SignatureException {
			Reject.rejectStateIfTrue(signature == null, "PSS parameters have not been set");
			return signature.engineSign();
		}

		@Override
		protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
			Reject.rejectStateIfTrue(signature == null, "PSS parameters have not been set");
			return signature.engineVerify(sigBytes);
		}

		@Override
		protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
			if (!(params instanceof PSSParameterSpec)) {
				throw new InvalidAlgorithmParameterException("Only PSSParameterSpec supported");
			}

			final PSSParameterSpec pssParams = (PSSParameterSpec) params;
			if (!"MGF1".equalsIgnoreCase(pssParams.getMGFAlgorithm())) {
				throw new InvalidAlgorithmParameterException("Only MGF1 mask generation function supported");
			}

			// Only the standard trailer field, value 1, is accepted.
			if (pssParams.getTrailerField() != PSSParameterSpec.TRAILER_FIELD_BC) {
				throw new InvalidAlgorithmParameterException("Trailer field must be 1");
			}

			// Assumes the MGF parameters are an MGF1ParameterSpec, since the MGF name was checked
			// to be MGF1 above.
			final MGF1ParameterSpec mgf1ParameterSpec = (MGF1ParameterSpec) pssParams.getMGFParameters();
			final String digestAlgorithm = pssParams.getDigestAlgorithm();
			if (!digestAlgorithm.equals(mgf1ParameterSpec.getDigestAlgorithm())) {
				throw new InvalidAlgorithmParameterException("MGF1 digest must match message digest");
			}

			final VaultSignature pssSignature;
			final int expectedSaltLength;
			// Chooses the PSS engine from the digest, and the salt must equal the digest size. For
			// example SHA-384 with MGF1 SHA-384 and salt 48 passes, while the same digest with
			// salt 32 is rejected.
			switch (digestAlgorithm) {
			case "SHA-256":
				pssSignature = new RsaPssSha256Signature();
				expectedSaltLength = 32;
				break;
			case "SHA-384":
				pssSignature = new RsaPssSha384Signature();
				expectedSaltLength = 48;
				break;
			case "SHA-512":
				pssSignature = new RsaPssSha512Signature();
				expectedSaltLength = 64;
				break;
			default:
				throw new InvalidAlgorithmParameterException("Unknown message digest algorithm: " + digestAlgorithm);
			}

			if (pssParams.getSaltLength() != expectedSaltLength) {
				throw new InvalidAlgorithmParameterException("Salt length must match digest output size");
			}
			// Assigned only after every check passes, so a rejected spec leaves the earlier
			// delegate in place.
			signature = pssSignature;
		}

		@Override @Deprecated
		protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
			Reject.rejectStateIfTrue(signature == null, "PSS parameters have not been set");
			// Forwards to VaultSignature, which throws UnsupportedOperationException.
			signature.engineSetParameter(param, value);
		}

		@Override @Deprecated
		protected Object engineGetParameter(String param) throws InvalidParameterException {
			Reject.rejectStateIfTrue(signature == null, "PSS parameters have not been set");
			return signature.engineGetParameter(param);
		}
	}
}
