/*
 * Screen for replying to a comment. The target userID and key come from the host activity's
 * Intent, and the activity is finished when userID is 0. The title bar's right button sends the
 * typed text as a POST request through addAsyncTack. handleNetWorkData receives the response,
 * finishing on result code 0 or otherwise showing a failure toast and enabling the button again.
 */
package com.elnera.alarm.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elnera.alarm.R;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.StringUtil;
import com.elnera.alarm.util.Utils;

import java.net.URLEncoder;

public class ReplyLimitShowFragment extends BaseFragment implements
		View.OnClickListener {

	private int userID;
	private String key;

	/**
	 * Request code for the send. handleNetWorkData ignores what, because this is the only request
	 * this screen makes.
	 */
	private final static int SEND_LIMIT_SHOW_REPLY = 0;
	
	/**
	 * The view is an EditText, held through its TextView supertype because only getText is used.
	 */
	private TextView editText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.reply_limit_show_fragment,
				container, false);
		Intent intent = getActivity().getIntent();
		try {
			userID = intent.getIntExtra("userID", 0);
			key = intent.getStringExtra("key");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A missing userID reads as 0 and finishes the activity, but the view is still built and
		// returned.
		if (userID == 0) {
			getActivity().finish();
		}

		initTitleBar(0, true, 0);
		titleView.setText("回复评论");
		baseBtn.setVisibility(View.VISIBLE);
		baseBtn.setText("发送");

		editText = (EditText) view.findViewById(R.id.editText);
		Utils.showIM(editText);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 发送回复内容
	 */
	private void sendReplyContent(String content) {
		// The URL template is filled in this order: userID, key, then the URL-encoded reply text,
		// so the text cannot break the query string.
		String url = Url.getUri(Url.SEND_LIMIT_SHOW_REPLY_URL, 8002);
		String uri = String.format(url, userID, key,
				URLEncoder.encode(content));
		addAsyncTack(SEND_LIMIT_SHOW_REPLY, uri, RestfulHelper.RequestMethod.POST);
	}

	@Override
	public void onRightButtonClick() {
		super.onRightButtonClick();
		String replyContent = editText.getText().toString();
		if (StringUtil.isEmptyString(replyContent)) {
			Toast.makeText(getActivity(), "评论内容不能为空", Toast.LENGTH_SHORT).show();
		} else {
			// Blocks repeat sends until a response arrives. It is re-enabled when the send
			// fails.
			baseBtn.setClickable(false);
			showWaitingDialog("发送评论中，请稍候", true);
			sendReplyContent(replyContent);
		}
	}

	@Override
	public void handleNetWorkData(String data, int what) {
		super.handleNetWorkData(data, what);
		// The waiting dialog is dismissed whatever the response. Only a non-empty response whose
		// JsonUtil code is 0 counts as success.
		dismissWaitingDialog();
		// With no activity, only the dialog is dismissed and the button stays
		// unclickable.
		if (!StringUtil.isEmptyString(data) && getActivity() != null) {
			int resultCode = JsonUtil.getCode(data);
			if (resultCode == 0) {
				Toast.makeText(getActivity(), "回复发送成功~", Toast.LENGTH_SHORT)
						.show();
				getActivity().finish();
			} else {
				Toast.makeText(getActivity(), "发送失败，请重试", Toast.LENGTH_SHORT)
						.show();
				baseBtn.setClickable(true);
			}
		} else if (getActivity() != null) {
			Toast.makeText(getActivity(), "发送失败，请重试", Toast.LENGTH_SHORT)
					.show();
			baseBtn.setClickable(true);
		}

	}

}
