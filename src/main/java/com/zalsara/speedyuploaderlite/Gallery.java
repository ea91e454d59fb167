/*
 * Multi-select photo picker that returns the chosen image paths to its caller. onCreate fills
 * fileList from the MediaStore through loadGallery, copies it into an array for GalleryAdapter and
 * sizes the grid's columns from the display width. Each tap toggles the item both in the adapter's
 * selection and in the row's check mark, and then refreshes the header count. The OK button
 * returns the selected paths under "selected_photos" with RESULT_OK, or RESULT_CANCELED when
 * nothing is selected; the cancel button always returns RESULT_CANCELED.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Gallery extends Activity {

	private GalleryAdapter galleryAdapter;
	private GridView gridview_gallery;
	private List<String> fileList;
	
	private TextView action_menu_text_left;
	private ImageButton btnAction4;
	private ImageButton btnAction5;
	
	private Display display;
	
	String[] mFiles = null;
	
	private View.OnClickListener mCancelListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
        	setResult(Activity.RESULT_CANCELED);
        	finish();
        }
    };
    
    private View.OnClickListener mFinishListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
        	
        	// The null check covers a gallery that failed to load, and an empty selection is
        	// reported as a cancel rather than as an empty OK result.
        	if (galleryAdapter != null && galleryAdapter.getSelectedPath().size() > 0) {
        		Bundle b = new Bundle();
        		b.putStringArrayList("selected_photos", galleryAdapter.getSelectedPath());
        		Intent result = new Intent();
        		result.putExtras(b);
        		setResult(Activity.RESULT_OK, result);
        		finish();
        	}
        	else {
        		setResult(Activity.RESULT_CANCELED);
        		finish();
        	}
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Core.onActivityCreateSetTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_photo_gallery);
        
        display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        
        action_menu_text_left = (TextView) findViewById(R.id.action_menu_text_left);
        action_menu_text_left.setText("Select Photos");
        
        gridview_gallery = (GridView) findViewById(R.id.gridview_gallery);
        
        btnAction4 = (ImageButton) findViewById(R.id.action_menu_button_4);
        btnAction5 = (ImageButton) findViewById(R.id.action_menu_button_5);
        
        btnAction4.setVisibility(View.VISIBLE);
        btnAction5.setVisibility(View.VISIBLE);
        
        btnAction4.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_cancel));
        btnAction5.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_ok));
        
        btnAction4.setOnClickListener(mCancelListener);
        btnAction5.setOnClickListener(mFinishListener);

        if (loadGallery()) {
        	
        	// GalleryAdapter takes an array, so the list is copied element by element in the same
        	// newest-first order.
        	String[] files = new String[fileList.size()];
            for (int i=0;i<fileList.size();i++) {
            	
            	files[i] = fileList.get(i);
            }

        	// Columns come from the pixel width divided by 95; for example, a 480-pixel-wide
        	// display gives 480 / 95 = 5 columns after integer truncation.
        	gridview_gallery.setNumColumns(display.getWidth() / 95);
        	gridview_gallery.setClipToPadding(false);
            
        	galleryAdapter = new GalleryAdapter(this, files);
            gridview_gallery.setFastScrollEnabled(true);
            gridview_gallery.setAdapter(galleryAdapter);
        } else {
            Toast.makeText(this,"There was an error loading your photo gallery. Please go back to previous screen and try again. If problem persists, please contact the developer.",Toast.LENGTH_LONG).show();
        }
        
        gridview_gallery.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
            	
            	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            		// The adapter's selection state and the visible check mark are toggled
            		// separately, so both must flip on every tap or they drift apart.
            		galleryAdapter.setChecked(position);
            		
            		RelativeLayout rl = (RelativeLayout) view;
            		// This assumes the item view is a RelativeLayout whose second child is the
            		// CheckedTextView.
            		CheckedTextView check = (CheckedTextView) rl.getChildAt(1);
            		check.setChecked(!check.isChecked());

                	if (galleryAdapter.getSelectedPath().size() > 0) {
                		// For example, 3 selected out of 120 photos gives "Select Photos (3/120)".
                		action_menu_text_left.setText("Select Photos (" + galleryAdapter.getSelectedPath().size() + "/" + galleryAdapter.getCount() + ")");
                	}
                	else {
                		action_menu_text_left.setText("Select Photos");
                	}
            	}
            }
        );
    }
    
    /**
     * Fills fileList with image file paths ordered by datetaken, newest first. It returns false
     * when there are no images, or when the DATA column is missing and getColumnIndexOrThrow
     * throws IllegalArgumentException.
     */
    private boolean loadGallery() {
    	
    	fileList = new ArrayList<String>();
        String[] projection = { MediaStore.Images.Media.DATA };
     
        try
        {
	        // managedQuery ties the cursor to this activity's lifecycle; it is untied before it is
	        // closed below, so a restart does not requery a closed cursor.
	        Cursor cursor = this.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, "datetaken DESC");
	        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        int rowcount = cursor.getCount();
	        // An empty result returns false before any rows are read.
	        if (rowcount == 0)
	        	return false;
	        for (int row=0;row<rowcount;row++) {
	        	// The cursor is moved explicitly to each index so that row i of the query becomes
	        	// fileList entry i.
	        	cursor.moveToPosition(row);
	        	fileList.add(cursor.getString(columnIndex));
	        }
	        stopManagingCursor(cursor);
	        cursor.close();
	        return true;
        }
        catch (IllegalArgumentException ex) {
        	return false;
        }
    }
    
    @Override
    public void onDestroy() {
    	
    	// Dropping the adapter reference lets it and its selection list be collected along with
    	// the activity.
    	galleryAdapter = null;
		super.onDestroy();
	}
}
