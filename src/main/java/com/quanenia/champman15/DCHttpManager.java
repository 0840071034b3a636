/*
 * Tracks outstanding DCHttpConnection requests by an increasing integer id and relays their
 * results to native code. request() starts a connection and returns its id. pump(), called
 * repeatedly by the owner, reports each finished connection through nativeOnConnectionComplete or
 * nativeOnConnectionFailed and then forgets it, so each result is reported once.
 */
package com.quanenia.champman15;

import android.util.SparseArray;

import java.util.ArrayList;

public class DCHttpManager {
    private SparseArray<DCHttpConnection> mConnections;
    private ArrayList<Integer> mRemoveList;
    private int mCumulativeID;

    public DCHttpManager() {
        mConnections = new SparseArray<>();
        mRemoveList = new ArrayList<>();
        mCumulativeID = 0;
        nativeInit();
    }

    public void pump() {
        int size = mConnections.size();
        // Finished ids are collected in mRemoveList and removed after the loop, because removing
        // from the SparseArray while walking it by index would shift later entries and skip them.
        for (int i = 0; i < size; i++) {
            int orderID = mConnections.keyAt(i);
            DCHttpConnection connection = mConnections.get(orderID);
            if (connection == null) {
                continue;
            }

            switch (connection.getState()) {
                case CONNECTION_ERROR:
                case CONNECTION_FINISHED_FAILED:
                    nativeOnConnectionFailed(orderID);
                    mRemoveList.add(orderID);
                    break;

                case CONNECTION_FINISHED_SUCCESS:
                    nativeOnConnectionComplete(orderID, connection.getReceivedData(), connection.getReceivedDataLength());
                    connection.clear();
                    mRemoveList.add(orderID);
                    break;

                default:
                    break;
            }
        }


        if (!mRemoveList.isEmpty()) {
            for (Integer orderID : mRemoveList) {
                mConnections.remove(orderID);
            }

            mRemoveList.clear();
        }
    }

    public int request(String url, int method, byte[] headers, byte[] data) {
        int orderID = getNewID();
        DCHttpConnection connection = new DCHttpConnection(orderID, url, method, headers, data);
        connection.start();
        mConnections.put(orderID, connection);
        return orderID;
    }

    /**
     * A cancelled request is dropped without any native callback, so status() reports
     * CONNECTION_ERROR for it afterwards.
     */
    public void cancel(int orderID) {
        DCHttpConnection connection = mConnections.get(orderID);
        if (connection != null) {
            connection.stop();
            mConnections.remove(orderID);
        }
    }

    /**
     * Returns the CONNECTION_STATE code, or -1 for ids that were never issued or that pump() has
     * already reported.
     */
    public int status(int orderID) {
        DCHttpConnection connection = mConnections.get(orderID);
        return connection != null ? connection.getState().getValue() :
                DCHttpConnection.CONNECTION_STATE.CONNECTION_ERROR.getValue();
    }

    /**
     * Ids start at 0 and rise by one per request, so within one manager no id repeats until the
     * int wraps.
     */
    private int getNewID() {
        int returnValue = mCumulativeID;
        mCumulativeID++;
        return returnValue;
    }

    public static int requestConnect() {
        return 0;
    }

    private native void nativeInit();

    private native void nativeOnConnectionComplete(int orderID, byte[] received, int size);

    private native void nativeOnConnectionFailed(int orderID);
}
