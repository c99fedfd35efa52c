/*
 * Holds one chart row (rank, title, singer and image URL), set once in the constructor and only
 * read afterwards; getPhoto returns the image URL.
 */
package com.dorroto.kpop01;

public class ChartItem {
    private int mRankNum;
    private String mTitle;
    private String mSinger;
    private String mImgUrl;

    public ChartItem(int aRank, String aTitle, String aSinger, String aImgUrl) {
        mRankNum = aRank;
        mTitle = aTitle;
        mSinger = aSinger;
        mImgUrl = aImgUrl;
    }

    public int getRankNum() {
        return mRankNum;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSinger() {
        return mSinger;
    }

    public String getPhoto() {
        return mImgUrl;
    }
}
