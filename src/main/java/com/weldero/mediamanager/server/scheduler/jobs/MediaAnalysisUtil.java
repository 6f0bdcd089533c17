package com.weldero.mediamanager.server.scheduler.jobs;

import com.artesia.asset.metadata.interfaces.AssetMetadataService;
import com.artesia.content.interfaces.ContentService;
import com.artesia.security.session.interfaces.AuthenticationService;
import com.artesia.user.interfaces.UserService;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.ServiceLoader;

/**
 * Opens the media-analysis jobs' database connections and finds the host's services.
 */
public class MediaAnalysisUtil {

    /**
     * Each call opens a new connection to the database that mediaanalysis.properties names, with
     * auto-commit off: the caller commits or rolls back.
     */
    public static Connection getDatabaseConnection() throws Exception {
        Properties properties = new Properties();
        try (InputStream in = MediaAnalysisUtil.class.getResourceAsStream("/mediaanalysis.properties")) {
            properties.load(in);
        }
        Connection connection = DriverManager.getConnection(properties.getProperty("db.url"),
                properties.getProperty("db.user"), properties.getProperty("db.password"));
        connection.setAutoCommit(false);
        return connection;
    }

    /**
     * @return the host's content service
     */
    public ContentService getContentService() {
        return findService(ContentService.class);
    }

    /**
     * @return the host's user service
     */
    public UserService getUserService() {
        return findService(UserService.class);
    }

    /**
     * @return the host's authentication service
     */
    public AuthenticationService getAuthenticationService() {
        return findService(AuthenticationService.class);
    }

    /**
     * @return the host's asset metadata service
     */
    public AssetMetadataService getAssetMetadataService() {
        return findService(AssetMetadataService.class);
    }

    /**
     * The host registers its implementation of each service under META-INF/services. A missing
     * one throws NoSuchElementException, which the callers log.
     */
    private static <T> T findService(Class<T> service) {
        return ServiceLoader.load(service).iterator().next();
    }
}
