/*
 * Runs the in-game menu one frame per call as a small state machine driven by KeyInput flags. The
 * main list toggles sound, music, controls, full screen and extras, and can also restart or exit.
 * Save and Load first read the save file, then switch to a slot list. The file holds the SaveState
 * buffer followed by the seven slot bytes, and the save path writes it back in that same order.
 * initMenu must run before updateMenu, since it sets the language labels and the file path.
 */
package talviza;

import talviza.audio.SoundBank;

import java.awt.Color;
import java.awt.Container;
import java.awt.Image;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.swing.JOptionPane;

public class MainMenu
{
	// Game instance, set in initMenu().
	private static Talviza game;
	// One byte per save slot: high nibble = stage, low nibble = step.
	// 0 means the slot is empty.
	private static byte[] slotData = new byte[7];
	/**
	 * The row under the highlight. It wraps at both ends of activeLabels, so pressing up on row 0
	 * moves to the last row.
	 */
	private static int selectedIndex = 0;
	// 0 = main menu, 1 = choosing a slot to save, 2 = choosing a slot to
	// load, 3 = background image only.
	private static int menuState = 0;
	// Slot last chosen for saving or loading.
	static int activeSlot;
	/**
	 * One text per save slot, rebuilt by refreshSlotLabels each time the slot list opens.
	 */
	private static String[] slotLabels = new String[7];
	// Menu background image.
	static Image menuBackground = null;
	private static boolean extrasOn = true;
	public static boolean extrasEnabled = true;
	private static String dayPrefix;
	private static String emptyLabel;
	private static String[] mainLabels;
	private static String[] controlModeLabels;
	private static String[] onOffLabels;
	private static String[] soundModeLabels;
	/**
	 * Each of these tables is indexed by Talviza.language, so their six entries must stay in the
	 * same language order.
	 */
	private static String[][] mainLabelSets = new String[][] { SpanishTexts.menuLabels, EnglishTexts.menuLabels, ItalianTexts.menuLabels, FrenchTexts.menuLabels, GermanTexts.menuLabels, PolishTexts.menuLabels };
	private static String[][] controlModeLabelSets = new String[][] { SpanishTexts.controlModeLabels, EnglishTexts.controlModeLabels, ItalianTexts.controlModeLabels, FrenchTexts.controlModeLabels, GermanTexts.controlModeLabels, PolishTexts.controlModeLabels };
	private static String[][] onOffLabelSets = new String[][] { SpanishTexts.onOffLabels, EnglishTexts.onOffLabels, ItalianTexts.onOffLabels, FrenchTexts.onOffLabels, GermanTexts.onOffLabels, PolishTexts.onOffLabels };
	private static String[][] soundModeLabelSets = new String[][] { SpanishTexts.soundModeLabels, EnglishTexts.soundModeLabels, ItalianTexts.soundModeLabels, FrenchTexts.soundModeLabels, GermanTexts.soundModeLabels, PolishTexts.soundModeLabels };
	private static String[] dayPrefixes = new String[] { "DÍA ", "DAY ", "DIE ", "JOUR ", "DÍA ", "DZIEŃ " };
	private static String[] emptyLabels = new String[] { "VACÍO", "EMPTY", "VUOTO", "VIDE", "VACÍO", "PUSTE" };
	/**
	 * Null until initMenu copies mainLabels in; updateMenu then swaps it between the main list and
	 * slotLabels.
	 */
	private static String[] activeLabels = MainMenu.mainLabels;
	private static String savePath;

	static
	{
		byte[] magic = { 76, 65, 68, 67 };
	}

	static void initMenu(Talviza game)
	{
		MainMenu.game = game;
		// If saveDirectory fails it returns an empty string, and the file becomes savedata.bin
		// relative to the working directory.
		MainMenu.savePath = MainMenu.saveDirectory() + "savedata.bin";
		MainMenu.activeLabels = MainMenu.mainLabels = MainMenu.mainLabelSets[Talviza.language];
		MainMenu.controlModeLabels = MainMenu.controlModeLabelSets[Talviza.language];
		MainMenu.onOffLabels = MainMenu.onOffLabelSets[Talviza.language];
		MainMenu.soundModeLabels = MainMenu.soundModeLabelSets[Talviza.language];
		MainMenu.dayPrefix = MainMenu.dayPrefixes[Talviza.language];
		MainMenu.emptyLabel = MainMenu.emptyLabels[Talviza.language];
	}

