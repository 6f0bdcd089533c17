/*
 * Exercises the queue processor end to end: rows are put into uois and otmm_ma_queue with SQL, the
 * processor is started, and the test then reads the JSON bodies the service receives and each
 * row's status and start_time. The four tests depend on each other. The second reuses the thread
 * the first started, the third waits for that thread to end and then stops the pool, and the
 * fourth starts processing again. The helpers wake, occupySlots and awaitIdlePool steer timing by
 * interrupting the sleeping thread and by filling the shared executor with tasks that block.
 */
package com.weldero.mediamanager.server.scheduler.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

import standin.MediaAnalysisService;

/**
 * Runs the processor, started as the host starts it, against the local database and the
 * stand-in media-analysis service. The processor is a singleton whose thread sleeps 15 s after a
 * batch and 10 s after an empty poll, so the tests share it, run in order and cut a sleep short
 * with an interrupt, which the processor logs and carries on from.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(60)
class AsyncMediaAnalysisQueueProcessorTest {

    /**
     * statuses builds this text for a row whose status is STARTED and whose start_time is set, so
     * one string checks both columns.
     */
    private static final String CLAIMED = "STARTED at start_time";
    private static final AsyncMediaAnalysisQueueProcessor processor = AsyncMediaAnalysisQueueProcessor.getInstance();
    private static MediaAnalysisService service;
    private static Connection connection;

    @BeforeAll
    static void setUp() throws Exception {
        // getDatabaseConnection turns auto-commit off; turning it back on makes each insert
        // visible to the processor's own connection without a commit.
        connection = MediaAnalysisUtil.getDatabaseConnection();
        connection.setAutoCommit(true);
        // The schema scripts run first, then all three tables are emptied so rows from an earlier
        // run cannot leak in; otmm_jobs row 7 is the activity every queued job names, which
        // assertRequest checks as otmmJobId 7 and jobName "Nightly analysis".
        connection.createStatement().execute(read("/otmm_ma_queue.sql") + read("/host_tables.sql")
                + "DELETE FROM otmm_ma_queue; DELETE FROM uois; DELETE FROM otmm_jobs;"
                + "INSERT INTO otmm_jobs VALUES (7, 'Nightly analysis')");
        // Port 0 lets the service bind any free port, which getPort reads back.
        service = new MediaAnalysisService(0);
        // These properties map ids to the values the requests are expected to carry: u1 to alice,
        // u2 to bob, a1 to fr, b1 to de and cm1 to "Main store".
        System.setProperty("host.user.u1", "alice");
        System.setProperty("host.user.u2", "bob");
        System.setProperty("host.language.a1", "fr");
        System.setProperty("host.language.b1", "de");
        System.setProperty("host.contentmanager.cm1", "Main store");
        processor.setDbType("POSTGRESQL");
        // This URL ends in a slash and the one set in test 4 does not, yet both tests expect the
        // same request paths.
        processor.setMediaAnalysisURL("http://localhost:" + service.getPort() + "/");
        processor.setCallBackURL("http://localhost/callback");
        processor.setContentManagerId("cm1");
        processor.setLanguage("auto");
        // With four slots the first batch takes all four NORMAL jobs.
        processor.setMaxActiveJobs(4);
    }

    @AfterAll
    static void tearDown() throws Exception {
        // Stops the processor that test 4 restarted before the service it posts to is closed.
        AsyncMediaAnalysisQueueProcessor.stop();
        service.stop();
        connection.close();
    }

    @Test
    @Order(1)
    void claimsQueuedJobsOfNormalAssetsAndPostsEachTypeThroughTheHostTasks() throws Exception {
        long image = queue("a1", "NORMAL", "u1", "IMAGE_ANALYSIS");
        long crop = queue("a2", "NORMAL", "u1", "INTELLIGENT_CROP");
        long color = queue("a3", "NORMAL", "u1", "COLOR_ANALYSIS");
        long video = queue("a4", "NORMAL", "u1", "VIDEO_ANALYSIS");
        // a5 is LOCKED, so its row must stay QUEUED while the four NORMAL rows are claimed.
        long locked = queue("a5", "LOCKED", "u1", "IMAGE_ANALYSIS");
        processor.startProcessing();

        // The map is keyed by path, so four distinct keys prove that each job type went to its own
        // endpoint once.
        Map<String, JsonNode> requests = received(4);
        assertEquals(Set.of("/rest/analytics/jobs", "/rest/analytics/jobs/area-of-interest",
                "/rest/analytics/jobs/color-scores", "/rest/videoanalytics/jobs"), requests.keySet());
        // Only a1 has a source language: the assets after it take the configured one.
        assertRequest(requests.get("/rest/analytics/jobs"), image, "a1", "alice", "fr");
        assertRequest(requests.get("/rest/analytics/jobs/area-of-interest"), crop, "a2", "alice", "auto");
        assertRequest(requests.get("/rest/analytics/jobs/color-scores"), color, "a3", "alice", "auto");
        assertRequest(requests.get("/rest/videoanalytics/jobs"), video, "a4", "alice", "auto");
        assertEquals("Main store", requests.get("/rest/videoanalytics/jobs").get("contentManagerInfo").get("name").asText());
        // The processor's configured language stays "auto" after a1 was sent with fr.
        assertEquals("auto", processor.getLanguage());
        assertEquals(List.of(CLAIMED, CLAIMED, CLAIMED, CLAIMED, "QUEUED"), statuses(image, crop, color, video, locked));
    }

    @Test
    @Order(2)
    void laterPollsFetchOnlyAsManyJobsAsThePoolHasFreeSlots() throws Exception {
        // A single job makes the processor finish a batch and enter its post-batch sleep, after
        // which it counts the free slots.
        queue("c1", "NORMAL", "u1", "IMAGE_ANALYSIS");
        wake();
        received(1);
        // After a batch the processor waits, then counts the free slots: 3 of the 4 are busy.
        CountDownLatch release = occupySlots(3);
        // With one slot free out of four, only one of these three is taken, and the test expects
        // it to be c2, the first queued.
        long[] ids = { queue("c2", "NORMAL", "u1", "IMAGE_ANALYSIS"), queue("c3", "NORMAL", "u1", "IMAGE_ANALYSIS"),
                queue("c4", "NORMAL", "u1", "IMAGE_ANALYSIS") };
        wake();
        received(1);
        assertEquals(List.of(CLAIMED, "QUEUED", "QUEUED"), statuses(ids));

        // Freeing the slots and waiting for an idle pool gives the next poll four free slots for
        // the two remaining jobs.
        release.countDown();
        awaitIdlePool();
        wake();
        // Both requests go to the same path, so the map keeps one body, but both are still
        // consumed from the service.
        received(2);
        assertEquals(List.of(CLAIMED, CLAIMED, CLAIMED), statuses(ids));
    }

    @Test
    @Order(3)
    void queueThreadEndsAfterEmptyPollsAndStopWaitsForRunningTasks() throws Exception {
        // Each sleep is cut short, and the thread is left alone while it polls, so it runs through
        // its empty polls until it ends on its own.
        Thread queueProcessor = processor.getQueueProcessor();
        while (queueProcessor.isAlive()) {
            if (queueProcessor.getState() == Thread.State.TIMED_WAITING) {
                queueProcessor.interrupt();
            }
            Thread.sleep(50);
        }
        // One blocking task keeps the pool busy while stop runs on another thread; after a second
        // stop must still be waiting, and it must finish once the task is released.
        CountDownLatch release = occupySlots(1);
        CompletableFuture<Void> stopped = CompletableFuture.runAsync(AsyncMediaAnalysisQueueProcessor::stop);
        Thread.sleep(1000);
        assertFalse(stopped.isDone());
        release.countDown();
        stopped.get(10, TimeUnit.SECONDS);
        assertTrue(executor().isTerminated());
    }

    @Test
    @Order(4)
    void restartedProcessorTakesAFirstBatchOfMaxActiveJobsThroughTheHostServices() throws Exception {
        // With host.tomee true, AppServerInfo.isTomeeServer returns true, which switches the
        // processor from the host's tasks to its services.
        System.setProperty("host.tomee", "true");
        processor.setMediaAnalysisURL("http://localhost:" + service.getPort());
        // The pool was shut down in test 3, so setPoolSize builds a new executor, and its maximum
        // of 1 limits the first batch to b1.
        processor.setMaxActiveJobs(1);
        long video = queue("b1", "NORMAL", "u2", "VIDEO_ANALYSIS");
        long image = queue("b2", "NORMAL", "u2", "IMAGE_ANALYSIS");
        processor.startProcessing();

        JsonNode videoRequest = received(1).get("/rest/videoanalytics/jobs");
        assertRequest(videoRequest, video, "b1", "bob", "de");
        assertEquals("Main store", videoRequest.get("contentManagerInfo").get("name").asText());
        assertEquals(List.of(CLAIMED, "QUEUED"), statuses(video, image));
        assertEquals(1, executor().getMaximumPoolSize());

        // Only after b1's submitter has finished is the one slot free for b2.
        awaitIdlePool();
        wake();
        // b2 has no source language of its own, so it takes the configured one, not b1's.
        assertRequest(received(1).get("/rest/analytics/jobs"), image, "b2", "bob", "auto");
    }

    /**
     * Checks every key that createRequest writes; contentManagerInfo is checked separately for
     * video jobs.
     */
    private static void assertRequest(JsonNode request, long queueId, String assetId, String loginName,
            String language) {
        assertEquals(queueId, request.get("id").asLong());
        assertEquals(assetId, request.get("assetId").asText());
        assertEquals(loginName, request.get("loginName").asText());
        assertEquals("http://localhost/callback", request.get("callBackURL").asText());
        assertEquals(language, request.get("language").asText());
        assertEquals(7, request.get("otmmJobId").asLong());
        assertEquals("Nightly analysis", request.get("jobName").asText());
    }

    /**
     * @return the next requests to the media-analysis service, each body by its path
     */
    private static Map<String, JsonNode> received(int count) throws Exception {
        Map<String, JsonNode> requests = new HashMap<String, JsonNode>();
        for (int i = 0; i < count; i++) {
            // A null from nextRequest fails the test with this message instead of a
            // NullPointerException.
            String request = service.nextRequest(20);
            assertNotNull(request, "no request reached the media-analysis service");
            // A limit of 2 splits only at the first space, so spaces inside the JSON body stay in
            // the body.
            String[] pathAndBody = request.split(" ", 2);
            requests.put(pathAndBody[0], new ObjectMapper().readTree(pathAndBody[1]));
        }
        return requests;
    }

    private static long queue(String assetId, String contentState, String userId, String jobType) throws Exception {
        // A single statement inserts the asset with the given content state and its queue row, and
        // returns the generated id; the columns not named take the table's defaults.
        try (PreparedStatement insert = connection.prepareStatement("WITH asset AS (INSERT INTO uois VALUES (?, NULL, ?)) "
                + "INSERT INTO otmm_ma_queue (uoi_id, job_user_id, ma_job_type, activity_id) VALUES (?, ?, ?, 7) RETURNING id")) {
            insert.setString(1, assetId);
            insert.setString(2, contentState);
            insert.setString(3, assetId);
            insert.setString(4, userId);
            insert.setString(5, jobType);
            ResultSet result = insert.executeQuery();
            result.next();
            return result.getLong(1);
        }
    }

    private static List<String> statuses(long... ids) throws Exception {
        List<String> statuses = new ArrayList<String>();
        for (long id : ids) {
            try (PreparedStatement select = connection.prepareStatement("SELECT status, start_time FROM otmm_ma_queue WHERE id = ?")) {
                select.setLong(1, id);
                ResultSet result = select.executeQuery();
                result.next();
                statuses.add(result.getString(1) + (result.getTimestamp(2) == null ? "" : " at start_time"));
            }
        }
        return statuses;
    }

    /**
     * Cuts the processor's sleep short, so that it polls at once.
     */
    private static void wake() throws InterruptedException {
        // Waiting for TIMED_WAITING makes the interrupt land in the sleep rather than in a
        // database poll.
        while (processor.getQueueProcessor().getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        processor.getQueueProcessor().interrupt();
    }

    /**
     * @return the latch that frees the slots again
     */
    private static CountDownLatch occupySlots(int slots) throws InterruptedException {
        // Starting from an idle pool makes sure all the requested slots are taken by these tasks.
        awaitIdlePool();
        CountDownLatch started = new CountDownLatch(slots);
        CountDownLatch release = new CountDownLatch(1);
        for (int i = 0; i < slots; i++) {
            executor().execute(() -> {
                started.countDown();
                try {
                    // The 30-second bound lets the tasks end even if a failed test never counts
                    // the latch down.
                    release.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        // Returning only after every task has started makes the processor see the slots as busy.
        started.await();
        return release;
    }

    private static void awaitIdlePool() throws InterruptedException {
        while (executor().getActiveCount() > 0) {
            Thread.sleep(10);
        }
    }

    /**
     * The executor is looked up on each call because setPoolSize replaces it after a shutdown.
     */
    private static ThreadPoolExecutor executor() {
        return MediaAnalysisThreadPool.getInstance().getThreadPoolExecutor();
    }

    private static String read(String resource) throws Exception {
        try (InputStream in = AsyncMediaAnalysisQueueProcessorTest.class.getResourceAsStream(resource)) {
            // Reads the whole resource as UTF-8 text, ready to be run as SQL.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
