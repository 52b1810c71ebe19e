/*
 * The contract for turning ImageParams into an image's undecoded bytes.
 */
package net.dx.imagecache.utils;

import java.net.URISyntaxException;

import net.dx.frameworks.imagecache.ImageParams;

public interface ImageSource {
	/**
	 * 获取图片的原始字节数据
	 */
	byte[] fetch(ImageParams params) throws URISyntaxException;
}
