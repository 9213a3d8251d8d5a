/*
 * Holds one Windows credential store entry as an immutable value, checking its limits in each
 * constructor. The first constructor builds a new entry. The second keeps the target name and type
 * of an existing credential and replaces the user name, password, comment and persistence. The
 * getters are final and return the stored fields unchanged.
 */
package com.drarinex.windows.credential.manager;

public class Credential {
    private final String userName;
    private final String password;
    private final String comment;
    private final PersistenceType persistenceType;
    private final String targetName;
    private final CredentialType credentialType;

    public Credential(String targetName, CredentialType credentialType, String userName, String password, String comment, PersistenceType persistenceType) {
        // The target name is required and is the only field that must be non-empty. Its length is
        // counted in Java chars, so 32767 chars passes and 32768 fails.
        if (targetName == null || targetName.isEmpty()) throw new IllegalArgumentException("targetName cannot be null or empty");
        if (targetName.length() > 32767) throw new IllegalArgumentException("targetName must not exceed 32767 characters");
        if (credentialType == null) throw new IllegalArgumentException("credentialType cannot be null");
        // A null user name passes; only a non-null one over 512 chars is rejected.
        if (userName != null && userName.length() > 512) throw new IllegalArgumentException("userName must not exceed 512 characters");
        // A null password is allowed, but an empty string is not. Together with the next check, a
        // non-null password must be 1 to 256 chars.
        if (password != null && password.isEmpty()) throw new IllegalArgumentException("password cannot be empty");
        if (password != null && password.length() > 256) throw new IllegalArgumentException("password must not exceed 256 characters");
        if (comment != null && comment.length() > 256) throw new IllegalArgumentException("comment must not exceed 256 characters");
        // Both enum fields must be non-null, while user name, password and comment may be null.
        if (persistenceType == null) throw new IllegalArgumentException("persistenceType cannot be null");

        this.targetName = targetName;
        this.credentialType = credentialType;
        this.userName = userName;
        this.password = password;
        this.comment = comment;
        this.persistenceType = persistenceType;
    }

    /**
     * The target name and type come from the given credential, which already passed its own
     * checks, so they are not checked again here.
     */
    public Credential(Credential credential, String userName, String password, String comment, PersistenceType persistenceType) {
        if (credential == null) throw new IllegalArgumentException("credential cannot be null");
        if (userName != null && userName.length() > 512) throw new IllegalArgumentException("userName must not exceed 512 characters");
        // Unlike the first constructor, this one accepts an empty password.
        if (password != null && password.length() > 256) throw new IllegalArgumentException("password must not exceed 256 characters");
        if (comment != null && comment.length() > 256) throw new IllegalArgumentException("comment must not exceed 256 characters");
        if (persistenceType == null) throw new IllegalArgumentException("persistenceType cannot be null");

        this.targetName = credential.getTargetName();
        this.credentialType = credential.getCredentialType();
        this.userName = userName;
        this.password = password;
        this.comment = comment;
        this.persistenceType = persistenceType;
    }


    public final String getUserName() {
        return userName;
    }

    public final String getPassword() {
        return password;
    }

    public final String getComment() {
        return comment;
    }

    public final PersistenceType getPersistenceType() {
        return persistenceType;
    }

    public final String getTargetName() {
        return targetName;
    }

    public final CredentialType getCredentialType() {
        return credentialType;
    }
}
