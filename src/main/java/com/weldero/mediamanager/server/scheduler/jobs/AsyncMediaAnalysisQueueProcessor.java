/*
 * Runs one background thread that drains a database queue of media analysis jobs and hands each
 * job to a shared thread pool, which submits it to a remote analysis service. Each poll selects up
 * to a batch of QUEUED rows whose asset is in NORMAL state, claims them in one transaction by
 * switching them to STARTED, and then resolves each job's owner login name, its job name and the
 * asset's source language before building a submitter for its job type. Login names and job names
 * are cached for one run, and the service session is kept on the singleton across runs. Between
 * batches the thread sleeps until the pool has free slots. It leaves its loop after six empty
 * polls in a row or on an uncaught exception, so startProcessing must be called again to resume.
 */
package com.weldero.mediamanager.server.scheduler.jobs;

import com.artesia.asset.AssetIdMap;
import com.artesia.asset.AssetIdentifier;
import com.artesia.asset.metadata.interfaces.AssetMetadataService;
import com.artesia.common.AppServerInfo;
import com.artesia.common.MetadataFieldConstants;
import com.artesia.common.exception.BaseTeamsException;
import com.artesia.content.ContentManagerInfo;
import com.artesia.content.interfaces.ContentService;
import com.artesia.entity.TeamsIdentifier;
import com.artesia.entity.TeamsNumberIdentifier;
import com.artesia.metadata.MetadataCollection;
import com.artesia.metadata.MetadataField;
import com.artesia.security.SecuritySession;
import com.artesia.security.session.interfaces.AuthenticationService;
import com.artesia.server.asset.metadata.task.RetrieveMetadataTask;
import com.artesia.server.common.task.TaskRequest;
import com.artesia.server.common.task.TaskResult;
import com.artesia.server.content.task.RetrieveContentManagerInfoMapTask;
import com.artesia.server.security.session.task.LoginServerUserTask;
import com.artesia.server.user.task.RetrieveTeamsUsersTask;
import com.artesia.user.TeamsUser;
import com.artesia.user.UserIdentifier;
import com.artesia.user.interfaces.UserService;
import com.weldero.mediaanalysis.MediaAnalysisJobType;
import com.weldero.mediaanalysis.MediaAnalysisQueueStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Eager singleton: the one instance owns the polling thread, and that thread runs this object's
 * run method, so every run shares the state set through the setters.
 */
public class AsyncMediaAnalysisQueueProcessor implements Runnable {

    private static final Log log = LogFactory
            .getLog(AsyncMediaAnalysisQueueProcessor.class);

    /**
     * Chooses the SQL dialect in run. ORACLE and POSTGRESQL, in any case, pick their own query,
     * and any other value gets the TOP form. It must be non-null before run starts, because run
     * calls equalsIgnoreCase on it directly.
     */
    private String dbType;
    /**
     * Base address of the analysis service. Run appends a per-job-type path to it, adding a slash
     * only when the base has no trailing one, and it must be non-null before a batch is
     * dispatched.
     */
    private String mediaAnalysisURL;
    /**
     * Passed unchanged to every submitter that run creates.
     */
    private String callBackURL;
    /**
     * Fallback source language. retrieveAssetSourceLanguage returns it when the asset has no value
     * or the lookup fails, so a null here passes null on to the submitters.
     */
    private String language;

    /**
     * A Java thread can be started only once, so startProcessing replaces this thread after it has
     * terminated.
     */
    private Thread queueProcessor;
    /**
     * Run leaves its loop when retryCount exceeds this value, which happens on the sixth empty
     * poll in a row.
     */
    private int MAX_RETRY_COUNT =5;

    /**
     * Static, so both setMaxActiveJobs on the instance and the static stop see it. It sets the
     * size of the first poll of each run and is pushed into the pool size before each dispatch.
     */
    private static int maxActiveJobs = 5;
   
    /**
     * Shared between run and getDatabaseConnection. Each poll replaces it after closing the
     * previous connection, and run also closes it while waiting and in its finally block.
     */
    private Connection connection = null ;
    /**
     * Read only the first time a video job appears in a run, to fetch the content manager info
     * that video submitters need.
     */
    private String contentManagerId = null;

    /**
     * Run creates this on first need and keeps it for the life of the singleton, so later runs
     * reuse it rather than logging in again.
     */
    private SecuritySession internalServerSession = null;

    /**
     * Built at class load, which also creates the polling thread but does not start it.
     */
    private static final AsyncMediaAnalysisQueueProcessor instance
            = new AsyncMediaAnalysisQueueProcessor();

    /**
     * Private, so getInstance is the only way in. A daemon thread does not keep the JVM alive by
     * itself.
     */
    private AsyncMediaAnalysisQueueProcessor() {
        queueProcessor = new Thread(this);
        queueProcessor.setDaemon(true);
    }

