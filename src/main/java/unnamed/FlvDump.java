/*
 * Opens the file named by the first argument and reads the FLV header from it. It then reads tags
 * until readTag answers null and prints each tag's class, type, timestamp and body size, adding
 * the name and value for script tags. The finally block closes the file even when reading throws.
 */
package unnamed;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Example: prints an FLV file's header and tags.
 * Run: java -cp target/classes unnamed.FlvDump FILE.flv
 */
public final class FlvDump {

  public static void main(String[] args) throws Exception {
    final InputStream file = new FileInputStream(args[0]);
    try {
      final FlvInputStream in = new FlvInputStream(file);
      System.out.println(new FlvHeader(in));
      for (FlvTag tag = in.readTag(); tag != null; tag = in.readTag()) {
        System.out.print(tag.getClass().getSimpleName() + " type=" + tag.getTagType() + " time=" + tag.timestamp + "ms body="
            + tag.getBodySize() + " bytes");
        if (tag instanceof FlvScriptTag) {
          System.out.print(" " + ((FlvScriptTag) tag).name + " = " + ((FlvScriptTag) tag).value);
        }
        System.out.println();
      }
    } finally {
      file.close();
    }
  }
}
