/*
 * Builds the http URL that asks a peer's server for a file's thumbnail, on the port ServerConfig
 * gives.
 */
package net.dx.lx.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.dx.lx.fileshare.net.holder.ServerConfig;

/**
 * URLs that a peer's file server (SocketService) answers.
 */
public class UrlHelper {

	/** Path of the thumbnail request; the file's path goes in the query parameter below. */
	public static final String THUMBNAIL_PATH = "/thumbnail";
	public static final String THUMBNAIL_PARAM = "path";

	/**
	 * E.g. host "127.0.0.2" and "/sdcard/a b.jpg" give
	 * "http://127.0.0.2:16223/thumbnail?path=%2Fsdcard%2Fa+b.jpg".
	 */
	public static String buildThumbnailUrl(String host, String filePath) {
		try {
			// The path is form-encoded as one query value, so its slashes and spaces cannot split
			// the URL.
			return "http://" + host + ":" + ServerConfig.getServerPort() + THUMBNAIL_PATH + "?"
					+ THUMBNAIL_PARAM + "=" + URLEncoder.encode(filePath, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this branch is not reached in practice.
			throw new IllegalStateException(e);
		}
	}
}
