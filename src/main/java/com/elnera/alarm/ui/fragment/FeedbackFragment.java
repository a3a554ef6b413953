/*
 * Collects free-text feedback and posts it to the server when the title bar's right button is
 * pressed, then reports the outcome. feedBackMsg checks the length and starts the request under a
 * progress dialog. handleNetWorkData dismisses that dialog and picks the message.
 * showCurrentDialog closes the activity only after the success message.
 */
package com.elnera.alarm.ui.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.elnera.alarm.R;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FeedbackFragment extends BaseFragment implements View.OnClickListener {

      private EditText feedbackText;
      private ProgressDialog progressDialog;
      @Override
      public void onActivityCreated(Bundle savedInstanceState) {
          super.onActivityCreated(savedInstanceState);
      }

      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
          super.onCreateView(inflater, container, savedInstanceState);
          View view = inflater.inflate(R.layout.feedback_fragment_ui, container, false);
          initView(view);
          return view;
      };
      public void initView(View view){
          initTitleBar(R.string.setting_feedback, true, 0);
          // The left title button shows only its image, and the right one becomes the commit
          // button handled by onRightButtonClick.
          baseback.setText("");
          baseback.setBackgroundResource(R.drawable.btn_left_selector);
          baseBtn.setVisibility(View.VISIBLE);
          baseBtn.setText(getString(R.string.commit));
          // The keyboard is opened and the text box focused straight away so the user can type at
          // once.
          showSoftKeyBoard();
          feedbackText=(EditText) view.findViewById(R.id.feedbackText);
          feedbackText.requestFocus();         
      }

    @Override
    public void onLeftButtonClick() {
        getActivity().finish();
        super.onLeftButtonClick();
    }
    
    private void feedBackMsg(String msg) {
        // Empty text gets a toast and text over 250 characters gets a dialog; neither sends
        // anything. The text is not trimmed, so spaces alone pass the check.
        if (msg.length() == 0) {
            Toast.makeText(getActivity(), "请输入反馈意见", Toast.LENGTH_SHORT).show();
        } else if(msg.length()>250) {
            showCurrentDialog(getString(R.string.system_desc23));     
        }else{
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.forget_pwd_desc1));
            progressDialog.setCanceledOnTouchOutside(false);
            String uri = null;
            try {
                // The message is URL-encoded as UTF-8 and appended as a content query parameter.
                // UTF-8 support is required on every Java platform, so the catch is not reached in
                // practice.
                uri = Url.getUri(Url.FEEDBACK_URI) + "&content=" + URLEncoder.encode(msg, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            addAsyncTack(0, uri, RestfulHelper.RequestMethod.POST);
        }
     
    }
    @Override
    public void onRightButtonClick() {
        feedBackMsg(feedbackText.getText().toString());
    }

      @Override
      public void handleNetWorkData(String result, int requestFlag) {
          // The progress dialog is dismissed first, for every reply, whether it succeeded or
          // failed.
          if (progressDialog != null) {
              progressDialog.dismiss();
          }
          // An empty result takes the failure toast path; a detached fragment shows nothing.
          if (!StringUtil.isEmptyString(result) && getActivity() != null) {
              int resultCode = JsonUtil.getCode(result);
              if (resultCode == 0) {
                  showCurrentDialog(getString(R.string.ice_save_desc1));
              } else {
                  showCurrentDialog(getString(R.string.ice_save_desc2));
              }
          }else if (getActivity() != null) {
              Toast.makeText(getActivity(), "反馈失败，请稍候再试", Toast.LENGTH_SHORT).show();
          }
      }
      private void showCurrentDialog(final String message){
          showInfoDialog(message, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  dialog.cancel();;
                  dialog.dismiss();
                  // Only the success message closes the activity; after a failure message the user
                  // stays on the form with the typed text kept.
                  if (getString(R.string.ice_save_desc1).equals(message)) {
                      getActivity().finish();
                  }
              }
          }, false, true);
      }
}
