package com.cyvelor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.github.droidfu.imageloader.ImageLoader;
import com.cyvelor.R;
import com.cyvelor.tour.TourDataManager;

/**
 * Splash screen to show up when the application starts up.
 * 
 */
public class SplashScreen extends Activity {
	private final String TAG = "SplashScreen";
    private Thread mSplashThread;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView; requesting a window feature after content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.splash_screen);

	    // Runs on the UI thread before the splash thread starts, so appInit and the tour data
	    // loader can rely on it.
	    GlobalParam.initParam(this);

	    // thread for displaying the SplashScreen
        mSplashThread =  new Thread() {
            @Override
            public void run() {
                try {
                    // Holding this thread's own monitor lets wait(2000) act as an interruptible
                    // two second pause.
                    synchronized(this){
                        appInit();

                        // kick start loading all tour data into memory
                        new Thread() {
                            public void run() {
                                TourDataManager.getInstance();
                            }
                        }.start();

                        // wait two seconds
                        wait(2000);
                    }
                }
                catch(InterruptedException ex){
                    Log.e(TAG, "Splash interrupted");
                }
                
                // finish is called before startActivity, and both run on the splash thread, not
                // the UI thread.
                finish();
                
                Intent intent = new Intent();
                intent.setClass(SplashScreen.this, TourMainActivity.class);
                startActivity(intent);
            }
        };
        
        mSplashThread.start();
    }

    /**
     * App initialization
     */
    private void appInit() {
    	// Initialize Imageloader instance
        ImageLoader.initialize(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return false;
    }

    @Override
    public void onBackPressed() { }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        if(evt.getAction() == MotionEvent.ACTION_DOWN) {
            // Wakes the splash thread from its wait, so the home screen comes at once.
            synchronized(mSplashThread){
                mSplashThread.notifyAll();
            }
        }
        // Every touch is consumed so nothing reaches views under the splash.
        return true;
    }

}
