// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.secrets.propertyresolver;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.function.Supplier;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretBuilder;
import org.braledex.util.encode.Base64;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Decodes a PEM public key (RSA, EC or Ed25519) for a secret builder. The public key the builder holds, such as a
 * key that stays in a remote store, is kept: the PEM is checked to be a public key.
 */
public final class PemPropertyFormat {
    private static final String BEGIN = "-----BEGIN PUBLIC KEY-----";
    private final Supplier<SecretBuilder> builder;

    /**
     * Creates the format.
     *
     * @param builder supplies the builder to decode into
     */
    public PemPropertyFormat(Supplier<SecretBuilder> builder) {
        this.builder = builder;
    }

    /**
     * Decodes the PEM, keeping the builder's public key.
     *
     * @param pem the PEM text
     * @return the promise of the builder, failing when the text is not a PEM public key
     */
    public Promise<SecretBuilder, NoSuchSecretException> decodeToPromise(String pem) {
        if (pem != null && pem.contains(BEGIN)) {
            final String base64 = pem.substring(pem.indexOf(BEGIN) + BEGIN.length(), pem.indexOf("-----END"));
            final X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decode(base64.replaceAll("\\s", "")));
            for (String algorithm : List.of("RSA", "EC", "Ed25519")) {
                try {
                    KeyFactory.getInstance(algorithm).generatePublic(spec);
                    return Promises.newResultPromise(builder.get());
                } catch (GeneralSecurityException e) {
                    // not a key of this algorithm: try the next
                }
            }
        }
        return Promises.newExceptionPromise(new NoSuchSecretException(null, "PEM public key"));
    }
}
