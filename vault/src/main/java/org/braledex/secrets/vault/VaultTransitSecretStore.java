/*
 * Loads Vault transit keys as CryptoKey secrets, with the HTTP exchange handled by the base store.
 * Active, named and version requests are all the same GET of keys/<name>. loadVersions turns each
 * entry under data/keys into a builder with that version as stable id and builds it. buildSecret
 * chooses a secret or private Vault key object, attaches a new VaultTransitProvider, removes key
 * usages that the response flags do not support, and for asymmetric keys adds a public key and
 * decodes a PEM public key if one is present.
 */
package org.braledex.secrets.vault;

import java.security.Key;
import java.security.PublicKey;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.http.protocol.Request;
import org.braledex.http.util.Uris;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.KeyUsage;
import org.braledex.secrets.propertyresolver.PemPropertyFormat;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Store for Vault-based keys for use with the {@link VaultTransitProvider} security provider.
 * The provider is attached to all keys built by this store.
 */
public class VaultTransitSecretStore
		extends AbstractVaultSecretStore<CryptoKey> {

	/**
	 * The default path to the transit engine.
	 */
	public static final String DEFAULT_PATH = "/v1/transit";

	/**
	 * Points to the object whose field names are the key's version numbers.
	 */
	private static final JsonPointer KEYS_POINTER = JsonPointer.ptr("data/keys");

	/**
	 * Constructor.
	 * @param tokenReference the reference to the token used to authenticate to the Vault server.
	 * @param config the {@link VaultConfig} for connecting to Vault
	 */
	public VaultTransitSecretStore(
			SecretReference<GenericSecret> tokenReference,
			VaultConfig config) {
		super(CryptoKey.class, tokenReference, config, DEFAULT_PATH);
	}

	@Override
	Request buildActiveSecretRequest(Purpose<?> purpose) throws NoSuchSecretException {
		// getVaultName may throw NoSuchSecretException when the purpose has no Vault name, and
		// resolvePath adds the store's mount path.
		final String keyName = getVaultName(purpose);
		Request request = new Request();
		request.setUri(resolvePath("/keys/" + Uris.urlEncodePathElement(keyName)));
		request.setMethod("GET");
		return request;
	}

	@Override
	Optional<Request> buildNamedSecretRequest(Purpose<?> purpose, String name) {
		try {
			return Optional.of(buildActiveSecretRequest(purpose));
		} catch (NoSuchSecretException e) {
			return Optional.empty();
		}
	}

	@Override
	Optional<Request> buildGetVersionsRequest(Purpose<?> purpose) {
		try {
			return Optional.of(buildActiveSecretRequest(purpose));
		} catch (NoSuchSecretException e) {
			return Optional.empty();
		}
	}

	@Override
	<S extends CryptoKey> List<Promise<S, NoSuchSecretException>> loadVersions(Purpose<S> purpose, JsonValue json) {
		// For example, data/keys with fields "1" and "2" gives two promises with stable ids "1"
		// and "2". Each is built from the same data object.
		return readVersions(json)
				.map(version -> new SecretBuilder().stableId(version))
				.map(builder -> buildSecret(purpose, builder, json.get("data")))
				.map(promise -> promise.then(secretBuilder -> secretBuilder.build(purpose)))
				.collect(Collectors.toList());
	}

	@Override
	Stream<String> readVersions(JsonValue response) {
		return response.get(KEYS_POINTER).keys().stream();
	}

	@Override
	Promise<SecretBuilder, NoSuchSecretException> buildSecret(
			Purpose<? extends CryptoKey> purpose,
			SecretBuilder secretBuilder,
			JsonValue response) {
		// The stable id must be a decimal integer, because Integer.valueOf throws
		// NumberFormatException otherwise.
		final Integer version = secretBuilder.getStableId() == null ? null : Integer.valueOf(secretBuilder.getStableId());

		final int effectiveVersion;
		if (version == null) {
			// With no stable id, the highest version under keys is used, for example 3 for keys
			// {"1","3"}, or 1 when keys is empty. The choice is written back as the stable id.
			effectiveVersion = response.get("keys").keys().stream()
					.mapToInt(Integer::parseInt)
					.max()
					.orElse(1);

			secretBuilder.stableId(Integer.toString(effectiveVersion));
		} else {
			effectiveVersion = version;
		}

		final VaultKeyType keyType = VaultKeyType.parse(response.get("type").asString());
		final String keyName = response.get("name").asString();
		final Key secretKey = keyType.isSymmetric() ?
				new VaultSecretKey(keyType, keyName, effectiveVersion, getVaultClient()) :
				new VaultPrivateKey(keyType, keyName, effectiveVersion, getVaultClient());

		secretBuilder.secretKey(secretKey);
		// Each built secret gets its own provider instance, so cipher, signature and MAC lookups
		// reach the Vault engines.
		secretBuilder.provider(new VaultTransitProvider());

		// Copied so that removing usages below does not change the key type's own set.
		final Set<KeyUsage> keyUsages = EnumSet.copyOf(keyType.getKeyUsages());
		// A missing support flag defaults to false, so the matching usages are removed.
		if (!response.get("supports_encryption").defaultTo(Boolean.FALSE).asBoolean()) {
			keyUsages.remove(KeyUsage.ENCRYPT);
			keyUsages.remove(KeyUsage.WRAP_KEY);
		}

		if (!response.get("supports_decryption").defaultTo(Boolean.FALSE).asBoolean()) {
			keyUsages.remove(KeyUsage.DECRYPT);
			keyUsages.remove(KeyUsage.UNWRAP_KEY);
		}

		if (!response.get("supports_derivation").defaultTo(Boolean.FALSE).asBoolean()) {
			keyUsages.remove(KeyUsage.AGREE_KEY);
		}

		// Signing support is checked only for asymmetric keys, so symmetric keys keep their sign
		// usages.
		if (!keyType.isSymmetric() && !response.get("supports_signing").defaultTo(Boolean.FALSE).asBoolean()) {
			keyUsages.remove(KeyUsage.SIGN);
			keyUsages.remove(KeyUsage.VERIFY);
			keyUsages.remove(KeyUsage.VERIFY_CERTIFICATE);
		}

		secretBuilder.keyUsages(keyUsages);

		return decodePublicKey(secretBuilder, keyType, keyName, effectiveVersion, response);
	}

	private Promise<SecretBuilder, NoSuchSecretException> decodePublicKey(SecretBuilder secretBuilder,
																		  VaultKeyType keyType,
																		  String keyName,
																		  int version,
																		  JsonValue response) {
		if (!keyType.isSymmetric()) {
			final PublicKey publicKey = new VaultPublicKey(keyType, keyName, version, getVaultClient());
			secretBuilder.publicKey(publicKey);
			// Reads the PEM for this version, for example keys/2/public_key for version 2. When
			// present, the decoder fills the same builder and returns its promise.
			final JsonValue pem = response.get(JsonPointer.ptr("keys/" + version + "/public_key"));
			if (pem != null) {
				final PemPropertyFormat pemDecoder = new PemPropertyFormat(() -> secretBuilder);
				return pemDecoder.decodeToPromise(pem.asString());
			}
		}

		// Symmetric keys and keys without PEM data resolve at once with the builder as it stands.
		return Promises.newResultPromise(secretBuilder);
	}
}
