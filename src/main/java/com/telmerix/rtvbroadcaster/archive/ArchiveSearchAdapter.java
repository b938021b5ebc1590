/*
 * Renders search results with one inflated layout per row, switching each row between a section
 * band and a video body. isSeparator decides the kind from an empty video URL plus a section word
 * in the title. Load More bands are transparent with muted text, and the others are a colored band
 * with white text. Every row of either kind also gets its text fields, privacy label, first and
 * end divider settings and a thumbnail request through ImageLoader.
 */
package com.telmerix.rtvbroadcaster.archive;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmerix.rtvbroadcaster.R;
import com.telmerix.rtvbroadcaster.lib.imageloader.ImageLoader;

import java.util.ArrayList;

/**
 * Search results mixed with section rows. A section row, titled Public, Private or Load More, is
 * drawn as a separator band instead of a video row.
 */
public class ArchiveSearchAdapter extends BaseAdapter {
    /**
     * Log tag for the thumbnail URL written on every bind.
     */
    private static final String TAG = "tvb";
    private Activity activity;
    private ArrayList<VideoObj> videos;
    private ImageLoader imgLoader;

    public ArchiveSearchAdapter(Activity activity, ArrayList<VideoObj> videos) {
        this.activity = activity;
        this.videos = videos;
        imgLoader = new ImageLoader(this.activity);
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public VideoObj getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = activity.getLayoutInflater();

        VideoObj video = videos.get(position);

        int imagePlaceHolder = R.drawable.video_thumb;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.archive_video_item_search, null);

            holder.txtTitle = (TextView) convertView.findViewById(R.id.archive_video_item_search_title);
            holder.txtCategory = (TextView) convertView.findViewById(R.id.archive_video_item_search_category);
            holder.txtPrivatOrPublic = (TextView) convertView.findViewById(R.id.archive_video_item_search_privateOrPublic);
            holder.txtDuration = (TextView) convertView.findViewById(R.id.archive_video_item_search_duration);
            holder.txtSeparator = (TextView) convertView.findViewById(R.id.archive_video_item_search_separator);
            holder.separator = (RelativeLayout) convertView.findViewById(R.id.separator);

            holder.videoItemDivider = (RelativeLayout) convertView.findViewById(R.id.video_item_divider);
            holder.firstLineDivider = (RelativeLayout) convertView.findViewById(R.id.first_line_divider);
            holder.endLineDivider = (RelativeLayout) convertView.findViewById(R.id.end_line_divider);
            holder.container = (LinearLayout) convertView.findViewById(R.id.archive_video_item_search_container);
            holder.image = (ImageView) convertView.findViewById(R.id.video_item_search_thumb);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The title goes to the video body even on section rows, where the band text is set to it
        // as well.
        holder.txtTitle.setText(video.getTitle());

        // Both the band and the body are set on every bind, since a recycled row may last have
        // shown the other kind.
        if (isSeparator(video)) {
            holder.separator.setVisibility(View.VISIBLE);
            holder.container.setVisibility(View.GONE);

            holder.txtSeparator.setText(video.getTitle());

            // Matched by substring, so any section title containing Load More gets the transparent
            // style.
            if (video.getTitle().contains("Load More")) {
                holder.separator.setBackgroundColor(Color.TRANSPARENT);
                holder.txtSeparator.setTextColor(Color.parseColor("#9c8679"));
            } else {
                holder.separator.setBackgroundColor(Color.parseColor("#25a8e7"));
                holder.txtSeparator.setTextColor(Color.WHITE);
            }
        } else {
            holder.separator.setVisibility(View.GONE);
            holder.container.setVisibility(View.VISIBLE);
        }

        holder.txtCategory.setText("Category: " + video.getCategory());
        // 0 means public; any other value, not only 1, shows Private.
        if (video.getIsPrivate() == 0) {
            holder.txtPrivatOrPublic.setText("Public");
        } else {
            holder.txtPrivatOrPublic.setText("Private");
        }
        holder.txtDuration.setText(video.getDuration());

        // Shown by default and hidden again below only on a row that gets the end line.
        holder.videoItemDivider.setVisibility(View.VISIBLE);

        // Set first video divider
        if (position == 0) {
            holder.firstLineDivider.setVisibility(View.VISIBLE);
        } else {
            holder.firstLineDivider.setVisibility(View.GONE);
        }

        // Set end line
        if (videos.get(position).equals(videos.get(getCount() - 1))) {
            holder.endLineDivider.setVisibility(View.VISIBLE);
            holder.videoItemDivider.setVisibility(View.GONE);
        } else {
            holder.endLineDivider.setVisibility(View.GONE);
        }

        Log.d(TAG, video.getThumbUrl());

        // Requested for section rows too, with the same placeholder.
        imgLoader.DisplayImage(video.getThumbUrl(), imagePlaceHolder, holder.image);
        return convertView;
    }

    /**
     * Section rows are the ones SearchVideoFragment adds with an empty video URL. A video titled
     * "Public speaking" has sources, so it stays a video row.
     */
    private boolean isSeparator(VideoObj video) {
        // Example: URL "" with title "Load More" returns true on the third word, while URL "" with
        // title "Featured" returns false and draws as a video row. A null URL never matches, since
        // "".equals(null) is false.
        String[] separator = {"Public", "Private", "Load More"};
        for (String s : separator) {
            if ("".equals(video.getVideoUrl()) && video.getTitle().contains(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Views looked up once per inflated row and kept as its tag; one holder serves both row kinds.
     */
    private static class ViewHolder {
        public TextView txtTitle;
        public TextView txtCategory;
        public TextView txtDuration;
        public TextView txtPrivatOrPublic;
        public TextView txtSeparator;
        public RelativeLayout separator;
        public RelativeLayout videoItemDivider;
        public RelativeLayout firstLineDivider;
        public RelativeLayout endLineDivider;
        public ImageView image;
        public LinearLayout container;
    }

}
