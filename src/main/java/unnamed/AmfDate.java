package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Milliseconds since 1970 (UTC) and a time zone field that AMF0 keeps but says to ignore.
 */
public final class AmfDate extends AmfValue {
  public final double time;
  public final short timeZone;

  public AmfDate(double time, short timeZone) {
    this.time = time;
    this.timeZone = timeZone;
  }

  @Override
  void write(DataOutputStream out) throws IOException {
    out.writeByte(11);
    out.writeDouble(time);
    out.writeShort(timeZone);
  }

  @Override
  public String toString() {
    return new java.util.Date((long) time).toString();
  }
}
