/*
 * One-row adapter that shows a message in a list where rows would otherwise be, such as when there
 * are no comments. The row is disabled, so it can't be tapped or selected.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * A list of one row that shows a message, in place of an empty list.
 */
public class ErrorListAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final String message;

	public ErrorListAdapter(Activity a, String message) {
		this.inflater = LayoutInflater.from(a);
		this.message = message;
	}

	public int getCount() {
		return 1;
	}

	public Object getItem(int position) {
		return message;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, and only its text is set again.
		View vi = convertView != null ? convertView : inflater.inflate(R.layout.list_error_messages, parent, false);
		((TextView) vi.findViewById(R.id.textview_error_message)).setText(message);
		return vi;
	}
}
