package com.drarinex.caas.common;

/**
 * Abstraction to facilitate getting environment variables and verifying their names.
 */
public interface EnvironmentVariables {

    /**
     * Get the value of one of several environment variables. The intent of this method
     * is to allow looking up environment variables that may have different names in
     * different contexts. As a concrete example, accessing the access token can be done
     * using the names "cas_access_token" or "access_token". This call returns the value of the first
     * one that is not null and not whitespace.
     * <p>
     * See {@link #getName(String...)}.
     * 
     * @param environmentVariableNames An non-null ordered ist of environment variable names. The order
     * is important - e.g. if both "cas_access_token" and "access_token" are specified as the environment
     * variables, then if "cas_access_token" is defined as a non-null and non-whitespace string its value
     * will be return by this method. Otherwise, if "access_token" is set to a non-null and non-whitespace value,
     * its value will be returned.
     * @return The value of the first environment variable in the specified list of environment variables that
     * has a non-null and non-whitespace value or null if none of the specified environment variables are defined. 
     * The returned value is non-null and consists of more than just whitespace. No value is trimmed, so if the
     * value consists of a padding of whitespace around a potentially useful value, that padding is included as
     * part of the returned value. 
     */
    String getValue(String ... environmentVariableNames);

    /**
     * Get the first environment variable name in the specified list of environment variables that 
     * has a non-null and non-whitespace value. The intent of this method is to allow looking 
     * up environment variables that may have different names in different contexts. As a
     * concrete example, accessing the access token can be done using the names "cas_access_token" or "access_token".
     * This call returns the name of the first one that is not null and not whitespace.
     * <p>
     * See {@link #getValue(String...)}.
     * 
     * @param environmentVariableNames An non-null ordered ist of environment variable names. The order
     * is important - e.g. if both "cas_access_token" and "access_token" are specified as the environment
     * variables, then if "cas_access_token" is defined as a non-null and non-whitespace string its name will be 
     * return by this method. Otherwise, if "access_token" is set to a non-null and non-whitespace value, its name 
     * will be returned.
     * @return The name of the first environment variable in the specified list of environment variables that
     * has a non-null and non-whitespace value or null if none of the specified environment variables are defined. 
     * The returned name is non-null and not just whitespace. No name is trimmed, so if the name consists of
     * a padding of whitespace around a potentially useful value, that padding is included as part of the returned
     * name. 
     */
    String getName(String ... environmentVariableNames);

}
