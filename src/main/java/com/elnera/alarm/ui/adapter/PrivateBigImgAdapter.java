/*
 * Shows private photos full size in a ViewPager, inflating private_big_img_item for each page. A
 * photo is locked when the viewer is not the owner and its pay is not 0. Locked photos load
 * through display options with a blur pre-processor and show an unlock button that calls
 * PrivateBigImgFragment.unlockPhoto with the key and list index. After a successful unlock the
 * fragment calls refresh(index), and since getItemPosition returns POSITION_NONE every page is
 * rebuilt, so the photo reloads clear.
 */
package com.elnera.alarm.ui.adapter;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.elnera.alarm.R;
import com.elnera.alarm.model.PrivateImgInfo;
import com.elnera.alarm.ui.fragment.BaseFragment;
import com.elnera.alarm.ui.fragment.PrivateBigImgFragment;
import com.elnera.alarm.util.GaussianBlur;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 私密照大图的 ViewPager 适配器。别人的付费照片（pay 不为 0）模糊显示并带解锁按钮，
 * 解锁交给 PrivateBigImgFragment.unlockPhoto，成功后由 refresh(index) 清晰显示。
 */
public class PrivateBigImgAdapter extends PagerAdapter {

	private PrivateBigImgFragment ctx;
	private List<PrivateImgInfo> list;
	/**
	 * true when the photos belong to the logged-in user, in which case nothing is locked.
	 */
	private boolean isLoginUser;
	/**
	 * Owner of the photos; used as the folder prefix in each image path.
	 */
	private int userID;
	private LayoutInflater inflater;
	/**
	 * 第 i 页显示 list.get(imagePosition.get(i))；为 null 时按原顺序显示。
	 */
	private ArrayList<Integer> imagePosition;

	public PrivateBigImgAdapter(PrivateBigImgFragment ctx, List<PrivateImgInfo> list, boolean isLoginUser, int userID) {
		this.ctx = ctx;
		this.list = list;
		this.isLoginUser = isLoginUser;
		this.userID = userID;
		this.inflater = LayoutInflater.from(ctx.getActivity());
	}

	public void setImagePosition(ArrayList<Integer> imagePosition) {
		this.imagePosition = imagePosition;
		notifyDataSetChanged();
	}

	/**
	 * 第 index 张照片解锁成功：以后按免费照片显示。
	 */
	public void refresh(int index) {
		// index is a position in list and not a page number, matching the index that unlockPhoto
		// receives. The shared PrivateImgInfo is changed in place, so the caller's list sees pay 0
		// too.
		list.get(index).pay = 0;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Maps the page to a list index; with imagePosition [3, 1], page 0 shows list.get(3).
		final int index = imagePosition == null ? position : imagePosition.get(position);
		final PrivateImgInfo info = list.get(index);
		View view = inflater.inflate(R.layout.private_big_img_item, container, false);
		ImageView bigImg = (ImageView) view.findViewById(R.id.bigImg);
		View unlockBtn = view.findViewById(R.id.unlockBtn);
		// 本人看自己的照片、或免费照片都清晰显示
		boolean locked = !isLoginUser && info.pay != 0;
		// The path is "userID/img", for example "42/a.jpg" for user 42.
		BaseFragment.loadImage(userID + File.separator + info.img, bigImg, getDisplayImageOptions(locked));
		if (locked) {
			unlockBtn.setVisibility(View.VISIBLE);
			unlockBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The list index is captured here so that refresh can find the same photo
					// later.
					ctx.unlockPhoto(info.key, index);
				}
			});
		} else {
			unlockBtn.setVisibility(View.GONE);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// 解锁或换顺序后所有页都要重建
		return POSITION_NONE;
	}

	/**
	 * 模糊的图不放进内存缓存，解锁后重新加载时不会取回模糊的那张。
	 */
	private DisplayImageOptions getDisplayImageOptions(final boolean blur) {
		// A new options object is built for every page. The blur flag changes only the
		// memory-cache setting and the pre-processor result.
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.mbm_default_photo)
				.showImageForEmptyUri(R.drawable.limit_show_head_bg)
				.cacheInMemory(!blur).cacheOnDisc(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.preProcessor(new BitmapProcessor() {

					@Override
					public Bitmap process(Bitmap bmp) {
						// The bitmap is blurred after decoding, so one source file can appear
						// blurred or clear depending on the flag.
						return blur ? GaussianBlur.bitmapBlurFilter(bmp, true) : bmp;
					}
				}).build();
	}
}
