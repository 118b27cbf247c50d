/*
 * Connects over WebSocket, sends the player's nickname and one-byte commands, and turns
 * little-endian binary server messages into public state for drawing. onMessage dispatches on the
 * first byte, and node updates go through updateNodes. updateNodes keeps the id-to-point map,
 * drawables, myParts, myIDs and the sprites list of destroyed points in step. Every point seen in
 * one update gets the same random key, and drawables left without it afterwards are removed.
 */
package tr.com.meldelia.agar;

import com.badlogic.gdx.Gdx;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

/**
 * WebSocket game client. Parsed state is kept in public fields and lists; myIDs holds ids the
 * server assigned to this player, and myParts holds the matching points.
 */
class AgarClient extends WebSocketClient {
	public boolean isPlaying;
	/**
	 * px and py are the view centre and ratio the zoom; server messages set them, and updateZoom
	 * eases ratio.
	 */
	public float px, py, ratio;
	public float left, bottom, right, top;
	public String nick;
	/**
	 * drawables holds live points; sprites also receives destroyed points, which
	 * AgarPoint.updatePos removes once their last interpolation ends.
	 */
	public List<AgarPoint> myParts, drawables, sprites;
	public List<Integer> topIDs, myIDs;
	public List<String> topNames;
	private Map<Integer, AgarPoint> nodes;

