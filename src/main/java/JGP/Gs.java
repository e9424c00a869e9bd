/*
 * Tracks which 8-pixel screen cells need repainting, owns the on-screen controls, and queues key
 * events for one full-screen canvas, all through static state. Drawing code marks rectangles with
 * dirtyScr or safeDirtyScr. sShowFr, showFr and the control paint methods then draw only where
 * cells are dirty or a redraw is forced. paint draws the controls and then clears every dirty bit,
 * so a frame's marks must be made before paint. Keys are mapped to actions, queued as type/data
 * pairs in a ring buffer, and recorded as held. They are routed to controls by hotkey, by up/down
 * focus movement in text mode, or to the focused control; activated controls set bits that screen
 * code polls with ctHasCmd.
 */
package JGP;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Gs extends FullCanvas {
    // game screen
    protected static boolean inited = false;
    public static int tick;
    public static final boolean gridAlgo = true;
    /**
     * G_S is the cell size in pixels; each row's state is one int with one bit per column, so
     * column indexes must stay below 32.
     */
    public static int G_S = 8, G_COUNT = 32;
    /**
     * how many grid columns on screen
     */
    private static int gridCol;
    /**
     * how many grid rows on screen
     */
    private static int gridRow;
    /**
     * One int per grid row, sized by initApp; bit c set means the cell in column c of that row
     * must be repainted.
     */
    private static int[] dirtyBits;
    private static boolean clipped;
    // dirty area
    public static boolean allDirty;
    /**
     * Target of sShowFr and showFr; the caller must assign it before using them.
     */
    public static Graphics g;
    /**
     * Lowest pixel row that sShowFr draws to and that the safe helpers mark or test; initApp fixes
     * it at 127, giving maxClipRow 127/8 = 15.
     */
    public static int maxClipY;
    public static int maxClipRow;
    public static Image bgImg = null;
    public static Image focusImg = null;
    private static Gs scr;
    /**
     * -1 means no screen has been selected, which makes switchScr skip clrScr on the first switch.
     */
    private static int hotScrID = 0;
    protected static int viewParam1, viewParam2;//temporary viewParam 1 and 2
    protected static int clickedBt;
    public static int DEFAULT_COLOR = 0xFF00FF;
    public static final int CTRL_NUM = 16;
    public static final int TEXT_UI = 1;
    public static final int GRAPH_UI = 2;
    static int ctrlNum;
    /**
     * Control slots indexed by control id; allCt, aliveCt and ctHk are parallel arrays, and ctHk
     * holds the hotkey action for a slot or -1.
     */
    static Ct allCt[] = new Ct[CTRL_NUM];
    static boolean[] aliveCt = new boolean[CTRL_NUM]; // whether is alive
    static int[] ctHk = new int[CTRL_NUM];
    /**
     * Bit i is set when control i was activated since the last clrCtCmd; the 16 slots fit in the
     * int.
     */
    static int ctCmd;
    /**
     * Slot of the focused control, or -1 when none has focus.
     */
    public static int focusSubs;
    public static int uiType = TEXT_UI;
    public static final int KEY_PRESS = 1, KEY_RELEASE = 2;
    private static final int EVENT_BUF_SIZE = 128;
    /**
     * Each event takes two consecutive ints, type then data; front is the next int to read, rear
     * the next to write, and front == rear means empty.
     */
    private static int[] eventBuf = new int[EVENT_BUF_SIZE];
    private static int front, rear;
    /**
     * actDn holds whether each action is currently held; actDnTick holds the tick of its last
     * press.
     */
    public static boolean[] actDn = new boolean[Gl.ACT_NUM];
    public static int[] actDnTick = new int[Gl.ACT_NUM];
    /**
     * Scratch target that addEvt reads dropped events into.
     */
    private static int[] temp = new int[3];

    /**
     * MIDP calls hideNotify when the canvas leaves the display; clearing the queue and held flags
     * keeps input from before the switch from carrying over.
     */
    protected void hideNotify() {
        Gl.gl.pauseApp();
        clrEvt();
    }

    protected void showNotify() {
        Gl.gl.startApp();
        clrEvt();
    }

    /**
     * Must run before any dirty or clean call, since it creates dirtyBits. Example: a
     * 128-pixel-wide screen gives gridCol (128+7)/8 = 16; a 130-pixel-high one gives gridRow 17.
     */
    public void initApp() {
        maxClipY = 127;
        maxClipRow = maxClipY / G_S;
        hotScrID = -1;
        rear = front = 0;
        gridCol = (Gl.sw + G_S - 1) / G_S;
        gridRow = (Gl.sh + G_S - 1) / G_S;
        dirtyBits = new int[gridRow];
        // init image for ui
        try {
            if (focusImg == null) focusImg = Image.createImage("/res/btFocus.png");
            if (bgImg == null) bgImg = Image.createImage("/res/btBg.png");
        } catch (IOException e) {
        }
        clrCt();
        // bt images
        Bt.setImg(focusImg, 21, 20, bgImg, 70, 24);
        inited = true;
    }

    public void paint(Graphics g) {
        // Clearing every bit after painting makes each set of dirty marks apply to exactly one
        // paint.
        paintCt(g);
        cleanScr();
    }

    /**
     * [0~getWidth()]
     */
    public static final void dirtyScr(int x, int y, int w, int h) {
        // No clamping: x and y must be non-negative and the rectangle must lie inside the grid, or
        // dirtyBits is indexed out of range; safeDirtyScr is the clamped form. Example: x=10, w=20
        // gives colx 1 and last column 29/8 = 3, so bits 1..3 (0b1110) are set in each covered
        // row.
        int rowy = y / G_S;
        int rowy2 = (y + h - 1) / G_S;
        int colx = x / G_S;
        int lastBit = 1 << (x + w - 1) / G_S;
        for (int i = rowy; i <= rowy2; i++) {
            int mask = 0;
            int l = 1 << colx;
            // Builds a contiguous mask by shifting a single bit from colx up to lastBit.
            for (; l <= lastBit; l <<= 1) mask |= l;
            dirtyBits[i] |= mask;
        }
    }

    /**
     * Takes grid coordinates, not pixels.
     */
    public static final void dirtyScr(int colx, int rowy) {
        dirtyBits[rowy] |= 1 << colx;
    }

    /**
     * Drops rectangles lying wholly above row 0, below maxClipRow, or left or right of the grid,
     * and trims the rest. Java division truncates toward zero, so y from -7 to -1 still lands in
     * row 0. Example: x=120, w=20 on 16 columns gives colx 15 and colx2 139/8 = 17, clamped to 15.
     */
    public static void safeDirtyScr(int x, int y, int w, int h) {
        int rowy = y / G_S;
        int rowy2 = (y + h - 1) / G_S;
        int colx = x / G_S;
        int colx2 = (x + w - 1) / G_S;

        // Rows below maxClipRow are never marked here, even when gridRow is larger.
        if (rowy > maxClipRow) return;
        if (rowy < 0) rowy = 0;
        if (rowy2 < 0) return;
        if (rowy2 > maxClipRow) rowy2 = maxClipRow;
        if (colx >= gridCol) return;
        if (colx < 0) colx = 0;
        if (colx2 < 0) return;
        if (colx2 >= gridCol) colx2 = gridCol - 1;
        int lastBit = 1 << colx2;
        for (int i = rowy; i <= rowy2; i++) {
            int mask = 0;
            int l = 1 << colx;
            for (; l <= lastBit; l <<= 1) mask |= l;
            dirtyBits[i] |= mask;
        }
    }

    /**
     * dirty whole screen
     */
    public static void dirtyScr() {
        // -1 sets every bit, so all columns of every row count as dirty.
        int i = gridRow - 1;
        for (; i >= 0; i--) dirtyBits[i] = -1;
        allDirty = true;
    }

    public static void cleanScr(int x, int y, int w, int h) {
        // Same unclamped cell range and preconditions as dirtyScr(x, y, w, h), but clears the bits
        // instead of setting them.
        int rowy = y / G_S;
        int rowy2 = (y + h - 1) / G_S;
        int colx = x / G_S;
        int lastBit = 1 << (x + w - 1) / G_S;
        for (int i = rowy; i <= rowy2; i++) {
            int mask = 0;
            int l = 1 << colx;
            for (; l <= lastBit; l <<= 1) mask |= l;
            dirtyBits[i] &= ~mask;
        }
    }

    /**
     * clean whole screen
     */
    public static void cleanScr() {
        int i = gridRow - 1;
        for (; i >= 0; i--) dirtyBits[i] = 0;
        allDirty = false;
    }

    public static boolean isRowDirty(int i) {
        return dirtyBits[i] != 0;
    }

    public static boolean isRowClean(int i) {
        return dirtyBits[i] == 0;
    }

    /**
     * whether the grid is dirty, x and y are in grid coord
     */
    public static final boolean isDirty(int x, int y) {
        // x is the column and y the row, both in cells.
        return (dirtyBits[y] & 1 << x) != 0;
    }

    /**
     * [0~maxClipY]
     */
    public static final boolean isDirty(int x, int y, int w, int h) {
        // Pixel coordinates, unclamped, with the same preconditions as dirtyScr; returns at the
        // first dirty cell found.
        int rowy = y / G_S;
        int rowy2 = (y + h - 1) / G_S;
        int colx = x / G_S;
        int colx2 = (x + w - 1) / G_S;
        for (int i = rowy; i <= rowy2; i++) {
            int bits = dirtyBits[i];
            for (int col = colx; col <= colx2; col++) if ((bits & 1 << col) != 0) return true;
        }
        return false;
    }

    /**
     * [0~getWidth()]
     */
    public static boolean isSafeDirty(int x, int y, int w, int h) {
        // Clamped like safeDirtyScr; a rectangle wholly outside the tracked area reports clean.
        int rowy = y / G_S;
        int rowy2 = (y + h - 1) / G_S;
        int colx = x / G_S;
        int colx2 = (x + w - 1) / G_S;
        if (rowy > maxClipRow) return false;
        if (rowy < 0) rowy = 0;
        if (rowy2 < 0) return false;
        if (rowy2 > maxClipRow) rowy2 = maxClipRow;
        if (colx >= gridCol) return false;
        if (colx < 0) colx = 0;
        if (colx2 < 0) return false;
        if (colx2 >= gridCol) colx2 = gridCol - 1;
        for (int i = rowy; i <= rowy2; i++) {
            int bits = dirtyBits[i];
            for (int col = colx; col <= colx2; col++) if ((bits & 1 << col) != 0) return true;
        }
        return false;
    }

    /**
     * [0~getWidth()]
     */
    public static final boolean sShowFr(Image img, int x, int y, int frX, int frY, int w, int h, boolean force) {
        // (x, y) is the centre of the drawn frame and (frX, frY) its top-left corner inside img.
        // Example: x=4, w=16 gives left -4; trimming makes w 12, frX grows by 4 and left becomes
        // 0, so only the visible part is tested and marked.
        int left = x - w / 2;
        int top = y - h / 2;
        int right = left + w - 1;
        int bottom = top + h - 1;
        if (top > maxClipY || bottom < 0 || left >= Gl.sw || right < 0) return false;
        if (top < 0) {
            h += top;
            frY -= top;
            top = 0;
        }
        if (left < 0) {
            w += left;
            frX -= left;
            left = 0;
        }
        // The bottom is clipped at maxClipY and the right edge at the screen width.
        if (bottom > maxClipY) h = (maxClipY - top) + 1;
        if (right >= Gl.sw) w = Gl.sw - left;
        if (!(force || allDirty || isDirty(left, top, w, h))) return false;
        // Marking the whole drawn rectangle turns a partial overlap into dirt on all its cells, so
        // later draws in the same pass that test these cells also redraw; forced draws leave the
        // marks alone.
        if (!force) dirtyScr(left, top, w, h);
        g.setClip(left, top, w, h);
        // Shifting by the frame origin and clipping to the rectangle shows only that frame of the
        // image.
        g.drawImage(img, left - frX, top - frY, Graphics.LEFT | Graphics.TOP);
        return true;
    }

    /**
     * [0~getWidth()]
     */
    public static final boolean showFr(Image img, int x, int y, int frX, int frY, int w, int h, boolean force) {
        // No clipping: the caller must keep the rectangle on the grid, because isDirty and
        // dirtyScr index it unchecked.
        int left = x - w / 2;
        int top = y - h / 2;
        if (force || allDirty || isDirty(left, top, w, h)) {
            if (!force) dirtyScr(left, top, w, h);
            g.setClip(left, top, w, h);
            g.drawImage(img, left - frX, top - frY, Graphics.LEFT | Graphics.TOP);
            return true;
        }
        return false;
    }

    /**
     * called when screen transited
     */
    protected void setScr() {
        // Run by switchScr after the ID changes; dirtying everything makes the new screen's first
        // paint complete, and the shared button and label colours are reset.
        tick = 0;
        dirtyScr();
        Bt.setColor(0xffffff, 0x402804, 0xffff00, 0x260e02, 0x404040);
        Stat.setColor(0, 0xB4B2BF);
    }

    /**
     * called when screen transited
     */
    protected void clrScr() {
        // Removes the old screen's controls and any pending control commands.
        clrCt();
        clrCtCmd();
    }

    public void hb() {
        // tick counts heartbeats since the last setScr; keyPressed stores it in actDnTick.
        tick++;
        hbCt();
    }

    public static void setScr(Gs s) {
        scr = s;
    }

    public static Gs getScr() {
        return scr;
    }

    public static void setScrID(int i) {
        hotScrID = i;
    }

    public static int getScrID() {
        return hotScrID;
    }

    public static void switchScr(int scrID, int tps, int viewP1, int viewP2)
    {
        // Order matters: the old screen is cleared before the ID changes, and queued input is
        // dropped so keys meant for it never reach the new one. setScr then runs on the object
        // last stored by setScr(Gs), because switchScr changes only the ID.
        viewParam1 = viewP1;
        viewParam2 = viewP2;
        // The ID is -1 on the first switch after initApp, so no clear is attempted.
        if (getScrID() != -1) getScr().clrScr();
        clrEvt();
        System.gc();
        setScrID(scrID);
        getScr().setScr();

        Gl.GThread.setTps(tps);
    }

    public static void addCt(Ct c) {
        // The slot is c.id and must be 0..15. ctrlNum counts calls and paintCt stops after ctrlNum
        // live slots, so each id should be added once between clrCt calls.
        int id = c.id;
        allCt[id] = c;
        aliveCt[id] = true;
        ctrlNum++;
        // request focus if first focusable ctrl
        if (focusSubs == -1) if (c.focusable()) if (uiType == TEXT_UI) requestFocus(id);
    }

    public static Ct getCt(int i) {
        return allCt[i];
    }

    public static boolean ctAlive(int i) {
        return aliveCt[i];
    }

    public static void requestFocus(int i) {
        // Clearing FOCUS dirties the old control and calls its lostFocus; setting it dirties the
        // new one. Slot i must hold a control.
        if (focusSubs >= 0) allCt[focusSubs].cf(Ct.FOCUS);
        focusSubs = i;
        allCt[focusSubs].sf(Ct.FOCUS);
    }

    public static void clrCtCmd() {
        ctCmd = 0;
    }

    public static boolean ctHasCmd(int i) {
        return (ctCmd & 1 << i) != 0;
    }

    public static void ctAgitated(int sub) {
        // Records the activation for ctHasCmd, then calls Gl.playSnd(1).
        ctCmd |= 1 << sub;
        Gl.playSnd(1);
    }

    public static void regHk(int sub, int i) {
        // Registers action i as the hotkey for slot sub, which acts on that slot regardless of
        // focus.
        ctHk[sub] = i;
    }

    private static void hbCt() {
    }

    /**
     * Live slots paint in id order, so higher ids draw over lower ones; hidden controls still
     * count toward ctrlNum, so the loop ends at the last live slot.
     */
    private static void paintCt(Graphics g) {
        int drawed = 0;
        g.setFont(Gl.sf);
        // paint controls
        for (int i = 0; i < CTRL_NUM; ++i) {
            if (aliveCt[i]) {
                if (!allCt[i].tf(Ct.HIDE)) allCt[i].paint(g);
                if (++drawed == ctrlNum) break;
            }
        }
    }

    /**
     * Routing order: hotkey first, then up/down focus movement in the text UI, then the focused
     * control.
     */
    private static void ctrlKeyPressed(int k) // k as hot key
    {
        for (int i = 0; i < CTRL_NUM; ++i) {
            // The first slot with a matching hotkey wins, and the key is consumed even when that
            // slot is empty.
            if (ctHk[i] == k) {
                if (aliveCt[i]) {
                    Ct c = allCt[i];
                    // Plain controls show pressed while the key is down; CHECK controls toggle
                    // PRESS on each press and ctrlKeyReleased leaves it, so PRESS holds the
                    // checked state.
                    if (!c.tf(Ct.CHECK)) c.sf(Ct.PRESS);
                    else if (c.tf(Ct.PRESS)) c.cf(Ct.PRESS);
                    else c.sf(Ct.PRESS);
                }
                return;
            }
        }
        if (ctrlNum <= 0) return;
        if (uiType == TEXT_UI) {
            int off = 0;
            int nextFocus = focusSubs;
            // determine direction
            if (k == Gl.ACT_UP) {
                off = -1;
            } else if (k == Gl.ACT_DN) {
                off = 1;
            }
            if (off != 0) {
                int nfc = 0;
                boolean next = false;
                // Steps one slot at a time with no wrap and stops at either end; nfc caps the walk
                // at CTRL_NUM steps. Example: focus on 2 with live focusable slots 0 and 5, DOWN
                // moves focus to 5; UP from 0 reaches -1 and focus stays.
                for (;;) {
                    nextFocus += off;
                    if (nextFocus >= CTRL_NUM) {
                        nextFocus = -1;
                        break;
                    } else if (nextFocus < 0) {
                        nextFocus = -1;
                        break;
                    } else {
                        if (aliveCt[nextFocus] && allCt[nextFocus].focusable()) {
                            next = true;
                            break;
                        }
                    }
                    if (++nfc >= CTRL_NUM) break;
                }
                // Up and down are consumed even when focus cannot move, so in the text UI the
                // focused control never receives them.
                if (next && nextFocus != focusSubs) {
                    requestFocus(nextFocus);
                    Gl.playSnd(1);
                } else nextFocus = -1;
                return; // eat key
            }
        }
        // give control to in-charge ctrl
        if (focusSubs >= 0) allCt[focusSubs].keyPressed(k);
    }

    private static void ctrlKeyReleased(int k) {
        for (int i = 0; i < CTRL_NUM; ++i) {
            if (ctHk[i] == k) {
                if (aliveCt[i]) {
                    Ct c = allCt[i];
                    // CHECK controls keep their toggled PRESS state on release.
                    if (!c.tf(Ct.CHECK)) c.cf(Ct.PRESS);
                }
                // The command is recorded whenever a hotkey matches, even for an empty slot.
                ctAgitated(i);
                return;
            }
        }
        if (focusSubs >= 0) allCt[focusSubs].keyReleased(k);
    }

    public static void clrCt() {
        for (int i = 0; i < CTRL_NUM; i++) {
            aliveCt[i] = false;
            allCt[i] = null;
            // -1 leaves the slot with no hotkey.
            ctHk[i] = -1;
        }
        ctrlNum = 0;
        focusSubs = -1;
    }

    public static synchronized void clrEvt() {
        front = rear = 0;
        // actDnTick is left as it was.
        for (int i = 0; i < Gl.ACT_NUM; i++) actDn[i] = false;
    }

    protected void keyPressed(int keycode) {
        // Key input is ignored while Gl.startCount is positive.
        if (Gl.startCount > 0) return;
        int act = Gl.getKeyAct(keycode);
        addEvt(KEY_PRESS, act, 0);
        // act indexes actDn, so Gl.getKeyAct must return 0..ACT_NUM-1. The event is queued before
        // control routing, so screen code sees the action even when a control consumes it.
        actDn[act] = true;
        actDnTick[act] = tick;
        ctrlKeyPressed(act);
    }

    protected void keyReleased(int keycode) {
        if (Gl.startCount > 0) return;
        int act = Gl.getKeyAct(keycode);
        addEvt(KEY_RELEASE, act, 0);
        actDn[act] = false;
        ctrlKeyReleased(act);
    }

    public static synchronized int getEvtNum() {
        // Counts ints, not events; each event uses two. Example: front=120, rear=4 gives
        // (4+128-120)%128 = 12 ints, which is 6 events.
        return (rear + EVENT_BUF_SIZE - front) % EVENT_BUF_SIZE;
    }

    // index 0 is for event type, index 1 is for event data
    public static synchronized void getEvt(int[] data) {
        // No empty check: the caller must first confirm getEvtNum() is at least 2.
        data[0] = eventBuf[front];
        front = (front + 1) % EVENT_BUF_SIZE;
        data[1] = eventBuf[front];
        front = (front + 1) % EVENT_BUF_SIZE;
    }

    public static synchronized void addEvt(int type, int data, int garbage) {
        int evtSize = 2;
        // drop oldest events while the buffer is full
        while (getEvtNum() + (evtSize) > EVENT_BUF_SIZE - 1) getEvt(temp);
        // write
        eventBuf[rear] = type;
        rear = (rear + 1) % EVENT_BUF_SIZE;
        eventBuf[rear] = data;
        rear = (rear + 1) % EVENT_BUF_SIZE;
    }

    public static class Stat extends Ct {              // static label or image; d[4] != 0 selects the medium font for labels
        /**
         * For a label d[4] is the font type and d[5] the text colour; for an image they are the
         * offset into the image.
         */
        private String label;
        private Image img;
        private static int normalC, normal2C; // color # for normal

        public static void setColor(int nc, int nc2) {
            normalC = nc;
            normal2C = nc2;
        }

        public Stat(int id, Image image, int x, int y, int w, int h, int imgX, int imgY) {
            // dataLink 2 gives d six entries, for d[4] and d[5].
            super(id, x, y, w, h, 2);
            setImage(image, imgX, imgY);
        }

        public Stat(int id, String s, int x, int y, int w, int h, int fontType, int textColor) {
            super(id, x, y, w, h, 2);
            setLabel(s, fontType, textColor);
        }

        public void setLabel(String s, int fontType, int textColor) {
            // Setting DIRTY and marking the rectangle makes the next paint redraw it even if
            // nothing else around it changed.
            sf(DIRTY);
            label = s;
            d[4] = fontType; // 0 means small font, otherwise medium font
            d[5] = textColor;

            img = null;
            dirtyScr(d[0], d[1], d[2], d[3]);
        }

        public void setImage(Image img, int imgX, int imgY) {
            sf(DIRTY);
            this.img = img;
            d[4] = imgX;
            d[5] = imgY;
            label = null;
            dirtyScr(d[0], d[1], d[2], d[3]);
        }

        public void paint(Graphics g) {
            int x = d[0], y = d[1], w = d[2], h = d[3];
            g.setClip(x, y, w, h);
            // The clip is set first, so text and image both stay inside the rectangle. Painting is
            // skipped unless the DIRTY flag is set or a covered cell is dirty. When only cells
            // triggered it, the whole rectangle is marked so overlapping draws repaint too.
            if (!(tf(DIRTY) || isDirty(x, y, w, h))) return;
            if (!tf(DIRTY)) dirtyScr(x, y, w, h);
            if (label != null) {

                int yofs;
                if (d[4] == 0) {
                    g.setFont(Gl.sf);
                    yofs = Gl.sfh;
                } else {
                    g.setFont(Gl.mf);
                    yofs = Gl.mfh;
                }
                g.setColor(normal2C);
                // A shadow is drawn 1 pixel right and down, then the body; the top is placed to
                // centre the font height, e.g. h=20 and height 12 put it at y+10-6 = y+4.
                g.drawString(label, x + w / 2 + 1, y + h / 2 - yofs / 2 + 1, Graphics.HCENTER | Graphics.TOP);

                // DEFAULT_COLOR selects the shared normalC from setColor instead of a per-label
                // colour.
                if (d[5] == DEFAULT_COLOR) g.setColor(normalC);
                else  {
                    g.setColor(d[5]);
                }
                g.drawString(label, x + w / 2, y + h / 2 - yofs / 2, Graphics.HCENTER | Graphics.TOP);
            } else if (img != null) {
                // The image is shifted so its pixel (d[4], d[5]) lands at (x, y); the clip shows a
                // w×h window from there.
                g.drawImage(img, x - d[4], y - d[5], Graphics.LEFT | Graphics.TOP);
            }
            cf(DIRTY);
        }

        public boolean focusable() {
            // Labels never take focus, so up/down navigation skips them.
            return false;
        }
    }

    public static class Bt extends Ct                        // button; image buttons keep image offsets in d[4]..d[7]
    {
        /**
         * fw and fh place the focus image left of the button and size the area dirtied when focus
         * is lost.
         */
        private static int fw, fh; // focus image size
        private static int bw, bh;
        public static int normalC, normal2C, hiliteC, hilite2C, disableC;
        // text label & image
        private String label;
        private Image img;

        public static void setColor(int nc, int nc2, int hc, int hc2, int disC) {
            normalC = nc;
            normal2C = nc2;
            hiliteC = hc;
            hilite2C = hc2;
            disableC = disC;
        }

        // for images
        public static void setImg(Image foc, int fwidth, int fheight, Image bg, int bwidth, int bheight) {
            fw = fwidth;
            fh = fheight;
            bw = bwidth;
            bh = bheight;
        }

        // ctor for image button
        public Bt(int id, Image img, int x, int y, int w, int h, int defX, int defY, int hiliX, int hiliY) {
            // dataLink 4: d[4], d[5] are the normal frame offset and d[6], d[7] the highlighted
            // frame offset in img.
            super(id, x, y, w, h, 4);
            d[4] = defX;
            d[5] = defY;
            d[6] = hiliX;
            d[7] = hiliY;
            label = null;
            this.img = img;
        }

        // ctor for text button
        public Bt(int id, String s, int x, int y, int w, int h) {
            // Text buttons have only d[0..3], so paint must take the label branch for them.
            super(id, x, y, w, h, 0);
            label = s;
            img = null;
        }

        public void setLabel(String text) {
            label = text;
            img = null;
            // DIRTY is not set here; the redraw relies on the grid marks, which Bt.paint also
            // tests.
            dirtyScr(d[0], d[1], d[2], d[3]);
        }

        public void paint(Graphics g) {
            int x = d[0], y = d[1], w = d[2], h = d[3];
            boolean focused = tf(FOCUS);

            // The clip covers the whole screen because the focus image lies outside the button
            // rectangle.
            g.setClip(0, 0, Gl.sw, Gl.sh);
            // return if button neither dirty nor should be cleaned
            if (!(tf(DIRTY) || isDirty(x - fw - 1, y, w + fw + 1, h))) return;

            if (label != null) {
                // background
                if (bgImg != null) {
                    g.drawImage(bgImg, x, y, Graphics.LEFT | Graphics.TOP);
                }
                // Focus Background
                if (focusImg != null && focused) {
                    // The focus image sits to the left of the button, vertically centred on it.
                    g.drawImage(focusImg, x - fw - 2, y + h / 2 - fh / 2, Graphics.LEFT | Graphics.TOP);
                }

                // draw text shadow
                if (!tf(DISABLE)) {
                    // The shadow is highlighted only when the button is pressed or focused in the
                    // text UI, while the body uses hiliteC whenever it is focused or pressed.
                    // Disabled buttons get no shadow.
                    if ((focused && uiType == TEXT_UI) || tf(PRESS)) g.setColor(hilite2C);
                    else g.setColor(normal2C);
                    g.drawString(label, x + w / 2 + 1, y + h / 2 - 6 + 1, Graphics.HCENTER | Graphics.TOP);
                }
                // text body
                if (!(focused || tf(PRESS))) {
                    if (tf(DISABLE)) g.setColor(disableC);
                    else g.setColor(normalC);
                } else g.setColor(hiliteC);
                // Uses a fixed 6-pixel offset rather than the font height; paintCt sets Gl.sf
                // before any control paints.
                g.drawString(label, x + w / 2, y + h / 2 - 6, Graphics.HCENTER | Graphics.TOP);
            } else { 
                // image button
                if (tf(PRESS) || (focused && uiType == TEXT_UI)) { // pressed or focused look
                    g.drawImage(img, x - d[6], y - d[7], Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawImage(img, x - d[4], y - d[5], Graphics.LEFT | Graphics.TOP);
                }
            }
            cf(DIRTY);
        }

        public void lostFocus() {
            if (focusImg != null) {
                // Marks the strip where the focus image was drawn so the next paint redraws behind
                // it; runs through cf(FOCUS).
                dirtyScr(d[0] - fw - 1, d[1] + d[3] / 2 - fh / 2, fw, fh);
            }
            System.err.println("bt " + id + " lost focus");
        }

        public void keyReleased(int k) {
            // Only the release of OK while focused records this button's command; the press alone
            // does nothing.
            if (tf(FOCUS) && k == Gl.ACT_OK) ctAgitated(id);
        }
    }

    public static class Ct {

        /**
         * d holds x, y, w, h in d[0..3], followed by dataLink extra ints that subclasses use.
         */
        public int id;
        public int d[];
        // flags
        private int flag = 0;
        public static final int HIDE = 0, DISABLE = 1, FOCUS = 2;
        public static final int PRESS = 3, DIRTY = 4, CHECK = 5;
        public static final int FLAG_NUM = 6;

        public Ct(int id, int x, int y, int w, int h, int dataLink) {
            this.id = id;
            d = new int[4 + dataLink];
            d[0] = x;
            d[1] = y;
            d[2] = w;
            d[3] = h;
            // New controls start DIRTY, so their first paint always draws them.
            sf(DIRTY);
        }

        public void sf(int sub) {
            // Besides updating flag through Gl.sb, setting HIDE marks the rectangle dirty so what
            // lies behind is repainted, and FOCUS or PRESS also set DIRTY.
            flag = Gl.sb(flag, sub);
            if (sub == HIDE) dirtyScr(d[0], d[1], d[2], d[3]);
            if (sub == FOCUS || sub == PRESS) sf(DIRTY);
        }

        public void cf(int sub) {
            // Clearing HIDE, FOCUS or PRESS sets DIRTY; clearing FOCUS also calls lostFocus, which
            // Bt uses to dirty its focus image area.
            flag = Gl.cb(flag, sub);
            if (sub == HIDE || sub == FOCUS || sub == PRESS) {
                sf(DIRTY);
            }
            if (sub == FOCUS) lostFocus();
        }

        public void nf(int sub) {
            flag = Gl.nb(flag, sub);
        }

        public boolean tf(int sub) {
            return Gl.tb(flag, sub);
        }

        public void paint(Graphics g) {
        }

        public boolean focusable() {
            // By default a control is focusable unless it is hidden or disabled; Stat overrides
            // this to never.
            return !(tf(HIDE) || tf(DISABLE));
        }

        public void lostFocus() {
        }

        public void keyPressed(int k) {
        }

        public void keyReleased(int k) {
        }
    }
}
