package com.pridarix.up.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.HandlerThread;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridarix.stubs.webapi.StoredEvents;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.StandInUsers;
import com.pridarix.up.api.duel.DuelHistoryRequest;
import com.pridarix.up.api.duel.DuelInvitationRequest;
import com.pridarix.up.api.duel.DuelListRequest;
import com.pridarix.up.api.duel.DuelStatisticsRequest;
import com.pridarix.up.api.duel.DuelSurrenderRequest;
import com.pridarix.up.datamodel.AppOverlayItem;
import com.pridarix.up.datamodel.ConversationList;
import com.pridarix.up.datamodel.Friendship;
import com.pridarix.up.datamodel.HeartRates;
import com.pridarix.up.datamodel.Pledge;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.TeamLeaderboard;
import com.pridarix.up.datamodel.Trend;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.datamodel.duel.Duel;
import com.pridarix.up.datamodel.duel.DuelHistory;
import com.pridarix.up.datamodel.duel.DuelHistoryItemType;
import com.pridarix.up.datamodel.duel.DuelStat;
import com.pridarix.up.datamodel.duel.DuelStatus;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.pledge.PledgeProgressActivity;
import com.pridarix.up.utils.PledgeUtils;
import com.pridarix.up.datamodel.UserEventsSync;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TimeZone;

