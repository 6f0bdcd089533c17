-- Stand-in: the host server's tables that the queue processor reads, with only the columns it reads (PostgreSQL)
CREATE TABLE IF NOT EXISTS uois (
    uoi_id        VARCHAR(40) PRIMARY KEY,
    content_type  VARCHAR(40),
    content_state VARCHAR(20) NOT NULL
);
CREATE TABLE IF NOT EXISTS otmm_jobs (
    job_id   BIGINT PRIMARY KEY,
    job_name VARCHAR(255)
);
