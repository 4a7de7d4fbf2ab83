/*
 * Shows the phone's photo albums in a ListView built in code, each row with the album name and its
 * photo count. The album list is rebuilt from MediaStore in onStart, so it reflects photos added
 * while the screen was away. Tapping a row opens ChooseFormFolderActivity with the album name and
 * a flag saying it came from here.
 */
package com.brivinor.photoprint.ui.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivinor.photoprint.entity.BucketEntry;
import com.brivinor.photoprint.ui.activity.ChooseFormFolderActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 文件夹：按相册列出手机照片，点击进入该相册选择照片
 */
public class BucketImageFragment extends Fragment {
	private ListView mListView;
	private ArrayAdapter<BucketEntry> mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Two-line system layout: super.getView binds text1 with toString, then both lines are
		// overwritten with the name and the count.
		mAdapter = new ArrayAdapter<BucketEntry>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				BucketEntry entry = getItem(position);
				((TextView) view.findViewById(android.R.id.text1)).setText(entry.bucketName);
				((TextView) view.findViewById(android.R.id.text2)).setText(entry.bucketSize + "张");
				return view;
			}
		};
		mListView = new ListView(getActivity());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), ChooseFormFolderActivity.class);
				// The name, not the bucket id, identifies the album for the next screen.
				intent.putExtra("name", mAdapter.getItem(position).bucketName);
				intent.putExtra("isFromBucket", true);
				startActivity(intent);
			}
		});
		return mListView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Cleared first, so repeated onStart calls do not stack duplicate albums.
		mAdapter.clear();
		mAdapter.addAll(loadBuckets());
	}

	/**
	 * 手机里的相册（不含压缩目录 *_temp），封面为最新的照片
	 */
	private ArrayList<BucketEntry> loadBuckets() {
		// LinkedHashMap keeps first-seen order, and rows come newest first. Albums are therefore
		// ordered by their newest photo, and each entry's path is that newest photo.
		Map<String, BucketEntry> buckets = new LinkedHashMap<String, BucketEntry>();
		String[] columns = { MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.DATA };
		Cursor c = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
				null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
		if (c != null) {
			while (c.moveToNext()) {
				String name = c.getString(1);
				String path = c.getString(2);
				// Skips rows with no album or path, any album whose name contains "temp", and
				// files no longer on disk.
				if (name == null || name.contains("temp") || path == null || !new File(path).exists()) {
					continue;
				}
				BucketEntry entry = buckets.get(name);
				if (entry == null) {
					// Albums are keyed by display name, so two buckets with the same name merge
					// into one entry under the first id seen.
					buckets.put(name, new BucketEntry(c.getInt(0), name, path, "1"));
				} else {
					// The count is stored as text, e.g. "3" is parsed, incremented and written
					// back as "4".
					entry.bucketSize = String.valueOf(Integer.parseInt(entry.bucketSize) + 1);
				}
			}
			// A null cursor yields an empty list.
			c.close();
		}
		return new ArrayList<BucketEntry>(buckets.values());
	}
}
