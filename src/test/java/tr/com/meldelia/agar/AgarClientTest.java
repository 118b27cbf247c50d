/*
 * Checks how AgarClient turns server frames into its state. Each test feeds onMessage hand-built
 * little-endian buffers, then reads the client's fields: drawables, myParts, myIDs, sprites, the
 * camera (px, py, ratio), the field bounds and the leaderboard lists. frame writes raw values,
 * cell lays out one cell record, and update wraps eat pairs, cell records and kept ids into a
 * frame 16, so each test can state a frame as plain Java values. The last test calls
 * AgarPoint.updatePos with chosen timestamps to pin down the easing and the removal of finished
 * sprites.
 */
package tr.com.meldelia.agar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

public class AgarClientTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts from an empty client.
     */
    private final AgarClient client = new AgarClient();

    /** Builds a little-endian frame; Integer, Short, Float, Double and Byte are written as such, a String as UTF-16 ending in 0. */
    static ByteBuffer frame(Object... parts) {
        // The capacity is fixed at 1024 bytes; a longer frame throws BufferOverflowException.
        ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        for (Object p : parts) {
            if (p instanceof Integer) b.putInt((Integer) p);
            else if (p instanceof Short) b.putShort((Short) p);
            else if (p instanceof Float) b.putFloat((Float) p);
            else if (p instanceof Double) b.putDouble((Double) p);
            else if (p instanceof Byte) b.put((Byte) p);
            else {
                // Each char goes out as two little-endian bytes and a zero short ends the string,
                // so "me" takes 6 bytes.
                for (char c : ((String) p).toCharArray()) b.putChar(c);
                b.putShort((short) 0);
            }
        }
        // flip sets the limit to the bytes written, so the client sees only the frame and not the
        // zero tail of the 1024-byte buffer.
        b.flip();
        return b;
    }

    /** A cell record of frame 16: id, x, y, size, colour, flags, name. */
    static Object[] cell(int id, float x, float y, float size, int flags, String name) {
        // The colour bytes are fixed at 10, 20, 30, which is where colorR == 10 in the first test
        // comes from.
        return new Object[] {id, x, y, size, (byte) 10, (byte) 20, (byte) 30, (byte) flags, name};
    }

    /** Frame 16: the eat pairs, the cell records up to id 0, two bytes, then the kept ids. */
    static ByteBuffer update(int[] eats, Object[][] cells, int... kept) {
        java.util.List<Object> parts = new java.util.ArrayList<>();
        parts.add((byte) 16);
        // eats is a flat list of killer and victim ids, so {2, 3} gives a count of 1 pair in which
        // 2 eats 3.
        parts.add((short) (eats.length / 2));
        for (int e : eats) parts.add(e);
        for (Object[] c : cells) parts.addAll(Arrays.asList(c));
        // The id 0 ends the records, and the short 0 fills the two bytes before the count of kept
        // ids.
        parts.addAll(Arrays.asList(0, (short) 0, kept.length));
        for (int k : kept) parts.add(k);
        return frame(parts.toArray());
    }

    /**
     * Gives null when no drawable has the id.
     */
    private AgarPoint node(int id) {
        for (AgarPoint p : client.drawables)
            if (p.id == id) return p;
        return null;
    }

    @Test
    public void updateAddsEatsKeepsAndRemovesCells() {
        // Frame 32 with id 1 marks cell 1 as own before it is seen, so the update below puts it in
        // myParts and centres the camera on (100, 200).
        client.onMessage(frame((byte) 32, 1));
        client.onMessage(update(new int[0], new Object[][] {
                cell(1, 100, 200, 30, 0, "me"), cell(2, 300, 300, 50, 0, "other"), cell(3, 500, 500, 100, 1, "")}));
        assertEquals(3, client.drawables.size());
        assertEquals(Arrays.asList(node(1)), client.myParts);
        assertEquals(100, client.px, 0);
        assertEquals(200, client.py, 0);
        assertEquals("other", node(2).name);
        assertTrue(node(3).isVirus);
        assertEquals(10, node(2).colorR);

        // 2 eats 3; 1 is only in the kept list; 4 skips its 28 optional bytes; 2 is not stamped.
        client.onMessage(update(new int[] {2, 3}, new Object[][] {
                {4, 7f, 8f, 9f, (byte) 0, (byte) 0, (byte) 0, (byte) (2 | 4 | 8 | 0x10),
                        0, 0.0, 0.0, 0.0, "x"}}, 1)); // 4 + 8 + 16 optional bytes
        AgarPoint four = node(4);
        assertEquals("x", four.name);
        assertTrue(four.isAgitated);
        // Cell 2 is neither in a record nor kept, so it leaves drawables, and 3 leaves as the
        // victim; 1 stays only through the kept list.
        assertEquals(Arrays.asList(node(1), four), client.drawables);
        assertEquals(2, client.sprites.size());
        // The eaten cell goes to sprites first and aims at its killer: nx 300 is cell 2's x, and
        // ox 500 is its own old x.
        AgarPoint eaten = client.sprites.get(0);
        assertEquals(3, eaten.id);
        assertTrue(eaten.destroyed);
        assertEquals(300, eaten.nx, 0);
        assertEquals(500, eaten.ox, 0);
        // Cell 2, dropped without being eaten, also becomes a sprite, placed after the eaten one.
        assertEquals(2, client.sprites.get(1).id);
    }

    @Test
    public void gameOverOnlyWhenTheLastOwnCellIsLostInThisMessage() {
        // Set by hand; the first update names no own ids, so nothing is lost and it stays true.
        client.isPlaying = true;
        client.onMessage(update(new int[0], new Object[][] {cell(5, 0, 0, 80, 0, "big")}));
        assertTrue("no own cells yet, none lost", client.isPlaying);

        client.onMessage(frame((byte) 32, 1));
        client.onMessage(frame((byte) 32, 2));
        client.onMessage(update(new int[0], new Object[][] {cell(1, 0, 0, 20, 0, "me"), cell(2, 50, 0, 20, 0, "me")}, 5));
        // 5 eats own cell 1 while own cell 2 is kept, so one own cell remains and myIDs shrinks to
        // [2].
        client.onMessage(update(new int[] {5, 1}, new Object[0][], 2, 5));
        assertTrue("one own cell left", client.isPlaying);
        assertEquals(Arrays.asList(2), client.myIDs);

        // Now 5 eats 2, the last own cell, within this one message, and that is what ends play.
        client.onMessage(update(new int[] {5, 2}, new Object[0][], 5));
        assertFalse(client.isPlaying);
        assertTrue(client.myParts.isEmpty());
    }

    @Test
    public void boundsCameraClearAndLeaderboardFrames() {
        // Set away from 1 to show that frame 64 resets the zoom when no own cell exists.
        client.ratio = 0.3f;
        // The four doubles are left, bottom, right and top; the camera goes to the midpoint, (0 +
        // 1000) / 2 = 500 and (10 + 2010) / 2 = 1010.
        client.onMessage(frame((byte) 64, 0.0, 10.0, 1000.0, 2010.0));
        assertEquals(1000, client.right, 0);
        assertEquals(2010, client.top, 0);
        assertEquals(500, client.px, 0);
        assertEquals(1010, client.py, 0);
        assertEquals("zoom resets with no own cells", 1, client.ratio, 0);

        // Frame 17 sets the camera from three floats: x, y and zoom.
        client.onMessage(frame((byte) 17, 12f, 34f, 0.5f));
        assertEquals(12, client.px, 0);
        assertEquals(34, client.py, 0);
        assertEquals(0.5, client.ratio, 0);

        client.onMessage(frame((byte) 32, 7));
        client.onMessage(update(new int[0], new Object[][] {cell(7, 0, 0, 20, 0, "me")}));
        // Frame 20 has no body and clears both the own ids and the own parts.
        client.onMessage(frame((byte) 20));
        assertTrue(client.myIDs.isEmpty());
        assertTrue(client.myParts.isEmpty());

        // A count of 2, then pairs of an id and a zero-ended name; an empty name still comes back
        // as "".
        client.onMessage(frame((byte) 49, 2, 7, "me", 9, ""));
        assertEquals(Arrays.asList(7, 9), client.topIDs);
        assertEquals(Arrays.asList("me", ""), client.topNames);
    }

    @Test
    public void updatePosEasesAndDestroyedCellsLeaveSprites() {
        AgarPoint p = new AgarPoint(client, 1, 0, 0, 10, "", 0, 0, 0);
        p.nx = 100;
        p.nSize = 20;
        p.updateTime = 1000;
        // The point moves from x 0 and size 10 toward 100 and 20, stamped at 1000; 60 ms later the
        // ratio is 0.5 and both values are halfway.
        assertEquals(0.5, p.updatePos(1060), 1e-6);
        assertEquals(50, p.x, 1e-4);
        assertEquals(15, p.size, 1e-4);
        // The values fit a 120 ms ease on 3t² − 2t³: at 1030, t = 0.25 gives 3·0.0625 − 2·0.015625
        // = 0.15625, so x = 15.625.
        p.updatePos(1030);
        assertEquals(15.625, p.x, 1e-3);
        // A time before updateTime gives 0, and a time past the ease gives 1 with x on its target.
        assertEquals(0, p.updatePos(900), 0);
        assertEquals(1, p.updatePos(2000), 0);
        assertEquals(100, p.x, 0);

        p.destroyed = true;
        client.sprites.add(p);
        // A destroyed sprite stays at 100 ms after updateTime and is gone once 120 ms have passed.
        p.updatePos(1100);
        assertSame(p, client.sprites.get(0));
        p.updatePos(1120);
        assertTrue(client.sprites.isEmpty());
    }
}
