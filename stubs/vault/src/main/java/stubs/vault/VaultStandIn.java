// Stand-in for HashiCorp Vault, which can't be had here: a small HTTP server on loopback with only the endpoints
// this project calls, in the reply shapes its code reads, doing the real logins and cryptography.
package stubs.vault;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jose.jwk.AsymmetricJWK;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The Vault stand-in. Its arguments, each option repeatable where it makes sense:
 * <pre>
 * --port N                 port on 127.0.0.1 (0 picks a free one; default 8200)
 * --namespace NS           the namespace that X-Vault-Namespace must name when it is sent
 * --ttl SECONDS            lease of each login token (default 3600)
 * --approle ROLE:SECRET    an AppRole role id and its secret id
 * --jwt-role ROLE          the role of JWT logins, whose signatures are checked against --jwks URL
 * --key NAME:TYPE[:N]      a transit key of a Vault key type with N versions (default 1), made at start
 * --secret NAME=JSON       a key/value secret; each time it is named it gains a version
 * </pre>
 */
public final class VaultStandIn {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private final HttpServer server;
    private final Map<String, String> approles = new LinkedHashMap<>();
    private final Map<String, String> jwt = new LinkedHashMap<>();
    private final Map<String, TransitKey> keys = new LinkedHashMap<>();
    private final Map<String, List<Object>> secrets = new LinkedHashMap<>();
    private final Map<String, Instant> tokens = new ConcurrentHashMap<>();
    private String namespace;
    private long ttl = 3600;

