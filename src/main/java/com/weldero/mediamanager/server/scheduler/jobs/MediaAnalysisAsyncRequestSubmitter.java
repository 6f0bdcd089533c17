package com.weldero.mediamanager.server.scheduler.jobs;

import com.artesia.asset.AssetIdentifier;
import com.artesia.entity.TeamsNumberIdentifier;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Posts one job of otmm_ma_queue, as JSON, to the media-analysis service.
 */
public class MediaAnalysisAsyncRequestSubmitter implements Runnable {

    private static final Log log = LogFactory
            .getLog(MediaAnalysisAsyncRequestSubmitter.class);

    private static final ObjectMapper mapper = new ObjectMapper();

    private TeamsNumberIdentifier id;
    private AssetIdentifier assetId;
    private String loginName;
    private String mediaAnalysisURL;
    private String callBackURL;
    private String language;
    private long otmmJobId;
    private String jobName;

    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mediaAnalysisURL).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            mapper.writeValue(connection.getOutputStream(), createRequest());
            log.info("Media analysis service answered " + connection.getResponseCode() + " "
                    + connection.getResponseMessage() + " for queue id:" + id.asLong());
        } catch (Exception e) {
            log.error("Error while submitting media analysis job:" + ExceptionUtils.getFullStackTrace(e));
        }
    }

    /**
     * @return the request body, with the values the processor set
     */
    protected Map<String, Object> createRequest() {
        Map<String, Object> request = new LinkedHashMap<String, Object>();
        request.put("id", id.asLong());
        request.put("assetId", assetId.asString());
        request.put("loginName", loginName);
        request.put("callBackURL", callBackURL);
        request.put("language", language);
        request.put("otmmJobId", otmmJobId);
        request.put("jobName", jobName);
        return request;
    }

    /**
     * @param id the queue id to set
     */
    public void setId(TeamsNumberIdentifier id) {
        this.id = id;
    }

    /**
     * @param assetId the assetId to set
     */
    public void setAssetId(AssetIdentifier assetId) {
        this.assetId = assetId;
    }

    /**
     * @param loginName the loginName to set
     */
    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    /**
     * @param mediaAnalysisURL the mediaAnalysisURL to set
     */
    public void setMediaAnalysisURL(String mediaAnalysisURL) {
        this.mediaAnalysisURL = mediaAnalysisURL;
    }

    /**
     * @param callBackURL the callBackURL to set
     */
    public void setCallBackURL(String callBackURL) {
        this.callBackURL = callBackURL;
    }

    /**
     * @param language the language to set
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * @param otmmJobId the otmmJobId to set
     */
    public void setOtmmJobId(long otmmJobId) {
        this.otmmJobId = otmmJobId;
    }

    /**
     * @param jobName the jobName to set
     */
    public void setJobName(String jobName) {
        this.jobName = jobName;
    }
}
