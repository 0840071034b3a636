/*
 * Connects the game's native code to the Facebook SDK for sign-in, user details, friend lists,
 * sharing, invites and profile pictures, as a singleton that create() must first bind to the
 * activity. SDK callbacks and a background download thread only store results in pending lists and
 * concurrent queues. Each call to update() then turns those results into native calls, so native
 * code gets them on the thread that runs update(). A profile picture travels from
 * requestProfileImage into the requested queue, is downloaded and scaled by the worker thread,
 * moves to the pending queue, and reaches native as a direct pixel buffer. The lifecycle methods
 * pass activity events on to the UiLifecycleHelper.
 */
package com.quanenia.champman15;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.AdX.tag.AdXConnect;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FacebookManager 
{
	private static final boolean DEBUG = false;
	
	private static void logMsg(String msg)
	{
	}
	
	private static FacebookManager sInstance = null;
	/**
	 * The first call builds the instance, and its constructor runs nativeInit; every later call
	 * returns that same object.
	 */
	public static FacebookManager getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new FacebookManager();
		}
		
		return sInstance;
	}
	
	/**
	 * This is static and set only by create(); UI posting, dialogs and screenshots all go through
	 * it.
	 */
	protected static Activity mActivity = null;
	
	/**
	 * Makes the registration event fire at most once per process, and only for a sign-in the user
	 * started (auto false).
	 */
	private static boolean mfirstLogin = true;
	
	private FacebookManager()
	{
		// Concurrent queues are used because requestProfileImage and update() add and remove
		// entries while the download thread works on them at the same time.
		mRequestedImageQueue = new ConcurrentLinkedQueue<ImageRequest>();
		mPendingImageQueue = new ConcurrentLinkedQueue<ImageRequest>();
		
		nativeInit();
	}
	
	/**
	 * If the singleton has not been built yet, the runnable is dropped without running.
	 */
	public static void runOnUiThread(Runnable r) 
	{
		if (sInstance != null)
		{
			mActivity.runOnUiThread(r);	
		}
    }
	
	public boolean isSupported()
	{
		logMsg("FacebookManager.isSupported()");
		return (mUIHelper != null);
	}
	
	public void signIn()
	{
		signIn(false);
	}
	
	/**
	 * When the UI helper exists, this proceeds only if there is neither a session nor a sign-in
	 * already under way. create() calls it with auto true, so passing !auto as allowLoginUI means
	 * only a cached token can open a session without showing any login UI.
	 */
	public void signIn(final boolean auto)
	{
		logMsg("FacebookManager.signIn() auto: " + auto);
		if (!isSupported() || (!isSignedIn() && !isSigningIn()))
		{
			if(!auto && mfirstLogin)
			{
				mfirstLogin = false;
				AdXConnect.getAdXConnectEventInstance(mActivity.getApplicationContext(), "Register", "", "");
			}
		
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (Session.openActiveSession(mActivity, !auto, mSessionCallback) != null)
					{
						// mSigningIn is set only when openActiveSession gave back a session;
						// mSessionCallback clears it once the session opens or closes.
						mSigningIn = true;
					}
				}
			});	
		}
	}
	
	public void signOut()
	{
		logMsg("FacebookManager.signOut()");
		// The session is cleared later on the UI thread, so isSignedIn() keeps returning true
		// until that runnable has run.
		if (isSignedIn())
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					mActiveSession.closeAndClearTokenInformation();
					mActiveSession = null;
				}
			});
		}
	}
	
	public boolean isSignedIn()
	{
		logMsg("FacebookManager.isSignedIn()");
		return (mActiveSession != null);
	}
	
	public boolean isSigningIn()
	{
		logMsg("FacebookManager.isSigningIn()");
		return (mSigningIn);
	}
	
	public String getCurrentUserDisplayName()
	{
		logMsg("FacebookManager.getCurrentUserDisplayName()");
		// Stays null until mMeCallback stores the result of the me request made in startSession.
		return (mActiveUser != null) ? mActiveUser.getName() : null;
	}
	
	public String getCurrentUserFirstName()
	{
		logMsg("FacebookManager.getCurrentUserFirstName()");
		return (mActiveUser != null) ? mActiveUser.getFirstName() : null;
	}
	
	public String getCurrentUserLastName()
	{
		logMsg("FacebookManager.getCurrentUserLastName()");
		return (mActiveUser != null) ? mActiveUser.getLastName() : null;
	}
	
	public String getCurrentUserID()
	{
		logMsg("FacebookManager.getCurrentUserID()");
		return (mActiveUser != null) ? mActiveUser.getId() : null;
	}
	
	/**
	 * Runs asynchronously: the list goes into mPendingFriendList through mFriendsCallback and
	 * reaches native on a later update(). If building or sending the request throws, the exception
	 * is swallowed and native hears nothing.
	 */
	public void getFriends()
	{
		logMsg("FacebookManager.getFriends()");
		try
		{
			Request.newMyFriendsRequest(mActiveSession, mFriendsCallback).executeAsync();
		}
		catch (Exception e)
		{
		}
	}
	
	public void sharePost(String name, String link, String caption, String picture, String description)
	{
		logMsg("FacebookManager.sharePost(" + name + ", " + link + ", " + caption + ", " + picture + ", " + description + ")");
		// Does nothing when the native share dialog can't be shown. Null arguments are simply left
		// off the builder.
		if (isSupported() && FacebookDialog.canPresentShareDialog(mActivity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG))
		{
			final FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(mActivity);
			if (name != null)
			{
				builder.setName(name);
			}
			if (link != null)
			{
				builder.setLink(link);
			}
			if (caption != null)
			{
				builder.setCaption(caption);
			}
			if (picture != null)
			{
				builder.setPicture(picture);
			}
			if (description != null)
			{
				builder.setDescription(description);
			}
			
			mActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					FacebookDialog dialog = builder.build();
					// The helper keeps track of the pending call, so its result comes back through
					// activityResult() into mDialogCallback.
					mUIHelper.trackPendingDialogCall(dialog.present());
				}
			});
		}
	}
	
	public void shareScreenshot(final String comment)
	{
		logMsg("FacebookManager.shareScreenshot(" + comment + ")");
		if (isSupported())
		{
			mActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The window as it is on screen goes to the user's photos with the comment.
					View view = mActivity.getWindow().getDecorView();
					// An ARGB_8888 bitmap the size of the decor view, which view.draw fills with
					// what is currently on screen.
					Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
					view.draw(new Canvas(bitmap));
					Request request = Request.newUploadPhotoRequest(mActiveSession, bitmap, mScreenshotCallback);
					request.getParameters().putString("message", comment);
					request.executeAsync();
				}
			});
		}
	}
	
	public void invite(String message, String title)
	{
		logMsg("FacebookManager.invite(" + message + ", " + title + ")");
		if (isSupported())
		{
			Bundle params = new Bundle();
			params.putString("message", message);
			params.putString("title", title);
			// The recipients chosen in the dialog come back through mInviteCallback and reach
			// native on a later update().
			final WebDialog.RequestsDialogBuilder builder = new WebDialog.RequestsDialogBuilder(mActivity, mActiveSession, params);
			builder.setOnCompleteListener(mInviteCallback);
			
			mActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					WebDialog dialog = builder.build();
					dialog.show();	
				}
			});
		}
	}
	
	/**
	 * Only queues the request; the download begins on the next update(). IDs count up from 0, so
	 * the first call returns 0 and the next returns 1. The result handed to native carries idx
	 * (friendIDx), not this ID.
	 */
	public int requestProfileImage(String userID, int idx, int width, int height)
	{
		logMsg("FacebookManager.requestProfileImage(" + userID + ", " + idx + ", " + width + ", " + height + ")");
		
		ImageRequest request = new ImageRequest();
		request.requestID = mNextRequestID;
		request.userID = userID;
		request.width = width;
		request.height = height;
		request.friendIDx = idx;
		mRequestedImageQueue.offer(request);
		
		mNextRequestID++;
		return request.requestID;
	}
	
	/**
	 * If the UiLifecycleHelper can't be created, mUIHelper stays null: isSupported() returns false
	 * and the lifecycle methods do nothing. Each deep-link query parameter except ADXID goes to
	 * native, so ?a=1&ADXID=x leads to nativeDeepLinkSetValue("a", "1").
	 */
	public void create(Activity activity, Bundle icicle)
	{
		logMsg("FacebookManager.create(...)");
		mActivity = activity;
		try
		{
			mUIHelper = new UiLifecycleHelper(activity, mUICallback);
			mUIHelper.onCreate(icicle);
		}
		catch (Exception e)
		{
			// Handle FB failing.
			mUIHelper = null;
		}
		
		Uri intentData = mActivity.getIntent().getData();
		if (intentData != null)
		{
			logMsg("Incoming deep link: " + intentData);
			Set<String> keys = intentData.getQueryParameterNames();			
			for (Iterator<String> i = keys.iterator(); i.hasNext();)
			{
				String key = i.next();
				// Ignore the AdX ID key
				if (!key.contentEquals("ADXID"))
				{
					String value = intentData.getQueryParameter(key);
					logMsg("Key: " + key + " Value: " + value);
					nativeDeepLinkSetValue(key, value);
				}
			}
		}
		
		// attempt to sign in
		signIn(true);	
	}
	
	public void pause()
	{
		logMsg("FacebookManager.pause()");
		if (mUIHelper != null)
		{
			mUIHelper.onPause();
		}
	}
	
	public void resume()
	{
		logMsg("FacebookManager.resume()");
		if (mUIHelper != null)
		{
			mUIHelper.onResume();
			// The app-activation event is logged only when the helper exists.
			AppEventsLogger.activateApp(mActivity);
		}
	}
	
	public void destroy()
	{
		logMsg("FacebookManager.destroy()");
		if (mUIHelper != null)
		{
			mUIHelper.onDestroy();
		}
	}
	
	public void saveInstanceState(Bundle outState)
	{
		logMsg("FacebookManager.saveInstanceState(...)");
		if (mUIHelper != null)
		{
			mUIHelper.onSaveInstanceState(outState);
		}
	}
	
	public void activityResult(int requestCode, int resultCode, Intent data)
	{
		logMsg("FacebookManager.activityResult(...)");
		if (mUIHelper != null)
		{
			// Both the active session and the helper get the result; the session finishes a login
			// and the helper passes share-dialog results to mDialogCallback.
			Session.getActiveSession().onActivityResult(mActivity, requestCode, resultCode, data);
			mUIHelper.onActivityResult(requestCode, resultCode, data, mDialogCallback);
		}
	}
	
	/**
	 * Handles work in this order: friends, invites, starting the download thread, then delivering
	 * finished images. Each pending list is set to null once it has been handed over, so the
	 * callbacks can store the next one.
	 */
	public void update()
	{
		// if we have friends waiting, process their id's
		if (mPendingFriendList != null)
		{
			String[] friends = new String[mPendingFriendList.size()];
			for (int i = 0; i < mPendingFriendList.size(); i++)
			{
				GraphUser user = mPendingFriendList.get(i);
				friends[i] = user.getId();
			}
			nativeProcessFriendsList(friends);
			mPendingFriendList = null;
		}
		
		// if we have invites waiting, process their id's
		if (mPendingInviteList != null)
		{
			String[] invitedUsers = new String[mPendingInviteList.size()];
			mPendingInviteList.toArray(invitedUsers);
			nativeProcessInviteList(invitedUsers);
			mPendingInviteList = null;
		}
		
		// A new thread starts only when none is running. Requests added after a thread has
		// finished polling are picked up by a thread started on a later update().
		if (mImageThread == null && !mRequestedImageQueue.isEmpty())
		{
			logMsg("FacebookManager.mRequestedImageQueue STARTING on mImageQueueProcessor");
			mImageThread = new Thread(mImageQueueProcessor);
			mImageThread.start();
		}			
		
		if (!mPendingImageQueue.isEmpty())
		{
			logMsg("FacebookManager.mPendingImageQueue START");
			ImageRequest request = mPendingImageQueue.poll();
			while (request != null)
			{
				logMsg("FacebookManager.mPendingImageQueue PROCESSING " + request.userID);
				Bitmap bitmap = request.bitmap;
				
				// pass bitmap to native for processing                                                      
				if (bitmap != null)
				{
					// The size is row bytes times height; a 64x64 ARGB_8888 image gives 256 * 64 =
					// 16384 bytes. The buffer is direct so native code can read its memory.
					ByteBuffer imageBuffer = ByteBuffer.allocateDirect(bitmap.getRowBytes() * bitmap.getHeight());
					bitmap.copyPixelsToBuffer(imageBuffer);
					
					nativeProcessImageRequest(request.userID, request.friendIDx, imageBuffer, request.width, request.height);
				}
				else
				{
					// pass error back to native
					nativeProcessImageRequest(request.userID, request.friendIDx, null, 0, 0);
				}
				
				request = mPendingImageQueue.poll();
			}
			logMsg("FacebookManager.mPendingImageQueue END");
		}
	}

	// Private methods and properties
	private Session.StatusCallback mSessionCallback = new Session.StatusCallback()
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{				
			if (session != null) 
			{
				logMsg("Session = " + session.toString());
			}
			if (state != null) 
			{
				logMsg("State = " + state.name());
			}
			if (exception != null) 
			{
				logMsg("Exception = " + exception.getMessage());
				exception.printStackTrace();
			}

			if (session.isOpened()) 
			{
				startSession(session);
				mSigningIn = false;
			}
			else if (session.isClosed()) 
			{
				mActiveSession = null;
				mSigningIn = false;
			}
		}
	};

	private Request.GraphUserCallback mMeCallback = new Request.GraphUserCallback()
	{
		@Override
		public void onCompleted(GraphUser user, Response response)
		{
			// The user is stored before native is told, so the name and ID getters already work
			// when nativeFBLoggedIn runs.
			mActiveUser = user;
			nativeFBLoggedIn();
		}
	};

	private Request.GraphUserListCallback mFriendsCallback = new Request.GraphUserListCallback()
	{
		@Override
		public void onCompleted(List<GraphUser> friends, Response response) 
		{
			// If update() has not yet used the previous list, the new list is dropped.
			if (mPendingFriendList == null)
			{
				mPendingFriendList = friends;
			}
		}
	};

	private UiLifecycleHelper mUIHelper = null;
	private Session mActiveSession = null;
	private GraphUser mActiveUser = null;

	/**
	 * requestProfileImage fills this in and the worker thread sets bitmap; a null bitmap means the
	 * download failed.
	 */
	private class ImageRequest
	{
		public String userID = null;
		public Bitmap bitmap = null;
		public int requestID = -1;
		public int width = 0;
		public int height = 0;
		public int friendIDx = 0;
	}
	
	private List<GraphUser> mPendingFriendList = null;
	private List<String> mPendingInviteList = null;
	private Queue<ImageRequest> mRequestedImageQueue = null;
	private Queue<ImageRequest> mPendingImageQueue = null;
	private Thread mImageThread = null;
	private int mNextRequestID = 0;
	private boolean mSigningIn = false;
	
	private Request.Callback mScreenshotCallback = new Request.Callback()
	{
	    @Override
    	public void onCompleted(Response response)
	    {
	    }
	};

	private Session.StatusCallback mUICallback = new Session.StatusCallback()
	{
		@Override
		public void call(Session session, SessionState state, Exception exception) 
		{
	        
		}
	};

	private FacebookDialog.Callback mDialogCallback = new FacebookDialog.Callback()
	{
		@Override
		public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data)
		{
		}

		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data)
		{
		}
	};

	// Message Dialog callback
	private WebDialog.OnCompleteListener mInviteCallback = new WebDialog.OnCompleteListener()
	{
		@Override
		public void onComplete(Bundle values, FacebookException error)
		{
			if (error == null)
			{
				// When the send button is clicked, this method will be called with a bundle that contains an array of recipient ids.
				final String requestId = values.getString("request");
				if (requestId != null)
				{
					List<String> userIDs = new ArrayList<String>();
					int ix = 0;
					String userID;
					do
					{
						userID = values.getString("to[" + ix + "]");
						if (!TextUtils.isEmpty(userID))
						{
							userIDs.add(userID);
						}
						ix++;
					}
					while (userID != null);
					
					if (mPendingInviteList == null)
					{
						mPendingInviteList = userIDs;
					}
				}
			}
		}
	};
	
	private Runnable mImageQueueProcessor = new Runnable()
	{
		// Runs on its own thread. Every request is moved to the pending queue in finally, whether
		// the download worked or not, so native gets exactly one answer for each request.
		public void run()
		{
			logMsg("FacebookManager.mImageQueueProcessor START");
			ImageRequest request = mRequestedImageQueue.poll();
			while (request != null)
			{
				try
				{
					logMsg("FacebookManager.mImageQueueProcessor PROCESSING " + request.userID);
					
					URL imageURL = new URL("https://graph.facebook.com/" + request.userID + "/picture?width=" + request.width + "&height=" + request.height);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					URLConnection connection = imageURL.openConnection();
					InputStream stream = connection.getInputStream();
					Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
					stream.close();
					
					// A 100x100 request served at 120x120 is filtered down to exactly 100x100, so
					// the width and height that update() reports match the pixels.
					if (bitmap.getWidth() != request.width || bitmap.getHeight() != request.height)
					{
						bitmap = Bitmap.createScaledBitmap(bitmap, request.width, request.height, true);
					}
					request.bitmap = bitmap;	            
				}
				catch (Exception e)
				{
					// Any exception clears the bitmap, including a failed connection or a null
					// bitmap from decodeStream hitting getWidth.
					request.bitmap = null;
				}
				finally
				{
					mPendingImageQueue.offer(request);
				}
				
				request = mRequestedImageQueue.poll();
			}
			logMsg("FacebookManager.mImageQueueProcessor END");
			
			// Clearing this lets a later update() start a fresh thread.
			mImageThread = null;
		}
	};
	
	private void startSession(Session session)
	{
		logMsg("FacebookManager.startSession(...)");
		// The session is stored before the me request goes out, so isSignedIn() is true even
		// before the user is known.
		mActiveSession = session;
		
		// get the user info
		try 
		{
			Request.newMeRequest(session, mMeCallback).executeAsync();
		}
		catch(Exception e)
		{
		}
	}
	
	// Native methods.
	private native void nativeInit();
	/**
	 * Called from mMeCallback after the current user has been stored.
	 */
	private native void nativeFBLoggedIn();
	private native void nativeProcessFriendsList(String[] friendIDs);
	private native void nativeProcessImageRequest(String userID, int friendIDx, ByteBuffer image, int width, int height);
	private native void nativeProcessInviteList(String[] invitedUsers);
	private native void nativeDeepLinkSetValue(String key, String value);
}
