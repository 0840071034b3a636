/*
 * Runs one HTTP request on its own thread and lets other threads poll for the outcome. The
 * constructor captures the URL, a method index, raw header text and an optional body. start()
 * launches run(), which sends the request, buffers a 200 response body in memory and sets a final
 * CONNECTION_STATE as its last step. Pollers read getState() and, only after it reports success,
 * getReceivedData() and getReceivedDataLength(); clear() then drops the buffer.
 */
package com.quanenia.champman15;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DCHttpConnection implements Runnable {
    private static final int TIMEOUT_MS = 30000;
    private static final int READ_CHUNK_LENGTH = 4096;

    private enum HTTP_METHODS {
        METHOD_NONE("NONE"),
        METHOD_POST("POST"),
        METHOD_GET("GET"),
        METHOD_PUT("PUT");

        private final String mMethod;

        HTTP_METHODS(String method) {
            mMethod = method;
        }

        public String getValue() {
            return mMethod;
        }
    }

    /**
     * These numeric codes are what DCHttpManager.status hands out; run() only ever sets the two
     * FINISHED states, and the manager uses CONNECTION_ERROR for unknown ids.
     */
    public enum CONNECTION_STATE {
        CONNECTION_ERROR(-1),
        CONNECTION_IN_PROGRESS(0),
        CONNECTION_FINISHED_FAILED(1),
        CONNECTION_FINISHED_SUCCESS(2);

        private final int mID;

        CONNECTION_STATE(int id) {
            mID = id;
        }

        public int getValue() {
            return mID;
        }
    }

    private final int mID;
    private final String mURL;
    private final HTTP_METHODS mMethod;
    private final byte[] mHeaders;
    private final byte[] mData;

    /**
     * Volatile because run() writes it on the worker thread while pollers read it elsewhere; it
     * starts as IN_PROGRESS, so a connection that has not started yet also reads as pending.
     */
    private volatile CONNECTION_STATE mState = CONNECTION_STATE.CONNECTION_IN_PROGRESS;
    private byte[] mReceivedData;
    private int mReceivedDataLength;
    private Thread mThread;

    public DCHttpConnection(int id, String URL, int method, byte[] headers, byte[] data) {
        mID = id;
        mURL = URL;
        // The int is an ordinal: 0 NONE, 1 POST, 2 GET, 3 PUT. Anything outside 0..3 throws
        // ArrayIndexOutOfBoundsException here, and NONE is rejected later by setRequestMethod,
        // which run() turns into FINISHED_FAILED.
        mMethod = HTTP_METHODS.values()[method];  // value corresponds to index so allowed
        mHeaders = headers;
        mData = data;
        mReceivedData = null;
        mReceivedDataLength = 0;
        mThread = new Thread(this);
    }

	public int getID() {
		return mID;
	}

	public CONNECTION_STATE getState() {
		return mState;
	}

	/**
	 * Only a successful connection hands out its buffer, and the array can be longer than the
	 * data, so callers must use getReceivedDataLength; for example, 5000 bytes arrive in an
	 * 8192-byte array.
	 */
	public byte[] getReceivedData() {
		byte[] returnValue;

		switch (mState) {
			case CONNECTION_FINISHED_SUCCESS:
				returnValue = mReceivedData;
				break;

			default:
				returnValue = null;
				break;
		}

		return returnValue;
	}

	public int getReceivedDataLength() {
        int returnValue;

        switch (mState) {
            case CONNECTION_FINISHED_SUCCESS:
                returnValue = mReceivedDataLength;
                break;

            default:
                returnValue = 0;
                break;
        }

        return returnValue;
    }

    public void clear() {
        mReceivedData = null;
        mReceivedDataLength = 0;
        mThread = null;
    }

    public void start() {
        mThread.start();
    }

    public void stop() {
        mThread.interrupt();
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        OutputStream os = null;
        InputStream is = null;

        try {
            URL url = new URL(mURL);

            connection = (HttpURLConnection)url.openConnection();

            connection.setDoInput(true);
            connection.setUseCaches(false);

            connection.setRequestMethod(mMethod.getValue());
            connection.setConnectTimeout(TIMEOUT_MS);

            if (mHeaders != null) {
                // Each match is one "Name: value" line: "Accept: text/plain\r\nX-Id:\t42" adds
                // Accept=text/plain and X-Id=42, skipping spaces or tabs after the colon; the
                // bytes are decoded with the platform default charset.
                Pattern pattern = Pattern.compile("([^:\\r\\n]+):[ \\t]*([^\\r\\n]*)");
                Matcher matcher = pattern.matcher(new String(mHeaders));

                while (matcher.find()) {
                    connection.addRequestProperty(matcher.group(1), matcher.group(2));
                }
            }

            if (mData != null) {
                connection.setDoOutput(true);
                connection.addRequestProperty("Content-Length", "" + mData.length);

                os = connection.getOutputStream();
                os.write(mData);
                os.flush();
            }

            // Stays -1 when getResponseCode throws, for example on an unreachable host, which
            // routes the request to the failed branch below rather than to the outer catch.
            int responseCode = -1;

            try {
                // This is where the exception is thrown if connection fails
                responseCode = connection.getResponseCode();
            } catch(Exception e) {
            }

            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = connection.getInputStream();

                int readOffset = 0;
                int availableBytes = READ_CHUNK_LENGTH;
                mReceivedData = new byte[availableBytes];

                int sizeRead;
                // Reads until end of stream and grows the array by 4096 bytes whenever it fills: a
                // 5000-byte body fills the first 4096, grows the array to 8192, takes 904 more,
                // then read returns -1 and the length is 5000.
                while ((sizeRead = is.read(mReceivedData, readOffset, availableBytes)) >= 0) {
                    readOffset += sizeRead;
                    availableBytes -= sizeRead;
                    if (availableBytes <= 0) {
                        availableBytes = READ_CHUNK_LENGTH;
                        byte[] oldReceivedData = mReceivedData;
                        mReceivedData = new byte[readOffset + availableBytes];   // TODO Efficiency
                        System.arraycopy(oldReceivedData, 0, mReceivedData, 0, readOffset);
                    }
                }

                mReceivedDataLength = readOffset;

                is.close();
                is = null;

                // Set last: because mState is volatile, a thread that sees SUCCESS through
                // getState also sees the buffer and length written above.
                mState = CONNECTION_STATE.CONNECTION_FINISHED_SUCCESS;
            } else {
                mState = CONNECTION_STATE.CONNECTION_FINISHED_FAILED;
            }
        } catch (Exception e) {
            mState = CONNECTION_STATE.CONNECTION_FINISHED_FAILED;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
