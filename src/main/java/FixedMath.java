/**
 * Fixed-point arithmetic with 12 fractional bits, so 4096 is 1.0; multiply and divide widen to
 * long before shifting.
 */
public final class FixedMath
{
  public static final int divide(int a, int b)
  {
    return (int)(((long) a << 12) / b);
  }
  
  public static final int multiply(int a, int b) {
    return (int)(((long) a * b) >> 12);
  }
  
  public static final int divideWhole(int x, int y) {
    return divide(x << 12, y << 12);
  }
  
  public static final int shift(int n, int s)
  {
    if (s > 0) return n << Math.abs(s);
    return n >> Math.abs(s);
  }
}
