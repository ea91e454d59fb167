/*
 * Reports upload progress for a browser-compatible multipart body. writeTo wraps the stream it
 * receives in a counting filter, and the filter updates the UploadNotification about every 1% of
 * the file length with a percentage and a "transferred/total" size string.
 */
package com.zalsara.speedyuploaderlite;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class MultipartUploadEntity extends MultipartEntity {
    /**
     * This is the file size given by the caller, and it is the base for both the percentage and
     * the update interval.
     */
    private long mLength = 0;
    
    private CountingOutputStream outputStream_;
    private OutputStream lastOutputStream_;
    
    private UploadNotification mNotification;
    
    public MultipartUploadEntity(long fileLength, UploadNotification notification) {
		super(HttpMultipartMode.BROWSER_COMPATIBLE);
		mLength = fileLength;
		mNotification = notification;
	}

    @Override
    public void writeTo(final OutputStream outputStream) throws IOException {
        // The wrapper is reused while the same stream is passed again, so counts carry on. A
        // different stream gets a fresh counter that starts from zero.
        if (lastOutputStream_ == null || lastOutputStream_ != outputStream) {
        	lastOutputStream_ = outputStream;
        	outputStream_ = new CountingOutputStream(outputStream);
        }
        super.writeTo(outputStream_);
    }
    
    private class CountingOutputStream extends FilterOutputStream {
    	private long mBytesTransferred = 0;
    	private long mUpdateCount = 0;
    	private long mUpdateTrigger = 0;
    	
    	public CountingOutputStream(OutputStream out) {
            super(out);
            // This is about 1% of the length; for example, 1,000,000 bytes gives 10,000 bytes
            // between updates.
            mUpdateTrigger = Math.round(mLength / 100.0);
            // Reports 0% as soon as a stream is wrapped.
            setUploadProgress();
        }
    	
    	@Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            // This writes straight to out; FilterOutputStream's own bulk write would route each
            // byte through write(int), and each byte would then be counted twice.
            out.write(buffer, offset, length);
            mBytesTransferred+=length;
            // The write that reaches the trigger only adds to the count; the write after it
            // reports progress and resets the count.
            if (mUpdateCount < mUpdateTrigger) {
            	mUpdateCount+=length;
            }
            else {
            	setUploadProgress();
            }
        }

        @Override
        public void write(int oneByte) throws IOException {
            super.write(oneByte);
            mBytesTransferred+=1;
            if (mUpdateCount < mUpdateTrigger) {
            	mUpdateCount+=1;
            }
            else {
            	setUploadProgress();
            }
        }
        
        private void setUploadProgress() {
        	long transferred = mBytesTransferred;
        	// The count includes multipart headers and boundaries, so it can exceed the file
        	// length; it is clamped here and capped at 100 below.
        	if (transferred > mLength) {
        		transferred = mLength;
        	}
        	String size = Utils.humanReadableByteCount(transferred, true) + "/" + Utils.humanReadableByteCount(mLength, true);
            mNotification.update(getUploadProgress(), getUploadProgress() + "%", size);
            mUpdateCount = 0;
        }
        
        private int getUploadProgress() {
        	// For example, 250,000 of 1,000,000 bytes gives 25.
        	int upload_progress = (int) Math.round((double)mBytesTransferred / (double)mLength * 100);
        	if (upload_progress > 100) {
        		upload_progress = 100;
        	}
        	return upload_progress;
        }
    }
}
