import com.nokia.mid.ui.DirectGraphics;
import javax.microedition.lcdui.Graphics;

/**
 * A shot: types 0, 1, 2 and 12 are the player's, 3 a beam, 8 a bomb shard, 11 a growing blast,
 * the others enemy shots. GameCanvas moves them; a shot shows action 20 + type of its sprite.
 */
final class Bullet extends Actor
{
	short type;
	Actor owner;
	byte power;
	/** lifetime or phase counter, by type */
	byte timer;
	short angle;
	/** the y, in pixels, that a type-6 shot swings about */
	int targetY;
	int speed;

	private Bullet(Sprite sprite, short type)
	{
		super(sprite);
		this.type = type;
		setAnimation(1, 0, 20 + type, false, false);
	}

	static Bullet create(Sprite sprite, short type, int fixedX, int fixedY)
	{
		Bullet b = new Bullet(sprite, type);
		b.setX(fixedX);
		b.setY(fixedY);
		b.setPreviousPosition(fixedX, fixedY);
		b.targetY = fixedY >> 10;
		return b;
	}

	/** A beam from (x1, y1) to (x2, y2) that lasts timer frames and follows its owner. */
	static Bullet createBeam(short type, int fixedX1, int fixedY1, int fixedX2, int fixedY2, int timer, Actor owner)
	{
		Bullet b = new Bullet(null, type);
		b.setLine(fixedX1, fixedY1, fixedX2, fixedY2);
		b.timer = (byte) timer;
		b.owner = owner;
		return b;
	}

	/** The previous position becomes the start and the position the end, so hits sweep it all. */
	void setLine(int fixedX1, int fixedY1, int fixedX2, int fixedY2)
	{
		setPreviousPosition(fixedX1, fixedY1);
		setX(fixedX2);
		setY(fixedY2);
	}

	void draw(Graphics g, DirectGraphics dg, int camX, int camY)
	{
		if (type == 3)
		{
			g.setClip(0, 0, 240, 320);
			g.setColor(0xffff80);
			g.drawLine(getPrevX() - camX, getPrevY() - camY, getX() - camX, getY() - camY);
			g.drawLine(getPrevX() - camX, getPrevY() - camY + 1, getX() - camX, getY() - camY + 1);
		}
		else if (sprite == null)
		{
			int w = Math.min(19 + timer, 95) * 3 / 4, h = Math.min(17 + timer, 85) * 3 / 4;
			g.setClip(0, 0, 240, 320);
			g.setColor(0xff8000);
			g.fillArc(getX() - camX - w / 2, getY() - camY - h / 2, w, h, 0, 360);
		}
		else
			super.draw(g, dg, camX, camY);
	}
}
