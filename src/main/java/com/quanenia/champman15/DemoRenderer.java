/*
 * Connects a GL render loop to native engine code. Each frame it paces timing, performs a deferred
 * save, pumps the store, social and HTTP managers, hands finished HTTP results to native
 * callbacks, then runs one native step. Native code calls the java* methods for storage, sound,
 * leaderboards, ads and sharing, and most of these forward to the activity in m_main. Each HTTP
 * request holds one of eight slots, whose connection, request id and response buffer share an
 * index. didComplete, didError and didCancel fill the buffer, and the next frame consumes the
 * result and frees the slot. A resource-pack download streams into a file on external or internal
 * storage, chosen by doesExternalStoragePrivateFileExist and recorded in a one-byte marker file.
 */
package com.quanenia.champman15;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.view.HapticFeedbackConstants;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.games.Games;
import com.quanenia.core.DDStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class DemoRenderer implements GLSurfaceView.Renderer, DDHttpResponse
{
	/**
	 * onDrawFrame does nothing until onSurfaceCreated sets this, after native init has run.
	 */
	public static boolean m_surfaceCreated = false;
	/**
	 * One-byte buffer reused for the DownloadSuccess marker: 1 means the pack is on internal
	 * storage, 2 means external, and 0 clears the choice.
	 */
	private static byte[] m_successbyte = {1};
	private static final String DOWNLOADSUCCESS_PATH = "DownloadSuccess";
	/**
	 * Pack paths are resolved relative to the external storage root or the data directory through
	 * new File(parent, child).
	 */
	private static final String PACKRES_PATH = "/Android/data/com.distinctivegame.baseball/files/packres.bin";
	private static final String PACKRES_DIRECTORYPATH = "/Android/data/com.distinctivegame.baseball/files";
	private static final String INTERNAL_PACKRES_PATH = "/data/com.distinctivegame.baseball/files/packres.bin";
	private static final String INTERNAL_PACKRES_DIRECTORYPATH = "/data/com.distinctivegame.baseball/files";
	/**
	 * Chooses between the internal and external pack locations for every pack method, so
	 * doesExternalStoragePrivateFileExist must run before the others.
	 */
	private static boolean m_packresUsingInternalStorage = false;
	
	/**
	 * Return codes of nativeProjectRun; onDrawFrame acts only on RETURN_EXITAPP.
	 */
	private static final int RETURN_DONOTHING = 0;
	private static final int RETURN_EXITAPP = 1;
	private static final int RETURN_RESTARTAPP = 2;

	/**
	 * When true at surface creation, touch state is reset and the flag cleared.
	 */
	public boolean m_interupted = false;
	/**
	 * Set by exit(); afterwards frames, state saves and completion and error delivery all stop.
	 */
	public boolean m_exited = false;
	public int m_screenx = 480;
	public int m_screeny = 320;
	public int m_screenoffx = 0;
	public int m_screenoffy = 0;

	/**
	 * -1 means no frame has run yet, so the first frame skips pacing.
	 */
	private long m_prevFrameTime = -1;
	public int m_frameCount = 0;
	/**
	 * Request id of the latest download; closeHTTPConnection and cancelDownload find its slot by
	 * this id.
	 */
	private int m_currentConnectionNum = 0;
	/**
	 * While true, the next doesExternalStoragePrivateFileExist call deletes both pack copies once.
	 */
	private boolean firstrun = false;

	public DemoActivity m_main;
	private static final int MAX_CONNECTIONS = 8;
	/**
	 * Parallel to m_responses: a null connection marks a free slot, and -1 in m_connectionIds
	 * marks a slot with no request id.
	 */
	private DDHttpConnection[] m_connections;
	private int[] m_connectionIds;
	private boolean m_greeLoggedIn = false;

	public DemoRenderer()
	{
		super();
		m_connections = new DDHttpConnection[MAX_CONNECTIONS];
		m_connectionIds = new int[MAX_CONNECTIONS];
		for(int i = 0; i < MAX_CONNECTIONS; ++i)
		{
			// -1 keeps id lookups from matching empty slots.
			m_connectionIds[i] = -1;
		}
		// The leaderboard ids live in a static array, so each construction rewrites the same
		// shared values.
		m_leaderboardID[0] = "868416";
		m_leaderboardID[1] = "868436";
		m_leaderboardID[2] = "674476";
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// The long heap figures are cast to int before they are passed to native init.
		nativeProjectInit((int)Runtime.getRuntime().maxMemory(), (int)Runtime.getRuntime().totalMemory());
		if (m_interupted)
		{
			((DemoGLSurfaceView)m_main.mGLView).initTouchVars();
			m_interupted = false;
		}
		// Set last, so frames only start once native init has finished.
		m_surfaceCreated = true;
	}

	/**
	 * Runs on the GL thread each frame. Slots whose type is still RESPONSE_NONE match no case and
	 * stay busy. Any other result is delivered and its slot freed, while a cancel is freed without
	 * any native callback.
	 */
	public void passNativeNetworkCallbacks()
	{
		for (int i = 0; i < MAX_CONNECTIONS; ++i)
		{
			if(m_responses[i] != null)
			{
				switch (m_responses[i].type)
				{
					case RESPONSE_CANCEL:
						// Clearing all three arrays at the same index lets openConnection reuse
						// the slot.
						m_responses[i] = null;
						m_connectionIds[i] = -1;
						m_connections[i] = null;
					break;
					case RESPONSE_ERROR:
						nativeHttpConnectionFailure(m_responses[i].classid, m_responses[i].id);
						m_responses[i] = null;
						m_connectionIds[i] = -1;
						m_connections[i] = null;
					break;
					case RESPONSE_SUCCESS:
						nativeHttpConnectionSuccess(m_responses[i].classid, m_responses[i].id, m_responses[i].data, m_responses[i].length);
						m_responses[i] = null;
						m_connectionIds[i] = -1;
						m_connections[i] = null;
					break;
				}
			}
		}
	}

	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		// The condition reduces to h >= 480. For example, h = 720 selects a 960x620 touch space,
		// and h = 320 selects 480x320.
		if (h >= 480 && h>320)
		{
			((DemoGLSurfaceView)m_main.mGLView).m_tScreenW = 960;
			((DemoGLSurfaceView)m_main.mGLView).m_tScreenH = 620;
		}
		else
		{
			((DemoGLSurfaceView)m_main.mGLView).m_tScreenW = 480;
			((DemoGLSurfaceView)m_main.mGLView).m_tScreenH = 320;
		}

		m_screenx = w;
		m_screeny = h;
		// Offsets are always zero here.
		m_screenoffx = 0;
		m_screenoffy = 0;
		nativeSetScreenSize(m_screenx,m_screeny,m_screenoffx,m_screenoffy);
	}

	/**
	 * Minimum milliseconds between frame starts; onDrawFrame resets it to 1 every frame.
	 */
	public static long framewait = 1;

	public void onDrawFrame(GL10 gl)
	{
		if (m_surfaceCreated && !m_exited)
		{
			framewait = 1;
			if (m_prevFrameTime != -1)
			{
				try
				{
					// A 1 ms sleep comes first on every frame after the first, whatever the
					// elapsed time.
					Thread.sleep(1);
				}
				catch (Exception e)
				{
				}
				// Sleeps off the remainder. If the previous start was 0 ms ago, it sleeps 1 - 0 =
				// 1 ms, and the loop rechecks in case the sleep woke early.
				while (System.currentTimeMillis() - m_prevFrameTime<framewait)
				{
					try
					{
						Thread.sleep(framewait - (System.currentTimeMillis() - m_prevFrameTime));
					}
					catch (Exception e)
					{
					}
				}
			}

			// Timestamp taken before the frame's work, so the gap is measured from start to start.
			m_prevFrameTime = System.currentTimeMillis();

			// Performs the write queued by javaWriteRMSLater on this thread. Only the latest
			// queued request survives, because each call overwrites the fields.
			if (m_delayedFilename != null)
			{
				javaWriteRMS(m_delayedFilename, m_delayedData, m_delayedLength);
				m_delayedFilename = null;
				m_delayedData = null;
				m_delayedLength = 0;
			}

			// The manager pumps and network delivery run before the native step, so that step sees
			// results delivered this frame.
			DDStore.update();
			FacebookManager.getInstance().update();
			m_main.m_DCHttpManager.pump();
			passNativeNetworkCallbacks();
			// m_hasFocus is passed to native code as an int.
			if (nativeProjectRun(m_main.m_hasFocus) == RETURN_EXITAPP)
			{
				// An exit request ends the process directly, without calling exit() or saving
				// state.
				android.os.Process.killProcess(android.os.Process.myPid());
			}

			m_frameCount++;
		}
	}

	public void javaLoadSound()
	{
		m_main.soundLoad();
		m_main.adxTrackLaunch();
	}

	public void javaSetupFlurryRewards(String guid)
	{
		m_main.SetupFlurryRewards(guid);
	}

	/**
	 * Reads a whole app-private file in a single read sized from the channel. Returns null if the
	 * file is missing or any error occurs, out-of-memory included.
	 */
	public byte[] javaReadRMS(String filename)
	{
		long filesize;
		byte[] databuff = null;
		System.out.println("jave read rms file " + filename);
		try
		{
			final FileInputStream fileStream = m_main.openFileInput(filename);

			final FileChannel fileChannel = fileStream.getChannel();
			filesize = fileChannel.size();

			databuff = new byte[(int) filesize];
			fileStream.read(databuff, 0, (int) filesize);
			fileStream.close();
		}
		catch (OutOfMemoryError e)
		{
			System.out.println("out of memory");
		}
		catch (Error er)
		{
			System.out.println("loadRMSFile: " + er);
		}
		catch (Exception ex)
		{
			System.out.println("loadRMSFile: " + ex);
		}
		return databuff;
	}

	/**
	 * Replaces the lastuser file with the UTF-8 bytes of the name and ignores any failure.
	 */
	static public void writeLastUser(DemoActivity dact, String lastuser)
	{
		try
		{
			final FileOutputStream fileStream = dact.openFileOutput("lastuser", Context.MODE_PRIVATE);
			fileStream.write(lastuser.getBytes("utf-8"));
			fileStream.close();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Returns null when the file is missing or cannot be read or decoded.
	 */
	static public String readLastUser(DemoActivity dact)
	{
		long filesize;
		String s = null;
		try
		{
			final FileInputStream fileStream = dact.openFileInput("lastuser");
			final FileChannel fileChannel = fileStream.getChannel();
			filesize = fileChannel.size();

			final byte[] databuff = new byte[(int) filesize];
			fileStream.read(databuff, 0, (int) filesize);
			fileStream.close();
			s = new String(databuff, "utf-8");
		}
		catch (Exception e)
		{
		}
		return s;
	}

	/**
	 * A single pending write, filled by javaWriteRMSLater and consumed by onDrawFrame.
	 */
	private static byte[] m_delayedData;
	private static String m_delayedFilename;
	private static int m_delayedLength;

	/**
	 * Keeps the array reference rather than a copy, so the caller must not change data before the
	 * next frame. Returns true before anything is written.
	 */
	public boolean javaWriteRMSLater(String filename, byte[] data, int length)
	{
		m_delayedFilename = filename;
		m_delayedData = data;
		m_delayedLength = length;
		return true;
	}

	/**
	 * Replaces the file with the first length bytes and returns false on any exception.
	 */
	public boolean javaWriteRMS(String filename, byte[] data, int length)
	{
		boolean success = false;
		try
		{
			final FileOutputStream fileStream = m_main.openFileOutput(filename, Context.MODE_PRIVATE);
			fileStream.write(data, 0, length);
			fileStream.close();
			success = true;
			System.out.println("Write RMS file=" + filename);
		}
		catch (Exception ex)
		{
			System.out.println("saveRMSFile: " + ex);
		}
		return success;
	}

	public boolean javaWriteRMS(String filename, byte[] data, int length, int offset)
	{
		boolean success = false;
		try
		{
			try
			{
				final FileOutputStream fileStream = m_main.openFileOutput(filename, Context.MODE_PRIVATE);
				fileStream.write(data, offset, length);
				fileStream.close();
				success = true;
				System.out.println("Write RMS file=" + filename);
			}
			catch (OutOfMemoryError o)
			{
				// Turning the OutOfMemoryError into an IOException lets the outer catch log it and
				// return false.
				throw new IOException("out of memory");
			}
		}
		catch (Exception ex)
		{
			System.out.println("saveRMSFile: " + ex);
		}
		return success;
	}

	/**
	 * Frees the download's slot, closes the pack file and writes the storage marker. Returns
	 * false, with no marker written, if the close throws.
	 */
	public boolean closeHTTPConnection()
	{
		boolean success = false;
		for (int i = 0; i < MAX_CONNECTIONS; ++i)
		{
			// The slot is freed here directly instead of by passNativeNetworkCallbacks.
			if (m_connectionIds[i] == m_currentConnectionNum)
			{
				m_connections[i] = null;
				m_connectionIds[i] = -1;
			}
		}
		try
		{
			m_downloadOutputFile.close();
			if (m_packresUsingInternalStorage)
				m_successbyte[0] = 1;
			else
				m_successbyte[0] = 2;
			javaWriteRMS(DOWNLOADSUCCESS_PATH, m_successbyte, 1);
			success = true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Each char is cast to a byte, which keeps its low 8 bits, so an ASCII path comes through
	 * unchanged.
	 */
	public byte[] getExternalStoragePrivateFileFilename()
	{
		File file;
		if (m_packresUsingInternalStorage)
			file = new File(Environment.getDataDirectory(), INTERNAL_PACKRES_PATH);
		else
			file = new File(Environment.getExternalStorageDirectory(), PACKRES_PATH);

		String fname = file.getAbsolutePath();
		byte[] filename = new byte[fname.length()];
		for (int i = 0; i < fname.length(); ++i)
			filename[i] = (byte) fname.charAt(i);
		return filename;
	}

	/**
	 * Return codes of doesExternalStoragePrivateFileExist.
	 */
	private static final int NOPACKRES_NO_SDCARD = 0;
	private static final int NOPACKRES_SDCARD_EXISTS = 1;
	private static final int PACKRES_EXISTS_NO_SDCARD = 2;
	private static final int PACKRES_EXISTS_SDCARD_EXISTS = 3;

	/**
	 * Example: marker 2 with the card removed switches to internal storage and returns 2 if the
	 * internal pack exists, else 0. Marker 2 with external media neither removed nor mounted
	 * leaves the result at -1.
	 */
	public int doesExternalStoragePrivateFileExist()
	{
		int retval = -1;
		if (firstrun)
		{
			File extfile = new File(Environment.getExternalStorageDirectory(), PACKRES_PATH);
			extfile.delete();
			File file = new File(Environment.getDataDirectory(), INTERNAL_PACKRES_PATH);
			file.delete();
			firstrun = false;
			retval = NOPACKRES_NO_SDCARD;
	    }
	    else
	    {
			final String state = Environment.getExternalStorageState();
			byte[] successbyte = javaReadRMS(DOWNLOADSUCCESS_PATH);
	   		if(successbyte != null && successbyte[0] != 0)
	    	{
	   			// Marker 1 forces internal storage. Any other nonzero marker chooses external,
	   			// unless the card is removed.
	   			if (successbyte[0] == 1)
	   				m_packresUsingInternalStorage = true;
	   			else
	   			{
					if (Environment.MEDIA_REMOVED.equals(state))
						m_packresUsingInternalStorage = true;
					else
						m_packresUsingInternalStorage = false;
	   			}

	   			if (m_packresUsingInternalStorage)
	   			{
					File file = new File(Environment.getDataDirectory(), INTERNAL_PACKRES_PATH);

					if (file.exists())
						retval = PACKRES_EXISTS_NO_SDCARD;
					else if (Environment.MEDIA_REMOVED.equals(state))
						retval = NOPACKRES_NO_SDCARD;
					else
					{
						// The internal pack is missing but a card is present, so external storage
						// is chosen. The marker is cleared to 0 so the next call takes the
						// no-marker branch.
						m_packresUsingInternalStorage = false;
						m_successbyte[0] = 0;
						javaWriteRMS(DOWNLOADSUCCESS_PATH, m_successbyte, 1);
						retval = NOPACKRES_SDCARD_EXISTS;
					}
	   			}
	   			else
	   			{
		   			if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		   			{
			    		File file = new File(Environment.getExternalStorageDirectory(), PACKRES_PATH);

						if (file.exists())
							retval = PACKRES_EXISTS_SDCARD_EXISTS;
						else
							retval = NOPACKRES_SDCARD_EXISTS;
		   			}
	   			}
	    	}
	   		else
	   		{
	   			// With no marker, internal storage is chosen only when the card is removed.
	   			if (Environment.MEDIA_REMOVED.equals(state))
	   			{
	   				m_packresUsingInternalStorage = true;
	   				retval = NOPACKRES_NO_SDCARD;
	   			}
	   			else
	   			{
		   			m_packresUsingInternalStorage = false;
					retval = NOPACKRES_SDCARD_EXISTS;
	   			}
	   		}
	    }
		return retval;
	}

	/**
	 * Returns the pack size cast to int, or -1 if the file is missing.
	 */
	public int getExternalStoragePrivateFileSize()
	{
		File file;
		long filesize = 0;

		if (m_packresUsingInternalStorage)
			file = new File(Environment.getDataDirectory(), INTERNAL_PACKRES_PATH);
		else
			file = new File(Environment.getExternalStorageDirectory(), PACKRES_PATH);

		if (!file.exists())
			return -1;

		filesize = file.length();

		return (int)filesize;
	}

	/**
	 * Cancels the download's connection while its slot is still held, then closes and deletes the
	 * partial file.
	 */
	public void cancelDownload()
	{
		File file;
		for (int i = 0; i < MAX_CONNECTIONS; ++i)
		{
			// Freed slots have id -1, so only a live download slot matches here.
			if (m_connectionIds[i] == m_currentConnectionNum)
				m_connections[i].cancelDownload();
		}
		try
		{
			m_downloadOutputFile.close();
			if (m_packresUsingInternalStorage)
				file = new File(Environment.getDataDirectory(), INTERNAL_PACKRES_PATH);
			else
				file = new File(Environment.getExternalStorageDirectory(), PACKRES_PATH);
			// Only the partial pack is deleted; the DownloadSuccess marker keeps its value.
			file.delete();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void javaWebView(String url)
	{
		m_main.startWebView(url);
	}

	private void success(String feature)
	{
		showResult(feature, "success");
	}

	private void error(String feature)
	{
		showResult(feature, "error");
	}

	private void cancel(String feature)
	{
		showResult(feature, "cancel");
	}

	private void userupdate(String feature)
	{
		showResult(feature, " userupdate");
	}

	/**
	 * Toasts must be shown from the UI thread, so the message is posted through runOnUiThread.
	 */
	private void showResult(final String feature, final String result)
	{
		m_main.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(m_main, feature + " " + result, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * When not connected, it starts a connection unless one is already in progress, and the caller
	 * has to ask again later.
	 */
	public void javaOpenLeaderboard(String id)
	{
		if (m_main.mGoogleClient.isConnected())
		{
			m_main.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(m_main.mGoogleClient, id), DemoActivity.SHOW_LEADERBOARD);
		}
		else
		{
			if (!m_main.mGoogleClient.isConnecting())
			{
				m_main.mGoogleClient.connect();
			}
		}
	}

	/**
	 * The score is dropped when the client is not connected.
	 */
	public void javaSubmitScore(String id, int score)
	{
		if (m_main.mGoogleClient.isConnected())
		{
			Games.Leaderboards.submitScore(m_main.mGoogleClient, id, score);
		}
	}

	/**
	 * Ignores id and shows the full achievements screen; always returns false.
	 */
	public boolean javaGetAchievement(String id)
	{
		if (m_main.mGoogleClient.isConnected())
		{
			m_main.startActivityForResult(Games.Achievements.getAchievementsIntent(m_main.mGoogleClient), DemoActivity.SHOW_ACHIEVEMENT);
		}
		else
		{
			if (!m_main.mGoogleClient.isConnecting())
			{
				m_main.mGoogleClient.connect();
			}
		}
		return false;
	}

	public void javaSubmitAchievement(String id)
	{
		if (m_main.mGoogleClient.isConnected())
		{
			Games.Achievements.unlock(m_main.mGoogleClient, id);
		}
	}

	static final int NUM_LEADERBOARDS = 3;
	static String m_leaderboardID[] = new String[NUM_LEADERBOARDS];
	/**
	 * Flags read by javaOFGetReplaceType and javaOFUserChanged.
	 */
	public static boolean m_userSubmit = false;
	public static boolean m_scoreReplace = false;
	private static int m_collected;
	private static long m_collectedScore[] = new long[NUM_LEADERBOARDS];
	private static int m_collectionState;

	public void getLeaderboardScore(int lb)
	{
	}

	public int javaGetScoresPoll(int[] scores)
	{
		return 0;
	}

	public void javaShowChartboostInterstitial()
	{
		m_main.showChartboostInterstitial();
	}

	public boolean javaShowFlurryInterstitial()
	{
		return m_main.showFlurryInterstitial();
	}

	public boolean javaShowingFlurry()
	{
		return m_main.showingFlurry();
	}

	public boolean javaNetworkConnected()
	{
		return false;
	}

	public boolean javeHaveNetworkConnection()
	{
		return m_main.haveNetworkConnection();
	}

	public boolean javaLoggedIn()
	{
		return false;
	}

	public void javaOpenDashBoard()
	{
	}

	public void javaGreeInit()
	{
	}

	public boolean javaOFGetNewScores()
	{
		boolean retv = false;
		// retv is fixed at false, so m_collectionState is never touched and the result is always
		// false.
		if (retv && m_collectionState != 2)
		{
			m_collectionState = 1;
		}
		return retv;
	}

	public boolean javaOFGetReplaceType()
	{
		return m_scoreReplace;
	}

	/**
	 * Reads and clears, so each set of m_userSubmit is reported once.
	 */
	public boolean javaOFUserChanged()
	{
		boolean retv = m_userSubmit;
		m_userSubmit = false;
		return retv;
	}

	public void javaPlaySound(int index, int volume, int x, int y)
	{
		m_main.soundPlay(index, volume, x, y);
	}

	public void javaSoundStop(int sid)
	{
		m_main.soundStop(sid);
	}

	public void javaSoundStopAll()
	{
		m_main.soundStopAll();
	}

	public void javaPauseAudio()
	{
		m_main.soundPauseAll();
	}

	public void javaResumeAudio()
	{
		DemoActivity.soundResumeAll();
	}

	public void javaSoundVol(int sid, int vol)
	{
		m_main.soundVol(sid, vol);
	}

	public void javaVibrate(int ms)
	{
		m_main.vibrate(ms);
	}

	public void javaPerformHapticFeedback()
	{
		m_main.mGLView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	}

	public String javaGetAppVersion()
	{
		return m_main.getVersion();
	}

	public String javaGetOSVersion()
	{
		return m_main.getOSVersion();
	}

	public String javaGetLanguage()
	{
		// Lowercases the first two letters of the locale's language code.
		return m_main.getResources().getConfiguration().locale.getLanguage().substring(0, 2).toLowerCase();
	}

	public void initStore()
	{
		System.out.println("initStore begin");
		// The store returned by DDStore.setup is kept on the activity.
		m_main.m_store = DDStore.setup(m_main, m_main.m_handler);
		System.out.println("initStore end");
	}

	public String javaGetPackage()
	{
		return m_main.getPackage();
	}

	public void javaTapjoyShowOffers()
	{
	}

	public void getUpdatePoints(String currencyName, int pointTotal)
	{
	}

	public void getUpdatePointsFailed(String error)
	{
	}

	/**
	 * Resolves the pack location from m_packresUsingInternalStorage, creates its directory,
	 * deletes any old file, and opens a fresh stream in m_downloadOutputFile. Returns true only if
	 * that stream opened.
	 */
	private boolean openDownloadOutputFile()
	{
		boolean success = false;

		File directory;
		if (m_packresUsingInternalStorage)
			directory = new File(Environment.getDataDirectory(), INTERNAL_PACKRES_DIRECTORYPATH);
		else
			directory = new File(Environment.getExternalStorageDirectory(), PACKRES_DIRECTORYPATH);

		//create dirs if they do not exist
		if (!directory.exists())
			directory.mkdirs();

		File file;
		if (m_packresUsingInternalStorage)
			file = new File(Environment.getDataDirectory(), INTERNAL_PACKRES_PATH);
		else
			file = new File(Environment.getExternalStorageDirectory(), PACKRES_PATH);

		//get rid of previous file
		if (file.exists())
			file.delete();

		//create a new empty file
		try
		{
			// A failure here is ignored because opening the stream creates the file anyway.
			file.createNewFile();
		}
		catch (IOException e)
		{
		}

		//open output stream
		try
		{
			m_downloadOutputFile = new FileOutputStream(file.getAbsolutePath());
			success = true;
		}
		catch (FileNotFoundException e)
		{
		}

		return success;
	}

	/**
	 * Appends length bytes to the open pack stream and returns false on IOException.
	 */
	public boolean writeDownloadPacketToOutputFile(byte[] data, int length)
	{
		boolean success = false;
		try
		{
			m_downloadOutputFile.write(data, 0, length);
			success = true;
		}
		catch (IOException e)
		{
		}
		return success;
	}

	/**
	 * Open from openDownloadOutputFile until closeHTTPConnection or cancelDownload closes it; it
	 * is shared by the write, close and cancel paths.
	 */
	FileOutputStream m_downloadOutputFile;

	/**
	 * Takes the first free slot. A download also records its request id in m_currentConnectionNum,
	 * for closeHTTPConnection and cancelDownload. The response buffer starts at RESPONSE_NONE so
	 * the did* callbacks can fill it in. Returns false when all eight slots are busy.
	 */
	public boolean javaHTTPConnection(int classid, int id, String url, String headers, byte[] postData)
	{
		return openConnection(classid, id, url, headers, postData, false);
	}

	/**
	 * Downloads url into packres.bin through the output file rather than a buffer. The engine calls
	 * closeHTTPConnection once it has the result, or cancelDownload to stop it.
	 */
	public boolean javaHTTPDownload(int classid, int id, String url)
	{
		// The && skips the connection if the file cannot be opened, and false is then returned
		// without any didError call.
		return openDownloadOutputFile() && openConnection(classid, id, url, null, null, true);
	}

	private boolean openConnection(int classid, int id, String url, String headers, byte[] postData, boolean writeDataToFile)
	{
		int idx = -1;

		for(int i = 0; i < MAX_CONNECTIONS; ++i)
		{
			// A null connection marks a free slot.
			if(m_connections[i] == null)
			{
				m_connectionIds[i] = id;
				if (writeDataToFile)
					m_currentConnectionNum = id;

				// A fresh buffer drops any data left by the slot's previous request.
				m_responses[i] = new ConnectionResponseBuffer();
				m_responses[i].type = RESPONSE_TYPE.RESPONSE_NONE;
				m_connections[i] = new DDHttpConnection(this, classid, id, url, headers, postData, writeDataToFile);
				idx = i;
				break;
			}
		}
		if (idx != -1)
			return true;
		else
		{
			// didError only marks a slot that already holds this id. With none, nothing reaches
			// native code and the false return is the only sign of failure.
			didError(classid,id);
			return false;
		}
	}

	/**
	 * Holds RESPONSE_NONE while a request is in flight, and the did* callbacks replace it with the
	 * result.
	 */
	private ConnectionResponseBuffer[] m_responses = new ConnectionResponseBuffer[MAX_CONNECTIONS];

	private native void nativeHttpConnectionSuccess(int classid, int id, byte[] data, int length);

	private native void nativeHttpConnectionFailure(int classid, int id);

	/**
	 * Records the result in every slot holding this id, for delivery on the next frame. Ignored
	 * after exit.
	 */
	public void didComplete(int classid, int id, byte[] data, int length)
	{
		if (!m_exited)
		{
			for (int i = 0; i < MAX_CONNECTIONS; ++i)
			{
				if (m_connectionIds[i] == id)
				{
					if (m_responses != null)
					{
						m_responses[i].classid = classid;
						m_responses[i].id = id;
						m_responses[i].data = data;
						m_responses[i].length = length;
						m_responses[i].type = RESPONSE_TYPE.RESPONSE_SUCCESS;
					}
				}
			}
		}
	}

	/**
	 * Marks matching slots as failed, with no data. Ignored after exit.
	 */
	public void didError(int classid, int id)
	{
		if (!m_exited)
		{
			for (int i = 0; i < MAX_CONNECTIONS; ++i)
			{
				if (m_connectionIds[i] == id)
				{
					if (m_responses != null)
					{
						m_responses[i].classid = classid;
						m_responses[i].id = id;
						m_responses[i].type = RESPONSE_TYPE.RESPONSE_ERROR;
					}
				}
			}
		}
	}

	/**
	 * Unlike success and error, cancels are recorded even after exit.
	 */
	public void didCancel(int classid, int id)
	{
		for (int i = 0; i < MAX_CONNECTIONS; ++i)
		{
			if (m_connectionIds[i] == id)
			{
				if (m_responses != null)
				{
					m_responses[i].classid = classid;
					m_responses[i].id = id;
					m_responses[i].type = RESPONSE_TYPE.RESPONSE_CANCEL;
				}
			}
		}
	}

	public native void nativeResume();

	private native void nativePause();

	public void saveState()
	{
		// No save is made once exit has begun.
		if (!m_exited)
			nativeSaveState();
	}

	public void exit()
	{
		// The flag is set before nativeExit, so frames and network results stop reaching native
		// code.
		m_exited = true;
		nativeExit();
	}

	private native void nativeProjectInit(int maxmem, int totalmem);

	private native int nativeProjectRun(int hasFocus);

	private native void nativeSaveState();

	private native void nativeExit();

	private native void nativeSetScreenSize(int screenx, int screeny, int screenox, int screenoy);

	public void ddStoreBuy(int idx)
	{
		DDStore.m_instance.buy(idx);
	}

	public void javaFlurryEvent(String event_name, String[] keysAndValues)
	{
		HashMap<String, String> parameters = new HashMap<String, String>();
		// Reads alternating keys and values. With 5 elements, 5 / 2 = 2 pairs are taken and the
		// last element is ignored. A repeated key keeps its later value.
		for (int i = 0; i < keysAndValues.length / 2; ++i)
		{
			parameters.put(keysAndValues[i * 2], keysAndValues[i * 2 + 1]);
		}
		FlurryAgent.logEvent(event_name, parameters);
	}

	public void javaHasoffersEvent(String event, float value)
	{
		m_main.adxTrackSale(event, value);
	}

	public void javaShare(String title, String text)
	{
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "ChampMan15");
		// Appends a fixed link to the text after a blank line.
		sharingIntent.putExtra(Intent.EXTRA_TEXT, text + "\n\n" + "http://share.example/game");
		m_main.startActivity(Intent.createChooser(sharingIntent, title));
	}
}
