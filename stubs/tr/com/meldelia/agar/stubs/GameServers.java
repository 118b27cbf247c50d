package tr.com.meldelia.agar.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the game's data server and game server, which cannot be had here. Written from what
 * AgarMobile and AgarClient send and read, on loopback: the data server answers the GET on
 * /data/v1 with its region URL, and the region POST with the game server's host:port. The game
 * server runs one plain field: food, one virus, one bigger cell that stays put, and the players'
 * cells, which steer, split, feed, eat food and are eaten by the bigger cell.
 * Usage: GameServers [httpPort], the game server listening on httpPort + 1.
 */
public class GameServers extends WebSocketServer {
    static final float FIELD = 2000, START_SIZE = 60, SPLIT_SIZE = 50, FEED_SIZE = 35, PELLET_SIZE = 12;

    static class Cell {
        int id;
        float x, y, size, vx, vy;
        int color;
        boolean virus, food;
        String name;

        Cell(int id, float x, float y, float size, int color, String name) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.size = size;
            this.color = color;
            this.name = name;
        }
    }

    static class Player {
        String nick = "";
        double targetX = FIELD / 2, targetY = FIELD / 2;
        List<Cell> cells = new ArrayList<>();
    }

    private final Random random = new Random();
    private final List<Cell> cells = new ArrayList<>();
    private final Map<WebSocket, Player> players = new HashMap<>();
    private final List<Integer> eats = new ArrayList<>();
    private final Cell big;
    private int nextId = 1;

    public GameServers(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        for (int i = 0; i < 20; i++)
            addFood(random.nextFloat() * FIELD, random.nextFloat() * FIELD, 0, 0);
        Cell virus = add(FIELD / 2 - 400, FIELD / 2 + 250, 100, 0x33FF33, "");
        virus.virus = true;
        big = add(FIELD / 2 + 450, FIELD / 2, 150, 0x9933CC, "Big");
    }

    public static void main(String[] args) throws IOException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        final GameServers game = new GameServers(httpPort + 1);
        game.start();
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> {
            try {
                game.tick();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, 40, 40, TimeUnit.MILLISECONDS);

        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/data/v1", ex -> answer(ex, "http://localhost:" + httpPort + "/region"));
        http.createContext("/region", ex -> {
            String region = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("Region " + region + " asked");
            answer(ex, "localhost:" + (httpPort + 1));
        });
        http.start();
        System.out.println("Data server on localhost:" + httpPort + ", game server on localhost:" + (httpPort + 1));
    }

    private static void answer(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Cell add(float x, float y, float size, int color, String name) {
        Cell c = new Cell(nextId++, x, y, size, color, name);
        cells.add(c);
        return c;
    }

    private void addFood(float x, float y, float vx, float vy) {
        Cell food = add(x, y, PELLET_SIZE, random.nextInt(0x1000000), "");
        food.food = true;
        food.vx = vx;
        food.vy = vy;
    }

    private static ByteBuffer frame(int size, int opcode) {
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) opcode);
        return b;
    }

    private static void putName(ByteBuffer b, String name) {
        for (char c : name.toCharArray())
            b.putChar(c);
        b.putShort((short) 0);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        synchronized (this) {
            players.put(conn, new Player());
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (this) {
            Player p = players.remove(conn);
            if (p != null)
                cells.removeAll(p.cells);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public synchronized void onMessage(WebSocket conn, ByteBuffer message) {
        message.order(ByteOrder.LITTLE_ENDIAN);
        Player p = players.get(conn);
        if (p == null || !message.hasRemaining())
            return;
        switch (message.get(0) & 0xFF) {
        case 0x00:
            StringBuilder nick = new StringBuilder();
            for (int i = 1; i + 1 < message.limit(); i += 2)
                nick.append(message.getChar(i));
            p.nick = nick.toString();
            if (p.cells.isEmpty())
                spawn(conn, p);
            break;
        case 16:
            p.targetX = message.getDouble(1);
            p.targetY = message.getDouble(9);
            break;
        case 0x11:
            for (Cell c : new ArrayList<>(p.cells))
                if (c.size >= SPLIT_SIZE) {
                    c.size /= (float) Math.sqrt(2);
                    float[] d = direction(c, p);
                    Cell half = add(c.x + d[0] * c.size, c.y + d[1] * c.size, c.size, c.color, p.nick);
                    half.vx = d[0] * 40;
                    half.vy = d[1] * 40;
                    p.cells.add(half);
                    conn.send(frame(5, 32).putInt(half.id).array());
                }
            break;
        case 0x15:
            for (Cell c : p.cells)
                if (c.size >= FEED_SIZE) {
                    c.size = (float) Math.sqrt(c.size * c.size - PELLET_SIZE * PELLET_SIZE);
                    float[] d = direction(c, p);
                    float away = c.size + PELLET_SIZE + 2;
                    addFood(c.x + d[0] * away, c.y + d[1] * away, d[0] * 30, d[1] * 30);
                }
            break;
        }
    }

    private void spawn(WebSocket conn, Player p) {
        Cell c = add(FIELD / 2, FIELD / 2, START_SIZE, random.nextInt(0x1000000), p.nick);
        p.cells.add(c);
        p.targetX = c.x;
        p.targetY = c.y;
        conn.send(frame(1, 20).array());
        conn.send(frame(33, 64).putDouble(0).putDouble(0).putDouble(FIELD).putDouble(FIELD).array());
        conn.send(frame(5, 32).putInt(c.id).array());
    }

    /** The unit vector from the cell toward the player's target, or to the right when it is there. */
    private static float[] direction(Cell c, Player p) {
        double dx = p.targetX - c.x, dy = p.targetY - c.y, len = Math.hypot(dx, dy);
        return len < 1 ? new float[] {1, 0} : new float[] {(float) (dx / len), (float) (dy / len)};
    }

    private static boolean touch(Cell a, Cell b) {
        return Math.hypot(a.x - b.x, a.y - b.y) < a.size + b.size;
    }

    private void eat(Cell killer, Cell victim) {
        killer.size = (float) Math.hypot(killer.size, victim.size);
        cells.remove(victim);
        eats.add(killer.id);
        eats.add(victim.id);
    }

    synchronized void tick() {
        for (Cell c : cells) {
            c.x = Math.max(0, Math.min(FIELD, c.x + c.vx));
            c.y = Math.max(0, Math.min(FIELD, c.y + c.vy));
            c.vx *= 0.8f;
            c.vy *= 0.8f;
        }
        for (Player p : players.values())
            for (Cell c : new ArrayList<>(p.cells)) {
                double dx = p.targetX - c.x, dy = p.targetY - c.y, len = Math.hypot(dx, dy);
                double step = Math.min(len, 400 / c.size);
                if (len > 0) {
                    c.x += dx / len * step;
                    c.y += dy / len * step;
                }
                for (Cell food : new ArrayList<>(cells))
                    if (food.food && cells.contains(food) && touch(c, food)) {
                        eat(c, food);
                        addFood(random.nextFloat() * FIELD, random.nextFloat() * FIELD, 0, 0);
                    }
                if (touch(c, big)) {
                    eat(big, c);
                    p.cells.remove(c);
                }
            }

        List<Cell> board = new ArrayList<>();
        for (Cell c : cells)
            if (!c.virus && !c.food)
                board.add(c);
        board.sort((a, b) -> Float.compare(b.size, a.size));
        board = board.subList(0, Math.min(10, board.size()));
        ByteBuffer top = frame(4096, 49).putInt(board.size());
        for (Cell c : board) {
            top.putInt(c.id);
            putName(top, c.name);
        }
        ByteBuffer update = frame(65536, 16).putShort((short) (eats.size() / 2));
        for (int id : eats)
            update.putInt(id);
        eats.clear();
        for (Cell c : cells) {
            update.putInt(c.id).putFloat(c.x).putFloat(c.y).putFloat(c.size);
            update.put((byte) (c.color >> 16)).put((byte) (c.color >> 8)).put((byte) c.color);
            update.put((byte) (c.virus ? 1 : 0));
            putName(update, c.name);
        }
        update.putInt(0).putShort((short) 0).putInt(0);
        for (Map.Entry<WebSocket, Player> e : players.entrySet()) {
            WebSocket conn = e.getKey();
            if (!conn.isOpen())
                continue;
            conn.send(ByteBuffer.wrap(update.array(), 0, update.position()));
            conn.send(ByteBuffer.wrap(top.array(), 0, top.position()));
            if (e.getValue().cells.isEmpty())
                conn.send(frame(13, 17).putFloat(board.get(0).x).putFloat(board.get(0).y).putFloat(1).array());
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
    }
}
