import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The view onto the stage and the stage's tile map, scenery items and map objects. Static only.
 *
 * x and y are the world pixel of the screen's top-left corner; the playfield is the top 240x240
 * of the 240x320 screen. GameCanvas moves the view; Camera loads and draws the stage files.
 *
 * All files are read with DataInputStream (big-endian). An embedded image is stored like a .p1
 * file: int length N, then N bytes of a PNG without its 8-byte signature and without its final
 * 12-byte IEND chunk; it is rebuilt with GameCanvas.pngSignature and GameCanvas.pngEnd.
 *
 * /stage/N.mtp, the tileset (slot 0):
 *   short tileWidth, short tileHeight, image.
 *   Tile t is the t-th cell of the image, row by row (image width / tileWidth cells a row).
 *   Tile 0 is the empty tile: map cells holding 0 are not drawn.
 *
 * /stage/N.map, the map (slot 1):
 *   short cols, short rows, short tileWidth, short tileHeight;
 *   byte layerCount, per layer: short width, short height, then width * height unsigned bytes,
 *   row by row, each a tile number;
 *   short entityCount, per entity: byte kind, byte param, short x, short y (world pixels).
 *
 * /stage/N_i.itm, scenery items (slot 2):
 *   byte imageCount, per image: an embedded image;
 *   short itemCount, per item: byte image, short x, short y, short width, short height
 *   (world pixels; the image is repeated across the rectangle from its top-left corner; a width
 *   or height of 0 or less takes the image's own size);
 *   short entityCount, entities as in the map.
 *
 * Entities become Effects with no sprite: kind and param as read, position set with setX/setY in
 * fixed point (pixel << 10). Those of the map come first, then those of each item file in load
 * order. loadStage takes them over (kinds 1..11 enemies, 12 map items, 13..16 map objects, whose
 * order picks their data row) and then sets the list to null.
 */
final class Camera
{
	/** world pixel of the screen's top-left corner, and its value in the previous frame */
	static int x, y, prevX, prevY;
	/** size of a map cell in pixels; never 0, since the stage-4 backdrop steps by it */
	static int tileWidth = 30, tileHeight = 30;
	/** map size in cells */
	static int cols, rows;
	/**
	 * Half the 240-px view in each direction. A boss acts while it is within this distance of the
	 * screen, kind-5 enemies see six of it (720 px, the whole active area), and a player whose
	 * feet pass half of it (60 px) below the playfield has fallen out, so a drop of up to about
	 * 100 px below the platform the camera is set to is survived.
	 */
	static int marginX = 120, marginY = 120;
	/** stage 3's scrolling grid of 60-px cells, set by GameCanvas; not used for the map */
	static byte[][] tiles;
	/** tile layers of the map, each a byte[row][col] of tile numbers */
	static Vector layers = new Vector();
	/** map objects as Effects, or null once GameCanvas has taken them */
	static Vector entities;

	private static final int SCREEN_W = 240, SCREEN_H = 320, PLAY_H = 240;

	/** the tileset image and the size of one of its cells */
	private static Image tileset;
	private static int tilesetCellW = 30, tilesetCellH = 30, tilesetColumns = 1;
	/** images of the item files, and the items as {image, x, y, width, height} */
	private static Vector itemImages = new Vector();
	private static Vector items = new Vector();

	private Camera()
	{
	}

	/** Drops the previous stage's map, tileset, items and objects and puts the view at 0, 0. */
	static void reset()
	{
		x = y = prevX = prevY = 0;
		cols = rows = 0;
		tiles = null;
		layers = new Vector();
		entities = null;
		tileset = null;
		itemImages = new Vector();
		items = new Vector();
	}

	/**
	 * Loads a stage file: slot 0 the tileset (.mtp), slot 1 the map (.map), slot 2 an item file
	 * (.itm). The stream argument is ignored: GameCanvas passes its shared asset stream, which is
	 * null here or left over from another file, so the file is always opened by path.
	 */
	static void load(int slot, String path, DataInputStream in, Class owner) throws IOException
	{
		if (slot == 0)
			loadTileset(path, owner);
		else if (slot == 1)
			loadMap(path, owner);
		else
			loadItems(slot, path, in, owner);
	}

	/** Loads an item file (.itm); the slot and stream arguments are ignored as in load. */
	static void loadItems(int slot, String path, DataInputStream in, Class owner) throws IOException
	{
		DataInputStream data = open(path, owner);
		try
		{
			int base = itemImages.size();
			int imageCount = data.readUnsignedByte();
			for (int i = 0; i < imageCount; i++)
				itemImages.addElement(readImage(data, path));
			int count = data.readShort();
			for (int i = 0; i < count; i++)
			{
				int[] item = new int[5];
				item[0] = base + data.readUnsignedByte();
				item[1] = data.readShort();
				item[2] = data.readShort();
				item[3] = data.readShort();
				item[4] = data.readShort();
				items.addElement(item);
			}
			readEntities(data);
		}
		finally
		{
			data.close();
		}
	}

	private static void loadTileset(String path, Class owner) throws IOException
	{
		DataInputStream data = open(path, owner);
		try
		{
			tilesetCellW = Math.max(1, data.readShort());
			tilesetCellH = Math.max(1, data.readShort());
			tileset = readImage(data, path);
			tilesetColumns = tileset == null ? 1 : Math.max(1, tileset.getWidth() / tilesetCellW);
		}
		finally
		{
			data.close();
		}
	}

	private static void loadMap(String path, Class owner) throws IOException
	{
		DataInputStream data = open(path, owner);
		try
		{
			cols = data.readShort();
			rows = data.readShort();
			int w = data.readShort(), h = data.readShort();
			if (w <= 0 || h <= 0)
				throw new IOException("bad tile size in " + path);
			tileWidth = w;
			tileHeight = h;
			layers = new Vector();
			int count = data.readUnsignedByte();
			for (int i = 0; i < count; i++)
			{
				int lw = data.readShort(), lh = data.readShort();
				byte[][] grid = new byte[lh][lw];
				for (int r = 0; r < lh; r++)
					data.readFully(grid[r]);
				layers.addElement(grid);
			}
			readEntities(data);
		}
		finally
		{
			data.close();
		}
	}

	private static DataInputStream open(String path, Class owner) throws IOException
	{
		InputStream stream = GameCanvas.openResource(owner, path);
		if (stream == null)
			throw new IOException("missing " + path);
		return new DataInputStream(stream);
	}

	private static void readEntities(DataInputStream data) throws IOException
	{
		int count = data.readShort();
		if (count > 0 && entities == null)
			entities = new Vector();
		for (int i = 0; i < count; i++)
		{
			Effect entity = new Effect(null);
			entity.kind = data.readByte();
			entity.param = data.readByte();
			entity.setX(data.readShort() << 10);
			entity.setY(data.readShort() << 10);
			entities.addElement(entity);
		}
	}

	/** Reads an embedded image; an image that does not decode is left out (null), not fatal. */
	private static Image readImage(DataInputStream data, String path) throws IOException
	{
		int length = data.readInt();
		if (length <= 0)
			return null;
		byte[] png = new byte[length + 20];
		System.arraycopy(GameCanvas.pngSignature, 0, png, 0, 8);
		data.readFully(png, 8, length);
		System.arraycopy(GameCanvas.pngEnd, 0, png, length + 8, 12);
		try
		{
			return Image.createImage(png, 0, png.length);
		}
		catch (RuntimeException e)
		{
			System.out.println("image error " + path + ": " + e);
			return null;
		}
	}

	/**
	 * Draws one tile layer with the screen's top-left corner at world pixel (viewX, viewY). Only
	 * the cells in the playfield are drawn; cells outside the layer and tile 0 are left empty.
	 * The callers pass y - offsetY, so the playfield is moved down by the same offset.
	 */
	static void drawLayer(Graphics g, int layer, int viewX, int viewY)
	{
		if (tileset == null || layers == null || layer < 0 || layer >= layers.size())
			return;
		byte[][] grid = (byte[][]) layers.elementAt(layer);
		int bottom = playBottom(y - viewY);
		int tw = tileWidth, th = tileHeight;
		int r0 = Math.max(0, floorDiv(viewY, th)), r1 = Math.min(grid.length - 1, floorDiv(viewY + bottom - 1, th));
		for (int r = r0; r <= r1; r++)
		{
			byte[] row = grid[r];
			int c0 = Math.max(0, floorDiv(viewX, tw)), c1 = Math.min(row.length - 1, floorDiv(viewX + SCREEN_W - 1, tw));
			for (int c = c0; c <= c1; c++)
				if (row[c] != 0)
					blit(row[c] & 0xff, c * tw - viewX, r * th - viewY, bottom, g);
		}
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
	}

	/**
	 * Draws the scenery items that are in the playfield at their world position less the view,
	 * moved by (offX, offY) (the screen shake, or the intro's 27-px shift). All items are drawn
	 * whatever the flag; the game always passes false.
	 */
	static void drawItems(Graphics g, boolean flag, int offX, int offY)
	{
		int limit = playBottom(offY);
		for (int i = 0; i < items.size(); i++)
		{
			int[] item = (int[]) items.elementAt(i);
			Image image = (Image) itemImages.elementAt(item[0]);
			if (image == null)
				continue;
			int iw = image.getWidth(), ih = image.getHeight();
			int w = item[3] > 0 ? item[3] : iw, h = item[4] > 0 ? item[4] : ih;
			int sx = item[1] - x + offX, sy = item[2] - y + offY;
			int left = Math.max(sx, 0), top = Math.max(sy, 0);
			int right = Math.min(sx + w, SCREEN_W), bottom = Math.min(sy + h, limit);
			if (left >= right || top >= bottom)
				continue;
			g.setClip(left, top, right - left, bottom - top);
			for (int ty = sy + (top - sy) / ih * ih; ty < bottom; ty += ih)
				for (int tx = sx + (left - sx) / iw * iw; tx < right; tx += iw)
					g.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
	}

	/**
	 * Draws tileset tile number tile with its top-left corner at screen pixel (sx, sy), clipped to
	 * the 240x240 playfield.
	 */
	static void drawTile(int tile, int sx, int sy, Graphics g)
	{
		if (tileset == null)
			return;
		blit(tile, sx, sy, PLAY_H, g);
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
	}

	private static void blit(int tile, int sx, int sy, int bottom, Graphics g)
	{
		if (tile < 0 || sx >= SCREEN_W || sy >= bottom || sx + tilesetCellW <= 0 || sy + tilesetCellH <= 0)
			return;
		int srcX = tile % tilesetColumns * tilesetCellW, srcY = tile / tilesetColumns * tilesetCellH;
		if (srcY >= tileset.getHeight())
			return;
		g.setClip(sx, sy, tilesetCellW, tilesetCellH);
		g.clipRect(0, 0, SCREEN_W, bottom);
		g.drawImage(tileset, sx - srcX, sy - srcY, Graphics.TOP | Graphics.LEFT);
	}

	/** Screen row below the playfield when it is moved down by offY; the HUD starts there. */
	private static int playBottom(int offY)
	{
		return Math.max(0, Math.min(SCREEN_H, PLAY_H + offY));
	}

	/** Division rounding toward minus infinity, for views left of or above the world origin. */
	private static int floorDiv(int a, int b)
	{
		return a >= 0 ? a / b : -((-a + b - 1) / b);
	}
}
