/*
 * Analytics event for conversation questions: each log method builds an event from a
 * ConversationItem under its own fixed key and saves it. A null item makes a method do nothing.
 * The two display-type methods also need a non-null display type, which they add as extra data.
 */
package com.pridarix.up.utils;

import com.pridarix.framework.datamodel.AnalyticsEvent;
import com.pridarix.up.datamodel.scquestion.ConversationItem;

import java.util.TimeZone;

public class SCQEvent extends AnalyticsEvent {

    public static final String CATEGORY_FEED = "feed";
    public static final String CATEGORY_SETTINGS = "settings";

    /**
     * Used directly or through buildEvent; the key is handed unchanged to AnalyticsEvent.
     */
    public SCQEvent(String eventKey) {
        super(eventKey);
    }

    public static void logAccepted(ConversationItem question) {
        if (question != null) {
            buildEvent("android.conversation.accepted", question).save();
        }
    }

    public static void logDeclined(ConversationItem question) {
        if (question != null) {
            buildEvent("android.conversation.declined", question).save();
        }
    }

    public static void logIntroDisplayed(ConversationItem question) {
        if (question != null) {
            buildEvent("android.conversation.intro_displayed", question).save();
        }
    }

    public static void logQuestionDisplayed(ConversationItem question, String displayType) {
        if (question != null && displayType != null) {
            SCQEvent event =  buildEvent("android.conversation.question_displayed", question);
            event.addData("display_type", displayType);
            event.save();
        }

    }

    public static void logDelivered(ConversationItem question, String displayType) {
        if (question != null && displayType != null) {
            SCQEvent event = buildEvent("android.conversation.delivered", question);
            event.addData("display_type", displayType);
            event.save();
        }
    }

    public static void logQuestionAnswered(ConversationItem question) {
        if (question != null) {
            buildEvent("android.conversation.question_answered", question).save();
        }
    }

    public static void logOutroDisplayed(ConversationItem question) {
        if (question != null) {
            buildEvent("android.conversation.outro_displayed", question).save();
        }
    }

    public static void logProfileTapped(ConversationItem question) {
        if (question != null) {
            buildEvent("android.conversation.profile_tapped", question).save();
        }
    }

    private static SCQEvent buildEvent(String eventKey, ConversationItem question) {
        final SCQEvent event = new SCQEvent(eventKey);
        // Every event carries the item's xid, its accepted and declined flags and the device's
        // default time zone ID.
        event.addData("xid", question.xid);
        event.addData("is_accepted", question.isAccepted());
        event.addData("is_declined", question.isDeclined());
        event.addData("client_tz", TimeZone.getDefault().getID());

        // Only the first question's xid and answer are recorded, and only when the item has at
        // least one question.
        if (question.questions.length > 0) {
            event.addData("question_xid", question.questions[0].xid);
            event.addData("question_answer", question.questions[0].answer);
        }
        return event;
    }
}
