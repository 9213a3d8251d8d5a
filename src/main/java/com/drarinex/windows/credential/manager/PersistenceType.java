package com.drarinex.windows.credential.manager;

/**
 * Pairs each persistence mode with its native integer, which getNativeType returns, and FromNative
 * maps an integer back.
 */
public enum PersistenceType {

    Session(1),
    LocalComputer(2),
    Enterprise(3);


    private final int nativeType;

    private PersistenceType(final int nativeType) {
        this.nativeType = nativeType;
    }

    /**
     * Only the values 1 to 3 map to a constant; 0 or any other value throws
     * IllegalArgumentException.
     */
    public static PersistenceType FromNative(final int nativeType) {
        switch (nativeType) {
            case 1:
                return Session;
            case 2:
                return LocalComputer;
            case 3:
                return Enterprise;
            default:
                throw new IllegalArgumentException("nativeType");
        }
    }

    public int getNativeType() {
        return nativeType;
    }
}
