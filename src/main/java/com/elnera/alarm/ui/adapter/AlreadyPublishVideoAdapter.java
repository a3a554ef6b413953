/*
 * Lists the user's published videos, one row per AlreadyPulishVideoInfo. Each row shows a
 * thumbnail, the reply, read and praise counts, the tag name, the publish time and a state badge.
 * The row's styling depends on state: 0 shows the collect count with set-alarm styling, and 3 or
 * any other value shows a purple badge with a rejected or under-review title. Tapping the
 * thumbnail asks the owning AlreadyPublishFragment to play the video, and refreshView swaps in a
 * new list.
 */
package com.elnera.alarm.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnera.alarm.R;
import com.elnera.alarm.model.AlreadyPulishVideoInfo;
import com.elnera.alarm.ui.fragment.AlreadyPublishFragment;
import com.elnera.alarm.ui.fragment.BaseFragment;

import java.text.SimpleDateFormat;
import java.util.List;

public class AlreadyPublishVideoAdapter extends BaseAdapter{
    
    /**
     * One formatter is shared by every row; its pattern gives year, month, day, hours and minutes,
     * with no seconds.
     */
    private SimpleDateFormat simpleDateFormat;
    private LayoutInflater layout;
    private List<AlreadyPulishVideoInfo> lst;
    /**
     * The fragment supplies the resources used for colours and handles video playback on tap.
     */
    private AlreadyPublishFragment ctx;
    
    public AlreadyPublishVideoAdapter(AlreadyPublishFragment context,List<AlreadyPulishVideoInfo> lst){
        layout = LayoutInflater.from(context.getActivity());
        this.lst = lst;
        this.ctx = context;
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    }
    
    public class ViewHolder{        
        private ImageView photo;
        private TextView tagName,commentCount,readCount,praiseCount,pubishTime,stateIcon,setAlarmCount;
        private View photoLayout,setAlarmCountLayout;
    }

    @Override
    public int getCount() {
        return lst.size();
    }

    @Override
    public Object getItem(int position) {
        return lst.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AlreadyPulishVideoInfo videoInfo = lst.get(position);
        ViewHolder holder = null;
        // Inflated rows keep their child views in a ViewHolder stored as the view's tag. Recycled
        // rows reuse it, and every field below is rebound.
        if (convertView == null){
            convertView = layout.inflate(R.layout.already_publish_video_lst_item, null);
            holder = new ViewHolder();
            holder.photoLayout = convertView.findViewById(R.id.photoLayout);
            holder.photo = (ImageView) convertView.findViewById(R.id.photo);
            holder.commentCount = (TextView) convertView.findViewById(R.id.commentCount);
            holder.readCount = (TextView) convertView.findViewById(R.id.readCount);
            holder.praiseCount = (TextView) convertView.findViewById(R.id.praiseCount);
            holder.pubishTime = (TextView) convertView.findViewById(R.id.pubishTime);
            holder.stateIcon = (TextView) convertView.findViewById(R.id.stateIcon);
            holder.tagName = (TextView) convertView.findViewById(R.id.tagName);
            holder.setAlarmCount = (TextView) convertView.findViewById(R.id.setAlarmCount);
            holder.setAlarmCountLayout = convertView.findViewById(R.id.setAlarmCountLayout);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        
        BaseFragment.loadImage(videoInfo.img, holder.photo);
        holder.commentCount.setText(String.valueOf(videoInfo.replyCount));
        holder.readCount.setText(String.valueOf(videoInfo.readTimes));
        holder.praiseCount.setText(String.valueOf(videoInfo.praiseCount));
        holder.tagName.setText(videoInfo.tagName);
        holder.pubishTime.setText(simpleDateFormat.format(videoInfo.createTime));
        
        // Each branch sets visibility, text, colour and background, so a recycled row keeps
        // nothing from its previous state.
        if (videoInfo.state == 0){
            //正常状态
            holder.setAlarmCount.setVisibility(View.VISIBLE);
            // Shows the collect count followed by a fixed suffix character, so a count of 12
            // becomes "12人".
            holder.setAlarmCount.setText(new StringBuilder(String.valueOf(videoInfo.collectCount)).append("人").toString());
            holder.stateIcon.setText(R.string.set_alarm);
            holder.stateIcon.setTextColor(ctx.getResources().getColor(R.color.alarm_lst_repeat_text));
            holder.setAlarmCountLayout.setBackgroundResource(R.drawable.set_alarm_count_bg);
        }else if(videoInfo.state == 3){
            //未通过状态
            holder.setAlarmCount.setVisibility(View.GONE);
            holder.stateIcon.setText(R.string.no_pass_title);
            holder.stateIcon.setTextColor(ctx.getResources().getColor(R.color.white));
            holder.setAlarmCountLayout.setBackgroundResource(R.drawable.purple_rectangle_bg);
        }else{
            //正在审核
            holder.setAlarmCount.setVisibility(View.GONE);
            holder.stateIcon.setText(R.string.checking_title);
            holder.stateIcon.setTextColor(ctx.getResources().getColor(R.color.white));
            holder.setAlarmCountLayout.setBackgroundResource(R.drawable.purple_rectangle_bg);
        }
        
        // The listener captures this position's video info, and a new one is set on each bind, so
        // a recycled row plays its current video.
        holder.photoLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ctx.playVideo(videoInfo.video, videoInfo.img);
            }
        });
        return convertView;
    }
    
    /**
     * A null list is ignored, and the old data stays shown.
     */
    public void refreshView(List<AlreadyPulishVideoInfo> list){
        if (list != null){
            this.lst = list;
            notifyDataSetChanged();
        }
    }
}
