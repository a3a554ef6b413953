/*
 * Shows a paged list of related users, fetched by userId, type and page number, with
 * pull-to-refresh and load-more on scroll, plus a grid of recommended users to follow when the
 * first page comes back empty. On create it reads type, userId, title and userName from the
 * activity intent; without a userName it first loads a file cache on a background thread and posts
 * it through CollectFragmentPagerHandler, which shows the cached users and then asks the server.
 * Requests go out through addAsyncTack, and their replies arrive in handleNetWorkData, which
 * appends pages to userList, caches first pages, and advances collectPageIndex.
 * isCollectMeRequesting lets only one list request run at a time, and isRefreshPending replays a
 * pull-to-refresh that came in meanwhile. The right button follows the selected recommended users
 * and then reloads page one.
 */
package com.elnera.alarm.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.elnera.alarm.R;
import com.elnera.alarm.dao.UserDao;
import com.elnera.alarm.http.RestfulHelper;
import com.elnera.alarm.http.Url;
import com.elnera.alarm.model.BaseUserInfo;
import com.elnera.alarm.model.RelationShipUser;
import com.elnera.alarm.ui.activity.HomePageUi;
import com.elnera.alarm.ui.adapter.CollectListAdapter;
import com.elnera.alarm.ui.adapter.RecommendUserListAdapter;
import com.elnera.alarm.ui.view.MyListView;
import com.elnera.alarm.util.FileUtil;
import com.elnera.alarm.util.JsonUtil;
import com.elnera.alarm.util.StringUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MyCollectFragmentPager extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Combined with type and the login user id to name the cache file, so each list type has its
     * own file per user.
     */
    private static final String           CACHE_KEY                  = "collectfragmentpager_cache_key";

    /**
     * Next page to request, starting at 1; it is advanced after each successful list reply and
     * reset to 1 by refresh and by follow-all.
     */
    private int                           collectPageIndex           = 1;
    /**
     * Set by onScroll; together with collectMeVisibleLast it lets a new page keep the scroll
     * position.
     */
    private int                           collectMeVisibleCount      = 0;

    /**
     * Request ids that handleNetWorkData uses to tell the replies apart.
     */
    private static final int              GET_COLLECT_ME_USER_REQUEST = 0;

    /** 取消关注用户 **/
    private static final int              DELETE_USER_REQUEST        = 4;
    /** 我的关注 一键关注 **/
    private static final int              COLLECT_ALL                = 5;
    /**
     * First visible position plus visible count; for example, first 12 with 8 visible gives 20.
     */
    private int                           collectMeVisibleLast       = 0;
    /**
     * True once no more pages are expected; it blocks load-more on scroll until a refresh or
     * follow-all clears it.
     */
    private boolean                       isCollectMeBottom;
    /**
     * Set by getUsers and cleared in handleNetWorkData when a list reply is handled, so
     * overlapping page requests are refused.
     */
    private boolean                       isCollectMeRequesting;
    /** Set when pull-to-refresh arrives while a page request is still running. */
    private boolean                       isRefreshPending;
    private View                          collectFooterView;

    private MyListView                    collectListView;
    private LinearLayout                  loadingLayout;
    private CollectListAdapter            collectAdapter;

    /** 推荐关注人布局 **/
    private View                          recommendUsersLayout;
    private GridView                      recommendUsers;
    private View                          view;
    private static final int              WHAT_GET_CACHE_DATA        = 0;

    private CollectFragmentPagerHandler   mHandler                   = new CollectFragmentPagerHandler(this);

    private RecommendUserListAdapter      recommendUsersAdapter;

    public static boolean                        isCollectChanged           = false;
    private int                           type;

    private int                           userId;
    private int                           titleResId;

    /**
     * Shared with collectAdapter and changed in place, so notifyDataSetChanged is enough to show
     * new rows.
     */
    private List<RelationShipUser>        userList                   = new ArrayList<RelationShipUser>();

    private List<RelationShipUser>        recommendUsersList         = new ArrayList<RelationShipUser>();

    private String                        userName;

    static class CollectFragmentPagerHandler extends Handler {

        private WeakReference<MyCollectFragmentPager> reference;

        public CollectFragmentPagerHandler(MyCollectFragmentPager collectFragmentPager) {
            reference = new WeakReference<MyCollectFragmentPager>(collectFragmentPager);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the fragment has been collected are ignored.
            if (reference.get() == null) {
                return;
            }
            if (msg.what == WHAT_GET_CACHE_DATA) {
                List<RelationShipUser> users = (List<RelationShipUser>) msg.obj;
                // A non-empty cache is shown at once so the screen is not blank while page one
                // loads; either way, the network request follows.
                if (users != null && users.size() > 0) {
                    reference.get().userList.clear();
                    reference.get().userList.addAll(users);
                    reference.get().showCollectView();
                    reference.get().collectAdapter.notifyDataSetChanged();
                    reference.get().getUsers();
                } else {
                    reference.get().getUsers();
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.my_collect_ui_fragment, container, false);
        initView(view, inflater);
        initData2();
        return view;
    }

    private void initView(View view, LayoutInflater inflater) {
        // Intent defaults are type 1, userId 0 and the fans title; type selects both the server
        // list and the cache file, and type 1 shows no recommendations when the list is empty.
        type = getActivity().getIntent().getIntExtra("type", 1);
        userId = getActivity().getIntent().getIntExtra("userId", 0);
        titleResId = getActivity().getIntent().getIntExtra("titleResId", R.string.fans_title);
        userName = getActivity().getIntent().getStringExtra("userName");
        initTitleBar(titleResId, true, 0);
        baseBtn.setText(R.string.suredesc_title);
        // The right button starts hidden and is shown only when an empty first page brings up the
        // recommendations.
        baseBtn.setVisibility(View.INVISIBLE);
        if (userName == null) {
            // The title resource is used as a format string with one argument, filled with "我" for
            // one's own list or with the given userName.
            titleView.setText(String.format(getResources().getString(titleResId), "我"));
        } else {
            titleView.setText(String.format(getResources().getString(titleResId), userName));
        }
        collectListView = (MyListView) view.findViewById(R.id.collectListView);
        collectAdapter = new CollectListAdapter(this, userList, false);
        collectListView.setAdapter(collectAdapter);
        collectListView.setOnItemClickListener(this);
        // PauseOnScrollListener pauses image loading during scroll and fling and passes scroll
        // events on to onScrollListener, which drives paging.
        PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, true, true, onScrollListener);
        collectListView.setOnScrollListener(listener);

        collectListView.setonRefreshListener(userRefreshListener);
        // Inflated once and added or removed as pages run out, so the same footer instance is
        // always the one checked.
        collectFooterView = inflater.inflate(R.layout.listview_footer_view, null);
        loadingLayout = (LinearLayout) view.findViewById(R.id.loadingLayout);

    }

    private void initRecommendUsers() {
        // The ViewStub can be inflated only once, so later calls reuse the inflated layout and
        // only rebuild the adapter.
        if (recommendUsersLayout == null) {
            ViewStub viewStub = (ViewStub) view.findViewById(R.id.noDatalayoutViewStub);
            viewStub.inflate();
            recommendUsersLayout = view.findViewById(R.id.recommendUsersLayout);
            recommendUsers = (GridView) view.findViewById(R.id.recommendUsers);
        }

        recommendUsersAdapter = new RecommendUserListAdapter(getActivity(), recommendUsersList);
        // Every recommended user starts selected, so follow-all covers them all unless some are
        // tapped off.
        for (RelationShipUser relationShipUser : recommendUsersList) {
            recommendUsersAdapter.selected.add(Integer.valueOf(relationShipUser.getUserID()));
        }
        recommendUsers.setAdapter(recommendUsersAdapter);
        recommendUsers.setOnItemClickListener(this);
    }

    public void initData2() {
        // With a userName, the list belongs to someone else, so the cache is skipped and page one
        // is fetched directly.
        if (userName == null) {
            // 从缓存中获取数据
            new Thread() {
                @Override
                public void run() {
                    mHandler.sendMessage(mHandler.obtainMessage(WHAT_GET_CACHE_DATA, getcacheData()));
                }
            }.start();
        } else {
            getUsers();
        }
    }

    private List<RelationShipUser> getcacheData() {
        byte[] fileData = FileUtil.getFileDataByPath(FileUtil.getImageCachePath() + File.separator
                + StringUtil.getCacheKeyByLoginUserID(CACHE_KEY + type));
        String jsonStr = null;
        if (fileData != null) {
            jsonStr = StringUtil.newStringUtf8(fileData);
            if (!StringUtil.isEmptyString(jsonStr)) {
                return JsonUtil.json2List(jsonStr, RelationShipUser.class);
            }
        }
        return null;
    }

    /**
     * Rebuilds the view state from userList: an empty list shows the no-data view and marks the
     * end; fewer than 8 users marks the end; otherwise the footer is added once.
     */
    public void initData() {
        loadingLayout.setVisibility(View.GONE);
        if (userList.size() == 0) {
            showNoDataView();
            isCollectMeBottom = true;
        } else {
            if (userList.size() < 8) {
                isCollectMeBottom = true;
            } else {
                if (collectListView.getFooterViewsCount() == 0) {
                    collectListView.addFooterView(collectFooterView);
                }
            }
            showCollectView();
        }
        collectAdapter.refreshListView(userList);
    }

    private void showCollectView() {
        collectListView.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        if (recommendUsersLayout != null) {
            recommendUsersLayout.setVisibility(View.GONE);
        }
    }

    private void showNoCollectView() {
        loadingLayout.setVisibility(View.GONE);
        collectListView.setVisibility(View.GONE);
        if (recommendUsersLayout != null) {
            recommendUsersLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showNoCollectMeView() {
        loadingLayout.setVisibility(View.GONE);
        collectListView.setVisibility(View.GONE);
    }

    private void showNoDataView() {
        // For type 1 neither the list nor the recommendations are shown; other types show the
        // recommendation panel if it has been inflated.
        if (type == 1) {
            showNoCollectMeView();
        } else {
            showNoCollectView();
        }
    }

    /**
     * 获取用户列表
     */
    private void getUsers() {
        // Calls made while a request is running are ignored; the flag is cleared only when
        // handleNetWorkData handles a list reply while the fragment is attached.
        if (!isCollectMeRequesting) {
            isCollectMeRequesting = true;
            String url = Url.getUri(Url.GET_FANS_VISITOR_ATTENTION);
            // The URL template takes userId, type and page in that order; for example, userId 42,
            // type 1, page 3.
            url = String.format(url, userId, type, collectPageIndex);
            addAsyncTack(GET_COLLECT_ME_USER_REQUEST, url, RestfulHelper.RequestMethod.GET);
        }
    }

    private void deleteCollectUser(String userIDs) {
        String url = Url.getUri(Url.DELETE_USER_URI);
        // The ids string is put into the URL template as given.
        url = String.format(url, userIDs);
        addAsyncTack(DELETE_USER_REQUEST, url, RestfulHelper.RequestMethod.GET);
    }

    /**
     * 下拉刷新
     */
    private MyListView.OnRefreshListener userRefreshListener = new MyListView.OnRefreshListener() {
                                                                 @Override
                                                                 public void onRefresh() {
                                                                     // A refresh during a running request is deferred
                                                                     // rather than dropped; handleNetWorkData replays it
                                                                     // once that request's reply is handled.
                                                                     if (isCollectMeRequesting) {
                                                                         isRefreshPending = true;
                                                                         return;
                                                                     }
                                                                     // Resetting to page 1 makes the next reply replace
                                                                     // userList instead of appending to it.
                                                                     collectPageIndex = 1;
                                                                     isCollectMeBottom = false;

                                                                     getUsers();
                                                                 }
                                                             };

    private AbsListView.OnScrollListener    onScrollListener     = new AbsListView.OnScrollListener() {

                                                         public void onScrollStateChanged(AbsListView view, int scrollState) {
                                                             if (scrollState == SCROLL_STATE_IDLE) {
                                                                 // The count includes any header and footer views, so
                                                                 // a load starts when the last visible position
                                                                 // reaches the end; for example, 20 rows plus the
                                                                 // footer give 21, and first 14 with 7 visible gives
                                                                 // 21.
                                                                 int lastIndex = view.getAdapter().getCount();
                                                                 if (!isCollectMeBottom && collectMeVisibleLast == lastIndex) {
                                                                     getUsers();
                                                                 }
                                                             }
                                                         }

                                                         public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                                                 int totalItemCount) {
                                                             collectMeVisibleCount = visibleItemCount;
                                                             collectMeVisibleLast = firstVisibleItem + visibleItemCount;
                                                         }

                                                     };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is taken from the parent's adapter, so one handler serves both the user list
        // and the recommendation grid.
        RelationShipUser relationShipUser = (RelationShipUser) parent.getAdapter().getItem(position);
        switch (parent.getId()) {
            case R.id.recommendUsers:
                // A tap toggles the user in the selected collection that onRightButtonClick sends.
                if (recommendUsersAdapter.selected.contains(relationShipUser.getUserID())) {
                    recommendUsersAdapter.selected.remove(Integer.valueOf(relationShipUser.getUserID()));
                } else {
                    recommendUsersAdapter.selected.add(Integer.valueOf(relationShipUser.getUserID()));
                }
                recommendUsersAdapter.notifyDataSetChanged();
                break;
            default:
                // A tap on any other list opens that user's home page with the "userID" extra.
                Intent intent1 = new Intent(getActivity(), HomePageUi.class);
                intent1.putExtra("userID", relationShipUser.getUserID());
                startActivity(intent1);
                break;
        }

    }

    // 对象同步到数据库
    private void cacheUsersInfo(final List<? extends BaseUserInfo> baseUserInfos) {
        new Thread() {
            public void run() {
                // Each page of users is written to the database on its own thread, after the reply
                // is handled.
                UserDao.getInstance().saveBaseUserList(baseUserInfos);
            }
        }.start();
    }

    private void saveCacheData(final String jsonString) {
        new Thread() {
            public void run() {
                // Writes to the same path getcacheData reads, so the next start for this login
                // user and type shows the latest first page.
                FileUtil.createFileByData(FileUtil.getImageCachePath() + File.separator + StringUtil.getCacheKeyByLoginUserID(CACHE_KEY + type),
                        StringUtil.getBytesUtf8(jsonString));
            }
        }.start();
    }

    @Override
    public void onRightButtonClick() {
        // Each selected id is appended as "&uid=", so ids 3 and 7 give the base URL followed by
        // "&uid=3&uid=7"; an empty selection sends the base URL alone.
        StringBuffer url = new StringBuffer(Url.getUri(Url.COLLECT_ALL));
        for (Integer userId : recommendUsersAdapter.selected) {
            url.append("&uid=").append(userId);
        }
        showWaitingDialog(R.string.comminting_title, true);
        addAsyncTack(COLLECT_ALL, url.toString(), RestfulHelper.RequestMethod.GET);
    }

    @Override
    public void handleNetWorkData(String response, int requestId) {
        super.handleNetWorkData(response, requestId);
        // Replies that come after the fragment is detached are ignored entirely, including the
        // reset of the request flag.
        if (getActivity() != null) {
            dismissWaitingDialog();
            loadingLayout.setVisibility(View.GONE);
            // A code of 0 is taken as success; any other code goes to the failure branch below.
            int result = JsonUtil.getCode(response);
            if (0 == result) {
                if (requestId == GET_COLLECT_ME_USER_REQUEST) {
                    String jsonString = JsonUtil.getString(response, "users");
                    List<RelationShipUser> list = JsonUtil.json2List(jsonString, RelationShipUser.class);
                    if (list != null) {
                        if (list.size() == 0) {
                            // Only an empty first page loads the recommendations from "grooms" and
                            // shows the follow-all button; an empty later page only marks the end.
                            if (collectPageIndex == 1) {
                                recommendUsersList.clear();
                                List<RelationShipUser> user = JsonUtil.json2List(JsonUtil.getString(response, "grooms"),
                                        RelationShipUser.class);
                                if (user != null) {
                                    recommendUsersList.addAll(user);
                                }
                                initRecommendUsers();
                                showNoCollectView();
                                baseBtn.setVisibility(View.VISIBLE);
                            }
                            isCollectMeBottom = true;
                        } else {
                            showCollectView();
                            if (collectPageIndex == 1) {
                                // Fewer than 8 users on the first page marks the end; a later page
                                // marks the end only when it is empty.
                                if (list.size() < 8) {
                                    isCollectMeBottom = true;
                                }
                            }
                        }

                        // The footer stays while more pages remain; the "bottom reached" toast
                        // appears only when a footer is removed, so it shows once per run to the
                        // end.
                        if (isCollectMeBottom) {
                            if (collectListView.getFooterViewsCount() != 0) {
                                collectListView.removeFooterView(collectFooterView);
                                Toast.makeText(getActivity(), "已经到底了~", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (collectListView.getFooterViewsCount() == 0) {
                                collectListView.addFooterView(collectFooterView);
                            }
                        }
                        cacheUsersInfo(list);
                        // The first page replaces the list and is the only page saved to the cache
                        // file.
                        if (collectPageIndex == 1) {
                            userList.clear();
                            saveCacheData(JSON.toJSONString(list));
                        }
                        userList.addAll(list);
                        collectAdapter.notifyDataSetChanged();

                        if (collectPageIndex == 1) {
                            collectListView.onRefreshComplete();
                            collectListView.setSelection(0);
                        } else {
                            // collectMeVisibleLast minus collectMeVisibleCount is the first
                            // visible position before the load, for example 20 - 8 = 12, so the
                            // view stays where the user was.
                            collectListView.setSelection((collectMeVisibleLast - collectMeVisibleCount));
                        }
                    }
                    // Runs even when the users field fails to parse to a list, so the page index
                    // still advances in that case.
                    isCollectMeRequesting = false;
                    collectPageIndex++;
                    // Replays a refresh that was deferred while this request ran, now that the
                    // flag is clear.
                    if (isRefreshPending) {
                        isRefreshPending = false;
                        userRefreshListener.onRefresh();
                    }
                } else if (COLLECT_ALL == requestId) {
                    // After a successful follow-all, loading is shown and page one is fetched
                    // again so that the followed users appear; the button is hidden again.
                    loadingLayout.setVisibility(View.VISIBLE);
                    collectPageIndex = 1;
                    isCollectMeBottom = false;
                    baseBtn.setVisibility(View.INVISIBLE);
                    getUsers();
                }
            } else {
                // A failed list request leaves collectPageIndex unchanged, so the same page is
                // asked for next time, and the refresh indicator is stopped.
                if (requestId == GET_COLLECT_ME_USER_REQUEST) {
                    Toast.makeText(getActivity(), "获取数据失败，请下拉重新获取", Toast.LENGTH_SHORT).show();
                    isCollectMeRequesting = false;
                    collectListView.onRefreshComplete();
                    if (isRefreshPending) {
                        isRefreshPending = false;
                        userRefreshListener.onRefresh();
                    }
                } else {
                    // Any other failed request, such as follow-all, shows the collect_failed
                    // message.
                    Toast.makeText(getActivity(), R.string.collect_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
