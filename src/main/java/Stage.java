import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Runs the screen flow of a flow script (resource 0x10000; its header describes the format). The
 * shown nodes form a stack: a node opened over another keeps the one below alive, going to a node
 * cancels them all. Screens are updated, drawn and fed keys by Config; menus are built through
 * Config's callbacks. Load steps run within a time budget per update so a progress bar can move.
 */
public final class Stage {

    private final Config config;
    private final Hashtable script = new Hashtable();
    /**
     * Up to 8 nested nodes: a '^' move pushes over the current one, '<' pops, '>' empties the
     * stack and then pushes.
     */
    private final int[] stack = new int[8];
    private int depth;
    private int current = -1;
    private int previous = -1;
    private Menu menu;
    // one bit per load id whose steps have run and that is not unloaded since
    private int held;
    // id << 16 | step; ids from 256 on are the runtime steps of screen id - 256
    private int[] steps;
    private int done;
    private boolean booting = true;
    private boolean waiting;
    private boolean rebuild;
    private boolean shown;

    public Stage(int resId, Config config) {
        this.config = config;
        String[] lines = Platform.readLines(resId);
        String id = null;
        for (int i = 0; i < lines.length; i++) {
            String[] f = split(lines[i], ' ');
            if (f[0].equals("I")) {
                // Items are kept twice: by slot, for a chosen row's jump, and in file order, for
                // building the menu.
                script.put("i" + id + "/" + f[1], f);
                ((Vector) script.get("v" + id)).addElement(f);
            } else if (f[0].equals("B")) {
                script.put("B", f);
            } else {
                id = f[1];
                script.put("n" + id, f);
                script.put("v" + id, new Vector());
                // Screens keep their key=jump pairs from field 3 and other nodes from field 9,
                // after their menu fields.
                for (int k = f[0].equals("S") ? 3 : 9; k < f.length; k++) {
                    int eq = f[k].indexOf('=');
                    script.put("j" + id + "/" + f[k].substring(0, eq), f[k].substring(eq + 1));
                }
            }
        }
    }

    /**
     * The first calls run the boot load steps; then the current node's load steps, if any, or
     * Config's frame of the node and its menu's events.
     */
    public final void update(int dt) {
        String[] boot = (String[]) script.get("B");
        if (steps == null) {
            // Boot line: field 1 lists load ids, field 2 is the first jump and field 3 is the
            // expired jump.
            plan(boot[1], -1);
        }
        if (!load()) {
            // as outside play, frames spent loading do not count as trial time
            AppMain.inputBlocked = true;
            return;
        }
        if (booting) {
            booting = false;
            jump(boot[2]);
            return;
        }
        if (waiting) {
            waiting = false;
            show();
            // the time spent loading is not counted as a frame
            config.skipNextInput();
        }
        // A screen leaves the flag set; only build clears it.
        if (rebuild && menu != null) {
            show();
        }
        shown = false;
        frame(dt);
        // a node shown at once runs its first frame before it is drawn
        while (shown && !waiting) {
            shown = false;
            frame(0);
        }
    }

    /**
     * Config's frame of the current node, then its menu's events; either may move to another node.
     */
    private void frame(int dt) {
        // 0 means Config kept the frame, -1 hands it to the menu, and any other number is the key
        // of the node's jump.
        int result = config.handleKey(current, dt);
        if (result == 0) {
            return;
        }
        if (result != -1) {
            jump(jumpOf(current, "" + result));
            return;
        }
        int[] event = menu != null ? menu.update(dt) : null;
        if (event == null) {
            return;
        }
        // Type 1 picks slot event[1]; type 0 is a command, and the left soft key's command selects
        // the highlighted row.
        if (event[0] == 1
                || event[0] == 0 && event[1] == menu.commands[0] && menu.selectedIndex >= 0) {
            int slot = event[0] == 1 ? event[1] : menu.selectedIndex;
            // the soft key does not toggle a check box as fire does
            if (event[0] == 0 && menu.slotTypes[slot] == 2) {
                menu.itemStates[slot] ^= 1;
            }
            String[] item = (String[]) script.get("i" + current + "/" + slot);
            if (menu.itemActions[slot] > 0) {
                config.onMenuAction(menu.itemActions[slot]);
            }
            // A row without its own jump falls back to the node's "*" jump.
            jump(item != null ? item[7] : jumpOf(current, "*"));
        } else if (event[0] == 0 && event[1] == 5) {
            jump(jumpOf(current, "5"));
        }
    }

