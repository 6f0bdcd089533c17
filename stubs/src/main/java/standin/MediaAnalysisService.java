// Stand-in for the media-analysis REST service (see README): it prints the path and body of each
// request and answers 202 Accepted.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MediaAnalysisService {

    private final HttpServer server;
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();

    /**
     * Starts the service on the port, or on a free one where the port is 0.
     */
    public MediaAnalysisService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            String request = exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(request);
            requests.add(request);
            exchange.sendResponseHeaders(202, -1);
            exchange.close();
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * @return the next request received, as its path and body after a space, or null when none
     *         comes within the time
     */
    public String nextRequest(long seconds) throws InterruptedException {
        return requests.poll(seconds, TimeUnit.SECONDS);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new MediaAnalysisService(Integer.parseInt(args[0]));
    }
}
