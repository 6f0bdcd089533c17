package com.weldero.mediaanalysis;

/**
 * The states of a job in otmm_ma_queue, held in its STATUS column.
 */
public enum MediaAnalysisQueueStatus {
    QUEUED, STARTED
}
