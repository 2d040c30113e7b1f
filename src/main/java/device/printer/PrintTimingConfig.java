/*
 * Holds speed-dependent delay factors and converts values between precision units.
 * configureForSpeed replaces the constructor's delay set with one of five speed tiers.
 * computeDelay multiplies a count by the factor for an operation type to give extra wait time.
 * scaleForResolution rescales a value between precisions whose first unit is printDpi.
 */
package device.printer;

import java.util.Properties;

public final class PrintTimingConfig {
  private int errorCode = 0;
  private int lastErrorCode = 0;
  private int widthFactor = 1;
  private int heightFactor = 1;
  private int pulseDelay = 0;
  private int baseDelay = 0;
  private int lineDelay = 0;
  private int stepDelay = 0;
  private int feedDelay = 0;
  private int dotFactor = 0;
  private int bandDelay = 0;
  private int cutterDelay = 0;
  public int timeoutLimit = 900;
  public PayloadSource source;
  public int offset = 0;
  public Properties properties = new Properties();
  public StringBuffer logBuffer = new StringBuffer();
  public StringBuffer traceBuffer = new StringBuffer();
  private int baseResolution;
  private int printDpi;

  public PrintTimingConfig(PayloadSource source) {
    this.offset = 0;
    this.timeoutLimit = 900;
    this.baseDelay = 10;
    this.lineDelay = 15;
    this.stepDelay = 500;
    this.feedDelay = 600;
    this.pulseDelay = 100;
    this.dotFactor = 2;
    this.bandDelay = 300;
    this.cutterDelay = 700;
    this.source = source;
    // Both fields start at 2032. printDpi becomes the table entry for precision 1 in
    // scaleForResolution.
    this.printDpi = this.baseResolution = 2032;
  }

  /**
   * Precisions are 1-based indices into precisionDpis. Equal precisions, or one beyond the table,
   * return the value unchanged. A precision below 1 with the two unequal indexes below the table
   * and throws ArrayIndexOutOfBoundsException.
   */
  private static int scaleByPrecision(int fromPrecision, int toPrecision, int value, int baseUnit) {
    int[] precisionDpis = new int[]{baseUnit, 14400, 10000, 25400};
    int from = fromPrecision - 1;
    int to = toPrecision - 1;
    if(from != to && from < precisionDpis.length && to < precisionDpis.length) {
      // Scale with doubled precision and round half up
      int scaled = value * (precisionDpis[to] << 1) / precisionDpis[from];
      value = (scaled >> 1) + (scaled & 1);
    }

    return value;
  }

  /**
   * Tiers are at most 100, at most 200, at most 250, at most 300, and above. No tier restores the
   * constructor's starting values.
   */
  public final void configureForSpeed(int speed) {
    if(speed <= 100) {
      this.baseDelay = 5;
      this.lineDelay = 60;
      this.stepDelay = 1200;
      this.feedDelay = 1350;
      this.pulseDelay = 200;
      this.dotFactor = 6;
      this.bandDelay = 600;
      this.cutterDelay = 1350;
    } else if(speed <= 200) {
      this.baseDelay = 2;
      this.lineDelay = 25;
      this.stepDelay = 950;
      this.feedDelay = 1025;
      this.pulseDelay = 150;
      this.dotFactor = 3;
      this.bandDelay = 400;
      this.cutterDelay = 800;
    } else {
      this.baseDelay = 1;
      this.lineDelay = 15;
      if(speed <= 250) {
        this.stepDelay = 600;
        this.feedDelay = 850;
        this.pulseDelay = 100;
        this.dotFactor = 2;
        this.bandDelay = 300;
        this.cutterDelay = 700;
      } else if(speed <= 300) {
        this.stepDelay = 725;
        this.feedDelay = 775;
        this.pulseDelay = 100;
        this.dotFactor = 2;
        this.bandDelay = 300;
        this.cutterDelay = 700;
      } else {
        this.stepDelay = 550;
        this.feedDelay = 600;
        this.pulseDelay = 100;
        this.dotFactor = 2;
        this.bandDelay = 300;
        this.cutterDelay = 700;
      }
    }
  }

  public final int scaleForResolution(int fromPrecision, int toPrecision, int value) {
    return scaleByPrecision(fromPrecision, toPrecision, value, this.printDpi);
  }

  public final void setErrorState() {
    this.errorCode = 203;
    this.lastErrorCode = 203;
    this.widthFactor = 1;
    this.heightFactor = 1;
  }

  /**
   * Unknown types give 0. The arithmetic is done in int and only then widened to long. For type 1
   * the division comes first, so a param of 25 gives 2 * baseDelay, and a param below 10 gives 0.
   */
  public final long computeDelay(int opType, int param) {
    long delay = 0L;
    switch(opType) {
    case 1:
      delay = param / 10 * this.baseDelay;
      break;
    case 2:
      delay = param * this.lineDelay;
      break;
    case 3:
      delay = param * this.stepDelay;
      break;
    case 4:
      delay = param * this.feedDelay;
      break;
    case 5:
      delay = param * this.pulseDelay;
      break;
    case 6:
      // Example: a param of 1000 with dotFactor 2 gives 2000 / 512 = 3.
      delay = param * this.dotFactor / 512;
      break;
    case 7:
      delay = param * this.bandDelay;
      break;
    case 8:
      delay = param * 180;
      break;
    case 9:
      delay = param << 1;
      break;
    case 10:
      delay = param * this.cutterDelay;
      break;
    case 11:
      delay = param * 250;
    }

    return delay;
  }
}
