/*
 * Shows purchasable gifts, each with an icon, a name, an exchange price and a glamour value. Data
 * arrives only through refreshListView; before that, the adapter reports no items. Every third
 * item drops its right margin, which leaves 1-pixel gaps beside the other items and below all of
 * them.
 */
package com.elnera.alarm.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnera.alarm.R;
import com.elnera.alarm.model.GiftInfo;
import com.elnera.alarm.ui.fragment.BaseFragment;
import com.elnera.alarm.util.LoginRegResponseUtil;

import java.util.List;

public class BuyGiftAdapter extends BaseAdapter {
    
    private Context mContext;
    /**
     * This is null until refreshListView supplies a list, and getCount treats null as empty.
     */
    private List<GiftInfo> list;
    
    public BuyGiftAdapter(Context mContext) {
        super();
        this.mContext = mContext;
    }
    
    static final class ViewHolder{
        ImageView giftIcon;
        TextView giftName;
        TextView giftPrice;
        TextView giftGlamour;
        View giftLayout;
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup arg2) {
        ViewHolder viewHolder;
        if (view == null){
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.buy_gift_item, null);
            viewHolder.giftIcon = (ImageView)view.findViewById(R.id.buyGiftIcon);
            viewHolder.giftName = (TextView)view.findViewById(R.id.buyGiftName);
            viewHolder.giftPrice = (TextView)view.findViewById(R.id.buyGiftPrice);
            viewHolder.giftGlamour = (TextView)view.findViewById(R.id.buyGiftGlamour);
            viewHolder.giftLayout = view.findViewById(R.id.giftLayout);
            view.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)view.getTag();
        }
        
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
                (FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        // Items at positions 2, 5, 8 and so on, where position + 1 is divisible by 3, get only a
        // 1-pixel bottom margin. All other items also get a 1-pixel right margin, which draws thin
        // separators between neighbours.
        if ((position +1) % 3 ==0){
            layoutParams.setMargins(0, 0, 0, 1);
            viewHolder.giftLayout.setLayoutParams(layoutParams);
        }else{
            viewHolder.giftLayout.setLayoutParams(layoutParams);
            layoutParams.setMargins(0, 0, 1, 1);
        }
        GiftInfo giftInfo = list.get(position);
        // A null entry leaves the row's views unchanged, so a recycled view keeps the previous
        // gift's content.
        if (giftInfo != null){
            // LoginRegResponseUtil builds the icon URL from the gift info.
            BaseFragment.loadImage(LoginRegResponseUtil.getInstance().getGiftImgUrl(giftInfo), viewHolder.giftIcon);
            viewHolder.giftName.setText(giftInfo.getName());
            // The price text is the exchange value. The glamour value is shown after a fixed label
            // and a plus sign, so a value of 5 reads as the label followed by "+5".
            viewHolder.giftPrice.setText(new StringBuilder(String.valueOf(giftInfo.getExchange())).toString());
            viewHolder.giftGlamour.setText("魅力+"+giftInfo.getGlamour());
        }
        return view;
    }
    
    /**
     * A null list is ignored, and the current gifts stay shown.
     */
    public void refreshListView(List<GiftInfo> list){
        if (list != null){
            this.list = list;
            notifyDataSetChanged();
        }
    }

}
