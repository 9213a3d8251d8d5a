/*
 * Builds S3-backed writer services from a role-assumer upload descriptor. The descriptor's
 * temporary access key, secret key and session token become session credentials, and the optional
 * proxy settings become the SDK client configuration. Both go with the descriptor's URL, bucket
 * and headers into the writer. A marker given at construction is carried into every writer this
 * factory creates.
 */
package com.drarinex.caas.common.datastore;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.drarinex.caas.common.config.HttpProxyConfiguration;
import com.drarinex.caas.common.datastore.impl.AmazonDatastoreUtils;
import com.drarinex.caas.common.datastore.impl.AmazonS3DatastoreWriterService;
import com.drarinex.caas.common.domain.RoleAssumerS3UploadDescriptor;
import com.google.common.base.Preconditions;

import org.slf4j.ILoggerFactory;
import org.slf4j.Marker;

public class DatastoreWriterServiceFactory {

    private final ILoggerFactory loggerFactory;
    private final Marker marker;

    public DatastoreWriterServiceFactory(ILoggerFactory loggerFactory) {
        this.loggerFactory = Preconditions.checkNotNull(loggerFactory);
        // A null marker selects the marker-less writer constructor below.
        this.marker = null;
    }

    public DatastoreWriterServiceFactory(ILoggerFactory loggerFactory,
            Marker marker) {
        this.loggerFactory = Preconditions.checkNotNull(loggerFactory);
        // Rejecting null here means a null marker can only come from the single-argument
        // constructor.
        this.marker = Preconditions.checkNotNull(marker);
    }

    public DatastoreWriterService createAmazonS3DatastoreWriterService(
            RoleAssumerS3UploadDescriptor uploadDescriptor,
            HttpProxyConfiguration httpProxyConfiguration) {
        // A null proxy configuration gives a client configuration with no proxy settings. A proxy
        // username without a password, or a password without a username, throws
        // IllegalArgumentException.
        ClientConfiguration clientConfiguration =
                AmazonDatastoreUtils.createAmazonClientConfiguration(
                        httpProxyConfiguration);
        AWSCredentials awsCredentials =
                new BasicSessionCredentials(uploadDescriptor.getAwsAccessKey(),
                        uploadDescriptor.getAwsSecretKey(),
                        uploadDescriptor.getSessionToken());
        if (null == marker) {
            return new AmazonS3DatastoreWriterService(loggerFactory,
                    uploadDescriptor.getUrl(), uploadDescriptor.getBucket(),
                    uploadDescriptor.getHeaders(), clientConfiguration,
                    awsCredentials);
        } else {
            return new AmazonS3DatastoreWriterService(loggerFactory, marker,
                    uploadDescriptor.getUrl(), uploadDescriptor.getBucket(),
                    uploadDescriptor.getHeaders(), clientConfiguration,
                    awsCredentials);
        }
    }

}
