/*
 * Starts the camera, the system image picker and CropImageActivity for a result, and builds the
 * picture-source dialog whose buttons lead to the first two. Before the camera or picker starts,
 * generateImgUri creates a new output path and keeps it both in static fields and in the app
 * settings under "getImgPath". The result handler can then call getLastCamaraFilePath or
 * getLastCamaraUri even after the statics are cleared. Results return to the caller's
 * onActivityResult under the ACT_RES_* request codes, so the caller must match on those values.
 * Each dialog wires its two buttons to takePhoto and getLocalPictures and closes itself after a
 * tap.
 */
package com.elnera.alarm.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnera.alarm.R;
import com.elnera.alarm.crop.CropImageActivity;
import com.elnera.alarm.data.Constant;
import com.elnera.alarm.model.AlarmApplication;

import java.io.File;

/**
 * 图片上传工具类
 *
 */
public class ImgUploadUtil {

    /**
     * Default crop size in pixels; these are public and non-final, so any code can reassign them
     * and every later reader sees the change.
     */
    public static  int CROP_WIDTH = 320;
    public static  int CROP_HEIGHT = 320;
    
   public static  int CROP_WIDTH_MAX = 0;
   public static  int CROP_HEIGHT_MAX = 0;

    /**
     * Request codes passed to startActivityForResult; the calling screen's onActivityResult tells
     * the picker (100), camera (101) and crop (102) results apart by these values.
     */
    public static final int ACT_RES_LOCAL_PHOTOS = 100;
    public static final int ACT_RES_CAMERA_PHOTOS = 101;
    public static final int ACT_RES_CROP_PHOTOS = 102;
    public static final int ACT_RES_TIME_PHOTOS = 103;
    public static final int ACT_RES_TIME_FILTER = 110;
    
    /**
     * Path and Uri of the most recently generated image target, shared by every caller; a second
     * generateImgUri call before the first result is handled replaces the earlier target.
     */
    private static String camarafilepath;
    private static Uri imgUri;

    /**
     * 获取一个新的图片uri，并将图片路径更新至全局变量
     *
     * @return uri
     */
    public static Uri generateImgUri() {
        // Each call gets a new path from FileUtil and persists it with commit(), which writes
        // synchronously, so the value is stored before the camera or picker is launched.
        camarafilepath = FileUtil.generateImgPath();
        imgUri = Uri.fromFile(new File(camarafilepath));
        SharedPreferences.Editor editor = AlarmApplication.getInstance().getSettings().edit();
        editor.putString("getImgPath", camarafilepath);
        editor.commit();
        return imgUri;
    }

    /**
     * Same flow as generateImgUri, except FileUtil builds the path from a width and height; it
     * also replaces the shared path and the persisted value.
     */
    public static Uri generateImgUriBySize(int w, int h) {
        camarafilepath = FileUtil.generateImgPath(w,h);
        imgUri = Uri.fromFile(new File(camarafilepath));
        SharedPreferences.Editor editor = AlarmApplication.getInstance().getSettings().edit();
        editor.putString("getImgPath", camarafilepath);
        editor.commit();
        return imgUri;
    }
    
    /**
     * 获取上一个图片路径
     *
     * @return 图片路径
     */
    public static String getLastCamaraFilePath() {
        // Falls back to the persisted path only when the static is null; if nothing was ever
        // saved, the result is the default passed to getString.
        if(camarafilepath == null)
            camarafilepath = AlarmApplication.getInstance().getSettings().getString("getImgPath", "");

        return camarafilepath;
    }

    /**
     * 获取上一张图片uri
     *
     * @return
     */
    public static Uri getLastCamaraUri() {
        // Without a cached Uri, one is built from getLastCamaraFilePath, so it follows the same
        // persisted fallback.
        if(imgUri == null)
            imgUri = Uri.fromFile(new File(getLastCamaraFilePath()));

        return imgUri;
    }

    /**
     * Replaces only the cached Uri and writes nothing to settings, so once the statics are lost,
     * getLastCamaraUri rebuilds the Uri from the stored path instead.
     */
    public static void setCamaraUri(Uri u){
    	imgUri=u;
    }
    
    /**
     * Overrides the shared path and persists it, so getLastCamaraFilePath keeps returning p even
     * after the static is cleared.
     */
    public static void setCamaraPath(String p){
    	camarafilepath=p;
    	 SharedPreferences.Editor editor = AlarmApplication.getInstance().getSettings().edit();
         editor.putString("getImgPath", camarafilepath);
         editor.commit();
    }
    
    

