package com.quanenia.champman15;

public interface DDHttpResponse {
    // will get the raw array back for you
    void didComplete(int classId, int id, byte[] data, int length);
    void didError(int classId, int id);
    void didCancel(int classId, int id);
    boolean writeDownloadPacketToOutputFile(byte[] data, int length);
}
