/*
 * Listens on port 8080 on its own thread, starting as soon as it is constructed. Each accepted
 * socket is handed to one HttpWorkerThread, so connections are served one at a time. When the loop
 * ends, the worker is asked to stop and the server socket is closed.
 */
package com.cyvelor.utils;

import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public  class HttpServer extends Thread implements HttpServerParameters {	
	private static String TAG="HttpServer";
	private volatile boolean mRunning = true;
	
	private int mPort = 8080;
	
	private static void handlePortZeroRequest() {
		Log.d(TAG, "error : can't create multithreaded http server on "+ "specified port number 0 user valid positive port number ");		
	}


	public HttpServer() {
		super();		
		start();
	}
    
	public void run() {
		try {
			ServerSocket s = new ServerSocket( mPort );
			HttpWorkerThread workThread = new HttpWorkerThread();
			workThread.start();
			while (mRunning) {
				Log.d(TAG, "Wait for response");
				// wait for a connection
				Socket remote = null;
				try {
					remote = s.accept();
				} catch (IOException e) {
					Log.d(TAG, "http server internal error");
					break;
				}	
				// setSocket stops the worker's current request and waits for it to finish before
				// the new socket is passed on.
				workThread.setSocket(remote);
			}// while running
			workThread.requestStop();
			s.close();
			return;
		} catch (Exception e) {
			Log.d(TAG, "error : can't create multithreaded http server "+ ": use valid port number"+e.getMessage());
			return;
		}
	}
	
	/**
	 * The flag is checked only between accepts, so a blocked accept keeps the thread alive until
	 * the next connection arrives or accept fails.
	 */
	public void  requestStop(){
		mRunning = false;
	}
	
}
