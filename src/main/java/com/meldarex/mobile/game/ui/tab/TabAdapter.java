package com.meldarex.mobile.game.ui.tab;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldarex.mobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The player list's rows (hassle_tab_item). With no search text it shows Tab's live list, so the
 * engine's updates appear on the next notify; a search shows the players whose name contains the
 * text, ignoring case, or whose id starts with it.
 */
public class TabAdapter extends RecyclerView.Adapter<TabAdapter.Row> implements Filterable {
    private final List<PlayerData> data;
    private final Tab tab;
    private List<PlayerData> found;

    public TabAdapter(List<PlayerData> data, Tab tab) {
        this.data = data;
        this.tab = tab;
    }

    static class Row extends RecyclerView.ViewHolder {
        final TextView id, name, score, ping;

        Row(View v) {
            super(v);
            id = v.findViewById(R.id.player_id);
            name = v.findViewById(R.id.player_name);
            score = v.findViewById(R.id.player_level);
            ping = v.findViewById(R.id.player_ping);
        }
    }

    private List<PlayerData> rows() {
        return found != null ? found : data;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.hassle_tab_item, parent, false);
        v.setOnClickListener(tab::onPlayerItemClick);
        return new Row(v);
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        PlayerData p = rows().get(position);
        row.id.setText(String.valueOf(p.id));
        row.name.setText(p.name);
        row.score.setText(String.valueOf(p.score));
        row.ping.setText(p.ping < 0 ? "-" : String.valueOf(p.ping));
    }

    @Override
    public int getItemCount() {
        return rows().size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                FilterResults results = new FilterResults();
                String query = text == null ? "" : text.toString().trim().toLowerCase();
                if (query.isEmpty()) return results;
                List<PlayerData> matches = new ArrayList<>();
                for (PlayerData p : new ArrayList<>(data)) {
                    if ((p.name != null && p.name.toLowerCase().contains(query))
                            || String.valueOf(p.id).startsWith(query)) {
                        matches.add(p);
                    }
                }
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence text, FilterResults results) {
                found = (List<PlayerData>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
