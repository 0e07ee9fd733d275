/*
 * Checks the smaller rules the end-to-end tests depend on: sprite queues, text helpers, pack
 * lookup, sound gating, packet encoding and the sync worker's HTTP exchanges. The service tests
 * replace SyncService.instance with a fresh service. That service points either at the server
 * GameMIDletTest started or at a HandServer that answers a raw socket by hand. The next helper
 * polls takeResponse until a reply of a given type arrives. After each test, the hand server is
 * closed and the service is disabled and stopped, so no worker carries over into the next test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on. The device is MicroEmulator's headless one, with the MIDlet at its
 * title, where the sync service is disabled.
 */
public class RulesTest {

    @BeforeClass
    public static void device() throws Exception {
        // If GameMIDletTest has already run, this only restarts the MIDlet inside the existing
        // device.
        GameMIDletTest.restart();
    }

    /** The hand server of the running test; closing it frees a worker that waits on it. */
    HandServer hand;

    @After
    public void stopService() throws Exception {
        if (hand != null) {
            hand.close();
        }
        // Disabling the service before stop lets a worker that is still looping see it and end.
        SyncService.enabled = false;
        SyncService.instance.stop();
    }

    @Test
    public void syncSpritesAppliesEveryQueuedChange() {
        // A null screen works, because Animation keeps neither the screen nor the layer.
        Animation first = new Animation(null, GameCanvas.spinnerFrames, 2);
        Animation second = new Animation(null, GameCanvas.spinnerFrames, 2);
        BaseScreen screen = new BaseScreen();
        screen.addSprite(first);
        screen.addSprite(second);
        // The two additions only take effect here, when syncSprites applies the queued changes.
        screen.syncSprites();
        assertEquals(2, BaseScreen.activeSprites.size());
        assertTrue(GameCanvas.renderList.contains(second));
        screen.removeSprite(first);
        screen.removeSprite(second);
        screen.syncSprites();
        assertEquals(0, BaseScreen.activeSprites.size());
        assertEquals(0, GameCanvas.renderList.size());
    }

    @Test
    public void replaceAndWrapText() {
        // Both occurrences are replaced, and the text between them is kept.
        assertEquals("a-b-", GameCanvas.replace("a%Ub%U", "%U", "-"));
        Font font = Font.getDefaultFont();
        // The width equals that of "one two", and wrapText breaks only when a line is strictly
        // wider, so "one two" stays whole while adding "three" pushes the line out.
        String[] lines = GameCanvas.wrapText("one two three four", font.stringWidth("one two"), font);
        assertArrayEquals(new String[]{"one two", "three", "four"}, lines);
    }

    @Test
    public void aMissingPackEntryThrows() throws Exception {
        ResourceLoader.openPack("/resource2.pak");
        // 0x89 is the first byte of the PNG signature.
        assertEquals((byte) 0x89, ResourceLoader.readResource("07tank3.png")[0]);
        try {
            // openPack replaced the table, so only entries from resource2.pak can be found.
            ResourceLoader.readResource("splash1.png");
            fail("splash1.png is in the other pack");
        }
        catch (Exception e) {
            // expected
        }
    }

