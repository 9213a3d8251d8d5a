package com.drarinex.windows.credential.manager;

import com.drarinex.windows.credential.manager.libs.Advapi32Creds;
import com.drarinex.windows.credential.manager.libs.Advapi32CredsUtils;
import com.drarinex.windows.credential.manager.libs.Closeable;
import com.drarinex.windows.credential.manager.libs.CredentialException;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WTypes;

public class CredentialManager {
    public CredentialManager() {
    }

    /**
     * Delete credentials stored for given Credential
     *
     * @param toDelete Credential
     * @return true on success
     */
    public boolean delete(Credential toDelete) {
        if (null == toDelete) {
            throw new IllegalArgumentException("toDelete cannot be null");
        }
        return Advapi32CredsUtils.deleteCredentials(toDelete.getTargetName(), toDelete.getCredentialType().getNativeType());
    }

    /**
     * Save credentials in the windows credentials store
     * The credential is saved/overwritten if there is a target match
     *
     * @param toSave Credential to persist
     * @return true on success
     * @throws CredentialException on native credential call failures
     */
    public boolean save(Credential toSave) throws CredentialException {
        if (null == toSave) {
            throw new IllegalArgumentException("toSave cannot be null");
        }

        final Pointer targetNamePointer = newPointer(toSave.getTargetName());
        final Pointer userNamePointer = newPointer(toSave.getUserName());
        final Pointer passwordPointer = newPointer(toSave.getPassword());
        final Pointer commentPointer = newPointer(toSave.getComment());

        Advapi32Creds.CREDENTIAL credential = new Advapi32Creds.CREDENTIAL();
        // We use the password size minus 2 bytes to exclude the null terminator; a null password has none
        int passwordLengthWithoutNullTerminator = Math.max(wideStringSize(toSave.getPassword()) - 2, 0);

        credential.TargetName = new WTypes.LPWSTR(targetNamePointer);
        credential.UserName = new WTypes.LPWSTR(userNamePointer);
        credential.CredentialBlob = passwordPointer;
        // NOTE: for unicode passwords exclude the null terminator
        credential.CredentialBlobSize = passwordLengthWithoutNullTerminator;
        credential.Comment = new WTypes.LPWSTR(commentPointer);
        credential.Type = toSave.getCredentialType().getNativeType();
        credential.Persist = toSave.getPersistenceType().getNativeType();

        return Advapi32CredsUtils.saveCredentials(credential);
    }

    /**
     * Load credentials from the windows credentials store
     *
     * @param targetName of the credentials
     * @return Credentials for the targetName or null
     * @throws CredentialException on native credential call failures
     */
    public Credential load(String targetName) throws CredentialException {
        if (null == targetName || targetName.isEmpty()) {
            throw new IllegalArgumentException("targetName cannot be null or empty");
        }
        Closeable<Advapi32Creds.CREDENTIAL> nativeResource = Advapi32CredsUtils.readCredentials(targetName);

        if (null == nativeResource) {
            return null;
        }

        try {
            final Advapi32Creds.CREDENTIAL resource = nativeResource.getResource();
            // credentials must be copied in newly allocated buffers because the native one is released after call to close()
            final String password = Advapi32CredsUtils.getPassword(resource);
            return new Credential(resource.TargetName.getValue(),
                    CredentialType.FromNative(resource.Type),
                    getString(resource.UserName),
                    password,
                    getString(resource.Comment),
                    PersistenceType.FromNative(resource.Persist));
        } finally {
            nativeResource.close();
        }
    }

    private String getString(final WTypes.LPWSTR lpwStr) {
        return null == lpwStr
                ? null
                : lpwStr.getValue();
    }

    private Pointer newPointer(final String value) {
        String toPointer = value == null ? "" : value;
        Pointer pointer = new Memory(wideStringSize(toPointer));
        pointer.setWideString(0, toPointer);
        return pointer;
    }

    private int wideStringSize(final String value) {
        return null == value
                ? 0
                : (value.length() + 1) * 2;
    }
}
