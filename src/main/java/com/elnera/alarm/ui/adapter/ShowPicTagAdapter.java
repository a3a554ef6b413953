/*
 * Backs a full-width feed of picture and video posts, each row showing the author, a content image
 * scaled to its stored aspect ratio, the read count and time, and buttons for praise, comment,
 * chat and follow. refreshListView swaps in the data, getView binds a recycled row through a
 * ViewHolder, and BtnClickListener routes each button: comment and chat open other screens, while
 * praise and follow start a TagListAsyncTask whose callback updates that same TextView and post.
 * Follow state is kept both in each post's concern state and in the attention view's tag, with 0
 * not followed, 1 followed, 2 follow pending and 3 unfollow pending; updateAttention writes it to
 * every post by the same author and redraws the list.
 */
package com.elnera.alarm.ui.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.elnera.alarm.R;
import com.elnera.alarm.dao.UserDao;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.http.AsyncTask;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.TagListAsyncTask;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.LimitShowInfo;
import com.elnera.alarm.model.User;
import com.elnera.alarm.ui.activity.HomePageUi;
import com.elnera.alarm.ui.activity.LimitShowBrowserUi;
import com.elnera.alarm.ui.activity.MessageUi;
import com.elnera.alarm.ui.flowview.ScaleImageView;
import com.elnera.alarm.ui.fragment.BaseFragment;
import com.elnera.alarm.ui.view.MyDialog;
import com.elnera.alarm.util.ExpressionUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.LogUtil;
import com.elnera.alarm.util.StringUtil;
import com.elnera.alarm.util.TimeUtil;
import com.elnera.alarm.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ShowPicTagAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Starts empty, so getCount is 0 until refreshListView supplies data; that method then
     * replaces the reference rather than copying the list.
     */
    private List<LimitShowInfo> list = new ArrayList<LimitShowInfo>();
    private LayoutInflater inflater;
    private SimpleDateFormat simpleDateFormat;
    private int imgWidth;

    /**
     * Request flags passed to TagListAsyncTask and handed back to the callback, which switches on
     * them to choose praise or follow handling.
     */
    public final static int PRAISEHTTPWORK = 0;
    public final static int ATTANTIONHTTPWORK = 1;

    public ShowPicTagAdapter(Context mContext) {
        this.mContext = mContext;
        this.inflater = LayoutInflater.from(mContext);
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The content image spans the screen minus 8 dp on each side; for example, 720 - 2 * 8 =
        // 704 pixels at a density where 8 dp equals 8 pixels.
        imgWidth = Constant.screenWidth - Utils.dip2px(8.0F) * 2;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself rather than the post; code that needs the post reads the
        // list.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.show_pic_tag_item_layout, null);
            holder.headImage = (ImageView) view.findViewById(R.id.headImage);
            holder.attention = (TextView) view.findViewById(R.id.attention);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.read_count = (TextView) view.findViewById(R.id.read_count);
            holder.read_time = (TextView) view.findViewById(R.id.read_time);
            holder.contentImage = (ScaleImageView) view.findViewById(R.id.contentImage);
            holder.contentText = (TextView) view.findViewById(R.id.describe);
            holder.support = (TextView) view.findViewById(R.id.support);
            holder.comment = (TextView) view.findViewById(R.id.comment);
            holder.chat = (TextView) view.findViewById(R.id.chat);
            holder.videoIcon = view.findViewById(R.id.videoIcon);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final LimitShowInfo info = list.get(i);
        holder.contentImage.setImageWidth(imgWidth);
        int imgHeight = imgWidth;
        // Image names may end in "$WIDTHxHEIGHT.ext". The part between the last '$' and the last
        // '.' gives the source size, and the height keeps that ratio at the row width: for
        // imgWidth 704 and "...$640x480.jpg", 704 / 640.0 = 1.1, and 1.1 * 480 = 528. Without a
        // '$' the image stays square.
        int pos = info.getImg().lastIndexOf("$");
        if (pos != -1) {
            String size = info.getImg().substring(pos + 1, info.getImg().lastIndexOf("."));
            String[] sizeArray = size.split("x");
            imgHeight = (int) ((imgWidth / (Double.valueOf(sizeArray[0]))) * Integer.valueOf(sizeArray[1]));
        }
        if (info.getPublishType() == 0) {
            holder.videoIcon.setVisibility(View.GONE);
        } else {
            holder.videoIcon.setVisibility(View.VISIBLE);
        }
        holder.contentImage.setImageHeight(imgHeight);
        BaseFragment.loadImage(info.getImg(), holder.contentImage, getDisplayImageOptions(info.getNoRights()));
        BaseFragment.loadHeadImage(info.getUser().getUserID() + File.separator + info.getUser().getImg(), holder.headImage, info.getUser().getSex());

        holder.headImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, HomePageUi.class);
                intent.putExtra("userID", info.getUser().getUserID());
                mContext.startActivity(intent);
            }
        });

        holder.contentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, LimitShowBrowserUi.class);
                intent.putExtra("limitShowInfo", info);
                intent.putExtra("type", Constant.DETAILS_TYPE_SELFIE);
                mContext.startActivity(intent);
            }
        });

        holder.name.setText(ExpressionUtil.convetAllFaceToStr(mContext, info.getUser().getUname()));
        holder.contentText.setText(info.getContent());
        holder.support.setText(info.getPraiseCount() + "");
        // Each bind creates new listeners that hold this row's views and post, so clicks on a
        // recycled row act on the post it now shows.
        holder.support.setOnClickListener(new BtnClickListener(holder.support, info));
        holder.attention.setOnClickListener(new BtnClickListener(holder.attention, info));
        int attentionState = info.getConcernState();
        // The tag holds the follow state as an Integer here, while the network callback stores
        // Strings; onClick reads the tag through toString, so both forms compare equal to "0".
        holder.attention.setTag(attentionState);
        // Only state 0 uses the unfollowed background; followed and both pending states use the
        // followed one. The labels read follow, followed, following and unfollowing, and any other
        // value keeps the recycled view's label.
        holder.attention.setBackgroundResource(attentionState == 0 ? R.drawable.attention_bg : R.drawable.attentioned_bg);
        switch (attentionState) {
            case 0:
                holder.attention.setText("关注");
                break;

            case 1:
                holder.attention.setText("已关注");
                break;

            case 2:
                holder.attention.setText("关注中");
                break;

            case 3:
                holder.attention.setText("取消关注中");
                break;

            default:
                break;
        }

        holder.chat.setOnClickListener(new BtnClickListener(holder.chat, info));
        holder.comment.setOnClickListener(new BtnClickListener(holder.comment, info));
        holder.read_count.setText(info.getReadTimes() + "人阅读");
        holder.read_time.setText(TimeUtil.convertTimeToStr(info.getCreateTime()));
        return view;
    }

    /**
     * One instance is built for each button of a row; onClick dispatches on the ID of the TextView
     * given at construction, not on the view passed in.
     */
    private class BtnClickListener implements View.OnClickListener {

        private LimitShowInfo info;
        private TextView textView;

        private BtnClickListener(TextView textView, LimitShowInfo info) {
            this.textView = textView;
            this.info = info;
        }

        @Override
        public void onClick(View view) {
            switch (textView.getId()) {
                case R.id.support:
                    // Praise is skipped once setPraiseBtnState has made the button unclickable
                    // after a successful praise.
                    if (textView.isClickable()) {
                        String url = Url.getUri(Url.PRAISE_LIMIT_SHOW, 8002);
                        // The URL template is filled with the post key and then the author's user
                        // ID, in that order.
                        url = String.format(url, info.getKey(), info.getUser().getUserID());
                        addAsyncTask(url, PRAISEHTTPWORK, RestfulHelper.RequestMethod.GET, textView, info);
                    }
                    break;

                case R.id.comment:
                    // Opens the same detail screen as tapping the image, with the extra comment
                    // flag set to true.
                    Intent intent = new Intent(mContext, LimitShowBrowserUi.class);
                    intent.putExtra("limitShowInfo", info);
                    intent.putExtra("type", Constant.DETAILS_TYPE_SELFIE);
                    intent.putExtra("comment", true);
                    mContext.startActivity(intent);
                    break;

                case R.id.chat:
                    //chat with user
                    if (info.getUser().getUserID() == AlarmApplication.getInstance().getLoginUser().getUserID()) {
                        //self cannot message self
                        Toast.makeText(mContext, R.string.self_cannot_message_self_hint_title, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The author is stored through UserDao before MessageUi opens, and MessageUi
                    // is passed only the user ID.
                    UserDao.getInstance().saveUser(info.getUser());
                    Intent intent1 = new Intent(mContext, MessageUi.class);
                    intent1.putExtra("keyID", info.getUser().getUserID());
                    mContext.startActivity(intent1);
                    break;

                case R.id.attention:
                    // IsSelf is false when no user is logged in, so the follow goes ahead in that
                    // case.
                    if (IsSelf(info.getUser().getUserID())) {
                        //self cannot attention self
                        Toast.makeText(mContext, R.string.self_cannot_attention_self_hint_title, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String tag = textView.getTag().toString();
                    // Only tag 0 starts a follow; any other state opens the unfollow confirmation
                    // instead.
                    if ("0".equals(tag)) {
                        // The button shows the pending state at once and is made unclickable.
                        // updateAttention marks every post by this author as 2 before the request
                        // goes out, so the callback can tell a follow from an unfollow by the
                        // post's state.
                        textView.setText("关注中...");
                        textView.setTag(2);
                        textView.setClickable(false);
                        updateAttention(info.getUser().getUserID(), 2);
                        String url = Url.getUri(Url.ADD_FRIEND);
                        url = String.format(url, info.getUser().getUserID());
                        addAsyncTask(url, ATTANTIONHTTPWORK, RestfulHelper.RequestMethod.GET, textView, info);
                    } else {
                        showInfoDialog(textView, info);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Matches by author ID, not by post, so every row by one author shows the same follow state;
     * notifyDataSetChanged then rebinds the visible rows from the model.
     */
    private void updateAttention(int userid, int state) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getUser().getUserID() == userid) {
                list.get(i).setConcernState(state);
            }
        }
        notifyDataSetChanged();

    }

    /**
     * Praised shows the hover icon and blocks further taps; not praised restores the plain icon
     * and allows taps again.
     */
    private void setPraiseBtnState(TextView mPraiseAndBudBtn, boolean isPraised){
        Drawable praiseIconDrawable = null;
        if (isPraised) {
            praiseIconDrawable = mContext.getResources().getDrawable(R.drawable.praise_icon_hover);
            mPraiseAndBudBtn.setCompoundDrawablesWithIntrinsicBounds(praiseIconDrawable, null, null, null);
            mPraiseAndBudBtn.setClickable(false);

        } else {
            praiseIconDrawable = mContext.getResources().getDrawable(R.drawable.praise_icon);
            mPraiseAndBudBtn.setCompoundDrawablesWithIntrinsicBounds(praiseIconDrawable, null, null, null);
            mPraiseAndBudBtn.setClickable(true);
        }
    }

    /**
     * Confirms an unfollow. On confirm, the view and every post by the author move to state 3
     * before DEL_FRIEND is requested; cancel only closes the dialog. Any exception while building
     * or showing the dialog is printed and then swallowed.
     */
    public void showInfoDialog(final TextView textView, final LimitShowInfo info) {
        try {
            MyDialog.Builder builder = new MyDialog.Builder(mContext);
            builder.setTitle("确定取消关注TA吗?");

            builder.setPositiveButton(mContext.getString(R.string.suredesc), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    textView.setText("取消关注中...");
                    textView.setTag(3);
                    textView.setClickable(false);
                    updateAttention(info.getUser().getUserID(), 3);
                    String url = Url.getUri(Url.DEL_FRIEND);
                    url = String.format(url, info.getUser().getUserID());
                    addAsyncTask(url, ATTANTIONHTTPWORK, RestfulHelper.RequestMethod.GET, textView, info);
                }
            });
            builder.setNegativeButton(mContext.getString(R.string.exitdesc), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setAnim(R.style.myDialogAnimStyle);
            builder.setCancelable(true);

            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class ViewHolder {
        ImageView headImage;
        ScaleImageView contentImage;
        TextView name;
        TextView contentText;
        TextView support;
        TextView attention;
        TextView read_count;
        TextView comment;
        TextView read_time;
        TextView chat;
        View videoIcon;
    }

    /**
     * Each bind gets new options that cache in memory and on disk, follow EXIF orientation and
     * decode as RGB_565 at 2 bytes per pixel.
     */
    private DisplayImageOptions getDisplayImageOptions(int rights) {
        return new DisplayImageOptions.Builder().showImageOnLoading(getRandomBg())
                .cacheInMemory(true).cacheOnDisc(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }


    public int getRandomBg() {
        int length = itemBgs.length;
        int index = (int) (Math.random() * length);
        // Math.random returns a value in [0, 1), so the index into the five backgrounds is 0 to 4.
        return itemBgs[index];
    }

    public void refreshListView(List<LimitShowInfo> list) {
        // A null list is ignored and the current data stays.
        if (list != null) {
            this.list = list;
            notifyDataSetChanged();
        }
    }

    private boolean IsSelf(int userID) {
        // Checks for a null login user first, so the comparison runs only when someone is logged
        // in.
        return (getUser() != null) && getUser().getUserID() == userID;
    }

    public User getUser() {
        return AlarmApplication.getInstance().getLoginUser();
    }

    /**
     * An empty URL is only logged. Otherwise the task runs on the thread pool executor, and the
     * TextView and post travel through the task back into handleNetWorkData, so the callback
     * updates the same button and model that started the request.
     */
    private void addAsyncTask(String url, int requestFlag, RestfulHelper.RequestMethod requestMothod, final TextView textView, final LimitShowInfo limitShowInfo) {
        if (!StringUtil.isEmptyString(url)) {
            new TagListAsyncTask(requestFlag, requestMothod,
                    new TagListAsyncTask.MbmAsyncTaskCb() {
                        @Override
                        public void handleNetWorkData(int requestFlag, String response, TextView textView, LimitShowInfo limitShowInfo) {
                            // An empty response is reported as a network failure and leaves the
                            // view and model unchanged, so a pending follow state stays as it is.
                            if (StringUtil.isEmptyString(response)) {
                                Toast.makeText(mContext, "网络连接失败~", Toast.LENGTH_SHORT).show();
                            } else {
                                int code = JsonUtil.getCode(response);
                                // Code 0 means success; the application-wide refreshAllShow flag
                                // is set after any successful praise or follow change.
                                if (code == 0) {
                                    AlarmApplication.refreshAllShow = true;
                                    switch (requestFlag) {
                                        case PRAISEHTTPWORK:
                                            // The praise count is incremented by one, for example
                                            // from 7 to 8, and the new value is written to both
                                            // the model and the button.
                                            limitShowInfo.setPraiseCount(Integer.valueOf(limitShowInfo.getPraiseCount()) + 1);
                                            textView.setText(limitShowInfo.getPraiseCount() + "");
                                            Toast.makeText(mContext, R.string.praise_success_title, Toast.LENGTH_SHORT).show();
                                            setPraiseBtnState(textView, true);
                                            break;
                                        case ATTANTIONHTTPWORK:
                                            textView.setClickable(true);
                                            // The post's state shows which request finished: 2
                                            // means a follow, so the result is 1; any other state,
                                            // such as 3 for an unfollow, gives 0. updateAttention
                                            // then applies that result to every post by the
                                            // author.
                                            if (limitShowInfo.getConcernState() == 2) {
                                                textView.setTag("1");
                                            } else {
                                                textView.setTag("0");
                                            }
                                            String tag = textView.getTag().toString();
                                            textView.setBackgroundResource(!"2".equals(tag) ? R.drawable.attentioned_bg : R.drawable.attention_bg);
                                            textView.setText("2".equals(tag) ? "已关注" : "关注");
                                            textView.setTag("2".equals(tag) ? "1" : "0");
                                            updateAttention(limitShowInfo.getUser().getUserID(), Integer.parseInt(tag));
                                            break;

                                        default:
                                            break;
                                    }

                                } else {
                                    switch (requestFlag) {
                                        case PRAISEHTTPWORK:
                                            // Code 44 gets its own already-praised message; no
                                            // praise error changes the count or the icon.
                                            if (code == 44) {
                                                Toast.makeText(mContext, R.string.already_praise_title, Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(mContext, "点赞失败~", Toast.LENGTH_SHORT).show();
                                            }
                                            break;
                                        case ATTANTIONHTTPWORK:
                                            textView.setClickable(true);
                                            // Code 84 is handled as a completed follow: the tag,
                                            // the background and every post by the author are set
                                            // to 1.
                                            if (code == 84) {
                                                textView.setTag(1);
                                                textView.setBackgroundResource(R.drawable.attentioned_bg);
                                                updateAttention(limitShowInfo.getUser().getUserID(), 1);
                                            } else {
                                                // Otherwise the view and the model roll back: a pending follow
                                                // returns to 0 and anything else to 1, each with its
                                                // own failure toast.
                                                String tag = String.valueOf(limitShowInfo.getConcernState());
                                                textView.setBackgroundResource(!"2".equals(tag) ? R.drawable.attentioned_bg : R.drawable.attention_bg);
                                                textView.setText("2".equals(tag) ? "已关注" : "关注");
                                                if (tag.equals("2")) {
                                                    textView.setTag("0");
                                                    updateAttention(limitShowInfo.getUser().getUserID(), 0);
                                                    Toast.makeText(mContext, "关注失败~", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    textView.setTag("1");
                                                    updateAttention(limitShowInfo.getUser().getUserID(), 1);
                                                    Toast.makeText(mContext, "取消关注失败~", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                            break;

                                        default:
                                            break;
                                    }

                                }

                            }

                        }
                    }, textView, limitShowInfo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

        } else {
            LogUtil.log(LogUtil.LOG_ENUM.INFO + "传入的url非法：" + url);
        }
    }

    /**
     * Placeholder backgrounds for image loading; getRandomBg picks one of them for each bind.
     */
    private static Integer[] itemBgs = new Integer[]{R.drawable.limit_show_item_bg1, R.drawable.limit_show_item_bg2, R.drawable.limit_show_item_bg3,
            R.drawable.limit_show_item_bg4, R.drawable.limit_show_item_bg5};

}
