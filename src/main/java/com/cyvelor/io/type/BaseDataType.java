package com.cyvelor.io.type;

/**
 * Marks the data types that the parsers make from server replies and files.
 */
public interface BaseDataType {
}
