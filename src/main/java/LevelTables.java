/**
 * Constant per-level tables: five-entry sizes and dimensions, seven-entry durations in two
 * lengths, three speed levels, four frame rates, and two rising curves of 10 and 25 steps.
 */
public final class LevelTables
{
  public static final int[] sizes = { 128, 140, 153, 166, 179 };
  public static final int[] widths = { 76, 76, 76, 89, 102 };
  
  public static final int[] sizesAlt = { 128, 140, 153, 166, 179 };
  
  public static final int[] heights = { 51, 51, 51, 64, 76 };
  
  public static final int[] durationsShort = { 2200, 2200, 2200, 2200, 2200, 2200, 2200 };
  
  public static final int[] durationsLong = { 2500, 2500, 2500, 2500, 2500, 2500, 2500 };
  
  public static final int[] speedLevels = { 10, 20, 35 };
  
  public static final int[] frameRates = { 52, 52, 52, 52 };
  
  public static final int[][] curves = { { 30, 60, 90, 120, 150, 200, 250, 300, 350, 400 }, { 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190, 200, 210, 220, 230, 240, 250 } };
  
  static { int[] unusedLow = { 73, 73, 73, 73 };
    
    int[] unusedHigh = { 190, 190, 190, 190 };
  }
}
