/*
 * Shows a user's profile details and a strip of private-photo thumbnails as header rows of a
 * ListView inside a tabbed screen with a shared header, and lets the profile's owner add new
 * private photos. onCreateView reads the arguments from newInstance, builds the headers and fills
 * them from the User. For the owner, an add tile starts a pick, crop and upload flow through
 * onActivityResult, uploadPhoto and a FileUploadTask. postUploadSelfImg then records the image on
 * the server, and handleNetWorkData either inserts the new thumbnail via updateSelfView or drops
 * it from selfPics. selfPics and indexList are shared state that keep thumbnails, taps and the
 * full-screen viewer in the same order.
 */
package com.elnera.alarm.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.elnera.alarm.R;
import com.elnera.alarm.http.FileUploadTask;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.NearbyCondition;
import com.elnera.alarm.model.PrivateImgInfo;
import com.elnera.alarm.model.User;
import com.elnera.alarm.ui.activity.PrivateBigImgUi;
import com.elnera.alarm.ui.view.CitySelectDialog;
import com.elnera.alarm.util.GaussianBlur;
import com.elnera.alarm.util.ImgUploadUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.Utils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Also receives list scroll events, which it forwards to the shared tab holder, and city picks
 * from CitySelectDialog through HandCondtion.
 */
public class PersonalInfoFragment extends ScrollTabHolderFragment implements AbsListView.OnScrollListener,CitySelectDialog.ConditionPopuI {

    private static final String ARG_POSITION = "position";
    private static final String ARG_HEAFER_HEIGHT = "headerHeight";
    private static final String ARG_USER = "user";
    private static final String USERID = "userId";

    private ListView listView;
    private int mPosition;
    private int headerHeight;
    private User user;
    private int userID;
    private View v;
    private final static int REQUEST_UPLOAD_PHOTO = 1;// /上传私密照的请求标识

    private TextView self_pic_count, moreView;
    /**
     * Most thumbnails the strip shows at once; further photos are reached through moreView.
     */
    private int SELFCOUNT = 10;
    private LinearLayout self_pic_layout;

    /**
     * Count shown in the private-photo label; set from selfPics in setSelfPic and raised by one
     * per accepted upload in updateSelfView.
     */
    private int imgCount;
    private List<PrivateImgInfo> selfPics = new ArrayList<PrivateImgInfo>();
    /**
     * Image names in the same order as the thumbnails, add tile excluded, so a tapped view's tag
     * maps to its index in selfPics for the viewer.
     */
    private List<String> indexList = new ArrayList<String>();
    private FileUploadTask uploadTask;
    private ProgressDialog progressDialog = null;
    private TextView userNikename, sexView, userHeight, userBirthday, toWhere, myHometown;
    private CitySelectDialog citySelectDialog;

    private int citySelect = 0;// //0:当前往哪 1:老家在哪