    /**
     * 从拍照获取
     *
     */
    public static void takePhoto(final Fragment fragment) {
        // The camera writes the full image to the EXTRA_OUTPUT Uri instead of returning it in the
        // result, so the handler for code 101 must read the file through getLastCamaraUri or
        // getLastCamaraFilePath.
        Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
        getImageByCamera.putExtra("return-data", false);
        getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, generateImgUri());
        fragment.startActivityForResult(getImageByCamera, ACT_RES_CAMERA_PHOTOS);
    }
    
    /**
     * Activity form of the same flow; the result arrives in the activity's onActivityResult rather
     * than a fragment's.
     */
    public static void takePhoto(final Activity activity) {
        Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
        getImageByCamera.putExtra("return-data", false);
        getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, generateImgUri());
        activity.startActivityForResult(getImageByCamera, ACT_RES_CAMERA_PHOTOS);
    }
    

    /**
     *  本地图片获取
     * @param fragment
     */
    public static void getLocalPictures(final Fragment fragment) {
        // ACTION_GET_CONTENT wrapped in a chooser; the picked image comes back as the result
        // Intent's data. A new output path is still generated and saved, replacing the previous
        // one, and the output, format and face-detection extras are passed along for apps that
        // honor them.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");//得到所有类型的图片
        i.putExtra("return-data", false);
        i.putExtra(MediaStore.EXTRA_OUTPUT, generateImgUri());
        i.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        i.putExtra("noFaceDetection", true); // no face detection
        fragment.startActivityForResult(Intent.createChooser(i, "本地照片"), ACT_RES_LOCAL_PHOTOS);//设置Intent.createChooser标题

    }
    
    /**
     * Activity form of the picker flow; it also replaces the shared output path.
     */
    public static void getLocalPictures(final Activity activity) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");//得到所有类型的图片
        i.putExtra("return-data", false);
        i.putExtra(MediaStore.EXTRA_OUTPUT, generateImgUri());
        i.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        i.putExtra("noFaceDetection", true); // no face detection
        activity.startActivityForResult(Intent.createChooser(i, "本地照片"), ACT_RES_LOCAL_PHOTOS);//设置Intent.createChooser标题

    }

    /**
     * 显示图片裁剪页面
     * @param fragment
     */
    public static void showCropImage(final Fragment fragment) {
        // Opens the crop screen without aspect extras; the result returns under
        // ACT_RES_CROP_PHOTOS to this fragment.
        Intent intent = new Intent(fragment.getActivity(), CropImageActivity.class);
        fragment.startActivityForResult(intent, ACT_RES_CROP_PHOTOS);
    }

    /**
     * Adds aspect_x and aspect_y, both set to 1, before starting the crop screen.
     */
    public static void showCropImage(final Fragment fragment, int ct) {
        Intent intent = new Intent(fragment.getActivity(), CropImageActivity.class);
        intent.putExtra("aspect_x", 1);
        intent.putExtra("aspect_y", 1);//显示图片裁剪页面
        fragment.startActivityForResult(intent, ACT_RES_CROP_PHOTOS);
    }

    public static void showCropImage(final Activity activity, int ct) {
        Intent intent = new Intent(activity, CropImageActivity.class);
        intent.putExtra("aspect_x", 1);
        intent.putExtra("aspect_y", 1);//显示图片裁剪页面
        activity.startActivityForResult(intent, ACT_RES_CROP_PHOTOS);
    }

    /**
     * 显示图片来源对话框
     *
     */
    public static void showImgSourceDialog(final Fragment fragment,int cameraType) {
        // Delegates with an empty message, so the dialog shows the system_dialog_content string.
        showImgSourceDialog(fragment,cameraType,"");
    }

    public static void showImgSourceDialog(final Fragment fragment,int cameraType,String message) {
        // Delegates with bo set to true, so the gallery entry stays visible.
        showImgSourceDialog(fragment,cameraType,message,true);
    }

    /**
     * Builds the dialog from pic_dialog. If bo is false, the gallery entry and its divider are
     * hidden; a cameraType equal to Constant.isTimeMachineType reveals the extra time entry; an
     * empty message falls back to system_dialog_content.
     */
    public static void showImgSourceDialog(final Fragment fragment,int cameraType,String message, boolean bo) {
        LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());

        final View signDateViews = inflater.inflate(R.layout.pic_dialog, null);
        LinearLayout menuLayout = (LinearLayout) signDateViews.findViewById(R.id.menuLayout);
        TextView cpiMsg = (TextView) signDateViews.findViewById(R.id.message);
        TextView picImage = (TextView) signDateViews.findViewById(R.id.picView);
        View picViewLine = signDateViews.findViewById(R.id.picViewLine);
        TextView cameraView = (TextView) signDateViews.findViewById(R.id.cameraView);
        TextView time = (TextView) signDateViews.findViewById(R.id.timeMachineView);
        TextView topLine = (TextView) signDateViews.findViewById(R.id.topLine);
        if(!bo){
            picImage.setVisibility(View.GONE);
            picViewLine.setVisibility(View.GONE);
        }

        if(cameraType == Constant.isTimeMachineType){
            time.setVisibility(View.VISIBLE);
            topLine.setVisibility(View.VISIBLE);
        }

        if(!StringUtil.isEmptyString(message)){
            cpiMsg.setText(message);
        }else {
            cpiMsg.setText(fragment.getActivity().getString(R.string.system_dialog_content));
        }

        final Dialog signDialog = new Dialog(fragment.getActivity(), R.style.MyDialog);
        signDialog.setContentView(signDateViews);

        //获得dialog的window窗口
        Window window = signDialog.getWindow();

        //设置window的布局及大小
        WindowManager.LayoutParams lp = window.getAttributes();
        // Height is a lower bound based on screen width. On a 1080-pixel-wide screen, the
        // time-machine layout with the gallery shown gets at least 734 px (1080*0.68) and a 120dp
        // menu, and every other case gets at least 594 px (1080*0.55). Math.max keeps any larger
        // height already set.
        if(cameraType == Constant.isTimeMachineType && bo){
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ExpressionUtil.dip2px(AlarmApplication.getInstance(),120));
            menuLayout.setLayoutParams(params);
            lp.height = Math.max(lp.height,(int) ((Constant.screenWidth) * 0.68));
        }else {
            lp.height = Math.max(lp.height,(int) ((Constant.screenWidth) * 0.55));
        }

        // The attributes must be written back to the window for the new size to take effect.
        window.setAttributes(lp);
        signDialog.setCancelable(true);
        signDialog.show();
        // Listeners are attached after show(); each starts its flow against the same fragment, so
        // the result returns to that fragment, and then closes the dialog.
        picImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getLocalPictures(fragment);
                signDialog.dismiss();
                signDialog.cancel();
            }
        });

        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        cameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhoto(fragment);
                signDialog.dismiss();
                signDialog.cancel();
            }
        });
    }
    
    

    /**
     * 显示带提示文字的图片来源对话框
     * @param fragment
     */
    public static void showImgSourceMemberDialog(final Fragment fragment,String hintStr) {
        // Uses the same pic_dialog layout, but hides the message and fills in hintStr. Width is
        // 85% and height at least 45% of screen width, e.g. 918 by 486 px on a 1080-pixel-wide
        // screen.
        LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());

        final View signDateViews = inflater.inflate(R.layout.pic_dialog, null);
        TextView cpiMsg = (TextView) signDateViews.findViewById(R.id.message);
        TextView hintStrView = (TextView) signDateViews.findViewById(R.id.hintStr);
        hintStrView.setText(hintStr);
        TextView picImage = (TextView) signDateViews.findViewById(R.id.picView);
        TextView cameraView = (TextView) signDateViews.findViewById(R.id.cameraView);

        cpiMsg.setVisibility(View.GONE);

        final Dialog signDialog = new Dialog(fragment.getActivity(),R.style.MyDialog);
        signDialog.setContentView(signDateViews);

        //获得dialog的window窗口
        Window window = signDialog.getWindow();

        //设置window的布局及大小
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = (int) ((Constant.screenWidth) * 0.85);
        lp.height = Math.max(lp.height,(int) ((Constant.screenWidth) * 0.45));

        window.setAttributes(lp);
        signDialog.setCancelable(true);
        signDialog.show();
        picImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getLocalPictures(fragment);
                signDialog.dismiss();
                signDialog.cancel();
            }
        });

        cameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhoto(fragment);
                signDialog.dismiss();
                signDialog.cancel();
            }
        });
    }
    
    
    /**
     * Activity version with no hint or message text: the message view is hidden, and the buttons
     * start the camera or picker against the activity, so results come back there.
     */
    public static void showImgSourceDialog(final Activity activity) {
        LayoutInflater inflater = LayoutInflater.from(activity);

        final View signDateViews = inflater.inflate(R.layout.pic_dialog, null);
        TextView cpiMsg = (TextView) signDateViews.findViewById(R.id.message);
        TextView picImage = (TextView) signDateViews.findViewById(R.id.picView);
        TextView cameraView = (TextView) signDateViews.findViewById(R.id.cameraView);

        cpiMsg.setVisibility(View.GONE);

        final Dialog signDialog = new Dialog(activity,R.style.MyDialog);
        signDialog.setContentView(signDateViews);

        //获得dialog的window窗口
        Window window = signDialog.getWindow();

        //设置window的布局及大小
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = (int) ((Constant.screenWidth) * 0.85);
        lp.height = Math.max(lp.height,(int) ((Constant.screenWidth) * 0.45));

        window.setAttributes(lp);
        signDialog.setCancelable(true);
        signDialog.show();
        picImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getLocalPictures(activity);
                signDialog.dismiss();
                signDialog.cancel();
            }
        });

        cameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhoto(activity);
                signDialog.dismiss();
                signDialog.cancel();
            }
        });
    }
    
    
    
}
