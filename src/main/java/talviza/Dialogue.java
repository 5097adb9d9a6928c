package talviza;

import java.awt.Color;
import java.awt.Graphics;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import talviza.audio.SoundBank;

/**
 * What the characters say. A line is an index into the dialogue table of the current language
 * (entry 0 is empty). While a line runs, speaking is true and the scripts wait on it; update()
 * feeds one character per game step into a strip that scrolls left like the HUD hour name, and
 * the line ends once its last character has scrolled out.
 */
public final class Dialogue
{
	// SceneDirector (the abbot)
	public static final int introLine = 1, introFollowUpLine = 5, dismissLine = 12, screen13Line = 35;
	public static final int defaultSummonLine = 21, stage5SummonLine = 120, alertLine = 67, stage4AlertEndLine = 94;
	public static final int arrivalLine = 68, defaultStep3Line = 23, screen34Line = 11, lateWarningLine = 14;
	public static final int stage2Line = 20, stage3Line = 84, stage4Line = 24, stage5Line = 112;
	public static final int stage6TriggerLine = 5, stage6TargetLine = 122, stage6Line = 121, stage7Line = 31;
	public static final int giveUpLine = 6, reminderLine = 4, approachLine = 39, checkpointLine = 18;
	// Day 3 has no summon line of its own, so its table entry keeps the default one.
	public static final int stage2SummonLine = 19, stage3SummonLine = 21, stage4SummonLine = 22;
	public static final int stage1Step3Line = 59, stage4Step3Line = 96;
	// ChapterHouseScene
	public static final int greetingDialog = 53, alertDialogA = 85, alertDialogB = 97, alertDialogC = 115;
	// DailyRoutine
	public static final int eventOpeningLine = 78, eventFollowUpLine = 79, eventRevealLine = 80, eventWalkLine = 81;
	public static final int eventClosingLine = 82, visitStartLine = 60, visitMeetLine = 61, visitEndLine = 62;
	public static final int returnTalkLine = 75;
	// IdleRoutine, FollowerController and MonkAiController
	public static final int idleArrivalLine = 66;
	public static final int dawnSoonLine = 33, lampLowLine = 34, lampOutLine = 36, followerStep5Line = 9, followerStep3Line = 10;
	public static final int findLampPhrase = 17, neverGetOutPhrase = 37, alertPhrase = 89, alertEndPhrase = 90;
	// ScriptSceneHandler and DoorSceneHandler
	public static final int callPhrase = 109, gatherPhrase = 110, greetPhrase = 113, lostPhrase = 117;
	public static final int approachPhrase = 116, doorPhrase = 118;
	public static final int openPhrase = 91, closePhrase = 92;
	// SpriteObject and SlotTable
	public static final int stage2Start = 65, stage3Start = 77, stage7Start = 125, stage1Notice = 52;
	public static final int hintMessage = 124, timeoutMessage = 129;
	// TriggerFlags
	public static final int PHRASE_ZONE0_STAGE3 = 77, PHRASE_ZONE0_STAGE4 = 160, PHRASE_ZONE0_STAGE7 = 144;
	public static final int PHRASE_ZONE1 = 72, PHRASE_ZONE2 = 76, PHRASE_ZONE5 = 83, PHRASE_ZONE7 = 88, PHRASE_ZONE9 = 102;
	public static final int PHRASE_ANIMATION_DONE = 103, PHRASE_ZONE10 = 104, PHRASE_ZONE10_ITEM = 105, PHRASE_ZONE11 = 108;
	public static final int PHRASE_ZONE12 = 126, PHRASE_ZONE12_STAGE7 = 127;
	public static final int PHRASE_ZONE13 = 136, PHRASE_ZONE14 = 137, PHRASE_ZONE15 = 138;
	public static final int PHRASE_ZONE17_PHASE0 = 139, PHRASE_ZONE17_PHASE1 = 140, PHRASE_ZONE17_PHASE2 = 141;
	public static final int PHRASE_ZONE18_SETTING0 = 142, PHRASE_ZONE18_SETTING2 = 143;
	public static final int PHRASE_ZONE19 = 145, PHRASE_ZONE20 = 146, PHRASE_ZONE21 = 147, PHRASE_ZONE22 = 148;
	public static final int PHRASE_ZONE23 = 149, PHRASE_ZONE24 = 150, PHRASE_ZONE25 = 151, PHRASE_ZONE26 = 152;
	public static final int PHRASE_ZONE27 = 153, PHRASE_ZONE28 = 154, PHRASE_ZONE29 = 163;
	// GuardBehavior
	public static final int chaseLine = 7, guardLine = 8, exitLine = 119, alarmLine = 43;
	// OpeningSequence
	public static final int openingLine = 128, followLine = 130, waitLine = 131, resumeLine = 132, closingLine = 133;
	public static final int startLine = 134, riseLine = 161, dropLine = 162, settleLine = 135;
	// RoomEventHandler (Nicola)
	public static final int nicolaAlertLine = 86, roomLine = 63, gateLine = 64, bellLine = 73, signalLine = 87;
	public static final int stairLine = 98, altitudeLine = 114, nicolaStage6Line = 155, tableLine = 123;

