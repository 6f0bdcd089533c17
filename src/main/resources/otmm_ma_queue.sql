-- The media-analysis queue that AsyncMediaAnalysisQueueProcessor polls (PostgreSQL)
CREATE TABLE IF NOT EXISTS otmm_ma_queue (
    id          BIGSERIAL PRIMARY KEY,
    uoi_id      VARCHAR(40) NOT NULL,
    job_user_id VARCHAR(40) NOT NULL,
    ma_job_type VARCHAR(30) NOT NULL,
    activity_id BIGINT,
    status      VARCHAR(20) NOT NULL DEFAULT 'QUEUED',
    priority    INTEGER NOT NULL DEFAULT 0,
    queued_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    start_time  TIMESTAMP
);
