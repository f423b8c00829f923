/** The game in play, found and driven as a player would drive it, for the play tests. */
final class Play {
    static Object menu;
    static ItemSelector play;

    /** Finds the game controller and its play object once screen 33 shows. */
    static void enter() {
        menu = Game.field(Game.field(Game.stage(), "config"), "controller");
        play = (ItemSelector) Game.field(menu, "playScreen");
    }

    /** Presses fire once the hanging floor would land within (positive limit) or further than (negative) that far from the top floor. */
    static void drop(final int limit) {
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                Slot p = ((Slot[]) Game.field(play, "pieces"))[0];
                if (p.getPhase() != 1 && p.getPhase() != 6) {
                    return false;
                }
                int off = Math.abs(landingOffset(p));
                // A positive limit waits for a landing within it, 0 takes any landing, and a
                // negative limit waits for one further than -limit.
                return limit > 0 ? off < limit : limit == 0 || off > -limit;
            }
        }, 10000);
        Game.key(Game.FIRE);
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                int phase = ((Slot[]) Game.field(play, "pieces"))[0].getPhase();
                // Waits for the piece to leave phases 1, 2 and 6, so the next drop does not act on
                // the same piece.
                return phase != 1 && phase != 2 && phase != 6;
            }
        }, 5000);
    }

    /** Where the floor would land if dropped now, from the top floor's centre, by the fall rule of ItemSelector.update. */
    static int landingOffset(Slot p) {
        int floors = play.getStageIndex();
        // With no floors there is nothing to aim at, so any place counts as 0.
        if (floors == 0) {
            return 0;
        }
        // The stack holds at most five slots; the top floor is in slot min(4, floors - 1).
        Slot top = ((Slot[]) Game.field(play, "stack"))[Math.min(4, floors - 1)];
        double d = p.getY() - (top.getY() - 182 + ItemSelector.laneGap / 2);
        double vy = p.getTargetY() / (double) ItemSelector.laneGap;
        // Landing time from the quadratic fall; with vy 0 and d 2500, t = 50 * sqrt(100) = 500.
        double t = 50 * (vy + Math.sqrt(vy * vy + d / 25));
        return (int) (p.getX() + p.getTargetX() * t / 256 - top.getX());
    }

    static void waitPanel(final int state) {
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                // The panel counts as shown once animVal reaches 333 in that state.
                return ((Integer) Game.field(menu, "state")).intValue() == state
                        && ((Integer) Game.field(menu, "animVal")).intValue() == 333;
            }
        }, 15000);
    }
}