    @Test
    public void musicNeedsMusicOnEffectsNeedEffectsOnNegativeNeverPlays() {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The sound decisions are observed only through what gets printed; autoflush makes each
        // line visible at once.
        System.setOut(new PrintStream(printed, true));
        try {
            SoundManager.musicEnabled = false;
            SoundManager.effectsEnabled = true;
            // Of the five calls, the expected output has just two lines: sound 3 while effects are
            // on, and sound 0 with 2 loops while music is on.
            SoundManager.play(0, 1);
            SoundManager.play(-1, 1);
            SoundManager.play(3, 1);
            SoundManager.musicEnabled = true;
            SoundManager.effectsEnabled = false;
            SoundManager.play(3, 1);
            SoundManager.play(0, 2);
        }
        finally {
            System.setOut(console);
        }
        // trim drops the final newline, which would otherwise leave an empty last element.
        String[] lines = printed.toString().trim().split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].startsWith("Sound: play sound 3 "));
        assertTrue(lines[1], lines[1].startsWith("Sound: play sound 0 ") && lines[1].endsWith("loops 2"));
    }

    @Test
    public void packetRoundTrip() throws Exception {
        Packet sent = new Packet(3, 42, 8);
        sent.writeString("name");
        sent.writeInt(-7);
        sent.writeBoolean(true);
        Packet received = new Packet(sent.toBytes());
        assertEquals(3, received.type);
        assertEquals(42, received.clientId);
        assertEquals(8, received.command);
        assertEquals("name", received.readString());
        assertEquals(-7, received.readInt());
        assertTrue(received.readBoolean());
        // finish rereads the written bytes through the receiving constructor, which consumes the
        // header, so reading starts at the first value, "name".
        sent.finish();
        assertEquals("name", sent.readString());
    }

    /** Waits for the next reply of the given type; polls answered meanwhile are skipped. */
    static Packet next(SyncService service, int type) throws Exception {
        // Polls every 20 ms for at most 10 seconds; replies of other types are taken and dropped.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Packet packet = service.takeResponse();
            if (packet != null && packet.type == type) {
                return packet;
            }
        }
        throw new AssertionError("no reply of type " + type);
    }

    static SyncService service() {
        // Assigning the new service to instance makes any code that goes through
        // SyncService.instance use it.
        SyncService service = SyncService.instance = new SyncService();
        SyncService.enabled = true;
        service.baseUrl = "http://localhost:" + GameMIDletTest.server.getAddress().getPort() + "/";
        // A zero interval sends polls back to back, which keeps the waits short.
        service.pollIntervalMs = 0;
        service.start();
        return service;
    }

    @Test
    public void theEndpointFollowsTheSessionAndLogoutClearsIt() throws Exception {
        SyncService service = service();
        Thread.sleep(600);
        // After 600 ms with no user, no session and nothing queued, no reply has arrived, which
        // shows that no request was made.
        assertEquals("logged out with nothing queued, nothing is sent", 0, service.inbox.size());
        // Type 1, carrying the logged-out id -2 and the name and password as strings.
        Packet login = new Packet(1, -2, 1);
        login.writeString("tester");
        login.writeString("secret");
        service.userName = "tester";
        service.send(login);
        // Only the login endpoint answers with a session.
        service.clientId = next(service, 1).clientId;
        // The result goes out under the id the login reply granted.
        Packet result = new Packet(3, service.clientId, 8);
        result.writeInt(7);
        service.send(result);
        assertEquals("Result 7 received", next(service, 3).readString());
        // After the result reply comes a poll reply, type 0, with empty text.
        assertEquals("", next(service, 0).readString());
        service.requestLogout();
        // The logout is answered with a type-1 reply that carries -2, the logged-out id.
        assertEquals(-2, next(service, 1).clientId);
        Thread.sleep(300);
        // After the logout, the worker pauses and the name and id are cleared.
        assertTrue(service.paused);
        assertEquals("", service.userName);
        assertEquals(-2, service.clientId);
    }

    @Test(timeout = 10000)
    public void stopEndsARunningWorker() {
        SyncService service = service();
        // stop has to return while a worker is running, within the 10 second limit, and it leaves
        // the service unpaused.
        service.stop();
        assertFalse(service.paused);
    }

    /**
     * A server answered by hand, one request at a time, on a free port of this machine. The service
     * is logged in as client 7, so it polls the server.
     */
    static class HandServer {
        ServerSocket server;
        /**
         * The last accepted connection; reply writes to it and close shuts it.
         */
        Socket socket;

        HandServer(SyncService service) throws Exception {
            server = new ServerSocket(0);
            // Both timeouts make a test fail after 5 seconds instead of hanging.
            server.setSoTimeout(5000);
            service.baseUrl = "http://localhost:" + server.getLocalPort() + "/";
            service.userName = "tester";
            service.clientId = 7;
        }

        /** Takes the next request and returns its first line. */
        String take() throws Exception {
            socket = server.accept();
            socket.setSoTimeout(5000);
            InputStream in = socket.getInputStream();
            String head = "";
            // Reads one byte at a time up to the blank line that ends the headers, or to the end
            // of the stream; any body is left unread.
            for (int c = 0; c >= 0 && !head.endsWith("\r\n\r\n"); head += (char) c) {
                c = in.read();
            }
            // The request line, for example "GET /in?id=7 HTTP/1.1".
            return head.substring(0, head.indexOf('\r'));
        }

        /** An answered request's socket is not kept alive; after a refusal, closing is the client's. */
        void reply(int status, Packet packet) throws Exception {
            byte[] body = packet.toBytes();
            OutputStream out = socket.getOutputStream();
            // A 403, for example, is sent without Connection: close, so only the client can close
            // the connection.
            out.write(("HTTP/1.1 " + status + " Reply\r\n" + (status == 200 ? "Connection: close\r\n" : "") + "Content-Length: " + body.length + "\r\n\r\n").getBytes("UTF-8"));
            out.write(body);
            out.flush();
        }

        void close() throws Exception {
            server.close();
            if (socket != null) {
                socket.close();
            }
        }
    }

    @Test
    public void aRefusedRequestClosesItsConnection() throws Exception {
        hand = new HandServer(service());
        // A poll is a GET of /in with the client id as the query.
        assertEquals("GET /in?id=7 HTTP/1.1", hand.take());
        hand.reply(403, new Packet(5, -2, 0));
        // -1 means the client closed its end after the refusal.
        assertEquals(-1, hand.socket.getInputStream().read());
    }

    @Test
    public void aLogoutAskedDuringAPollIsSentBeforeTheSessionEnds() throws Exception {
        SyncService service = service();
        hand = new HandServer(service);
        assertEquals("GET /in?id=7 HTTP/1.1", hand.take());
        // The logout is asked for while the poll is still unanswered; once the poll reply is sent,
        // the next request has to be the POST that carries the logout.
        service.requestLogout();
        hand.reply(200, new Packet(0, 7, 0));
        assertEquals("POST /in HTTP/1.1", hand.take());
        hand.reply(200, new Packet(1, -2, 5));
        Thread.sleep(300);
        assertTrue(service.paused);
        // An empty outbox shows the logout was sent and not dropped when the session ended.
        assertEquals(0, service.outbox.size());
        assertEquals(-2, service.clientId);
    }

    @Test
    public void aRefusedRequestBecomesAnErrorPacket() throws Exception {
        SyncService service = service();
        service.userName = "tester";
        // The server refuses this id, and the refusal reaches the inbox as a type-5 packet whose
        // text names the 403 status.
        service.clientId = 999;
        String text = next(service, 5).readString();
        assertTrue(text, text.contains("403"));
    }
}
