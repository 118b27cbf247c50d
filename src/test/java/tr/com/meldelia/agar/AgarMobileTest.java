/*
 * Runs the whole of AgarMobile on libGDX's headless backend with mocked GL, Graphics and Input, a
 * loopback HTTP data server and a loopback WebSocket GamePeer. startPeers answers the data request
 * with the region URL, records the region name the client posts, and hands back the peer's
 * host:port. The client then connects, and the peer queues every binary frame it gets. Tests press
 * widgets by sending touch events to the Stage last given to Gdx.input and pump render until the
 * awaited screen appears. They then check the exact bytes the client sends and the banner calls on
 * the mocked AdsController.
 */
package tr.com.meldelia.agar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.stubbing.Answer;

/**
 * Runs AgarMobile on libGDX's headless backend, with a mocked GL that accepts every shader.
 */
public class AgarMobileTest {
    /**
     * createGame rebuilds this for each test, against freshly mocked Gdx globals.
     */
    private AgarMobile game;
    private AdsController ads;
    private HttpServer dataServer;
    private GamePeer peer;
    /**
     * Holds the region names the client posts to /region, in arrival order; play() polls it.
     */
    private final BlockingQueue<String> regions = new LinkedBlockingQueue<>();

    /** An in-test game server that keeps the frames it gets and the last client. */
    static class GamePeer extends WebSocketServer {
        /**
         * Filled on the server's thread and drained by the test thread through next().
         */
        final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        /**
         * Written on the server's thread in onOpen and read by the test thread, so volatile makes
         * the write visible there.
         */
        volatile WebSocket conn;

        GamePeer(int port) {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        }

        @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { this.conn = conn; }
        @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
        @Override public void onMessage(WebSocket conn, String message) { }
        @Override public void onMessage(WebSocket conn, ByteBuffer message) {
            // Copies the remaining bytes so the queued array no longer depends on the library's
            // buffer.
            byte[] b = new byte[message.remaining()];
            message.get(b);
            frames.add(b);
        }
        @Override public void onError(WebSocket conn, Exception ex) { }
        @Override public void onStart() { }

        byte[] next() throws InterruptedException {
            // Waits up to 5 seconds; a null means no frame came, and the test fails.
            byte[] b = frames.poll(5, TimeUnit.SECONDS);
            assertTrue("no frame from the client", b != null);
            return b;
        }
    }

    @BeforeClass
    public static void startHeadless() {
        // Sets up Gdx.app and the other globals once for the class. The empty listener does
        // nothing, so createGame then replaces gl, graphics and input with mocks and calls create
        // itself.
        new HeadlessApplication(new ApplicationAdapter() {
        });
    }

    @Before
    public void createGame() {
        GL20 gl = mock(GL20.class);
        // Nonzero handles are needed because libGDX treats 0 from glCreateShader or
        // glCreateProgram as a failure.
        when(gl.glCreateShader(anyInt())).thenReturn(1);
        when(gl.glCreateProgram()).thenReturn(1);
        // Writes 1 into slot 0 of the status buffer for compile and link queries, so every shader
        // compiles and links; other queries leave the buffer as it is.
        Answer<Void> statusOk = inv -> {
            int pname = inv.getArgument(1);
            if (pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS)
                ((IntBuffer) inv.getArgument(2)).put(0, 1);
            return null;
        };
        doAnswer(statusOk).when(gl).glGetShaderiv(anyInt(), anyInt(), any(IntBuffer.class));
        doAnswer(statusOk).when(gl).glGetProgramiv(anyInt(), anyInt(), any(IntBuffer.class));
        // Sets both fields, since libGDX code reads either one.
        Gdx.gl = Gdx.gl20 = gl;
        Graphics graphics = mock(Graphics.class);
        when(graphics.getWidth()).thenReturn(1280);
        when(graphics.getHeight()).thenReturn(720);
        // A mock would give null here; this format describes an RGBA8888 buffer with a 16-bit
        // depth and no stencil.
        when(graphics.getBufferFormat()).thenReturn(new Graphics.BufferFormat(8, 8, 8, 8, 16, 0, 0, false));
        Gdx.graphics = graphics;
        // The mock records each setInputProcessor call, and lastInputStage reads these back to
        // find the current screen.
        Gdx.input = mock(Input.class);
        ads = mock(AdsController.class);
        game = new AgarMobile(ads);
        // create is called by hand because the headless application runs only its own empty
        // listener.
        game.create();
    }

