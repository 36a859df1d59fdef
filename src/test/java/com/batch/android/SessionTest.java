/*
 * Drives the SDK session through Batch.onStart, onStop and onNewIntent on Robolectric activities.
 * It checks the lifecycle State, the session id, and the _START, _STOP and _OPEN_PUSH events and
 * START reports that the StubServer receives. events() filters tracked events by name and session
 * and tags each with the array it arrived in. That tag tells an event sent at once (new) from one
 * resent after a failed upload (old). finishAndStop finishes the activity, calls onStop and waits
 * for State.OFF, which is how tests end a session.
 */
package com.batch.android;

import android.app.Activity;
import android.content.Intent;

import com.batch.android.core.TaskExecutor;
import com.batch.android.lifecycle.State;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The session: start, stop, events and the start report, against the stand-in server
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest
{
    private StubServer server;

    @Before
    public void setUp() throws Exception
    {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception
    {
        TestSupport.stopSdk();
        server.stop();
    }

    /**
     * The events of that name and session the server received, each with "group": "new" or "old"
     * (events left queued by earlier tests belong to other sessions)
     */
    private List<JSONObject> events(String name, String session) throws Exception
    {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject request : server.received("TRACKING")) {
            for (String group : new String[]{"new", "old"}) {
                JSONArray array = request.getJSONObject("evts").optJSONArray(group);
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject event = array.getJSONObject(i);
                    if (name.equals(event.getString("name")) && session.equals(event.optString("session"))) {
                        // put adds the group tag to the event object itself and returns it.
                        result.add(event.put("group", group));
                    }
                }
            }
        }
        return result;
    }

    private void finishAndStop(ActivityController<Activity> controller) throws Exception
    {
        // finish() comes first: in the next test, onStop on an activity that is not finishing
        // keeps the session READY.
        controller.get().finish();
        Batch.onStop(controller.get());
        // Shutdown completes asynchronously, so the helper polls for OFF before callers check the
        // session id.
        TestSupport.waitFor(() -> TestSupport.getState() == State.OFF);
    }

    @Test
    public void startAndStopAreTrackedWithTheSession() throws Exception
    {
        ActivityController<Activity> controller = TestSupport.startSdk(TestSupport.API_KEY);
        String sessionId = Batch.getSessionID();
        assertNotNull(sessionId);
        TestSupport.waitFor(() -> !events("_START", sessionId).isEmpty());
        // Sent with the first successful upload, so it arrives in the new group.
        assertEquals("new", events("_START", sessionId).get(0).getString("group"));

        finishAndStop(controller);
        assertNull(Batch.getSessionID());
        TestSupport.waitFor(() -> !events("_STOP", sessionId).isEmpty());
    }

    @Test
    public void stopWithoutFinishingThenStartKeepsTheSession() throws Exception
    {
        ActivityController<Activity> controller = TestSupport.startSdk(TestSupport.API_KEY);
        String sessionId = Batch.getSessionID();

        // Stopping without finishing leaves the state READY. The immediate restart keeps the same
        // session id, and once the executor drains there is exactly one _START and no _STOP for
        // it.
        Batch.onStop(controller.get());
        assertEquals(State.READY, TestSupport.getState());
        Batch.onStart(controller.get());

        assertEquals(State.READY, TestSupport.getState());
        assertEquals(sessionId, Batch.getSessionID());
        TestSupport.waitFor(() -> !TaskExecutor.getInstance(RuntimeEnvironment.getApplication()).isBusy());
        assertEquals(1, events("_START", sessionId).size());
        assertTrue(events("_STOP", sessionId).isEmpty());
    }

    @Test
    public void startWithoutConfigOrActivityStartsNothing() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With no config, onStart is ignored; with a config but a null activity, the state also
        // stays OFF.
        Batch.setConfig(null);
        Batch.onStart(activity);
        assertEquals(State.OFF, TestSupport.getState());
        assertNull(Batch.getSessionID());

        Batch.setConfig(new Config(TestSupport.API_KEY));
        Batch.onStart(null);
        assertEquals(State.OFF, TestSupport.getState());
        assertNull(Batch.getSessionID());
    }

    @Test
    public void devKeyRunsInDevModeAndProfileFollowsTheSession() throws Exception
    {
        // There is no profile before any start; it exists while a session runs and is gone after
        // the stop.
        assertNull(Batch.getUserProfile());
        ActivityController<Activity> controller = TestSupport.startSdk(TestSupport.DEV_API_KEY);
        assertTrue(Batch.isRunningInDevMode());
        assertNotNull(Batch.getUserProfile());
        finishAndStop(controller);
        assertNull(Batch.getUserProfile());

        TestSupport.startSdk(TestSupport.API_KEY);
        assertFalse(Batch.isRunningInDevMode());
    }

    @Test
    public void pushIntentSendsOpenPushAndStartReport() throws Exception
    {
        ActivityController<Activity> controller = TestSupport.startSdk(TestSupport.API_KEY);
        String sessionId = Batch.getSessionID();
        TestSupport.waitFor(() -> !server.received("START").isEmpty());

        // onNewIntent with this extra, then onStart on the same activity, should track a push open
        // in the current session carrying i and s.
        Intent push = new Intent().putExtra("com.batch", "{\"i\":\"push-1\",\"s\":\"old-session\"}");
        Batch.onNewIntent(controller.get(), push);
        Batch.onStart(controller.get());

        TestSupport.waitFor(() -> !events("_OPEN_PUSH", sessionId).isEmpty());
        JSONObject params = events("_OPEN_PUSH", sessionId).get(0).getJSONObject("params");
        assertEquals("push-1", params.getString("i"));
        assertEquals("old-session", params.getString("s"));

        // The second START report follows the push open: push is true and pushSessionId is the
        // push's session, unlike in the first report.
        TestSupport.waitFor(() -> server.received("START").size() == 2);
        JSONObject report = server.received("START").get(1);
        assertTrue(report.getBoolean("push"));
        assertEquals("old-session", report.getString("pushSessionId"));
        assertFalse(server.received("START").get(0).getBoolean("push"));
        assertTrue(report.getJSONArray("modules").length() > 0);
    }

    @Test
    public void eventsRefusedByTheServerStayQueued() throws Exception
    {
        // With 401 the upload fails, but the _START event is kept rather than dropped.
        server.failWith(401);
        ActivityController<Activity> controller = TestSupport.startSdk(TestSupport.API_KEY);
        String sessionId = Batch.getSessionID();
        TestSupport.waitFor(() -> !TaskExecutor.getInstance(RuntimeEnvironment.getApplication()).isBusy());
        assertTrue(events("_START", sessionId).isEmpty());

        server.failWith(0);
        finishAndStop(controller);
        TestSupport.waitFor(() -> !events("_STOP", sessionId).isEmpty());
        assertEquals(1, events("_START", sessionId).size());
        // It is resent with the later upload, in the old group.
        assertEquals("old", events("_START", sessionId).get(0).getString("group"));
    }

    @Test
    public void stopWaitsForRunningWork() throws Exception
    {
        ActivityController<Activity> controller = TestSupport.startSdk(TestSupport.API_KEY);
        final CountDownLatch latch = new CountDownLatch(1);
        // Occupies the executor with a task blocked on the latch, so the stop cannot complete.
        TaskExecutor.getInstance(RuntimeEnvironment.getApplication()).submit(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });

        controller.get().finish();
        Batch.onStop(controller.get());
        // While that work runs, the state is FINISHING and the session still exists; releasing the
        // latch lets the state reach OFF and clears the id.
        assertEquals(State.FINISHING, TestSupport.getState());
        assertNotNull(Batch.getSessionID());

        latch.countDown();
        TestSupport.waitFor(() -> TestSupport.getState() == State.OFF);
        assertNull(Batch.getSessionID());
    }
}
