/*
 * Runs the photo upload queue screen, backed by a local Database table of queued photos that a
 * PhotosCursorAdapter shows. Photos enter through the system picker or the custom Gallery. They
 * are edited, tagged or moved to another album through child activities whose results land in
 * onActivityResult. They leave when the upload button copies every row into UploadPhotoItems,
 * clears the table and starts UploadService. A DataSetObserver on the managed cursor and a
 * selection listener on the adapter keep the five action buttons enabled to match the row count
 * and the current selection.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsara.facebook.FacebookPageInfo;
import com.zalsara.facebook.FacebookUserAlbums;

import java.util.ArrayList;

/**
 * Upload queue screen for photos. It lists the queued photos and lets the user add photos from a
 * picker, edit or tag one, change the album of the selected photos, remove or select photos, and
 * hand the whole queue to UploadService.
 */
public class UploadPhotos extends Activity {

	private TextView action_menu_text_left;
	private ImageButton btnAction1;
	private ImageButton btnAction2;
	private ImageButton btnAction3;
	private ImageButton btnAction4;
	private ImageButton btnAction5;
	private ListView photoList;
	private Database photoQuery;
	private PhotosCursorAdapter photoAdapter;
	private Cursor photoCursor;
	private Drawable mDrawableSelectAll;
	private Drawable mDrawableSelectNone;
	/**
	 * Row id of the photo sent to PhotoAddTag; the REQUEST_PHOTO_ADD_TAGS result writes its tags
	 * to this row, because only the tags are read from the result intent.
	 */
	private long selectedPhotoId;
	private String accessToken = null;
	private String user_id = null;
	/**
	 * Object id of the album new photos go into; addPhotos looks it up, and a successful PhotoEdit
	 * result replaces it.
	 */
	private String last_album_object_id = null;
	/**
	 * Defaults used when the settings hold no value: quality 1, one retry, and the default picker.
	 */
	private int photo_quality = 1, retry_times = 1;
	private int photo_picker = Constants.IMAGE_PICKER_DEFAULT;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Theme and window feature are set before setContentView, since requestWindowFeature fails
		// once content has been added.
		Core.onActivityCreateSetTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Full and lite layouts differ, but both must provide the action bar and list ids looked
		// up below.
		if(Core.IS_FULL_VERSION(this))
			setContentView(R.layout.dialog_upload_photos);
		else
			setContentView(R.layout.dialog_upload_photos_lite);

		mDrawableSelectAll = getResources().getDrawable(R.drawable.btn_action_select_all);
		mDrawableSelectNone = getResources().getDrawable(R.drawable.btn_action_select_none);

		action_menu_text_left = (TextView) findViewById(R.id.action_menu_text_left);
		action_menu_text_left.setText("Upload Photos");
		btnAction1 = (ImageButton) findViewById(R.id.action_menu_button_1);
		btnAction2 = (ImageButton) findViewById(R.id.action_menu_button_2);
		btnAction3 = (ImageButton) findViewById(R.id.action_menu_button_3);
		btnAction4 = (ImageButton) findViewById(R.id.action_menu_button_4);
		btnAction5 = (ImageButton) findViewById(R.id.action_menu_button_5);

