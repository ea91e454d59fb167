/*
 * Shows one upload's progress in the status bar by extending the platform Notification with a
 * custom RemoteViews layout, always posted and cancelled under the id given to the constructor.
 * The constructor fills the layout and posts it at 0 percent. update re-posts with new progress
 * and labels, failed swaps in a separate dismissible layout and re-posts, and finished and remove
 * both cancel by id. Every method swallows its exceptions, so if construction fails early, later
 * calls on a null manager or view do nothing.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class UploadNotification extends Notification{
	
	private Context context;
	private NotificationManager manager;
	private int max, progress = 0, id;
	private String upload_text, progress_text, filename;
	
	public UploadNotification(Context context, int id, String filename, String progress_text, String upload_text){
		
		try {			
            
            this.context = context;
            this.id = id;
            this.upload_text = upload_text;
            this.progress_text = progress_text;
            this.filename = filename;
            
            // Kept so every later method can re-post or cancel this same object under the same id.
            manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            icon = android.R.drawable.stat_sys_upload;
            tickerText = "Speedy Uploader";
            // Ongoing keeps the notification from being swiped away until failed() clears this
            // flag.
            flags |= FLAG_ONGOING_EVENT;
                    
            contentView = new RemoteViews(context.getPackageName(), R.layout.custom_layout_upload_notification);
            
            Intent in = new Intent(context, Home.class);
            // Tapping the notification opens Home; request code and flags are both 0.
            contentIntent = PendingIntent.getActivity(context, 0, in, 0);
            
            contentView.setImageViewResource(R.id.imageview_upload_icon, R.drawable.upload_notification_icon);
            contentView.setTextViewText(R.id.upload_description, upload_text);
            contentView.setTextViewText(R.id.progress_text, progress_text);
            // The bar's maximum is 100, so progress is a percentage and starts empty.
            contentView.setProgressBar(R.id.progressbar_upload, 100, 0, false);
            
            // The object itself is posted, so later field or view changes appear only when notify
            // is called again.
            manager.notify(id, this);
            
		} catch (Exception e) {
		    // failed to initialise a notification
		}				
	}

	/**
	 * Update the notification
	 * 
	 * @param progress Upload progress out of 100
	 * @param progress_text Text for the progress label
	 * @param size_text Text for the size label
	 */
	
	public void update(int progress, String progress_text, String size_text){
		
		try{
    	 	icon = android.R.drawable.stat_sys_upload;
         	contentView.setTextViewText(R.id.progress_text, progress_text);
         	contentView.setTextViewText(R.id.progress_size_text, size_text);
         	// Progress is read against the maximum of 100: passing 40 fills two fifths of the bar.
         	contentView.setProgressBar(R.id.progressbar_upload, 100, progress, false);
         	         	
         	manager.notify(id, this);
		} catch (Exception e){
			// failed to update notification
    	}
				
	}
	
	public void setText(String text){
		
		try{
			// This changes the view without calling notify, so the new text shows only when
			// update() next posts.
			contentView.setTextViewText(R.id.upload_description, text);				
		} catch (Exception e) {
           	// Unable to set text of notification
		}		
		
	}
	
	public void finished(){
		
		try{
			// This has the same effect as remove(): the notification under id is cancelled.
			manager.cancel(id);	
		} catch(Exception e){
			
		}		
	}
	
	public void failed(String error){
		
		try {
	    	// no longer ongoing, dismissed when tapped
	    	flags &= ~FLAG_ONGOING_EVENT;
	        // With auto-cancel set, tapping the failure notice both opens Home and dismisses it.
	        flags |= FLAG_AUTO_CANCEL;
	         	
	    	icon = android.R.drawable.stat_sys_warning;
	    			
	    	// A fresh view replaces the progress layout, so earlier progress and size text are
	    	// dropped and only the filename and error are shown.
	    	contentView = new RemoteViews(context.getPackageName(), R.layout.custom_layout_upload_notification_failed);
	               
	        contentView.setImageViewResource(R.id.imageview_upload_icon, android.R.drawable.stat_sys_warning);
	         	   	  
	    	contentView.setTextViewText(R.id.upload_title, filename);
	    	// String concatenation turns a null error into "Error: null" instead of throwing.
	    	contentView.setTextViewText(R.id.upload_description, "Error: " +error);

	    	manager.notify(id, this);
	    } catch(Exception e){
	    	// failed to update notification
	    }			
	}
	
	public void remove(){
		
		try {
			manager.cancel(id);
		} catch (Exception e) {
			// unable to cancel notification
		}
		
	}
}