	// The strip is one text row of the screen: 40 glyphs of 8 pixels in the bottom band of the
	// room (y 160 to 176).
	private static final int COLUMNS = 40;
	private static final int STRIP_Y = 160;
	// Steps the strip stands still at a '_' or '*' mark.
	private static final int PAUSE_TICKS = 8;
	private static final int QUEUE_SIZE = 8;

	private static String[][] dialogueLineSets = new String[][] { SpanishTexts.dialogueLines, EnglishTexts.dialogueLines, ItalianTexts.dialogueLines, FrenchTexts.dialogueLines, GermanTexts.dialogueLines, PolishTexts.dialogueLines };
	private static String[][] endScreenTextSets = new String[][] { SpanishTexts.endScreenTexts, EnglishTexts.endScreenTexts, ItalianTexts.endScreenTexts, FrenchTexts.endScreenTexts, GermanTexts.endScreenTexts, PolishTexts.endScreenTexts };
	// First voice clip of each speaker code @0 to @13; each speaker has three clips. @9 is never
	// used and the villager (@11) has no voice.
	private static int[] voiceBases =
	{
		SoundBank.VOICE_START, SoundBank.VOICE_ADSO, SoundBank.VOICE_SEVERINO, SoundBank.VOICE_ABAD,
		SoundBank.VOICE_MALAQUIAS, SoundBank.VOICE_BERENGARIO, SoundBank.VOICE_BERNARDO, SoundBank.VOICE_JORGE,
		SoundBank.VOICE_REMIGIO, 0, SoundBank.VOICE_SALVATORE, 0, SoundBank.VOICE_UBERTINO, SoundBank.VOICE_NICOLA
	};
	private static String[] dialogueLines;
	/** The end-screen texts of the current language, in four pieces. */
	public static String[] endScreenTexts;
	/** True from the moment a line starts until it and the queue behind it are done. */
	public static boolean speaking;
	private static char[] strip = new char[COLUMNS];
	private static int[] queue = new int[QUEUE_SIZE];
	private static int queued;
	private static int line;
	private static int position;
	private static int pauseTicks;
	private static int voiceTurn;

	public static void init()
	{
		// The sets are listed in language-index order, as in MainMenu.
		Dialogue.dialogueLines = Dialogue.dialogueLineSets[Talviza.language];
		Dialogue.endScreenTexts = Dialogue.endScreenTextSets[Talviza.language];
	}

	/**
	 * Starts a line unless one is already running; a declined line returns false.
	 */
	public static boolean say(int id)
	{
		if(Dialogue.speaking)
			return false;
		Dialogue.start(id);
		return true;
	}

	/**
	 * Cuts in: whatever runs or waits is dropped and the line starts at once.
	 */
	public static void sayNow(int id)
	{
		Dialogue.queued = 0;
		Dialogue.start(id);
	}

	/**
	 * Queues the lines to be said in order after whatever is running.
	 */
	public static void saySequence(int[] ids)
	{
		for(int i = 0; i < ids.length; i++)
			Dialogue.queue[Dialogue.queued++] = ids[i];
		if(!Dialogue.speaking)
			Dialogue.next();
	}

	/**
	 * A conversation: the caller has already stopped the player facing the speaker.
	 */
	public static void startConversation(int id)
	{
		Dialogue.sayNow(id);
	}

	private static void start(int id)
	{
		Dialogue.line = id;
		Dialogue.position = 0;
		Dialogue.pauseTicks = 0;
		java.util.Arrays.fill(Dialogue.strip, ' ');
		Dialogue.speaking = true;
	}

