package com.cyvelor.utils;

import android.util.Log;

import com.cyvelor.tour.TourDataManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Date;

public class HttpWorkerThread extends Thread implements HttpServerParameters 
{
	/**
	 * Caps the request line; a line with no CR or LF within this many bytes is parsed as it
	 * stands.
	 */
	private static final int BUF_SIZE = 8092;

	private static final String TAG = "HttpWorkerThread";
	
	private static final byte[] EOL = { /* \r */0x0d, /* \n */0x0a };
	/** buffer to use to scan for HTTP requests */
	private byte[] mBuffer = new byte[BUF_SIZE];
	
	private Socket mSocked = null;
	
	private volatile boolean mRunning = true;
	
	private volatile boolean mStop;
	
	private Object mLock = new Object();
	
	HttpWorkerThread(){	
	}
	
	/**
	 * Called from the server thread. A running request is aborted by closing its socket, and this
	 * call blocks on mLock until the worker signals that it has finished.
	 */
	void setSocket(Socket s) {
		// stop the current request and wait until the worker has finished it
		// read once: the worker clears mSocked when its request ends
		Socket current = mSocked;
		if ((current != null) && !mStop) {
			try {
				Log.d(TAG, "setSocket set stop flag");
				mStop = true;
				current.close();
				synchronized(mLock){
				  // the worker may have finished, and notified, before this wait
				  while (mSocked != null)
				    mLock.wait();
				}
			} catch (IOException e) {
				Log.d(TAG, e.getMessage());
			}catch (InterruptedException e) {
				Log.d(TAG, "thread error during wait");
			}
		}
		// Under mLock, after the worker has marked its last request finished: mStop is cleared
		// before the new socket is published, so the new request never sees the old flag.
		synchronized (mLock) {
			mStop = false;
			mSocked = s;
		}
		synchronized (this) {
			notify();
		}
	}
	
	public void run() {
		while(mRunning){
			if (null == mSocked) {
				// no more work to do, wait a bit
				try {
					synchronized (this) {
						// checked again under the lock, so a socket or stop set just now isn't missed
						if (null == mSocked && mRunning)
							wait();
					}
				} catch (InterruptedException e) {
					Log.d(TAG, "thread error during wait");
					continue;
				}
			}
			
			if(!mRunning)
				break;
			
			// actually handle connection
			try {
				handleClient();
			} catch (Exception e) {
				Log.e(TAG, "" + e);
			}
			// now await the next request
			synchronized (mLock) {
				mSocked = null;
				// Setting mStop true here makes the next setSocket skip waiting, since no request is
				// active.
				mStop = true;
				Log.d(TAG, " worker thread job finished");
				// Releases a setSocket caller that is blocked waiting for this request to end.
				mLock.notify();
			}
		} //while running
	}
	
	
	/**
	 * read path from socket, and deliver audio stream
	 */
	void handleClient() throws IOException {
		int nread = 0;
        Log.d(TAG,"current thread is:" + Thread.currentThread());
		
		BufferedInputStream is = new BufferedInputStream(
				(mSocked.getInputStream()));
		PrintStream ps = new PrintStream(mSocked.getOutputStream());
		//设置读取链接超时
		int millisTimeout = 10000;
		mSocked.setSoTimeout(millisTimeout);
		// don't delay small packets
		mSocked.setTcpNoDelay(true);
		try {
			// read the request line
			loop: while (nread < BUF_SIZE) {
				int r = is.read(mBuffer, nread, BUF_SIZE - nread);
				if (r == -1) {				
					return;
				}
				int i = nread;
				nread += r;
				for (; i < nread; i++) {
					if (mBuffer[i] == (byte) '\n' || mBuffer[i] == (byte) '\r') {
						break loop;
					}
				}
			}// loop
			
			if (mStop) {
				// we've been called to stop this request;
				return;
			}
			
			//第五个字节的位置
			final int initLineLen = 5;

			// check to see what kind of method it is, only GET is served
			if (mBuffer[0] == 'G' && mBuffer[1] == 'E' && mBuffer[2] == 'T'
					&& mBuffer[3] == ' ') {
				boolean doingGet = true;
				int index = 4;
				// get file path
				int i = index;
				for (; i < nread; i++) {
					if (mBuffer[i] == (byte) ' ') {
						break; // end of file path
					}
				}
				//文件目录名称
				String fname = (new String( mBuffer, 0, index, i - index)).replace('/', File.separatorChar);
				Log.d(TAG, "file name is:" + fname);
				if (fname.startsWith(File.separator)) {
					fname = fname.substring(1);
				}
				if (mStop) {
					return;
				}
				// Rejects absolute paths and any ".." component before the path reaches the data
				// manager.
				if (!isRelativeAudioPath(fname)) {
					send404(null, ps);
					return;
				}
				if (doingGet) {
					sendAudio(fname, ps);		
				}
				return;
			}

			ps.print("HTTP/1.0 405 unsupported method type: ");
			// Echoes the first five request bytes after the 405 status.
			ps.write(mBuffer, 0, initLineLen);
			ps.write(EOL);
			ps.flush();
			mSocked.close();
			return;
		} finally {
			ps.flush();
			mSocked.close();
		}
	}
	
	/**
	 * a requested path must be relative and must not step out of its folder
	 */
	private static boolean isRelativeAudioPath(String path) {
		File f = new File(path);
		if (f.isAbsolute()) {
			return false;
		}
		while (f != null) {
			if ("..".equals(f.getName())) {
				return false;
			}
			f = f.getParentFile();
		}
		return true;
	}
	
	/**
	 * print the http status line, the audio headers and a blank line.
	 * 
	 * @param ps
	 *
	 */
	boolean printAudioHeaders(PrintStream ps) throws IOException {
		ps.print("HTTP/1.0 200 OK");
		ps.write(EOL);
		ps.print("Date: " + new Date());
		ps.write(EOL);
		ps.print("Content-Type: audio/mpeg ");
		ps.write(EOL);
		ps.write(EOL);
		return true;
	}

	/**
	 * 404 error
	 */
	void send404(File targ, PrintStream ps) throws IOException {
		ps.print("HTTP/1.0 404 Not Found");
		ps.write(EOL);
		ps.write(EOL); // HTTP Headers
		ps.println("Not Found\n\n" + "The requested resource was not found.\n");
	}
	
	/** open file
	 */
	void sendAudio(String filePath,PrintStream ps) throws IOException {
		InputStream is = TourDataManager.getInstance().getAudioFileStream(filePath);
		if ( is  == null) {
			send404(null, ps);
		} else {
		    int i =1;
			try {
				printAudioHeaders(ps);
				byte[] buf = new byte[64*1024];
				int n;
				// Checking mStop on each chunk lets setSocket cut a stream short. Sleeps of 10 ms
				// for the first four chunks and 50 ms afterwards throttle delivery.
				while ((n = is.read(buf)) > 0 && !mStop) {
					ps.write(buf, 0, n);
					//开始时延迟较短,缓存够了之后调整为50.
					if( i < 5 )
					  Thread.sleep( 10 );
					else
						Thread.sleep( 50 );
					Log.d(TAG, i + " "+ n);
					i++;
				}
			} catch (InterruptedException e) {
				Log.d(TAG, "Internal error in sleep");
			} finally {
				is.close();
			}
		}
	}
	
	public void  requestStop(){
		mRunning = false;
		synchronized (this) {
			notify();
		}
	}
	
}
