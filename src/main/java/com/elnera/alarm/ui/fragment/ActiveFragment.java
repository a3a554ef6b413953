/*
 * Hosts a JavaScript-enabled WebView that shows the activity page and answers its file-input
 * requests with a photo or a recorded video. MyWebChromeClient stores the WebView's callback in
 * mUploadMessage and chooses the camera or the recorder from the accept type. onActivityResult
 * then delivers the file URI, or null on cancel, and clears the callback so each request is
 * answered once. A loading layout covers the page until a page finishes loading.
 */
package com.elnera.alarm.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qd.recorder.FFmpegRecorderActivity;
import com.elnera.alarm.R;
import com.elnera.alarm.ui.activity.BaseActivity;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.StringUtil;

import java.io.File;

public class ActiveFragment extends BaseFragment implements View.OnClickListener {
    private static final int CAMERA_RESULTCODE = 1;
    private static final int VIDEO_RESULTCODE = 2;
    /**
     * Set by each openFileChooser overload and cleared after the result is passed back; null means
     * no file request is pending.
     */
    private ValueCallback<Uri> mUploadMessage;

    private WebView webview;
    /**
     * Holds the camera output path so onActivityResult can build the URI, since the photo is
     * written to this file rather than returned in the result intent.
     */
    private String picFilePath;
    
    private View  loadingLayout;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.active_fragment_ui, container, false);
        initView(view);
        return view;
    }

    public void initView(View view) {
        initTitleBar(R.string.activeTitle, true, 0);
        loadingLayout = view.findViewById(R.id.loadingLayout);
        loadingLayout.setVisibility(View.VISIBLE);
        webview =(WebView)view.findViewById(R.id.webView);
        webview.getSettings().setBuiltInZoomControls(false);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setSupportZoom(false);
        webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        webview.getSettings().setDefaultTextEncodingName("utf-8");
        webview.setWebChromeClient(new MyWebChromeClient());
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                loadingLayout.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });
        webview.loadUrl("https://www.app-site.example/activity");
    }

    @Override
    public void onLeftButtonClick() {
        // Finishes the host activity before running the base handling.
        getActivity().finish();
        super.onLeftButtonClick();
    }
    
    /**
     * The openFileChooser overloads are not overrides; older WebView versions find them by
     * signature. The one-argument form carries no accept type and always opens the camera.
     */
    private class MyWebChromeClient extends WebChromeClient {
        public void openFileChooser(ValueCallback<Uri> uploadMsg ) {
            mUploadMessage = uploadMsg;
            gotoCamera();
        };
        
        public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {
            mUploadMessage = uploadMsg;
            handImgVideoSelect(acceptType);
        }
        
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,String capture) {
            mUploadMessage = uploadMsg;
            handImgVideoSelect(acceptType);
        }

    }
    
    private void handImgVideoSelect(String acceptType) {
        if(!StringUtil.isEmptyString(acceptType)){
            if(acceptType.toLowerCase().contains("video")){
                gotoRecordUI();
            }else{
                gotoCamera();
            }
        }else{
            gotoCamera();
        }
    }
    
    private void gotoRecordUI(){
        Intent intent = new Intent();
        intent.setClass(getActivity(), FFmpegRecorderActivity.class);
        intent.putExtra("type", 4);
        startActivityForResult(intent, VIDEO_RESULTCODE);  
    }
    
    /**
     * Casts the host to BaseActivity, so this fragment must be hosted by one; each capture gets a
     * new file path, passed as EXTRA_OUTPUT so the camera writes the photo there.
     */
    private void gotoCamera() {
        ((BaseActivity) getActivity()).setDisconnectSocketOnBg(false);
        picFilePath = FileUtil.getChatFilePath(".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("camerasensortype", 2);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(picFilePath)));
        intent.putExtra("autofocus", true);
        intent.putExtra("fullScreen", false);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, CAMERA_RESULTCODE); //相机
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results are handled only while a request is pending; any other request code still sends
        // null back to the WebView.
        if(mUploadMessage !=null){
            Uri result = null;
            switch (requestCode) {
                case CAMERA_RESULTCODE:
                    if(resultCode == Activity.RESULT_OK){
                        // Only RESULT_OK yields a file URI; a cancelled capture leaves result
                        // null.
                        result = Uri.fromFile(new File(picFilePath));
                    }
                    break;
                case VIDEO_RESULTCODE:
                    // 取消录制时没有返回数据
                    String videoUrl = intent != null ? intent.getStringExtra("videoUrl") : null;
                    if (videoUrl != null) {
                        result = Uri.parse(videoUrl);
                    }
                    break;
            }
            // Passing null tells the WebView nothing was chosen; clearing the callback afterwards
            // prevents a second answer to the same request.
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }
}
