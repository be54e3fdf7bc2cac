/*
 * Draws a list of File objects as rows showing a name, a folder or file icon and, for files, a
 * size in kilobytes. setListItems replaces the whole list, which getCount, getItem and getView
 * then read. getView reuses recycled rows through a ViewHolder kept in the row's tag.
 */
package uk.co.dralaza.mobile.workmobile.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter {
	private Drawable fileDrawable;
	private Drawable folderDrawable;

	/**
	 * After setListItems this field is the caller's list object, so clear() and add() also change
	 * the caller's list.
	 */
	private ArrayList<File> files = new ArrayList<File>();
	private Context context;

	public FileListAdapter(Context context) {
		this.context = context;

		Resources res = context.getResources();

		folderDrawable = res.getDrawable(R.drawable.ic_folder);
		fileDrawable = res.getDrawable(R.drawable.ic_file);
	}

	public void add(File file) {
		files.add(file);
	}

	public void clear() {
		files.clear();
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder = null;
		// Only a fresh row is inflated and has its child views looked up; a recycled row gets them
		// back from its tag.
		if (convertView == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			view = layoutInflater.inflate(R.layout.file_dialogue_file, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.folderLayout = (RelativeLayout) view.findViewById(R.id.folder_layout);
			viewHolder.folderName = (TextView) view.findViewById(R.id.folder_name);
			viewHolder.folderIcon = (ImageView) view.findViewById(R.id.folder_icon);
			viewHolder.fileSize = (TextView) view.findViewById(R.id.file_size);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		
		File file = files.get(position);
		viewHolder.folderName.setText(file.getName());
		// Size uses integer division: 1536 bytes shows "1Kb" and anything under 1024 bytes shows
		// "0Kb"; directories show an empty size.
		viewHolder.fileSize.setText(file.isDirectory() ? "" : file.length() / 1024 + "Kb");

		Drawable drawable = file.isDirectory() ? folderDrawable : fileDrawable;
		viewHolder.folderIcon.setBackgroundDrawable(drawable);

		viewHolder.folderLayout.setBackgroundResource(R.drawable.list_selector_background);

		return view;
	}

	static class ViewHolder {
		RelativeLayout folderLayout;
		TextView folderName;
		ImageView folderIcon;
		TextView fileSize;
	}

	public void setListItems(ArrayList<File> filesAndDirsList) {
		files = filesAndDirsList;
	}
}