    private VaultStandIn(String[] args) throws Exception {
        int port = 8200;
        for (int i = 0; i + 1 < args.length; i += 2) {
            final String value = args[i + 1];
            switch (args[i]) {
            case "--port" -> port = Integer.parseInt(value);
            case "--namespace" -> namespace = value;
            case "--ttl" -> ttl = Long.parseLong(value);
            case "--approle" -> approles.put(value.substring(0, value.indexOf(':')), value.substring(value.indexOf(':') + 1));
            case "--jwt-role", "--jwks" -> jwt.put(args[i], value);
            case "--key" -> {
                final String[] parts = value.split(":");
                keys.put(parts[0], new TransitKey(parts[0], parts[1], parts.length > 2 ? Integer.parseInt(parts[2]) : 1));
            }
            case "--secret" -> secrets.computeIfAbsent(value.substring(0, value.indexOf('=')), k -> new ArrayList<>())
                    .add(MAPPER.readValue(value.substring(value.indexOf('=') + 1), Map.class));
            default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts a stand-in in this process.
     *
     * @param args the options above
     * @return the running stand-in
     * @throws Exception if an option is wrong or the port is taken
     */
    public static VaultStandIn start(String... args) throws Exception {
        return new VaultStandIn(args);
    }

    /**
     * Starts a stand-in and prints its address.
     *
     * @param args the options above
     * @throws Exception if an option is wrong or the port is taken
     */
    public static void main(String[] args) throws Exception {
        System.out.println("Vault stand-in listening on " + start(args).getUri());
    }

    /**
     * @return the base URI, such as {@code http://127.0.0.1:8200}
     */
    public String getUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Stops the server.
     */
    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            final String header = exchange.getRequestHeaders().getFirst("X-Vault-Namespace");
            if (header != null && !header.equals(namespace)) {
                throw new VaultError(403, "no namespace " + header);
            }
            final byte[] bytes = exchange.getRequestBody().readAllBytes();
            final Map<?, ?> body = bytes.length == 0 ? Map.of() : MAPPER.readValue(bytes, Map.class);
            final String[] path = exchange.getRequestURI().getRawPath().split("/");
            for (int i = 0; i < path.length; i++) {
                path[i] = URLDecoder.decode(path[i], StandardCharsets.UTF_8);
            }
            final String route = String.join("/", List.of(path).subList(0, Math.min(path.length, 4)));
            if (route.startsWith("/v1/auth/")) {
                reply = login(exchange.getRequestURI().getPath(), body);
            } else {
                final Instant expiry = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-Vault-Token")));
                if (expiry == null || expiry.isBefore(Instant.now())) {
                    throw new VaultError(403, "permission denied");
                }
                final String query = exchange.getRequestURI().getQuery();
                reply = engine(route, path.length > 4 ? path[4] : "", path.length > 5 ? path[5] : null,
                        query == null ? null : Integer.valueOf(query.replace("version=", "")), body);
            }
        } catch (VaultError e) {
            status = e.status;
            reply = Map.of("errors", List.of(e.getMessage()));
        } catch (Exception e) {
            status = 400;
            reply = Map.of("errors", List.of(String.valueOf(e)));
        }
        final byte[] out = MAPPER.writeValueAsBytes(reply);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private Object login(String route, Map<?, ?> body) throws Exception {
        if (route.equals("/v1/auth/approle/login")) {
            if (body.get("role_id") == null || !approles.containsKey(body.get("role_id"))
                    || !approles.get(body.get("role_id")).equals(body.get("secret_id"))) {
                throw new VaultError(400, "invalid role or secret ID");
            }
        } else if (route.equals("/v1/auth/jwt/login")) {
            final SignedJWT token = SignedJWT.parse(String.valueOf(body.get("jwt")));
            final JWK jwk = JWKSet.load(new URL(jwt.get("--jwks"))).getKeyByKeyId(token.getHeader().getKeyID());
            if (!String.valueOf(body.get("role")).equals(jwt.get("--jwt-role")) || jwk == null
                    || !token.verify(new DefaultJWSVerifierFactory().createJWSVerifier(token.getHeader(),
                            ((AsymmetricJWK) jwk).toPublicKey()))
                    || token.getJWTClaimsSet().getExpirationTime().before(new Date())) {
                throw new VaultError(400, "error validating token");
            }
        } else {
            throw new VaultError(404, "no handler for route " + route);
        }
        final String token = "hvs." + random(18);
        tokens.put(token, Instant.now().plusSeconds(ttl));
        return Map.of("auth", Map.of("client_token", token, "accessor", random(18), "lease_duration", ttl,
                "renewable", true));
    }

    private Object engine(String route, String name, String algorithm, Integer version, Map<?, ?> body)
            throws Exception {
        if (route.startsWith("/v1/secret/")) {
            final List<Object> versions = secrets.get(name);
            if (versions == null || version != null && (version < 1 || version > versions.size())) {
                throw new VaultError(404, "");
            }
            final int v = version == null ? versions.size() : version;
            final Map<String, Object> meta = new LinkedHashMap<>();
            for (int i = 1; i <= versions.size(); i++) {
                meta.put(Integer.toString(i), Map.of("destroyed", false));
            }
            return switch (route) {
            case "/v1/secret/data" -> Map.of("lease_duration", 0, "data",
                    Map.of("data", versions.get(v - 1), "metadata", Map.of("version", v)));
            case "/v1/secret/metadata" -> Map.of("lease_duration", 0, "data",
                    Map.of("current_version", versions.size(), "versions", meta));
            default -> throw new VaultError(404, "no handler for route " + route);
            };
        }
        final TransitKey key = keys.get(name);
        if (key == null) {
            throw new VaultError(404, "key not found: " + name);
        }
        return Map.of("lease_duration", 0, "data", switch (route) {
        case "/v1/transit/keys" -> key.describe();
        case "/v1/transit/sign" -> Map.of("signature", key.sign(body));
        case "/v1/transit/verify" -> Map.of("valid", key.verify(body));
        case "/v1/transit/encrypt" -> Map.of("ciphertext", key.encrypt(body));
        case "/v1/transit/decrypt" -> Map.of("plaintext", key.decrypt(body));
        case "/v1/transit/hmac" -> Map.of("hmac", key.hmac(algorithm, body));
        default -> throw new VaultError(404, "no handler for route " + route);
        });
    }

    private static String random(int bytes) {
        final byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /** A failure that Vault reports with a status and its errors list. */
    private static final class VaultError extends Exception {
        private static final long serialVersionUID = 1L;
        private final int status;

        VaultError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A transit key with its versions, made at start. */
    private static final class TransitKey {
        private final String name;
        private final String type;
        private final List<Object> versions = new ArrayList<>();

        TransitKey(String name, String type, int count) throws Exception {
            this.name = name;
            this.type = type;
            for (int i = 0; i < count; i++) {
                versions.add(switch (type) {
                case "aes128-gcm96", "aes256-gcm96" -> aes(type.startsWith("aes128") ? 128 : 256);
                case "chacha20-poly1305" -> new SecretKeySpec(randomBytes(32), "ChaCha20");
                case "hmac" -> new SecretKeySpec(randomBytes(32), "HMAC");
                case "ed25519" -> KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
                case "ecdsa-p256", "ecdsa-p384", "ecdsa-p521" -> ec("secp" + type.substring(7) + "r1");
                case "rsa-2048", "rsa-3072", "rsa-4096" -> rsa(Integer.parseInt(type.substring(4)));
                default -> throw new IllegalArgumentException("Unknown key type " + type);
                });
            }
        }

        Map<String, Object> describe() {
            final Map<String, Object> byVersion = new LinkedHashMap<>();
            for (int i = 0; i < versions.size(); i++) {
                byVersion.put(Integer.toString(i + 1), versions.get(i) instanceof KeyPair pair
                        ? Map.of("public_key", "-----BEGIN PUBLIC KEY-----\n"
                                + Base64.getMimeEncoder().encodeToString(pair.getPublic().getEncoded())
                                + "\n-----END PUBLIC KEY-----\n")
                        : Instant.now().getEpochSecond());
            }
            final boolean rsa = type.startsWith("rsa");
            final boolean encryption = rsa || type.startsWith("aes") || type.startsWith("chacha");
            return Map.of("name", name, "type", type, "keys", byVersion, "latest_version", versions.size(),
                    "supports_encryption", encryption, "supports_decryption", encryption,
                    "supports_derivation", !rsa && !type.startsWith("ecdsa") && !type.equals("hmac"),
                    "supports_signing", versions.get(0) instanceof KeyPair);
        }

        String sign(Map<?, ?> body) throws Exception {
            final int version = version(body.get("key_version"));
            final KeyPair pair = keyPair(version);
            final Signature signature = signature(body);
            signature.initSign(pair.getPrivate());
            signature.update(signedBytes(body));
            return "vault:v" + version + ":" + Base64.getEncoder().encodeToString(signature.sign());
        }

        boolean verify(Map<?, ?> body) throws Exception {
            final String value = String.valueOf(body.get("signature"));
            final Signature signature = signature(body);
            signature.initVerify(keyPair(versionOf(value)).getPublic());
            signature.update(signedBytes(body));
            return signature.verify(Base64.getDecoder().decode(value.substring(value.indexOf(':', 7) + 1)));
        }

        String encrypt(Map<?, ?> body) throws Exception {
            final int version = version(body.get("key_version"));
            final byte[] plaintext = Base64.getDecoder().decode(String.valueOf(body.get("plaintext")));
            final byte[] nonce = versions.get(version - 1) instanceof KeyPair ? new byte[0] : randomBytes(12);
            final byte[] ciphertext = cipher(Cipher.ENCRYPT_MODE, version, nonce).doFinal(plaintext);
            final byte[] out = new byte[nonce.length + ciphertext.length];
            System.arraycopy(nonce, 0, out, 0, nonce.length);
            System.arraycopy(ciphertext, 0, out, nonce.length, ciphertext.length);
            return "vault:v" + version + ":" + Base64.getEncoder().encodeToString(out);
        }

        String decrypt(Map<?, ?> body) throws Exception {
            final String value = String.valueOf(body.get("ciphertext"));
            final int version = versionOf(value);
            final byte[] in = Base64.getDecoder().decode(value.substring(value.indexOf(':', 7) + 1));
            final int nonceLength = versions.get(version - 1) instanceof KeyPair ? 0 : 12;
            final byte[] nonce = java.util.Arrays.copyOf(in, nonceLength);
            return Base64.getEncoder().encodeToString(cipher(Cipher.DECRYPT_MODE, version, nonce)
                    .doFinal(in, nonceLength, in.length - nonceLength));
        }

        String hmac(String algorithm, Map<?, ?> body) throws Exception {
            final int version = version(body.get("key_version"));
            if (!(versions.get(version - 1) instanceof Key key)) {
                throw new VaultError(400, "HMAC needs a symmetric key");
            }
            final Mac mac = Mac.getInstance("Hmac" + jdkHash(algorithm).replace("-", ""));
            mac.init(new SecretKeySpec(key.getEncoded(), mac.getAlgorithm()));
            return "vault:v" + version + ":" + Base64.getEncoder().encodeToString(
                    mac.doFinal(Base64.getDecoder().decode(String.valueOf(body.get("input")))));
        }

        private Cipher cipher(int mode, int version, byte[] nonce) throws Exception {
            final Object key = versions.get(version - 1);
            if (key instanceof KeyPair pair && type.startsWith("rsa")) {
                final Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
                cipher.init(mode, mode == Cipher.ENCRYPT_MODE ? pair.getPublic() : pair.getPrivate(),
                        new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
                return cipher;
            } else if (type.startsWith("aes")) {
                final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(mode, (Key) key, new GCMParameterSpec(128, nonce));
                return cipher;
            } else if (type.startsWith("chacha")) {
                final Cipher cipher = Cipher.getInstance("ChaCha20-Poly1305");
                cipher.init(mode, (Key) key, new IvParameterSpec(nonce));
                return cipher;
            }
            throw new VaultError(400, "key type " + type + " does not support encryption");
        }

        /** The signature that Vault makes for this key type and the request's algorithms, over signedBytes. */
        private Signature signature(Map<?, ?> body) throws Exception {
            final String hash = jdkHash(String.valueOf(body.get("hash_algorithm")));
            if (type.equals("ed25519")) {
                return Signature.getInstance("Ed25519");
            } else if (type.startsWith("ecdsa")) {
                return Signature.getInstance("NONEwithECDSA");
            } else if (type.startsWith("rsa") && "pkcs1v15".equals(body.get("signature_algorithm"))) {
                return Signature.getInstance("NONEwithRSA");
            } else if (type.startsWith("rsa")) {
                final Signature signature = Signature.getInstance("NONEwithRSASSA-PSS", BC);
                final int saltLength = MessageDigest.getInstance(hash).getDigestLength();
                signature.setParameter(new PSSParameterSpec(hash, "MGF1", new MGF1ParameterSpec(hash), saltLength, 1));
                return signature;
            }
            throw new VaultError(400, "key type " + type + " does not support signing");
        }

        /** The input, hashed unless it is prehashed or the key is ed25519, and wrapped in a DigestInfo for PKCS#1. */
        private byte[] signedBytes(Map<?, ?> body) throws Exception {
            final byte[] input = Base64.getDecoder().decode(String.valueOf(body.get("input")));
            if (type.equals("ed25519")) {
                return input;
            }
            final String algorithm = String.valueOf(body.get("hash_algorithm"));
            final byte[] digest = Boolean.TRUE.equals(body.get("prehashed")) ? input
                    : MessageDigest.getInstance(jdkHash(algorithm)).digest(input);
            if (type.startsWith("rsa") && "pkcs1v15".equals(body.get("signature_algorithm"))) {
                return new DigestInfo(new AlgorithmIdentifier(switch (algorithm) {
                case "sha2-384" -> NISTObjectIdentifiers.id_sha384;
                case "sha2-512" -> NISTObjectIdentifiers.id_sha512;
                default -> NISTObjectIdentifiers.id_sha256;
                }, DERNull.INSTANCE), digest).getEncoded();
            }
            return digest;
        }

        private static String jdkHash(String vaultHash) {
            return switch (vaultHash) {
            case "sha2-224" -> "SHA-224";
            case "sha2-384" -> "SHA-384";
            case "sha2-512" -> "SHA-512";
            default -> "SHA-256";
            };
        }

        private KeyPair keyPair(int version) throws VaultError {
            if (versions.get(version - 1) instanceof KeyPair pair) {
                return pair;
            }
            throw new VaultError(400, "key type " + type + " does not support signing");
        }

        private int version(Object requested) throws VaultError {
            final int version = requested == null ? versions.size() : new BigInteger(requested.toString()).intValue();
            if (version < 1 || version > versions.size()) {
                throw new VaultError(400, "invalid key version " + requested);
            }
            return version;
        }

        private int versionOf(String value) throws VaultError {
            if (!value.startsWith("vault:v") || value.indexOf(':', 7) < 0) {
                throw new VaultError(400, "invalid value: no version");
            }
            return version(value.substring(7, value.indexOf(':', 7)));
        }

        private static Key aes(int bits) throws Exception {
            final KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(bits);
            return generator.generateKey();
        }

        private static KeyPair ec(String curve) throws Exception {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec(curve));
            return generator.generateKeyPair();
        }

        private static KeyPair rsa(int bits) throws Exception {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(bits);
            return generator.generateKeyPair();
        }

        private static byte[] randomBytes(int length) {
            final byte[] bytes = new byte[length];
            RANDOM.nextBytes(bytes);
            return bytes;
        }
    }
}