	private static void next()
	{
		int id = Dialogue.queue[0];
		Dialogue.queued--;
		System.arraycopy(Dialogue.queue, 1, Dialogue.queue, 0, Dialogue.queued);
		Dialogue.start(id);
	}

	/**
	 * One game step: the strip moves one glyph left and takes the next character of the line.
	 * "@n " hands the line to speaker n and plays one of his voice clips; '_' and '*' hold the
	 * strip for a while; spaces, runs of them too, scroll in as blanks. After the last character
	 * blanks are fed until the strip is empty, then the next queued line starts or speaking ends.
	 */
	public static void update()
	{
		if(!Dialogue.speaking)
			return;
		if(Dialogue.pauseTicks != 0)
		{
			Dialogue.pauseTicks--;
			return;
		}
		String text = Dialogue.dialogueLines[Dialogue.line];
		char ch = ' ';
		if(Dialogue.position < text.length())
		{
			ch = text.charAt(Dialogue.position++);
			if(ch == '_' || ch == '*')
			{
				Dialogue.pauseTicks = PAUSE_TICKS;
				return;
			}
			if(ch == '@')
			{
				// The digits give the speaker; the space after them scrolls in as usual.
				int speaker = 0;
				while(Character.isDigit(ch = text.charAt(Dialogue.position++)))
					speaker = speaker * 10 + (ch - '0');
				if(Dialogue.voiceBases[speaker] != 0)
					SoundBank.playVoice(Dialogue.voiceBases[speaker] + Dialogue.voiceTurn++ % 3);
			}
		}
		else if(new String(Dialogue.strip).trim().isEmpty())
		{
			if(Dialogue.queued != 0)
				Dialogue.next();
			else
				Dialogue.speaking = false;
			return;
		}
		System.arraycopy(Dialogue.strip, 1, Dialogue.strip, 0, COLUMNS - 1);
		Dialogue.strip[COLUMNS - 1] = ch;
	}

	/**
	 * Paints the strip of the running line over the room, every drawn frame.
	 */
	public static void draw()
	{
		if(!Dialogue.speaking)
			return;
		Graphics g = Talviza.currentGraphics;
		g.setClip(0, STRIP_Y, 320, 16);
		g.setColor(Color.BLACK);
		g.fillRect(0, STRIP_Y, 320, 16);
		Dialogue.show(new String(Dialogue.strip), 0, STRIP_Y + 4, g);
	}

	/**
	 * Puts the strip back after the HUD has been repainted.
	 */
	public static void redraw()
	{
		Dialogue.draw();
	}

	/**
	 * Draws a string with the HUD font strip, 8 pixels per glyph; x = -1 centres it on the
	 * 320-pixel screen.
	 */
	public static void show(String text, int x, int y, Graphics g)
	{
		if(x == -1)
			x = (320 - (text.length() << 3)) >> 1;
		for(int i = 0; i < text.length(); i++)
		{
			int cellX = x + (i << 3);
			g.setClip(cellX, y, 8, 8);
			// As in HudRenderer, the strip starts at character 45; a character below it lands
			// outside the clip and leaves the cell blank.
			g.drawImage(HudRenderer.activeFont, cellX - ((text.charAt(i) - 45) << 3), y, null);
		}
		g.setClip(0, 0, 320, 208);
	}

	/**
	 * The record has a fixed length, because SaveState sizes every slot from the first one.
	 */
	static void save(DataOutputStream out) throws IOException
	{
		out.writeBoolean(Dialogue.speaking);
		out.writeInt(Dialogue.line);
		out.writeInt(Dialogue.position);
		out.writeInt(Dialogue.pauseTicks);
		out.writeInt(Dialogue.queued);
		for(int i = 0; i < QUEUE_SIZE; i++)
			out.writeInt(Dialogue.queue[i]);
		for(int i = 0; i < COLUMNS; i++)
			out.writeChar(Dialogue.strip[i]);
	}

	static void load(DataInputStream in) throws IOException
	{
		Dialogue.speaking = in.readBoolean();
		Dialogue.line = in.readInt();
		Dialogue.position = in.readInt();
		Dialogue.pauseTicks = in.readInt();
		Dialogue.queued = in.readInt();
		for(int i = 0; i < QUEUE_SIZE; i++)
			Dialogue.queue[i] = in.readInt();
		for(int i = 0; i < COLUMNS; i++)
			Dialogue.strip[i] = in.readChar();
	}
}
