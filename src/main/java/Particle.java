/**
 * One particle of a ParticleSystem. Times are in ms; cosine and sine are 15-bit fixed point.
 */
public final class Particle {
    boolean active;
    int age;
    int life;
    int x, y;
    int ax, ay;
    int limitMin, limitMax;
    int speed;
    int accel;
    int cosine, sine;
    Sprite frame;

    /**
     * A particle starts at age 0 each time it is switched on or off.
     */
    public final void setActive(boolean on) {
        active = on;
        // The age also goes back to 0 when the particle is switched off.
        age = 0;
    }
}
