/*
 * Hosts six alarm sub-pages (motion, sound, IO, cover, capture and video) in one container and
 * switches between them from a row of tabs. onCreate inflates the view and, through init, creates
 * all six fragments, adding and detaching them in one transaction, so none is shown until a tab is
 * clicked. Each click detaches the other five, attaches the chosen one, and marks that tab with
 * its indicator image and the line image. onDestroyView hides the markers and detaches all six
 * again, so the page comes back with no tab chosen.
 */
package com.velravik.ipcpad.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velravik.ipcpad.R;

public class SettingAlarmFragment extends Fragment implements View.OnClickListener {

    /**
     * This is the activity's fragment manager, not a child manager, so the sub-fragments live in
     * the activity and are detached explicitly when this view goes away.
     */
    private FragmentManager manager;

    /**
     * Created once per instance in init and reused. Detach removes only their views, so each
     * attach runs its onCreateView again; for example, SettingAlarmCoverFragment then calls init
     * again but reuses its cached reading.
     */
    private Fragment motionFragment, soundFragment, ioFragment, coverFragment, captureFragment,
            videoFragment;

    private Activity context;
    private View view;
    private View layout_setting_alarm_motion, layout_setting_alarm_sound, layout_setting_alarm_io,
            layout_setting_alarm_cover, layout_setting_alarm_capture, layout_setting_alarm_video;
    /**
     * Each tab has its own indicator image; iv_setting_alarm_line is shown once any tab has been
     * chosen.
     */
    private ImageView iv_setting_alarm_motion, iv_setting_alarm_sound, iv_setting_alarm_io,
            iv_setting_alarm_cover, iv_setting_alarm_capture, iv_setting_alarm_video,
            iv_setting_alarm_line;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = getActivity();
        findView();
        setListener();
        init();
        super.onCreate(savedInstanceState);
    }

    private void findView() {
        // Inflated once, with no parent, and returned by every onCreateView.
        view = context.getLayoutInflater().inflate(R.layout.fragment_setting_alarm, null);
        layout_setting_alarm_motion = view.findViewById(R.id.layout_setting_alarm_motion);
        layout_setting_alarm_sound = view.findViewById(R.id.layout_setting_alarm_sound);
        layout_setting_alarm_io = view.findViewById(R.id.layout_setting_alarm_io);
        layout_setting_alarm_cover = view.findViewById(R.id.layout_setting_alarm_cover);
        layout_setting_alarm_capture = view.findViewById(R.id.layout_setting_alarm_capture);
        layout_setting_alarm_video = view.findViewById(R.id.layout_setting_alarm_video);
        iv_setting_alarm_motion = (ImageView) view.findViewById(R.id.iv_setting_alarm_motion);
        iv_setting_alarm_sound = (ImageView) view.findViewById(R.id.iv_setting_alarm_sound);
        iv_setting_alarm_io = (ImageView) view.findViewById(R.id.iv_setting_alarm_io);
        iv_setting_alarm_cover = (ImageView) view.findViewById(R.id.iv_setting_alarm_cover);
        iv_setting_alarm_capture = (ImageView) view.findViewById(R.id.iv_setting_alarm_capture);
        iv_setting_alarm_video = (ImageView) view.findViewById(R.id.iv_setting_alarm_video);
        iv_setting_alarm_line = (ImageView) view.findViewById(R.id.iv_setting_alarm_line);
    }

    private void setListener() {
        layout_setting_alarm_motion.setOnClickListener(this);
        layout_setting_alarm_sound.setOnClickListener(this);
        layout_setting_alarm_io.setOnClickListener(this);
        layout_setting_alarm_cover.setOnClickListener(this);
        layout_setting_alarm_capture.setOnClickListener(this);
        layout_setting_alarm_video.setOnClickListener(this);
    }

    private void init() {
        manager = context.getFragmentManager();

        motionFragment = new SettingAlarmMotionFragment();
        soundFragment = new SettingAlarmSoundFragment();
        ioFragment = new SettingAlarmIOFragment();
        coverFragment = new SettingAlarmCoverFragment();
        captureFragment = new SettingAlarmCaptureFragment();
        videoFragment = new SettingAlarmVideoFragment();

        // Adding and detaching in the same commit registers all six with the container while
        // giving none of them a view until a tab attaches it.
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.fragment_setting_alarm_container, motionFragment);
        transaction.add(R.id.fragment_setting_alarm_container, soundFragment);
        transaction.add(R.id.fragment_setting_alarm_container, ioFragment);
        transaction.add(R.id.fragment_setting_alarm_container, coverFragment);
        transaction.add(R.id.fragment_setting_alarm_container, captureFragment);
        transaction.add(R.id.fragment_setting_alarm_container, videoFragment);
        transaction.detach(motionFragment);
        transaction.detach(soundFragment);
        transaction.detach(ioFragment);
        transaction.detach(coverFragment);
        transaction.detach(captureFragment);
        transaction.detach(videoFragment);
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return view;
    }

    @Override
    public void onDestroyView() {
        // Resets the tab markers, so the next onCreateView shows no selection to match the
        // detached fragments.
        iv_setting_alarm_line.setVisibility(View.INVISIBLE);
        // No tab equals null, so this hides all six indicators.
        setChecked(null);
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.detach(motionFragment);
        transaction.detach(soundFragment);
        transaction.detach(ioFragment);
        transaction.detach(coverFragment);
        transaction.detach(captureFragment);
        transaction.detach(videoFragment);
        // Also runs when the activity closes after its state was saved.
        transaction.commitAllowingStateLoss();

        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Each click builds one transaction that leaves exactly the chosen fragment attached in
        // the shared container.
        FragmentTransaction transaction = manager.beginTransaction();
        if (v == layout_setting_alarm_motion) {
            transaction.detach(ioFragment);
            transaction.detach(soundFragment);
            transaction.detach(coverFragment);
            transaction.detach(captureFragment);
            transaction.detach(videoFragment);
            transaction.attach(motionFragment);
        } else if (v == layout_setting_alarm_sound) {
            transaction.detach(motionFragment);
            transaction.detach(ioFragment);
            transaction.detach(coverFragment);
            transaction.detach(captureFragment);
            transaction.detach(videoFragment);
            transaction.attach(soundFragment);
        } else if (v == layout_setting_alarm_io) {
            transaction.detach(motionFragment);
            transaction.detach(soundFragment);
            transaction.detach(coverFragment);
            transaction.detach(captureFragment);
            transaction.detach(videoFragment);
            transaction.attach(ioFragment);
        } else if (v == layout_setting_alarm_cover) {
            transaction.detach(motionFragment);
            transaction.detach(soundFragment);
            transaction.detach(ioFragment);
            transaction.detach(captureFragment);
            transaction.detach(videoFragment);
            transaction.attach(coverFragment);
        } else if (v == layout_setting_alarm_capture) {
            transaction.detach(motionFragment);
            transaction.detach(soundFragment);
            transaction.detach(ioFragment);
            transaction.detach(coverFragment);
            transaction.detach(videoFragment);
            transaction.attach(captureFragment);
        } else if (v == layout_setting_alarm_video) {
            transaction.detach(motionFragment);
            transaction.detach(soundFragment);
            transaction.detach(coverFragment);
            transaction.detach(ioFragment);
            transaction.detach(captureFragment);
            transaction.attach(videoFragment);
        }
        // Only the chosen tab's indicator is shown, since setChecked compares each row with v by
        // reference.
        transaction.commit();
        // 设置选中项
        setChecked(v);
        // Stays visible after the first click until onDestroyView hides it again.
        iv_setting_alarm_line.setVisibility(View.VISIBLE);
    }

    private void setChecked(View view) {
        iv_setting_alarm_motion
                .setVisibility(view == layout_setting_alarm_motion ? View.VISIBLE : View.INVISIBLE);
        iv_setting_alarm_sound
                .setVisibility(view == layout_setting_alarm_sound ? View.VISIBLE : View.INVISIBLE);
        iv_setting_alarm_io
                .setVisibility(view == layout_setting_alarm_io ? View.VISIBLE : View.INVISIBLE);
        iv_setting_alarm_cover
                .setVisibility(view == layout_setting_alarm_cover ? View.VISIBLE : View.INVISIBLE);
        iv_setting_alarm_capture
                .setVisibility(view == layout_setting_alarm_capture ? View.VISIBLE : View.INVISIBLE);
        iv_setting_alarm_video
                .setVisibility(view == layout_setting_alarm_video ? View.VISIBLE : View.INVISIBLE);
    }
}
