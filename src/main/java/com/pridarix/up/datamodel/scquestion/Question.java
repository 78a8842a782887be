package com.pridarix.up.datamodel.scquestion;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One smart coach question of a conversation: its texts, the answer options and the chosen answer
 * (1-based option number, 0 while unanswered). Parcelable so it travels inside a ConversationItem.
 */
public class Question implements Parcelable {

	public String xid;
	public String title;
	public String text;
	public int answer;
	public long time_answered;
	public Option[] options;

	public Question() {
	}

	/**
	 * Reads back in exactly the order writeToParcel wrote.
	 */
	public Question(Parcel in) {
		xid = in.readString();
		title = in.readString();
		text = in.readString();
		answer = in.readInt();
		time_answered = in.readLong();
		options = in.createTypedArray(Option.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(xid);
		dest.writeString(title);
		dest.writeString(text);
		dest.writeInt(answer);
		dest.writeLong(time_answered);
		dest.writeTypedArray(options, flags);
	}

	public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>() {
		@Override
		public Question createFromParcel(Parcel in) {
			return new Question(in);
		}

		@Override
		public Question[] newArray(int size) {
			return new Question[size];
		}
	};
}
