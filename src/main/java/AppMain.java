/*
 * Runs the game loop of an abstract MIDlet by queuing itself with Display.callSerially, so each
 * run call does one frame on the display thread and then queues the next. The first run allocates
 * the eight-slot frame-time buffer, starts the engine and sets game state 2. Later runs apply a
 * pending resume, derive a smoothed tick for update, and add frame time toward a TrialMenu
 * timeout. startApp, pauseApp and destroyApp set flags that run reads, and subclasses supply draw,
 * update, handleInput and setGameState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class AppMain extends MIDlet implements Runnable {
    private long lastTime;
    private int sampleIndex;
    private int[] frameTimes;
    private int accumulator;
    private boolean started, initialized;
    protected boolean destroyRequested;
    /**
     * repaintQueued is changed under this object's monitor; it stays true while the loop keeps
     * queuing itself and is cleared only when the loop stops, so startApp queues a loop only when
     * none is pending.
     */
    private boolean destroyForced, paused, resumePending, repaintQueued;
    static AppMain instance;
    static boolean inputBlocked;
    static Canvas canvas;

    protected AppMain() {
        instance = this;
        Platform.register(this);
    }

    public void run() {
        try {
            try {
                if (!initialized) {
                    frameTimes = new int[8];
                    resetTiming();
                    Platform.initEngine();
                    setGameState(2);
                    initialized = true;
                }

                if (resumePending) {
                    setGameState(1);
                    Platform.setPhase(1);
                    paused = false;
                    resumePending = false;
                    Platform.flushFrame();
                }

                if (!paused && !destroyRequested) {
                    long now = System.currentTimeMillis();
                    int delta = (int) (now - lastTime);
                    lastTime = now;

                    // running sum over the last 8 frame times, each capped at 500 ms
                    accumulator -= Math.min(frameTimes[sampleIndex], 500);
                    accumulator += Math.min(delta, 500);
                    // The slot keeps the uncapped delta, so the removal step caps it again and
                    // subtracts exactly what was once added.
                    frameTimes[sampleIndex] = delta;
                    sampleIndex = (sampleIndex + 1) & 7;

                    // tick is the mean of the capped samples: eight 40 ms frames sum to 320 and
                    // give 40, and one 2000 ms stall then swaps a 40 for 500, giving 780 and a
                    // tick of 97.
                    int tick = accumulator >> 3;

                    if (!inputBlocked) {
                        TrialMenu tm = Platform.getTrialMenu();
                        // sampleIndex has already advanced, so the slot just written is one behind
                        // it, wrapping from 0 to 7; that raw delta is what the timeout adds up.
                        int lastIdx = sampleIndex - 1;
                        if (lastIdx < 0)
                            lastIdx = 7;
                        int lastDelta = frameTimes[lastIdx];
                        if (tm.exitRequested && tm.timeoutMillis != 0) {
                            tm.pending += lastDelta;
                            // Once the summed time passes timeoutMillis, the trial menu moves to
                            // screen 1, stops counting and the game enters state 5.
                            if (tm.pending > tm.timeoutMillis) {
                                tm.screenIndex = 1;
                                tm.exitRequested = false;
                                instance.setGameState(5);
                            }
                        }
                    }
                    inputBlocked = false;

                    Platform.updateFrame();
                    update(tick);
                    Platform.setPhase(2);
                    Platform.flushFrame();
                }

                Thread.yield();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            // Inside finally, the next frame is queued even when this one threw; a paused or
            // destroying loop instead stops and clears the queued flag.
            if (!destroyRequested && !paused) {
                Display.getDisplay(this).callSerially(this);
            } else {
                synchronized (this) {
                    repaintQueued = false;
                }
            }
        }
        // A non-forced destroy finishes here, after the loop has stopped queuing; a forced one has
        // already torn down in destroyApp.
        if (destroyRequested && !destroyForced) {
            Platform.releaseAll();
            Platform.shutdownEngine();
            setGameState(3);
            notifyDestroyed();
        }
    }

    protected void destroyApp(boolean force) {
        destroyForced = force;
        destroyRequested = true;
        // Without force only the flags change; the next run does the teardown and calls
        // notifyDestroyed.
        if (force) {
            Platform.releaseAll();
            Platform.shutdownEngine();
            setGameState(3);
            return;
        }
    }

    protected void pauseApp() {
        if (!paused) {
            Platform.suspendEngine();
            Platform.releaseAll();
            setGameState(0);
            Platform.setPhase(0);
            paused = true;
        }
    }

    protected void startApp() {
        if (started && paused) {
            // Resetting lastTime keeps the paused interval from counting as one long frame.
            lastTime = System.currentTimeMillis();
            resumePending = true;
            synchronized (this) {
                if (paused && !repaintQueued) {
                    repaintQueued = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
        } else if (!started) {
            Platform.startEngine(true);
            synchronized (this) {
                if (!repaintQueued) {
                    repaintQueued = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            started = true;
        }
    }

    public abstract void draw(Graphics g);

    public abstract void update(int dt);

    public abstract void handleInput(int action, int key);

    public abstract void setGameState(int state);

    public final void resetTiming() {
        lastTime = System.currentTimeMillis();
        sampleIndex = 0;
        for (int i = 0; i < 8; i++)
            frameTimes[i] = 0;
        accumulator = 0;
    }

    /**
     * A successful request is followed by a non-forced destroy, so the app winds down on its next
     * frame; an exception from either call yields false.
     */
    public static boolean openUrl(String url) {
        boolean ok = true;
        try {
            instance.platformRequest(url);
            instance.destroyApp(false);
        } catch (Exception ex) {
            ok = false;
        }
        return ok;
    }
}