		// 1 upload, 2 add, 3 change album, 4 remove, 5 select all/none
		btnAction1.setVisibility(View.VISIBLE);
		btnAction2.setVisibility(View.VISIBLE);
		btnAction3.setVisibility(View.VISIBLE);
		btnAction4.setVisibility(View.VISIBLE);
		btnAction5.setVisibility(View.VISIBLE);
		btnAction1.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_upload));
		btnAction2.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_add));
		btnAction3.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_change_album));
		btnAction4.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_remove));
		btnAction5.setImageDrawable(mDrawableSelectAll);
		// Change album and remove start disabled because nothing is selected yet; the selection
		// listener enables them.
		btnAction3.setEnabled(false);
		btnAction4.setEnabled(false);

		SharedPreferences settings = getSharedPreferences(Constants.PREFS_NAME, 0);
		accessToken = settings.getString("access_token", null);
		user_id = settings.getString("user_id", null);
		// ManageAlbums and ManageAlbumsPhotos commit this just before opening the queue, so it is
		// the album new photos go to.
		last_album_object_id = settings.getString("last_album_object_id", "");
		String quality = settings.getString("photo_quality", null);
		String retries = settings.getString("retry_times", null);
		String picker = settings.getString("photo_picker", null);
		// Settings are stored as strings and parsed here, so a stored value must be numeric text.
		if (quality != null) photo_quality = Integer.valueOf(quality);
		if (retries != null) retry_times = Integer.valueOf(retries);
		if (picker != null) photo_picker = Integer.valueOf(picker);

		// The database stays open for the activity's life and is closed in onDestroy after the
		// observer is removed.
		photoQuery = new Database(this);
		photoQuery.open();

		photoList = (ListView) findViewById(R.id.listview_upload_photos);
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(photoList);

		photoList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// The item id is the row's _id from the cursor, which PhotoEdit receives as
				// photo_id.
				editPhoto(parent.getItemIdAtPosition(position));
			}
		});

		btnAction2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The custom Gallery returns many paths at once; the system picker returns one
				// content URI, handled under REQUEST_PICK_PHOTO.
				if(photo_picker == Constants.IMAGE_PICKER_CUSTOM) {
					startActivityForResult(new Intent(UploadPhotos.this, Gallery.class), Constants.REQUEST_PICK_PHOTO_MULTIPLE);
				}
				else {
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
					photoPickerIntent.setType("image/*");
					try {
						startActivityForResult(photoPickerIntent, Constants.REQUEST_PICK_PHOTO);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), "Could not load photo picker. Please email support", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// upload all queued photos here
		btnAction1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Utils.isConnected(UploadPhotos.this)) {		// Verify a connection exists

					ArrayList<UploadPhotoItem> photoItems = new ArrayList<UploadPhotoItem>();
					// Photos queued for a page album carry that page's token from pages.json.
					FacebookPageInfo pageInfo = new FacebookPageInfo(accessToken, Utils.loadJSON(UploadPhotos.this, "pages.json"));

					// Rows are read from a separate cursor, giving one UploadPhotoItem per row in
					// cursor order.
					Cursor mCursor = photoQuery.getAllPhotos();
					startManagingCursor(mCursor);

					if(mCursor.getCount()>0) {	// Verify photos exist

						for (int i = 0; i < mCursor.getCount(); i++) {
							mCursor.moveToPosition(i);

							String owner = mCursor.getString(mCursor.getColumnIndex("photo_owner_id"));
							// Rows owned by the signed-in user keep the user token; any other
							// owner gets the page token at the owner's index in pages.json, and an
							// unknown owner falls back to index 0, the first page.
							String token = accessToken;
							if(!user_id.equals(owner))
								token = pageInfo.accountAccessTokens.get(Utils.getOwnerPositionFromId(pageInfo.accountIDs, owner));

							photoItems.add(new UploadPhotoItem(
									mCursor.getInt(mCursor.getColumnIndex("_id")),
									mCursor.getString(mCursor.getColumnIndex("photo_path")),
									mCursor.getString(mCursor.getColumnIndex("photo_album_name")),
									mCursor.getString(mCursor.getColumnIndex("photo_album_id")),
									mCursor.getString(mCursor.getColumnIndex("photo_album_object_id")),
									mCursor.getString(mCursor.getColumnIndex("photo_caption")),
									mCursor.getString(mCursor.getColumnIndex("photo_tags")),
									mCursor.getInt(mCursor.getColumnIndex("photo_upload_location")),
									owner,
									token));
						}

						// These keys match what UploadService reads: upload_type, photo_quality,
						// retry_times, access_token and data.
						Intent intent = new Intent(UploadPhotos.this, UploadService.class);
						Bundle b = new Bundle();
						b.putInt("upload_type", Constants.UPLOAD_PHOTO);
						b.putInt("photo_quality", photo_quality);
						b.putInt("retry_times", retry_times);
						b.putString("access_token", accessToken);
						b.putParcelableArrayList("data", photoItems);
						intent.putExtras(b);

						// The queue now lives only in the intent; the requery empties the list.
						photoQuery.removeAllPhotos();
						// The requery fires mDataObserver, which disables the buttons now that the
						// table is empty.
						photoAdapter.getCursor().requery();
						UploadServiceManager.sendUploadWork(UploadPhotos.this, intent);
						Toast.makeText(UploadPhotos.this, R.string.notification_service_started, Toast.LENGTH_SHORT).show();
					}
					else {
						Toast.makeText(UploadPhotos.this, R.string.error_message_no_photos, Toast.LENGTH_SHORT).show();
					}
				}
				else {
					Toast.makeText(UploadPhotos.this, R.string.error_message_no_internet, Toast.LENGTH_SHORT).show();
				}
			}
		});

		btnAction3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen album is applied to the current selection in onActivityResult under
				// REQUEST_PICK_ALBUM.
				startActivityForResult(new Intent(UploadPhotos.this, SelectAlbum.class), Constants.REQUEST_PICK_ALBUM);
			}
		});

		btnAction4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(UploadPhotos.this);
				dialogBuilder.setTitle("Action");
				dialogBuilder.setMessage("Remove selected photos?");
				dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						// Selections are row ids, which removePhoto takes directly; with an empty
						// selection, Yes does nothing.
						ArrayList<Integer> selection = photoAdapter.getSelections();

						if(selection.size() > 0) {
							for(int i=0; i<selection.size(); i++) {
								photoQuery.removePhoto(selection.get(i).intValue());
							}

							// Selection is cleared before the requery so the observer finds no
							// selection and does not re-enable change album and remove.
							photoAdapter.resetSelection();
							photoAdapter.getCursor().requery();
						}
					}
				});
				dialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});
				AlertDialog actionDialog = dialogBuilder.create();
				actionDialog.show();
			}
		});

		btnAction5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				photoAdapter.selectAll();
				// invalidateViews redraws the rows so their selection marks follow the adapter's
				// new state.
				photoList.invalidateViews();

				// The button shows the next action: select none once everything is selected.
				if(photoAdapter.getSelectedState())
					btnAction5.setImageDrawable(mDrawableSelectNone);
				else
					btnAction5.setImageDrawable(mDrawableSelectAll);
			}
		});

		// This is the cursor the adapter shows, so every requery of it reaches mDataObserver.
		photoCursor = photoQuery.getAllPhotos();
		startManagingCursor(photoCursor);
		// The observer keeps the button states in step with every later requery.
		photoCursor.registerDataSetObserver(mDataObserver);

		// Maps the path, album name and caption columns to the row's thumbnail and two text views,
		// in that order.
		photoAdapter = new PhotosCursorAdapter(this, R.layout.dialog_upload_photos_list_items, photoCursor,
				new String[] {"photo_path", "photo_album_name", "photo_caption"},
				new int[] {R.id.imageview_photo_thumbnail, R.id.textview_album_name, R.id.textview_photo_caption});

		// The observer fires only on later changes, so the first button state is set here from the
		// initial count.
		if(photoAdapter.getCursor().getCount()>0) {
			btnAction1.setEnabled(true);
			btnAction5.setEnabled(true);
		}
		else {
			btnAction1.setEnabled(false);
			btnAction5.setEnabled(false);
		}

		photoList.setAdapter(photoAdapter);

		// Change album and remove are enabled only while at least one photo is selected.
		photoAdapter.setOnPhotoSelected(new ISelectionListener() {

			@Override
			public void onSelectedListener(boolean selected)
			{
				btnAction3.setEnabled(selected);
				btnAction4.setEnabled(selected);
			}
		});
	}

	/**
	 * Sends the row id to PhotoEdit; its result, under REQUEST_EDIT_PHOTO, requeries the list.
	 */
	private void editPhoto(long rowId) {
		Intent newIntent = new Intent(this, PhotoEdit.class);
		Bundle b = new Bundle();
		b.putLong("photo_id", rowId);
		newIntent.putExtras(b);
		startActivityForResult(newIntent, Constants.REQUEST_EDIT_PHOTO);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle("Action");
		menu.add(0, Constants.MENU_PHOTO_EDIT, 0, "Edit Photo Details");
		menu.add(0, Constants.MENU_PHOTO_ADD_TAG, 0, "Tag Photo");
		menu.add(0, Constants.MENU_PHOTO_REMOVE, 0, "Remove Photo");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// info.id is the long-pressed row's _id, the same id a list click passes.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch(item.getItemId()) {
			case Constants.MENU_PHOTO_EDIT:
				editPhoto(info.id);
				return true;

			case Constants.MENU_PHOTO_ADD_TAG:
				// The tags cursor is managed by the activity, so its lifecycle follows the
				// activity's.
				Cursor c = photoQuery.getPhotoTags(info.id);
				startManagingCursor(c);
				Intent newIntent = new Intent(this, PhotoAddTag.class);
				Bundle b = new Bundle();
				b.putString("access_token", accessToken);
				b.putLong("photo_id", info.id);
				b.putString("tags", c.getString(0));
				newIntent.putExtras(b);
				// Stored because the tags come back in onActivityResult without the photo id.
				selectedPhotoId = info.id;
				startActivityForResult(newIntent, Constants.REQUEST_PHOTO_ADD_TAGS);
				return true;

			case Constants.MENU_PHOTO_REMOVE:
				// Removes only the pressed row, regardless of the checkbox selection.
				photoQuery.removePhoto(info.id);
				photoAdapter.getCursor().requery();
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch(requestCode) {
			case Constants.REQUEST_PICK_PHOTO:
				if(resultCode == RESULT_OK) {
					// The picker returns a content URI; getPath resolves it through MediaStore.
					ArrayList<String> paths = new ArrayList<String>();
					// Only one item comes back; it is wrapped in a list so both pickers share
					// addPhotos.
					paths.add(getPath(data.getData()));
					addPhotos(paths);
				}
				break;

			case Constants.REQUEST_PICK_PHOTO_MULTIPLE:
				if(resultCode == RESULT_OK) {
					// Gallery returns its paths in the selected_photos string list.
					addPhotos(data.getExtras().getStringArrayList("selected_photos"));
				}
				break;

			case Constants.REQUEST_PICK_ALBUM:
				if(resultCode == RESULT_OK) {
					Bundle extras = data.getExtras();
					ArrayList<Integer> selection = photoAdapter.getSelections();
					// Every selected row gets the same album name, ids, upload location and owner,
					// and the selection is kept afterwards.
					for(int i=0; i<selection.size(); i++) {
						photoQuery.changeAlbum(selection.get(i).intValue(),
								extras.getString("album_name"),
								extras.getString("album_id"),
								extras.getString("album_object_id"),
								extras.getInt("album_upload_location"),
								extras.getString("album_owner_id"));
					}
					photoAdapter.getCursor().requery();
				}
				break;

			case Constants.REQUEST_PHOTO_ADD_TAGS:
				if(resultCode == RESULT_OK) {
					// Tags are written without a requery, since tags are not among the shown
					// columns.
					photoQuery.updatePhotoTags(selectedPhotoId, data.getExtras().getString("tags"));
				}
				break;

			case Constants.REQUEST_EDIT_PHOTO:	// requery the list after editing
				// Only a successful edit replaces last_album_object_id; a cancelled edit still
				// requeries below.
				if(resultCode == RESULT_OK)
					last_album_object_id = data.getStringExtra("last_album_object_id");
				photoAdapter.getCursor().requery();
				break;
		}
	}

	/**
	 * Queues each file into the last used album, or under the default album name on the profile
	 * ("me") when that album is not among the user's albums.
	 */
	private void addPhotos(ArrayList<String> paths) {
		// Albums come from the cached data.json, so an album absent from that cache counts as
		// unknown.
		FacebookUserAlbums userAlbumObject = new FacebookUserAlbums(Utils.loadJSON(this, "data.json"), accessToken);
		int pos = userAlbumObject.albumObjectIds.indexOf(last_album_object_id);

		String _name = Constants.DEFAULT_ALBUM_NAME;
		String _aid = "me";
		String _object_id = "me";
		// pos is -1 when the cache lacks the album, which includes the case where no album was
		// recorded.
		if (pos > -1) {
			_name = userAlbumObject.albumNames.get(pos);
			_aid = userAlbumObject.albumIds.get(pos);
			_object_id = last_album_object_id;
		}

		for (String path : paths) {
			// New rows start with an empty caption and tags, the profile upload location and the
			// signed-in user as owner, whatever album was chosen.
			photoQuery.addPhoto(path, _name, _aid, _object_id, "", "", Constants.UPLOAD_LOCATION_PROFILE, user_id);
		}
		// One requery after all inserts updates the list and the button states once.
		photoAdapter.getCursor().requery();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		photoAdapter = null;
		// Detach the observer before the database closes.
		photoCursor.unregisterDataSetObserver(mDataObserver);
		photoQuery.close();
	}

	// method to get file location from a media URI
	public String getPath(Uri uri) {
		String[] projection = {MediaStore.Images.Media.DATA};
		// managedQuery ties the cursor to the activity's lifecycle; the DATA column holds the
		// image's file path.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	private DataSetObserver mDataObserver = new DataSetObserver() {
		public void onChanged() {
			// An empty list clears any stale selection and disables upload, change album, remove
			// and select-all.
			if(photoAdapter.getCursor().getCount() > 0) {
				btnAction1.setEnabled(true);
				btnAction5.setEnabled(true);
				// With rows present, change album and remove are only ever enabled here; the
				// selection listener disables them when the selection empties.
				if(photoAdapter.getSelections().size()>0) {
					btnAction3.setEnabled(true);
					btnAction4.setEnabled(true);
				}
			}
			else {
				photoAdapter.resetSelection();
				btnAction1.setEnabled(false);
				btnAction3.setEnabled(false);
				btnAction4.setEnabled(false);
				btnAction5.setEnabled(false);
			}
		}
	};
}
