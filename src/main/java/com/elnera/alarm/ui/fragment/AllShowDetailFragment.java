package com.elnera.alarm.ui.fragment;

/**
 * 大家晒中某个标签的详情：与ShowPicTagFragment相同（Intent参数title、tagCode、index、tagList）
 */
public class AllShowDetailFragment extends ShowPicTagFragment {
}
