/*
 * Shows the user's alarm list and keeps it in step with the stored alarms. onCreateView inflates
 * the layout, builds the adapter over the shared alarmList, starts a background load and registers
 * a receiver for the "UPDATE_ALARM_UI" broadcast. Each load runs on a new thread that reads the
 * alarms for the stored "userid" setting and posts them through MyHandler, which refills alarmList
 * on the main thread. A load also follows each matching broadcast and each OK result for
 * ALARM_SETTING_REQUEST, the request used when an item is tapped to open the alarm settings
 * screen.
 */
package com.elnera.alarm.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baidu.mobstat.StatService;
import com.elnera.alarm.R;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.ClockInfo;
import com.elnera.alarm.service.ClockService;
import com.elnera.alarm.ui.activity.AlarmSettingActivity;
import com.elnera.alarm.ui.activity.AlarmVideoSetUi;
import com.elnera.alarm.ui.adapter.ClockLstAdapter;
import com.elnera.alarm.ui.view.VideoPlayDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MyAlarmLstFragment extends MainViewFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    public static final int ALARM_SETTING_REQUEST = 1;
    private ListView listView;
    Calendar cal = Calendar.getInstance();
    final int DIALOG_TIME = 0;
    /**
     * The one list instance handed to the adapter in intView; loads clear and refill it in place
     * rather than replacing it, so the adapter and this field keep pointing at the same data.
     */
    private List<ClockInfo> alarmList = new ArrayList<ClockInfo>();
    private ClockLstAdapter adapter = null;
    private Handler handler = null;
    private UpdateReceiver updateReceiver = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.alarm_ui, container, false);
        // The handler must exist before initCacheData runs, because the loader thread posts its
        // result through it.
        handler = new MyHandler(this);
        intView(view);
        initCacheData();
        // The null check stops a second onCreateView from registering another receiver while the
        // first is still registered.
        if (updateReceiver == null) {
            updateReceiver = new UpdateReceiver();
            IntentFilter intentFilter = new IntentFilter("UPDATE_ALARM_UI");
            getActivity().registerReceiver(updateReceiver, intentFilter);
        }
        return view;
    }

    private void intView(View view) {
        listView = (ListView) view.findViewById(R.id.clockLst);
        adapter = new ClockLstAdapter(this, alarmList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        view.findViewById(R.id.addBtn).setOnClickListener(this);
    }

    private void initCacheData() {
        new Thread() {

            @Override
            public void run() {
                // Runs off the main thread; the user id comes from the "userid" setting and
                // defaults to 0 when none is stored.
                List<ClockInfo> list = ClockService.getInstance().getAlarmList(false,
                        AlarmApplication.getInstance().getSettings().getInt("userid", 0));
                Bundle bundle = new Bundle();
                // The result is cast to ArrayList so it can be stored as Serializable, so
                // getAlarmList must return an ArrayList here or this cast throws.
                bundle.putSerializable("clockLst", (ArrayList<ClockInfo>) list);
                Message message = handler.obtainMessage(1, bundle);
                handler.sendMessage(message);
            }

        }.start();
    }

    /**
     * Static, and holding only a weak reference, so a pending message does not keep the fragment
     * alive; once the fragment is collected, the message is dropped.
     */
    static class MyHandler extends Handler {
        private WeakReference<MyAlarmLstFragment> reference;

        public MyHandler(MyAlarmLstFragment fragment) {
            reference = new WeakReference<MyAlarmLstFragment>(fragment);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            MyAlarmLstFragment fragment = reference.get();
            if (fragment != null) {
                Bundle bundle = (Bundle) msg.obj;

                List<ClockInfo> list = (List<ClockInfo>) bundle.get("clockLst");
                // A null list leaves the shown alarms unchanged; a non-null one, even an empty
                // one, replaces them all.
                if (list != null) {
                    fragment.alarmList.clear();
                    fragment.alarmList.addAll(list);
                    fragment.adapter.refreshListView(fragment.alarmList);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.addBtn:
            StatService.onEvent(getActivity(), "alarmSetting_alarmVideoSetUI", "闹钟选择");
            // With no login user, the user is sent to gotoIndex instead of the alarm chooser.
            if (AlarmApplication.getInstance().getLoginUser() == null) {
                gotoIndex();
                break;
            }
            Intent intent = new Intent(getActivity(), AlarmVideoSetUi.class);
            intent.putExtra("type", 0);
            startActivity(intent);
            break;
        default:
            break;
        }
    }

    public void playVideo(String videoPath, String videoImgPath) {
        new VideoPlayDialog(getActivity(), R.style.videoPlayDialog).playVideo(videoPath, videoImgPath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for the settings request reloads; a cancelled edit leaves the list as
        // it is.
        if (ALARM_SETTING_REQUEST == requestCode && Activity.RESULT_OK == resultCode) {
            initCacheData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the one registration made in onCreateView; a later onCreateView registers anew.
        getActivity().unregisterReceiver(updateReceiver);
        updateReceiver = null;
    }

    class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any matching broadcast reloads the whole list from ClockService, with no diffing.
            initCacheData();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        StatService.onEvent(getActivity(), "myAlarmUI_alarmSettingUI", "设置闹钟");
        Intent intent = new Intent(getActivity(), AlarmSettingActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("mode", 2);
        // position is used directly as an index into alarmList, and the selected ClockInfo is
        // passed along with the "mode" extra set to 2.
        intent.putExtra("alarm", alarmList.get(position));
        // Started through the parent fragment with ALARM_SETTING_REQUEST, the same code that
        // onActivityResult here checks for.
        getParentFragment().startActivityForResult(intent, ALARM_SETTING_REQUEST);
    }

    /**
     * Nothing is done on resume or pause; the list changes only through loads, broadcasts and
     * results.
     */
    @Override
    public void resumeMethod() {

    }

    @Override
    public void pauseMethod() {

    }

}
