/*
 * Builds a flat list of transcript rows from a Video's phases, then highlights and scrolls to the
 * row matching the playback position. The constructor walks each big phase and then its little
 * phases, so rows come in nesting order with a time span each. update picks the row, remembers it
 * in curLine and redraws, and onBindViewHolder colours that row. A tap on a row reports that row's
 * begin second through the listener, so the caller can seek the video.
 */
package com.galravo.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galravo.sdk.business.entity.BigPhase;
import com.galravo.sdk.business.entity.LittlePhase;
import com.galravo.sdk.business.entity.Video;
import com.galravo.zxbc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Transcript of a recorded take: one row per big phase and per little phase, each with the
 * seconds of the video it spans. The row playing is highlighted.
 */
public class VideoPlayTxtListAdapter extends RecyclerView.Adapter<VideoPlayTxtListAdapter.TxtViewHolder> {
    private final Context mContext;
    /**
     * Filled once in the constructor and never changed, so getItemCount stays fixed for the
     * adapter's life.
     */
    private final List<Line> lines = new ArrayList<>();
    private RecyclerView mRecyclerView;
    /**
     * Index of the highlighted row, or -1 when no row's span holds the current second.
     */
    private int curLine = -1;
    private ItemOperationListener mItemOperationListener;

    public VideoPlayTxtListAdapter(Context context, Video video) {
        mContext = context;
        // A video without big phases gives an empty list and shows no rows.
        if (video.getBigPhaseList() == null) {
            return;
        }
        for (BigPhase bigPhase : video.getBigPhaseList()) {
            lines.add(new Line(bigPhase.getBigPhaseName(), bigPhase.getBigPhaseBeginTime(), bigPhase.getBigPhaseEndTime()));
            if (bigPhase.getLittlePhaseList() == null) {
                continue;
            }
            for (LittlePhase littlePhase : bigPhase.getLittlePhaseList()) {
                String text = littlePhase.getLittlePhaseTitle();
                if (littlePhase.getLittlePhaseTtsContent() != null) {
                    // The little phase's spoken text is appended after a full-width colon. A title
                    // "Intro" with content "Hello" gives "Intro：Hello", and with no content the
                    // row shows only the title.
                    text += "：" + littlePhase.getLittlePhaseTtsContent();
                }
                lines.add(new Line(text, littlePhase.getLittlePhaseBeginTime(), littlePhase.getLittlePhaseEndTime()));
            }
        }
    }

    /**
     * Highlights the last row whose span holds the second and scrolls to it.
     */
    public void update(int seconds) {
        // Begin seconds count in and end seconds count out. For rows spanning [0,10), [0,4) and
        // [4,10), second 5 matches rows 0 and 2, and row 2 wins because it is later. A little
        // phase thus takes the highlight over its big phase.
        int line = -1;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).beginTime <= seconds && seconds < lines.get(i).endTime) {
                line = i;
            }
        }
        // Ticks within the same row return here, so the list redraws only when the highlight
        // moves.
        if (line == curLine) {
            return;
        }
        curLine = line;
        notifyDataSetChanged();
        // Scrolling needs the RecyclerView saved in onAttachedToRecyclerView. Before the attach,
        // or when no row matches, only the colours change.
        if (line >= 0 && mRecyclerView != null) {
            mRecyclerView.scrollToPosition(line);
        }
    }

    public void setItemOperationListener(ItemOperationListener listener) {
        mItemOperationListener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        return lines.size();
    }

    @NonNull
    @Override
    public TxtViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TxtViewHolder(LayoutInflater.from(mContext).inflate(R.layout.listitem_video_play_txt, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TxtViewHolder holder, int position) {
        holder.tvContent.setText(lines.get(position).text);
        // The current row is drawn in color0 and all other rows in text_main.
        holder.tvContent.setTextColor(mContext.getResources().getColor(position == curLine ? R.color.color0 : R.color.text_main));
    }

    class TxtViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvContent;

        TxtViewHolder(View itemView) {
            super(itemView);
            tvContent = itemView.findViewById(R.id.tv_content);
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                // getAdapterPosition is negative while the row is being rebound or removed, and
                // such taps are ignored.
                if (mItemOperationListener != null && position >= 0) {
                    mItemOperationListener.onItemClick(lines.get(position).beginTime);
                }
            });
        }
    }

    private static final class Line {
        private final String text;
        private final int beginTime;
        private final int endTime;

        private Line(String text, int beginTime, int endTime) {
            this.text = text;
            this.beginTime = beginTime;
            this.endTime = endTime;
        }
    }

    /**
     * A row was tapped: the second of the video where it begins.
     */
    @FunctionalInterface
    public interface ItemOperationListener {
        void onItemClick(int seconds);
    }
}