/**
 * The app's own requests for the jobs the web API stand-in serves from what it keeps: the leaderboard,
 * pledges, insight cards, trends, heart rates, duel history and statistics, smart-coach questions, terms, overlay.
 * The signed-in user is the app's; a teammate acts from another device, straight over HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private StandInUsers standIn;
    /**
     * The signed-in user; its xid addresses the user's own resources, and its token builds the
     * other-device session in login().
     */
    private User me;

    @Before
    public void signUpAgainstTheStandIn() throws Exception {
        standIn = StandInUsers.signUp();
        me = standIn.user;
    }

    @After
    public void stopTheStandIn() {
        standIn.stop();
    }

    @Test
    public void leaderboardAndFriendsCarryTeammatesSteps() throws Exception {
        JsonNode bob = teammate("Bob");
        // Only Bob walks, so the signed-in user has 0 steps on the board.
        walk(bob, 5200);

        TeamLeaderboard board = run(new TeamLeaderboardRequest(app, null));
        // Two entries, both set by this test: Bob at index 0 with his 5200 steps, and the
        // signed-in user, with none, at index 1.
        assertEquals(2, board.friends.items.length);
        assertEquals(bob.path("user").path("xid").asText(), board.friends.items[0].xid);
        assertEquals(5200, board.friends.items[0].aggregates.step_total);
        assertEquals(me.xid, board.friends.items[1].xid);

        Friendship.FriendsList friends = run(new FriendsRequest.GetFriendsList(app, me.xid));
        // The friends list reports the same 5200 as the first entry of the move goal steps.
        assertEquals(5200, friends.friends.items[0].score.move.goals.steps[0].intValue());
        // Bob's teammates, as his profile lists them: the viewer with a score like the others
        walk(login(), 800);
        // Asks for Bob's list rather than the signed-in user's; the viewer is expected first, with
        // the 800 steps just logged.
        Friendship.FriendsList bobs = run(new FriendsRequest.GetFriendsList(app, bob.path("user").path("xid").asText()));
        assertEquals(me.xid, bobs.friends.items[0].xid);
        assertEquals(800, bobs.friends.items[0].score.move.goals.steps[0].intValue());
    }

    @Test
    public void dayScoreBringsInsightCardsAndAPledgeToTake() throws Exception {
        // 3000 steps, so the move card's text shows them with a thousands separator as "3,000".
        walk(login(), 3000);

        Score score = run(new ScoreRequest(app, 0, null));
        Score.InsightItem pledgeCard = null, moveCard = null;
        for (Score.InsightItem item : score.insights.items) {
            if (item.group_key.equals("insights.group.pledge")) pledgeCard = item;
            if (item.group_key.equals("insights.group.move")) moveCard = item;
        }
        assertNotNull("no move insight", moveCard);
        assertTrue(moveCard.text, moveCard.text.contains("3,000"));
        // Today's pledge is offered as new, not yet taken.
        assertEquals(Pledge.STATUS_NEW, pledgeCard.pledge.status);

        // Accepting moves the pledge to in progress, and it then leads the list of active pledges.
        Pledge accepted = run(new PledgeRequest.PledgeAcceptRequest(app, pledgeCard.pledge.xid, null));
        assertTrue(accepted.accepted);
        assertEquals(Pledge.STATUS_IN_PROGRESS, accepted.status);
        Pledge.ActivePledges active = run(new PledgeRequest.ActivePledgesRequest(app, null));
        assertEquals(pledgeCard.pledge.xid, active.items.get(0).xid);
    }

    @Test
    public void dayPledgeReachedAfterTakingItIsDoneAfterItWasAcceptedAndAnEatPledgeIsWater() throws Exception {
        // Keeps the last pledge card in today's score, which the test then accepts.
        Pledge offered = null;
        for (Score.InsightItem item : run(new ScoreRequest(app, 0, null)).insights.items) {
            if (item.group_key.equals("insights.group.pledge")) offered = item.pledge;
        }
        Pledge accepted = run(new PledgeRequest.PledgeAcceptRequest(app, offered.xid, null));
        // the Home water card takes any "eat" pledge in progress as water
        for (Pledge p : run(new PledgeRequest.ActivePledgesRequest(app, null)).items) {
            // Checks only eat pledges that are in progress; any other pledge in the list is
            // skipped.
            if (p.category.equals("eat") && p.status.equals(Pledge.STATUS_IN_PROGRESS)) assertEquals(Pledge.TYPE_WATER, p.type);
        }

        // what reaches it, logged after taking it and ending a minute later
        long now = System.currentTimeMillis() / 1000;
        // A water pledge is met by a meal with one Water item whose amount is the pledge goal; any
        // other pledge is met by a workout with steps equal to the goal. Both run from now to now
        // + 60 s.
        boolean water = accepted.type.equals(Pledge.TYPE_WATER);
        http("POST", water ? "users/@me/meals" : "users/@me/workouts", "time_created=" + now + "&time_completed=" + (now + 60) + (water
                ? "&items=" + URLEncoder.encode("[{\"name\":\"Water\",\"sub_type\":1,\"amount\":" + accepted.goal + "}]", "UTF-8")
                : "&steps=" + accepted.goal), login());

        // Fetching the pledge again shows it completed, with a completion time later than its
        // acceptance because the log was made after taking it.
        Pledge done = run(new PledgeRequest.GetPledgeRequest(app, offered.xid, null));
        assertEquals(PledgeUtils.STATUS_COMPLETED_ACTIVE, done.status);
        assertTrue(done.time_completed + " not after " + done.time_accepted, done.time_completed > done.time_accepted);
    }

    @Test
    public void mealPledgeProgressCountsTheMealsLogged() throws Exception {
        // the day's pledge, on a day the turns offer the meal pledge, taken
        String pledge = StoredEvents.put(standIn.server, me.xid, "{\"type\":\"pledge\",\"pledge_type\":\"pledge_calorie\",\"date\":\""
                + UserEventsSync.getDatefordaysback(0) + "\",\"accepted\":true}");
        // One meal, soup at 240 calories, logged from the other-device session.
        http("POST", "users/@me/meals", "note=Lunch&items=" + URLEncoder.encode("[{\"name\":\"Soup\",\"type\":\"food\",\"calories\":240}]", "UTF-8"), login());
        // A bare host activity; under Robolectric, starting an activity from it only records the
        // intent.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        PledgeProgressActivity.start(host, pledge, "eat"); // as its insight card and notification open it
        // Takes the recorded intent and builds the real progress screen from it.
        PledgeProgressActivity progress = Robolectric.buildActivity(PledgeProgressActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        TextView subtitle = progress.findViewById(R.id.FB);
        // The subtitle is filled in after the screen's own request completes, so the test waits
        // until it has text.
        StandInUsers.waitFor(() -> subtitle.length() > 0);

        // One meal logged against a goal of 3: 1 / 3 ≈ 33.3 %, shown as 33%.
        assertEquals("1 of 3 meals", subtitle.getText().toString());
        assertEquals("33%", ((TextView) progress.findViewById(R.id.Fu)).getText().toString()); // the ring: 1 of the goal 3
        assertEquals(progress.getString(R.string.Rg, 3), ((TextView) progress.findViewById(R.id.Fy)).getText().toString());
        // The first child of the list holds two rows.
        assertEquals(2, ((ViewGroup) ((ViewGroup) progress.findViewById(R.id.Ft)).getChildAt(0)).getChildCount()); // add a meal, and the soup
    }

    @Test
    public void trendsSumTheDaysSteps() throws Exception {
        // 4100 steps today, expected as the steps of today's daily bucket.
        walk(login(), 4100);

        TrendsRequest.GetTrendsFromServer trends = new TrendsRequest.GetTrendsFromServer(app, null);
        String today = UserEventsSync.getDatefordaysback(0);
        trends.setTrendRange(today, 'd', 'd', 30);
        Map<String, Trend> byDay = run(trends);
        assertEquals(4100, byDay.get(today).m_steps);
    }

    @Test
    public void anotherUsersStoredTrendsStayWhenTheSignedInUsersAreFetched() throws Exception {
        Trend theirs = new Trend(); // kept from the user signed in before on this device
        theirs.user_xid = "earlier-user";
        // The same daily bucket the fetch below uses, but dated yesterday and owned by another
        // user.
        theirs.bucket = TrendsRequest.rangeToDays('d');
        theirs.date = UserEventsSync.getDatefordaysback(1);
        assertTrue(Trend.builder.insert(ArmstrongProvider.getDatabase(), theirs));
        walk(login(), 4100);

        TrendsRequest.GetTrendsFromServer trends = new TrendsRequest.GetTrendsFromServer(app, null);
        trends.setTrendRange(UserEventsSync.getDatefordaysback(0), 'd', 'd', 30);
        run(trends);

        // Storing the signed-in user's trends must leave exactly the one earlier-user row in
        // place.
        assertEquals(1, Trend.builder.query(ArmstrongProvider.getDatabase(), null, "user_xid = ?", new String[]{"earlier-user"}, null, null).length);
    }

    @Test
    public void heartReadingsGiveTheDaysRestingRate() {
        long now = System.currentTimeMillis() / 1000;
        // Two on-demand readings from band-1, ten and five minutes ago.
        run(new HeartRatesRequest.PostOnDemandHeartRateRequest(app, "band-1", 71, now - 600, 1, "1.0", null, null));
        run(new HeartRatesRequest.PostOnDemandHeartRateRequest(app, "band-1", 58, now - 300, 1, "1.0", null, null));

        // Asks for the last 86400 s (24 hours) with bounds as epoch-second strings; 58 is both the
        // later and the lower of the two readings.
        HeartRates rates = run(new HeartRatesRequest.GetHeartRatesFromServer(app, Long.toString(now - 86400), Long.toString(now), null));
        assertEquals(58, rates.items[0].resting_heartrate);
        assertEquals(2, rates.items[0].ondemand_hr_ticks.length);
        // Both readings come back as ticks, together with a day-summary insight.
        assertEquals("summary_hr_day", rates.info.insight[0].display_location);
    }

    @Test
    public void forfeitedDuelShowsInHistoryAndStatistics() throws Exception {
        JsonNode bob = teammate("Bob");
        String bobXid = bob.path("user").path("xid").asText();
        // The signed-in user invites Bob. Bob then, from his own session over HTTP, lists his
        // invitations and accepts the first one.
        run(new DuelInvitationRequest.SendDuelInvitationRequest(app, null).setParams(me.xid, bobXid, 60, false));
        JsonNode invites = http("GET", "duel/match_invites?status=invited", null, bob);
        http("POST", "duel/match_invites/" + invites.path("items").path(0).path("xid").asText(), "status=accepted", bob);

        // The new duel is the first one in either the active or the matchmaking state.
        Duel running = run(new DuelListRequest(app, new DuelStatus[]{DuelStatus.ACTIVE, DuelStatus.MATCHMAKING}, null)).items[0];
        // Surrenders by the player xid taken from the running duel.
        run(new DuelSurrenderRequest(app, running.getPlayer().xid, null));

        // After surrender the same duel is listed as ended, its history starts with a surrender,
        // and the statistics count one loss.
        assertEquals(running.xid, run(new DuelListRequest(app, me.xid, new DuelStatus[]{DuelStatus.ENDED}, null, null)).items[0].xid);
        DuelHistory history = run(new DuelHistoryRequest(app, running.xid, null));
        assertEquals(DuelHistoryItemType.DUEL_SURRENDERED, history.duelHistory.get(0).type);
        assertEquals(1, run(new DuelStatisticsRequest(app, null)).getStat(DuelStat.Type.LOSSES));
    }

    @Test
    public void smartCoachKeepsTheAnswer() throws Exception {
        // Freshly served questions are expected to be unanswered, with answer 0.
        ConversationList questions = run(new SCQRequest.GetSmartCoachQuestions(app, me.xid, null));
        assertTrue(questions.size > 0);
        assertEquals(0, questions.items[0].questions[0].answer);

        // Answers the first question with 2; fetching again must return that stored answer.
        run(new SCQRequest.SCQAnswerResponse(app, questions.items[0].questions[0].xid, 2));

        assertEquals(2, run(new SCQRequest.GetSmartCoachQuestions(app, me.xid, null)).items[0].questions[0].answer);
    }

    @Test
    public void termsOnThisMachineUntilAcceptedAndOverlayUntilAcknowledged() throws Exception {
        WhatsNew config = run(new WhatsNewRequest(app, null));
        assertFalse(config.tos.accepted);
        assertEquals("127.0.0.1", android.net.Uri.parse(config.configuration.getUpTermsUrl()).getHost());
        assertEquals("127.0.0.1", android.net.Uri.parse(config.configuration.getUpPrivacyUrl()).getHost());
        assertNotNull(config.appOverlayMessage.xid);

        run(new WhatsNewRequest.TosAcceptRequest(app, config.tos.xid, null));
        AppOverlayItem answer = new AppOverlayItem(); // as the overlay dialog records the user's answer
        answer.xid = config.appOverlayMessage.xid;
        answer.accepted = true;
        answer.save();
        // After the terms are accepted and the overlay is acknowledged, a fresh fetch shows the
        // terms accepted and no overlay left.
        run(new PostOverLayAcknowledge(app, answer.xid));

        WhatsNew after = run(new WhatsNewRequest(app, null));
        assertTrue(after.tos.accepted);
        assertNull(after.appOverlayMessage.xid);
    }

    @Test
    public void cancellingAQueuedTaskEndsItsOwnThread() throws Exception {
        ArmstrongTask<Void> task = new ArmstrongTask<Void>(60, null) { // on its own apartment, run in a minute
            @Override protected boolean execute() { return true; }
        };
        task.enqueue();
        // The task's handler thread is reached by reflection on its private fields, because the
        // task offers no other way to get it.
        HandlerThread thread = ReflectionHelpers.getField(ReflectionHelpers.getField(task, "threading"), "thread");

        // Cancelling while the task waits out its delay must end the thread; the join waits at
        // most 5 s before the liveness check.
        task.cancel();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    /** Runs the app's request as its task runner does and returns its result. */
    private static <T> T run(ArmstrongRequest<T> request) {
        // Runs on this thread, so the result is ready when it returns.
        request.run();
        assertTrue(request.getClass().getSimpleName() + " failed", request.isSuccessful());
        return request.getResult();
    }

    /** A second user on another device who becomes the signed-in user's teammate. */
    private JsonNode teammate(String name) throws Exception {
        // Signs up a new user with no session; the returned data node carries the new user and the
        // session_uid that the http helper reads.
        JsonNode other = http("POST", "users", "email=" + name + "%40example.org&pwd=secret-pass&firstname=" + name, null);
        // The new user, using their own session, invites the signed-in user to their team.
        http("POST", "users/" + me.xid + "/teamInvitations", "description=hi", other);
        TeamInvitationTask.AcceptTeamInvitation accept = new TeamInvitationTask.AcceptTeamInvitation(app, null);
        // The app's user accepts the invitation to the new user's primary team, which makes the
        // two teammates.
        accept.addTeamXid(other.path("user").path("primary_team_xid").asText());
        accept.run();
        return other;
    }

    /** A session of the signed-in user, as another device holds it. */
    private JsonNode login() throws Exception {
        // Only session_uid is set, the one field http() reads from a session node.
        return new ObjectMapper().createObjectNode().put("session_uid", me.token);
    }

    /** Logs a finished walk of the given steps for the session's user, now. */
    private void walk(JsonNode session, int steps) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // A walk from 30 minutes ago (now − 1800) to a minute ago (now − 60), so it has finished
        // and falls within today.
        http("POST", "users/@me/workouts", "time_created=" + (now - 1800) + "&time_completed=" + (now - 60) + "&steps=" + steps, session);
    }

    private JsonNode http(String method, String path, String form, JsonNode session) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(standIn.server.apiRoot() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Client-Timezone", TimeZone.getDefault().getID());
        // A null session sends no token, as for sign-up.
        if (session != null) c.setRequestProperty("x-nudge-token", session.path("session_uid").asText());
        if (form != null) {
            c.setDoOutput(true);
            // Writing a body turns the call into a form post; with no type set, HttpURLConnection
            // sends it as form-urlencoded.
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Codes of 400 and above must be read from the error stream, so the failure message can
        // still include the body.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            JsonNode body = new ObjectMapper().readTree(in);
            assertTrue(path + ": " + body, c.getResponseCode() < 400);
            // Returns only the envelope's data member; a missing member yields Jackson's missing
            // node, not null.
            return body.path("data");
        }
    }
}
