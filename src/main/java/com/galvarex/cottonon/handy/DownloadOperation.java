/*
 * Downloads a URL to a temporary file on an AsyncTask thread and reports progress and completion
 * on the main thread. doInBackground streams 4 KB chunks to the temp path and updates byte
 * counters that the getters and progress callbacks read; onPostExecute marks the task finished and
 * fires the completion listener. The class only writes the temp path; the final path is stored for
 * callers to use.
 */
package com.galvarex.cottonon.handy;

import android.content.Context;
import android.os.AsyncTask;

import com.galvarex.cottonon.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressWarnings({"unused", "WeakerAccess"})
public class DownloadOperation extends AsyncTask<Object, Integer, Void> {
    private String _url;
    private Context _context;
    private OnProgressListener _onProgressListener;
    private OnCompletionListener _onCompletionListener;
    // Set in two places: in onPostExecute, and when a cancelled download stops, because AsyncTask
    // skips onPostExecute after a cancel.
    private boolean _finished;
    // Written by the download loop on the background thread and read by the getters and the
    // progress callbacks.
    private long _bytesRead;
    private long _totalBytes;
    private String _finalPath;
    private String _tempPath;

    public DownloadOperation(Context context, String url, String tempPath, String finalPath) {
        _context = context;
        _url = url;
        _tempPath = tempPath;
        _finalPath = finalPath;
    }

    public String getUrl() {
        return _url;
    }
    
    public String getTempPath() {
        return _tempPath;
    }
    
    public String getFinalPath() {
        return _finalPath;
    }

    public boolean isFinished() {
        return _finished;
    }
    
    public void setOnProgressListener(OnProgressListener onProgressListener) {
    	_onProgressListener = onProgressListener;
    }
    
    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
    	_onCompletionListener = onCompletionListener;
    }
    
    public void execute() {
    	// The thread pool lets several downloads run at once; the dummy argument is ignored by
    	// doInBackground.
    	executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object());
    }
    
    public long getBytesRead() {
    	return _bytesRead;
    }
    
    public long getTotalBytes() {
    	return _totalBytes;
    }

    @Override
    protected Void doInBackground(Object... nothing) {
    	InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        
        try {
            URL url = new URL(_url);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // Log anything other than HTTP 200 OK; the download still goes on
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            	App.log("Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }

            // This will be useful to display download percentage
            // might be -1: server did not report the length
            _totalBytes = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            // Opening the stream truncates any file already at the temp path.
            output = new FileOutputStream(_tempPath);

            byte[] data = new byte[4096];
            int count = 0;
            _bytesRead = 0;
            while ((count = input.read(data)) != -1) {
                // stop if the task was cancelled
            	if (isCancelled()) {
                    // Returning here still runs the finally block, which closes both streams and
                    // disconnects; the partial temp file is kept.
                    input.close();
                    _finished = true;
                    return null;
                }
            	
            	_bytesRead += count;
            	
                // publishing the progress....
            	if (_totalBytes > 0) {
            		// Multiplies before dividing so the percentage is not lost to integer
            		// division: 1,000 of 4,000 bytes gives 25.
            		publishProgress((int) (_bytesRead * 100 / _totalBytes));

            		if (_onProgressListener != null) {
            			// Each chunk posts its own callback, so a 1 MB file gives about 256 posts;
            			// each callback reads the counters when it runs and may see later values.
            			Async.doOnMainThread(_context, new Async.Task() {
							
							@Override
							public void execute(Context context) {
								_onProgressListener.onProgress(_bytesRead, _totalBytes);
							}
						});
					}
                }
            	
                output.write(data, 0, count);
            }
        }
        catch (Exception exception) {
            // Completion still fires, but the partly written file is deleted, so nothing is
            // renamed into place and the file is downloaded again next time.
            App.log(exception);
            new File(_tempPath).delete();
        }
        finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } 
            catch (IOException ignored) {}

            if (connection != null) {
                connection.disconnect();
            }
        }
        
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
    	// Runs on the main thread after doInBackground returns, including after a failed download,
    	// but not after a cancel.
    	_finished = true;
    	
    	if (_onCompletionListener != null) {
    		_onCompletionListener.onCompletion();
		}
    }
    
    public interface OnProgressListener {
    	public void onProgress(long bytesDownloaded, long totalBytes);
    }
    
    public interface OnCompletionListener {
    	public void onCompletion();
    }
}
