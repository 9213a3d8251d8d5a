package com.drarinex.windows.credential.manager.libs;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WTypes;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * JNA binding of the Windows Credential Manager functions of advapi32 (wide-character
 * variants). Loading it works on Windows only.
 */
public interface Advapi32Creds extends StdCallLibrary {

	Advapi32Creds INSTANCE = Native.load("Advapi32", Advapi32Creds.class, W32APIOptions.UNICODE_OPTIONS);

	/**
	 * The native CREDENTIALW structure.
	 */
	@Structure.FieldOrder({"Flags", "Type", "TargetName", "Comment", "LastWritten", "CredentialBlobSize",
			"CredentialBlob", "Persist", "AttributeCount", "Attributes", "TargetAlias", "UserName"})
	class CREDENTIAL extends Structure {
		public int Flags;
		public int Type;
		public WTypes.LPWSTR TargetName;
		public WTypes.LPWSTR Comment;
		public WinBase.FILETIME LastWritten;
		public int CredentialBlobSize;
		public Pointer CredentialBlob;
		public int Persist;
		public int AttributeCount;
		public Pointer Attributes;
		public WTypes.LPWSTR TargetAlias;
		public WTypes.LPWSTR UserName;

		public CREDENTIAL() {
		}

		/**
		 * Reads the structure that the native memory at the pointer holds.
		 */
		public CREDENTIAL(Pointer memory) {
			super(memory);
			read();
		}
	}

	boolean CredReadW(String targetName, int type, int flags, PointerByReference credential);

	boolean CredWriteW(CREDENTIAL credential, int flags);

	boolean CredDeleteW(String targetName, int type, int flags);

	void CredFree(Pointer credential);
}
