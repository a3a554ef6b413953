/*
 * Backs a list in which each row shows one tag's name and a horizontal strip of images fetched
 * from the server for that tag. getView binds a row and either draws the strip from limitshowMap
 * or, when the tag has no cached result, calls addAsyncTack. That method's TagAsyncTask callback
 * parses the response, stores it in limitshowMap and builds the strip. Each row's ViewHolder
 * records the tag it currently shows, so a response that arrives after the row was recycled for
 * another tag is dropped. Tapping an image opens ShowPicTagUi with the tag's cached list and the
 * image's position; refreshView replaces the tags and empties the cache.
 */
package com.elnera.alarm.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.elnera.alarm.R;
import com.elnera.alarm.http.AsyncTask;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.TagAsyncTask;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.LimitShowInfo;
import com.elnera.alarm.model.TagModel;
import com.elnera.alarm.ui.activity.ShowPicTagUi;
import com.elnera.alarm.ui.fragment.BaseFragment;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.LogUtil;
import com.elnera.alarm.util.StringUtil;
import com.elnera.alarm.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AllShowAdapter extends BaseAdapter {
    private Context context;
    /**
     * Every task started by addAsyncTack is appended here, and this class never removes one.
     */
    public List<TagAsyncTask> taskList = new ArrayList<TagAsyncTask>();
    /**
     * Fetched image lists keyed by tag id. A missing key is what makes getView start a request,
     * and only a successful, parsable response fills it.
     */
    private HashMap<Integer, ArrayList<LimitShowInfo>> limitshowMap = new HashMap<Integer,ArrayList<LimitShowInfo>>();
    private ArrayList<TagModel> alarmvideoList;
    /**
     * Placeholder backgrounds; one is picked at random for each image while it loads.
     */
    private static Integer[] itemBgs= new Integer[]{R.drawable.limit_show_item_bg1,R.drawable.limit_show_item_bg2, R.drawable.limit_show_item_bg3, R.drawable.limit_show_item_bg4, R.drawable.limit_show_item_bg5};

    public AllShowAdapter(Context context,ArrayList<TagModel> alarmvideoList){
        this.context = context;
        this.alarmvideoList = alarmvideoList;
    }

    @Override
    public int getCount() {
        return alarmvideoList.size();
    }

    @Override
    public Object getItem(int i) {
        return alarmvideoList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position itself serves as the id.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // Rows are recycled. A fresh view is inflated and its child views are cached in a
        // ViewHolder kept as the view's tag, while a reused view gets its holder back and
        // everything below is rebound for position i.
        if (convertView == null){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.all_show_item, null);
            holder.container = (LinearLayout)convertView.findViewById(R.id.recyclerview);
            holder.textView = (TextView)convertView.findViewById(R.id.tag_name);
            holder.progressBar = (ProgressBar)convertView.findViewById(R.id.progress);
            holder.errorLayout = (LinearLayout)convertView.findViewById(R.id.nodata);
            holder.retry = (Button)convertView.findViewById(R.id.retryBtn);
            holder.horizontalScrollView = (HorizontalScrollView)convertView.findViewById(R.id.scrollView);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        final TagModel  tagModel= alarmvideoList.get(i);
        holder.textView.setText("#"+tagModel.getName());
        // This must be set before any request starts, because the response callback compares this
        // id with the tag it asked for and ignores the result when they differ.
        holder.tagId = tagModel.getTagId();
        // Until a result is stored, every getView call for this tag starts another request, since
        // nothing marks a request as already running. The endpoint is formatted with 1 and the tag
        // id.
        if (limitshowMap.get(tagModel.getTagId()) == null){
            String url = Url.getUri(Url.GETSHOWBYTAG);
            url = String.format(url,1,tagModel.getTagId());
            addAsyncTack(tagModel.getTagId(), url, "", RestfulHelper.RequestMethod.GET, holder,tagModel);
        }else{
            // The strip is cleared first because a recycled row still holds the previous tag's
            // images.
            holder.container.removeAllViews();
            showTagView(holder);
            final ArrayList<LimitShowInfo> mList = limitshowMap.get(tagModel.getTagId());
            for (int k = 0;k < mList.size();k++){
                final ImageView imageView = new ImageView(context);
                imageView.setTag(tagModel.getTagId());
                // Each thumbnail is 100 dp square, converted by Utils.dip2px, while the left
                // margin of 10 is in raw pixels.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.dip2px(100),Utils.dip2px(100));
                params.leftMargin = 10;
                imageView.setLayoutParams(params);
                holder.container.addView(imageView);
                BaseFragment.loadImage(mList.get(k).getImg(), imageView, getDisplayImageOptions());
                // Right after clearing and appending, the child index equals k, so the third image
                // gets index 2; this tells the viewer which item to open at.
                final int index = holder.container.indexOfChild(imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(context,ShowPicTagUi.class);
                        intent.putExtra("title",tagModel.getName());
                        intent.putExtra("tagCode",String.valueOf(tagModel.getTagId()));
                        intent.putExtra("index",index);
                        // The list is looked up in the cache by the image's stored tag id when the
                        // tap happens, so it reflects whatever limitshowMap holds at that time.
                        intent.putParcelableArrayListExtra("tagList",limitshowMap.get(imageView.getTag()));
                        context.startActivity(intent);
                    }
                });
            }
        }
        // A new listener is bound on every call so that a recycled row retries the tag it now
        // shows, not the one it was created for.
        holder.retry.setOnClickListener(new RetryListener(holder,tagModel));
        return convertView;
    }

    /**
     * Replaces the data and clears every cached image list, so each visible row fetches again on
     * its next bind.
     */
    public void refreshView(ArrayList<TagModel> list){
        this.alarmvideoList = list;
        limitshowMap.clear();
        notifyDataSetChanged();
    }

    /**
     * Retry handler for a row's no-data view. It shows the spinner, then repeats the same request
     * that getView makes.
     */
    private class RetryListener implements View.OnClickListener{

        private ViewHolder viewHolder;
        private TagModel tagModel;

        private RetryListener(ViewHolder viewHolder,TagModel tagModel){
            this.viewHolder = viewHolder;
            this.tagModel = tagModel;
        }

        @Override
        public void onClick(View view) {
            showProgressView(viewHolder);
            String url = Url.getUri(Url.GETSHOWBYTAG);
            url = String.format(url,1,tagModel.getTagId());
            addAsyncTack(tagModel.getTagId(), url, "", RestfulHelper.RequestMethod.GET, viewHolder,tagModel);
        }
    }

    /**
     * Cached child views of one row, plus the id of the tag the row is currently bound to.
     */
    public class ViewHolder{
        private LinearLayout container;
        private TextView textView;
        private Button retry;
        private ProgressBar progressBar;
        private LinearLayout errorLayout;
        private HorizontalScrollView horizontalScrollView;
        private int tagId;
    }

    /**
     * The three show methods switch a row among its error/retry layout, its progress spinner and
     * its image strip, each making one of them visible and hiding the other two.
     */
    private void showNodataView(ViewHolder viewHolder){
        viewHolder.errorLayout.setVisibility(View.VISIBLE);
        viewHolder.progressBar.setVisibility(View.GONE);
        viewHolder.horizontalScrollView.setVisibility(View.GONE);
    }

    private void showTagView(ViewHolder viewHolder){
        viewHolder.errorLayout.setVisibility(View.GONE);
        viewHolder.progressBar.setVisibility(View.GONE);
        viewHolder.horizontalScrollView.setVisibility(View.VISIBLE);
    }

    private void showProgressView(ViewHolder viewHolder){
        viewHolder.errorLayout.setVisibility(View.GONE);
        viewHolder.progressBar.setVisibility(View.VISIBLE);
        viewHolder.horizontalScrollView.setVisibility(View.GONE);
    }

    /**
     * A new options object is built per image so that each image gets its own randomly chosen
     * loading background. Images are cached in memory and on disk and decoded as RGB_565.
     */
    private DisplayImageOptions getDisplayImageOptions(){
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(getRandomBg())
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    public int getRandomBg(){
        int len = itemBgs.length;
        // Math.random() is in [0, 1), so the index runs from 0 to len - 1. With five backgrounds,
        // a draw of 0.73 gives 3.65, which truncates to 3, the fourth drawable.
        int random = (int)(Math.random() * len);
        return itemBgs[random];
    }

    /**
     * 创建并启动按标签加载作品的异步任务，结果填充到对应的行视图中
     */
    public void addAsyncTack(int requestFlag,String url,
             String flagStr,RestfulHelper.RequestMethod requestMethod
            ,final ViewHolder holder,final TagModel tagModel){

        // An empty url starts nothing and is only logged. Otherwise the task is run with
        // AsyncTask.THREAD_POOL_EXECUTOR, and the tag id is passed as the request flag that the
        // callback checks.
        if(!StringUtil.isEmptyString(url)){
            LogUtil.log(LogUtil.LOG_ENUM.INFO, "创建新的下载任务");
            TagAsyncTask task = new TagAsyncTask(
                    requestFlag, requestMethod, new TagAsyncTask.MbmAsyncTaskCb() {
                @Override
                public void preRequest() {
                }

                @Override
                public void handleNetWorkData(String result, int requestFlag, String flagCode,final ViewHolder viewHolder,final TagModel tagModel) {
                    // Drops the response when the row has since been rebound to a different tag.
                    // The result is then not cached either, so the tag is fetched again the next
                    // time it is bound without an entry.
                    if (viewHolder.tagId != requestFlag) {
                        return;
                    }
                    int code = JsonUtil.getCode(result);
                    // Any nonzero code from JsonUtil.getCode shows the no-data view with its retry
                    // button.
                    if(code!=0){
                        //服务器返回错误码
                        showNodataView(viewHolder);
                    }
                    else {
                        String data = JsonUtil.getString(result, "videos");
                        // The "videos" field is parsed into LimitShowInfo items. A null result
                        // shows the no-data view, while an empty list shows an empty strip and is
                        // still cached.
                        final ArrayList<LimitShowInfo> mList = (ArrayList<LimitShowInfo>)JsonUtil.json2List(data,LimitShowInfo.class);
                        if (mList != null) {
                            showTagView(viewHolder);
                            viewHolder.container.removeAllViews();
                            // Once cached, later binds of this tag draw from limitshowMap without
                            // another request.
                            limitshowMap.put(requestFlag,mList);
                            for (int k = 0; k < mList.size(); k++) {
                                final ImageView imageView = new ImageView(context);
                                imageView.setTag(requestFlag);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.dip2px(100),Utils.dip2px(100));
                                params.leftMargin = 10;
                                imageView.setLayoutParams(params);
                                viewHolder.container.addView(imageView);
                                BaseFragment.loadImage(mList.get(k).getImg(), imageView, getDisplayImageOptions());
                                final int index = viewHolder.container.indexOfChild(imageView);
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent();
                                        intent.setClass(context, ShowPicTagUi.class);
                                        intent.putExtra("title", tagModel.getName());
                                        intent.putExtra("tagCode", String.valueOf(tagModel.getTagId()));
                                        intent.putExtra("index", index);
                                        intent.putParcelableArrayListExtra("tagList", limitshowMap.get(imageView.getTag()));
                                        context.startActivity(intent);
                                    }
                                });
                            }

                        }else{
                            showNodataView(viewHolder);
                        }
                    }

                }
            },flagStr,holder,tagModel);
            task.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, url);
            if(taskList!=null){
                taskList.add(task);
            }
        }
        else{
            LogUtil.log(LogUtil.LOG_ENUM.INFO+"传入的url非法："+url);
        }
    }



}
