/**
 * Holds one shared array of ints, created with 26 slots on the first getInstance call, which
 * callers fill by index. load copies its array into slots 6 onward and puts its scalars in slots
 * 0, 1, 4 and 5, while clear zeroes only slots 0 and 1. writeTo and readFrom store the array with
 * a length prefix, and readFrom replaces the array with one of the stored length.
 */
public final class Transform {
    private static Transform instance = null;
    private int[] values = new int[26];

    protected Transform() {
        this.clear();
    }

    public static Transform getInstance() {
        if(instance == null) {
            instance = new Transform();
        }

        return instance;
    }

    public final void clear() {
        this.values[0] = 0;
        this.values[1] = 0;
    }

    public final StreamBuffer writeTo(StreamBuffer s) {
        s.writeInt(this.values.length);

        for(int i = 0; i < this.values.length; ++i) {
            s.writeInt(this.values[i]);
        }

        return s;
    }

    public final StreamBuffer readFrom(StreamBuffer s) {
        this.values = new int[s.readInt()];

        for(int i = 0; i < this.values.length; ++i) {
            this.values[i] = s.readInt();
        }

        return s;
    }

    public final void setValue(int index, int value) {
        this.values[index] = value;
    }

    public final int getValue(int at) {
        return this.values[at];
    }

    public final void load(int[] p, int second, int first, int left, int top) {
        for(int i = 0; i < p.length; ++i) {
            int value = p[i];
            this.values[i + 6] = value;
        }

        this.values[0] = first;
        this.values[1] = second;
        this.values[4] = left;
        this.values[5] = top;
    }
}
