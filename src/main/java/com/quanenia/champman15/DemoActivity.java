/*
 * Hosts a native game drawn in a GL surface view and connects it to Android services. onCreate
 * sends device facts to native code in a fixed order: device ID, keyboard and trackball config,
 * CPU and tablet details, then screen size. It then points native code at the packed resource
 * asset inside the APK, and afterwards sets up sensors, ads, social helpers and Games sign-in.
 * Sound effects use a static SoundPool indexed through the four-int records of m_soundStore, while
 * music runs on a separate MediaPlayer addressed as sound 0. The lifecycle methods pause and
 * resume the renderer, native code, sounds, sensors and wake lock together, and the Flurry
 * callbacks share m_flurryAdShowing so that only one ad is allowed at a time.
 */
package com.quanenia.champman15;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.AdX.tag.AdXConnect;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.quanenia.core.DDStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import net.hockeyapp.android.CrashManager;

/**
 * Implements the Flurry ad listener and both Google API client callback interfaces, so this
 * activity receives ad events and Games connection results itself. The sound state is static and
 * shared across instances, while the other fields belong to one activity.
 */
public class DemoActivity extends Activity implements FlurryAdListener
, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	private static final String TAG = "Chartboost";
	static {
		// Loads the native library when the class is first initialized, before any native method
		// declared here can be called. The initializer then blocks for five seconds and ignores
		// any interruption.
		System.loadLibrary("champman15");
		try {
			Thread.sleep(5000);
		}
		catch (Exception e) {}
	}
	
	
	/** CONFIGURATION DEFINES */
	public static final boolean GREE_ENABLED = false; 
	public static final boolean OPENFEINT_ENABLED = false;
	/**
	 * Configuration IDs passed as the first argument of nativeProjectCfg. onCreate sends keyboard
	 * and trackball as 1 or 0, and ReadCPUinfo may send VFP as 1.
	 */
	public static final int PRJ_CFG_KEYBOARD = 1;
    public static final int PRJ_CFG_VFP = 2;
    public static final int PRJ_CFG_NEON = 3;
    public static final int PRJ_CFG_TRACKBALL = 4;

    /**
     * @param prjCfgId
     * @param val
     */
    public static native void nativeProjectCfg(int prjCfgId, int val);

    /**
     * @param isLargeScreen
     */
	public static native void nativeScreenSizeInit(boolean isLargeScreen);
    
	private String AID = "YOUR_AID";
    private Context mContext;
    
    public GLSurfaceView mGLView;
    public ViewGroup m_rootViewGroup;
    FrameLayout adLayout;
    /**
     * Ad space name used by every Flurry fetch, display and readiness check in this activity.
     */
    String adSpace = "CM15 Android Free Coins2";
    /**
     * Set when shouldDisplayAd allows an ad, and cleared when an ad closes or fails to render.
     * showingFlurry reports its value.
     */
    private boolean m_flurryAdShowing = false;
    
    /**
     * @param path1
     * @param path2
     * @param offset
     * @param length
     */
	private static native boolean nativeSetFileSystem(String path1, String path2, int offset, int length);
    /**
     * @param deviceID
     */
	private static native void nativeSetDeviceID(String deviceID);
    /**
	 * 
	 */
	public static native void nativeSetPause();

	private native void nativeSetDeviceMakeModel(String manufacturer, String model, boolean isTablet);

	/**
     * A sensor listener used to listen for accelerometer data.
     */
    private SensorEventListener m_sensorListener;

    /**
     * A system sensor manager instance.
     */
    private SensorManager m_sensorManager;

    /**
     * Each sound uses four consecutive ints in m_soundStore, starting at index sid *
     * SOUND_LOAD_STRUCT_SIZE: loaded pool ID, last stream ID, raw resource ID and loop count. For
     * sid 3 that is indices 12 to 15, which hold the goal5 resource.
     */
    private static final int SOUND_LOAD_STRUCT_ID = 0;
		private static final int SOUND_LOAD_STRUCT_STREAM = 1;
		private static final int SOUND_LOAD_STRUCT_RES_ID = 2;
		private static final int SOUND_LOAD_STRUCT_LOOP = 3;
		private static final int SOUND_LOAD_STRUCT_SIZE = 4;
		private static final int NUM_SOUNDS = 16;
	
	/**
	 * Created and acquired once in onStart, then made non-reference-counted, so a single release
	 * in onPause or onDestroy frees it however many times onResume acquired it.
	 */
	private PowerManager.WakeLock m_wl;
		
    /**
     * A number of the various activated sounds.
     */
    private static SoundPool m_soundPool;
    private static MediaPlayer m_mediaPlayer;

/**
 * Sixteen records in the layout above. soundLoad resets the ID and stream slots, and every loop
 * slot is 0, so each pool sound plays once.
 */
