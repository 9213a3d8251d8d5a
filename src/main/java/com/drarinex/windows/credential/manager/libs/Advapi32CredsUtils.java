/*
 * Wraps Windows Credential Manager calls through JNA: it reads a credential by target name into a
 * closeable wrapper that owns the native buffer, decodes the stored secret as a string, and writes
 * or deletes entries. Callers read, call getPassword on the resource, then close.
 */
package com.drarinex.windows.credential.manager.libs;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.ptr.PointerByReference;

public class Advapi32CredsUtils {
	/**
	 * Returns null when CredReadW reports failure; otherwise the caller must close the result,
	 * which frees the buffer with CredFree.
	 */
	public static Closeable<Advapi32Creds.CREDENTIAL> readCredentials(String targetName) throws CredentialException {
		PointerByReference credentialPointer = new PointerByReference();
		boolean read = Advapi32Creds.INSTANCE.CredReadW(targetName, 1, 0, credentialPointer);
		if (!read) {
			return null;
		}

		if (!isValid(credentialPointer)) {
			throw new CredentialException("Failed to read credentials", Native.getLastError());
		}

		final Advapi32Creds.CREDENTIAL resource;
		try {
			resource = new Advapi32Creds.CREDENTIAL(credentialPointer.getValue());
		} catch (RuntimeException ex) {
			Advapi32Creds.INSTANCE.CredFree(credentialPointer.getValue());
			throw ex;
		}

		return new Closeable<Advapi32Creds.CREDENTIAL>() {
			@Override
			public Advapi32Creds.CREDENTIAL getResource() {
				return resource;
			}

			@Override
			public void close() {
				Advapi32Creds.INSTANCE.CredFree(credentialPointer.getValue());
			}
		};
	}

	public static String getPassword(Advapi32Creds.CREDENTIAL credential) {
		if (credential.CredentialBlobSize > 0) {
			// The blob size counts bytes at two per char, so a 10-byte blob yields 5 chars.
			char[] password = credential.CredentialBlob.getCharArray(0, credential.CredentialBlobSize / 2);
			return String.copyValueOf(password);
		}

		return null;
	}

	public static boolean saveCredentials(Advapi32Creds.CREDENTIAL credential) {
		return Advapi32Creds.INSTANCE.CredWriteW(credential, 0);
	}

	public static boolean deleteCredentials(String targetName, int credentialType) {
		if (null == targetName || targetName.isEmpty()) {
			throw new IllegalArgumentException("targetName");
		}

		return Advapi32Creds.INSTANCE.CredDeleteW(targetName, credentialType, 0);
	}

	/**
	 * A successful read can still leave a null or INVALID_HANDLE_VALUE pointer; both count as
	 * invalid.
	 */
	private static boolean isValid(PointerByReference pointerByReference) {
		return null != pointerByReference && null != pointerByReference.getValue()
				&& !WinBase.INVALID_HANDLE_VALUE.getPointer().equals(pointerByReference.getValue());
	}
}
