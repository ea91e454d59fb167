/*
 * Supplies grid cells for the photos held in a FacebookPhotoInfo, with one thumbnail per position.
 * Each cell's view is inflated once and then reused through the ViewHolder kept in its tag.
 * Thumbnail loading is passed to an ImageLoader built from the application context, with the
 * missing-photo icon as its fallback image.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsara.facebook.FacebookPhotoInfo;

public class PhotoListAdapter extends BaseAdapter {
    private Activity activity;
    private FacebookPhotoInfo photoInfo;
    /**
     * Each adapter keeps its own, so no inflater outlives its activity.
     */
    private LayoutInflater inflater=null;
    public ImageLoader imageLoader; 
    
	public static class ViewHolder {
		public TextView caption;
		public ImageView image;
		public CheckedTextView chktxtView;
	}

    public PhotoListAdapter(Activity a, FacebookPhotoInfo albumInfo) {
        activity = a;
        photoInfo = albumInfo;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext(),Constants.THUMBNAIL_GRID,R.drawable.icon_missing_photo);
    }

    /**
     * The count comes from photoCount, not from the size of the thumbnail list, so getView can be
     * asked for positions past the end of that list.
     */
    public int getCount() {
        return photoInfo.photoCount;
    }

    /**
     * The position itself serves as both item and id.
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
        // Only a new cell is inflated; a recycled cell reuses its holder. The caption and
        // chktxtView fields stay null.
        if(convertView==null) {
            vi = inflater.inflate(R.layout.dialog_manage_albums_photo_grid, null);
            holder = new ViewHolder();
            holder.image=(ImageView)vi.findViewById(R.id.albumGridViewPhotoThumbnail);			
			vi.setTag(holder);

        } else {
        	holder=(ViewHolder) vi.getTag();
        }
        try{
			// The tag records which thumbnail this cell is meant to show.
			holder.image.setTag(photoInfo.photoThumbnails.get(position));
			imageLoader.DisplayImage(photoInfo.photoThumbnails.get(position), activity, holder.image);
        }catch(IndexOutOfBoundsException e){
        	// No thumbnail for this position: clear what a recycled cell still shows.
        	holder.image.setTag(null);
        	holder.image.setImageResource(R.drawable.icon_missing_photo);
        }
        return vi;
    }
}
