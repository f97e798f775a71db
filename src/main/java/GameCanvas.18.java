import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable
{
	private static int cheatKeyCode;
	private static Image images[];
	static long frameCounter;
	static byte gameState;
	private static byte lastSubState;
	private static byte playState;
	private static boolean running;
	private static Image images2[];
	private static Player players[];
	private static Control controls[];
	private static int soundIds[];
	private static int currentTrack;
	private static int countdown;
	private static DataInputStream assetStream;
	private static RecordStore recordStore;
	private int phase;
	private Image int_player[];
	private int phase2;
	private Image int_weapon[];
	private Image int_weapon2[];
	private int newPhase;
	private int aimState;
	private short maxHealth;
	private int cameraX;
	private int bombs;
	private int ammo;
	private TileMap mainMap;
	private Actor player;
	private long deadline;
	private byte actionIndex;
	private byte bossPhase;
	private short costShort;
	private short checkpoints[][];
	private int enemiesKilled;
	private int[] highScores;
	private boolean bonusEarned;
	int fxIndex;
	int death;
	private int cheatIndex;
	static byte bitmapBytes[];
	static byte codeBytes[];
	private static String strings[];
	private static byte data[];
	private int frameDelay;
	private long endTime;
	private static long hashSalt;
	private static MIDlet midlet;
	private Image cacheImage;
	private byte formatTag = 2;
	private final byte[] keyBuffer = new byte[256];
	private int loadProgress;
	private int loadCount;
	private int sha1H0, sha1H1, sha1H2;
	private int mapCount;
	private int clockBase;
	private long sha1Count;
	private int sha1Pending;
	private byte[] byteBuffer;
	private int[] intBuffer;
	private static int debugLevel;
	private static long expectedHash5 = -1340881207;
	private static int expectedHash10 = 466737406;
	private static long expectedHash19 = 285017570;

	/**
	 * Awards 40 points per unit that enemiesKilled falls below the limit for phase2, never
	 * negative; phase2 indexes 1..4. Example: phase2 1 with 1500 gives (2000 - 1500) * 40 = 20000.
	 */
	private int getKillBonus()
	{
		int maxKill[] = new int[] { 0, 2000, 3300, 2600, 3600 };
		
		return Math.max(0, (maxKill[phase2] - enemiesKilled)) * 40;
	}
	
	/**
	 * Scales health to 0..1000: health 30 of 60 gives 500, and negative health gives 0.
	 */
	private int getTimeBonus()
	{
		return Math.max(0, (player.health * 1000) / maxHealth);
	}
	
	/**
	 * Awards 500 per unit of ammo, cameraX and bombs combined; 2 + 1 + 3 gives 3000.
	 */
	private int getRewardTotal()
	{
		int bonus = 500;
		
		return Math.max(0, (ammo + cameraX + bombs)) * bonus;
	}
	
	
	/**
	 * Draws the text in color1 at the four diagonal offsets, then in color0 on top. Null text
	 * draws nothing.
	 */
	private static void drawOutlinedText(String text, int x, int y, int color0, int color1, Graphics g, int anchor)
	{
		if (text == null)
			return;
		
		g.setColor(color1);
		g.drawString(text, x - 1, y - 1, anchor);
		g.drawString(text, x - 1, y + 1, anchor);
		g.drawString(text, x + 1, y - 1, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(color0);
		g.drawString(text, x, y, anchor);	
	}
	
	/**
	 * Reads highScores.length big-endian ints from record 1 of "contra". A missing store or a
	 * short record leaves the remaining entries unchanged.
	 */
	private void loadHighScores()
	{
		try
		{
			ByteArrayInputStream bais = null;
			DataInputStream dis = null;
			
			recordStore = RecordStore.openRecordStore("contra", false);
			
			byte[] data = recordStore.getRecord(1);		
			
			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);				
			
			for (int i = 0; i < highScores.length; i++) 
				highScores[i] = dis.readInt();
			
			bais.close();
			dis.close();

			recordStore.closeRecordStore();
		}
		catch (Exception ex)
		{
			System.out.println("read rms error: " + ex);
		}		
	}

	private void saveHighScores()
	{
		try
		{
			// Opening without create fails when the store is absent. The store is then created
			// with a 100-byte zero record, so record 1 exists for setRecord.
			try 
			{
				recordStore = RecordStore.openRecordStore("contra", false);    
				recordStore.closeRecordStore();
			}
			catch (Exception ex)
			{
				recordStore = RecordStore.openRecordStore("contra", true);
				
				byte[] zeros = new byte[100]; 
				recordStore.addRecord(zeros, 0, zeros.length);
				
				recordStore.closeRecordStore();
			}
			
			ByteArrayOutputStream baos = null;
			DataOutputStream dos = null;
			
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			
			for (int i = 0; i < highScores.length; i++)
				dos.writeInt(highScores[i]);
			
			byte[] data = baos.toByteArray();
			
			baos.close();
			dos.close();
			
			recordStore = RecordStore.openRecordStore("contra", false);
			
			recordStore.setRecord(1, data, 0, data.length);		
			
			recordStore.closeRecordStore();	
		}
		catch (Exception ex)
		{
			System.out.println("write rms error: " + ex);
		}		
	}		

 
	/**
	 * Stops a different current track first. The requested track restarts from the beginning only
	 * when restart is set or it is not already current, so calling this every frame does not
	 * restart it. With countdown <= 0 it stops the track only if it is current. Errors are
	 * ignored.
	 */
	private void playTrack(int trackId, int loops, boolean restart, int level)
	{
		try
		{
			if (currentTrack >= 0 && currentTrack != trackId)
				players[currentTrack].stop();
			
			if (countdown > 0)
			{
				if (restart || currentTrack != trackId)
				{
					players[trackId].setLoopCount(loops);
					players[trackId].setMediaTime(0L);	
					players[trackId].start();
					currentTrack = trackId;
				}				
			}
			else if (currentTrack == trackId)
			{
				players[trackId].stop();
				currentTrack = -1; 
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * currentTrack is cleared only when its player was started; a track that is not playing stays
	 * current.
	 */
	private void stopMusic()
	{
		try
		{
			if (players != null && currentTrack >= 0 && players.length > currentTrack && players[currentTrack] != null) 
			{
				if (players[currentTrack].getState() == Player.STARTED)
				{
					players[currentTrack].stop();
					currentTrack = -1;
				}
			}	
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Loads /0.mid to /7.mid. The first failure ends the loop and leaves the later players null.
	 * Each track starts at volume countdown.
	 */
	private void loadMusic()
	{
		try
		{
			currentTrack = -1;
			players = new Player[8];
			controls = new Control[8];
			soundIds = new int[8];
			
			for (int i = 0; i < players.length; i++)
			{
				players[i] = Manager.createPlayer(openResource(this.getClass(), "/" + i + ".mid"), "audio/midi");
				players[i].realize(); 
				players[i].prefetch();
				controls[i] = players[i].getControl("VolumeControl");
				soundIds[i] = countdown;
			}
		}
		catch (Exception e)
		{
		}
	}	



	/**
	 * Picks a track from gameState and its sub-states on each call and applies a fade. soundIds
	 * holds each track's current volume, starting at countdown.
	 */
	private void updateMusic()
	{
		// -1 leaves the current music as it is, -2 stops it
		final int KEEP_MUSIC = -1;
		final int STOP_MUSIC = -2;
		
		int track = KEEP_MUSIC;
		int loopCounter = -1;
		int volLevel = countdown;

		if (countdown <= 0 || players == null || controls == null || soundIds == null)
			stopMusic();
		else 
		{
			switch (gameState)
			{
				case 10:
					if (phase == 1)
						track = 6;
					else if (phase == 3)
						track = 4;
					else
						track = STOP_MUSIC;
					break;
				case 15:
					if (lastSubState == 4)
						track = 6; 
					else if (lastSubState == 6)
						break;
					else if (lastSubState == 7)
					{
						track = 7;	
						loopCounter = 1;
					}
					else
						track = STOP_MUSIC;
					
					break;
				case 20:
					if (playState == 1)
					{
						if (aimState > 0)
						{
							// Track 1 plays once when aimState reaches exactly 30. Past 30 it
							// plays only when a bonus was earned, and the flag is cleared so it
							// plays once per bonus.
							if (aimState == 30 || (aimState > 30 && bonusEarned))
							{
								track = 1;
								loopCounter = 1;
								bonusEarned = false;
							}
						}
						else
						{ 	
							switch (phase2)
							{
								case 1:
									if (Camera.x >= 5130)
										track = 5;
									else if (Camera.y < 60)
									{
										track = 0;
										// Fade step: lowers this track's stored volume by
										// countdown / 20, at least 1, per call. Example: countdown
										// 100 fades from 100 to 0 in 20 calls, after which
										// volLevel <= 0 stops the music.
										volLevel = soundIds[track] - Math.max(countdown / 20, 1);
									}
									else
										track = 0;
									break;
								case 2:
									if (Camera.x >= 5280)
										track = 5;
									else if (Camera.x > 5070)
									{
										track = 4;
										volLevel = soundIds[track] - Math.max(countdown / 20, 1);
									}
									else
										track = 4;
									
									break;
								case 3:
									if (costShort > checkpoints[checkpoints.length - 1][0] + 60)
										track = 5;
									else if (costShort > checkpoints[checkpoints.length - 1][0])
									{
										track = 3;
										volLevel = soundIds[track] - Math.max(countdown / 20, 1);
									}
									else
										track = 3;
									break;
								case 4:
									if (Camera.y < 210 && Camera.x >= 960)
										track = 5;
									else if (Camera.y < 210 && Camera.x >= 780)
									{
										track = 0;
										volLevel = soundIds[track] - Math.max(countdown / 20, 1);
									}
									else
										track = 0;
									
									break;
							}
						}
					}
					else if (playState == 2)
						track = 6;
					else if (playState == 4)
					{
						track = 2;
						loopCounter = 1;
					}
					else if (playState == 3)
					{
						track = 7;
						loopCounter = 1;
					}
					else
						track = STOP_MUSIC;
					break;
					
				default:
					track = STOP_MUSIC;
			}
			
			// Both KEEP_MUSIC and real tracks pass here; STOP_MUSIC or a faded-out level stops
			// playback. KEEP_MUSIC changes nothing because it fails the track >= 0 test.
			if (track >= KEEP_MUSIC && volLevel > 0)
			{
				if (track >= 0)
				{
					soundIds[track] = volLevel;
					if (controls[track] != null)
						((VolumeControl) controls[track]).setLevel(soundIds[track]);
					
					playTrack(track, loopCounter, false, volLevel);
				}
			}
			else
				stopMusic();
		}
	}
	
	/**
	 * The sequence is Up, Up, Down, Down, Left, Right, Left, Right (arrows or 2/8/4/6), then
	 * SOFTKEY2, and each correct key advances cheatIndex by one. Any key out of order resets it to
	 * 0, so a third Up cancels the sequence instead of restarting it.
	 */
	public void handleCheatKey(int keyCode)
	{	
        switch (keyCode)
        {
        	case FullCanvas.KEY_SOFTKEY2:
        		
        		if (cheatIndex == 8)
        			cheatIndex++;
        		else
        			cheatIndex = 0;
        		
        		break;
        	case FullCanvas.KEY_RIGHT_ARROW:
        	case Canvas.KEY_NUM6:
        		if (cheatIndex == 5 || cheatIndex == 7)
        			cheatIndex++;
        		else
        			cheatIndex = 0;
        		break;
        	case FullCanvas.KEY_LEFT_ARROW:
        	case Canvas.KEY_NUM4:
        		if (cheatIndex == 4 || cheatIndex == 6)
        			cheatIndex++;
        		else
        			cheatIndex = 0;
        		break;
        	case FullCanvas.KEY_DOWN_ARROW:
        	case Canvas.KEY_NUM8:
        		
        		if (cheatIndex == 2 || cheatIndex == 3)
        			cheatIndex++;
        		else 
        			cheatIndex = 0;
        		break;
        	case FullCanvas.KEY_UP_ARROW:
        	case Canvas.KEY_NUM2:
        		
        		if (cheatIndex == 0 || cheatIndex == 1)
        			cheatIndex++;
        		else
        			cheatIndex = 0;
        		
        		break;
        	default:
        		cheatIndex = 0;
        }
	}
	
	/**
	 * Stays true only until the next key press, because at 9 no case matches and any key resets
	 * the index.
	 */
	public boolean isCheatActivated()
	{
		return cheatIndex > 8;
	}
	
	public void resetCheatCode()
	{
		cheatIndex = 0;
	}
	
	private Image loadImage(String imageName)
	{
		Image image;
		
		try 
		{
			// The stream begins with a 4-byte length of the stored bytes.
			assetStream = new DataInputStream(openResource(this.getClass(), imageName));
		    
			int length = assetStream.readInt();
			byte[] data = new byte[length + 20]; // 8-byte header and 12-byte trailer around the stored bytes
			
			// Copy bitmapBytes to the first 8 bytes
			System.arraycopy(bitmapBytes, 0, data, 0, 8);
			
			// Read 'length' bytes from assetStream into the buffer starting at index 8
			assetStream.read(data, 8, length);
			
			// Copy codeBytes to the subsequent 12 bytes
			System.arraycopy(codeBytes, 0, data, length + 8, 12);
			
			assetStream.close();
			assetStream = null;
			
			image = Image.createImage(data, 0, data.length);
		}
		catch (Exception e)
		{
			System.out.println("createImage error: " + e);
			image = null;
		}
		
		return image;
	}
	  
	
	/**
	 * Saves countdown as a short in the separate "contra_sound" store. The first save adds the
	 * record, which becomes record 1 in a new store, and later saves overwrite it.
	 */
	private void saveSettings() 
	{
		try 
		{
			openSettingsStore(); 			

	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        DataOutputStream dos = new DataOutputStream(baos);
	        
	        dos.writeShort(countdown); //settings data        
	        
	        byte data[] = baos.toByteArray();

	        if (isSettingsStoreEmpty())
	        	recordStore.addRecord(data, 0, data.length);
	        else
	        	recordStore.setRecord(1, data, 0, data.length);        

	        baos.close();
	        dos.close();	
	        
			closeSettingsStore(); 
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}		
	}
	

	private void loadSettings() 
	{
		try 
		{
			openSettingsStore(); 	
			
			if (!isSettingsStoreEmpty())
			{
				byte data[] = null;
		        DataInputStream dis = null;
		        ByteArrayInputStream bais = null;

				data = recordStore.getRecord(1);
				bais = new ByteArrayInputStream(data);
				dis = new DataInputStream(bais);				
	
				countdown = dis.readShort();
	 
				bais.close();
				dis.close();	
				
				data = null;
			}
	        
			closeSettingsStore(); 
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}	 
	} 
	
	private void openSettingsStore() throws Exception 
	{
		String SETTINGS_RECORD = "contra_sound";
		
		recordStore = RecordStore.openRecordStore(SETTINGS_RECORD, true);
	}
	
	protected void closeSettingsStore() throws Exception 
	{
		if (recordStore != null) 
		{
			recordStore.closeRecordStore(); 
			recordStore = null;
		}
	}

	/**
	 * Also reports empty when the store is not open or the count cannot be read.
	 */
	private boolean isSettingsStoreEmpty() 
	{
		boolean isEmpty = true;

		try 
		{
			if (recordStore != null) 
			{
				int recordCount = recordStore.getNumRecords();
				isEmpty = (recordCount == 0);
			}
		}
		catch (Exception e) 
		{
			isEmpty = true; 
		}

		return isEmpty;
	}
	
    /**
     * RC4 key schedule: permutes the 256-entry table by the key, repeating the key cyclically, so
     * the key must not be empty. Both stream indices restart at 0, so the keystream depends only
     * on the key.
     */
    private void initRc4(byte[] key)
    {
        int i;

        for (i = 0; i < 256; i++)
            keyBuffer[i] = (byte) i;

        int j = 0;

        for (i = 0; i < 256; i++)
        {
            // & binds looser than +, so the whole sum wraps to 0..255; signed byte values still
            // give the right result modulo 256.
            j = j + keyBuffer[i] + key[i % key.length] & 0xff;

            byte temp = keyBuffer[i];
            keyBuffer[i] = keyBuffer[j];
            keyBuffer[j] = temp;
        }

        loadProgress = 0;
        loadCount = 0;
    }
    
    
	/**
	 * Hashes the bytes last to first as hash * 147 XOR byte, starting at 147, using signed bytes
	 * and the platform default encoding. Example: "A" gives 147 * 147 = 21609, and 21609 XOR 65 =
	 * 21544.
	 */
	private static final int hashString(String data)
	{
		byte[] bytes = data.getBytes();
		
		int hash = 147;
		
	    try
	    {
			for(int i = bytes.length - 1; i >= 0; i--)
				hash = (hash * 147) ^ bytes[i];
	
			return hash;
		}
		catch(Exception e)
		{
			return hash;
		}
	}

	
	/**
	 * Returns 0 unless debugLevel is at least 1.
	 */
	public static long currentMillis()
	{
	    if (debugLevel >= 1)
	        return System.currentTimeMillis();
	    else
	        return 0;
	}

	/**
	 * Returns null while debugLevel is below 1. With no class given, the name is made absolute.
	 */
	public static InputStream openResource(Class c, String name)
	{
	    InputStream resourceAsStream;

	    if (debugLevel >= 1)
	    {
	        if (c != null)
	            resourceAsStream = c.getResourceAsStream(name);
	        else
	        {
	            if (!name.startsWith("/"))
	                name = "/" + name;
	            resourceAsStream = "".getClass().getResourceAsStream(name);
	        }
	    }
	    else
	        resourceAsStream = null;

	    return resourceAsStream;
	}
	
	/**
	 * Each char becomes (char - 1) XOR its position; the subtraction binds tighter than ^.
	 */
	private String decodeString(String encoded)
	{
		char text[] = new char[encoded.length()];

		encoded.getChars(0, encoded.length(), text, 0);
		
		int keyIndex = 0;
		
		for (int i = 0; i < text.length; i++)
			text[i] = (char) (text[i] - 1 ^ keyIndex++);
			
		return new String(text);
	}
	
    /**
     * XORs the RC4 keystream into out. The indices persist in loadProgress and loadCount, so
     * successive calls continue one stream.
     */
    private void rc4Crypt(byte[] in, int inOffset, byte[] out, int outOffset, int len)
    {
        int tempI = loadProgress;
        int tempJ = loadCount;

        for (int i = 0; i < len; i++)
        {
            byte temp;

            tempI = (tempI + 1) & 0xff;
            tempJ = (tempJ + keyBuffer[tempI]) & 0xff;

            temp = keyBuffer[tempI];
            keyBuffer[tempI] = keyBuffer[tempJ];
            keyBuffer[tempJ] = temp;

            // Table entries are signed bytes; masking the sum keeps the index in 0..255.
            byte k = keyBuffer[(keyBuffer[tempI] + keyBuffer[tempJ]) & 0xff];

            out[outOffset + i] = (byte) (in[inOffset + i] ^ k);
        }

        loadProgress = tempI;
        loadCount = tempJ;
    }

	
	/**
	 * Loads the five SHA-1 initial words into sha1H0, sha1H1, sha1H2, mapCount and clockBase,
	 * clears the counters and allocates fresh buffers.
	 */
	private final void sha1Reset()
	{
		sha1H0 = 0x67452301;
		sha1H1 = 0xefcdab89;
		sha1H2 = 0x98badcfe;
		mapCount = 0x10325476;
		clockBase = 0;
		sha1Count = 0;
		sha1Pending = 0;

		// Overrides the 0 set above with the fifth initial word.
		clockBase = 0xc3d2e1f0;

		byteBuffer = new byte[64];
		intBuffer = new int[80];
	}

	/**
	 * Big-endian, matching readInt and the SHA-1 length field.
	 */
	private static void writeInt(byte[] buffer, int offset, int data)
	{
		buffer[offset] = (byte) (data >>> 24);
		buffer[offset + 1] = (byte) (data >>> 16);
		buffer[offset + 2] = (byte) (data >>> 8);
		buffer[offset + 3] = (byte) data;
	}

	/**
	 * Hashes one 64-byte block from offset, reading big-endian words and expanding them to 80 with
	 * a one-bit rotate.
	 */
	private void sha1Transform(byte[] block, int offset)
	{
		int[] w = intBuffer;
		int t = 0;

		for (t = 0; t < 16; t++)
		{
			w[t] = (block[offset] << 24) | ((block[offset + 1] & 0xff) << 16)
					| ((block[offset + 2] & 0xff) << 8)
					| (block[offset + 3] & 0xff);

			offset = offset + 4;
		}

		for (t = 16; t < 80; t++)
		{
			int x = (w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16]);
			w[t] = ((x) << 1) | ((x) >>> (32 - 1));
		}

		int a = sha1H0;
		int b = sha1H1;
		int c = sha1H2;
		int d = mapCount;
		int e = clockBase;

		t = 0;

		while (t < 20)
		{
			int x = (((a) << (5)) | ((a) >>> (32 - (5))))
					+ (((b) & (c)) | ((~b) & (d))) + e + w[(t)] + 0x5a827999;
			e = d;
			d = c;
			c = ((b) << (30)) | ((b) >>> (32 - (30)));
			b = a;
			a = x;
			t++;
		}

		while (t < 40)
		{
			int x = (((a) << (5)) | ((a) >>> (32 - (5)))) + ((b) ^ (c) ^ (d))
					+ e + w[t] + 0x6ed9eba1;
			e = d;
			d = c;
			c = ((b) << (30)) | ((b) >>> (32 - (30)));
			b = a;
			a = x;
			t++;
		}

		while (t < 60)
		{
			int x = (((a) << (5)) | ((a) >>> (32 - (5))))
					+ (((b) & (c)) | ((b) & (d)) | ((c) & (d))) + e + w[t]
					- 0x70e44324;
			e = d;
			d = c;
			c = ((b) << (30)) | ((b) >>> (32 - (30)));
			b = a;
			a = x;
			t++;
		}

		while (t < 80)
		{
			int x = (((a) << (5)) | ((a) >>> (32 - (5)))) + ((b) ^ (c) ^ (d))
					+ e + w[t] - 0x359d3e2a;
			e = d;
			d = c;
			c = ((b) << (30)) | ((b) >>> (32 - (30)));
			b = a;
			a = x;
			t++;
		}

		sha1H0 = sha1H0 + a;
		sha1H1 = sha1H1 + b;
		sha1H2 = sha1H2 + c;
		mapCount = mapCount + d;
		clockBase = clockBase + e;

		// Counts bits, 512 per block; sha1Finish adds the bits still pending.
		sha1Count = sha1Count + 512;
	}

	/**
	 * Pads with 0x80, zeros and the 64-bit big-endian bit count, then writes the 20-byte digest.
	 * Example: with 60 bytes pending, the 0x80 lands at 60 and leaves no room for the length, so
	 * an extra padding block is hashed.
	 */
	private final void sha1Finish(byte[] buffer, int offset)
	{
		byte[] block = byteBuffer;
		
		if (block != null)
		{
			int used = sha1Pending;
			long total = sha1Count + (used << 3);

			block[used++] = (byte) 128;

			if (used > (64 - 8))
			{
				while (used < 64)
					block[used++] = (byte) 0;

				sha1Transform(block, 0);
				used = 0;
			}

			while (used < (64 - 8))
				block[used++] = (byte) 0;

			writeInt(block, 56, (int) (total >> 32));
			writeInt(block, 60, (int) total);

			sha1Transform(block, 0);

			// With the buffers cleared, a later call only rewrites the last state; sha1Reset must
			// run before hashing again.
			byteBuffer = null;
			intBuffer = null;

		}

		writeInt(buffer, offset, sha1H0);
		writeInt(buffer, offset + 4, sha1H1);
		writeInt(buffer, offset + 8, sha1H2);
		writeInt(buffer, offset + 12, mapCount);
		writeInt(buffer, offset + 16, clockBase);

	}

	private final byte[] sha1Digest()
	{
		byte[] digest = new byte[20];

		sha1Finish(digest, 0);

		return digest;
	}

	/**
	 * Partial blocks are kept in byteBuffer; whole 64-byte blocks are hashed directly from data.
	 */
	private final void sha1Update(byte[] data, int offset, int length)
	{
		if (sha1Pending > 0)
		{
			// Input too short to fill the pending block skips this and is appended below.
			int more = 64 - sha1Pending;

			if (length >= more)
			{
				System.arraycopy(data, offset, byteBuffer, sha1Pending, more);
				sha1Transform(byteBuffer, 0);

				sha1Pending = 0;
				offset = offset + more;
				length = length - more;
			}
		}

		while (length >= 64)
		{
			sha1Transform(data, offset);

			offset = offset + 64;
			length = length - 64;
		}

		System.arraycopy(data, offset, byteBuffer, sha1Pending, length);
		sha1Pending = sha1Pending + length;
	}


	/**
	 * Null unless something is shown and debugLevel is at least 1.
	 */
	public static Displayable getCurrentDisplayable()
	{
	    return Display.getDisplay(midlet).getCurrent() == null ? null : debugLevel < 1 ? null : Display.getDisplay(midlet).getCurrent();
	}

	private void incrementDebugLevel()
	{
	    ++debugLevel;
	}
	
	private static int readInt(byte[] buffer, int offset)
	{
		return ((buffer[offset] & 0xFF) << 24) | ((buffer[offset + 1] & 0xFF) << 16) |
			((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
	}
	
	/**
	 * Blob layout: byte 0 must equal formatTag, bytes 1..7 are hashed with the key to form the RC4
	 * key, and the rest is encrypted. Once decrypted, it holds a 4-byte length, a 4-byte marker
	 * that must be -1, the payload, and then a 20-byte SHA-1 of the 8 clear bytes plus everything
	 * before that hash. Any mismatch throws IllegalArgumentException.
	 */
	private byte[] decryptBlob(byte[] key, byte[] encrypted)
	{
		byte[] result = null;
		int len = encrypted.length;
		
		// 36 is the smallest valid size: 8 clear header bytes, 8 inner header bytes and the
		// 20-byte hash, which leaves an empty payload.
		if(len < 36 || encrypted[0] != formatTag)
			throw new IllegalArgumentException();
			
		sha1Reset();
		sha1Update(encrypted, 1, 7);
		sha1Update(key, 0, key.length);
			
		initRc4(sha1Digest());
		
		byte[] tmp = new byte[len - 8];
		rc4Crypt(encrypted, 8, tmp, 0, len - 8);
		
		// sha1Finish drops the block buffers, so a fresh reset is needed before the second hash.
		sha1Reset();
		sha1Update(encrypted, 0, 8);
		// len - 28 covers the decrypted bytes up to the stored hash, which fills the last 20 bytes
		// of tmp.
		sha1Update(tmp, 0, len - 28);
		
		byte[] hash = sha1Digest();
		
		for(int i = 0; i < 20; i++)
			if(hash[i] != tmp[len - 28 + i])
				throw new IllegalArgumentException();
		
		int hashLen = readInt(tmp, 0);
		int header = readInt(tmp, 4);
		result = new byte[hashLen];
		
		if(header != -1)
			throw new IllegalArgumentException();
			
		// Copies the bytes between the inner header and the trailing hash; for a 100-byte blob
		// that is 64 bytes starting at tmp[8].
		System.arraycopy(tmp, 8, result, 0, len - 36);
		
		return result;
	}
	
	/*
	 * Returns: byte[] - the loaded and decrypted resource, or null 
	 * on failure
	 */
	private byte[] loadAssetBlob()
	{
		byte[] result = null;
		
		try
		{
			// The key is built from two decoded strings. Each must yield at least 8 bytes, or
			// arraycopy throws and null is returned.
			byte[] key = new byte[16];
			
			System.arraycopy(
				decodeString("19a15dcb").getBytes(), 0, key, 0, 8);
			
			System.arraycopy(
				decodeString("558a>2@f").getBytes(), 0, key, 8, 8);
				
			result = decryptBlob(key, data);
		}
		catch(Exception e)
		{
			result = null;
		}
		
		return result;
	}

	/**
	 * The decrypted blob starts with one big-endian int per entry of strings, kept as decimal text
	 * for the hash checks, and the image follows at byte 80. A failed decrypt leaves data null,
	 * the loop throws, and the MIDlet is destroyed.
	 */
	private void loadAssets()
	{
		try 
		{	
			// loadAssetBlob reads the encrypted bytes from this same field before the result
			// replaces them.
			data = loadAssetBlob();
			
			final int PNG_LEN = 4;
			
			int index = 0;

			for (int i = 0; i < strings.length; i++)
			{
				int len = (data[index] & 0xff) << 24 | ((data[index + 1]  & 0xff) << 16)  | ((data[index + 2] & 0xff) << 8) | data[index + 3] & 0xff;

				strings[i] = "" + len;
                 
				index += 4;
			}
		
			// PNG_LEN * 20 is 80, used both as the image offset and as the count left out of the
			// length.
			cacheImage = Image.createImage(data, 80, data.length - PNG_LEN * 20);
			
			data = null;
			
			if (cacheImage == null)
				midlet.notifyDestroyed();
		}
		catch (Exception e)
		{
			data = null;
			midlet.notifyDestroyed();
		} 
	}

	/**
	 * Draws a black outline at the four orthogonal offsets with white text on top, always anchored
	 * top-left.
	 */
	private static final void DrawEffect(Graphics g, String text, int x, int y)
	{
		int color0 = 0x000000, color1 = 0xffffff;
		
		g.setColor(color0);
		g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(color1);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);	
	}

	
	public void startGame() throws Exception
	{
		((Game) midlet).prepareGame();
		((Game) midlet).launchGame();
	}

	private void noOp()
	{
	}

    
    /**
     * loadAssets runs first and may call notifyDestroyed; the canvas is shown afterwards
     * regardless.
     */
    public GameCanvas(MIDlet midlet, int dummy) 
	{
	    frameDelay = 64;
	    endTime = 2048L;
	    hashSalt = 0L;
	    GameCanvas.midlet = midlet;

	    loadAssets();

		setFullScreenMode(true);
		Display.getDisplay(GameCanvas.midlet).setCurrent(this);
	}
	
	public void startThread()
	{
	    new Thread(this).start();
	}
	
	/**
	 * True when the hash does not match the expected value. hashSalt is 0 after construction, so
	 * the subtraction has no effect.
	 */
	public static boolean checkHash19()
	{
	    return expectedHash19 != hashString(strings[19]) - hashSalt;
	}
	
	public static boolean checkHash5()
	{
	    return expectedHash5 != hashString(strings[5]) - hashSalt;
	}
	
	public static boolean checkHash10()
	{
	    return expectedHash10 != hashString(strings[10]) - hashSalt;
	}

	
}
