/*
 * Holds display settings for a SearchView, set through chained setters, and pushes them onto the
 * widget's internal views when format is called. format finds those views by their framework id
 * names, so the settings take effect only at format time. A resource, hint or listener left unset
 * leaves that part of the widget as it was.
 */
package com.telmerix.rtvbroadcaster.actionBar;

import android.content.res.Resources;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

/**
 * Collects the look of a SearchView (icons, colours, hint, input type, editor action) and
 * applies it to the SearchView's own views in format.
 */
public class SearchViewFormatter {
	private int searchIconResource;
	private boolean searchIconInside;
	/**
	 * True by default, so format keeps the SearchView collapsed to an icon unless
	 * setSearchIconResource passes false.
	 */
	private boolean iconifiedByDefault = true;
	private int searchTextColorResource;
	private int searchHintColorResource;
	private String searchHintText;
	private int searchCloseIconResource;
	private int inputType;
	private TextView.OnEditorActionListener editorActionListener;

	/**
	 * inside puts the icon in the text field rather than on the collapsed search button.
	 */
	public SearchViewFormatter setSearchIconResource(int resource, boolean inside, boolean iconifiedByDefault) {
		this.searchIconResource = resource;
		this.searchIconInside = inside;
		this.iconifiedByDefault = iconifiedByDefault;
		return this;
	}

	public SearchViewFormatter setSearchTextColorResource(int resource) {
		this.searchTextColorResource = resource;
		return this;
	}

	public SearchViewFormatter setSearchHintColorResource(int resource) {
		this.searchHintColorResource = resource;
		return this;
	}

	public SearchViewFormatter setSearchHintText(String hint) {
		this.searchHintText = hint;
		return this;
	}

	public SearchViewFormatter setSearchCloseIconResource(int resource) {
		this.searchCloseIconResource = resource;
		return this;
	}

	public SearchViewFormatter setInputType(int inputType) {
		this.inputType = inputType;
		return this;
	}

	public SearchViewFormatter setEditorActionListener(TextView.OnEditorActionListener listener) {
		this.editorActionListener = listener;
		return this;
	}

	public void format(SearchView searchView) {
		Resources resources = searchView.getContext().getResources();
		searchView.setIconifiedByDefault(iconifiedByDefault);

		TextView text = (TextView) searchView.findViewById(systemId("search_src_text"));
		// 0 means unset here, since no resource has id 0.
		if (searchTextColorResource != 0)
			text.setTextColor(resources.getColor(searchTextColorResource));
		if (searchHintColorResource != 0)
			text.setHintTextColor(resources.getColor(searchHintColorResource));
		if (searchHintText != null)
			searchView.setQueryHint(searchHintText);
		// The flags are ORed into the field's own input type, so an inputType left at 0 changes
		// nothing.
		text.setInputType(text.getInputType() | inputType);
		if (editorActionListener != null)
			text.setOnEditorActionListener(editorActionListener);

		if (searchIconResource != 0) {
			// The icon goes either onto the query field's magnifier or onto the collapsed search
			// button.
			ImageView icon = (ImageView) searchView.findViewById(systemId(searchIconInside ? "search_mag_icon" : "search_button"));
			icon.setImageResource(searchIconResource);
		}
		if (searchCloseIconResource != 0) {
			ImageView close = (ImageView) searchView.findViewById(systemId("search_close_btn"));
			close.setImageResource(searchCloseIconResource);
		}
	}

	private static int systemId(String name) {
		// These ids belong to the platform's own SearchView layout, so they are looked up by name
		// in the "android" package; getIdentifier returns 0 for a name that does not exist.
		return Resources.getSystem().getIdentifier(name, "id", "android");
	}
}