    @After
    public void stopPeers() throws Exception {
        // Only tests that called startPeers have servers to stop.
        if (dataServer != null)
            dataServer.stop(0);
        if (peer != null)
            peer.stop();
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port. The socket closes on return, so the caller can
        // bind that port or use it as one with nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void answer(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is known up front, so the response carries a fixed Content-Length, and close
        // ends the exchange.
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** A data server reached through the JVM's proxy settings, as the game's data URL is, and a game peer. */
    private void startPeers() throws Exception {
        peer = new GamePeer(freePort());
        peer.start();
        dataServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        int port = dataServer.getAddress().getPort();
        // The first answer points the client at /region on this same server.
        dataServer.createContext("/data/v1", ex -> answer(ex, "http://localhost:" + port + "/region"));
        dataServer.createContext("/region", ex -> {
            regions.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(ex, "localhost:" + peer.getPort());
        });
        dataServer.start();
        // The client's plain HTTP requests go through this proxy, so the loopback server answers
        // the game's data URL. These properties stay set for the rest of the JVM run.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private static void tap(Stage stage, int x, int y) {
        // Pointer 0 and button 0 go down, then up, at the same screen point, which a button counts
        // as a click. Screen y grows downward, so stage y is 720 minus it.
        stage.touchDown(x, y, 0, 0);
        stage.touchUp(x, y, 0, 0);
    }

    private void renderUntil(BooleanSupplier done) throws InterruptedException {
        // Sleeps 20 ms between renders so the network threads can deliver, and fails after 5
        // seconds.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            game.render();
        }
    }

