/*
 * Declares a one-method contract for zipping a complete file.
 */
package net.lingala.zip4j.zip;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public interface IZipEngine {

	/**
	 * Returns a FileHeader; failures surface as ZipException.
	 */
	public FileHeader zipCompleteFile() throws ZipException;
	
}
