/*
 * Lets the user publish a selfie: the image path arrives as an activity extra, the file is
 * uploaded as soon as the view is built, and the post can be sent only after that upload reports
 * success. The upload callback stores the server-side file name in imgName and sets
 * imgIsUploadSuccess, and onClick checks that flag before postPublish builds the POST URL from the
 * content text, the selected tags and that name. Tags are chosen in AddTagUi and come back through
 * onActivityResult into selectTags, which both the tag label and combinedTags read. A response
 * code of 0 from the publish request closes the activity.
 */
package com.elnera.alarm.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnera.alarm.R;
import com.elnera.alarm.http.FileUploadTask;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.ui.activity.AddTagUi;
import com.elnera.alarm.ui.activity.ShowImgUi;
import com.elnera.alarm.util.ImageUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.StringUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

public class ImgSelfPublishFragment extends BaseFragment {

    private EditText content;
    private TextView tags;

    private TextView fontCount;
    private ImageView img;
    private String imgPath;
    /**
     * Last path segment of the uploaded file's URL; it is set only by a successful upload and is
     * reused both for the full-size viewer and as the img parameter of the publish request.
     */
    private String imgName;

    private ProgressBar progressBar;
    private ArrayList<String> selectTags;
    private static final int SELECTTAGBACK=1;//选择标签界面返回的请求码
    private RelativeLayout addTag;//增加标签的按钮
    /**
     * Gate for the publish button; it stays false until the upload callback has extracted a file
     * name.
     */
    private boolean imgIsUploadSuccess;//照片是否上传成功
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.img_selfie_layout, container, false);
        // initView must run first because it reads imgPath from the intent, and uploadPhoto uses
        // that path.
        initView(view);
        //上传照片
        uploadPhoto(imgPath);
        return view;
    }

    private void initView(View view) {
        imgPath=getActivity().getIntent().getStringExtra("imgPath");
        initTitleBar(R.string.publish_selfie,true,0);
        tags=(TextView)view.findViewById(R.id.tags);
        progressBar=(ProgressBar)view.findViewById(R.id.progressBar);
        img=(ImageView)view.findViewById(R.id.photo);
        content=(EditText)view.findViewById(R.id.content);
        fontCount=(TextView)view.findViewById(R.id.fontCount);
        view.findViewById(R.id.publishBtn).setOnClickListener(this);
        content.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the current length against a fixed limit of 140, e.g. typing 12 characters
                // shows "12/140" followed by the suffix.
                fontCount.setText(String.valueOf(s.toString().length())+"/"+140+"字");
            }
        });
        // Shows a decoded preview of the local file, with 100 and 100 passed as the decode size,
        // while the upload runs.
        img.setImageBitmap(ImageUtil.decodeBitmap(imgPath, 100, 100));
        addTag=(RelativeLayout)view.findViewById(R.id.tagLayout);
        addTag.setOnClickListener(this);
    }

    @Override
    public boolean onBackPressed() {
        // The confirm action finishes the whole activity, so cancelling here discards the upload
        // and any typed content.
        showInfoDialog(getResources().getString(R.string.confirm_cancel_publish_selfie),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            	getActivity().finish();
            }
        }, true, true);
        // Returning true consumes the back press, so the activity closes only through the dialog.
        return true;
    }

    @Override
    public void onLeftButtonClick() {
        // The title bar's left button follows the same confirm-then-finish path as the hardware
        // back key.
        onBackPressed();
    }

    private void uploadPhoto(String filePath){
        String sizeStr = "";
        // The size suffix is the segment from the last '$' through the character before the first
        // ".jpg", so "/x/p$12.jpg" gives "$12"; without a '$' it stays empty.
        int index = filePath.lastIndexOf("$");
        if (index != -1) {
            sizeStr = filePath.substring(index, filePath.indexOf(".jpg"));
        }
        // Builds "video/<userID>/<bucket>_<absolute UUID hash><sizeStr>.jpg"; a fresh UUID on each
        // call gives every retry its own server name.
        final String serverFileName = "video/"+ getUser().getUserID()+"/" + AlarmApplication.LIMIT_SHOW_BUCKET_NAME + "_" + Math.abs(UUID.randomUUID().hashCode()) + sizeStr + ".jpg";
        FileUploadTask fileUploadTask=new FileUploadTask(new FileUploadTask.FileUploadCb() {
            @Override
            public void execFileUploadCb(boolean isSuccess, String msg, String url) {
                if(isSuccess){//照片上传成功
                    progressBar.setVisibility(View.GONE);
                    int index=url.lastIndexOf("/");
                    if(-1!=index){
                        String imgName=url.substring(index+1);
                        ImgSelfPublishFragment.this.imgName=imgName;
                        // The photo becomes clickable only now, so the R.id.photo branch of
                        // onClick always has an imgName to open.
                        img.setOnClickListener(ImgSelfPublishFragment.this);
                        imgIsUploadSuccess=true;
                    }else{
                        showInfoDialog("照片上传失败");
                    }
                }else{//失败从新上传
                    // On failure a dialog offers a retry, which starts a new upload of the same
                    // local file under a new server name.
                    showInfoDialog(getString(R.string.apply_desc5),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    uploadPhoto(imgPath);
                                }
                            }, false, true);
                }
            }
            @Override
            public void publishProgress(long uploadSize, long totalSize) {
            }
        });
        // The image loader's disc-cache file for the server name is passed as the last argument to
        // runTask.
        fileUploadTask.runTask(filePath,serverFileName, AlarmApplication.LIMIT_SHOW_BUCKET_NAME,imageLoader.getDiscCache().get(serverFileName).getPath());
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.photo://显示大图
                ArrayList<String> list=new ArrayList<>();
                // Rebuilds the server path from the user ID and the stored name, matching the
                // prefix used when uploading.
                list.add( "video/"+ getUser().getUserID()+"/" + imgName);
                Intent intent=new Intent(getActivity(), ShowImgUi.class);
                intent.putStringArrayListExtra("fileNameList",list);
                intent.putExtra("isShare",0);
                intent.putExtra("loginUser", 1);
                intent.putExtra("index",0);
                getActivity().startActivity(intent);
                break;
            case R.id.publishBtn:
                // Blank or whitespace-only content is rejected before the upload state is even
                // checked.
                if(StringUtil.isEmptyString(content.getText().toString().trim())){
                    Toast.makeText(getActivity(),R.string.content_isempty_hint,Toast.LENGTH_SHORT).show();
                    break;
                }
                if(imgIsUploadSuccess){
                    postPublish();
                }else{
                    Toast.makeText(getActivity(),R.string.img_is_uploading_hint,Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tagLayout://选择标签
                Intent tagIntent=new Intent(getActivity(), AddTagUi.class);
                // Passes the current selection, null before any tags are chosen, so AddTagUi can
                // start from it.
                tagIntent.putStringArrayListExtra("tags",selectTags);
                startActivityForResult(tagIntent,SELECTTAGBACK);
                break;
        }
    }

    private void postPublish(){
        showWaitingDialog(R.string.uploading, false,false);
        StringBuffer url = new StringBuffer(Url.getUri(Url.UPLOAD_LIMIT_SHOW_URL));
        // The encoded tag string is appended right after the encoded content with no parameter
        // name of its own, so it travels inside the content value; imgName is appended as it is.
        url.append("&content=").append(URLEncoder.encode(content.getText().toString().trim())).append(URLEncoder.encode(combinedTags())).append("&formatType=").append(0).append("&img=").append(imgName).append("&showType=").append(1);
        // Request flag 0 is the only flag used here, so handleNetWorkData does not need to tell
        // requests apart.
        addAsyncTack(0, url.toString(), RestfulHelper.RequestMethod.POST);
        Log.i("上传标签图片地址",imgName);
    }

    /**
     * 组合标签
     * @return
     */
    private String combinedTags(){
        StringBuffer stringBuffer=new StringBuffer();
        if(null!=selectTags){
            // Wraps each tag in '#', e.g. ["a","b"] gives "#a##b#"; a null list gives an empty
            // string.
            for(String tag:selectTags){
                stringBuffer.append("#").append(tag).append("#");
            }
        }
        return  stringBuffer.toString();
    }

    @Override
    public void handleNetWorkData(String result, int requestFlag) {
        super.handleNetWorkData(result, requestFlag);
        if(!StringUtil.isEmptyString(result)){
            Log.i("tag_show_result", result);
        }

        dismissWaitingDialog();
        // Only code 0 counts as success; any other code, including one from an empty result, shows
        // the failure toast and keeps the screen open.
        int resultCode = JsonUtil.getCode(result);
        if (resultCode==0) {
            Toast.makeText(getActivity(),R.string.publish_success,Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            Toast.makeText(getActivity(),R.string.publish_failed,Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==Activity.RESULT_OK && requestCode==SELECTTAGBACK){
            // The returned list replaces the previous selection rather than merging with it.
            selectTags=data.getStringArrayListExtra("tags");
            if(null!=selectTags){
                StringBuffer stringBuffer=new StringBuffer();
                for(String tag:selectTags){
                    // Joins tags with a trailing space each, e.g. ["a","b"] shows "a b ".
                    stringBuffer.append(tag).append(" ");
                }
                tags.setText(stringBuffer);
            }
        }
    }
}