	static void updateMenu()
	{
		Talviza.frameDelay = Talviza.defaultFrameDelay;
		Talviza.currentGraphics.setClip(0, 0, 320, 208);
		HudRenderer.activeFont = HudRenderer.fontBackup;
		if(KeyInput.upPressed)
		{
			KeyInput.upPressed = false;
			MainMenu.selectedIndex--;
		}
		if(KeyInput.downPressed)
		{
			KeyInput.downPressed = false;
			MainMenu.selectedIndex++;
		}
		if(MainMenu.selectedIndex >= MainMenu.activeLabels.length)
			MainMenu.selectedIndex = 0;
		if(MainMenu.selectedIndex < 0)
			MainMenu.selectedIndex = MainMenu.activeLabels.length - 1;
		if(KeyInput.escPressed)
		{
			// Escape becomes a press on row 0 in the main state. On this same frame case 0 runs
			// Return, which closes the menu from any state.
			MainMenu.selectedIndex = 0;
			MainMenu.menuState = 0;
			KeyInput.spacePressed = true;
			KeyInput.escPressed = false;
		}
		switch(MainMenu.menuState)
		{
			case 0:
				MainMenu.activeLabels = MainMenu.mainLabels;
				// Only save and load go on to read the save file; the other
				// options leave this block and redraw the menu.
				menuAction:
				if(KeyInput.spacePressed || KeyInput.enterPressed)
				{
					KeyInput.enterPressed = false;
					KeyInput.spacePressed = false;
					Talviza.clickX = -1;
					Talviza.clickY = -1;
					switch(MainMenu.selectedIndex)
					{
					case 0: // Return
						Talviza.menuOpen = false;
						HudRenderer.activeFont = HudRenderer.fontImage;
						Talviza.redrawPending = true;
						return;

					case 1: // Save
						// Save moves to state 1 and falls through to the file read below, which
						// keeps that state. Load leaves the state at 0, and the read then switches
						// it to 2.
						MainMenu.menuState++;
						break;

					case 2: // Load
						break;

					case 3: // Sound mode
						// Cycles through the sound modes, e.g. from 2 back to 0. Mode 0 turns all
						// sound back on and restarts the ambient sound, mode 1 mutes voices only,
						// and mode 2 mutes both voices and effects.
						SoundBank.soundMode = ++SoundBank.soundMode % MainMenu.soundModeLabels.length;
						switch(SoundBank.soundMode)
						{
						case 0:
							SoundBank.soundsEnabled = true;
							MainMenu.game.weather.reset();
							MainMenu.game.ambient.update(Talviza.roomIndex, MainMenu.game.weather);
							SoundBank.voicesEnabled = true;
							break;
						case 1:
							SoundBank.voicesEnabled = false;
							break;
						case 2:
							SoundBank.voicesEnabled = false;
							SoundBank.soundsEnabled = false;
							MainMenu.game.ambient.stopClip();
							break;
						}
						break menuAction;

					case 4: // Music (On/Off)
						if(SoundBank.musicEnabled)
						{
							SoundBank.musicEnabled = false;
							Talviza.music.pauseCurrent();
						}
						else
						{
							SoundBank.musicEnabled = true;
							Talviza.music.resumeCurrent();
						}
						break menuAction;

					case 5: // Control mode
						Talviza.classicControls = !Talviza.classicControls;
						break menuAction;

					case 6: // Maximize window
						Talviza.frame.toggleFullScreen();
						break menuAction;

					case 7:
						// extrasOn is kept equal to extrasEnabled for the label that drawMenu shows.
						if(MainMenu.extrasEnabled)
						{
							MainMenu.extrasOn = false;
							extrasEnabled = false;
						}
						else
						{
							MainMenu.extrasOn = true;
							extrasEnabled = true;
						}
						break menuAction;

					case 8: // Restart
						Talviza.menuOpen = false;
						HudRenderer.activeFont = HudRenderer.fontImage;
						Talviza.needsRestart = true;
						return;

					case 9: // Exit
						System.exit(0);
						break menuAction;

					default:
						break menuAction;
					}
					// The last seven bytes are slot data and the rest is the SaveState buffer, so
					// a 107-byte file gives a 100-byte buffer. A file shorter than seven bytes
					// causes a negative array size, which shows the corrupt-data message. A
					// missing file is ignored, and slotData keeps its previous bytes.
					String path = MainMenu.savePath;
					Container parent = Talviza.frame.getParent();
					try
					{
						FileInputStream input = new FileInputStream(path);
						DataInputStream stream = new DataInputStream(input);
						int length = (int)new File(path).length();
						SaveState.saveBuffer = new byte[length - 7];
						MainMenu.slotData = new byte[7];
						for(int i = 0; i<length - 7; i++)
							SaveState.saveBuffer[i] = stream.readByte();
						for(int i = 0; i<7; i++)
							MainMenu.slotData[i] = stream.readByte();
						stream.close();
						input.close();
					}
					catch(ArrayIndexOutOfBoundsException | NegativeArraySizeException e)
					{
						SaveState.saveBuffer = null;
						MainMenu.slotData = new byte[7];
						JOptionPane.showMessageDialog(parent, "Los datos guardados están corruptos. ", "ERROR GRAVE", JOptionPane.ERROR_MESSAGE);
					}
					catch(IOException exception)
					{
					}
					MainMenu.refreshSlotLabels();
					MainMenu.activeLabels = MainMenu.slotLabels;
					// Saving keeps state 1; only the load path reaches this point with state 0.
					if(MainMenu.menuState == 0)
						MainMenu.menuState = 2;
					MainMenu.selectedIndex = 0;
					return;
				}
				// The box height grows by 10 per main label, plus 20.
				MainMenu.drawMenu(190, MainMenu.mainLabels.length * 10 + 20);
				break;
			case 1: // Save-slot overlay
				MainMenu.drawMenu(120, 100);
				if(KeyInput.escPressed)
				{
					MainMenu.selectedIndex = 1;
					MainMenu.menuState = 0;
				}
				if(KeyInput.spacePressed || KeyInput.enterPressed)
				{
					KeyInput.enterPressed = false;
					KeyInput.spacePressed = false;
					// Pack the current stage (high nibble) and step (low
					// nibble) into the slot byte; refreshSlotLabels shows
					// them.
					MainMenu.slotData[MainMenu.selectedIndex] = (byte)(StageTimer.stage << 4 | StageTimer.step);
					MainMenu.activeSlot = MainMenu.selectedIndex;
					SaveState.saveGame();
					MainMenu.selectedIndex = 1;
					MainMenu.menuState = 0;
					String path = MainMenu.savePath;
					// When saveBuffer is null after saveGame, nothing is written and the new slot
					// byte stays only in memory.
					if(SaveState.saveBuffer == null)
						break;
					Container parent = Talviza.frame.getParent();
					try
					{
						FileOutputStream output = new FileOutputStream(path);
						DataOutputStream stream = new DataOutputStream(output);
						// The buffer is written first and the seven slot bytes last, matching how
						// the load path splits the file.
						stream.write(SaveState.saveBuffer);
						stream.write(MainMenu.slotData);
						stream.close();
						output.close();
					}
					catch(IOException e)
					{
						JOptionPane.showMessageDialog(parent, "Error al grabar el fichero. " + e.toString(), "ERROR GRAVE", JOptionPane.ERROR_MESSAGE);
					}
				}
				break;
			case 2: // Load-slot overlay
				MainMenu.drawMenu(120, 100);
				if(KeyInput.escPressed)
				{
					MainMenu.selectedIndex = 2;
					MainMenu.menuState = 0;
				}
				if(KeyInput.spacePressed || KeyInput.enterPressed)
				{
					KeyInput.enterPressed = false;
					KeyInput.spacePressed = false;
					// Only an occupied slot sets needsRestart and loadRequested, with activeSlot
					// naming the slot. An empty slot returns to the main list on the Load row.
					if(MainMenu.slotData[MainMenu.selectedIndex] != 0)
					{
						MainMenu.activeSlot = MainMenu.selectedIndex;
						Talviza.needsRestart = true;
						Talviza.loadRequested = true;
						MainMenu.selectedIndex = 0;
						MainMenu.menuState = 0;
						Talviza.menuOpen = false;
						HudRenderer.activeFont = HudRenderer.fontImage;
					}
					else
					{
						MainMenu.selectedIndex = 2;
						MainMenu.menuState = 0;
					}
				}
				break;
			case 3:
				// State 3 draws only the background and keeps the row in range. Escape or Space
				// returns to the main list on row 4.
				Talviza.currentGraphics.drawImage(MainMenu.menuBackground, 160, 88, null);
				if(MainMenu.selectedIndex == 3)
					MainMenu.selectedIndex = 2;
				if(MainMenu.selectedIndex > 3)
					MainMenu.selectedIndex = 0;
				if(KeyInput.escPressed || KeyInput.spacePressed)
				{
					MainMenu.selectedIndex = 4;
					MainMenu.menuState = 0;
				}
				break;
		}
		// Cleared at the end of every frame so that one press cannot fire again on the next call.
		KeyInput.spacePressed = false;
	}