	public AgarClient() {
		// Sends an Origin header with the handshake; the placeholder URI is replaced by setURI
		// before connect().
		super(URI.create("ws://localhost"), new Draft_17(), getHeaders(), 0);
		isPlaying = false;
		px = py = 0;
		ratio = 1;
		left = bottom = 0;
		// These bounds span 0 to 10000 on both axes until an opcode 64 message sets them.
		right = top = 10000;
		nick = "";
		myParts = new ArrayList<AgarPoint>();
		drawables = new ArrayList<AgarPoint>();
		sprites = new ArrayList<AgarPoint>();
		topIDs = new ArrayList<Integer>();
		topNames = new ArrayList<String>();
		myIDs = new ArrayList<Integer>();
		nodes = new HashMap<Integer, AgarPoint>();
	}
	/**
	 * Eases ratio toward a target taken from the summed sizes of myParts: min(64/total, 1)^0.4,
	 * scaled by the screen against 1920x1080. With a total of 256 on a 1920x1080 screen the target
	 * is 0.25^0.4 ≈ 0.574, so a ratio of 1 becomes (9 + 0.574) / 9.6 ≈ 0.997. Because the divisor
	 * is 9.6, a steady ratio settles at target / 0.6. With no own parts the ratio is left
	 * unchanged.
	 */
	public void updateZoom() {
		if (myParts.size() == 0)
			return;
		double score = 0;
		for (int i = 0; i < myParts.size(); i++)
			score += myParts.get(i).size;
		score = Math.pow(Math.min(64.0 / score, 1), 0.4) * Math.max(Gdx.graphics.getHeight() / 1080.0, Gdx.graphics.getWidth() / 1920.0);
		ratio = (float) ((9 * ratio + score) / 9.6);

	}
	public void setURI(URI uri) {
		this.uri = uri;
	}
	private static Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Origin", "http://agar.io");
		return headers;
	}
	/**
	 * Writes byte 0 and then each nickname char as a little-endian 16-bit unit, so a nick of
	 * length n gives 2n+1 bytes and an empty nick sends one byte. isPlaying is set before any
	 * server reply.
	 */
	public void sendNickname() {
		ByteBuffer data = ByteBuffer.allocate(nick.length() * 2 + 1).order(ByteOrder.LITTLE_ENDIAN);
		data.put(0, (byte) 0x00);
		for (int i = 0; i < nick.length(); i++)
			data.putChar(i * 2 + 1, nick.charAt(i));
		this.send(data.array());
		isPlaying = true;
	}
	/**
	 * Sends a single command byte with no payload, as sendSplit does.
	 */
	public void sendFeed() {
		byte[] data = { 0x15 };
		this.send(data);
	}
	public void sendSplit() {
		byte[] data = { 0x11 };
		this.send(data);
	}
	@Override
	public void onOpen(ServerHandshake handshakedata) {
		// On connect, sends byte 0xFF followed by int 1, then the nickname, so the nickname always
		// follows this message.
		ByteBuffer data = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN);
		data.put(0, (byte) 0xFF);
		data.putInt(1, 1);
		this.send(data.array());
		sendNickname();
	}
	@Override
	public void onMessage(String message) {
	}
	@Override
	public void onMessage(ByteBuffer message) {
		// The absolute get calls below ignore the buffer position, so every offset counts from the
		// start of the message.
		message.order(ByteOrder.LITTLE_ENDIAN);
		byte opcode = message.get(0);
		switch (opcode) {
		case 16:
			updateNodes(message);
			break;
		case 32:
			// The id is stored here; its point joins myParts only when a later node update
			// includes that id.
			myIDs.add(message.getInt(1));
			break;
		case 64:
			// Four doubles at offsets 1, 9, 17 and 25 give the bounds. The view centres on them,
			// and zoom resets only while there are no own parts.
			left = (float) message.getDouble(1);
			bottom = (float) message.getDouble(9);
			right = (float) message.getDouble(17);
			top = (float) message.getDouble(25);
			px = (right + left) / 2.0f;
			py = (top + bottom) / 2.0f;
			if (myParts.size() == 0)
				ratio = 1;
			break;
		case 17:
			px = message.getFloat(1);
			py = message.getFloat(5);
			ratio = message.getFloat(9);
			break;
		case 20:
			// Forgets own ids and parts, but the points stay in drawables and nodes.
			myIDs.clear();
			myParts.clear();
			break;
		case 49:
			// The message holds an int count, then for each entry an int id and a zero-terminated
			// string of 16-bit chars. Both lists are rebuilt together, so they stay index-aligned.
			// For example, count 1, id 7, then 'A' and 0 reads bytes 5 to 12.
			int count = message.getInt(1);
			topIDs.clear();
			topNames.clear();
			int i = 5;
			for (int entry = 0; entry < count; entry++) {
				int id = message.getInt(i);
				i += 4;
				String name = "";
				while (true) {
					int ch = message.getShort(i);
					i += 2;
					if (ch == 0) {
						topIDs.add(id);
						topNames.add(name);
						break;
					}
					name += (char) ch;
				}
			}
			break;
		}
	}
	/**
	 * Parses three sections: a short count of killer/victim id pairs, then point records until an
	 * id of 0, then, after two skipped bytes, an int count of ids to keep. key marks every point
	 * touched in this update.
	 */
	private void updateNodes(ByteBuffer data) {
		double key = Math.random();
		boolean lostPart = false;
		long timestamp = new Date().getTime();
		int offset = 1;
		int num = data.getShort(offset);
		offset += 2;
		int i;
		for (i = 0; i < num; i++) {
			AgarPoint killer = nodes.get(data.getInt(offset));
			AgarPoint victim = nodes.get(data.getInt(offset + 4));
			offset += 8;
			// Pairs with an unknown id are skipped. A known victim leaves every list except
			// sprites and is set to move to the killer's current position at its own size.
			if (killer != null && victim != null) {
				nodes.remove(victim.id);
				myIDs.remove(new Integer(victim.id));
				drawables.remove(victim);
				if (myParts.remove(victim))
					lostPart = true;
				victim.destroyed = true;
				sprites.add(victim);
				victim.ox = victim.x;
				victim.oy = victim.y;
				victim.oSize = victim.size;
				victim.nx = killer.x;
				victim.ny = killer.y;
				victim.nSize = victim.size;
				victim.updateTime = timestamp;
			}
		}
		while (true) {
			int id = data.getInt(offset);
			offset += 4;
			if (id == 0)
				break;
			float posX = data.getFloat(offset);
			float posY = data.getFloat(offset + 4);
			float size = data.getFloat(offset + 8);
			offset += 12;
			// After the id come three floats, three colour bytes and a flag byte. Flag bits 2, 4
			// and 8 skip 4, 8 and 16 unread bytes.
			int colorR = data.get(offset) & 0xFF;
			int colorG = data.get(offset + 1) & 0xFF;
			int colorB = data.get(offset + 2) & 0xFF;
			offset += 3;
			boolean virus, agitated;
			int flags = data.get(offset);
			offset++;
			virus = (flags & 1) != 0;
			agitated = (flags & 0x10) != 0;
			if ((flags & 2) != 0)
				offset += 4;
			if ((flags & 4) != 0)
				offset += 8;
			if ((flags & 8) != 0)
				offset += 16;
			String name = "";
			while (true) {
				int ch = data.getShort(offset);
				offset += 2;
				if (ch == 0)
					break;
				name += (char) ch;
			}
			AgarPoint pointData = nodes.get(id);
			if (pointData != null) {
				// An existing point first advances to its interpolated position at this time, so
				// its new movement starts from where it is drawn. Its name is not updated.
				pointData.updatePos(timestamp);
				pointData.ox = pointData.x;
				pointData.oy = pointData.y;
				pointData.oSize = pointData.size;
				pointData.colorR = colorR;
				pointData.colorG = colorG;
				pointData.colorB = colorB;
			} else {
				pointData = new AgarPoint(this, id, posX, posY, size, name, colorR, colorG, colorB);
				drawables.add(pointData);
				nodes.put(id, pointData);
			}
			pointData.isVirus = virus;
			pointData.isAgitated = agitated;
			pointData.nx = posX;
			pointData.ny = posY;
			pointData.nSize = size;
			pointData.updateCode = key;
			pointData.updateTime = timestamp;
			// A point becomes an own part only once its id is in myIDs, and the first own part
			// snaps the view centre to it.
			if ((myIDs.indexOf(id) != -1) && myParts.indexOf(pointData) == -1) {
				myParts.add(pointData);
				if (myParts.size() == 1) {
					px = pointData.x;
					py = pointData.y;
				}
			}
		}
		offset += 2;
		int count = data.getInt(offset);
		offset += 4;
		for (i = 0; i < count; i++) {
			int id = data.getInt(offset);
			offset += 4;
			AgarPoint n = nodes.get(id);
			if (n != null)
				n.updateCode = key;
		}
		// Removing inside the index loop needs i-- so that the element shifted into slot i is
		// still checked.
		for (i = 0; i < drawables.size(); i++)
			if (drawables.get(i).updateCode != key) {
				AgarPoint point = drawables.get(i);
				nodes.remove(point.id);
				myIDs.remove(new Integer(point.id));
				drawables.remove(point);
				if (myParts.remove(point))
					lostPart = true;
				point.destroyed = true;
				sprites.add(point);
				i--;
			}
		// Game over is reported only when this update removed an own part and none remain.
		if (lostPart && myParts.size() == 0) {
			isPlaying = false;
			System.out.println("Game over");
		}
	}
	@Override
	public void onClose(int code, String reason, boolean remote) {
		System.out.println("Websocket closed");
	}
	@Override
	public void onError(Exception ex) {
		ex.printStackTrace();
	}
}