    /**
     * 0 to 100 while the boot load steps run, then -1 for good.
     */
    public final int getProgress() {
        if (!booting) {
            return -1;
        }
        // Example: 3 of 12 steps done gives 25.
        return steps == null || steps.length == 0 ? 0 : done * 100 / steps.length;
    }

    public final void draw(Graphics g) {
        if (waiting) {
            // The max keeps a node with no steps from dividing by zero.
            config.drawProgress(g, done * 100 / Math.max(1, steps.length));
        } else if (menu != null) {
            config.paintOverlay(0, g, menu);
        } else {
            config.paintScreen(current, g);
        }
    }

    public final void handleInput(int keyCode, int type) {
        // Keys pressed during loads are dropped, not queued.
        if (booting || waiting) {
            return;
        }
        if (menu != null) {
            menu.handleInput(keyCode, type);
        }
        config.handlePointer(current, keyCode, type, 0);
    }

    /**
     * Resume after an interruption: play and the hub open their pause menu on the next update,
     * other nodes restart their music.
     */
    public final void moveUp() {
        config.setPaused(false);
        config.markBackPending();
    }

    /**
     * The trial time is up: takes the script's expired jump.
     */
    public final void moveDown() {
        jump(((String[]) script.get("B"))[3]);
    }

    /**
     * The district changed: the shown menu is built again with the new texts.
     */
    public final void release() {
        rebuild = true;
    }

    /**
     * Takes the first alternative whose condition holds: runs its actions, then its move.
     */
    private void jump(String jump) {
        // Example: "c2&!4?11+>5|>3" runs action 11 and goes to node 5 when category 2 is available
        // and option 4 is off; otherwise it goes to node 3. A null or empty jump does nothing.
        String[] alts = split(jump == null ? "" : jump, '|');
        for (int i = 0; i < alts.length; i++) {
            int q = alts[i].indexOf('?');
            // Without '?', q is -1, so substring(q + 1) takes the whole text and the alternative
            // always holds.
            if (q < 0 || test(alts[i].substring(0, q))) {
                String[] parts = split(alts[i].substring(q + 1), '+');
                for (int k = 0; k < parts.length - 1; k++) {
                    config.onMenuAction(num(parts[k]));
                }
                String move = parts[parts.length - 1];
                char op = move.charAt(0);
                // The node below is entered as returned to, so its runtime steps do not run again.
                if (op == '<') {
                    config.onCancel(stack[--depth]);
                    enter(stack[depth - 1], false);
                } else if (op == '>' || op == '^') {
                    if (op == '>') {
                        while (depth > 0) {
                            config.onCancel(stack[--depth]);
                        }
                    } else if (node(current)[0].equals("S")) {
                        // the screen below waits under the new node
                        config.setPaused(true);
                    }
                    stack[depth++] = num(move.substring(1));
                    enter(stack[depth - 1], true);
                }
                // A matching alternative ends the search even when its move is none of < > ^.
                return;
            }
        }
    }

