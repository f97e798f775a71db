import javax.microedition.lcdui.Graphics;

/**
 * Used once, in gameState 0 after the publisher screens: it hands over to gameState 5, where
 * the game loop loads the scene images behind the loading bar and then opens the title.
 */
final class Menu
{
	Menu(GameCanvas canvas)
	{
	}

	void draw(Graphics g)
	{
		if (GameCanvas.gameState == 0)
			GameCanvas.gameState = 5;
	}
}