    private static byte[] nickFrame(String nick) {
        // Opcode 0, then the nick as UTF-16LE with no terminator, so "bob" takes 7 bytes.
        ByteBuffer b = ByteBuffer.allocate(1 + 2 * nick.length()).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0);
        for (char c : nick.toCharArray())
            b.putChar(c);
        return b.array();
    }

    /** Picks Europe, types the nick, presses Play and waits for the game stage. */
    private void play() throws Exception {
        startPeers();
        Stage intro = lastInputStage();
        // Index 3 is the entry the client posts as EU-London, and the Play button sits at the
        // screen centre.
        find(intro, SelectBox.class).setSelectedIndex(3);
        find(intro, TextField.class).setText("bob");
        tap(intro, 640, 360);
        assertEquals("EU-London", regions.poll(5, TimeUnit.SECONDS));
        // The client first sends 0xFF with the little-endian int 1, then the nick frame.
        assertArrayEquals(new byte[] {(byte) 0xFF, 1, 0, 0, 0}, peer.next());
        assertArrayEquals(nickFrame("bob"), peer.next());
        // Renders until the first button on the current stage has empty text, the sign that the
        // game stage has replaced the intro.
        renderUntil(() -> find(lastInputStage(), TextButton.class).getText().length() == 0);
    }

    private Stage lastInputStage() {
        ArgumentCaptor<InputProcessor> captor = ArgumentCaptor.forClass(InputProcessor.class);
        // getValue gives the last captured argument, so this is the processor most recently made
        // current.
        verify(Gdx.input, atLeastOnce()).setInputProcessor(captor.capture());
        return (Stage) captor.getValue();
    }

    @SuppressWarnings("unchecked")
    private <T extends Actor> T find(Stage stage, Class<T> type) {
        // Searches only the direct children of the stage's root, and the first match wins.
        for (Actor actor : stage.getActors())
            if (type.isInstance(actor))
                return (T) actor;
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void createBuildsTheIntroScreen() {
        game.render();
        Stage intro = lastInputStage();
        SelectBox<?> region = find(intro, SelectBox.class);
        // Nine regions, with US West selected by default.
        assertEquals(9, region.getItems().size);
        assertEquals("US West", region.getSelected());
        assertEquals("Nick", find(intro, TextField.class).getMessageText());
        assertEquals("Play", find(intro, TextButton.class).getText().toString());
    }

    @Test
    public void playSendsTheRegionAndOpensWithTheNick() throws Exception {
        play();
    }

    @Test
    public void playWithTheDataServerDownShowsErrorAndCanRetry() throws Exception {
        // A free port with nothing listening makes the data request fail. play() later points the
        // proxy at a live server, and the same button must then work.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(freePort()));
        Stage intro = lastInputStage();
        TextButton button = find(intro, TextButton.class);
        tap(intro, 640, 360);
        // The failure is shown on the Play button itself.
        assertEquals("Error, Try again", button.getText().toString());
        play();
    }

    @Test
    public void joystickSplitAndFeedSendTheirFrames() throws Exception {
        play();
        Stage controls = lastInputStage();
        // The pad's centre is (1118, 162) on the stage; 100 px right and 100 px down of it.
        controls.touchDown(1218, 720 - 62, 0, 0);
        game.render();
        ByteBuffer steer = ByteBuffer.wrap(peer.next()).order(ByteOrder.LITTLE_ENDIAN);
        // Opcode 16, two doubles and an int 0 make 1 + 8 + 8 + 4 = 21 bytes.
        assertEquals(21, steer.limit());
        assertEquals(16, steer.get(0));
        // Each stage offset is sent raised to the power 1.28 with its sign kept: 100 gives about
        // 363, and the −100 in y gives about −363.
        assertEquals(Math.pow(100, 1.28), steer.getDouble(1), 1e-3);
        assertEquals(-Math.pow(100, 1.28), steer.getDouble(9), 1e-3);
        assertEquals(0, steer.getInt(17));
        // Dragged past the pad's right and bottom edges, the offset stops at the edge.
        controls.touchDragged(1580, 1000, 0);
        Thread.sleep(20);
        game.render();
        steer = ByteBuffer.wrap(peer.next()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(Math.pow(162, 1.28), steer.getDouble(1), 1e-3);
        assertEquals(-Math.pow(162, 1.28), steer.getDouble(9), 1e-3);
        controls.touchUp(1218, 720 - 62, 0, 0);

        // Taps stage points (72, 72) and (236, 72): the first button sends the single byte 0x11,
        // the second 0x15.
        tap(controls, 72, 720 - 72);
        assertArrayEquals(new byte[] {0x11}, peer.next());
        tap(controls, 236, 720 - 72);
        assertArrayEquals(new byte[] {0x15}, peer.next());
    }

    @Test
    public void losingTheLastCellShowsReplayAndTheBannerUntilReplay() throws Exception {
        play();
        // Drops the ad calls made during setup, so the counts below cover only this test.
        clearInvocations(ads);
        // The pad is held when the last cell is lost, and let go on the replay screen.
        lastInputStage().touchDown(1218, 720 - 62, 0, 0);
        // Marks id 1 as own. The next update shows it beside the larger Big, then Big (id 2) eats
        // it with only 2 kept, which loses the last own cell.
        peer.conn.send(AgarClientTest.frame((byte) 32, 1));
        peer.conn.send(AgarClientTest.update(new int[0], new Object[][] {
                AgarClientTest.cell(1, 0, 0, 40, 0, "bob"), AgarClientTest.cell(2, 90, 0, 150, 0, "Big")}));
        peer.conn.send(AgarClientTest.update(new int[] {2, 1}, new Object[0][], 2));
        renderUntil(() -> "replay".equals(find(lastInputStage(), TextButton.class).getText().toString()));
        // One more render shows the banner is requested once, not on every frame of the replay
        // screen.
        game.render();
        verify(ads, times(1)).showBannerAd();
        verify(ads, never()).hideBannerAd();

        // The replay button is at the screen centre. Steering frames from the held pad may still
        // arrive, so opcode 16 frames are skipped until the nick frame.
        tap(lastInputStage(), 640, 360);
        byte[] frame;
        while ((frame = peer.next())[0] == 16);
        assertArrayEquals(nickFrame("bob"), frame);
        game.render();
        // The banner is hidden on the first render after replay.
        verify(ads).hideBannerAd();
        // After a pause and another render, no frame within 300 ms shows that the pad held across
        // game over no longer steers.
        Thread.sleep(150);
        game.render();
        assertEquals("no steering after replay", null, peer.frames.poll(300, TimeUnit.MILLISECONDS));
    }
}
