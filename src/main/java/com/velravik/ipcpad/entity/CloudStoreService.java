/*
 * Plain holder for a cloud storage service's type ID, name and detail text, set and read only
 * through getters and setters.
 */
package com.velravik.ipcpad.entity;

public class CloudStoreService {

	private int serverTypeID;
	private String serverName; // 服务名称
	private String serverDetials; // 服务内容

	public int getServerTypeID() {
		return serverTypeID;
	}

	public void setServerTypeID(int serverTypeID) {
		this.serverTypeID = serverTypeID;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getServerDetials() {
		return serverDetials;
	}

	public void setServerDetials(String serverDetials) {
		this.serverDetials = serverDetials;
	}
}
