/*
 * Wraps the JDK's form encoder and decoder with UTF-8 fixed, so encode and decode are inverses; a
 * space becomes "+" and "+" decodes back to a space.
 */
package net.dx.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL encoding in UTF-8, so that any text fits where only plain characters may go (e.g. a
 * nickname in an SSID) and comes back unchanged.
 */
public class URLEncoderUtil {

	private static final String CHARSET = "UTF-8";

	public static String encode(String text) {
		try {
			return URLEncoder.encode(text, CHARSET);
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this is not expected to happen; it is
			// rethrown unchecked so callers need no try block.
			throw new IllegalStateException(e);
		}
	}

	public static String decode(String text) {
		try {
			return URLDecoder.decode(text, CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
