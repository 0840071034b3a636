/*
 * Downloads one URL on a thread that its constructor starts, sending a POST when a body is
 * supplied and a GET otherwise. The response body is read in 128 KB chunks. Each chunk is either
 * appended to a growing in-memory buffer or handed to the DDHttpResponse
 * writeDownloadPacketToOutputFile. When run() ends it reports exactly one of didComplete, didError
 * or didCancel, tagged with the class id and id. Other threads may poll getDownloadProgress() or
 * request cancellation through cancelDownload().
 */
package com.quanenia.champman15;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DDHttpConnection implements Runnable {
    private final static int READ_CHUNK_SIZE = 131072; // 128KB chunks
    private final static int DDHTTPCON_SUCCESS = 0;
    private final static int DDHTTPCON_FAILED = 1;
    private final static int DDHTTPCON_CANCELLED = 2;

    private Thread m_thisThread;
    private byte[] m_postdata;
    private byte[] m_requestData;
    private String m_url;
    private String m_headers;
    private DDHttpResponse m_interface;
    private int m_id;
    private int m_classid;
    /**
     * Volatile so that a cancelDownload() call from another thread is seen by the read loop, which
     * checks it only before each chunk.
     */
    private volatile boolean m_connectionCancelled;
    private int m_requestDataLength;
    private int m_fileSize = 0;
    private boolean m_writeDataToFile = false;// Should writing to file be on. If so do not store the data in a buffer

    /**
     * The thread starts before the constructor returns, so callbacks on interf can arrive on that
     * thread at any time afterwards.
     */
    DDHttpConnection(DDHttpResponse interf, int classid, int id, String url, String headers, byte[] postdata, boolean writeDataToFile) {
        m_id = id;
        m_classid = classid;
        m_url = url;
        m_headers = headers;
        m_postdata = postdata;
        m_connectionCancelled = false;
        m_writeDataToFile = writeDataToFile;
        m_requestData = null;
        m_requestDataLength = 0;
        m_interface = interf;
        m_thisThread = new Thread(this);
        m_thisThread.start();
    }

    /**
     * Percentage of the announced Content-Length read so far: 65536 of 262144 bytes gives 25. It
     * stays 0 when the server sends no length, which getContentLength reports as -1.
     */
    public int getDownloadProgress(){
        if(m_requestDataLength <= 0 || m_fileSize <= 0){
            return 0;
        }else{
            return (int)(((float)m_requestDataLength / (float)m_fileSize) * 100);
        }
    }

    public void cancelDownload(){
        m_connectionCancelled = true;
    }

    /**
     * Loops because a single read may return fewer bytes than asked. The total is below len only
     * when the stream has ended, and run() relies on that to detect the last chunk.
     */
    private int readBytes(InputStream is, byte[] data, int off, int len) throws IOException {
        int totalread = 0;
        while (len > 0) {
            int n = is.read(data, off, len);
            if (n < 0)
                break;
            off += n;
            len -= n;
            totalread += n;
        }
        return totalread;
    }

    @Override
    public void run() {
        int reason = DDHTTPCON_FAILED;
        InputStream input = null;
        HttpURLConnection con = null;
        int contentLength = 0;
        try {

            URL url = new URL(m_url);

            con = (HttpURLConnection) url.openConnection();

            // send a POST REQUEST
            if(m_postdata != null) {
                //Output + Input
                con.setDoInput(true);
                con.setDoOutput(true);

                con.setUseCaches(false);

                // set headers and method
                con.setRequestMethod("POST");
                con.setRequestProperty("Connection", "Keep-Alive");
                con.setRequestProperty("Content-Type", "application/octet-stream");

                contentLength = m_postdata.length;
                con.setRequestProperty("Content-Length", "" + contentLength);

                if(m_headers != null && !m_headers.isEmpty()){
                    Pattern pattern = Pattern.compile("([^:\\r\\n]+):[ \\t]*([^\\r\\n]*)");
                    Matcher matcher = pattern.matcher(m_headers);

                    while (matcher.find()) {
                        con.addRequestProperty(matcher.group(1), matcher.group(2));
                    }
                }

                // write post body
                OutputStream output = con.getOutputStream();
                output.write(m_postdata);
                output.flush();
            }else{
                con.setDoInput(true);
                con.setUseCaches(false);
                con.setRequestMethod("GET");
                con.setRequestProperty("Cache-Control", "no-cache");
            }

            // Any status other than 200 leaves reason as FAILED and reads no body.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK){
                input = con.getInputStream();
                m_fileSize = con.getContentLength(); // You can get the size from this field

                m_requestDataLength = 0;
                // In memory mode the spare capacity is READ_CHUNK_SIZE + 1 before every read, so
                // appending a full chunk at m_requestDataLength always fits.
                m_requestData = new byte[READ_CHUNK_SIZE + 1];
                while(true){
                    if (m_connectionCancelled){
                        reason = DDHTTPCON_CANCELLED;
                        break;
                    }

                    int currentLength = 0;

                    // File mode reuses the buffer from offset 0, so memory stays at one chunk and
                    // only the running total is kept.
                    if(m_writeDataToFile){
                        currentLength = readBytes(input, m_requestData, 0, READ_CHUNK_SIZE);
                        if(!m_interface.writeDownloadPacketToOutputFile(m_requestData, currentLength)){
                            reason = DDHTTPCON_FAILED;
                            break;
                        }
                        m_requestDataLength += currentLength;
                    }else{
                        currentLength = readBytes(input, m_requestData, m_requestDataLength, READ_CHUNK_SIZE);

                        m_requestDataLength += currentLength;

                        // A full chunk means more data may follow, so the buffer grows by another
                        // chunk plus the spare byte; after 131072 bytes it becomes 262145.
                        if(currentLength == READ_CHUNK_SIZE){
                            byte[] grownBuff = new byte[m_requestDataLength + READ_CHUNK_SIZE + 1];
                            System.arraycopy(m_requestData, 0 ,grownBuff , 0, m_requestDataLength);
                            m_requestData = null;
                            System.gc();
                            m_requestData = grownBuff;
                        }
                    }
                    // A short read marks the end. A body that is an exact multiple of 128 KB needs
                    // one more pass that reads 0 bytes, and in file mode that pass also hands a
                    // 0-length packet to writeDownloadPacketToOutputFile.
                    if(currentLength != READ_CHUNK_SIZE) {
                        reason = DDHTTPCON_SUCCESS;
                        break;
                    }
                }

                input.close();
                input = null;
            }

            con.disconnect();

        }catch ( Exception e ) {
            // Any exception, including one thrown by the file writer, ends as FAILED after this
            // best-effort cleanup.
            try {
                if(con != null){
                    con.disconnect();
                }
                if(input != null){
                    input.close();
                }
            }catch(Exception d) {

            }
            reason = DDHTTPCON_FAILED;
        }


        if(m_writeDataToFile || reason != DDHTTPCON_SUCCESS){
            // Ensure that we set these to empty to avoid sending them back to native code
            m_requestData = null;
            m_requestDataLength = 0;
        }

        // reason only ever holds one of the three constants, so exactly one callback fires per
        // connection, on this worker thread.
        if(reason == DDHTTPCON_SUCCESS){
            m_interface.didComplete(m_classid, m_id, m_requestData, m_requestDataLength);
        }else if(reason == DDHTTPCON_FAILED){
            m_interface.didError(m_classid, m_id);
        }else if(reason == DDHTTPCON_CANCELLED){
            m_interface.didCancel(m_classid, m_id);
        }
    }
}
