package com.drarinex.caas.common.datastore.impl;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Request;
import com.amazonaws.http.AmazonHttpClient;
import com.amazonaws.retry.PredefinedRetryPolicies;
import com.amazonaws.retry.RetryPolicy;
import com.drarinex.caas.common.config.HttpProxyConfiguration;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URLDecoder;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Provides several utilities for the Amazon datastore services.
 *
 */
public class AmazonDatastoreUtils {

    /**
     * Creates the {@link ClientConfiguration} which is used
     * by the {@link AmazonHttpClient} to configure itself.
     * @param httpProxyConfiguration can be <code>null</code> which will
     * lead to the result that no proxy settings are made
     * @return the {@link ClientConfiguration} to use
     */
    public static ClientConfiguration createAmazonClientConfiguration(
            HttpProxyConfiguration httpProxyConfiguration) {
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.setRetryPolicy(
                PredefinedRetryPolicies.DEFAULT);
        if (null != httpProxyConfiguration) {
            Preconditions.checkArgument(
                    !(Strings.isNullOrEmpty(
                            httpProxyConfiguration.getUsername())
                      ^ Strings.isNullOrEmpty(
                              httpProxyConfiguration.getPassword())),
                    "Proxy username and password must both be null or empty or non-null and non-empty");
            clientConfiguration.setProxyHost(
                    httpProxyConfiguration.getHostname());
            clientConfiguration.setProxyPort(
                    httpProxyConfiguration.getPort());
            clientConfiguration.setProxyUsername(
                    httpProxyConfiguration.getUsername());
            clientConfiguration.setProxyPassword(
                    httpProxyConfiguration.getPassword());
        }
        return clientConfiguration;
    }

    /**
     * Adds a {@link ContentTypeHeaderStripperRequestInterceptor} to the
     * {@link DefaultHttpClient} used by the passed in
     * {@link AmazonHttpClient} so that the Content-Type header is stripped
     * from outgoing requests.
     * @param amazonHttpClient the {@link AmazonHttpClient} to modify
     * @return the same {@link AmazonHttpClient} from the method parameter
     */
    public static AmazonHttpClient addStripContentTypeHeaderRequestInterceptor(
            AmazonHttpClient amazonHttpClient) {
        //Doing this via reflection because AmazonHttpClient doesn't allow
        //client access to the DefaultHttpClient that it uses.
        try {
            Field field =
                    AmazonHttpClient.class.getDeclaredField("httpClient");
            field.setAccessible(true);
            //The wrapped client is expected to be a DefaultHttpClient,
            //which allows adding request interceptors.
            DefaultHttpClient httpClient =
                    (DefaultHttpClient) field.get(amazonHttpClient);
            httpClient.addRequestInterceptor(
                    new ContentTypeHeaderStripperRequestInterceptor());
            return amazonHttpClient;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (SecurityException e) {
            throw new RuntimeException(e);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds the query parameters of the passed in URI to the {@link Request}
     * @param uri URI of the object to read
     * @param request the request to add the decoded parameters to
     */
    public static void addQueryParamsToRequest(URI uri,
            Request<?> request) {
        try {
            String query = uri.getRawQuery();
            String encoding = Charsets.UTF_8.toString();
            if (null != query) {
                String[] queryParams = query.split("&");
                for (String queryParam : queryParams) {
                    String[] paramAndValue = queryParam.split("=", 2);
                    request.addParameter(
                            URLDecoder.decode(paramAndValue[0], encoding),
                            URLDecoder.decode(paramAndValue[1], encoding));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The {@link ClientConfiguration#getMaxErrorRetry()} and
     * {@link RetryPolicy#getMaxErrorRetry()} is rather hard to think about
     * how its controlled within the Amazon SDK.  This method will consider
     * the semantics of both methods and produce the max number of retries
     * that Amazon might do.
     * @param clientConfiguration the {@link ClientConfiguration}
     * @return the max number of retries that Amazon might do
     */
    public static int calculateMaxNumberOfRetries(
            ClientConfiguration clientConfiguration) {
        int clientConfigurationMaxErrorRetry =
                clientConfiguration.getMaxErrorRetry();
        RetryPolicy retryPolicy = clientConfiguration.getRetryPolicy();
        int maxRetries;
        if ((clientConfigurationMaxErrorRetry >= 0)
            && (retryPolicy.isMaxErrorRetryInClientConfigHonored())) {
            maxRetries = clientConfigurationMaxErrorRetry;
        } else {
            maxRetries = retryPolicy.getMaxErrorRetry();
        }
        return maxRetries;
    }
}
