/*
 * Turns a shared list of VideoObj items into archive rows that show title, category, duration and
 * a thumbnail loaded through ImageLoader with a placeholder. getRowView inflates a row once,
 * caches its child views in a ViewHolder tag and then rebinds that row for any position. Only the
 * last row can show extra views: a footer layout while isLogin is set and a progress bar while
 * isComplete is clear.
 */
package com.telmerix.rtvbroadcaster.archive;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmerix.rtvbroadcaster.R;
import com.telmerix.rtvbroadcaster.lib.gplusadapter.GPlusListAdapter;
import com.telmerix.rtvbroadcaster.lib.gplusadapter.SpeedScrollListener;
import com.telmerix.rtvbroadcaster.lib.imageloader.ImageLoader;

import java.util.ArrayList;

public class ArchiveAdaptor extends GPlusListAdapter {

    /**
     * Child views looked up once per inflated row and kept as the row's tag, so a recycled row is
     * rebound without new findViewById calls.
     */
    public static class ViewHolder {
        TextView title, category, duration;
        ImageView thumb;
        ProgressBar pb;
        RelativeLayout pbLayout;
    }

    /**
     * While false, the last row shows its progress bar; setting it true hides that bar from the
     * next bind on.
     */
    private boolean isComplete = false;
    private ArrayList<VideoObj> videos;
    private Context context;
    private ImageLoader imgLoader;

    private boolean isLogin = false;

    public ArchiveAdaptor(Context context, SpeedScrollListener listener, ArrayList<VideoObj> videos) {
        super(context, listener, videos);
        this.context = context;
        this.videos = videos;
        imgLoader = new ImageLoader(context);
    }

    public int getCount() {
        return videos.size();
    }

    public VideoObj getItem(int position) {
        return videos.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * True only for index size - 1: with 5 videos, position 4. With an empty list the target is
     * -1, which matches no row.
     */
    private boolean isLast(int position) {
        return ((getCount() - 1) == position);
    }

    public void setComplete(boolean isComplete) {
        this.isComplete = isComplete;
    }

    public boolean isComplete() {
        return this.isComplete;
    }

    public void isLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    /**
     * The two checks are independent: on the last row with isLogin true and isComplete false both
     * views are visible, and on any other row both are GONE.
     */
    private void showHideFooter(int position, View progressBar, View footer) {
        footer.setVisibility((isLast(position) && isLogin) ? View.VISIBLE : View.GONE);
        progressBar.setVisibility((isLast(position) && !isComplete()) ? View.VISIBLE : View.GONE);
    }

    protected View getRowView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.archive_video_item, null);
            holder.pb = (ProgressBar) convertView.findViewById(R.id.progress_fetch_video_bar);
            holder.pbLayout = (RelativeLayout) convertView.findViewById(R.id.progress_fetch_video);
            holder.title = (TextView) convertView.findViewById(R.id.archive_video_item_txt_title);
            holder.category = (TextView) convertView.findViewById(R.id.archive_video_item_txt_Category);
            holder.duration = (TextView) convertView.findViewById(R.id.archive_video_item_txt_duration);
            holder.thumb = (ImageView) convertView.findViewById(R.id.archive_video_item_iv_thumb);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        VideoObj video = videos.get(position);
        holder.title.setText(video.getTitle());
        holder.category.setText("Category: " + video.getCategory());
        holder.duration.setText(video.getDuration());
        imgLoader.DisplayImage(video.getThumbUrl(), R.drawable.video_thumb, holder.thumb);
        // Runs on every bind, because a recycled row that last showed the final position would
        // otherwise keep its footer and bar visible.
        showHideFooter(position, holder.pb, holder.pbLayout);
        return convertView;
    }

    /**
     * Inflates, binds and measures a fresh row for item 0, so the list must hold at least one
     * video.
     */
    public int getItemHeight(ListView listView) {
        View row = getRowView(0, null, listView);
        // Both dimensions are left unconstrained, so the measured value is the row's natural
        // height.
        row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return row.getMeasuredHeight();
    }
}
