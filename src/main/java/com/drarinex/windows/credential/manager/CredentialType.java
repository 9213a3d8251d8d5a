package com.drarinex.windows.credential.manager;

/**
 * Pairs each credential type with the integer used on the native side. getNativeType gives the
 * integer for a constant, and FromNative maps an integer back.
 */
public enum CredentialType {
    None(0),
    Generic(1),
    DomainPassword(2),
    DomainCertificate(3);

    private final int nativeType;

    private CredentialType(final int nativeType) {
        this.nativeType = nativeType;
    }

    /**
     * Only the values 0 to 3 map to a constant; any other value, such as 4, throws
     * IllegalArgumentException.
     */
    public static CredentialType FromNative(final int nativeType) {
        switch (nativeType) {
            case 0:
                return None;
            case 1:
                return Generic;
            case 2:
                return DomainPassword;
            case 3:
                return DomainCertificate;
            default:
                throw new IllegalArgumentException("nativeType");
        }
    }

    public int getNativeType() {
        return nativeType;
    }
}
