/*
 * Finds the title, detail and button views of one cloud service row and fills them from a
 * CloudStoreService and a Camera. A null row view is rejected with IllegalArgumentException.
 */
package com.velravik.ipcpad.holder;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velravik.ipcpad.R;
import com.velravik.ipcpad.entity.Camera;
import com.velravik.ipcpad.entity.CloudStoreService;

/** 配置云服务页面详情列表子项ViewHolder */
public class SettingCloudListHolder {
    public TextView tvTitile;
    public TextView tvContent;
    public Button button;
    
    public SettingCloudListHolder(View view) {
        if (view == null) {
            throw new IllegalArgumentException("ViewHolder construction method args can not be null!");
        }
        tvTitile = (TextView) view.findViewById(R.id.tv_setting_cloud_item_title);
        tvContent = (TextView) view.findViewById(R.id.tv_setting_cloud_item_content);
        button = (Button) view.findViewById(R.id.bt_setting_cloud_item);
    }
    
    /**
     * The button reads as opened only when the camera's service type id equals this service's and
     * the camera reports open. A matching id on a closed camera, or an open camera on another
     * service, both show not open.
     */
    public void bindData(CloudStoreService cloudService, Camera camera) {
        tvTitile.setText(cloudService.getServerName());
        tvContent.setText(cloudService.getServerDetials());
        //判断云存储是否已被开启
        if (cloudService.getServerTypeID() == camera.getServerTypeID() && camera.isOpen()) {
            button.setText(R.string.setting_cloud_storage_opened);
        } else {
            button.setText(R.string.setting_cloud_storage_not_open);
        }
    }
}
