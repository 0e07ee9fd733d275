/*
 * Talks to an HTTP server from a worker thread. send queues packets in outbox. Each run cycle
 * posts the oldest packet, to the login URL while logged out and to "in" otherwise. With nothing
 * queued and a session open, it GETs pending data for clientId instead. Responses and error
 * packets go to inbox, and takeResponse hands them out one at a time. paused, stopping and enabled
 * end the loop, and the static counters estimate traffic with headerSize added per request.
 */
import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class SyncService
implements Runnable {
    public static boolean enabled = false;

    public static SyncService instance = new SyncService();
    public Vector outbox = new Vector();
    public Vector inbox = new Vector();
    public String userName = "";
    public static int bytesReceived = 0;
    public static int bytesSent = 0;

    public String baseUrl = "";
    // Estimated per-request overhead added to the traffic counters.
    public static int headerSize = 120;
    public int clientId = -2;
    public int lastResult = -2;
    public int pollIntervalMs = 3000;
    public long lastTickTime = System.currentTimeMillis();

    public long lastCycleMs = 0L;
    public boolean paused = true;
    private Thread worker;
    public boolean logoutRequested = false;
    public boolean stopping;

    public void stop() {
        // Sets stopping and joins until the worker ends, joining again if interrupted. The worker
        // finishes its current cycle first, including the padding sleep, so this can wait a full
        // poll interval or longer.
        if (this.worker == null) {
            return;
        }
        while (this.worker.isAlive()) {
            try {
                this.stopping = true;
                this.worker.join();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        this.worker = null;
    }

    /**
     * Each call creates a new worker. The reconnect path in MainScreen calls stop first, so only
     * one worker runs.
     */
    public void start() {
        if (!enabled) {
            return;
        }
        this.stopping = false;
        this.lastTickTime = System.currentTimeMillis();
        this.paused = false;
        this.worker = new Thread(this);
        this.worker.start();
    }

    /**
     * The loop exits after its current cycle; start is needed to resume.
     */
    public void pause() {
        if (!enabled) {
            return;
        }
        this.paused = true;
    }

    public void send(Packet p) {
        if (!enabled) {
            return;
        }
        // Nothing is sent until the worker's next cycle.
        this.outbox.addElement(p);
    }

    public synchronized boolean isLoggedOut() {
        // Logged out while either clientId is -2 or no user name is set.
        return this.clientId == -2 || this.userName.equals("");
    }

    /**
     * The packet stays at the head of outbox, so a failed request leaves it there for a retry.
     */
    private synchronized Packet peekPacket() {
        if (this.outbox.size() > 0) {
            return (Packet)this.outbox.elementAt(0);
        }

        return null;
    }

    private static HttpConnection postRequest(byte[] data, String url) throws Exception {
        HttpConnection connection = (HttpConnection)Connector.open(url);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestProperty("ms-ua", "nokia/6310i");
        connection.setRequestProperty("Content-Length", Integer.toString(data.length));
        // The body plus headerSize is counted before writing, so a failed write is still counted.
        bytesSent += data.length + headerSize;
        OutputStream out = null;
        try {
            out = connection.openOutputStream();
            out.write(data);
            out.flush();
            out.close();
        }
        catch (Exception e) {
            // The stream and connection are closed, and the original exception is rethrown to run,
            // which turns it into an error packet.
            try {
                if (out != null) {
                    out.close();
                }
                connection.close();
            }
            catch (Exception e1) {
                // ignored while closing
            }
            throw e;
        }

        return connection;
    }

    private static HttpConnection getRequest(String url) throws Exception {
        HttpConnection connection = (HttpConnection)Connector.open(url);
        // A GET counts only headerSize, since it has no body.
        bytesSent += headerSize;
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("ms-ua", "nokia/6310i");

        return connection;
    }

    public Packet takeResponse() {
        if (!enabled) {
            return null;
        }
        // Returns the oldest queued packet, or null when the service is disabled or inbox is
        // empty.
        if (this.inbox.size() == 0) {
            return null;
        }
        Packet packet = (Packet)this.inbox.elementAt(0);
        this.inbox.removeElement(packet);

        return packet;
    }

    /**
     * Relies on the server sending a length. getLength returns -1 otherwise, and the array
     * allocation throws. Any status other than 200 throws, and run turns that into an error
     * packet. The stream and the connection are closed either way.
     */
    private void readResponse(HttpConnection connection) throws Exception {
        DataInputStream in = null;
        try {
            in = connection.openDataInputStream();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpConnection.HTTP_OK) {
                int length = (int)connection.getLength();
                // The counter adds the body length plus headerSize; a 300-byte body adds 420.
                bytesReceived += length + headerSize;
                byte[] data = new byte[length];
                in.readFully(data);
                Packet packet = new Packet(data);
                // Responses read after stop has begun are dropped instead of queued.
                if (!this.stopping) {
                    this.inbox.addElement(packet);
                }
            } else {
                throw new Exception("Network error: " + responseCode);
            }
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
            catch (Exception e) {
                // ignored while closing
            }
        }
    }

    private void processNext() throws Exception {
        // The login state is sampled once, so the request kind stays fixed for this cycle even if
        // another thread changes the session.
        boolean loggedOut = this.isLoggedOut();
        byte[] data;
        HttpConnection connection = null;
        Packet packet = this.peekPacket();
        if (packet != null) {
            data = packet.toBytes();
            if (loggedOut) {
                connection = SyncService.postRequest(data, new StringBuffer().append(this.baseUrl).append("login").toString());
            } else {
                connection = SyncService.postRequest(data, new StringBuffer().append(this.baseUrl).append("in").toString());
            }
        } else if (!loggedOut) {
            // The poll URL carries the session id, for example baseUrl followed by "in?id=17".
            connection = SyncService.getRequest(new StringBuffer().append(this.baseUrl).append("in?id=").append(this.clientId).toString());
        }
        if (connection != null) {
            this.readResponse(connection);
        }
        // The session is cleared only after the logout packet has been answered. The pause ends the
        // run loop.
        if (this.logoutRequested && packet != null && packet.command == 5) {
            this.pause();
            this.logoutRequested = false;
            this.userName = "";
            this.clientId = -2;
            this.lastResult = -2;
        }
        // This line runs only when the request succeeded; an exception skips it, so the same
        // packet is posted again next cycle. When no packet was sent, there is nothing to remove.
        this.outbox.removeElement(packet);
    }

    public void requestLogout() {
        if (!enabled) {
            return;
        }
        this.logoutRequested = true;
        // The logout packet goes through outbox like any other, and processNext clears the session
        // once it is answered.
        this.send(new Packet(1, SyncService.instance.clientId, 5));
    }

    /**
     * Runs until paused, disabled or stopped. Each cycle is padded to pollIntervalMs from its start.
     * For example, 200 ms of sleep plus a 1200 ms request leaves 1600 ms more of sleep to reach
     * 3000. lastCycleMs keeps the full length for display.
     */
    public void run() {
        while (!this.paused && enabled && !this.stopping) {
            this.lastTickTime = System.currentTimeMillis();
            try {
                Thread.sleep(200L);
            }
            catch (Exception e) {
                // ignored
            }
            try {
                System.gc();
                this.processNext();
            }
            catch (Exception e) {
                // A failure becomes an inbox packet carrying the exception text, so the screens
                // receive it through takeResponse and the loop goes on.
                try {
                    Packet errorPacket = new Packet(5, SyncService.instance.clientId, 13);
                    errorPacket.writeString(e.toString());
                    errorPacket.finish();
                    this.inbox.addElement(errorPacket);
                    e.printStackTrace();
                }
                catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            long elapsed = System.currentTimeMillis() - this.lastTickTime;
            if (elapsed < this.pollIntervalMs) {
                try {
                    Thread.sleep(this.pollIntervalMs - elapsed);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // lastCycleMs is what MainScreen appends to its log when key 256 or 512 is pressed.
            this.lastCycleMs = System.currentTimeMillis() - this.lastTickTime;
        }
    }
}
