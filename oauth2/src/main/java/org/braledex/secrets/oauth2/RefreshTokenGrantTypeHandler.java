package org.braledex.secrets.oauth2;

import java.util.Objects;

import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Request;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.util.promise.Promise;

/**
 * Handles Refresh Token grant processing for a defined client_id to allow the AccessTokenSecretStore to
 * obtain access tokens from an STS.
 */
public class RefreshTokenGrantTypeHandler extends GrantTypeHandler {
    /**
     * Created by the store from a refresh_token in a token reply; the client id is copied from the
     * handler that obtained that reply.
     */
    private final String refreshToken;

    /**
     * Creates a new RefreshTokenGrantTypeHandler object to refresh access tokens from an STS.
     *
     * @param clientId The OAuth2 client id to use to obtain access tokens.
     * @param refreshToken The refreshToken to exchange for a new access token.
     */
    public RefreshTokenGrantTypeHandler(String clientId, String refreshToken) {
        super("refresh_token", clientId);
        // A null refresh token is rejected because the grant cannot be sent without one.
        this.refreshToken = Objects.requireNonNull(refreshToken, "Refresh token cannot be null");
    }

    @Override
    protected Promise<Form, NoSuchSecretException> handle(Request tokenEndpointRequest, Form form) {
        return super.handle(tokenEndpointRequest, form)
                .thenOnResult(newForm -> {
                    // The refresh token is written after the base fields, so the form always
                    // carries grant_type=refresh_token together with this token.
                    newForm.putSingle("refresh_token", refreshToken);
                });
    }
}
