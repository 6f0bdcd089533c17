package com.weldero.mediaanalysis;

/**
 * The kinds of media-analysis job that otmm_ma_queue holds in its MA_JOB_TYPE column.
 */
public enum MediaAnalysisJobType {
    IMAGE_ANALYSIS, INTELLIGENT_CROP, COLOR_ANALYSIS, VIDEO_ANALYSIS
}
