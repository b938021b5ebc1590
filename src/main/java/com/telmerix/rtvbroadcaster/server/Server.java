/*
 * Holds one entry of the server list: id, display name, API base URL and the client id and
 * password. All of these are fixed at construction. The selected flag is the only mutable field,
 * and it stays false until setSelected is called.
 */
package com.telmerix.rtvbroadcaster.server;

/**
 * A server from the server setting: its API URL and the client credentials the app sends.
 */
public class Server {
	private int id;
	private String serverName;
	private String url;
	private String clientId;
	private String clientPassword;
	/**
	 * The constructor never sets this, so a new Server always starts unselected.
	 */
	private boolean selected;

	public Server(int id, String serverName, String url, String clientId, String clientPassword) {
		this.id = id;
		this.serverName = serverName;
		this.url = url;
		this.clientId = clientId;
		this.clientPassword = clientPassword;
	}

	public int getId() {
		return id;
	}

	public String getServerName() {
		return serverName;
	}

	public String getUrl() {
		return url;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientPassword() {
		return clientPassword;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
