/*
 * Lets one pair of buttons choose which child is visible in the shared container. onCreateView
 * finds the buttons, hooks them to onClick and opens the local tab. Each tab switch marks its own
 * button as selected. It then commits one transaction that hides every existing child and shows
 * the chosen one. onDestroyView removes both children and clears the fields, and a child is
 * created only while its field is null.
 */
package com.velravik.ipcpad.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.velravik.ipcpad.R;

/**
 * Tab host with two buttons that switch between a local and a remote child fragment sharing one
 * container. Each child is created once per view and afterwards only shown or hidden.
 */
public class VideoFragment extends Fragment implements OnClickListener{
	
	private Button btn_video_local;
	private Button btn_video_remote;
	private Fragment localFragment;
	private Fragment remoteFragment;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_video, null);
		findView(view);
		setListener();
		// Runs after findView because it sets both buttons' backgrounds; it makes the local tab
		// the one shown first.
		onClickLocal();
		return view;
	}
	
	@Override
	public void onDestroyView() {
		// The children leave the manager with this view, so the next onCreateView builds a new
		// local child instead of showing the old one.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		if(localFragment!=null){
			transaction.remove(localFragment);
		}
		if(remoteFragment!=null){
			transaction.remove(remoteFragment);
		}
		transaction.commitAllowingStateLoss();
		btn_video_local=null;
		btn_video_remote=null;
		// Clearing the fields is what makes onClickLocal and onClickRemote add new children after
		// the view is rebuilt.
		localFragment=null;
		remoteFragment=null;
		super.onDestroyView();
	}
	
	private void findView(View view){
		btn_video_local = (Button) view.findViewById(R.id.btn_video_local);
		btn_video_remote = (Button) view.findViewById(R.id.btn_video_remote);
	}
	
	private void setListener(){
		btn_video_local.setOnClickListener(this);
		btn_video_remote.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v == btn_video_local){
			onClickLocal();
		}else if(v == btn_video_remote){
			onClickRemote();
		}
	}
	
	private void onClickLocal(){
		btn_video_local.setBackgroundResource(R.drawable.tab_left_btn_select);
		btn_video_remote.setBackgroundResource(R.drawable.tab_right_btn);
		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction =manager.beginTransaction();
		// A null field means this child is not in the manager yet, which holds at its first
		// selection and again after onDestroyView.
		if(localFragment==null){
			localFragment = new VideoLocalFragment();
			transaction.add(R.id.layout_video_container, localFragment);
		}
		// Hiding both children first and showing the chosen one after means it ends up visible
		// even though it was hidden in the same transaction; doing these two steps in the other
		// order would leave it hidden.
		hideFragment(transaction);
		transaction.show(localFragment);
		transaction.commit();
	}
	
	private void onClickRemote(){
		btn_video_local.setBackgroundResource(R.drawable.tab_left_btn);
		btn_video_remote.setBackgroundResource(R.drawable.tab_right_btn_select);
		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction =manager.beginTransaction();
		if(remoteFragment==null){
			remoteFragment = new VideoRemoteFragment();
			transaction.add(R.id.layout_video_container, remoteFragment);
		}
		hideFragment(transaction);
		transaction.show(remoteFragment);
		transaction.commit();
	}
	
	/**
	 * Children not yet created are skipped, for example the remote child before its tab is first
	 * opened.
	 */
	private void hideFragment(FragmentTransaction transaction){
		if(localFragment!=null){
			transaction.hide(localFragment);
		}
		if(remoteFragment!=null){
			transaction.hide(remoteFragment);
		}
	}
}
