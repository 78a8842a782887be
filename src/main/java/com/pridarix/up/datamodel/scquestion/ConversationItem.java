/*
 * Holds one conversation of questions as public fields, filled directly or read from a parcel,
 * with status checks against the two status constants. getAnswerList turns the first question's
 * options into their text strings, and compareTo orders items by the first question's
 * time_answered. writeToParcel and the Parcel constructor must keep the same field order, because
 * values are read back by position.
 */
package com.pridarix.up.datamodel.scquestion;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ConversationItem implements Parcelable, Comparable<ConversationItem> {
	
	public String xid;
	public String title_start;
	public String text_start;
	public String title_end;
	public String text_end;
	public String conversation_status;
	public Question[] questions;
	
	public static final String SCQ_DECLINED = "declined";
	public static final String SCQ_ACCEPTED = "accepted";
	
	public boolean isDeclined() {
		return (conversation_status != null && conversation_status.equals(SCQ_DECLINED));
	}
	
	public boolean isAccepted() {
		return (conversation_status != null && conversation_status.equals(SCQ_ACCEPTED));
	}
	
	/**
	 * Gets a list of answer strings from the first question in the conversation. Returns NULL if there's no listed answers,
	 * that is the questions[0].options list is NULL.
	 */
	public List<String> getAnswerList() {
		// Stays null when questions is null or empty or the first question has no options, so
		// callers can tell "no options" from an empty options array, which yields an empty list.
		List<String> answers = null;
		try {
			if (questions != null && questions.length > 0) {
				Question latestQuestion = questions[0];
				if (latestQuestion.options != null) {
					answers = new ArrayList<String>();
					for (Option option : latestQuestion.options) {
						answers.add(option.text);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return answers;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(xid);
		dest.writeString(title_start);
		dest.writeString(text_start);
		dest.writeString(title_end);
		dest.writeString(text_end);
		dest.writeString(conversation_status);
		dest.writeTypedArray(questions, flags);
	}

	public ConversationItem() {
		
	}
	
	/**
	 * Reads fields in the order writeToParcel writes them; changing one order without the other
	 * shifts every later field.
	 */
	public ConversationItem(Parcel in) {
		xid = in.readString();
		title_start = in.readString();
		text_start = in.readString();
		title_end = in.readString();
		text_end = in.readString();
		conversation_status = in.readString();
		questions = in.createTypedArray(Question.CREATOR);
	}
	
	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public ConversationItem createFromParcel(Parcel in) {
			return new ConversationItem(in);
		}

		@Override
		public ConversationItem[] newArray(int size) {
			return new ConversationItem[size];
		}
	};

	@Override
	public int compareTo(ConversationItem another) {
		// Both items need a non-null, non-empty questions array; e.g. times 120 and 100 give 20,
		// placing this item after the other.
		return another != null ? (int) (questions[0].time_answered - another.questions[0].time_answered) : 0;
	}
}
