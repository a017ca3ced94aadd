/*
 * Holds one subtitle cue's text with its start and end times, and flattens it to and from an
 * Android Parcel so it can be passed between components.
 */
package com.norroren.mediaplayer;

import android.os.Parcel;
import android.os.Parcelable;

public class MoviesSubtitleItem implements Parcelable
{
	public MoviesSubtitleItem() {}
	
	public String text;
	public float start;
	public float end;
	
	public static final Parcelable.Creator<MoviesSubtitleItem> CREATOR = new Parcelable.Creator<MoviesSubtitleItem>() {
		public MoviesSubtitleItem createFromParcel(Parcel in) {
			return new MoviesSubtitleItem(in);
		}

		public MoviesSubtitleItem[] newArray(int size) {
			return new MoviesSubtitleItem[size];
		}
	};
	
	/**
	 * Reads text, start, then end, matching the order writeToParcel writes them; changing either
	 * order alone would assign the values to the wrong fields.
	 */
	public MoviesSubtitleItem(Parcel source)
	{
		text = source.readString();
		start = source.readFloat();
		end = source.readFloat();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(text);
		dest.writeFloat(start);
		dest.writeFloat(end);	
	}
}
