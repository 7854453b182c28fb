/*
 * Fills the EPG search table, where each column is a half-hour slot of programs and each cell
 * shows a program's title, times, channel and recording state. Item and header views are inflated
 * with a view holder stored in the tag, and the bind methods read that holder back and write data
 * into it. Channel details come from a map keyed by channel id that the caller passes in. Binding
 * a finished program marked with recording state 1 also writes state 2 back through
 * ProgramDataAdapter.
 */
package com.brametor.elements.epg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brametor.R;
import com.brametor.database.ProgramDataAdapter;
import com.brametor.domain.Channel;
import com.brametor.domain.Program;
import com.brametor.utils.Helper;
import com.brametor.utils.PicassoCache;

import java.util.List;
import java.util.Map;

public class EpgTableAdapter extends AbsTableAdapter<Program> {

    /**
     * Channel lookup by id; a program whose channel is absent gets no channel name, icon or number
     * set.
     */
    private Map<Integer, Channel> channelsCache;

    /**
     * Columns arrive as a list of this class's Column, so each one holds Program rows together
     * with a slot interval.
     */
    public EpgTableAdapter(Context context, List<Column> columns, Map<Integer, Channel> channelsCache) {
        super(context, columns);
        this.channelsCache = channelsCache;
    }

    @Override
    public View createItemView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_epg_search, null, false);
        // The holder keeps the findViewById results, so bindItemView only casts the tag back
        // instead of searching the layout again.
        view.setTag(new ItemViewHolder(view));
        return view;
    }

    @Override
    public void bindItemView(View view, int column, int row) {

        // Requires a view made by createItemView; any other tag makes this cast fail.
        ItemViewHolder viewHolder = (ItemViewHolder) view.getTag();
        Program program = getItem(column, row);

        //Title
        if (viewHolder.item_epg_title != null && program.name != null) {
            viewHolder.item_epg_title.setText(program.name);
        }

        //Start and end time
        if (viewHolder.item_epg_program_start_end != null && program.startTime != null && program.endTime != null) {
            String duration = Helper.parseDateToHHmm(program.startTime) + " - " + Helper.parseDateToHHmm(program.endTime);
            viewHolder.item_epg_program_start_end.setText(duration);
        }

        //Channel
        if (viewHolder.item_epg_channel_icon != null && viewHolder.item_epg_channel_name != null) {
            if (channelsCache.containsKey(program.channelId)) {
                Channel channel = channelsCache.get(program.channelId);
                viewHolder.item_epg_channel_name.setText(channel.name);
                PicassoCache.getPicassoInstance(getContext()).load(channel.imageUri).into(viewHolder.item_epg_channel_icon);
            }
        }

        //Channel number
        if (viewHolder.item_epg_channel_number != null) {
            if (channelsCache.containsKey(program.channelId)) {
                Channel channel = channelsCache.get(program.channelId);
                viewHolder.item_epg_channel_number.setText(String.valueOf(channel.number));
            }
        }

        //Recording icons
        if(viewHolder.item_epg_icons_wrapper != null){
            // The icon row starts hidden, so recording values other than 1 and 2 leave it hidden.
            viewHolder.item_epg_icons_wrapper.setVisibility(View.INVISIBLE);
            if(program.recording == 0){
                viewHolder.item_epg_icons_wrapper.setVisibility(View.INVISIBLE);
            }
            else if(program.recording == 1) {
                // With state 1, a program whose end time is already past shows the recorded icon,
                // while one still running or upcoming shows the for-recording icon.
                if (program.endTime.getTime() < System.currentTimeMillis()) {
                    viewHolder.item_epg_icons_wrapper.setVisibility(View.VISIBLE);
                    viewHolder.item_epg_icons_recorded.setVisibility(View.VISIBLE);
                    viewHolder.item_epg_icons_for_recording.setVisibility(View.INVISIBLE);

                    // Stores state 2 for this program id and channel id, the value the branch
                    // below shows as recorded; it runs on every bind of a finished state-1
                    // program.
                    ProgramDataAdapter.updateRecording(program.id, program.channelId, 2);
                } else {
                    viewHolder.item_epg_icons_for_recording.setVisibility(View.VISIBLE);
                    viewHolder.item_epg_icons_recorded.setVisibility(View.INVISIBLE);
                    viewHolder.item_epg_icons_wrapper.setVisibility(View.VISIBLE);
                }
            }
            else if(program.recording == 2) {
                viewHolder.item_epg_icons_wrapper.setVisibility(View.VISIBLE);
                viewHolder.item_epg_icons_recorded.setVisibility(View.VISIBLE);
                viewHolder.item_epg_icons_for_recording.setVisibility(View.INVISIBLE);
            }

        }
    }

    @Override
    public View createHeaderView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.epg_table_header, null, false);
        view.setTag(new HeaderViewHolder(view));
        return view;
    }

    @Override
    public void bindHeaderView(View view, int column) {

        HeaderViewHolder viewHolder = (HeaderViewHolder) view.getTag();
        // The header text comes from the column's own getHeader, which is its slot start time.
        viewHolder.header_epg_title.setText(getHeader(column));
    }

    public static class Column extends AbsTableAdapter.Column<Program> {

        /**
         * Slot index counted in half-hour steps; 0 gives "00:00".
         */
        private int interval = 0;

        public Column(int interval, List<Program> data) {
            super(data);
            this.interval = interval;
        }

        public int getInterval() {
            return interval;
        }

        @Override
        public String getHeader() {
            // For example, interval 5 gives 150 minutes, which is 2 hours and 30 minutes, shown as
            // "02:30"; nothing wraps, so 48 gives "24:00".
            int totalMins = this.interval * 30;
            int hours = totalMins / 60;
            int minutes = totalMins % 60;
            return String.format("%02d:%02d", hours, minutes);
        }
    }

    static class HeaderViewHolder {
        final TextView header_epg_title;
        HeaderViewHolder(View view) {
            // The header layout's root view is itself the TextView, so no child lookup is needed;
            // any other root type makes this cast fail.
            header_epg_title = (TextView) view;
        }
    }

    static class ItemViewHolder {
        final RelativeLayout item_epg_wrapper;
        final TextView item_epg_title;
        final RelativeLayout item_epg_icons_wrapper;
        final ImageView item_epg_icons_recorded;
        final ImageView item_epg_icons_for_recording;
        final ImageView item_epg_channel_icon;
        final TextView item_epg_channel_name;
        final TextView item_epg_program_start_end;
        final TextView item_epg_channel_number;

        ItemViewHolder(View view) {
            // findViewById returns null for an id that is not in the layout, which is why
            // bindItemView checks most of these fields before using them.
            item_epg_wrapper = (RelativeLayout) view.findViewById(R.id.item_epg_search_wrapper);
            item_epg_title = (TextView) view.findViewById(R.id.item_epg_search_title);
            item_epg_icons_wrapper = (RelativeLayout) view.findViewById(R.id.item_epg_search_icons_wrapper);
            item_epg_icons_recorded = (ImageView) view.findViewById(R.id.item_epg_search_icons_recorded);
            item_epg_icons_for_recording = (ImageView) view.findViewById(R.id.item_epg_search_icons_for_recording);
            item_epg_channel_icon = (ImageView) view.findViewById(R.id.item_epg_search_channel_icon);
            item_epg_channel_name = (TextView) view.findViewById(R.id.item_epg_search_channel_name);
            item_epg_program_start_end = (TextView) view.findViewById(R.id.item_epg_search_program_start_end);
            item_epg_channel_number = (TextView) view.findViewById(R.id.item_epg_channel_number);
        }
    }
}
