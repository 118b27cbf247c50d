/*
 * Holds one point's current, starting (o) and target (n) position and size, along with colour,
 * flags and wobble offsets. updatePos eases from the o values to the n values over 120 ms, and
 * once a destroyed point's move is complete it removes the point from its client's sprites list.
 */
package tr.com.meldelia.agar;

class AgarPoint {
	private AgarClient cli;
	public int id;
	public float x, y, ox, oy, size, oSize, nx, ny, nSize;
	public String name;
	public int colorR, colorG, colorB;
	public double updateCode;
	public long updateTime;
	public boolean destroyed;
	public boolean isVirus, isAgitated;
	public float[] wobble;

	public AgarPoint(AgarClient cli, int id, float x, float y, float size, String name, int colorR, int colorG, int colorB) {
		this.cli = cli;
		this.id = id;
		this.x = x;
		this.y = y;
		this.ox = x;
		this.oy = y;
		this.size = size;
		this.oSize = size;
		this.name = name;
		this.colorR = colorR;
		this.colorG = colorG;
		this.colorB = colorB;
		this.updateCode = 0;
		this.updateTime = 0;
		this.destroyed = false;
		this.isVirus = false;
		this.isAgitated = false;
		this.wobble = new float[8];
	}
	/**
	 * Each offset decays by 10% and adds a random step in [-0.9, 0.9).
	 */
	public void updateWobble() {
		for (int i = 0; i < wobble.length; i++)
			wobble[i] = (float) (wobble[i] - 0.1 * wobble[i] + 1.8 * (Math.random() - 0.5)); 
	}
	public float updatePos(long time) {
		// Elapsed milliseconds over 120, clamped to 0..1, then smoothed. For example, 30 ms gives
		// 0.25, which smooths to 0.15625.
		float progress = (float) ((time - updateTime) / 120.0);
		if (0.0f > progress)
			progress = 0.0f;
		else if (1.0f < progress)
			progress = 1.0f;
		// Hermite interpolation (basically degree 3 polynomial)
		progress = progress * progress * (3 - 2 * progress);
		if (destroyed && progress >= 1.0f)
			cli.sprites.remove(this);
		x = (nx - ox) * progress + ox;
		y = (ny - oy) * progress + oy;
		size = (nSize - oSize) * progress + oSize;
		return progress;
	}
}
