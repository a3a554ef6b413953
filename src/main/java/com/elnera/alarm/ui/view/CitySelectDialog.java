/*
 * Dialog with two linked wheels for choosing a province and then one of its cities, returning the
 * choice as a NearbyCondition through ConditionPopuI. The city list is reloaded from CitysUtils
 * whenever the province wheel stops scrolling. The changing and scroll-finished listeners keep
 * newIndex, cityNewIndex, selectedProID and selectedCitysName in step with the wheels. When a
 * condition is passed in, the wheels start on its province and city, and that same object is
 * filled in place on confirm; otherwise a new one is created.
 */
package com.elnera.alarm.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elnera.alarm.R;
import com.elnera.alarm.model.Citys;
import com.elnera.alarm.model.NearbyCondition;
import com.elnera.alarm.model.Province;
import com.elnera.alarm.ui.view.cityselectview.ArrayWheelAdapter;
import com.elnera.alarm.ui.view.cityselectview.OnWheelChangedListener;
import com.elnera.alarm.ui.view.cityselectview.OnWheelScrollListener;
import com.elnera.alarm.ui.view.cityselectview.WheelView;
import com.elnera.alarm.util.CitysUtils;

import java.util.List;

/**
 * 带筛选条件弹出框
 */
public class CitySelectDialog extends Dialog implements View.OnClickListener {

	private View mMenuView;
	private TextView cancelBtn;// 取消按钮
	private TextView sureBtn;// 确定按钮

	// 城市选择器

	private WheelView country;
	private WheelView city;

	/**
	 * Province wheel index, updated on every change and read when scrolling finishes.
	 */
	private int newIndex;// 新的位置
	/**
	 * City wheel index; getCondition reads the chosen city from citysLst at this position.
	 */
	private int cityNewIndex;// 城市滑轮的新位置

	private List<Province> provinceLst;
	private List<Citys> citysLst;

	private NearbyCondition condition;

	private int selectedProID;// 选择的省份ID

	/**
	 * Name shown in the confirmation toast, tracked separately from cityNewIndex.
	 */
	private String selectedCitysName;

	private ConditionPopuI nearbyPopuI;

	public CitySelectDialog(Context ctx, ConditionPopuI nearbyPopuI, NearbyCondition condition,String title) {
		super(ctx);
		this.nearbyPopuI = nearbyPopuI;
		this.condition = condition;
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.city_select_dialog_layout, null);
		addContentView(mMenuView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setCitysView();
		setSureOrCancel();
		setTitle(title);
		setCancelable(true);
		// A back press or a touch outside the dialog closes it without calling the callback.
		setCanceledOnTouchOutside(true);
	}

	/**
	 * 设置城市选择器
	 */
	private void setCitysView() {
		country = (WheelView) mMenuView.findViewById(R.id.country);
		city = (WheelView) mMenuView.findViewById(R.id.city);

		provinceLst = CitysUtils.getProcLst();
		// 设置可见条目数
		country.setVisibleItems(5);
		// 是否循环滚动
		country.setCyclic(false);
		ArrayWheelAdapter<Province> adapter = new ArrayWheelAdapter<Province>(provinceLst, 1);
		country.setAdapter(adapter);

		city.setVisibleItems(5);

		// With no previous choice, the dialog starts on the first province and its first city.
		if (condition == null) {
			selectedProID = provinceLst.get(0).id;
			country.setCurrentItem(0);
			citysLst = CitysUtils.getCitys(selectedProID);

			selectedCitysName = citysLst.get(0).cityname;

			ArrayWheelAdapter<Citys> cityAdapter = new ArrayWheelAdapter<Citys>(citysLst, 2);
			city.setAdapter(cityAdapter);
			city.setCurrentItem(0);
		} else {
			selectedProID = condition.provinceid;
			selectedCitysName = condition.cityname;

			// Positions come from matching the saved province id and city name, and each search
			// returns the list size when nothing matches.
			int provinceIndex = getProIndex(provinceLst);
			country.setCurrentItem(provinceIndex);
			newIndex = provinceIndex;

			citysLst = CitysUtils.getCitys(provinceLst.get(provinceIndex).id);
			ArrayWheelAdapter<Citys> cAdapter = new ArrayWheelAdapter<Citys>(citysLst, 2);
			city.setAdapter(cAdapter);
			int cityIndex = getCitysIndex(citysLst);
			city.setCurrentItem(cityIndex);
			// 监听尚未注册，需手动同步城市位置
			cityNewIndex = cityIndex < citysLst.size() ? cityIndex : 0;
		}

		country.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				newIndex = newValue;
			}
		});

		country.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {

			}
			// When the province wheel settles, that province's cities are loaded, and the city
			// wheel and name reset to the first entry.
			public void onScrollingFinished(WheelView wheel) {
				Province pro = provinceLst.get(newIndex);
				citysLst = CitysUtils.getCitys(pro.id);

				selectedProID = pro.id;

				selectedCitysName = citysLst.get(0).cityname;

				ArrayWheelAdapter<Citys> cAdapter = new ArrayWheelAdapter<Citys>(citysLst, 2);
				city.setAdapter(cAdapter);
				city.setCurrentItem(0);
			}
		});

		city.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				cityNewIndex = newValue;
			}
		});

		city.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {

			}

			public void onScrollingFinished(WheelView wheel) {
				// Finishing a city scroll updates only the name, because the changing listener has
				// already stored the index.
				Citys citys = citysLst.get(cityNewIndex);
				selectedCitysName = citys.cityname;
			}
		});

	}

	/**
	 * Linear search for condition.provinceid; the result equals pLst.size() when no province has
	 * that id.
	 */
	private int getProIndex(List<Province> pLst) {
		int index = 0;
		for (Province pro : pLst) {
			if (condition.provinceid == pro.id)
				break;
			index++;
		}
		return index;
	}

	/**
	 * Matches by name with equals, so condition.cityname must be non-null; the result equals
	 * cLst.size() when no city matches.
	 */
	private int getCitysIndex(List<Citys> cLst) {
		int index = 0;
		for (Citys citys : cLst) {
			if (condition.cityname.equals(citys.cityname))
				break;
			index++;
		}
		return index;
	}

	private void setSureOrCancel() {
		cancelBtn = (TextView) mMenuView.findViewById(R.id.cancelBtn);
		sureBtn = (TextView) mMenuView.findViewById(R.id.sureBtn);
		cancelBtn.setOnClickListener(this);
		sureBtn.setOnClickListener(this);
	}

	public interface ConditionPopuI {
		public void HandCondtion(NearbyCondition condition);
	}

	@Override
	public View findViewById(int id) {
		return mMenuView.findViewById(id);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.cancelBtn:
			// Closes the dialog without reporting a condition.
			cancel();
			break;
		case R.id.sureBtn:
			// Reuses the caller's condition object, so its fields are overwritten in place.
			if (condition == null)
				condition = new NearbyCondition();

			getCondition();

			if (nearbyPopuI != null)
				nearbyPopuI.HandCondtion(condition);

			Toast.makeText(getContext(), selectedCitysName, 3000).show();
			dismiss();
			break;
		}
	}

	/**
	 * 取得已选的条件
	 */
	private void getCondition() {

		// The province id comes from selectedProID, while the city name and coordinates come from
		// the entry at cityNewIndex in the current city list.
		condition.provinceid = selectedProID;
		Citys citys = citysLst.get(cityNewIndex);
		condition.cityname = citys.cityname;
		condition.lat = citys.latitude;
		condition.lon = citys.longitude;
	}
}