    private boolean test(String cond) {
        String[] c = split(cond, '&');
        for (int i = 0; i < c.length; i++) {
            boolean not = c[i].charAt(0) == '!';
            String s = not ? c[i].substring(1) : c[i];
            // "-" always holds, c<n> asks for category n and any other number is an option; '!'
            // wants it off. An empty condition holds.
            if (!s.equals("-") && (s.charAt(0) == 'c'
                    ? Config.isCategoryAvailable(num(s.substring(1)))
                    : config.isOptionEnabled(num(s))) == not) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes id the current node and plans its load steps; a screen opened anew, not returned to,
     * also runs its runtime steps.
     */
    private void enter(int id, boolean opened) {
        if (menu != null) {
            menu.dispose();
            menu = null;
        }
        previous = current;
        current = id;
        String[] f = node(id);
        plan(f[2], opened && f[0].equals("S") ? id : -1);
        // waiting stays set if the steps outlast this call's budget; update then shows the node
        // once load finishes.
        waiting = true;
        if (load()) {
            waiting = false;
            show();
        }
    }

    /**
     * Unloads the held load ids the node does not list, then queues the steps of those it lists
     * and does not hold, then the runtime steps of screen (none when -1).
     */
    private void plan(String loads, int screen) {
        String[] ids = split(loads, '.');
        int want = 0;
        for (int i = 0; i < ids.length; i++) {
            // Only ids 0 to 7 are ever unloaded below.
            want |= 1 << num(ids[i]);
        }
        for (int i = 0; i < 8; i++) {
            if ((held & ~want & 1 << i) != 0) {
                config.onUnloadStep(i);
            }
        }
        held &= want;
        int[] counts = new int[ids.length];
        int total = 0;
        for (int i = 0; i < ids.length; i++) {
            int id = num(ids[i]);
            // A repeated or already held id adds no steps.
            if ((held & 1 << id) == 0) {
                held |= 1 << id;
                counts[i] = config.getSlotCount(id);
                total += counts[i];
            }
        }
        int runtime = screen < 0 ? 0 : config.getProgress(screen);
        steps = new int[total + runtime];
        done = 0;
        int n = 0;
        for (int i = 0; i < ids.length; i++) {
            for (int k = 0; k < counts[i]; k++) {
                // Example: load id 3, step 5 gives 0x30005; step numbers must fit 16 bits.
                steps[n++] = num(ids[i]) << 16 | k;
            }
        }
        for (int k = 0; k < runtime; k++) {
            // + binds before <<: screen 33, step 2 gives 289 << 16 | 2.
            steps[n++] = screen + 256 << 16 | k;
        }
    }

    /**
     * Runs steps for up to 40 ms, at least one, and one a frame while booting so the loading bar
     * moves; true when none is left. A step is counted before
     * it runs, so one that throws is not repeated.
     */
    private boolean load() {
        long start = System.currentTimeMillis();
        while (done < steps.length) {
            int id = steps[done] >> 16;
            int step = steps[done++] & 0xffff;
            if (id >= 256) {
                config.loadRuntimeData(id - 256, step);
            } else {
                config.onLoadStep(id, step);
            }
            if (booting || System.currentTimeMillis() - start > 40) {
                break;
            }
        }
        return done >= steps.length;
    }

    /**
     * Shows the current node once loaded.
     */
    private void show() {
        if (node(current)[0].equals("M")) {
            build();
        } else {
            Platform.clearSoftKeys();
        }
        config.setPaused(false);
        config.enterScreen(previous, current, menu);
        shown = true;
    }

    /**
     * Builds the current node's menu: its title, the rows Config allows and whose condition holds,
     * style, state and bounds, Select on the left soft key and Back on the right where allowed.
     */
    private void build() {
        rebuild = false;
        if (menu != null) {
            menu.dispose();
        }
        String[] f = node(current);
        Vector items = (Vector) script.get("v" + current);
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            // The row count is the highest slot plus one over all rows, hidden ones too, so slot
            // numbers stay the menu's indices.
            count = Math.max(count, num(((String[]) items.elementAt(i))[1]) + 1);
        }
        Menu m = new Menu();
        config.buildMenu(current, m, num(f[3]), count, num(f[4]));
        Config.setLabel(m, config.getLabel(current, num(f[5]), -1), null, 1);
        for (int i = 0; i < items.size(); i++) {
            String[] it = (String[]) items.elementAt(i);
            int slot = num(it[1]);
            // A row whose condition fails leaves its slot empty.
            if (test(it[6])) {
                String text = config.getLabel(current, num(it[3]), slot);
                config.setItem(current, m, slot, num(it[2]), text, null, null, num(it[4]));
                config.setFrame(m, num(it[5]), slot);
            }
        }
        Config.setNodeState(m, num(f[6]));
        config.applyNodeState(current, m, num(f[7]));
        config.layoutNode(m);
        m.commands[0] = num(f[8]);
        // 5 marks Back on the right soft key; -1 leaves that key without a command.
        m.commands[1] = Config.isNavigationKey(current) && jumpOf(current, "5") != null ? 5 : -1;
        m.activate();
        menu = m;
    }

    private String[] node(int id) {
        return (String[]) script.get("n" + id);
    }

    private String jumpOf(int id, String key) {
        return (String) script.get("j" + id + "/" + key);
    }

    private static int num(String s) {
        // "-" stands for -1 in any numeric field.
        return s.equals("-") ? -1 : Integer.parseInt(s);
    }

    /** The trimmed, non-empty parts of s between the separators c. */
    private static String[] split(String s, char c) {
        Vector v = new Vector();
        // Empty parts from doubled or edge separators are dropped; an empty s gives an empty
        // array.
        for (int start = 0, end; start < s.length(); start = end + 1) {
            end = s.indexOf(c, start);
            if (end < 0) {
                end = s.length();
            }
            String part = s.substring(start, end).trim();
            if (part.length() > 0) {
                v.addElement(part);
            }
        }
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }
}
