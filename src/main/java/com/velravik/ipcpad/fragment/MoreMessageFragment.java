/*
 * Shows two tabs of server messages, alarm and system, each in a list that supports pull to
 * refresh and loading more at the bottom. Each kind keeps a list, an adapter built over it, and a
 * cursor: the number returned by the last fetch, which sets where the next page starts. The first
 * load runs on a thread pool whenever the view is requested, a refresh fetches the first page
 * again, and load more appends the next page. Refresh and load more keep each fetched page aside
 * and copy it into the adapter's list in their UI-side step. The two kinds run the same code on
 * separate fields.
 */
package com.velravik.ipcpad.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.velravik.ipcpad.R;
import com.velravik.ipcpad.adapter.MoreMessageAlarmAdapter;
import com.velravik.ipcpad.adapter.MoreMessageSystemAdapter;
import com.velravik.ipcpad.entity.AlarmMessage;
import com.velravik.ipcpad.entity.SystemMessage;
import com.velravik.ipcpad.utils.NetUtil;
import com.velravik.ipcpad.view.PullRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class MoreMessageFragment extends Fragment implements View.OnClickListener {

    private Activity context = null;
    private View view;

    private Button btn_main_more_message_tab_alarm;
    private Button btn_main_more_message_tab_system;
    private PullRefreshListView lv_main_more_message_alarm;
    private PullRefreshListView lv_main_more_message_system;
    private ProgressBar pb_main_more_message_alarm;
    private ProgressBar pb_main_more_message_system;
    private View layout_main_more_message_alarm;
    private View layout_main_more_message_system;

    /**
     * Once an adapter exists it is built over this same list object, so later pages are added in
     * place and the adapter only needs notifyDataSetChanged.
     */
    private List<AlarmMessage> alarmMsgList;
    private List<SystemMessage> systemMsgList;
    /**
     * Paging cursor: the value the last fetch returned, 0 before any fetch. Load more asks for the
     * range from this value plus 1 to this value plus 21.
     */
    private int alarmMsgLastNum = 0;
    private int systemMsgLastNum = 0;
    private MoreMessageAlarmAdapter alarmMsgAdapter;
    private MoreMessageSystemAdapter systemMsgAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // The view is inflated here once, and onCreateView returns that same object.
        findView();
        setListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreateView runs each time the host attaches this panel, so both lists are fetched
        // again and the alarm tab is selected.
        loadAlarmMessage();
        loadSystemMessage();
        onClickAlarm();
        return view;
    }

    private void findView() {
        view = context.getLayoutInflater().inflate(R.layout.fragment_more_message, null);

        btn_main_more_message_tab_alarm = (Button) view.findViewById(R.id.btn_main_more_message_tab_alarm);
        btn_main_more_message_tab_system = (Button) view.findViewById(R.id.btn_main_more_message_tab_system);
        lv_main_more_message_alarm = (PullRefreshListView) view.findViewById(R.id.lv_main_more_message_alarm);
        lv_main_more_message_system = (PullRefreshListView) view.findViewById(R.id.lv_main_more_message_system);
        pb_main_more_message_alarm = (ProgressBar) view.findViewById(R.id.pb_main_more_message_alarm);
        pb_main_more_message_system = (ProgressBar) view.findViewById(R.id.pb_main_more_message_system);
        layout_main_more_message_alarm = view.findViewById(R.id.layout_main_more_message_alarm);
        layout_main_more_message_system = view.findViewById(R.id.layout_main_more_message_system);
    }

    private void setListener() {
        btn_main_more_message_tab_alarm.setOnClickListener(this);
        btn_main_more_message_tab_system.setOnClickListener(this);
        lv_main_more_message_alarm.setOnRefreshListener(new PullRefreshListView.OnRefreshListener() {
            // Carries the fetched page from onRefresh to postRefresh.
            private List<AlarmMessage> page;

            @Override
            public void preRefresh() {

            }

            @Override
            public boolean onRefresh() {
                // The first page is fetched into a list of its own: the adapter's list is changed
                // only on the UI thread. The cursor goes back to the first page.
                page = new ArrayList<AlarmMessage>();
                alarmMsgLastNum = NetUtil.getAlarmMessage(0, 20, page);
                return true;
            }

            @Override
            public void postRefresh(boolean result) {
                // The list is refilled in place, not replaced, so it stays the same object the
                // adapter was given. The footer is shown only while there are messages.
                alarmMsgList.clear();
                alarmMsgList.addAll(page);
                if (alarmMsgList.size() > 0) {
                    lv_main_more_message_alarm.addFooterView();
                    // the first load may have found no messages and created no adapter
                    if (alarmMsgAdapter == null) {
                        alarmMsgAdapter = new MoreMessageAlarmAdapter(context, alarmMsgList);
                        lv_main_more_message_alarm.setAdapter(alarmMsgAdapter);
                    } else {
                        alarmMsgAdapter.notifyDataSetChanged();
                    }
                } else {
                    lv_main_more_message_alarm.deleteFooterView();
                }
            }

        });
        lv_main_more_message_alarm.setOnLoadMoreListener(new PullRefreshListView.OnLoadMoreListener() {
            // num holds the cursor from before the fetch, so postLoadMore can tell whether the
            // fetch moved it.
            private int num;
            private List<AlarmMessage> page;

            @Override
            public void preLoadMore() {

            }

            @Override
            public boolean onLoadMore() {
                num = alarmMsgLastNum;
                page = new ArrayList<AlarmMessage>();
                // The next request covers the positions after the cursor: with a cursor of 20 it
                // is 21 to 41, and the returned value becomes the new cursor.
                alarmMsgLastNum = NetUtil.getAlarmMessage(alarmMsgLastNum + 1, alarmMsgLastNum + 21, page);
                return true;
            }

            @Override
            public void postLoadMore(boolean result) {
                // Rows are appended in the UI-side step, even when the page is empty.
                alarmMsgList.addAll(page);
                // A cursor that did not move past its old value is taken as the end of the
                // messages, so the footer is removed and no further load is offered.
                if (num >= alarmMsgLastNum) {
                    lv_main_more_message_alarm.deleteFooterView();
                }
                alarmMsgAdapter.notifyDataSetChanged();
            }

        });
        // Same refresh steps as the alarm list, applied to the system fields.
        lv_main_more_message_system.setOnRefreshListener(new PullRefreshListView.OnRefreshListener() {
            private List<SystemMessage> page;

            @Override
            public void preRefresh() {

            }

            @Override
            public boolean onRefresh() {
                page = new ArrayList<SystemMessage>();
                systemMsgLastNum = NetUtil.getSystemMessage(0, 20, page);
                return true;
            }

            @Override
            public void postRefresh(boolean result) {
                // Refilled in place rather than replaced, as in the alarm refresh.
                systemMsgList.clear();
                systemMsgList.addAll(page);
                if (systemMsgList.size() > 0) {
                    lv_main_more_message_system.addFooterView();
                    // the first load may have found no messages and created no adapter
                    if (systemMsgAdapter == null) {
                        systemMsgAdapter = new MoreMessageSystemAdapter(context, systemMsgList);
                        lv_main_more_message_system.setAdapter(systemMsgAdapter);
                    } else {
                        systemMsgAdapter.notifyDataSetChanged();
                    }
                } else {
                    lv_main_more_message_system.deleteFooterView();
                }
            }

        });
        lv_main_more_message_system.setOnLoadMoreListener(new PullRefreshListView.OnLoadMoreListener() {
            private int num;
            private List<SystemMessage> page;

            @Override
            public void preLoadMore() {

            }

            @Override
            public boolean onLoadMore() {
                num = systemMsgLastNum;
                page = new ArrayList<SystemMessage>();
                // Same paging as the alarm list: with a cursor of 40 the request is 41 to 61.
                systemMsgLastNum = NetUtil.getSystemMessage(systemMsgLastNum + 1, systemMsgLastNum + 21, page);
                return true;
            }

            @Override
            public void postLoadMore(boolean result) {
                systemMsgList.addAll(page);
                if (num >= systemMsgLastNum) {
                    lv_main_more_message_system.deleteFooterView();
                }
                systemMsgAdapter.notifyDataSetChanged();
            }

        });

    }

    private void loadAlarmMessage() {
        // Runs on THREAD_POOL_EXECUTOR rather than the default serial executor, so the alarm and
        // system loads can run at the same time.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                pb_main_more_message_alarm.setVisibility(View.VISIBLE);
                // A new list is made on the UI thread and then filled directly in the background;
                // no adapter holds it yet, because any old adapter keeps the previous list until
                // onPostExecute replaces that adapter.
                alarmMsgList = new ArrayList<AlarmMessage>();
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The first page is 0 to 20, and its return value seeds the cursor for load more.
                alarmMsgLastNum = NetUtil.getAlarmMessage(0, 20, alarmMsgList);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // With messages, the footer is added and a new adapter is set over the new list.
                // With none, the footer is removed and the list keeps any adapter it had; the
                // refresh listener creates an adapter later if messages appear.
                if (alarmMsgList.size() > 0) {
                    lv_main_more_message_alarm.addFooterView();
                    alarmMsgAdapter = new MoreMessageAlarmAdapter(context, alarmMsgList);
                    lv_main_more_message_alarm.setAdapter(alarmMsgAdapter);
                } else {
                    lv_main_more_message_alarm.deleteFooterView();
                }
                // The progress bar is hidden in both cases.
                pb_main_more_message_alarm.setVisibility(View.INVISIBLE);
                super.onPostExecute(result);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadSystemMessage() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                pb_main_more_message_system.setVisibility(View.VISIBLE);
                // As with alarms, the list object is replaced here and gets an adapter only after
                // the fetch, and only if it has rows.
                systemMsgList = new ArrayList<SystemMessage>();
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The first system page is 0 to 20 as well; the returned value seeds the system
                // cursor.
                systemMsgLastNum = NetUtil.getSystemMessage(0, 20, systemMsgList);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (systemMsgList.size() > 0) {
                    lv_main_more_message_system.addFooterView();
                    systemMsgAdapter = new MoreMessageSystemAdapter(context, systemMsgList);
                    lv_main_more_message_system.setAdapter(systemMsgAdapter);
                } else {
                    lv_main_more_message_system.deleteFooterView();
                }
                pb_main_more_message_system.setVisibility(View.INVISIBLE);
                super.onPostExecute(result);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View v) {
        // The tab buttons are matched by identity.
        if (v == btn_main_more_message_tab_alarm) {
            onClickAlarm();
        } else if (v == btn_main_more_message_tab_system) {
            onClickSystem();
        }
    }

    private void onClickAlarm() {
        // GONE rather than INVISIBLE, so the hidden tab's list takes no room in the layout; the
        // selected tab's button gets the highlighted background.
        layout_main_more_message_alarm.setVisibility(View.VISIBLE);
        layout_main_more_message_system.setVisibility(View.GONE);
        btn_main_more_message_tab_alarm.setBackgroundResource(R.drawable.message_tab_select_bg);
        btn_main_more_message_tab_system.setBackgroundResource(R.drawable.message_tab_bg);
    }

    private void onClickSystem() {
        layout_main_more_message_alarm.setVisibility(View.GONE);
        layout_main_more_message_system.setVisibility(View.VISIBLE);
        btn_main_more_message_tab_alarm.setBackgroundResource(R.drawable.message_tab_bg);
        btn_main_more_message_tab_system.setBackgroundResource(R.drawable.message_tab_select_bg);
    }

}
