/*
 * Hosts the More screen: a menu of QR code, message, about and help entries, and a container in
 * which one of three child panels is shown. The three panels are created once, then added and
 * detached in a single transaction. After that, one panel at a time is shown by detaching the
 * other two and attaching the chosen one. An indicator image next to each of the three panel
 * entries marks the active panel. The QR entry also launches a scanner and passes the scanned code
 * to the QR panel, while help opens a separate screen and changes neither panel nor indicator.
 */
package com.velravik.ipcpad.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velravik.ipcpad.R;
import com.velravik.ipcpad.activity.HelpActivity;
import com.velravik.ipcpad.activity.QRCodeCaptureActivity;

public class MoreFragment extends Fragment implements View.OnClickListener {

    private String TAG = MoreFragment.class.getSimpleName();

    private Activity context = null;
    /**
     * Set in initData; every panel switch goes through it, so no switch may run before the panels
     * exist.
     */
    private FragmentManager manager = null;
    private View view;

    private View layout_main_more_qrcode;
    private View layout_main_more_message;
    private View layout_main_more_help;
    private View layout_main_more_about;
    private ImageView iv_main_more_qrcode;
    private ImageView iv_main_more_message;
    private ImageView iv_main_more_help;
    private ImageView iv_main_more_about;

    /**
     * The three panels live as long as this fragment and are only attached or detached; nothing
     * here re-creates or removes them.
     */
    private Fragment aboutFragment = null;
    private Fragment qrcodeFragment = null;
    private Fragment messageFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Inflated once here; onCreateView hands back this same view each time.
        view = context.getLayoutInflater().inflate(R.layout.fragment_more, null);
        findView();
        setListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The panels are made once: the view returned again keeps the panel attached last.
        if (aboutFragment == null) {
            initData();
        }
        return view;
    }

    private void findView() {
        layout_main_more_qrcode = view.findViewById(R.id.layout_main_more_qrcode);
        layout_main_more_message = view.findViewById(R.id.layout_main_more_message);
        layout_main_more_help = view.findViewById(R.id.layout_main_more_help);
        layout_main_more_about = view.findViewById(R.id.layout_main_more_about);
        iv_main_more_qrcode = (ImageView) view.findViewById(R.id.iv_main_more_qrcode);
        iv_main_more_message = (ImageView) view.findViewById(R.id.iv_main_more_message);
        iv_main_more_help = (ImageView) view.findViewById(R.id.iv_main_more_help);
        iv_main_more_about = (ImageView) view.findViewById(R.id.iv_main_more_about);
    }

    private void setListener() {
        layout_main_more_qrcode.setOnClickListener(this);
        layout_main_more_message.setOnClickListener(this);
        layout_main_more_help.setOnClickListener(this);
        layout_main_more_about.setOnClickListener(this);
    }

    private void initData() {
        // A fragment's getFragmentManager is the manager of its host activity, so the panels are
        // added to that manager but into a container inside this fragment's layout.
        manager = getFragmentManager();
        aboutFragment = new MoreAboutFragment();
        qrcodeFragment = new MoreQRCodeFragment();
        messageFragment = new MoreMessageFragment();
        FragmentTransaction transaction = manager.beginTransaction();
        // All three are added and then detached in one transaction, so each one is created but
        // none shows a view until it is attached.
        transaction.add(R.id.layout_main_more_container, aboutFragment);
        transaction.add(R.id.layout_main_more_container, qrcodeFragment);
        transaction.add(R.id.layout_main_more_container, messageFragment);
        transaction.detach(aboutFragment);
        transaction.detach(qrcodeFragment);
        transaction.detach(messageFragment);
        transaction.commit();
        // Starts on the about panel by attaching it in a second transaction.
        onClickAbout();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // The listeners were set on the row layouts, so the clicked view is matched against them
        // by identity.
        if (v == layout_main_more_qrcode) {
            onClickQrcode();
        } else if (v == layout_main_more_message) {
            onClickMessage();
        } else if (v == layout_main_more_about) {
            onClickAbout();
        } else if (v == layout_main_more_help) {
            onClickHelp();
        }
    }

    private void onClickQrcode() {
        iv_main_more_qrcode.setVisibility(View.VISIBLE);
        iv_main_more_message.setVisibility(View.INVISIBLE);
        iv_main_more_about.setVisibility(View.INVISIBLE);

        // The scanner runs with request code 0 and its result arrives in onActivityResult;
        // meanwhile the QR panel is attached straight away.
        Intent intent = new Intent(context, QRCodeCaptureActivity.class);
        intent.putExtra("type", 1);// 1-用来扫描二维码
        startActivityForResult(intent, 0);

        FragmentTransaction transaction = manager.beginTransaction();
        transaction.detach(aboutFragment);
        transaction.detach(messageFragment);
        transaction.attach(qrcodeFragment);
        transaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request that ends with RESULT_OK is read as a scan: the code extra goes to the QR
        // panel, and the cast holds because initData creates that panel as a MoreQRCodeFragment.
        if (resultCode == Activity.RESULT_OK) {
            String qrcode = data.getStringExtra("code");
            MoreQRCodeFragment frg = (MoreQRCodeFragment) qrcodeFragment;
            frg.setQRCode(qrcode);
        }
    }

    private void onClickMessage() {
        iv_main_more_message.setVisibility(View.VISIBLE);
        iv_main_more_qrcode.setVisibility(View.INVISIBLE);
        iv_main_more_about.setVisibility(View.INVISIBLE);

        FragmentTransaction transaction = manager.beginTransaction();
        transaction.detach(aboutFragment);
        transaction.detach(qrcodeFragment);
        transaction.attach(messageFragment);
        transaction.commit();
    }

    private void onClickAbout() {
        iv_main_more_about.setVisibility(View.VISIBLE);
        iv_main_more_qrcode.setVisibility(View.INVISIBLE);
        iv_main_more_message.setVisibility(View.INVISIBLE);

        FragmentTransaction transaction = manager.beginTransaction();
        // Detaching a panel that is already detached has no effect, so each switch detaches the
        // other two without checking which one was showing.
        transaction.detach(qrcodeFragment);
        transaction.detach(messageFragment);
        transaction.attach(aboutFragment);
        transaction.commit();
    }

    private void onClickHelp() {
        // Help opens its own screen and leaves the current panel and the indicators unchanged.
        Intent intent = new Intent(context, HelpActivity.class);
        startActivity(intent);
    }

}
