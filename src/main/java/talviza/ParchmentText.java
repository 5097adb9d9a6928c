/*
 * Types a language-specific text onto a parchment image as a state machine that advances one step
 * per drawText call. soundToPlay holds the phase: 0 sets up and draws the page, 1 reads the next
 * byte of textData, 2 plots the glyph's pixels and then its accent, 3 animates a page reveal, 4
 * redraws the page, and -1 is idle. In phase 1, control codes are handled directly and accented
 * letters are decoded into a base glyph plus accent flags. Pen, text position and flags persist in
 * static fields between calls. loadResources must have run first so that fontData and pageImage
 * exist.
 */
package talviza;

import talviza.audio.SoundBank;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

public final class ParchmentText {
    /**
     * Phase of the typing state machine, where -1 is idle. Setting it to 0, with textData pointing
     * at a page, starts typing from that page's first byte.
     */
    static int soundToPlay;
    private static int currentChar;
    /**
     * Index into fontData of the next glyph byte to plot, advanced by one byte per plotted pixel
     * in phase 2.
     */
    private static int charOffset;
    private static int charColor;
    /**
     * Text being typed. Phase 2 compares it by reference with pageData2 to decide whether space
     * may cancel it.
     */
    static byte[] textData;
    private static int penX;
    private static int penY;
    /**
     * Where a newline or a page break puts the pen back; phase 0 sets both values to (76, 18).
     */
    private static int lineStartX;
    private static int lineStartY;
    private static int imageWidth;
    private static int imageHeight;
    private static int textPos;
    static byte[] pageData1;
    static byte[] pageData2;
    private static byte[] fontData;
    private static Image pageImage;
    /**
     * Progress of the phase 3 reveal in rows, where each step shows a band twice this tall. Phase
     * 1 resets it to 0, so every reveal starts from the top.
     */
    private static int revealRow;
    private static int imageX;
    private static int imageY;
    /**
     * Counts typed glyphs modulo 50. The typing noise restarts whenever it is 0, which is on the
     * first glyph and on every 50th after that.
     */
    private static int charSoundCounter;
    /**
     * The accent flags are set by the decoder in phase 1 and read at the glyph's end marker in
     * phase 2. Only the first flag set is drawn, checked in the order acute, grave, circumflex,
     * apostrophe, cedilla, ogonek, dot above, stroke.
     */
    private static boolean acuteFlag;
    private static boolean graveFlag;
    private static boolean circumflexFlag;
    private static boolean apostropheFlag;
    private static boolean cedillaFlag;
    private static boolean dotAboveFlag;
    private static boolean strokeFlag;
    private static boolean ogonekFlag;
    /**
     * Music index played once at the start of the next drawText call and then cleared to -1; a
     * negative value means there is nothing to play.
     */
    public static int pendingSound;

    static {
        ParchmentText.soundToPlay = -1;
        ParchmentText.lineStartX = 4;
        ParchmentText.lineStartY = 24;
    }

    /**
     * Loads the font table, the two text pages for Talviza.language from its language-code folder,
     * and the parchment image. The image's size is cached for drawPage.
     */
    static void loadResources() {
        fontData = ResourceLoader.readResource("letras");
        pageData1 = ResourceLoader.readResource(new StringBuilder(String.valueOf(Talviza.languageCodes[Talviza.language])).append("/pergamino1").toString());
        pageData2 = ResourceLoader.readResource(new StringBuilder(String.valueOf(Talviza.languageCodes[Talviza.language])).append("/pergamino2").toString());
        ParchmentText.pageImage = ResourceLoader.loadImage("pergamino.png");
        ParchmentText.imageWidth = ParchmentText.pageImage.getWidth(null);
        ParchmentText.imageHeight = ParchmentText.pageImage.getHeight(null);
    }

