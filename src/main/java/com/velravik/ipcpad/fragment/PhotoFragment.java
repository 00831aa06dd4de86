/*
 * Browses saved snapshots grouped by an sn key: a list holds the keys and a grid shows the image
 * paths for the chosen key. Both lists are reloaded from MediaFileUtil each time the view is
 * created and dropped when it is destroyed, while the adapters last for the fragment's life.
 * Tapping a key switches the grid, and tapping an image opens PhotoViewerActivity with the current
 * path list. Long-pressing either asks before deleting a key's images or a single file, then moves
 * the selection and refreshes both adapters.
 */
package com.velravik.ipcpad.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.velravik.ipcpad.App;
import com.velravik.ipcpad.R;
import com.velravik.ipcpad.activity.PhotoViewerActivity;
import com.velravik.ipcpad.adapter.ImagePicAdapter;
import com.velravik.ipcpad.adapter.SnAdapter;
import com.velravik.ipcpad.holder.SnListHolder;
import com.velravik.ipcpad.utils.MediaFileUtil;

import java.util.List;

public class PhotoFragment extends Fragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private GridView gridView;
	private Activity context;
	private ListView listView;
	private View view;
	private List<String> sn;
	private List<String> path;
	private ImagePicAdapter picAdapter;
	private SnAdapter snAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = getActivity();
		view = LayoutInflater.from(context).inflate(R.layout.fragment_photo,
				null);
		// Widgets and adapters are set up once here, so onCreateView only has to load data into
		// them.
		init();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		sn = MediaFileUtil.getImageSn();
		// With no keys, the adapters keep whatever they already held and only a toast is shown.
		if (sn != null && sn.size() > 0) {
			path = MediaFileUtil.getImagePath(sn.get(0));
			picAdapter.setPath(path);
			snAdapter.setSn(sn);
			snAdapter.setCheck(0);
			picAdapter.notifyDataSetChanged();
			snAdapter.notifyDataSetChanged();
			System.gc();
		}
		else {
			Toast.makeText(context, R.string.main_photo_empty,
					Toast.LENGTH_SHORT).show();
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		sn = null;
		path = null;
		System.gc();
	}

	private void init() {
		listView = (ListView) view.findViewById(R.id.lv_main_photo);
		gridView = (GridView) view.findViewById(R.id.gv_main_photo);

		snAdapter = new SnAdapter(context);
		listView.setAdapter(snAdapter);
		picAdapter = new ImagePicAdapter(context);
		gridView.setAdapter(picAdapter);

		listView.setOnItemClickListener(this);
		gridView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		gridView.setOnItemLongClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == listView) {
			// Only rows currently on screen are children, so this loop clears the check marker on
			// the visible rows; the adapter's check position covers the rest.
			for (int i = 0; i < parent.getChildCount(); i++) {
				View v = parent.getChildAt(i);
				SnListHolder holder = (SnListHolder) v.getTag();
				holder.imageView.setVisibility(View.INVISIBLE);
			}
			snAdapter.setCheck(position);
			SnListHolder holder = (SnListHolder) view.getTag();
			holder.imageView.setVisibility(View.VISIBLE);
			path = MediaFileUtil.getImagePath(sn.get(position));
			picAdapter.setPath(path);
			picAdapter.notifyDataSetChanged();
		}
		else if (parent == gridView) {
			Intent intent = new Intent(context, PhotoViewerActivity.class);
			// The path list travels through the App singleton under the key "path" rather than in
			// the intent, and the tapped index goes in the "position" extra.
			App.getInstance().setTransferData("path", path);
			intent.putExtra("position", position);
			startActivity(intent);
		}
		System.gc();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning true marks the long press as consumed, so no item click follows it.
		boolean result = true;
		if (parent == listView) {
			showDialog(position, true);
		}
		else if (parent == gridView) {
			showDialog(position, false);
		}
		else {
			result = false;
		}
		return result;
	}

	private void showDialog(final int position, final boolean isSn) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.photo_delete);
		builder.setMessage(R.string.photo_delete_or_not);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				boolean result;
				if (isSn) {
					result = MediaFileUtil.deleteSnImage(sn.get(position));
				}
				else {
					result = MediaFileUtil.deleteFile(path.get(position));
				}
				if (result) {
					if (isSn) {
						sn.remove(position);
						// After a key is removed, the selection moves to the key before it; for
						// example, deleting index 2 from [a, b, c, d] leaves [a, b, d] with b
						// checked and b's images loaded.
						if (position > 0) {
							snAdapter.setCheck(position - 1);
							path = MediaFileUtil.getImagePath(sn.get(position - 1));
							picAdapter.setPath(path);
						}
						else {
							// Deleting the first key selects the new first entry, or empties the
							// grid's path list if no keys remain.
							if (sn.size() > 0) {
								snAdapter.setCheck(position);
								path = MediaFileUtil.getImagePath(sn.get(position));
								picAdapter.setPath(path);
							}
							else {
								path.clear();
							}
						}
					}
					else {
						// Deleting a single image keeps the current key selected and drops only
						// that entry from the path field.
						path.remove(position);
					}
					Toast.makeText(context, R.string.photo_delete_ok, Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(context, R.string.photo_delete_fail, Toast.LENGTH_LONG).show();
				}
				// Both adapters are refreshed whether or not the deletion succeeded.
				picAdapter.notifyDataSetChanged();
				snAdapter.notifyDataSetChanged();
				System.gc();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

}
