/*
 * Lists the servers from TVBProperties in a ListView through ServerListAdapter. When the user
 * picks a row, the adapter calls setServer. setServer stores the choice and saves it through
 * TVBProperties, then clears the API state in TVBroadcastAPI. Search is off and the menu is empty,
 * so the list is the screen's only content.
 */
package com.telmerix.rtvbroadcaster.server;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.telmerix.rtvbroadcaster.R;
import com.telmerix.rtvbroadcaster.actionBar.TVBActionBarActivity;
import com.telmerix.rtvbroadcaster.common.TVBProperties;
import com.telmerix.rtvbroadcaster.lib.tvbapi.TVBroadcastAPI;

public class ServerActivity extends TVBActionBarActivity
{
	private ServerListAdapter	adapter;
	private ListView			lv;
	private Server				server;

	@Override
	protected int getMenu()
	{
		return R.menu.menu_empty;
	}

	@Override
	protected boolean isEnableSearch()
	{
		return false;
	}

	@Override
	protected boolean isActionBarShow()
	{
		return true;
	}

	@Override
	protected boolean isNoParentActivity()
	{
		return false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Sets fade animations for the transition that follows pausing this screen.
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
	}

	@Override
	protected String getActionBarTitle()
	{
		return getString(R.string.title_server);
	}

	@Override
	public boolean onQueryTextChange(String newText)
	{
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query)
	{
		return false;
	}

	@Override
	public void onViewAttachedToWindow(View v)
	{

	}

	@Override
	public void onViewDetachedFromWindow(View v)
	{

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_server);

		// The adapter gets the application context for inflating rows and this activity as the
		// target of its selection callback.
		adapter = new ServerListAdapter(this.getApplicationContext(), this, TVBProperties.getServerList());
		lv = (ListView) findViewById(R.id.activity_server_list);
		lv.setAdapter(adapter);
	}

	public void setServer(Server server)
	{
		// Called by the adapter after it has marked the server selected; the server is saved
		// before clearAPI runs.
		this.server = server;
		TVBProperties.setServer(this.server, this.getApplicationContext());
		TVBroadcastAPI.clearAPI();
	}

}
