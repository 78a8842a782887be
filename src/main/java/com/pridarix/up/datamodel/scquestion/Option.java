/*
 * Holds the text of one answer option and moves it through an Android Parcel: writeToParcel writes
 * that single string, and CREATOR rebuilds an Option by passing the Parcel to the constructor,
 * which reads it back.
 */
package com.pridarix.up.datamodel.scquestion;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One answer option of a smart coach Question.
 */
public class Option implements Parcelable {

	public String text;

	public Option() {
	}

	public Option(Parcel in) {
		text = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(text);
	}

	public static final Parcelable.Creator<Option> CREATOR = new Parcelable.Creator<Option>() {
		@Override
		public Option createFromParcel(Parcel in) {
			return new Option(in);
		}

		@Override
		public Option[] newArray(int size) {
			return new Option[size];
		}
	};
}
