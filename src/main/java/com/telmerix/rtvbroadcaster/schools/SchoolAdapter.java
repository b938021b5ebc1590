/*
 * Shows a list of School entries by display name, with a case-insensitive prefix filter and a
 * fast-scroll letter index. The full list lives in originalSchools and the list on screen in
 * displayedSchools. getItem and getCount read only displayedSchools, so filtering swaps that field
 * rather than the list handed to ArrayAdapter. Section letters are fixed in the constructor from
 * the full list, while the letter-to-position map is rebuilt by indexLetters each time a filter
 * result is published.
 */
package com.telmerix.rtvbroadcaster.schools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.telmerix.rtvbroadcaster.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class SchoolAdapter extends ArrayAdapter<School> implements SectionIndexer, Filterable
{
	private LayoutInflater mInflater;
	/**
	 * The full unfiltered list, copied from the constructor's list, which every filter pass reads
	 * from.
	 */
	private ArrayList<School> originalSchools;
	private ArrayList<School> displayedSchools;
	/**
	 * Maps each first letter to the lowest position in displayedSchools whose name starts with it.
	 */
	private HashMap<String, Integer> alphaIndexer;
	private String[] sections;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The current context.
	 * @param resource
	 *            The resource ID for a layout file containing a TextView to use when instantiating views.
	 * @param objects
	 *            The objects to represent in the ListView.
	 */
	@SuppressLint("DefaultLocale")
	public SchoolAdapter(Context context, int resource, List<School> objects)
	{
		super(context, resource, objects);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		originalSchools = new ArrayList<School>(objects);
		// The shown list starts as the very same object as the source list, and stays so until a
		// filter publishes a new list.
		displayedSchools = originalSchools;

		alphaIndexer = new HashMap<String, Integer>();
		indexLetters();

		Set<String> sectionLetters = alphaIndexer.keySet();
		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
		// Sorting the keys puts the fast-scroll letters in ascending order; they are computed once
		// here from the unfiltered list.
		Collections.sort(sectionList);
		sections = new String[sectionList.size()];
		sectionList.toArray(sections);

	}

	/**
	 * Maps each initial letter to its first school in displayedSchools.
	 */
	@SuppressLint("DefaultLocale")
	private void indexLetters()
	{
		alphaIndexer.clear();
		int size = displayedSchools.size();
		// Walking from the end lets earlier positions overwrite later ones, so each letter keeps
		// its first index; for "Alder", "Bay", "Birch" the key B ends at 1, not 2.
		for (int i = size - 1; i >= 0; i--)
		{
			School school = displayedSchools.get(i);
			// Each display name must be non-empty, since substring(0, 1) throws on an empty
			// string.
			alphaIndexer.put(school.getSchoolDisplayName().substring(0, 1).toUpperCase(), i);
		}
	}

	@Override
	public int getPositionForSection(int section)
	{
		// section must be in 0..sections.length - 1. The position is taken from the list shown; a
		// letter it lacks gives its top.
		Integer position = alphaIndexer.get(sections[section]);
		return position == null ? 0 : position;
	}

	@Override
	public int getSectionForPosition(int position)
	{
		return 0;
	}

	@Override
	public Object[] getSections()
	{
		return sections;
	}

	@Override
	public School getItem(int position)
	{
		return displayedSchools.get(position);
	}

	@Override
	public int getCount()
	{
		return displayedSchools.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		SchoolListViewItem holder;
		School item = getItem(position);

		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.activity_choose_school_school_item, null);
			holder = new SchoolListViewItem();
			holder.schoolDisplayName = (TextView) convertView.findViewById(R.id.school_item_name);
			convertView.setTag(holder);
		}
		else
		{
			holder = (SchoolListViewItem) convertView.getTag();
		}

		holder.schoolDisplayName.setText(item.getSchoolDisplayName());

		return convertView;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public Filter getFilter()
	{
		Filter filter = new Filter()
		{

			/**
			 * {@inheritDoc}
			 */
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				// Runs on the UI thread after performFiltering: the result becomes the shown list,
				// the letter map is rebuilt against its positions, then the views are refreshed.
				displayedSchools = (ArrayList<School>) results.values;
				indexLetters();
				notifyDataSetChanged();
			}

			/**
			 * {@inheritDoc}
			 */
			@SuppressLint("DefaultLocale")
			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{

				FilterResults results = new FilterResults();
				ArrayList<School> filteredSchoolList = new ArrayList<School>();

				if (originalSchools == null)// First copy.
				{
					originalSchools = new ArrayList<School>(displayedSchools); // copy all elements.
				}

				// A null or empty constraint returns originalSchools itself, which restores the
				// full list.
				if (constraint == null || constraint.length() == 0)
				{

					results.count = originalSchools.size();
					results.values = originalSchools;
					return results;

				}

				constraint = constraint.toString().toLowerCase();

				for (int i = 0; i < originalSchools.size(); i++)
				{
					School data = originalSchools.get(i);
					// Both sides are lowercased, so "st" matches "St. Mary" and "Stone" but not
					// "East".
					if (data.getSchoolDisplayName().toLowerCase().startsWith(constraint.toString()))
					{
						filteredSchoolList.add(data);
					}
				}

				results.count = filteredSchoolList.size();
				results.values = filteredSchoolList;

				return results;

			}

		};
		return filter;
	}

}