    public static AsyncMediaAnalysisQueueProcessor getInstance() {
        return instance;
    }
    public Thread getQueueProcessor() {
        return queueProcessor;
    }
    /**
     * startProcessing checks and starts whichever thread is stored here.
     */
    public void setQueueProcessor(Thread thread) {
        this.queueProcessor = thread;
    }

    /**
     * Acts only when no processor thread is alive. A thread that was never started is started as
     * is. One that has ended, as run ends after repeated empty polls or an error, is replaced by a
     * new thread on this same object.
     */
    public void startProcessing() {
        if ( !this.queueProcessor.isAlive() ) {
            Thread.State processorState = queueProcessor.getState();
            if ( processorState.compareTo(Thread.State.NEW) == 0 ) {
                queueProcessor.start();
            } else if ( processorState.compareTo (Thread.State.TERMINATED) == 0 ){
                queueProcessor = new Thread(this);
                queueProcessor.start();
            }
        }
    }
    /**
     * Each pass fetches a batch, claims it, resolves user and job names, submits the jobs and then
     * waits for room in the pool. The loop ends through the retry limit or an uncaught exception,
     * and the finally block then closes the connection and the task request's storage context.
     */
    public void run() {
        
        PreparedStatement selectStatement = null ;
        PreparedStatement updateStatement = null;
        ResultSet result = null;
        // One task request serves the whole run. Every task call made outside TomEE shares it.
        TaskRequest taskRequest = new TaskRequest();
        try {
            boolean jobsAvailable = true;
            // The first poll asks for a full batch. Later polls ask only for the free slots
            // computed after the previous batch.
            int countOfJobsToRetrieve = maxActiveJobs;
            // Counts polls since the last non-empty batch. It rises just before each query runs
            // and is reset once rows come back.
            int retryCount = 0;
            ContentManagerInfo contentManagerInfo = null;

            // These caches live for one run. A user or job name found in an earlier batch of the
            // same run is not looked up again.
            Map<String,String> userIdToLoginNameMap = new HashMap<String, String>();
            Map<Long, String> jobIdToJobNameMap = new HashMap<Long, String>();
            
            while (jobsAvailable) {
                log.debug("Retrieving top:"+ countOfJobsToRetrieve + " jobs from queue for processing.");

                // The three queries return the same columns in the same order (lowest PRIORITY
                // first, then oldest QUEUED_TIME) and differ only in how the row limit is written.
                // The limit is an int computed in this method and is concatenated into the SQL
                // rather than bound.
                String retrieveJobsQuerySqlServer = "select TOP "+ countOfJobsToRetrieve + " mq.ID, mq.UOI_ID, mq.JOB_USER_ID, uoi.CONTENT_TYPE, mq.MA_JOB_TYPE, mq.ACTIVITY_ID from otmm_ma_queue mq, uois uoi where mq.status='QUEUED' and uoi.UOI_ID = mq.UOI_ID and uoi.content_state ='NORMAL' order by PRIORITY, QUEUED_TIME asc";

                String retrieveJobsQueryOracle = "select * FROM ( SELECT mq.ID, mq.UOI_ID, mq.JOB_USER_ID, uoi.CONTENT_TYPE, mq.MA_JOB_TYPE, mq.ACTIVITY_ID from otmm_ma_queue mq, uois uoi where status='QUEUED' and uoi.UOI_ID = mq.UOI_ID and uoi.content_state ='NORMAL' order by PRIORITY, QUEUED_TIME asc ) WHERE ROWNUM <=" + countOfJobsToRetrieve;
				
				String retrieveJobsQueryPostgresql = "SELECT mq.ID, mq.UOI_ID, mq.JOB_USER_ID, uoi.CONTENT_TYPE, mq.MA_JOB_TYPE, mq.ACTIVITY_ID from otmm_ma_queue mq, uois uoi where status='QUEUED' and uoi.UOI_ID = mq.UOI_ID and uoi.content_state ='NORMAL' order by PRIORITY, QUEUED_TIME asc LIMIT " + countOfJobsToRetrieve;              
                

                String retrieveJobsQuery = "";
                // Any value other than ORACLE or POSTGRESQL falls to the TOP query.
                if (dbType.equalsIgnoreCase("ORACLE")) {
                    retrieveJobsQuery = retrieveJobsQueryOracle;
                }else if(dbType.equalsIgnoreCase("POSTGRESQL")){
                	retrieveJobsQuery = retrieveJobsQueryPostgresql;
                } else {
                    retrieveJobsQuery = retrieveJobsQuerySqlServer ;
                }

                Map<TeamsNumberIdentifier, AssetIdentifier> idsToProcess = null;
                Map<TeamsNumberIdentifier, String> idToJobUserIdsMap = null;
                Map<TeamsNumberIdentifier, MediaAnalysisJobType> idsJobType = null;
                // All four maps are keyed by the queue row ID and filled from the same row. A
                // TreeMap iterates in the identifier's own ordering, so claiming and dispatch
                // follow key order rather than the query's priority order.
                Map<TeamsNumberIdentifier, Long> idToJobIdMap = new TreeMap<TeamsNumberIdentifier, Long>();
                try {
                    log.trace("Executing jobs retrieve query:"+ retrieveJobsQuery);
               		// Getting a connection closes the one from the previous pass.
               		connection = getDatabaseConnection();
                    selectStatement = connection.prepareStatement(retrieveJobsQuery);
                    // The count rises only after prepareStatement succeeds, so a poll that fails
                    // before this point does not move toward the retry limit.
                    retryCount++;
                    result = selectStatement.executeQuery();
                    if (result != null) {
                        idsToProcess = new TreeMap<TeamsNumberIdentifier, AssetIdentifier>();
                        idToJobUserIdsMap = new TreeMap<TeamsNumberIdentifier, String>();
                        idsJobType = new TreeMap<TeamsNumberIdentifier, MediaAnalysisJobType>();
                        // A row ID returned twice overwrites its earlier entries. MA_JOB_TYPE must
                        // name a MediaAnalysisJobType constant. Otherwise valueOf throws
                        // IllegalArgumentException, which is not an SQLException and so ends the
                        // run through the outer handler.
                        while (result.next()) {
                            idsToProcess.put(new TeamsNumberIdentifier(Long.parseLong(result.getString("ID"))), new AssetIdentifier(result.getString("UOI_ID")));
                            idToJobUserIdsMap.put(new TeamsNumberIdentifier(Long.parseLong(result.getString("ID"))), result.getString("JOB_USER_ID"));
                            idsJobType.put(new TeamsNumberIdentifier(Long.parseLong(result.getString("ID"))), MediaAnalysisJobType.valueOf(result.getString("MA_JOB_TYPE")));
                            // getLong returns 0 for a NULL ACTIVITY_ID, so all such jobs share key
                            // 0 in the job name lookup.
                            idToJobIdMap.put(new TeamsNumberIdentifier(Long.parseLong(result.getString("ID"))), result.getLong("ACTIVITY_ID"));
                        }
                    }
                } catch (SQLException e) {
                    // After an error the maps stay null, or hold only the rows read before it.
                    // Null maps send this pass to the empty-poll branch, while partly filled maps
                    // go on to be claimed.
                    log.error("Database error occurred while retrieving jobs:"+ ExceptionUtils.getFullStackTrace(e));
                } finally {
                    closeStatement(selectStatement);
                }
                if (idsToProcess != null && idsToProcess.size() > 0) {
                    log.trace("Count of jobs retrieved for processing:"+ idsToProcess.size());
                    retryCount = 0;
                    // Only rows still QUEUED are switched to STARTED. A row that changed status in
                    // the meantime is not counted, and the size check below then rolls back the
                    // whole batch.
                    StringBuilder updateQuery = new StringBuilder("update otmm_ma_queue set status= '"
                            + MediaAnalysisQueueStatus.STARTED + "', start_time = ? where status= '"
                            + MediaAnalysisQueueStatus.QUEUED + "' and id in ");
                    // Adds one placeholder per ID. For example, three IDs give "(? ,? ,? ,", and
                    // dropping the last comma and closing gives "(? ,? ,? )".
                    StringBuilder inClause = new StringBuilder("(");
                    for (TeamsNumberIdentifier id : idsToProcess.keySet()) {
                        inClause.append("? ,");
                    }
                    inClause.deleteCharAt(inClause.length() - 1);
                    inClause.append(")");
                    updateQuery.append(inClause);
                    int rowsUpdated = 0;
                    Timestamp startTime = new Timestamp(System
                            .currentTimeMillis());
                    try {
                        log.trace("Executing jobs update query:"
                                + updateQuery.toString());
                        updateStatement = connection.prepareStatement(updateQuery.toString());
                        // Parameter 1 is the start time, so the IDs bind from 2 onward, in the
                        // same key order as the placeholders.
                        updateStatement.setTimestamp(1, startTime);
                        List<TeamsNumberIdentifier> ids = new ArrayList<TeamsNumberIdentifier>(idsToProcess.keySet());
                        for (int j = 0; j < ids.size(); j++) {
                            updateStatement.setLong((j + 2), ids.get(j).asLong());
                        }
                        log.trace("Updating the analysis jobs status to STARTED..");
                        rowsUpdated = updateStatement.executeUpdate();
                    } catch (SQLException e) {
                        log.error("Database error occurred while updating job status:"
                                        + ExceptionUtils.getFullStackTrace(e));
                        // Waits as a failed poll does before the batch is fetched again. The
                        // connection stays open for the rollback below.
                        closeDatabaseConnectionAndWait(null, 10000L);
                    } finally {
                        closeStatement(updateStatement);
                    }
                    try {
                        log.trace("Number of rows updated:"
                                + rowsUpdated);
                        // A partial claim is undone and the pass restarts at once, without
                        // sleeping. After an update error rowsUpdated is still 0, so that case
                        // also lands here.
                        if (rowsUpdated != idsToProcess.size()) {
                            log.warn("Could not update all the processing rows. Rollback updated rows. Number of rows updated is:"
                                            + rowsUpdated
                                            + " but expected is:"
                                            + idsToProcess.size());
                            connection.rollback();
                            continue;
                        }
                            // Jobs are dispatched only after this commit, so every dispatched row
                            // is stored as STARTED with its start_time.
                            connection.commit();

                    } catch (SQLException e) {
                        log.error("Database error occurred while completing the transaction:"
                                        + ExceptionUtils.getFullStackTrace(e));
                        // The claim was not stored, so nothing from this batch is submitted. The
                        // next poll opens a new connection and fetches the batch again.
                        closeDatabaseConnectionAndWait(connection, 10000L);
                        continue;
                    }
                    // Only user IDs missing from the cache are looked up. The list may hold the
                    // same ID more than once when several jobs in a batch share an owner.
                    if ((idToJobUserIdsMap != null) && (idToJobUserIdsMap.size() > 0)) {
                        List<UserIdentifier> userIds = new ArrayList<UserIdentifier>();
                        for (String jobUserId : idToJobUserIdsMap.values()) {
                            if (!userIdToLoginNameMap.containsKey(jobUserId)) {
                                userIds.add(new UserIdentifier(jobUserId));
                            }
                        }
                        if (userIds.size() > 0) {
                            log
                                    .debug("Getting login names for the job user's");
                            // Created on the first lookup and then reused for language, content
                            // manager and later user lookups. If creation fails it throws, and the
                            // run ends through the outer handler.
                            if (this.internalServerSession == null) {
                                this.internalServerSession = createInternalServerSession(taskRequest);
                            }
                            // Users the service does not return get no entry, so they are looked
                            // up again in later batches, and their jobs get a null login name.
                            Map<String, String> jobUserIdToLoginNameMap = getUserIdToLoginName(
                                    userIds, this.internalServerSession, taskRequest);						
							if (jobUserIdToLoginNameMap != null) {
                                userIdToLoginNameMap.putAll(jobUserIdToLoginNameMap);
							}
					
                        }
                    }
                    // A HashSet, so each uncached activity ID appears only once in the IN list.
                    Set<Long> jobIds = new HashSet<Long>();
                    if ((idToJobIdMap != null) && (idToJobIdMap.size() > 0)) {								
                        for (Long jobId : idToJobIdMap.values()) {               
                            if (!jobIdToJobNameMap.containsKey(jobId)) {
                                jobIds.add(jobId);
                            }
                        }
                    }
                    if (jobIds.size() > 0) {
                        // Uses the same placeholder pattern as the claim update, with parameters
                        // bound from 1 in the set's iteration order.
                        StringBuilder selectQuery = new StringBuilder("select JOB_ID, JOB_NAME FROM OTMM_JOBS where JOB_ID in ");
                        StringBuilder jobInClause = new StringBuilder("(");
                        for (Long id : jobIds) {
                            jobInClause.append("? ,");
                        }	
                        jobInClause.deleteCharAt(jobInClause.length() - 1);
                        jobInClause.append(")");
                        selectQuery.append(jobInClause);

                        PreparedStatement preparedStatement = null;
                        try {
                            log.trace("Executing select query to get job details:"+ selectQuery.toString());
                            preparedStatement = connection.prepareStatement(selectQuery.toString());
                            int j = 1;
                            for (Long jobId : jobIds) {
                                preparedStatement.setLong(j, jobId);
                                j++;
                            }
                            ResultSet rs = preparedStatement.executeQuery();
                            if (rs != null) {
                                while (rs.next()) {
                                    // An ID with no OTMM_JOBS row stays uncached, so its submitter
                                    // gets a null job name and the ID is queried again in the next
                                    // batch.
                                    jobIdToJobNameMap.put(rs.getLong("JOB_ID"), rs.getString("JOB_NAME"));
                                }
                            }
                        } catch (SQLException e) {
                            // The error is only logged. The batch is already committed, so it is
                            // still dispatched, with null job names where the lookup failed.
                            log.error("Database error occurred while getting job details:" + ExceptionUtils.getFullStackTrace(e));
                        } finally {
                            closeStatement(preparedStatement);
                        }
                    }

                    // setPoolSize is called with maxActiveJobs for every batch before the executor
                    // is fetched. The executor's maximum size then drives the wait loop below.
                    MediaAnalysisThreadPool threadPool = MediaAnalysisThreadPool.getInstance();
                    MediaAnalysisThreadPool.setPoolSize(maxActiveJobs);
                    ThreadPoolExecutor executor = threadPool.getThreadPoolExecutor();
		    // Every submitter gets the row ID, asset, owner login name, callback, language,
		    // activity ID and job name. Image, crop and colour jobs differ only in their endpoint
		    // path, while video uses its own class and also needs content manager info.
		    for (TeamsNumberIdentifier id : idsToProcess.keySet()) { 
                        // The asset's own source language, or the configured one where the asset
                        // has none. This local is what setLanguage passes to each submitter below.
                        String language = retrieveAssetSourceLanguage(
                    			idsToProcess.get(id),
                                        MetadataFieldConstants.METADATA_FIELD_ID__MEDIAANALYSIS_SOURCE_LANGUAGE,
                    					this.internalServerSession,taskRequest);
                       	if (idsJobType.get(id).equals(MediaAnalysisJobType.IMAGE_ANALYSIS)) {
                       		log.debug("Processing asset for image analysis");
                            MediaAnalysisAsyncRequestSubmitter mediaAnalysisJob = new MediaAnalysisAsyncRequestSubmitter();                            
			    mediaAnalysisJob.setId(id);		                                
			   	mediaAnalysisJob.setAssetId(idsToProcess.get(id));
			   	mediaAnalysisJob.setLoginName(userIdToLoginNameMap.get(idToJobUserIdsMap.get(id)));					
			   	mediaAnalysisJob.setCallBackURL(callBackURL);
			   	mediaAnalysisJob.setLanguage(language);  
					
                                // Joins the base and the path with exactly one slash. For example,
                                // both "svc/" and "svc" become "svc/rest/analytics/jobs".
                                mediaAnalysisJob.setMediaAnalysisURL(
					mediaAnalysisURL + (mediaAnalysisURL
					.endsWith("/")?
					"rest/analytics/jobs":"/rest/analytics/jobs"));
												// The activity ID is unboxed. Every queued ID
												// has an entry, because the same result row filled
												// all four maps.
												mediaAnalysisJob.setOtmmJobId(idToJobIdMap.get(id));
										// Looks up the name in the run-wide cache by activity ID.
										// The result is null when OTMM_JOBS had no row or the
										// lookup failed.
										mediaAnalysisJob.setJobName(jobIdToJobNameMap.get(idToJobIdMap.get(id)));							
                                // submit returns at once and the submitter runs on a pool thread.
                                // The returned Future is dropped, so any exception the task throws
                                // is held there and not logged by this loop.
                                executor.submit(mediaAnalysisJob);
								} else if (idsJobType.get(id).equals(MediaAnalysisJobType.INTELLIGENT_CROP)) {
                            log.debug("Processing asset for intelligent crop");
                            MediaAnalysisAsyncRequestSubmitter mediaAnalysisJob = new MediaAnalysisAsyncRequestSubmitter();                            
			    mediaAnalysisJob.setId(id);		                                
			   	mediaAnalysisJob.setAssetId(idsToProcess.get(id));
			   	mediaAnalysisJob.setLoginName(userIdToLoginNameMap.get(idToJobUserIdsMap.get(id)));					
			   	mediaAnalysisJob.setCallBackURL(callBackURL);
			   	mediaAnalysisJob.setLanguage(language);  
												
								// Uses the same join rule, with the area-of-interest path.
								mediaAnalysisJob.setMediaAnalysisURL(
									mediaAnalysisURL + (mediaAnalysisURL
									.endsWith("/")?
									"rest/analytics/jobs/area-of-interest":"/rest/analytics/jobs/area-of-interest"));
												mediaAnalysisJob.setOtmmJobId(idToJobIdMap.get(id));
										mediaAnalysisJob.setJobName(jobIdToJobNameMap.get(idToJobIdMap.get(id)));

                                executor.submit(mediaAnalysisJob);
							}else if (idsJobType.get(id).equals(MediaAnalysisJobType.COLOR_ANALYSIS)) {
                            log.debug("Processing asset for Color Info Extraction");
                            MediaAnalysisAsyncRequestSubmitter mediaAnalysisJob = new MediaAnalysisAsyncRequestSubmitter();                            
			    mediaAnalysisJob.setId(id);		                                
			   	mediaAnalysisJob.setAssetId(idsToProcess.get(id));
			   	mediaAnalysisJob.setLoginName(userIdToLoginNameMap.get(idToJobUserIdsMap.get(id)));					
			   	mediaAnalysisJob.setCallBackURL(callBackURL);
			   	mediaAnalysisJob.setLanguage(language);  
												
								mediaAnalysisJob.setMediaAnalysisURL(
									mediaAnalysisURL + (mediaAnalysisURL
									.endsWith("/")?
									"rest/analytics/jobs/color-scores":"/rest/analytics/jobs/color-scores"));
												mediaAnalysisJob.setOtmmJobId(idToJobIdMap.get(id));
										mediaAnalysisJob.setJobName(jobIdToJobNameMap.get(idToJobIdMap.get(id)));

                                executor.submit(mediaAnalysisJob);
							}
							else if (idsJobType.get(id).equals(MediaAnalysisJobType.VIDEO_ANALYSIS)) {
								log.debug("Processing asset for video/audio analysis");
                                // Fetched once per run, on the first video job. If the fetch
                                // returns null, this job is submitted with null and the next video
                                // job tries again.
                                if (contentManagerInfo == null) {
                                        if (this.internalServerSession == null) {
                                            this.internalServerSession = createInternalServerSession(taskRequest);
                                        }
                                        log.debug("Getting content manager info. Content Manager id - "+this.contentManagerId);
                            			contentManagerInfo  = getContentManagerInfo(
                            					this.contentManagerId, this.internalServerSession,taskRequest);
                                        						
                                    }
                            // Video jobs go to a separate submitter class under
                            // rest/videoanalytics/jobs.
                            AsyncVideoAnalysisRequestSubmitter mediaAnalysisJob =
                            new AsyncVideoAnalysisRequestSubmitter();
	    		mediaAnalysisJob.setId(id);
	    		mediaAnalysisJob.setAssetId(
                            idsToProcess.get(id));
	    		mediaAnalysisJob.setLoginName(
	    		userIdToLoginNameMap.get(
				idToJobUserIdsMap.get(id)));
	    		mediaAnalysisJob.setMediaAnalysisURL(
	    			mediaAnalysisURL + (mediaAnalysisURL
						    	.endsWith("/")?
	    			"rest/videoanalytics/jobs":"/rest/videoanalytics/jobs"));
	    		mediaAnalysisJob.setCallBackURL(callBackURL);
	    		mediaAnalysisJob.setContentManagerInfo(contentManagerInfo);
			mediaAnalysisJob.setLanguage(language);
			mediaAnalysisJob.setOtmmJobId(idToJobIdMap.get(id));
			mediaAnalysisJob.setJobName(
					jobIdToJobNameMap.get(idToJobIdMap.get(id)));
                                executor.submit(mediaAnalysisJob);
                            }
                        }
                        // Wait until the pool has room for more jobs before polling the queue again
                        boolean wait = true;
                        // Every turn closes the connection and sleeps 15 seconds before reading
                        // the pool, so at least 15 seconds pass between batches even when the pool
                        // is idle.
                        while (wait) {
                            closeDatabaseConnectionAndWait(connection, 15000L);
                            int numberOfActiveThreads = executor.getActiveCount();
                            int taskQueueSize = executor.getQueue().size();
                            int maxPoolSize = executor.getMaximumPoolSize();
                            // When both counts are at the maximum, the free count below would be
                            // zero or less anyway. This path only skips the log line and keeps
                            // waiting.
                            if (taskQueueSize >= maxPoolSize && numberOfActiveThreads >= maxPoolSize)
                            {
                                continue;
                             
                            }
                            log.debug("Number of jobs currently active:" + numberOfActiveThreads);
                            // Free slots are the pool size minus whichever is larger, queued tasks
                            // or active threads. For example, a pool of 5 with 3 active and 0
                            // queued fetches 2 jobs next. When nothing is free the count is 0 or
                            // less, as after the pool shrank, and the loop keeps waiting.
                            countOfJobsToRetrieve = maxPoolSize - Math.max(taskQueueSize, numberOfActiveThreads);
                            wait = (countOfJobsToRetrieve <= 0);
                        }
                } else {
                    // The sixth empty poll in a row takes retryCount to 6 and ends the loop. The
                    // five before it each close the connection and sleep 10 seconds.
                    if (retryCount > MAX_RETRY_COUNT) {
                        jobsAvailable = false;
                        retryCount = 0;
                    } else {
                        closeDatabaseConnectionAndWait(connection,10000L);
                    }
                }
            }
        } catch (Exception e) {

            // Any exception not handled above ends the run, for example from session creation or
            // an unknown job type. A new thread then starts only through startProcessing.
            log.error("An error occurred while processing transcode jobs:"+ e);
            log.error(ExceptionUtils.getFullStackTrace(e));
        } finally {
        	// A wait of 0 only closes the connection.
        	closeDatabaseConnectionAndWait(connection, 0);
        	if (taskRequest != null) {
                try {
                    taskRequest.getStorageContext().close();
                } catch (BaseTeamsException bae) {
                    log.error("An error occurred while closing the task request."
                                    + bae);
                }
            }
        }
    }
	    /**
	     * Closes any connection left from an earlier pass, then stores the new one in the shared
	     * field, so each pass works on a fresh connection.
	     */
	    private Connection getDatabaseConnection() throws Exception
	    {
            if (connection != null) {
                closeDatabaseConnectionAndWait(connection, 0);
            }
	    	connection = MediaAnalysisUtil.getDatabaseConnection();
	    	return connection ; 
	    }
	  
