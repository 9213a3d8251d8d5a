package com.drarinex.caas.common.impl;

import com.drarinex.caas.common.config.HttpProxyConfiguration;
import com.google.common.base.Strings;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.HashMap;
import java.util.Map;

/**
 * Authenticator that supplies proxy credentials from the HTTP proxy configurations. Proxy authentication
 * requests are answered with the configured username/password when the requesting protocol, host and port
 * match a configuration.
 */
public class ClientProxyAuthenticator extends Authenticator
{
    private final Map<String, HttpProxyConfiguration> httpProxyConfigurationMap = new HashMap<>();

    public ClientProxyAuthenticator(HttpProxyConfiguration[] httpProxyConfigurations)
    {
        for (HttpProxyConfiguration httpProxyConfiguration : httpProxyConfigurations)
        {
            if (!httpProxyConfigurationMap.containsKey(httpProxyConfiguration.getProtocol()))
            {
                httpProxyConfigurationMap.put(httpProxyConfiguration.getProtocol(), httpProxyConfiguration);
            }
        }
    }

    @Override
    public PasswordAuthentication getPasswordAuthentication()
    {
        // Only proxy authentication requests are answered from the configurations
        if (RequestorType.PROXY == getRequestorType())
        {
            String requestingProtocol = getRequestingProtocol();

            HttpProxyConfiguration httpProxyConfiguration = httpProxyConfigurationMap.get(requestingProtocol);

            if (null != httpProxyConfiguration)
            {
                // Credentials are only supplied when both username and password are configured
                String username = httpProxyConfiguration.getUsername();
                String password = httpProxyConfiguration.getPassword();

                if ((!Strings.isNullOrEmpty(username)) && (!Strings.isNullOrEmpty(password)))
                {
                    String requestingHost = getRequestingHost();
                    int requestingPort = getRequestingPort();

                    if ((null != requestingHost) && (null != requestingProtocol))
                    {
                        // If we find a match of host:port in the PROXY configuration map, then we provide the username/password
                        // for HTTP/HTTPS - otherwise we return from the default authenticator
                        if (requestingHost.equalsIgnoreCase(httpProxyConfiguration.getHostname()) && (requestingPort == httpProxyConfiguration.getPort()))
                        {
                            return new PasswordAuthentication(httpProxyConfiguration.getUsername(),
                                    httpProxyConfiguration.getPassword().toCharArray());
                        }
                    }
                }
            }
        }

        // Otherwise fall back to the default behaviour
        return super.getPasswordAuthentication();
    }
}
