/*
 * Supplies grid cells for the video thumbnails held in a FacebookVideoInfo. The count and each
 * cell's image both come from its videoThumbnails list, and every cell's ImageView is filled by
 * one shared ImageLoader created with a stub drawable for missing images. Inflated cells are
 * recycled through a ViewHolder kept in the view's tag.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalsara.facebook.FacebookVideoInfo;

/**
 * Grid adapter that shows the thumbnails of the user's videos.
 */
public class VideoListAdapter extends BaseAdapter {
    private Activity activity;
    private FacebookVideoInfo videoInfo;
    private LayoutInflater inflater=null;
    public ImageLoader imageLoader; 
    
	public static class ViewHolder {
		public ImageView image;
	}

    public VideoListAdapter(Activity a, FacebookVideoInfo info) {
        activity = a;
        videoInfo = info;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext(),Constants.THUMBNAIL_GRID,R.drawable.stub_missing_video);
    }

    public int getCount() {
        // Titles and descriptions are only added when present, so the thumbnails, which every
        // video has, give the count.
        return videoInfo.videoThumbnails.size();
    }

    /**
     * Item and id are both the bare position, so callers get no video data through the adapter.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	View vi=convertView;
    	ViewHolder holder;
        // Only a new cell is inflated and searched for its ImageView; a recycled cell reuses the
        // holder stored in its tag.
        if(convertView==null) {
            vi = inflater.inflate(R.layout.dialog_manage_videos_grid, null);
            holder = new ViewHolder();
            holder.image=(ImageView)vi.findViewById(R.id.gridview_video_thumbnail);
			vi.setTag(holder);

        } else {
        	holder=(ViewHolder) vi.getTag();
        }
		// The tag gets the same thumbnail entry that DisplayImage receives, so a recycled view is
		// marked with the entry for its current position.
		holder.image.setTag(videoInfo.videoThumbnails.get(position));
		imageLoader.DisplayImage(videoInfo.videoThumbnails.get(position), activity, holder.image);
        return vi;
    }
}