        /**
         * Closes the connection passed in, not the field it shadows, and a null argument only
         * sleeps. Close errors are logged and swallowed. A sleep of 0 or less is skipped, and an
         * interrupt ends the sleep early, is logged, and lets the caller carry on.
         */
        private void closeDatabaseConnectionAndWait(Connection connection ,long sleepTime) {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            	log.error("Error while releasing database resources:" + e);
                log.error(ExceptionUtils.getFullStackTrace(e));
            }
            if (sleepTime > 0) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ex) {
                    log.warn(ex);
                }
            }
        }

        /**
         * Accepts null and logs and swallows any close error, so cleanup in a finally block never
         * replaces the exception already in flight.
         */
        private void closeStatement(Statement statement) {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {
                log.error("Error while closing the prepared statement:" + e);
                log.error(ExceptionUtils.getFullStackTrace(e));
            }
        }
        /**
         * Shuts the shared pool down so that queued and running submissions may finish, then
         * blocks, checking every 3 seconds, until the executor terminates. An interrupt during the
         * wait calls shutdownNow, which interrupts running tasks and drops queued ones. The
         * polling thread itself is not signalled.
         */
        public static void stop() {
        	
        	log.debug(">>>STOP Processing");
	        MediaAnalysisThreadPool threadPool = MediaAnalysisThreadPool.getInstance();
	        // Sized as in run before the executor is fetched.
	        MediaAnalysisThreadPool.setPoolSize(maxActiveJobs);
	        ThreadPoolExecutor threadPoolExecutor = threadPool.getThreadPoolExecutor();
	        threadPoolExecutor.shutdown();
	        log.debug("Shutdown for threadpool executor");
	        while (true){
	        	if(threadPoolExecutor.isTerminated()){
	        		break;
	        	}
	        	try { Thread.sleep(3000); }
	            catch (InterruptedException ie){
	            	threadPoolExecutor.shutdownNow();
	            }
	        }	        
	        log.debug("<<<STOP Processing");
        }		
        /**
         * Uses the content service on TomEE and a task otherwise. Any Throwable is logged and the
         * method returns null.
         */
        private ContentManagerInfo getContentManagerInfo(String contentManagerId,SecuritySession securitySession, 
        	TaskRequest taskRequest) {
	        log.trace(">>getContentManagerInfo()");
	        ContentManagerInfo contentManagerInfo = null;
	        try {
	                if (AppServerInfo.isTomeeServer()){
	                    	ContentService service = new MediaAnalysisUtil().getContentService();
	                    	contentManagerInfo = service.retrieveContentManagerInfoById(new TeamsIdentifier(contentManagerId), securitySession);
	                    } else {
	                    	RetrieveContentManagerInfoMapTask task = new RetrieveContentManagerInfoMapTask(new TeamsIdentifier(contentManagerId));
	                        TaskResult tr = task.execute(taskRequest, securitySession);
	                        // The task returns a map keyed by identifier, so the entry is read
	                        // with a new TeamsIdentifier built from the same ID.
	                        Map<TeamsIdentifier,ContentManagerInfo> contentManager = (Map)tr.getResultObject();
	                        contentManagerInfo = contentManager.get(new TeamsIdentifier(contentManagerId));
	                    }
	            } catch (Throwable t){
	                    log.error("Unable to start processing Media Analysis job:", t);
	            }
	            log.trace("<<getContentManagerInfo()");
	            return contentManagerInfo;
        }
        /**
         * Maps each returned user's ID string to its login name, in the form run matches against
         * JOB_USER_ID. It never returns null: after any Throwable it returns whatever was
         * collected, possibly nothing.
         */
        private Map<String,String> getUserIdToLoginName(List<UserIdentifier> userIds,SecuritySession securitySession, 
                TaskRequest taskRequest) throws BaseTeamsException{
			log.trace(">>getUserIdToLoginName()");
                	Map<String,String> userIdToLoginNameMap  = new HashMap<String,String>();
                	TeamsUser[] teamsUsers = null;
                	try {
                		if (AppServerInfo.isTomeeServer()){
                			UserService userService = new MediaAnalysisUtil().getUserService();
                			teamsUsers = userService.retrieveTeamsUsers(userIds.toArray(new UserIdentifier[0]), securitySession);
                		} else {
                			RetrieveTeamsUsersTask retrieveTeamsUsersTask = new RetrieveTeamsUsersTask(userIds.toArray(new UserIdentifier[0]));
                			TaskResult<TeamsUser[]> taskResult = retrieveTeamsUsersTask.execute(taskRequest, securitySession);
                			if (taskResult!=null){
                                teamsUsers =taskResult.getResultObject();
							}
                		}
                		if (teamsUsers !=null){
				        for (TeamsUser teamsUser:teamsUsers){
				            userIdToLoginNameMap.put(teamsUser.getUserId().asString(), teamsUser.getLoginName());
				        }
                		}
                	} catch (Throwable t){
                		log.error("Unable to start processing Media Analysis job:", t);
                	}
			log.trace("<<getUserIdToLoginName()");				
		        return userIdToLoginNameMap;
        }
        /**
         * Logs in as the internal server user through the authentication service on TomEE, or
         * through LoginServerUserTask otherwise. A failure or a null session becomes a
         * BaseTeamsException, so callers never receive null.
         */
        private SecuritySession createInternalServerSession(TaskRequest taskRequest) throws BaseTeamsException {
            log.trace(">>createInternalServerSession()");
            SecuritySession securitySession = null;    
            try {
                log.debug("Creating internal server session");
                if (AppServerInfo.isTomeeServer()){
                    AuthenticationService service = new MediaAnalysisUtil().getAuthenticationService();
                    securitySession = service.createInternalServerSession();
                } else {
                    // The login task runs with no session, since this call is what produces one.
                    securitySession = (SecuritySession)new LoginServerUserTask().execute(taskRequest,null).getResultObject();
                }
            } catch (Throwable t){
                log.error("Unable to start processing Media Analysis job:", t);
            }
            if (securitySession == null){
                throw new BaseTeamsException("Unable to create local session to process Media Analysis","Unable to create local session to process Media Analysis");
            }
            log.trace("<<createInternalServerSession()");				    	
            return securitySession;
        }
	    /**
	     * Reads one metadata field for one asset and returns its value, or the configured language
	     * where the asset has none. Any failure is logged and also returns the configured language.
	     */
	    private String retrieveAssetSourceLanguage(AssetIdentifier assetId,TeamsIdentifier languageFieldId,SecuritySession securitySession,
	    		TaskRequest taskRequest) throws BaseTeamsException {
	        log.trace(">>getAssetSourceLanguage()");
	        String language = null;
	        MetadataCollection metadataCollection = null;
	        try {
	    			if (AppServerInfo.isTomeeServer()){
	                    AssetMetadataService assetMetadataService = new MediaAnalysisUtil().getAssetMetadataService();
	                    // Asks for one asset and one field, so the first collection belongs to
	                    // this asset.
	                    metadataCollection = assetMetadataService.retrieveMetadataForAssets(assetId.asAssetIdArray(), languageFieldId.asTeamsIdArray(), null, securitySession)[0];
	    			} else {
	                    RetrieveMetadataTask task = new RetrieveMetadataTask(assetId.asAssetIdArray(), languageFieldId.asTeamsIdArray() , null);
	                    // Only this route loads multilingual metadata.
	                    task.setLoadMultilingualMetadata(true);
	                    TaskResult result = task.execute(taskRequest, securitySession);
	                    // An unsuccessful result is only logged. If reading its result object
	                    // below then throws, the catch handles it and the configured language is
	                    // returned.
	                    if (!result.isResultSuccessful()){
	                    	log.warn("No source langugae selected for asset, considering default setting as auto detect");
	                    }
	                    metadataCollection = (MetadataCollection)((AssetIdMap)result.getResultObject()).getAssociatedObjectForAssetId(assetId);
	    			}
				if (metadataCollection !=null){
	            	// A missing field or empty value throws here, and through the catch it also
	            	// yields the configured language.
	            	MetadataField field = (MetadataField)metadataCollection.findElementById(languageFieldId);
	            	language = field.getValue().getStringValue();
	            }
	            
	        } catch (Throwable t){
	            log.error("Unable to start processing Media Analysis job:", t);
	        }
	        log.trace("<<getAssetSourceLanguage()");
	        return language != null ? language : this.language;
	    }

    
    /**
     * Writes the static field. Pool sizing in later batches and stop use the new value, while the
     * first poll of a run reads it only when run begins.
     */
    public void setMaxActiveJobs(int maxJobCount) {
        maxActiveJobs = maxJobCount;
    }
     /**
     * @param dbType
     *            the dbType to set
     */
    public void setDbType(String dbType) {
        this.dbType = dbType;
    }
    /**
	 * @return the mediaAnalysisURL
	 */
	public String getMediaAnalysisURL() {
		return mediaAnalysisURL;
	}
	/**
	 * @param mediaAnalysisURL the mediaAnalysisURL to set
	 */
	public void setMediaAnalysisURL(String mediaAnalysisURL) {
		this.mediaAnalysisURL = mediaAnalysisURL;
	}
	/**
	 * @return the callBackURL
	 */
	public String getCallBackURL() {
		return callBackURL;
	}
	/**
	 * @param callBackURL the callBackURL to set
	 */
	public void setCallBackURL(String callBackURL) {
		this.callBackURL = callBackURL;
	}

    /**
     * @return the contentManagerId
     */
    public String getContentManagerId() {
        return contentManagerId;
    }

    /**
     * @param contentManagerId the contentManagerId to set
     */
    public void setContentManagerId(String contentManagerId) {
        this.contentManagerId = contentManagerId;
    }

	/**
	 * @return the language
	 */
	public String getLanguage() {
		return language;
	}
	/**
	 * @param language the language to set
	 */
	public void setLanguage(String language) {
		this.language = language;
	}
}
