/*
 * Adds a bearer token to outgoing Jersey requests and resends a request when the server answers
 * 401 Unauthorized. The Authenticator supplies each token. It is asked through invalidToken
 * whether to retry, and it is told through tokenValidated once any other status arrives. A missing
 * token sends the request without the header. A failure reading the token becomes a
 * ClientHandlerException.
 */
package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.Authenticator;
import com.drarinex.caas.client.common.AuthenticatorException;
import com.drarinex.caas.client.common.Messages;
import com.drarinex.caas.client.common.impl.utils.ValidationUtils;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;

import javax.ws.rs.core.Response;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * A class that is used as a filter for the Jersey Client that intercepts the HTTP calls that are about to be sent in order to add the
 * <b>Authorization</b> header to the request.
 */
public class AuthenticatingClientFilter extends ClientFilter{

    private final Authenticator authenticator;

    /**
     * Bounds how many times a 401 leads to a fresh token and a resend; with 3, one call sends the
     * request at most three times.
     */
    private final int allowedRetries;

    private final Logger logger;

    public AuthenticatingClientFilter(ILoggerFactory loggerFactory, Authenticator authenticator, int allowedRetries) {
        ValidationUtils.checkNotNull(authenticator, "authenticator");
        ValidationUtils.checkGreaterThan(allowedRetries, 0, "allowedRetries");

        logger = loggerFactory.getLogger(getClass().getName());

        this.authenticator = authenticator;

        this.allowedRetries = allowedRetries;
    }

    @Override
    public ClientResponse handle(ClientRequest cr) throws ClientHandlerException  {
        try {
            // Asked once up front; a null here means no authentication is attempted at all, not
            // even after a 401.
            String token = authenticator.getAccessToken();
            if (null == token) {
                logger.debug("An Access Token was not returned from Authenticator. Continuing without AUTHORIZATION header");
                return getNext().handle(cr);
            } else {
                ClientResponse result = null;
                int attempt = 0;
                while (attempt < allowedRetries) {
                    cr.getHeaders().putSingle("Authorization", "bearer " + token);
                    result = getNext().handle(cr);

                    if (isAuthenticationFailure(result)) {
                        // The Authenticator decides whether to retry; only a yes both fetches a
                        // new token and counts an attempt.
                        boolean tryAgain = authenticator.invalidToken();
                        if (tryAgain) {
                            token = authenticator.getAccessToken();
                            attempt += 1;
                        } else {
                            token = null;
                        }
                        // When no usable token remains, the header is stripped from the request
                        // object and the 401 response is returned as is.
                        if (null == token) {
                            cr.getHeaders().remove("Authorization");
                            break;
                        }
                    } else {
                        // Any status other than 401, including errors such as 403 or 500, is
                        // treated as the token being accepted.
                        authenticator.tokenValidated();
                        break;
                    }
                }
                // Reached after the allowed number of sends all ended in 401; the last 401
                // response is still returned to the caller.
                if (attempt >= allowedRetries) {
                    logger.info(Messages.getString("AuthenticatingClientFilter.TooManyFailedAttemptsInfo"));
                }
                return result;
            }
        } catch (AuthenticatorException ex) {
            logger.error("", ex);
            throw new ClientHandlerException(Messages.format("AuthenticatingClientFilter.ProblemReadingAccessTokenError", ex.getMessage()), ex);
        }
    }

    protected boolean isAuthenticationFailure(ClientResponse result) {
        Response.StatusType resultStatusInfo = ClientResponse.Status.fromStatusCode(result.getStatus());
        // Status codes that Jersey's Status enum does not list map to null and are treated as not
        // an authentication failure.
        ClientResponse.Status clientResponseStatus = resultStatusInfo != null
                ? ClientResponse.Status.fromStatusCode(resultStatusInfo.getStatusCode()) : null;
        if (clientResponseStatus != null)
            return clientResponseStatus.equals(ClientResponse.Status.UNAUTHORIZED);
        return false;
    }
}
