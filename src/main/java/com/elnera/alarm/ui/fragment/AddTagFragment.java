/*
 * Lets the user pick tags from the grouped tag catalogue held by AlarmApplication and returns the
 * choice to the caller. The starting selection comes from the "tags" extra of the host activity's
 * intent. Each group becomes a title plus a grid, whose TagAdapter highlights tags already in
 * selectTags and toggles their membership on click. The right button ends the screen with
 * RESULT_OK and the selected names under "tags".
 */
package com.elnera.alarm.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnera.alarm.R;
import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.model.TagModel;
import com.elnera.alarm.model.UserTagModel;

import java.util.ArrayList;

public class AddTagFragment extends BaseFragment {
    private View view;
    private LinearLayout tagContainer;
    /**
     * Holds the selected tag names and is shared by every TagAdapter; it is the only record of
     * selection, since every grid cell is rebuilt from it.
     */
    private ArrayList<String> selectTags = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.add_tag_layout, container, false);
        initView();
        initTagView();
        return view;
    }

    private void initView() {
        initTitleBar(R.string.add_tag_title, true, 0);
        // Turns the base right button into the finish button handled by onRightButtonClick.
        baseBtn.setText("完成");
        baseBtn.setVisibility(View.VISIBLE);

        tagContainer = (LinearLayout) view.findViewById(R.id.tagContainer);
        ArrayList<String> tags = getActivity().getIntent().getStringArrayListExtra("tags");
        if (tags != null) {
            selectTags.addAll(tags);
        }
    }

    @Override
    public void onRightButtonClick() {
        super.onRightButtonClick();
        Intent intent = new Intent();
        intent.putStringArrayListExtra("tags", selectTags);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    private void initTagView() {
        ArrayList<UserTagModel> userTagModels = AlarmApplication.getInstance().getUserTagModels();
        // A null or empty catalogue leaves the container empty.
        if (userTagModels != null && userTagModels.size() > 0) {
            for (int i = 0; i < userTagModels.size(); i++) {
                UserTagModel userTagModel = userTagModels.get(i);
                View tagView = View.inflate(getActivity(), R.layout.tag_item_layout, null);
                TextView tagName = (TextView) tagView.findViewById(R.id.tagName);
                GridView gridView = (GridView) tagView.findViewById(R.id.gridView);
                // The column count depends on the length of the group's names; see
                // getGridViewColumn.
                gridView.setNumColumns(getGridViewColumn(userTagModel.getChildNodes()));
                gridView.setAdapter(new TagAdapter(userTagModel.getChildNodes()));
                tagName.setText(userTagModel.getName());
                tagContainer.addView(tagView);
                // A separator goes only between groups, so three groups get two lines; its height
                // of 2 is in pixels.
                if(i != userTagModels.size() - 1){
                    View line = new View(getActivity());
                    line.setBackgroundColor(0xffe5e5e5);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 2);
                    tagContainer.addView(line, params);
                }
            }
        }
    }

    /**
     * 根据标签的最大长度返回标签显示的列数
     */
    private int getGridViewColumn(ArrayList<TagModel> tagModels) {
        // Any name longer than four characters drops the grid to three columns: ["ab", "abcde"]
        // gives 3, ["ab", "abcd"] keeps 4, and a null list gives 4.
        int column = 4;
        if (tagModels != null) {
            for (int i = 0; i < tagModels.size(); i++) {
                TagModel tagModel = tagModels.get(i);
                String tagName = tagModel.getName();
                if (tagName.length() > 4) {
                    return 3;
                }
            }
        }
        return column;
    }

    /**
     * Builds one clickable text cell per tag in a group; an item's ID is its position.
     */
    private class TagAdapter extends BaseAdapter {
        private ArrayList<TagModel> tagModels;

        private TagAdapter(ArrayList<TagModel> tagModels) {
            this.tagModels = tagModels;
        }

        @Override
        public int getCount() {
            return tagModels.size();
        }

        @Override
        public Object getItem(int i) {
            return tagModels.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A fresh view is inflated on every call and the recycled view is ignored, so the
            // selected look is reapplied from selectTags each time.
            final TagModel tagModel = tagModels.get(i);
            final TextView textView = (TextView) View.inflate(getActivity(), R.layout.tag_textview, null);
            textView.setText(tagModel.getName());
            // Stops at the first matching name; setTag(1) marks the view as selected for the click
            // handler below.
            for (int j = 0; j < selectTags.size(); j++) {
                String tagName = selectTags.get(j);
                if (tagModel.getName().equals(tagName)) {
                    textView.setTag(1);
                    textView.setBackgroundColor(0xFFFF3066);
                    textView.setTextColor(Color.WHITE);
                    break;
                }
            }
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the string "0" counts as unselected; a tag set by setTag(1) becomes "1"
                    // and takes the else branch. The view must carry a tag here, and setTag
                    // supplies one for preselected tags.
                    String tag = textView.getTag().toString();
                    if ("0".equals(tag)) {
                        textView.setTag(1);
                        textView.setBackgroundColor(0xFFFF3066);
                        textView.setTextColor(Color.WHITE);
                        selectTags.add(tagModel.getName());
                    } else {
                        textView.setTag(0);
                        textView.setBackgroundColor(0xFFefefef);
                        textView.setTextColor(0xFF666666);
                        // remove drops a single occurrence of the name, so a name listed twice in
                        // the incoming extra needs two deselects to leave the list.
                        selectTags.remove(tagModel.getName());
                    }
                }
            });
            return textView;
        }
    }
}