    /**
     * Packs the tab position, shared header height, User and the profile's user ID into the
     * arguments so they survive fragment re-creation; onCreateView reads them back.
     */
    public static PersonalInfoFragment newInstance(int position,
                                                   User user, int headerH, int userID) {
        PersonalInfoFragment f = new PersonalInfoFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        b.putInt(ARG_HEAFER_HEIGHT, headerH);
        b.putSerializable(ARG_USER, user);
        b.putSerializable(USERID, userID);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.selfie_ui, null);
        mPosition = getArguments().getInt(ARG_POSITION);
        headerHeight = getArguments().getInt(ARG_HEAFER_HEIGHT);
        user = (User) getArguments().getSerializable(ARG_USER);
        userID = getArguments().getInt(USERID);
        // Arguments are read first because initView sizes the placeholder from headerHeight and
        // setUserInfo needs user and userID.
        initView(view, inflater);
        setUserInfo();
        return view;
    }

    private void initView(View view, LayoutInflater inflater) {

        listView = (ListView) view.findViewById(R.id.listView);
        // Footer spacer of 60dp converted to pixels for the screen density, e.g. 120px at density
        // 2.0, giving extra scroll room below the content.
        v = new View(getActivity());
        v.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 60, getResources()
                        .getDisplayMetrics())));

        // First header is a blank view exactly headerHeight tall that occupies the space under the
        // shared header; adjustScroll relies on it being list position 0.
        View placeHolderView = inflater.inflate(
                R.layout.view_header_placeholder, listView, false);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
        placeHolderView.setLayoutParams(params);
        listView.addHeaderView(placeHolderView);
        listView.addFooterView(v);

        // The adapter has no rows, so everything visible comes from the headers and the footer.
        listView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.activity_list_item, android.R.id.text1,
                new ArrayList<String>()));

        // Second header, at list position 1, holds the profile fields and the photo strip.
        View listHeaderView = inflater.inflate(R.layout.personalinfo_layout, listView, false);
        userNikename = (TextView) listHeaderView.findViewById(R.id.userNikename);
        sexView = (TextView) listHeaderView.findViewById(R.id.sex);
        userHeight = (TextView) listHeaderView.findViewById(R.id.userHeight);
        userBirthday = (TextView) listHeaderView.findViewById(R.id.userBirthday);
        toWhere = (TextView) listHeaderView.findViewById(R.id.userToWhere);
        myHometown = (TextView) listHeaderView.findViewById(R.id.userMyhometown);

        self_pic_layout = (LinearLayout) listHeaderView
                .findViewById(R.id.self_pic_layout);
        self_pic_count = (TextView) listHeaderView
                .findViewById(R.id.self_pic_count);

        moreView = (TextView) listHeaderView.findViewById(R.id.moreView);
        moreView.setOnClickListener(this);

        listView.addHeaderView(listHeaderView);
        listView.setOnScrollListener(this);

    }


    /**
     * Does nothing when no User was passed, leaving the layout's default texts; sex 1 shows 男, any
     * other value 女, and height gets a cm suffix.
     */
    private void setUserInfo() {
        if (user != null) {
            setSelfPic();
            userNikename.setText(user.getUname());
            sexView.setText(user.getSex() == 1 ? "男" : "女");
            userHeight.setText(user.getHeight() + "cm");
            userBirthday.setText(user.getBirthday());

        }

    }

    /**
     * Rebuilds the strip from user.secretPhoto, keeping the current list when that is null: an
     * optional add tile first, then up to SELFCOUNT thumbnails.
     */
    private void setSelfPic() {
        if (user.secretPhoto != null)
            selfPics = user.secretPhoto;
        imgCount = selfPics.size();
        self_pic_layout.removeAllViews();
        // Only the owner gets the add tile, and it is always child 0, which updateSelfView counts
        // on when it inserts at index 1.
        if (IsSelf()) {
            final TextView add = new TextView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    Utils.dip2px(70), Utils.dip2px(70));
            params.leftMargin = Utils.dip2px(10);
            add.setLayoutParams(params);
            add.setBackgroundResource(R.drawable.add_private_img_select);
            add.setGravity(Gravity.CENTER);
            self_pic_layout.addView(add);
            add.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ImgUploadUtil.showImgSourceMemberDialog(
                            PersonalInfoFragment.this, getActivity().getResources().getString(R.string.upload_self_img));
                }
            });
        }

        int imgCount = selfPics.size();
        for (int i = 0; i < imgCount; i++) {
            ImageView imageView = new ImageView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    Utils.dip2px(70), Utils.dip2px(70));
            params.leftMargin = Utils.dip2px(10);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Tagging with the image name lets the click handler find the position through
            // indexList instead of capturing i.
            imageView.setTag(selfPics.get(i).img);
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    int index = indexList.indexOf(v.getTag());
                    showBigImg(index);
                }
            });

            // Paths are userID/imageName; the options blur paid photos depending on isLoginUser.
            loadImage(userID + File.separator
                            + selfPics.get(i).img, imageView,
                    getDisplayImageOptions(selfPics.get(i).pay));

            self_pic_layout.addView(imageView);
            indexList.add(selfPics.get(i).img);
            // Stops after SELFCOUNT thumbnails: with 14 photos, i runs 0 to 9 and 10 views are
            // added.
            if (i == SELFCOUNT - 1)
                break;
        }

        // Uses the full count, so with 14 photos the label reads 私密照(14) and moreView appears.
        if (imgCount > SELFCOUNT)
            moreView.setVisibility(View.VISIBLE);

        self_pic_count.setText("私密照(" + imgCount + ")");

    }

    // /加载最新选择的图片
    private void updateSelfView() {

        // Called only after the server accepted an upload, when the upload callback has already
        // put the new image at selfPics index 0.
        int viewCount = self_pic_layout.getChildCount();

        if (viewCount >= 2) {
            // A full strip is the add tile plus SELFCOUNT thumbnails (11 children), so the last
            // thumbnail and its indexList entry are dropped to keep 10 after the insert.
            if (viewCount == SELFCOUNT + 1) {
                self_pic_layout.removeViewAt(viewCount - 1);
                indexList.remove(indexList.size() - 1);
            }
        }

        ImageView imageView = new ImageView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                Utils.dip2px(70), Utils.dip2px(70));
        params.leftMargin = Utils.dip2px(10);
        imageView.setLayoutParams(params);
        imageView.setTag(selfPics.get(0).img);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int index = indexList.indexOf(v.getTag());
                showBigImg(index);
            }
        });

        // Uses the default display options, so no blur preprocessing applies to the newly added
        // thumbnail.
        loadImage(userID + File.separator
                + selfPics.get(0).img, imageView);

        // Inserted at index 1, right after the add tile, while its name goes to the front of
        // indexList, matching its place at the head of selfPics.
        self_pic_layout.addView(imageView, 1);
        indexList.add(0, selfPics.get(0).img);
        ++imgCount;
        self_pic_count.setText("私密照(" + imgCount + ")");

        // 照片超过SELFCOUNT张,需要显示查看更多
        if (selfPics.size() > SELFCOUNT) {
            moreView.setVisibility(View.VISIBLE);
        }

    }

    // /判断查看的是否是当前登录用户的信息
    private boolean IsSelf() {

        // Compares the logged-in user from getUser with the profile's userID; false when nobody is
        // logged in.
        return getUser() != null && getUser().getUserID() == userID;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.moreView:
                // Opens the viewer at index SELFCOUNT, the first photo the strip does not show.
                showBigImg(SELFCOUNT);
                break;
            // /修改身高
            case R.id.userHeightLayout:
                showTextClickDialog(userHeight);
                break;
            // /修改生日
            case R.id.userBirthdayLayout:
                showDateTimePicker();
                break;
            // /修改当前往哪
            case R.id.userToWhereLayout:
                // citySelect records which field receives the dialog's result; HandCondtion reads
                // it when the pick comes back.
                citySelect = 0;
                citySelectDialog = new CitySelectDialog(getActivity(), PersonalInfoFragment.this, null, "当前往哪");
                citySelectDialog.show();
                break;
            // /修改老家在哪
            case R.id.userMyhometownLayout:
                citySelect = 1;
                citySelectDialog = new CitySelectDialog(getActivity(), PersonalInfoFragment.this, null, "老家在哪");
                citySelectDialog.show();
                break;
            default:
                break;
        }

    }

    /**
     * Passes the whole selfPics list, not only the shown thumbnails, so index counts in selfPics
     * order.
     */
    private void showBigImg(int index) {
        Intent intent = new Intent(getActivity(), PrivateBigImgUi.class);
        intent.putExtra("dataList", (Serializable) selfPics);
        intent.putExtra("loginUser", isLoginUser(userID));
        intent.putExtra("userID", userID);
        intent.putExtra("index", index);
        startActivity(intent);
    }

    private void showTextClickDialog(final TextView view) {
        // Builds 81 choices, 150 through 230 with the system_desc9 suffix; picking which=5 writes
        // the 155 entry into the given TextView only, and nothing is sent.
        final String[] height = new String[230 - 150 + 1];
        int index = 0;
        for (int i = 150; i <= 230; i++) {
            height[index] = i + getString(R.string.system_desc9);
            index++;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Dialog dialog = builder.setItems(height,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        view.setText(height[which]);
                    }
                })

                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void showDateTimePicker() {

        DatePickerDialog inDateDialog = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // A date outside the accepted range shows a message and returns, leaving
                        // the birthday unchanged; otherwise the text uses monthOfYear+1 because
                        // picker months start at 0, so the initial 1990, 6, 16 prints 1990-7-16.
                        long time = new Date(year, monthOfYear, dayOfMonth).getTime();

                        if (time > new Date(1996, 0, 1).getTime()) {
                            showInfoDialog("日期不能晚于1996年1月1日");
                            return;
                        } else if (time < new Date(1949, 0, 1).getTime()) {
                            showInfoDialog("日期不能早于1949年1月1日");
                            return;
                        }
                        userBirthday.setText(year + "-" + (monthOfYear + 1) + "-"
                                + dayOfMonth);
                    }
                },

                1990, 6, 16);
        inDateDialog.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored. A gallery pick or a camera shot both lead to cropping,
        // and only the crop result starts an upload.
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {

                case ImgUploadUtil.ACT_RES_LOCAL_PHOTOS:
                    if (data != null && data.getData() != null) {
                        // Hands the picked image's URI to ImgUploadUtil before cropping starts.
                        ImgUploadUtil.setCamaraUri(data.getData());
                    }
                    ImgUploadUtil.showCropImage(this);
                    break;
                case ImgUploadUtil.ACT_RES_CAMERA_PHOTOS:
                    ImgUploadUtil.showCropImage(this);
                    break;
                case ImgUploadUtil.ACT_RES_CROP_PHOTOS:
                    try {
                        // The progress dialog is closed in handleNetWorkData, or in the upload
                        // callback on failure; any exception here is swallowed.
                        progressDialog = ProgressDialog.show(getActivity(), "", "上传中，请稍候...");
                        progressDialog.setCancelable(true);
                        uploadPhoto(ImgUploadUtil.getLastCamaraFilePath());
                    } catch (Exception e) {
                    }
                    break;
                default:
                    break;
            }

        }

    }

    @Override
    public void handleNetWorkData(String result, int requestFlag) {
        super.handleNetWorkData(result, requestFlag);
        // The dialog is dismissed for every response, success or not.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // selfPics is null once onDestroy has run, so responses arriving after that are dropped.
        if (selfPics == null) {
            return;
        }
        int resultCode = JsonUtil.getCode(result);
        // JsonUtil.getCode returning 0 is treated as success, and updateSelfView then shows the
        // photo already inserted at selfPics index 0.
        if (resultCode == 0) {
            switch (requestFlag) {
                case REQUEST_UPLOAD_PHOTO:
                    updateSelfView();
                    break;

            }

        } else {
            // /处理传图失败的情况
            switch (requestFlag) {
                case REQUEST_UPLOAD_PHOTO:
                    // Undoes the insert made in the upload callback so selfPics stays in step with
                    // the strip.
                    selfPics.remove(0);
                    showInfoDialog("照片上传失败,请重试~");
                    break;
                default:
                    break;

            }

        }
    }

    // /上传自己的照片
    private void uploadPhoto(String filePath) {
        // Only one upload runs at a time; a newer crop cancels the previous task.
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
        uploadTask = new FileUploadTask(
                new FileUploadTask.FileUploadCb() {

                    @Override
                    public void execFileUploadCb(boolean rslt,
                                                 String rsltStr, String fName) {

                        // On failure the dialog is closed here because no server request follows;
                        // on success it stays up until handleNetWorkData.
                        if (progressDialog != null && !rslt) {
                            progressDialog.dismiss();
                            progressDialog.cancel();
                            progressDialog = null;
                        }
                        if (rslt) {
                            // The stored name is what follows the first slash of fName, e.g.
                            // 42/crop.jpg gives crop.jpg; with no slash the upload is reported as
                            // failed.
                            int index = fName.indexOf("/");
                            if (-1 != index) {
                                String imgFileName = fName.substring(index + 1);
                                PrivateImgInfo imgInfo = new PrivateImgInfo();
                                imgInfo.img = imgFileName;
                                // Put at the head before the server call so updateSelfView and the
                                // failure branch of handleNetWorkData can both work on index 0.
                                selfPics.add(0, imgInfo);
                                postUploadSelfImg(imgFileName);
                            } else {
                                showInfoDialog("照片上传失败,请重试~");
                            }

                        } else {
                            showInfoDialog(getString(R.string.apply_desc6));
                        }

                    }

                    @Override
                    public void publishProgress(long uploaded, long fsize) {

                    }
                });
        // Remote name is the login user's ID, a separator and the local file's last path part,
        // e.g. /sdcard/x/crop.jpg for user 42 gives 42/crop.jpg.
        String fileName = getUser().getUserID() + File.separator
                + filePath.substring(filePath.lastIndexOf("/") + 1);

        // Builds a random cache name under the user's ID and bucket name, resolves it to a file in
        // the image loader's disc cache, and passes that path to runTask.
        String cacheName = getUser().getUserID() + "/"
                + AlarmApplication.getInstance().getS3BucketName() + "_"
                + Math.abs(UUID.randomUUID().hashCode()) + ".jpg";
        File cacheFile = imageLoader.getDiscCache().get(cacheName);

        uploadTask.runTask(filePath, fileName,
                AlarmApplication.getInstance().getS3BucketName(),
                cacheFile.getAbsolutePath());
    }

    // 传图结束,请求服务器端保存相册信息
    private void postUploadSelfImg(String imgName) {
        // REQUEST_UPLOAD_PHOTO routes the server's reply to handleNetWorkData.
        String url = Url
                .getUri("/mbm/screech/user/addSecretPhoto?img=%s&appID=SCREECH");
        url = String.format(url, imgName);
        addAsyncTack(REQUEST_UPLOAD_PHOTO, url, RestfulHelper.RequestMethod.GET);

    }


    /**
     * Decodes in two passes: the first reads only the image size, the second decodes using a
     * whole-number sample size based on the longer side.
     */
    public Bitmap getTheTempBitmap(String sourceFilename, int newWidth,
                                   int newHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;// /不去真的解析图片，只是获取图片的头部信息，包含宽高等；
        Bitmap bitmap = BitmapFactory.decodeFile(sourceFilename, options);
        // /得到图片的宽，高
        int imgWidth = options.outWidth;
        int imgHeight = options.outHeight;
        int be;
        // Example: a 4000x3000 file with newWidth 1000 gives be = 4, so about 1000x750 is decoded;
        // a file smaller than the target gives 0, raised to 1 for full size.
        if (imgWidth > imgHeight) {
            be = imgWidth / newWidth;
        } else {
            be = imgHeight / newHeight;
        }
        if (be <= 0) {
            be = 1;
        }
        options.inSampleSize = be;// 设置采样率
        options.inJustDecodeBounds = false;// /按采样率真正解析图片
        bitmap = BitmapFactory.decodeFile(sourceFilename, options);
        return bitmap;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Forwards with mPosition so the holder can tell which tab scrolled; nothing is forwarded
        // before a holder is set.
        if (mScrollTabHolder != null)
            mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount,
                    totalItemCount, mPosition);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // nothing

    }

    @Override
    public void adjustScroll(int scrollHeight) {

        // Puts the profile header (position 1) scrollHeight pixels from the top so the tabs stay
        // in step; when scrollHeight is 0 and the list is already past the placeholder, the
        // current position is kept.
        if (scrollHeight == 0 && listView.getFirstVisiblePosition() >= 1) {
            return;
        }
        listView.setSelectionFromTop(1, scrollHeight);

    }

    @Override
    public void HandCondtion(NearbyCondition condition) {
        // citySelect 0 fills the destination field, and any other value fills the hometown field.
        if (citySelect == 0)
            toWhere.setText(condition.cityname);
        else
            myHometown.setText(condition.cityname);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
        // Both lists are set to null, which is why handleNetWorkData checks selfPics before using
        // it.
        indexList.clear();
        indexList = null;
        selfPics.clear();
        selfPics = null;
    }

    private DisplayImageOptions getDisplayImageOptions(final int pay) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.mbm_default_photo)
                .showImageForEmptyUri(R.drawable.limit_show_head_bg)
                .cacheInMemory(true).cacheOnDisc(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .preProcessor(new BitmapProcessor() {

                    @Override
                    public Bitmap process(Bitmap bmp) {
                        // Runs before caching: a photo with pay not 0 is blurred unless
                        // isLoginUser(userID) is true, otherwise the bitmap is returned unchanged.
                        return !isLoginUser(userID) && pay != 0 ? GaussianBlur.bitmapBlurFilter(bmp, true) : bmp;
                    }
                }).build();
        return options;

    }

}
