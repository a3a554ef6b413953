/*
 * Bottom popup for picking a nap length from six fixed choices: 0, 5, 10, 15, 20 or 30 minutes.
 * The constructor inflates the layout, wires every option and the cancel and confirm buttons to
 * onClick, configures the window in setPopu, and marks the option that matches the given nap time.
 * Tapping an option only moves the check mark through setViewStyle, which records it in
 * selectIndex. Confirm passes the chosen length back in seconds through AlarmNapSetPopuI and
 * closes the window, while cancel, or a tap above the panel, closes it with no callback.
 */
package com.elnera.alarm.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnera.alarm.R;

@SuppressWarnings("deprecation")
public class AlarmNapSetPopupWindow extends PopupWindow implements View.OnClickListener{
	public static final int ALARM_PERIOD_SET_VIEW=1;
	public static final int ALARM_CUSTOM_SET_VIEW=2;
	/**
	 * Nap lengths in minutes; index i belongs to the i-th option view, oneView through sixView.
	 */
	private int [] delTime={0,5,10,15,20,30};
	/**
	 * Starts at -1 so the first setViewStyle call from initNapData always repaints; after
	 * construction it holds a value from 0 to 5.
	 */
	private int selectIndex=-1;
	private View mMenuView;
	private Context ctx;
	private TextView oneView;
	private TextView twoView;
	private TextView threeView;
	private TextView fourView;
	private TextView fiveView;
	private TextView sixView;
	private TextView cancelView;
	private TextView sureView;
	
	private AlarmNapSetPopuI alarmNapSetPopuI;
	
	/**
	 * napTime is in seconds; the listener receives the confirmed choice, also in seconds.
	 */
	public AlarmNapSetPopupWindow(Context context,int napTime,AlarmNapSetPopuI alarmSetPopuI) {
		super(context);
		this.ctx=context;
		this.alarmNapSetPopuI=alarmSetPopuI;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.alarm_set_nap_popu_ui, null);
		oneView=(TextView)mMenuView.findViewById(R.id.oneView);
		twoView=(TextView)mMenuView.findViewById(R.id.twoView);
		threeView=(TextView)mMenuView.findViewById(R.id.threeView);
		fourView=(TextView)mMenuView.findViewById(R.id.fourView);
		fiveView=(TextView)mMenuView.findViewById(R.id.fiveView);
		sixView=(TextView)mMenuView.findViewById(R.id.sixView);
		cancelView=(TextView)mMenuView.findViewById(R.id.cancel);
		sureView=(TextView)mMenuView.findViewById(R.id.sure);
		oneView.setOnClickListener(this);
		twoView.setOnClickListener(this);
		threeView.setOnClickListener(this);
		fourView.setOnClickListener(this);
		fiveView.setOnClickListener(this);
		sixView.setOnClickListener(this);
		cancelView.setOnClickListener(this);
		sureView.setOnClickListener(this);
		setPopu();
		initNapData(napTime);
	}
	
	private void  setPopu(){
		setContentView(mMenuView);
		setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setAnimationStyle(R.style.AnimBottom);
		// A translucent dark backdrop fills the window area behind the panel.
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		setBackgroundDrawable(dw);
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Only a touch released above the top of pop_layout, in the dimmed area, dismisses
				// the window; returning true consumes every touch on the content view, including
				// those inside the panel that reach this listener.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});
	}
	/** 
     * 按ID取得View 
     */  
    public View findViewById(int id) {  
    	// Looks views up in the inflated content, so callers can reach the popup's widgets
    	// directly.
    	return mMenuView.findViewById(id);  
    }  
    
	private void initNapData(int napTime){
		// Seconds become whole minutes by integer division. 600 becomes 10 and matches index 2,
		// and 630 also gives 10. 420 gives 7, which matches nothing and leaves index 0, the
		// 0-minute option.
		napTime=napTime/60;
		int index=0;
		int lengh=delTime.length;
		for(int i=0;i<lengh;i++){
			if(napTime==delTime[i]){
				index=i;
				break;
			}
		}
		setViewStyle(index);
		
	}  
	
	private void setViewStyle(int index){
		// Repaints only on a real change of selection; each case marks exactly one of the six
		// views as selected and clears the other five.
		if(selectIndex!=index){
			selectIndex=index;
			switch (index) {
			case 0:
				oneView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_select, 0, 0, 0);
				twoView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
				threeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
				fourView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
				fiveView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
				sixView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
				break;
				case 1:
					oneView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
					twoView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_select, 0, 0, 0);
					threeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
					fourView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
					fiveView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
					sixView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
					break;
				case 2:
					oneView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
					twoView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
					threeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_select, 0, 0, 0);
					fourView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
					fiveView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
					sixView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
					break;
				case 3:
					oneView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
					twoView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
					threeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
					fourView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_select, 0, 0, 0);
					fiveView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
					sixView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
					break;
				case 4:
					oneView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
					twoView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
					threeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
					fourView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
					fiveView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_select, 0, 0, 0);
					sixView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
					break;
				case 5:
					oneView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
					twoView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
					threeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
					fourView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
					fiveView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_unselect, 0, 0, 0);
					sixView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_napset_select, 0, 0, 0);
					break;
				default:
					break;
				}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			dismiss();
			break;
		case R.id.sure :
			// The chosen minutes go back as seconds; for example, the sixth option gives 30 * 60 =
			// 1800. selectIndex is a valid index here because the constructor always sets it.
			alarmNapSetPopuI.HandNapSet(delTime[selectIndex]*60);
			dismiss();
			break;
		case R.id.oneView :
			setViewStyle(0);
			break;
		case R.id.twoView :
			setViewStyle(1);
			break;
		case R.id.threeView :
			setViewStyle(2);
			break;
		case R.id.fourView :
			setViewStyle(3);
			break;
		case R.id.fiveView :
			setViewStyle(4);
			break;
		case R.id.sixView :
			setViewStyle(5);
			break;
		default:
			break;
		}
	}

	/**
	 * The caller implements this to receive the confirmed nap length in seconds, always a multiple
	 * of 60 taken from the table.
	 */
	public interface AlarmNapSetPopuI{
		public void HandNapSet(int napTime);
	}
	
}
