package com.weldero.mediamanager.server.scheduler.jobs;

import com.artesia.content.ContentManagerInfo;

import java.util.Map;

/**
 * Posts one video or audio analysis job, with the content manager's info, to the media-analysis
 * service.
 */
public class AsyncVideoAnalysisRequestSubmitter extends MediaAnalysisAsyncRequestSubmitter {

    private ContentManagerInfo contentManagerInfo;

    @Override
    protected Map<String, Object> createRequest() {
        Map<String, Object> request = super.createRequest();
        request.put("contentManagerInfo", contentManagerInfo);
        return request;
    }

    /**
     * @param contentManagerInfo the contentManagerInfo to set
     */
    public void setContentManagerInfo(ContentManagerInfo contentManagerInfo) {
        this.contentManagerInfo = contentManagerInfo;
    }
}
