/*
 * Holds the string keys for five file categories; values() returns a new array of them in fixed
 * order.
 */
package com.obnelio.speedy.config;

public class FileType {
	public static final String APK = "apk";
	public static final String PIC = "picture";
	public static final String MUSIC = "music";
	public static final String VIDEO = "video";
	public static final String DOC = "document";

	public static String[] values() {
		return new String[] { APK, PIC, MUSIC, VIDEO, DOC };
	}
}