    /**
     * Runs one step of the phase held in soundToPlay per call. It draws the page and glyphs with
     * graphics and shows them by copying Talviza.pageBuffer to screenGraphics.
     */
    static void drawText(final Graphics graphics, final Graphics screenGraphics) {
        // The delay is reset on every call so that only the step just taken sets how long the next
        // frame waits. A newline doubles parchmentDelay, a space uses it, and the end of a reveal
        // quadruples it. Holding Ctrl overrides all of these at the end.
        Talviza.frameDelay = Talviza.defaultFrameDelay;
        SpriteObject.fadeActive = false;
        if (ParchmentText.pendingSound >= 0) {
            Talviza.music.play(ParchmentText.pendingSound);
            ParchmentText.pendingSound = -1;
        }
        screenGraphics.setClip(0, 0, 320, 208);
        switch (ParchmentText.soundToPlay) {
            case 0: {
                // Pen and line start both move to (76, 18), and the image is centred: for a
                // 200-pixel-wide page, imageX = (320 - 200) >> 1 = 60.
                ParchmentText.lineStartX = (ParchmentText.penX = 76);
                ParchmentText.penY = (ParchmentText.lineStartY = 18);
                ParchmentText.textPos = 0;
                ParchmentText.imageX = (320 - ParchmentText.pageImage.getWidth(null) >> 1);
                ParchmentText.imageY = (208 - ParchmentText.pageImage.getHeight(null) >> 1);
                drawPage(graphics, screenGraphics);
                ++ParchmentText.soundToPlay;
                ParchmentText.charSoundCounter = 0;
                break;
            }
            case 1: {
                ParchmentText.revealRow = 0;
                // Reads one unsigned byte: 10 and 13 are control codes, 26 ends the text, 32
                // advances the pen, and any other value is a glyph.
                switch (ParchmentText.currentChar = (ParchmentText.textData[ParchmentText.textPos] & 0xFF)) {
                    case 10: {
                        // Byte 10 forces a new page: phase 3 reveals it, phase 4 redraws it flat,
                        // and typing then resumes at the line start.
                        ParchmentText.penX = (ParchmentText.lineStartX);
                        ParchmentText.penY = (ParchmentText.lineStartY);
                        ParchmentText.soundToPlay = 3;
                        break;
                    }
                    case 13: {
                        ParchmentText.penX = ParchmentText.lineStartX;
                        // Lines are 16 pixels apart, so eleven lines fit, at y 18 through 178. The
                        // newline after the line at 178 gives 194, which exceeds 178 and starts a
                        // new page.
                        ParchmentText.penY += 16;
                        Talviza.frameDelay = Talviza.parchmentDelay << 1;
                        if (ParchmentText.penY > 178) {
                            ParchmentText.penX = ParchmentText.lineStartX;
                            ParchmentText.penY = ParchmentText.lineStartY;
                            ParchmentText.soundToPlay = 3;
                        }
                        break;
                    }
                    case 26: {
                        // Byte 26 ends typing: the machine goes idle, messageActive is raised, and
                        // the typing noise stops.
                        ParchmentText.soundToPlay = -1;
                        Talviza.messageActive = true;
                        SoundBank.stopSound(SoundBank.SOUND_NOISE_2);
                        break;
                    }
                    case 32: {
                        ParchmentText.penX += 8;
                        Talviza.frameDelay = Talviza.parchmentDelay;
                        break;
                    }
                    default: {
                        // The flags are cleared for every glyph, so an accent never carries over
                        // to the next letter.
                        ParchmentText.circumflexFlag = false;
                        ParchmentText.graveFlag = false;
                        ParchmentText.acuteFlag = false;
                        ParchmentText.apostropheFlag = false;
                        ParchmentText.cedillaFlag = false;
                        ParchmentText.dotAboveFlag = false;
                        ParchmentText.strokeFlag = false;
                        ParchmentText.ogonekFlag = false;
                        switch (ParchmentText.currentChar) {
                            // these codes skip to the following byte and draw it with apostropheFlag
                            // set
                            case 39:
                            case 146:
                            case 180: {
                                ++ParchmentText.textPos;
                                ParchmentText.currentChar = (ParchmentText.textData[ParchmentText.textPos] & 0xFF);
                                ParchmentText.apostropheFlag = true;
                                break;
                            }
                            case 192: {
                                ParchmentText.currentChar = 65;
                                ParchmentText.graveFlag = true;
                                break;
                            }
                            // two-byte (UTF-8) characters
                            case 195:
                            case 196:
                            case 197: {
                                // The second byte of the pair picks the base letter and accent.
                                // The lead byte is not consulted, so the same second byte maps the
                                // same way after 195, 196 or 197. A second byte that is not listed
                                // keeps its own value as the glyph code.
                                ++ParchmentText.textPos;
                                ParchmentText.currentChar = (ParchmentText.textData[ParchmentText.textPos] & 0xFF);
                                switch (ParchmentText.currentChar) {
                                    case 130: {
                                        ParchmentText.currentChar = 108;
                                        ParchmentText.strokeFlag = true;
                                        break;
                                    }
                                    case 132: {
                                        ParchmentText.currentChar = 110;
                                        ParchmentText.acuteFlag = true;
                                        break;
                                    }
                                    case 133: {
                                        ParchmentText.currentChar = 97;
                                        ParchmentText.ogonekFlag = true;
                                        break;
                                    }
                                    case 135: {
                                        ParchmentText.currentChar = 99;
                                        ParchmentText.acuteFlag = true;
                                        break;
                                    }
                                    case 153: {
                                        ParchmentText.currentChar = 101;
                                        ParchmentText.ogonekFlag = true;
                                        break;
                                    }
                                    case 155: {
                                        ParchmentText.currentChar = 115;
                                        ParchmentText.acuteFlag = true;
                                        break;
                                    }
                                    case 161: {
                                        ParchmentText.currentChar = 97;
                                        ParchmentText.acuteFlag = true;
                                        break;
                                    }
                                    case 169: {
                                        ParchmentText.currentChar = 101;
                                        ParchmentText.acuteFlag = true;
                                        break;
                                    }
                                    case 173: {
                                        ParchmentText.currentChar = 105;
                                        ParchmentText.acuteFlag = true;
                                        break;
                                    }
                                    case 177: {
                                        ParchmentText.currentChar = 47;
                                        break;
                                    }
                                    case 179: {
                                        ParchmentText.currentChar = 111;
                                        ParchmentText.acuteFlag = true;
                                        break;
                                    }
                                    case 186: {
                                        ParchmentText.currentChar = 122;
                                        ParchmentText.acuteFlag = true;
                                        break;
                                    }
                                    case 188: {
                                        ParchmentText.currentChar = 122;
                                        ParchmentText.dotAboveFlag = true;
                                        break;
                                    }
                                }
                                break;
                            }
                            case 224: {
                                ParchmentText.currentChar = 97;
                                ParchmentText.graveFlag = true;
                                break;
                            }
                            case 225: {
                                ParchmentText.currentChar = 97;
                                ParchmentText.acuteFlag = true;
                                break;
                            }
                            case 231: {
                                ParchmentText.currentChar = 99;
                                ParchmentText.cedillaFlag = true;
                                break;
                            }
                            case 232: {
                                ParchmentText.currentChar = 101;
                                ParchmentText.graveFlag = true;
                                break;
                            }
                            case 233: {
                                ParchmentText.currentChar = 101;
                                ParchmentText.acuteFlag = true;
                                break;
                            }
                            case 236: {
                                ParchmentText.currentChar = 105;
                                ParchmentText.graveFlag = true;
                                break;
                            }
                            case 237: {
                                ParchmentText.currentChar = 105;
                                ParchmentText.acuteFlag = true;
                                break;
                            }
                            case 241: {
                                ParchmentText.currentChar = 47;
                                break;
                            }
                            case 242: {
                                ParchmentText.currentChar = 111;
                                ParchmentText.graveFlag = true;
                                break;
                            }
                            case 243: {
                                ParchmentText.currentChar = 111;
                                ParchmentText.acuteFlag = true;
                                break;
                            }
                            case 249: {
                                ParchmentText.currentChar = 117;
                                ParchmentText.graveFlag = true;
                                break;
                            }
                            case 250: {
                                ParchmentText.currentChar = 117;
                                ParchmentText.acuteFlag = true;
                                break;
                            }
                        }
                        int baseChar;
                        // This second pass runs on the result of the first. Circumflex codes are
                        // therefore recognised both as plain bytes and as the byte after an
                        // apostrophe code.
                        switch (baseChar = ParchmentText.currentChar) {
                            case 226: {
                                baseChar = 97;
                                ParchmentText.circumflexFlag = true;
                                break;
                            }
                            case 234: {
                                baseChar = 101;
                                ParchmentText.circumflexFlag = true;
                                break;
                            }
                            case 238: {
                                baseChar = 105;
                                ParchmentText.circumflexFlag = true;
                                break;
                            }
                            case 244: {
                                baseChar = 111;
                                ParchmentText.circumflexFlag = true;
                                break;
                            }
                            case 251: {
                                baseChar = 117;
                                ParchmentText.circumflexFlag = true;
                                break;
                            }
                        }
                        ParchmentText.currentChar = baseChar;
                        // capital letters are drawn in red
                        ParchmentText.charColor = (baseChar & 0x60) == 64 ? 13631488 : 0;
                        // Glyph table entries are two bytes per code, starting at code 44. For
                        // example, 65 gives (65 - 44) << 1 = 42, so bytes 42 and 43 hold that
                        // glyph's address, low byte first.
                        final int glyphEntry = ParchmentText.currentChar - 32 - 12 << 1;
                        // glyph address from the font table, made relative to the font data
                        ParchmentText.charOffset = (ParchmentText.fontData[glyphEntry] & 0xFF) + ((ParchmentText.fontData[glyphEntry + 1] & 0xFF) << 8) - 42711;
                        // Moves to phase 2 to plot this glyph.
                        ++ParchmentText.soundToPlay;
                        if (ParchmentText.charSoundCounter == 0) {
                            SoundBank.stopSound(SoundBank.SOUND_NOISE_2);
                            SoundBank.playVoice(SoundBank.SOUND_NOISE_2);
                        }
                        ParchmentText.charSoundCounter = (ParchmentText.charSoundCounter + 1) % 50;
                        break;
                    }
                }
                // Every byte except 26 is stepped past here. For pairs and apostrophe codes,
                // textPos already points at the second byte, so this step moves past both bytes.
                if (ParchmentText.currentChar != 26) {
                    ++ParchmentText.textPos;
                }
                break;
            }
            // Reveals the page over several calls, with revealRow growing by one per call until it
            // reaches the image height.
            case 3: {
                // On the first reveal step, the reveal sound replaces the typing noise. The
                // counter restarts, so the noise plays again on the next glyph.
                if (ParchmentText.revealRow == 0) {
                    SoundBank.stopSound(SoundBank.SOUND_NOISE_2);
                    SoundBank.playVoice(SoundBank.SOUND_TRIANGLE);
                    ParchmentText.charSoundCounter = 0;
                }
                if (ParchmentText.revealRow < ParchmentText.pageImage.getHeight(null)) {
                    ++ParchmentText.revealRow;
                    // The band starting at imageY, 2 * revealRow tall, is filled with
                    // screenGraphics' current colour and the page is drawn into it. This uncovers
                    // the top of the page progressively.
                    screenGraphics.setClip(0, ParchmentText.imageY, 320, ParchmentText.revealRow << 1);
                    screenGraphics.fillRect(0, ParchmentText.imageY, 320, ParchmentText.revealRow << 1);
                    screenGraphics.drawImage(ParchmentText.pageImage, ParchmentText.imageX, ParchmentText.imageY, null);
                    screenGraphics.setClip(0, 0, 320, 208);
                    // Source y runs from revealRow * 1.5 down to 0, so that strip of the page is
                    // drawn upside down and squeezed into the lower half of the band. At revealRow
                    // 10, source rows 0 to 15 fill destination rows imageY + 10 to imageY + 20,
                    // flipped.
                    screenGraphics.drawImage(ParchmentText.pageImage, ParchmentText.imageX, ParchmentText.imageY + ParchmentText.revealRow, ParchmentText.imageX + ParchmentText.pageImage.getWidth(null), ParchmentText.imageY + (ParchmentText.revealRow << 1), 0, ParchmentText.revealRow + ParchmentText.revealRow / 2, ParchmentText.pageImage.getWidth(null), 0, null);
                    break;
                }
                // Once the whole height is shown, the next frame waits four times parchmentDelay
                // and phase 4 redraws the page flat.
                Talviza.frameDelay = Talviza.parchmentDelay << 2;
                ++ParchmentText.soundToPlay;
                break;
            }
            case 4: {
                drawPage(graphics, screenGraphics);
                ParchmentText.soundToPlay = 1;
                break;
            }
            case 2: {
                int fastMode = 0;
                // Space cancels the whole text unless textData is pageData2. Typing goes idle,
                // music and noise stop, and the screen is cleared. The key is consumed so it does
                // not act again.
                if (KeyInput.spacePressed && ParchmentText.textData != ParchmentText.pageData2) {
                    ParchmentText.soundToPlay = -1;
                    Talviza.music.stopCurrent();
                    SoundBank.stopSound(SoundBank.SOUND_NOISE_2);
                    screenGraphics.setClip(0, 0, 320, 208);
                    screenGraphics.fillRect(0, 0, 320, 208);
                    KeyInput.spacePressed = false;
                    return;
                }
                // With Ctrl held, the do-while keeps plotting until the glyph's end marker, so a
                // whole glyph is typed in one call instead of one pixel per call.
                if (KeyInput.ctrlPressed) {
                    fastMode = 1;
                    Talviza.frameDelay = Talviza.fastFrameDelay;
                }
                do {
                    // The for body runs once, and its break leaves only the for. The do-while then
                    // ends because fastMode is 0 by that point.
                    for (int step = 0; step <= 0; ++step) {
                        try {
                            // A byte whose high nibble is 0xF marks the glyph's end, and its low
                            // nibble is the advance width. The accent is drawn only now, on top of
                            // the letter's pixels.
                            if ((ParchmentText.fontData[ParchmentText.charOffset] & 0xF0) == 0xF0) {
                                if (ParchmentText.acuteFlag) {
                                    graphics.drawLine(ParchmentText.penX + 2, ParchmentText.penY + 1, ParchmentText.penX + 4, ParchmentText.penY);
                                    graphics.drawLine(ParchmentText.penX + 3, ParchmentText.penY + 1, ParchmentText.penX + 5, ParchmentText.penY);
                                } else if (ParchmentText.graveFlag) {
                                    graphics.drawLine(ParchmentText.penX + 4, ParchmentText.penY + 1, ParchmentText.penX + 2, ParchmentText.penY);
                                    graphics.drawLine(ParchmentText.penX + 5, ParchmentText.penY + 1, ParchmentText.penX + 3, ParchmentText.penY);
                                } else if (ParchmentText.circumflexFlag) {
                                    graphics.drawLine(ParchmentText.penX + 2, ParchmentText.penY, ParchmentText.penX + 4, ParchmentText.penY + 2);
                                    graphics.drawLine(ParchmentText.penX + 3, ParchmentText.penY, ParchmentText.penX + 5, ParchmentText.penY + 2);
                                    graphics.drawLine(ParchmentText.penX + 2, ParchmentText.penY, ParchmentText.penX, ParchmentText.penY + 2);
                                    graphics.drawLine(ParchmentText.penX + 3, ParchmentText.penY, ParchmentText.penX + 1, ParchmentText.penY + 2);
                                } else if (ParchmentText.apostropheFlag) {
                                    graphics.drawLine(ParchmentText.penX, ParchmentText.penY + 3, ParchmentText.penX + 1, ParchmentText.penY + 1);
                                    graphics.drawLine(ParchmentText.penX + 1, ParchmentText.penY + 3, ParchmentText.penX + 2, ParchmentText.penY + 1);
                                } else if (ParchmentText.cedillaFlag) {
                                    graphics.drawLine(ParchmentText.penX, ParchmentText.penY + 15, ParchmentText.penX + 3, ParchmentText.penY + 13);
                                    graphics.drawLine(ParchmentText.penX + 1, ParchmentText.penY + 15, ParchmentText.penX + 3, ParchmentText.penY + 13);
                                } else if (ParchmentText.ogonekFlag) {
                                    graphics.drawLine(ParchmentText.penX + 4, ParchmentText.penY + 13, ParchmentText.penX + 3, ParchmentText.penY + 14);
                                    graphics.drawLine(ParchmentText.penX + 4, ParchmentText.penY + 14, ParchmentText.penX + 5, ParchmentText.penY + 14);
                                } else if (ParchmentText.dotAboveFlag) {
                                    graphics.drawLine(ParchmentText.penX + 4, ParchmentText.penY + 1, ParchmentText.penX + 3, ParchmentText.penY + 1);
                                    graphics.drawLine(ParchmentText.penX + 4, ParchmentText.penY + 2, ParchmentText.penX + 3, ParchmentText.penY + 2);
                                } else if (ParchmentText.strokeFlag) {
                                    graphics.drawLine(ParchmentText.penX, ParchmentText.penY + 8, ParchmentText.penX + 4, ParchmentText.penY + 6);
                                    graphics.drawLine(ParchmentText.penX + 1, ParchmentText.penY + 8, ParchmentText.penX + 5, ParchmentText.penY + 6);
                                }
                                ParchmentText.soundToPlay = 1;
                                // For example, an end byte of 0xF7 advances the pen 7 pixels.
                                ParchmentText.penX += ParchmentText.fontData[ParchmentText.charOffset] & 0xF;
                                fastMode = 0;
                                break;
                            }
                            // Any other byte holds one pixel, with the low nibble as x and the
                            // high nibble as y from the pen: byte 0x53 plots (penX + 3, penY + 5).
                            final int pixelX = ParchmentText.penX + (ParchmentText.fontData[ParchmentText.charOffset] & 0xF);
                            final int pixelY = ParchmentText.penY + (ParchmentText.fontData[ParchmentText.charOffset] >> 4 & 0xF);
                            // Pixels use alpha 0xC0 out of 0xFF over charColor, so they are partly
                            // transparent.
                            graphics.setColor(new Color(0xC0000000 | ParchmentText.charColor, true));
                            graphics.drawLine(pixelX, pixelY, pixelX, pixelY);
                            ++ParchmentText.charOffset;
                        } catch (Exception ex) {
                            System.out.println(new StringBuilder("Caracter: ").append(ParchmentText.currentChar).toString());
                            // a glyph that runs past the font data ends there, as at its end marker
                            ParchmentText.soundToPlay = 1;
                            fastMode = 0;
                        }
                    }
                } while (fastMode != 0);
                // The buffer is copied to the screen on every call, so each plotted pixel shows at
                // once.
                screenGraphics.drawImage(Talviza.pageBuffer, 0, 0, null);
                break;
            }
        }
        if (KeyInput.ctrlPressed) {
            // Ctrl overrides every delay chosen above with a quarter of the base delay, including
            // the fastFrameDelay set in phase 2.
            Talviza.frameDelay = Talviza.baseFrameDelay / 4;
        }
    }

    /**
     * Clears the 320x208 area to black, draws the parchment centred using the cached size, and
     * copies Talviza.pageBuffer to the screen. This erases everything typed before.
     */
    private static void drawPage(final Graphics graphics, final Graphics screenGraphics) {
        graphics.setClip(0, 0, 320, 208);
        graphics.setColor(Color.BLACK);
        graphics.fillRect(0, 0, 320, 208);
        graphics.setClip(0, 0, 320, 208);
        graphics.drawImage(ParchmentText.pageImage, 320 - ParchmentText.imageWidth >> 1, 208 - ParchmentText.imageHeight >> 1, null);
        screenGraphics.drawImage(Talviza.pageBuffer, 0, 0, null);
    }
}
