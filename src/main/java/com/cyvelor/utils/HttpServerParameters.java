package com.cyvelor.utils;

/**
 * Marks the parts of the app's own HTTP server (HttpServer and its worker thread).
 */
public interface HttpServerParameters {
}
