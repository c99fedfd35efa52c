/*
 * Shows a Top 50 chart fetched from a web endpoint and turns each row into a YouTube video search
 * or a Daum image search, sometimes shown after a full-screen ad. ChartLoadThread reads the chart
 * in the background, then on the main thread copies the rows into mChartItemList, which the
 * adapter shares, and updates the info line. The flag field, set by the three source buttons,
 * picks both the endpoint and the label, so it has to be set before a task starts. Row taps and
 * the adapter's buttons store a query in QueryUrl and then call dispVideoAD or dispPhotoAD. Those
 * open the search directly or through an interstitial whose close handler opens it.
 */
package com.dorroto.kpop01;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private ListView Chart_lv;
    private Button melon_bt, bugs_bt, mnet_bt;
    private ArrayList<ChartItem> mChartItemList = null;
    private ChartAdapter mChartAdapter;
    private TextView Chart_Info_View;
    private InterstitialAd photoFullAd, videoFullAd;
    /**
     * Holds the search text "title singer", written just before each disp call and read again when
     * an interstitial closes, so it always reflects the last chosen row.
     */
    public String QueryUrl;

    /**
     * Chart source: 0 at startup, and 1 to 3 from the Melon, Bugs and Mnet buttons. Values 0 and 1
     * select the same endpoint and label. The task reads it in both doInBackground and
     * onPostExecute.
     */
    public int flag = 0;

    /**
     * Scratch values written by the background parse loop, one JSON element at a time, before a
     * ChartItem is built from them.
     */
    private int rankNum = 0;
    private String title;
    private String singer;
    private String imgUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);

        mChartItemList = new ArrayList<ChartItem>();
        // The adapter receives the same list the task later refills, so the loaded rows need no
        // separate hand-off to the adapter.
        mChartAdapter = new ChartAdapter(this, mChartItemList, this);
        ChartLoadThread chartlist = new ChartLoadThread();
        // execute runs onPreExecute right here, before init. onPostExecute is posted to the main
        // thread and cannot run until onCreate returns, so Chart_lv is assigned by the time it is
        // used.
        chartlist.execute();

        init();
        setFullAd();
    }

    private void init() {
        Chart_lv = (ListView) findViewById(R.id.chart_listview);
        melon_bt = (Button) findViewById(R.id.chart_melon);
        bugs_bt = (Button) findViewById(R.id.chart_bugs);
        mnet_bt = (Button) findViewById(R.id.chart_mnet);
        Chart_Info_View = (TextView) findViewById(R.id.chart_info_text);

        Chart_lv.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChartItem mChartItem = mChartItemList.get(position);
                QueryUrl = mChartItem.getTitle() + " " + mChartItem.getSinger();
                dispVideoAD();
            }
        });

        melon_bt.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag must be set before execute, because doInBackground reads it to choose
                // the endpoint and onPostExecute reads it to choose the label.
                flag = 1;
                ChartLoadThread chartlist = new ChartLoadThread();
                chartlist.execute();
            }
        });

        bugs_bt.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag = 2;
                ChartLoadThread chartlist = new ChartLoadThread();
                chartlist.execute();
            }
        });

        mnet_bt.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag = 3;
                ChartLoadThread chartlist = new ChartLoadThread();
                chartlist.execute();
            }
        });
    }

    private void setFullAd() {
        photoFullAd = new InterstitialAd(this);
        photoFullAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/PHOTO_AD_UNIT_ID");

        AdRequest adRequest1 = new AdRequest.Builder().build();
        // Each interstitial is loaded once here. An interstitial can be shown only once per load,
        // so onAdClosed requests the next one.
        photoFullAd.loadAd(adRequest1);

        photoFullAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                try {
                    // After the ad is closed, the image search opens for the current QueryUrl.
                    // Passing " " as the allowed characters to Uri.encode leaves spaces as they
                    // are and escapes other reserved characters, so "Title Singer" keeps its
                    // space.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.search.daum.net/search?w=img&period=a&SortType=recency&DA=STC&nvType=Y&q=" + Uri.encode(QueryUrl, " ")));
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AdRequest adRequest1 = new AdRequest.Builder().build();
                photoFullAd.loadAd(adRequest1);
            }
        });

        videoFullAd = new InterstitialAd(this);
        videoFullAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/VIDEO_AD_UNIT_ID");

        AdRequest adRequest2 = new AdRequest.Builder().build();
        videoFullAd.loadAd(adRequest2);

        videoFullAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.youtube.com/results?q=" + Uri.encode(QueryUrl, " ")));
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AdRequest adRequest2 = new AdRequest.Builder().build();
                videoFullAd.loadAd(adRequest2);
            }
        });
    }

    public void dispVideoAD() {
        // Show the interstitial only when the current second is a multiple of 5
        Long tsLong = System.currentTimeMillis()/1000;
        // Worked example: at second 1000 the remainder is 0 and the ad path runs; at second 1001
        // the search opens at once, so roughly one call in five goes through the ad.
        if(tsLong % 5 == 0) {
            if (videoFullAd.isLoaded()) {
                // The search itself is opened later by videoFullAd's onAdClosed, using QueryUrl as
                // it stands at that moment.
                videoFullAd.show();
            }
        } else {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.youtube.com/results?q=" + Uri.encode(QueryUrl, " ")));
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void dispPhotoAD() {
        // Show the interstitial only when the current second is a multiple of 5
        Long tsLong = System.currentTimeMillis()/1000;
        if(tsLong % 5 == 0) {
            if (photoFullAd.isLoaded()) {
                // The image search follows from photoFullAd's onAdClosed once the ad is dismissed.
                photoFullAd.show();
            }
        } else {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.search.daum.net/search?w=img&period=a&SortType=recency&DA=STC&nvType=Y&q=" + Uri.encode(QueryUrl, " ")));
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class ChartLoadThread extends AsyncTask<String, Void, Void> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute. It cannot be cancelled, so the
         * screen stays blocked until the load ends.
         */
        ProgressDialog loading;
        // The rows read in the background, handed to the adapter's list on the main thread.
        ArrayList<ChartItem> loadedList = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = new ProgressDialog(MainActivity.this);
            loading.setTitle("Top 50");
            loading.setMessage("Chart Loading...");
            loading.setCancelable(false);
            loading.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Copying into mChartItemList, rather than swapping the reference, keeps the adapter's
            // list the same object.
            if (loadedList != null) {
                mChartItemList.clear();
                mChartItemList.addAll(loadedList);
            }
            // Setting the adapter again, even when it is already attached, makes the ListView
            // rebuild its rows from the refreshed list.
            Chart_lv.setAdapter(mChartAdapter);
            loading.dismiss();
            // A load that took no body (it failed, or the answer was empty or "null") keeps the
            // info line of the rows still shown.
            if (loadedList == null) return;

            long now = System.currentTimeMillis();
            Date date = new Date(now);
            // Only the hour is formatted, and ":00" is appended: at 14:37 with flag 2 the line
            // ends in "14:00 - Bugs Top50".
            SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy/MM/dd HH");
            String strNow = sdfNow.format(date);

            if (flag == 0) {
                Chart_Info_View.setText(strNow + ":00 - Melon Top50");
            } else if (flag == 1) {
                Chart_Info_View.setText(strNow + ":00 - Melon Top50");
            } else if (flag == 2) {
                Chart_Info_View.setText(strNow + ":00 - Bugs Top50");
            } else if (flag == 3) {
                Chart_Info_View.setText(strNow + ":00 - Mnet Top50");
            }
        }

        @Override
        protected Void doInBackground(String... value) {
            try {
                String url = null;

                // Any flag outside 0 to 3 returns with loadedList still null, so onPostExecute
                // leaves the rows unchanged.
                if (flag == 0) {
                    url = "http://chart-api.example/kchart_proc/1";
                } else if (flag == 1) {
                    url = "http://chart-api.example/kchart_proc/1";
                } else if (flag == 2) {
                    url = "http://chart-api.example/kchart_proc/2";
                } else if (flag == 3) {
                    url = "http://chart-api.example/kchart_proc/3";
                } else {
                    return null;
                }

                URL obj = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
                // A connect or read that takes more than 10 seconds throws, lands in the catch and
                // leaves loadedList null.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                // The POST carries no body bytes; the output stream is only opened and flushed.
                conn.getOutputStream().flush();

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] byteBuffer = new byte[1024];
                    // Reads the body in 1024-byte chunks until read returns -1 at the end of the
                    // stream.
                    while (true) {
                        int nLength = is.read(byteBuffer, 0, byteBuffer.length);
                        if (nLength == -1)
                            break;

                        baos.write(byteBuffer, 0, nLength);
                    }

                    byte[] byteData = baos.toByteArray();
                    // Decoded with the platform default charset, which is UTF-8 on Android.
                    String response = new String(byteData);
                    if (!response.isEmpty() && !response.equals("null")) {
                        // The list is replaced only after a full 200 response has been read, so
                        // failed requests keep the old entries. If a later element fails to parse,
                        // the entries added before it remain.
                        loadedList = new ArrayList<ChartItem>();
                        JSONArray ja = new JSONArray(response);
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject order = ja.getJSONObject(i);
                            // Each element needs the keys Rank, Title, Singer and Img. A missing
                            // key or a Rank that is not a plain integer throws, which ends the
                            // loop at that element.
                            rankNum = Integer.parseInt(order.get("Rank").toString());
                            title = order.get("Title").toString();
                            singer = order.get("Singer").toString();
                            imgUrl = order.get("Img").toString();

                            // Ranks outside 1 to 100 are dropped: Rank 0 or 101 adds nothing,
                            // while Rank 50 is kept.
                            if (rankNum > 0 && rankNum <= 100)
                                loadedList.add(new ChartItem(rankNum, title, singer, imgUrl));
                        }
                    }
                } else {
                    // On any status other than 200, loadedList stays null, so the old rows and the
                    // old info line remain.
                    Log.e("HTTP_ERROR", "NOT CONNECTED HTTP");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