private static int[] m_soundStore = new int[] {
			-1,
			0,
			R.raw.ambience_medium,
			0,
			-1,
			0,
			R.raw.email_alert,
			0,
			-1,
			0,
			R.raw.goal1,
			0,
			-1,
			0,
			R.raw.goal5,
			0,
			-1,
			0,
			R.raw.miss1,
			0,
			-1,
			0,
			R.raw.miss5,
			0,
			-1,
			0,
			R.raw.near_miss1,
			0,
			-1,
			0,
			R.raw.near_miss5,
			0,
			-1,
			0,
			R.raw.referee_whistle1,
			0,
			-1,
			0,
			R.raw.referee_whistle_long1,
			0,
			-1,
			0,
			R.raw.referee_whistle_three1,
			0,
			-1,
			0,
			R.raw.save1,
			0,
			-1,
			0,
			R.raw.save5,
			0,
			-1,
			0,
			R.raw.start_match_applause1,
			0,
			-1,
			0,
			R.raw.reaction_to_red1,
			0,
			-1,
			0,
			R.raw.substitution,
			0
	};
    
	protected ChartboostDelegate cbDelegate;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Volume keys then adjust the music stream, which is the stream the pool sounds play on
    	// and are scaled by.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	super.onCreate(savedInstanceState);
    	// mContext must be set before ReadCPUinfo runs, because that method reads display metrics
    	// through it. m_audioManager is static and is also used by GloabalVol.
    	mContext = this;
    	m_audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    	
    	adLayout = new FrameLayout (this);
    	
    	/** Set some config */
        initDeviceID();


        // Native code receives 1 only for a QWERTY keyboard and, below, only for trackball
        // navigation. Any other hardware reports 0.
        if (getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY)
        	nativeProjectCfg(DemoActivity.PRJ_CFG_KEYBOARD, 1);
        else
        	nativeProjectCfg(DemoActivity.PRJ_CFG_KEYBOARD, 0);
        
        if (getResources().getConfiguration().navigation == Configuration.NAVIGATION_TRACKBALL)
        	nativeProjectCfg(DemoActivity.PRJ_CFG_TRACKBALL, 1);
        else
        	nativeProjectCfg(DemoActivity.PRJ_CFG_TRACKBALL, 0);
        
        // The layout must be set before looking up the surface. The view is cast to
        // DemoGLSurfaceView throughout, so R.id.glsurface must be of that type.
        setContentView(R.layout.main);
        mGLView = findViewById(R.id.glsurface);
        mGLView.setId(0xFF6666FF);
        
        /* Read cpu info */
        ReadCPUinfo();
        
        /** Now we've sorted the cpu we can use it to variably adjust our setup */
        Display display = getWindowManager().getDefaultDisplay();

        boolean largeScreen = true;
        // A display counts as large only when its width is at least 480 and its height is above
        // 320. For example, 800 x 480 is large, while 320 x 480 fails on width.
        if( display.getWidth() < 480 || display.getHeight() <= 320 )
        	largeScreen = false;
        nativeScreenSizeInit(largeScreen);
        
        // Memory info is fetched, but only the memory class is printed.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        System.out.println("Android memory class = " +activityManager.getMemoryClass());
        
        
        
        ((DemoGLSurfaceView)mGLView).setActivity(this);
        // The packed resource asset is located after the device ID, CPU and screen settings have
        // reached native code.
        initFileSystem("packres.png");
        
  		m_sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
  		// Forwards the three accelerometer axis values to the surface view on every event. The
  		// listener is registered in onStart, onResume and onRestart, and unregistered in onStop
  		// and onDestroy.
  		m_sensorListener = new SensorEventListener()
        {
  	        public void onSensorChanged(SensorEvent event)
            {
  	        	if (mGLView != null)
  	        	{
	    			((DemoGLSurfaceView)mGLView).setOrientation(event.values[0], event.values[1], event.values[2]);
	    		}
  	        }

			public void onAccuracyChanged(Sensor sensor, int accuracy) { }
        };
        mGLView.setVisibility(View.VISIBLE);
        
        // Starts AdX tracking. When the launch intent carries a URI with a non-empty ADXID query
        // parameter, that value is also reported as a DeepLinkLaunch event.
        AdXConnect.getAdXConnectInstance(getApplicationContext(), false, 0);
        Uri data = getIntent().getData();
        if (data != null) {
        	String adxid = data.getQueryParameter("ADXID");
        	if (adxid != null && adxid.length() > 0) {
            	AdXConnect.getAdXConnectEventInstance(getApplicationContext(), "DeepLinkLaunch", adxid, "");
            	}
          	}
        
        String appId = "YOUR_CHARTBOOST_APP_ID"; // Replace this with the App ID provided by Chartboost
        String appSignature = "YOUR_CHARTBOOST_APP_SIGNATURE"; // Replace this with the App Signature provided by Chartboost
        // Chartboost is started with these credentials and the delegate field before its onCreate
        // call. onStart, onStop, onDestroy and onBackPressed forward to it later.
        Chartboost.startWithAppId(this, appId, appSignature);
        Chartboost.setDelegate(cbDelegate);
        Chartboost.onCreate(this);
        m_handler = new Handler();
    	
        // The Facebook manager gets the saved state here, and later gets saved state, pause,
        // resume, destroy and activity results from the methods below.
        m_FacebookManager = FacebookManager.getInstance(); 
  		m_FacebookManager.create(this, savedInstanceState);
  		m_DCHttpManager = new DCHttpManager();
  		m_DCPlatform = new DCPlatform(this);
  		
  		// Builds the Games client only once. onStart and onRestart connect it, onStop disconnects
  		// it, and failures go to onConnectionFailed.
  		if (mGoogleClient == null) {
  			mGoogleClient = new GoogleApiClient.Builder(this)
            .addApi(Games.API).addScope(Games.SCOPE_GAMES)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this).build();
    	}
    }
 
    /**
     * Set up the native file system from the packed resource asset.
     * 
     * @return
     */
    private boolean initFileSystem(String resFileName)
    {
        // The result stays false if any step throws, such as a missing asset or a failed package
        // lookup.
        boolean retVal = false;

        try
        {
            final String appPackageName = DemoActivity.this.getPackageName();
            final ApplicationInfo appInfo = DemoActivity.this.getPackageManager().getApplicationInfo(appPackageName, 0);
            // openFd returns a descriptor into the APK itself, which works only for assets stored
            // uncompressed. A compressed asset makes it throw, so the method returns false.
            final AssetFileDescriptor resfile = DemoActivity.this.getAssets().openFd(resFileName);

        	// Creates the files directory under the app data directory. A failure here is ignored
        	// and does not stop the file system setup.
        	String dataPathFiles = appInfo.dataDir + "/files";
        	try{
		        File fdir = new File(dataPathFiles);
		        fdir.mkdir();
        	}catch(Exception a){
        	}
        	
        	// The start offset and length locate the asset's bytes within the APK, so native code
        	// can read them directly from sourceDir. Both values are narrowed to int.
        	AssetFileDescriptor fd = getAssets().openFd(resFileName);
        	int start = (int)fd.getStartOffset();
        	int len = (int)fd.getLength();
        	fd.close();
        	resfile.close();
            // Native code gets the APK path, the data directory and the asset's byte range, and
            // its boolean result becomes the return value.
            retVal = nativeSetFileSystem(appInfo.sourceDir, appInfo.dataDir, start, len);
        }
        catch (Exception e)
        {
        }

        return retVal;
    }
    
    // SOUND //////////////////////////////////////////////////////////////////
    
    /*
     * Pre-load any sounds.
     */
    public void soundLoad() {
    	// Loads only when no pool exists, so repeated calls do nothing until soundUnload releases
    	// the pool.
    	if (m_soundPool == null) {
	    	// load any sounds
			m_soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
			
			for (int idx = 0, i=0; i<NUM_SOUNDS; ++i, idx+=SOUND_LOAD_STRUCT_SIZE) {
				m_soundStore[idx+SOUND_LOAD_STRUCT_ID] = -1;	// mark as NOT loaded
				m_soundStore[idx+SOUND_LOAD_STRUCT_STREAM] = 0;	// mark as NOT playing (streamId is stored here)
				
				// Entries with resource ID 0 stay marked as not loaded, and the play, volume and
				// stop methods skip them through their ID >= 0 checks.
				if (m_soundStore[idx+SOUND_LOAD_STRUCT_RES_ID] != 0) {
					m_soundStore[idx+SOUND_LOAD_STRUCT_ID] = m_soundPool.load(this, m_soundStore[idx+SOUND_LOAD_STRUCT_RES_ID], 1);
				}
			}
			// Music uses a MediaPlayer on the ambience track, which is also loaded into the pool
			// as record 0. If creation fails, m_mediaPlayer stays null, and the music paths check
			// for that.
			if (m_mediaPlayer == null) {
				try
				{
					m_mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.ambience_medium);

				}
				catch (Exception e)
				{
					System.out.println("something went wrong loading all the music probably a memory issue");
				}
			}	
		}
    }
    
    /*
     * Unload sounds.
     */
    public void soundUnload() {
    	if (m_soundPool != null) {
	    	// free the sounds
			for (int idx = 0, i=0; i<NUM_SOUNDS; ++i, idx+=SOUND_LOAD_STRUCT_SIZE) {
				// Only loaded entries are unloaded. Resetting the ID to -1 keeps later calls from
				// using a released pool ID.
				if (m_soundStore[idx+SOUND_LOAD_STRUCT_ID] >= 0) {
					m_soundPool.unload(m_soundStore[idx+SOUND_LOAD_STRUCT_ID]);
					m_soundStore[idx+SOUND_LOAD_STRUCT_ID] = -1;
				}
			}
			// Clearing the static pool lets a later soundLoad build a new one.
			m_soundPool.release();
			m_soundPool = null;
		}
    }
    
    /**
     * Play sound.
     * @param sid The sound ID.
     */
    public void soundPlay(int sid, int volume, int dummy0, int dummy1) {
setVolumeControlStream(AudioManager.STREAM_MUSIC);
 
 // Sound 0 is the looping music track, restarted from the beginning. Its volume is divided by 255,
 // while pool sounds treat the same argument as a percentage.
 if (sid == 0)
	{ 
		if (m_mediaPlayer != null)
		{
			soundVol(sid,volume);
			m_mediaPlayer.setVolume((float)volume/255,(float)volume/255);
			m_mediaPlayer.seekTo(0);
			m_mediaPlayer.setLooping(true);
			m_mediaPlayer.start();
		}
	}
	else
	{
			final int sidx = sid*SOUND_LOAD_STRUCT_SIZE;
			
	        // The range checks come before the array read in the same short-circuit condition, so
	        // an out-of-range sid is ignored rather than indexed.
	        if (m_soundPool != null && sid >= 0 && sid < NUM_SOUNDS && m_soundStore[sidx+SOUND_LOAD_STRUCT_ID] >= 0) {
		        AudioManager mgr = (AudioManager) getSystemService(android.content.Context.AUDIO_SERVICE);
		        // The volume is the music stream level as a fraction of its maximum, times volume
		        // / 100. For example, level 10 of 15 with volume 50 gives about 0.33 on both
		        // channels.
		        float stmVol = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		        stmVol = stmVol / mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		        stmVol = (stmVol * volume)/100.0f;

		        // A loop count of -1 means endless looping and raises the priority to 1. With
		        // every loop slot at 0, sounds play once at priority 0.
		        int priority = 0;
		        if (m_soundStore[sidx+SOUND_LOAD_STRUCT_LOOP] == -1)
		        	priority = 1;
		        
		        // The returned stream ID is stored so that soundVol, soundStop and the pause and
		        // resume methods can address this playback. Each new play overwrites the previous
		        // stream ID.
		        m_soundStore[sidx+SOUND_LOAD_STRUCT_STREAM] = m_soundPool.play(m_soundStore[sidx+SOUND_LOAD_STRUCT_ID], 
					stmVol, stmVol, priority, m_soundStore[sidx+SOUND_LOAD_STRUCT_LOOP], 1.0f);
			}
	    }
    }
    
    /**
     * Shift the sound volume.
     * @param sid The sound ID.
     */
    public void soundVol(int sid, int vol) {
		// Uses the same volume formula as soundPlay, but applies it to the last stored stream. If
		// the sound was never played, that slot holds 0, the value play returns on failure.
		final int sidx = sid*SOUND_LOAD_STRUCT_SIZE;
		
        if (m_soundPool != null && sid >= 0 && sid < NUM_SOUNDS && m_soundStore[sidx+SOUND_LOAD_STRUCT_ID] >= 0) {
	        AudioManager mgr = (AudioManager) getSystemService(android.content.Context.AUDIO_SERVICE);
	        float stmVol = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
	        stmVol = stmVol / mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	        stmVol = (stmVol * vol)/100.0f;
	        
			m_soundPool.setVolume(m_soundStore[sidx+SOUND_LOAD_STRUCT_STREAM], 
				stmVol, stmVol);
		}
    }
    static AudioManager m_audioManager;
    /**
     * Applies a volume derived from the system stream, not the music stream, to the last stream of
     * every sound. It stops at once if no pool exists.
     */
    public static void GloabalVol(float d)
    {
    	for (int sidx = 0, i=0; i<NUM_SOUNDS; ++i, sidx+=SOUND_LOAD_STRUCT_SIZE)
    	{
    		if (m_soundPool != null)
	    		{
    			float stmVol = m_audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) / (float)m_audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
    			
    			// Scales by (1 + d/10); for example, system volume 5 of 10 with d = 2 gives 0.6.
    			stmVol = stmVol + ((stmVol / 10.0f) * d);
    			m_soundPool.setVolume(m_soundStore[sidx+SOUND_LOAD_STRUCT_STREAM], stmVol,stmVol);
    		}
    		else
    		{
    			break;
    		}
    	}
    }
    
    /**
     * Stop a sound.
     * @param sid The sound ID.
     */
    public void soundStop(int sid) {
    	// After stop, the MediaPlayer must be prepared again before soundPlay can start it.
    	// Prepare errors are only logged.
    	if(sid == 0 && m_mediaPlayer != null)
    	{
    		m_mediaPlayer.stop();
			try {
				m_mediaPlayer.prepare();
			} catch (IOException ioe) {
				System.err.println("soundStop ioe: " + ioe.getMessage());
			} catch (IllegalStateException ise) {
				System.err.println("soundStop ise: " + ise.getMessage());
			}
        	
    	}
    	else if (sid != 0)
    	{
			final int sidx = sid*SOUND_LOAD_STRUCT_SIZE;
	        if (m_soundPool != null && sid >= 0 && sid < NUM_SOUNDS && m_soundStore[sidx+SOUND_LOAD_STRUCT_ID] >= 0) {
				// Resumes the stream and then stops it. The stored stream ID is left as it is,
				// whereas soundStopAll resets it to 0.
				m_soundPool.resume(m_soundStore[sidx+SOUND_LOAD_STRUCT_STREAM]);
				m_soundPool.stop(m_soundStore[sidx+SOUND_LOAD_STRUCT_STREAM]);
			}
		}
    }
    
    /**
     * Stop all sounds.
     */
    public void soundStopAll() {
    	soundStop(-1);
    	
    	if (m_soundPool != null) {
	    	
			for (int sidx = 0, i=0; i<NUM_SOUNDS; ++i, sidx+=SOUND_LOAD_STRUCT_SIZE) {
				// Only loaded sounds with a nonzero stream are stopped. Each stream slot is reset
				// to 0 so that pause and resume skip it afterwards.
				if (m_soundStore[sidx+SOUND_LOAD_STRUCT_ID] >= 0 && m_soundStore[sidx+SOUND_LOAD_STRUCT_STREAM] != 0) {
					m_soundPool.resume(m_soundStore[sidx+SOUND_LOAD_STRUCT_STREAM]);
					m_soundPool.stop(m_soundStore[sidx+SOUND_LOAD_STRUCT_STREAM]);
					m_soundStore[sidx+SOUND_LOAD_STRUCT_STREAM] = 0;	// mark as NOT playing 
				}
			}
		}
    }
    
    /**
     * Records that music was playing when soundPauseAll ran, so soundResumeAll restarts it only in
     * that case.
     */
    private static boolean m_resumeMusic = false;
    /**
     * Pause all sounds.
     */
    public void soundPauseAll() {
    	if(m_mediaPlayer != null)
    		if(m_mediaPlayer.isPlaying())
    		{
    			m_mediaPlayer.pause();
    			m_resumeMusic = true;
    		}
    	if (m_soundPool != null) {
	    	
			for (int sidx = 0, i=0; i<NUM_SOUNDS; ++i, sidx+=SOUND_LOAD_STRUCT_SIZE) {
				if (m_soundStore[sidx+SOUND_LOAD_STRUCT_ID] >= 0 && m_soundStore[sidx+SOUND_LOAD_STRUCT_STREAM] != 0)
					m_soundPool.pause(m_soundStore[sidx+SOUND_LOAD_STRUCT_STREAM]);
			}
		}
    }
    
    /**
     * Resume all sounds.
     */
    public static void soundResumeAll() {
    	// Static, because it uses only the static players and the resume flag.
    	if(m_mediaPlayer != null)
    		if(m_resumeMusic)
    		{
    			m_mediaPlayer.start();
    			m_resumeMusic = false;
    		}
    	
    	if (m_soundPool != null) {
	    	
			for (int sidx = 0, i=0; i<NUM_SOUNDS; ++i, sidx+=SOUND_LOAD_STRUCT_SIZE) {
				if (m_soundStore[sidx+SOUND_LOAD_STRUCT_ID] >= 0 && m_soundStore[sidx+SOUND_LOAD_STRUCT_STREAM] != 0)
					m_soundPool.resume(m_soundStore[sidx+SOUND_LOAD_STRUCT_STREAM]);
			}
		}
    }
    
    // VIBRATE ////////////////////////////////////////////////////////////////
    
    public void vibrate(int millisecs) {
        // A missing vibrator service is skipped, and any Throwable from vibrate is ignored.
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (null != v)
        {
	        try {
	        	v.vibrate(millisecs);
	        } catch (Throwable e) {
	        }
    	}
    }
    
    // MISC ///////////////////////////////////////////////////////////////////
    
    public void startWebView(String url) {
    	try {
    		// Any exception, such as when no app can handle the URI, is ignored, so an unopenable
    		// link does nothing.
    		Intent viewIntent =  new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    		startActivity(viewIntent);	
    	} catch (Exception e) {
    	}
    }


    
    /**
     * Reads the device cpu info and passes device details to native code.
     */
    private String ReadCPUinfo(){
            ProcessBuilder cmd;
            String result="";

            try{
                    // Reads /proc/cpuinfo through cat in 1024-byte chunks. An IOException is
                    // printed and leaves whatever was read, possibly an empty string.
                    String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
                    cmd = new ProcessBuilder(args);

                    Process process = cmd.start();
                    InputStream in = process.getInputStream();
                    byte[] re = new byte[1024];
                    int count;
                    while((count = in.read(re)) != -1){
                            result = result + new String(re, 0, count);
                    }
                    in.close();
                    process.destroy();
            } catch(IOException ex){
                    ex.printStackTrace();
            }
            System.out.println("----- CPUInfo -----");
            System.out.println(result);
            System.out.println("BOARD " + Build.BOARD);
            System.out.println("BRAND " + Build.BRAND);
            System.out.println("CPU " + Build.CPU_ABI);
            System.out.println("DEVICE " + Build.DEVICE);
            System.out.println("DISPLAY " + Build.DISPLAY);
            System.out.println("FINGERPRINT " + Build.FINGERPRINT);
            System.out.println("HOST " + Build.HOST);
            System.out.println("ID " + Build.ID);
            System.out.println("MANU " + Build.MANUFACTURER);
            System.out.println("MODEL " + Build.MODEL);
            System.out.println("PRODUCT " + Build.PRODUCT);
            System.out.println("TAGS " + Build.TAGS);
            System.out.println("Release " + Build.VERSION.RELEASE);
            
            // treat screens with a diagonal of 6 inches or more as tablets
            boolean tablet;
        	// The diagonal in inches is the hypotenuse of width / xdpi and height / ydpi. For
        	// example, 1080 x 1920 at 440 dpi on both axes gives about 2.45 and 4.36 inches, a
        	// diagonal near 5.0, so the device is not a tablet.
        	DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        	int width = metrics.widthPixels; 
        	int height = metrics.heightPixels;
        	float wi = width/metrics.xdpi;
        	float hi = height/metrics.ydpi;
        	double x = Math.pow(wi,2);
        	double y = Math.pow(hi,2);
        	double screenInches = Math.sqrt(x+y);
        	if(screenInches >= 6.0f)
        		tablet = true;
        	else
        		tablet = false;
        	
        	nativeSetDeviceMakeModel(Build.MANUFACTURER, Build.MODEL, tablet);
            
            String cpuABI = Build.CPU_ABI;
           
            // VFP is sent as 1 when cpuinfo mentions vfp, unless it also lists vfpv3 on an ABI
            // containing v7a. In that case, or when vfp is absent, nothing is sent for VFP.
            if (result.contains("vfp")) {
            	if (!(result.contains("vfpv3") && cpuABI.contains("v7a"))) {
                	nativeProjectCfg(DemoActivity.PRJ_CFG_VFP, 1);
                }
            }
            if (result.contains("neon")) {
            }

            // Prints the heap limit from maxMemory and the currently allocated heap from
            // totalMemory.
            long freeMem = Runtime.getRuntime().maxMemory();
            long totalMem = Runtime.getRuntime().totalMemory();
            System.out.println("Free memory=" + freeMem + " total=" + totalMem);

            // The caller in onCreate ignores the returned text.
            return result;
    }
    
    /* version for OS */
    public String getOSVersion() {
       return Build.VERSION.RELEASE;
    }
    
	/* version for Android manifest */
	public String getVersion()
	{
		String version = null;
		try
		{ 
			// Looks up the package named after this class's Java package rather than using
			// getPackageName. Returns null if that lookup fails.
			version = this.getPackageManager().getPackageInfo(
					 getClass().getPackage().getName(),PackageManager.GET_META_DATA).versionName;
		 } 
		 catch (Exception e)
		 { 
		 }    
		
	 	return version;
	}	
	
    /* package name */
	public String getPackage()
	{
		String packageName = null;
		try
		{ 
			// Returns the Java package name of this class, or null if it cannot be read.
			packageName = getClass().getPackage().getName();
		 } 
		 catch (Exception e)
		 { 
		 }    
		
	 	return packageName;
	}

	/**
	 * The device ID
	 */
	public String m_deviceID;
	
	/**
	 * Initializes m_deviceID
	 */
	private void initDeviceID()
	{
		// The ID is this prefix followed by the telephony device ID and the Secure ANDROID_ID. If
		// either lookup throws, that part is skipped and the rest is still appended.
		m_deviceID = "1543";
		try
		{
			TelephonyManager tm = (TelephonyManager)getBaseContext().getSystemService(TELEPHONY_SERVICE);
			m_deviceID += tm.getDeviceId();
		}
		catch(Exception e)
		{
			
		}
		try
		{
			m_deviceID += Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		catch(Exception e)
		{
			
		}
		// The same ID goes to native code and to DDStore, so both see identical values.
		nativeSetDeviceID(m_deviceID);
		DDStore.setDeviceID(m_deviceID);
	}
	
	 public void adxTrackSale(String productId, float cost) {
		 // Locale.US forces a dot separator, and the format gives two decimals, so 1.5f becomes
		 // 1.50 whatever the device locale.
		 String costStr = String.format(Locale.US, "%.2f", cost);
		 AdXConnect.getAdXConnectEventInstance(getApplicationContext(), "Sale", costStr, "USD", productId);
	 }
	 
	 public void adxTrackLaunch() {
		 AdXConnect.getAdXConnectEventInstance(getApplicationContext(), "Launch", "", "");
	 }

	 public void showChartboostInterstitial() {
		 Chartboost.showInterstitial("Default");
	 }
    
    /**CHARTBOOST*/
    
    @Override
   	public void onBackPressed() {
   		// If an interstitial is on screen, close it. Otherwise continue as normal.
   	    if (Chartboost.onBackPressed()) {
   	    	return;
   	    }
   	    else {
   	    	super.onBackPressed();
   	    }
   	}
    
    /**FLURRY*/

	@Override
	public void spaceDidReceiveAd(String adSpaceName) {
      }

	@Override
	public void onAdClosed(String adSpaceName) {
		// Fetches the next fullscreen ad only when none is ready, then clears the showing flag so
		// that shouldDisplayAd allows another ad.
		if (!FlurryAds.isAdReady(adSpace)) {
			FlurryAds.fetchAd(mContext, adSpace, adLayout, FlurryAdSize.FULLSCREEN);
		}
		m_flurryAdShowing = false;
		
	}

	@Override
	public void onAdOpened(String adSpaceName) {
	}


	public void SetupFlurryRewards(String guid)
	{
		// The double-brace initializer creates an anonymous HashMap subclass that holds the single
		// udid entry.
		HashMap<String, String> userCookies = new HashMap<String, String>() {{
            //fill in desirable user info in the following format
            put("udid", guid);
        }};
        
		// The same guid becomes both the analytics user ID and the udid ad cookie.
		FlurryAgent.setUserId(guid);
		FlurryAds.setUserCookies(userCookies);
	}
	
	 @Override
	 public void onApplicationExit(String adSpaceName) {

	 }

	 @Override
	 public void onRenderFailed(String adSpaceName) {
		 m_flurryAdShowing = false;
	 }

	 @Override
	 public void onRendered(String adSpaceName) {

	 }

	 @Override
	 public void onVideoCompleted(String adSpaceName) {

	 }
	 
	 @Override
	 public boolean shouldDisplayAd(String adSpaceName, FlurryAdType adType)
	 {
		 boolean isFirst = false;
		 // Returns true only for the first request after the flag was cleared; onAdClosed or
		 // onRenderFailed clears it again.
		 if (m_flurryAdShowing == false) {
			 isFirst = true;
			 m_flurryAdShowing = true;
		 }
		 
		 return isFirst;
		
	 }
	 
	 @Override
		public void spaceDidFailToReceiveAd(String adSpaceName) {
		 
		 System.out.println("--FLURRY-- " + adSpaceName);
		}
	 
	 @Override
	 public void onAdClicked(String adSpaceName) 
	 {
		 
	 }
	 
	 public boolean showFlurryInterstitial()
	 {
		 boolean shown = false;
		 
		 // When an ad is ready, it is displayed and another is fetched right away. Otherwise only
		 // a fetch starts, and false tells the caller that nothing was shown.
		 if (FlurryAds.isAdReady(adSpace)) {
			 FlurryAds.displayAd(mContext, adSpace, adLayout);
			 FlurryAds.fetchAd(mContext, adSpace, adLayout, FlurryAdSize.FULLSCREEN);
			 shown = true;
		 } else  {
			FlurryAds.fetchAd(mContext, adSpace, adLayout, FlurryAdSize.FULLSCREEN);
		}
		 
		 return shown;
	 }
	 
	 public boolean showingFlurry()
	 {
		 return m_flurryAdShowing;
	 }
			
	 /**
	  * Facebook state is saved into the same bundle that onCreate later passes back to the
	  * manager's create.
	  */
	 public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
  		m_FacebookManager.saveInstanceState(outState);
  	}
			
	@Override
	protected void onPause() {
		  // Releases the wake lock while the activity is paused. onResume acquires it again.
		  if(m_wl != null && m_wl.isHeld())
              m_wl.release(); 
	      super.onPause();
  		// After the GL surface pauses, the renderer is flagged as interrupted and saves its state,
  		// and then native code and sounds are paused.
  		mGLView.onPause();
  		((DemoGLSurfaceView)mGLView).mRenderer.m_interupted = true;
  		((DemoGLSurfaceView)mGLView).mRenderer.saveState();
  		nativeSetPause();
  		soundPauseAll(); 
  		
  	    m_FacebookManager.pause();
  	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	}
	
	@Override
	protected void onResume() {
		// Reacquires the wake lock released in onPause. The lock is null only before the first
		// onStart.
		if(m_wl != null)
	         m_wl.acquire();  
  		super.onResume();
  		mGLView.onResume();
  		m_sensorManager.registerListener(m_sensorListener,
  		        m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
  		        SensorManager.SENSOR_DELAY_FASTEST);
		// Clears the interruption flag only if the renderer's surface already exists. Otherwise
		// the flag set in onPause stays.
		if (DemoRenderer.m_surfaceCreated) {
  			((DemoGLSurfaceView)mGLView).mRenderer.m_interupted = false;
  		}
		
		((DemoGLSurfaceView)mGLView).mRenderer.nativeResume();
		// Pool streams and music paused in onPause resume here.
		soundResumeAll();
  	    m_FacebookManager.resume();
		// Registers crash reporting on every resume.
		hockeyAppCheckForCrashes();
  	}

	private void hockeyAppCheckForCrashes() {
		CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
	}

		@Override 
	protected void onStart() {
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		super.onStart();
		m_sensorManager.registerListener(m_sensorListener,
  		        m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
  		        SensorManager.SENSOR_DELAY_FASTEST);
		
		// The wake lock is created only on the first start. Later starts rely on onResume to
		// reacquire it.
		if(m_wl == null)
		{
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			m_wl  = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
			m_wl.acquire();
			m_wl.setReferenceCounted(false);
		}
		
		 FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		 
		FlurryAds.setAdListener(this);
		// Prefetches a fullscreen ad so that showFlurryInterstitial can find one ready. A
		// Chartboost interstitial is also cached under the Default location that
		// showChartboostInterstitial uses.
		if (!FlurryAds.isAdReady(adSpace)) {
			FlurryAds.fetchAd(mContext, adSpace, adLayout, FlurryAdSize.FULLSCREEN);
		}
		 Chartboost.onStart(this);
		 Chartboost.cacheInterstitial("Default");
		 
		 // Connects only if the client is neither connected nor connecting, so no second connect
		 // starts while one is underway.
		 if (!mGoogleClient.isConnected() && !mGoogleClient.isConnecting()) {
	    		mGoogleClient.connect();
		 }
	}
	
	@Override
	protected void onStop() {
		// Disconnects the Games client first. Then the renderer saves its state, and sensors, the
		// ad view, the analytics session and Chartboost are stopped.
		mGoogleClient.disconnect();
		super.onStop();
		((DemoGLSurfaceView)mGLView).mRenderer.saveState();
  		m_sensorManager.unregisterListener(m_sensorListener);
  		FlurryAds.removeAd(this, adSpace, adLayout);
  		FlurryAgent.onEndSession(this);
  		Chartboost.onStop(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		m_sensorManager.registerListener(m_sensorListener,
  		        m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
  		        SensorManager.SENSOR_DELAY_FASTEST);
  		
  		if (!mGoogleClient.isConnected() && !mGoogleClient.isConnecting()) {
    		mGoogleClient.connect();
  		}
	}

	@Override
	protected void onDestroy() {
		// Renderer state is saved before exit, and sounds are stopped before the pool is unloaded
		// and released.
		super.onDestroy();
	    
		((DemoGLSurfaceView)mGLView).mRenderer.saveState();
		((DemoGLSurfaceView)mGLView).mRenderer.exit();
		soundStopAll();
		soundUnload();
	    m_sensorManager.unregisterListener(m_sensorListener);
		if(m_wl != null && m_wl.isHeld())
            m_wl.release(); 
		
		m_FacebookManager.destroy();
		Chartboost.onDestroy(this);
 	}

	
	/**
	 * Activity request codes. onActivityResult logs SHOW_ACHIEVEMENT results and still forwards
	 * them to the store and Facebook, since only RC_SIGN_IN takes the separate branch.
	 */
	public static final int SHOW_LEADERBOARD = 777; 
	public static final int SHOW_ACHIEVEMENT = 45678;
	protected FacebookManager m_FacebookManager = null;
	protected DCHttpManager m_DCHttpManager = null;
   	protected DCPlatform m_DCPlatform = null;
   public int m_hasFocus = 0;
   
   protected boolean m_lostFocus = false;

	 protected Handler m_handler;
   
   // google play services
   private static final int RC_SIGN_IN = 65456464;
   public GoogleApiClient mGoogleClient;
   /**
    * True while a sign-in resolution activity is running. onConnectionFailed sets it and
    * onActivityResult clears it, so only one resolution starts at a time.
    */
   private boolean mIntentInProgress;

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
   		if (requestCode == SHOW_ACHIEVEMENT)
   		{
   			System.out.println("SHOW_ACHIEVEMENT result code \n");
        	System.out.println(resultCode);
   		}
   		// Clearing the flag lets onConnectionFailed start a new resolution. No reconnect is tried
   		// after a cancel.
   		if (requestCode == RC_SIGN_IN) {	
   			mIntentInProgress = false;
                try {
                    if (!mGoogleClient.isConnected() && !mGoogleClient.isConnecting() && resultCode != RESULT_CANCELED) {
                    	mGoogleClient.connect();
                    }
                } catch (Exception ex) {
                	
                }		   
		} else {
	   		// Each forward has its own try, so an exception in the store handler still lets the
	   		// Facebook handler run.
	   		try {
	   			m_store.onActivityResult(requestCode, resultCode, data);
	   		} catch (Exception ex) {
	   			
	   		}
	   		try {
	   			m_FacebookManager.activityResult(requestCode, resultCode, data); 
	   		} catch (Exception ex) {
	   			
	   		}
	   	}
   }
  	
   @Override
   public void onWindowFocusChanged(boolean hasFocus) {
   		// Lost focus is reported only on a change from focused to unfocused, so two unfocused
   		// events in a row pause native code once. Any other event clears the renderer's
   		// interruption flag.
   		m_lostFocus = !hasFocus && m_hasFocus == 1;
   		m_hasFocus = hasFocus ? 1 : 0;
   		if (m_lostFocus)
   		{
	   		m_lostFocus = false;
	   		((DemoGLSurfaceView)mGLView).mRenderer.m_interupted = true;
			nativeSetPause();
   		}
   		else if (m_lostFocus == false)
   		{
   			((DemoGLSurfaceView)mGLView).mRenderer.m_interupted = false;
   		}
   		
   }
   
   public boolean haveNetworkConnection()
   {
       boolean haveConnectedWifi = false;
       boolean haveConnectedMobile = false;

       // Returns true if any network named WIFI or MOBILE reports connected. Networks with other
       // type names are not counted.
       ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(CONNECTIVITY_SERVICE);
       NetworkInfo[] netInfo = cm.getAllNetworkInfo();
       for (NetworkInfo ni : netInfo) {
           if (ni.getTypeName().equalsIgnoreCase("WIFI"))
               if (ni.isConnected())
                   haveConnectedWifi = true;
           if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
               if (ni.isConnected())
                   haveConnectedMobile = true;
       }
       return haveConnectedWifi || haveConnectedMobile;
   }

   /**
    * The activity store integration.
    */
   protected DDStore m_store;
   
	@Override
	public void onConnected(Bundle connectionHint) {
		System.out.println("connection ok");
	}
	
   @Override
   public void onConnectionSuspended(int cause) {
	   System.out.println("connection suspended");
   }

   @Override
   public void onConnectionFailed(ConnectionResult connectionResult) {
   	
	   // A resolution starts only when none is pending and the client is idle. Failures without a
	   // resolution, or that arrive while one is pending, are only logged.
	   if (!mIntentInProgress && connectionResult.hasResolution()) { 
	   	if (!mGoogleClient.isConnected() && !mGoogleClient.isConnecting()) {
            try {
                mIntentInProgress = true;
                // The result returns to onActivityResult under RC_SIGN_IN. If sending fails, the
                // flag is cleared so that a later failure can try again.
                startIntentSenderForResult(connectionResult.getResolution().getIntentSender(),
                        RC_SIGN_IN, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                // The intent was canceled before it was sent.
                mIntentInProgress = false;
            }
	   	}
	   }
	   else
	   {
		   System.out.println("connection failed");
		   System.out.println(connectionResult.toString());
	   }
   }
   
}
