/*
 * Binds Server entries to rows that show a name and a checkbox. Tapping either the name or the
 * checkbox calls onSelectServer. That method clears every selected flag, marks the tapped server,
 * redraws the list and reports the choice to the owning ServerActivity. Click listeners are set
 * once per inflated row and read the server from the view tag, so every bind must refresh the
 * tags.
 */
package com.telmerix.rtvbroadcaster.server;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telmerix.rtvbroadcaster.R;

import java.util.ArrayList;

public class ServerListAdapter extends ArrayAdapter<Server>
{

	ArrayList<Server>	servers;
	Context				context;
	ServerActivity		parent;

	public ServerListAdapter(Context context, ServerActivity parent, ArrayList<Server> servers)
	{
		super(context, R.layout.activity_server_item, servers);
		this.servers = servers;
		this.context = context;
		this.parent = parent;
	}

	@Override
	public View getView(int position, View row, ViewGroup viewGroup)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Server s = servers.get(position);
		Holder holder;

		if (row == null)
		{
			row = inflater.inflate(R.layout.activity_server_item, viewGroup, false);
			holder = new Holder();
			holder.tv = (TextView) row.findViewById(R.id.server_name);
			holder.tv.setTag(s);
			holder.tv.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// the tag holds the server currently bound to this recycled row
					onSelectServer((Server) v.getTag());
				}
			});
			holder.cb = (CheckBox) row.findViewById(R.id.server_cb);
			holder.cb.setTag(s);
			holder.cb.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					onSelectServer((Server) v.getTag());
				}
			});
			row.setTag(holder);
		}
		else
		{
			holder = (Holder) row.getTag();
			// A recycled row keeps its old listeners, which read the tag; without resetting the
			// tags, a tap would select the server the row showed before.
			holder.tv.setTag(s);
			holder.cb.setTag(s);
			row.setTag(holder);
		}

		// The checkbox follows the model flag, so the toggle a click makes is overwritten by the
		// redraw after onSelectServer.
		holder.cb.setChecked(s.isSelected());
		holder.tv.setText(s.getServerName());

		return row;
	}

	private void onSelectServer(Server s)
	{
		// With three servers and the second tapped, all three flags go false and then only the
		// second is set true.
		for (Server server : servers)
		{
			server.setSelected(false);
		}
		s.setSelected(true);
		this.notifyDataSetChanged();
		parent.setServer(s);
	}

	private static class Holder
	{
		TextView	tv;
		CheckBox	cb;
	}

}
