/*
 * Binds the activity's chart list to list rows. Each row shows the rank, title, singer and a photo
 * fetched from a URL, and its two buttons hand a "title singer" query back to MainActivity. The
 * adapter holds the same list object the activity's load task clears and refills, so it keeps no
 * copy of its own. Each click first writes the activity's public QueryUrl field and then calls
 * dispVideoAD or dispPhotoAD, which read that field.
 */
package com.dorroto.kpop01;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ChartAdapter extends BaseAdapter {
    private Context mContext = null;
    private MainActivity mActivity = null;
    /**
     * Same ArrayList object that MainActivity clears and refills, so getCount and getView reflect
     * its current contents.
     */
    private ArrayList<ChartItem> mChartItemList = null;

    public ChartAdapter(Context mContext, ArrayList<ChartItem> chartlist, MainActivity activity) {
        super();
        this.mContext = mContext;
        this.mChartItemList = chartlist;
        mActivity = activity;
    }

    public int getCount() {
        return mChartItemList.size();
    }

    public Object getItem(int position) {
        return mChartItemList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on each call and convertView is not reused, so no view state
        // carries over from another position.
        View v = View.inflate(mContext, R.layout.chart_item, null);

        TextView title = (TextView) v.findViewById(R.id.chart_title);
        TextView singer = (TextView) v.findViewById(R.id.chart_singer);
        TextView btn_video = (TextView) v.findViewById(R.id.btn_movie);
        TextView btn_photo = (TextView) v.findViewById(R.id.btn_photo);

        final ChartItem item = mChartItemList.get(position);

        title.setText(String.valueOf(item.getRankNum()) + ". " + item.getTitle());
        // The indent width follows the rank's digit count: rank 7 gets five spaces and rank 12
        // gets seven.
        if (item.getRankNum() < 10) {
            singer.setText("     " + item.getSinger());
        } else {
            singer.setText("       " + item.getSinger());
        }

        if (!item.getPhoto().isEmpty()) {
            ImageView photo = (ImageView) v.findViewById(R.id.chart_photo);

            if (item.getPhoto() != null && !item.getPhoto().equals("")) {
                try {
                    // Picasso fetches the URL in the background and shows ic_menu_noprofile in
                    // place of the photo if that load fails.
                    Picasso.with(mContext)
                            .load(item.getPhoto())
                            .error(R.drawable.ic_menu_noprofile)
                            .into(photo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                photo.setImageResource(R.drawable.ic_menu_noprofile);
            }
        }

        btn_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is looked up by position at click time rather than captured, so after a
                // reload the click uses whatever row now sits at that position. QueryUrl must be
                // set before dispVideoAD runs, because it reads that field.
                mActivity.QueryUrl = mChartItemList.get(position).getTitle() + " " + mChartItemList.get(position).getSinger();
                mActivity.dispVideoAD();
            }
        });

        btn_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.QueryUrl = mChartItemList.get(position).getTitle() + " " + mChartItemList.get(position).getSinger();
                mActivity.dispPhotoAD();
            }
        });
        return v;
    }
}
