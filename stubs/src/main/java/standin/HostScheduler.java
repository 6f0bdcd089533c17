// Stand-in for the host server's scheduler (see README): it starts the queue processor with the
// settings in mediaanalysis.properties, waits for its thread to end, then stops it.
package standin;

import com.weldero.mediamanager.server.scheduler.jobs.AsyncMediaAnalysisQueueProcessor;

import java.io.InputStream;
import java.util.Properties;

public class HostScheduler {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = HostScheduler.class.getResourceAsStream("/mediaanalysis.properties")) {
            settings.load(in);
        }
        AsyncMediaAnalysisQueueProcessor processor = AsyncMediaAnalysisQueueProcessor.getInstance();
        processor.setDbType(settings.getProperty("dbType"));
        processor.setMediaAnalysisURL(settings.getProperty("mediaAnalysisURL"));
        processor.setCallBackURL(settings.getProperty("callBackURL"));
        processor.setContentManagerId(settings.getProperty("contentManagerId"));
        processor.setLanguage(settings.getProperty("language"));
        processor.setMaxActiveJobs(Integer.parseInt(settings.getProperty("maxActiveJobs")));
        processor.startProcessing();
        processor.getQueueProcessor().join();
        AsyncMediaAnalysisQueueProcessor.stop();
    }
}
