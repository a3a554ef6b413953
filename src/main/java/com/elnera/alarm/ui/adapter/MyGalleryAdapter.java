/*
 * Builds the cards of a MyGallery carousel from a list of maps, each read for "img", "uname",
 * "profile" and "userID". getView inflates one card layout per new view, sizes it to a shared
 * width from getImageViewWidth, keeps its child views in a MyViewHolder tag, then sets the texts
 * and starts an image load on every call. refreshListView swaps in a new list and redraws, while
 * loadingIndex is set from outside and read during inflation.
 */
package com.elnera.alarm.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnera.alarm.R;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.ui.fragment.BaseFragment;
import com.elnera.alarm.ui.view.MyGallery;
import com.elnera.alarm.util.ExpressionUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

public class MyGalleryAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater inflater;
	private List<Map<String, Object>> dataSource;
	/**
	 * When nonzero, a freshly inflated card shows its profileLine if the gallery's selected
	 * position equals this index; recycled cards skip this check.
	 */
	public int loadingIndex = 0;
	/**
	 * Static, so the width computed by the first adapter is reused by every later instance in the
	 * process.
	 */
	private static int s_defaultWidth = 0;

	public MyGalleryAdapter(Context context, List<Map<String, Object>> data) {
		this.mContext = context;
		this.dataSource = data;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyViewHolder myViewHolder;
		View rootView;
		try {
			// Positions past the end of the data get a bare ImageView instead of a card.
			if (position >= dataSource.size()) {
				rootView = new ImageView(mContext);
			} else {
				Map<String, Object> data = dataSource.get(position);
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.encounters_item,
							null);
					myViewHolder = new MyViewHolder();
					myViewHolder.imageView = (ImageView) convertView
							.findViewById(R.id.img);
					myViewHolder.nameTextView = (TextView) convertView
							.findViewById(R.id.name);
					myViewHolder.profileTextView = (TextView) convertView
							.findViewById(R.id.profile);
					myViewHolder.badge = (LinearLayout) convertView
							.findViewById(R.id.badge);
					if (loadingIndex != 0) {
						// The cast needs the parent to be a MyGallery; any exception in this block
						// goes to the catch, which returns convertView as it stands.
						if (((MyGallery)parent).getSelectedItemPosition() == loadingIndex) {
							convertView.findViewById(R.id.profileLine).setVisibility(View.VISIBLE);
						}
					}
					Gallery.LayoutParams lp = new Gallery.LayoutParams(
							getImageViewWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
					convertView.setLayoutParams(lp);

					android.view.ViewGroup.LayoutParams imageLp = myViewHolder.imageView
							.getLayoutParams();
					// The image is made square, its side equal to the card width.
					imageLp.width = getImageViewWidth();
					imageLp.height = getImageViewWidth();
					myViewHolder.imageView.setLayoutParams(imageLp);

					convertView.setTag(myViewHolder);
				} else {
					myViewHolder = (MyViewHolder) convertView.getTag();
				}
				String img = (String) data.get("img");
				myViewHolder.nameTextView.setText(ExpressionUtil
						.convetAllFaceToStr(mContext, data.get("uname")
								.toString()));
				myViewHolder.profileTextView.setText((CharSequence) data
						.get("profile"));
				// The image key is the user ID and the file name joined by the platform file
				// separator.
				BaseFragment.loadImage(data.get("userID") + File.separator
						+ img, myViewHolder.imageView);
				rootView = convertView;
			}
		} catch (Exception ex) {
			rootView = convertView;

		}
		return rootView;
	}

	public void refreshListView(List<Map<String, Object>> list) {
		if (list != null) {
			Log.i("test", "refreshListView=" + list.size());
			this.dataSource = list;
			notifyDataSetChanged();
		}
	}

	private int getImageViewWidth() {

		// Example: a screen width of 1080 gives 135 per side, so 1080 - 270 = 810; a result of 0
		// is computed again on the next call.
		if (s_defaultWidth == 0) {
			s_defaultWidth = Constant.screenWidth - ((int)(Constant.screenWidth * 0.125))*2;
		}
		return s_defaultWidth;
	}

	public class MyViewHolder {
		private LinearLayout badge;
		private ImageView imageView;
		private TextView nameTextView;
		private TextView profileTextView;
	}

	@Override
	public int getCount() {
		return dataSource != null ? dataSource.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the map at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
