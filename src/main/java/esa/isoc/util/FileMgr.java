package esa.isoc.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File helpers.
 */
public class FileMgr {

	private FileMgr() {
	}

	/**
	 * @return the MD5 digest of the file as a hex string, null when the file can't be read
	 */
	public static String MD5Digest(File file) {
		try {
			// Reads the whole file into memory. Each digest byte gives two lowercase hex digits,
			// so the result has 32 characters.
			byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (IOException e) {
			return null;
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected.
			throw new IllegalStateException(e);
		}
	}

	public static void copy(File from, File to) throws IOException {
		// An existing target is overwritten.
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