	private static String saveDirectory()
	{
		try
		{
			// Finds the folder that holds the running code and adds a trailing separator. Any
			// failure is printed, and an empty prefix is returned.
			URL source = Talviza.class.getProtectionDomain().getCodeSource().getLocation();
			File jar = new File(source.toURI());
			String directory = jar.getParent() + File.separator;
			return directory;
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		return "";
	}

	private static void refreshSlotLabels()
	{
		for(int i = 0; i<7; i++)
			if(MainMenu.slotData[i] != 0)
			{
				// Seven characters of scrollText selected by the step nibble,
				// appended after the day prefix and stage number.
				StringBuffer label = new StringBuffer();
				label.append(" ");
				for(int j = 0; j<7; j++)
					label.append((char)HudRenderer.scrollText[j + 7 * (MainMenu.slotData[i] & 0xf)]);
				MainMenu.slotLabels[i] = MainMenu.dayPrefix.concat(String.valueOf(MainMenu.slotData[i] >> 4 & 0xf)).concat(label.toString());
			}
			else
				MainMenu.slotLabels[i] = MainMenu.emptyLabel;
	}

	private static void drawMenu(int width, int height)
	{
		// Shift binds more loosely than subtraction, so this is (320 - width) / 2; a 200-pixel
		// background starts at x 60.
		Talviza.currentGraphics.drawImage(MainMenu.menuBackground, 320 - MainMenu.menuBackground.getWidth(null) >> 1, 176 - MainMenu.menuBackground.getHeight(null) >> 1, null);
		Talviza.currentGraphics.setColor(new Color(0xC05050));
		// The highlight uses the same 12-pixel row spacing as the labels. With height 120, row 2
		// sits at y 88 - 60 + 4 + 24 = 56.
		Talviza.currentGraphics.fillRect(160 - (width >> 1), 88 - (height >> 1) + 4 + MainMenu.selectedIndex * 12, width, 9);
		for(int i = 0; i<MainMenu.activeLabels.length; i++)
		{
			String extra = "";
			// State suffixes are added only while the main list is shown; slot labels are drawn as
			// they are.
			if(MainMenu.activeLabels == MainMenu.mainLabels)
				switch(i)
				{
				case 3:
					extra = MainMenu.soundModeLabels[SoundBank.soundMode];
					break;
				case 4:
					extra = MainMenu.onOffLabel(SoundBank.musicEnabled);
					break;
				case 5:
					extra = MainMenu.controlModeLabels[Talviza.classicControls ? 0 : 1];
					break;
				case 6:
					extra = MainMenu.onOffLabel(Talviza.frame.fullScreen);
					break;
				case 7:
					extra = MainMenu.onOffLabel(MainMenu.extrasOn);
					break;
				}
			Dialogue.show(MainMenu.activeLabels[i].concat(extra), -1, 88 - (height >> 1) + 4 + i * 12, Talviza.currentGraphics);
		}
	}

	private static String onOffLabel(boolean on)
	{
		// Index 1 holds the on text and index 0 the off text.
		return MainMenu.onOffLabels[on ? 1 : 0];
	}
}
