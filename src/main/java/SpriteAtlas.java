/*
 * Draws sprite frames cut from one atlas image, using a table of four shorts per frame that gives
 * its x, y, width and height in the atlas. setAtlas must supply the table and image before any
 * draw, and loadBackgrounds must run before the background methods. Most helpers pick a frame
 * index and a fixed offset from the caller's anchor, then call drawFrame. drawFrame clips to the
 * frame and afterwards resets the clip to the 240 by 264 area. Other helpers draw shadows, landing
 * spray, a triangular pointer, filled rectangles and centered background images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAtlas {

    private Image atlasImage;
    private short[] frames; // x, y, width, height for each frame

    public final int getDigitSprite() {
        return 53;
    }
    public final int getCountdownSprite() {
        return 84;
    }

    public final int getEndMarkerSprite() {
        return 21;
    }

    public final String getDataPath() {
        return "/snowboarding_v600.bin";
    }

    public final String getAtlasPath() {
        return "/snowboarding_v600.png";
    }

    public final void setAtlas(short[] f, Image img) {
        frames = f;
        atlasImage = img;
    }

    public final void drawFrame(Graphics g, int f, int x, int y) {
        // Frame f starts at index f * 4 because each frame takes four shorts.
        int idx = f << 2;

        short fx = frames[idx];
        short fy = frames[idx + 1];
        int fw = frames[idx + 2];
        int fh = frames[idx + 3];

        // draw
        g.clipRect(x, y, fw, fh);
        // The whole atlas is drawn shifted so the frame's atlas corner falls on (x, y), and the
        // clip hides the rest. A 20 by 30 frame at atlas (32, 16) drawn at (100, 50) clips to
        // (100, 50, 20, 30) and draws the atlas at (68, 34).
        g.drawImage(atlasImage, x - fx, y - fy, Graphics.TOP | Graphics.LEFT);

        // clipRect only narrows the current clip, so it must be reset after each draw or later
        // frames would be cut to this rectangle.
        g.setClip(0, 0, 240, 264);

    }

    /**
     * Draws an sw by sh window that starts ox, oy pixels inside frame f; the caller sets the
     * window size, not the frame table.
     */
    public final void drawFrameOffset(Graphics g, int f, int x, int y, int ox, int oy, int sw, int sh) {
        int idx = f << 2;
        short fx = frames[idx];
        short fy = frames[idx + 1];

  
        g.clipRect(x, y, sw, sh);

        g.drawImage(atlasImage, x - fx - ox, y - fy - oy, Graphics.TOP | Graphics.LEFT);

        g.setClip(0, 0, 240, 264);

    }

    public final int getMoreArrowSprite() {
        return 0;
    }

    public final int getClockSprite() {
        return 63;
    }

    public final int getBonusSprite() {
        return 6;
    }

    public final int getFlagSprite() {
        return 32;
    }

    public final int getFrameWidth(int f) {
        return frames[(f << 2) + 2];
    }

    /**
     * Row widths grow from 0 at bottom - height to height at bottom with the left edge fixed at x,
     * so height + 1 rows form a right triangle. The first, zero-width row draws nothing.
     */
    public final void fillPointer(int x, int bottom, int height, int color, Graphics g) {
        int w = 0;
        for (int y = bottom - height; y <= bottom; y++) {
            g.fillRect(x, y, w, 1);
            w++;
        }
    }

    /**
     * Centers the image on (cx, cy) by subtracting half its width and height.
     */
    public final void drawBackground(Graphics g, int cx, int cy, int bgIdx) {
        g.drawImage(backgrounds[bgIdx],
                cx - (backgrounds[bgIdx].getWidth() >> 1),
                cy - (backgrounds[bgIdx].getHeight() >> 1),
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the image two slots later but centers it by the size of backgrounds[bgIdx], so it is
     * centered only if both images share a size. bgIdx must be 0 or 1 to stay within the four
     * slots.
     */
    public final void drawBackgroundAlt(Graphics g, int cx, int cy, int bgIdx) {
        g.drawImage(backgrounds[bgIdx + 2],
                cx - (backgrounds[bgIdx].getWidth() >> 1),
                cy - (backgrounds[bgIdx].getHeight() >> 1),
                Graphics.TOP | Graphics.LEFT);
    }

    public final void drawScrollUpArrow(Graphics g, int y) {
        int w = getFrameWidth(1);
        // Centers frame 1 across the 240-pixel width; a 16-pixel frame lands at x = 112.
        int x = (240 - w) >> 1;
        drawFrame(g, 1, x, y);
    }

    public final void fillRectColor(int x, int y, int width, int height, int color, Graphics g) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * Like the other pose helpers below, subtracts a per-frame offset from (x, y) so frames of
     * different sizes line up on one anchor point.
     */
    public final void drawSpinRightFrame0(Graphics g, int x, int y) {
        drawFrame(g, 7, x - 8, y - 17);
    }

    public final void drawTrickOneRight(Graphics g, int x, int y) {
        drawFrame(g, 47, x - 13, y - 18);
    }

    public final void drawTrickOneLeft(Graphics g, int x, int y) {
        drawFrame(g, 48, x - 11, y - 22);
    }

    public final void drawFlipRightFrame0(Graphics g, int x, int y) {
        drawFrame(g, 33, x - 3, y - 14);
    }

    public final void drawFlipRightFrame1(Graphics g, int x, int y) {
        drawFrame(g, 34, x - 19, y - 27);
    }

    public final void drawFlipRightFrame2(Graphics g, int x, int y) {
        drawFrame(g, 35, x - 16, y - 25);
    }

    public final void drawFlipRightFrame4(Graphics g, int x, int y) {
        drawFrame(g, 37, x - 3, y - 23);
    }

    public final void drawFlipRightFrame5(Graphics g, int x, int y) {
        drawFrame(g, 38, x - 4, y - 17);
    }

    public final void drawFlipRightFrame3(Graphics g, int x, int y) {
        drawFrame(g, 36, x - 9, y - 34);
    }

    public final void drawFlipRightFrame6(Graphics g, int x, int y) {
        drawFrame(g, 39, x - 4, y - 31);
    }

    public final void drawSpinRightFrame1(Graphics g, int x, int y) {
        drawFrame(g, 8, x - 16, y - 24);
    }

    public final void drawSpinRightFrame2(Graphics g, int x, int y) {
        drawFrame(g, 9, x - 21, y - 27);
    }

    public final void drawSpinRightFrame3(Graphics g, int x, int y) {
        drawFrame(g, 10, x - 27, y - 24);
    }

    public final void drawSpinRightFrame4(Graphics g, int x, int y) {
        drawFrame(g, 11, x - 19, y - 21);
    }

    public final void drawSpinRightFrame5(Graphics g, int x, int y) {
        drawFrame(g, 12, x - 9, y - 20);
    }

    public final void drawFlipLeftFrame1(Graphics g, int x, int y) {
        drawFrame(g, 41, x - 16, y - 25);
    }

    public final void drawFlipLeftFrame2(Graphics g, int x, int y) {
        drawFrame(g, 42, x - 16, y - 27);
    }

    public final void drawFlipLeftFrame3(Graphics g, int x, int y) {
        drawFrame(g, 43, x - 16, y - 24);
    }

    public final void drawFlipLeftFrame5(Graphics g, int x, int y) {
        drawFrame(g, 45, x - 16, y - 12);
    }

    public final void drawFlipLeftFrame6(Graphics g, int x, int y) {
        drawFrame(g, 46, x - 15, y - 31);
    }

    public final void drawFlipLeftFrame4(Graphics g, int x, int y) {
        drawFrame(g, 44, x - 11, y - 19);
    }

    public final void drawFlipLeftFrame0(Graphics g, int x, int y) {
        drawFrame(g, 40, x - 8, y - 30);
    }

    public final void drawSpinRightFrame6(Graphics g, int x, int y) {
        drawFrame(g, 13, x - 22, y - 20);
    }

    public final void drawSpinLeftFrame0(Graphics g, int x, int y) {
        drawFrame(g, 14, x - 26, y - 16);
    }

    public final void drawSpinLeftFrame1(Graphics g, int x, int y) {
        drawFrame(g, 15, x - 22, y - 19);
    }

    public final void drawSpinLeftFrame2(Graphics g, int x, int y) {
        drawFrame(g, 16, x - 19, y - 21);
    }

    public final void drawSpinLeftFrame3(Graphics g, int x, int y) {
        drawFrame(g, 17, x - 18, y - 19);
    }

    public final void drawSpinLeftFrame6(Graphics g, int x, int y) {
        drawFrame(g, 20, x - 28, y - 16);
    }

    public final void drawSpinLeftFrame4(Graphics g, int x, int y) {
        drawFrame(g, 18, x - 10, y - 18);
    }

    public final void drawSpinLeftFrame5(Graphics g, int x, int y) {
        drawFrame(g, 19, x - 10, y - 17);
    }

    public final void drawShadow(Graphics g, int x, int y) {
        // Centers the shadow horizontally on x, 24 pixels below y. The side variants shift it 13
        // pixels right or left and sit 10 pixels below y.
        drawFrame(g, 75, x - (getFrameWidth(75) >> 1), y + 24);
    }

    public final void drawShadowRight(Graphics g, int x, int y) {
        drawFrame(g, 76, x - (getFrameWidth(76) >> 1) + 13, y + 10);
    }

    public final void drawShadowLeft(Graphics g, int x, int y) {
        drawFrame(g, 77, x - (getFrameWidth(77) >> 1) - 13, y + 10);
    }

    /**
     * sinTable needs at least 256 entries; both loops mask the index with & 255, which also keeps
     * negative products in range.
     */
    public final void drawLandingSpray(Graphics g, int x, int baseY, int time, int crashTimer, int[] sinTable) {
        int y = baseY + 15;
        // Any crashTimer other than -1 draws four wider puffs; -1 draws two narrower ones 3 pixels
        // lower.
        if (crashTimer != -1) {
            for (int i = 1; i < 5; i++) {
                // Folding 3 onto 2 limits the frames to 78 through 80. For example, i = 3 and time
                // = 5 give 15 & 3 = 3, so frame 80.
                int spray = (i * time) & 3;
                if (spray == 3) {
                    spray = 2;
                }
                int f = 78 + spray;
                int fw = getFrameWidth(f);
                // Scales the table value by 22 / 256 with an arithmetic shift, which rounds
                // negative values down, to get the sideways offset from the centered position.
                int off = (sinTable[(i * time) & 255] * 22) >> 8;
                drawFrame(g, f, x - (fw >> 1) + off, y);
            }
        } else {
            for (int i = 1; i < 3; i++) {
                int spray = (i * time) & 3;
                if (spray == 3) {
                    spray = 2;
                }
                int f = 78 + spray;
                int fw = getFrameWidth(f);
                int off = (sinTable[(i * time) & 255] * 13) >> 8;
                drawFrame(g, f, x - (fw >> 1) + off, y + 3);
            }
        }
    }

    public final void drawGrindRight(Graphics g, int x, int y) {
        drawFrame(g, 90, x - 14, y - 26);
    }

    public final void drawGrindLeft(Graphics g, int x, int y) {
        drawFrame(g, 91, x - 19, y - 21);
    }

    public final void drawTakeoffRight(Graphics g, int x, int y) {
        drawFrame(g, 88, x - 7, y - 20);
    }

    public final void drawTakeoffLeft(Graphics g, int x, int y) {
        drawFrame(g, 89, x - 14, y - 10);
    }

    public final void drawTrickTwoRight(Graphics g, int x, int y) {
        drawFrame(g, 49, x - 7, y - 16);
    }

    public final void drawTrickTwoLeft(Graphics g, int x, int y) {
        drawFrame(g, 50, x - 23, y - 14);
    }

    public final void drawTrickThreeRight(Graphics g, int x, int y) {
        drawFrame(g, 51, x - 17, y - 20);
    }

    public final void drawTrickThreeLeft(Graphics g, int x, int y) {
        drawFrame(g, 52, x - 11, y - 13);
    }

    public final void drawCrashOnLeftWall(Graphics g, int x, int y) {
        drawFrame(g, 24, x - 16, y - 24);
    }

    public final void drawCrashFromLeft(Graphics g, int x, int y) {
        drawFrame(g, 25, x - 24, y - 11 + 15);
    }

    public final void drawCrashOnRightWall(Graphics g, int x, int y) {
        drawFrame(g, 26, x - 21, y - 23);
    }

    public final void drawCrashFlat(Graphics g, int x, int y) {
        drawFrame(g, 27, x - 27, y - 10 + 15);
    }

    public final void drawPillarCrashStart(Graphics g, int x, int y) {
        drawFrame(g, 22, x - 24, y - 25);
    }

    public final void drawPillarCrashEnd(Graphics g, int x, int y) {
        drawFrame(g, 23, x - 21, y - 13 + 28);
    }

    public final void drawRightWallLow(Graphics g, int x, int y) {
        drawFrame(g, 64, x - 5, y - 19);
    }

    public final void drawRightWallMid(Graphics g, int x, int y) {
        drawFrame(g, 65, x - 12, y - 18);
    }

    public final void drawRightWallHigh(Graphics g, int x, int y) {
        drawFrame(g, 66, x - 5, y - 18);
    }

    public final void drawLeftWallLow(Graphics g, int x, int y) {
        drawFrame(g, 67, x - 7, y - 20);
    }

    public final void drawLeftWallMid(Graphics g, int x, int y) {
        drawFrame(g, 68, x - 10, y - 20);
    }

    public final void drawLeftWallHigh(Graphics g, int x, int y) {
        drawFrame(g, 69, x - 11, y - 18);
    }

    public final void drawFinishFail(Graphics g, int x, int y) {
        drawFrame(g, 70, x - 10, y - 12);
    }

    public final void drawFinishSuccess(Graphics g, int x, int y) {
        drawFrame(g, 71, x - 17, y - 11);
    }

    public final void drawFinishRecord(Graphics g, int x, int y) {
        drawFrame(g, 72, x - 20, y - 8);
    }

    public final void drawJumpStart(Graphics g, int x, int y) {
        drawFrame(g, 87, x - 13, y - 11);
    }

    public final void drawCarveRight(Graphics g, int x, int y) {
        drawFrame(g, 73, x - 21, y - 20);
    }

    public final void drawCarveLeft(Graphics g, int x, int y) {
        drawFrame(g, 74, x - 18, y - 20);
    }

    public final void drawRideStraight(Graphics g, int x, int y) {
        drawFrame(g, 85, x - 15, y - 17);
    }

    /**
     * Slots 0 and 1 hold the images for drawBackground, and slots 2 and 3 the matching ones for
     * drawBackgroundAlt. The array is null before loadBackgrounds and after releaseBackgrounds.
     */
    private Image[] backgrounds;

    public final void loadBackgrounds(int theme) {
        backgrounds = new Image[4];
        try {
            // Themes below 3 get the first image set and all others the second. A failed load is
            // swallowed and leaves that slot and later ones null, so drawing one of them fails on
            // a null reference.
            if (theme < 3) {
                backgrounds[0] = Image.createImage("/bgr2.png");
                backgrounds[1] = Image.createImage("/bgr1.png");
                backgrounds[2] = Image.createImage("/bgr6_.png");
                backgrounds[3] = Image.createImage("/bgr5_.png");
            } else {
                backgrounds[0] = Image.createImage("/bgr4.png");
                backgrounds[1] = Image.createImage("/bgr3.png");
                backgrounds[2] = Image.createImage("/bgr8_.png");
                backgrounds[3] = Image.createImage("/bgr7_.png");
            }
        } catch (Exception e) {
        }
    }

    public final void releaseBackgrounds() {
        if (backgrounds != null) {
            // Each slot is cleared before the array is dropped, so no image stays reachable
            // through this object.
            for (int i = 0; i < backgrounds.length; i++) {
                backgrounds[i] = null;
            }
            backgrounds = null;
        }
    }
}
