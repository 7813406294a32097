/*
 * Common contract for the two tour file sources, bundled assets and the file system: buffered
 * streams, audio paths and prefix-filtered listings.
 */
package com.cyvelor.tour.type;

import java.io.InputStream;

public interface FileResolver {

	public InputStream getInputStream(String filePath, int bufferSize);
	public InputStream getInputStream(String filePath);
	public String getAudioFilePath(String filePath);
	public String[] getFileList(String filePath, String wildcard);
}
