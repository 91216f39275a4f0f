/*
 * Script-data tag whose body is parsed into an AMF name and value. The constructor lets FlvTag
 * read the header and body, then decodes two AMF values from the body bytes: the first becomes
 * name and the second becomes value. Because bodyBytes is already filled for parsed tags,
 * encodeBody runs only for tags without stored body bytes, so changing name or value on a parsed
 * tag does not change getBodyBytes. Copies and clones both go through copyWithValue.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class FlvScriptTag extends FlvTag implements Cloneable {
  public String name;
  public AmfValue value;

  @Override
  public final Object clone() throws CloneNotSupportedException {
    return copyWithValue();
  }

  @Override
  public final FlvTag copy() {
    return copyWithValue();
  }

  public FlvScriptTag(ByteSource source) throws IOException, FlvFormatException {
    super(source);
    DataInputStream dataInputStream = null;
    try {
      dataInputStream = new DataInputStream(new ByteArrayInputStream(bodyBytes));
      // If the first value is of another AMF type, this cast throws ClassCastException.
      this.name = ((AmfString) FlvFormat.readAmfValue(dataInputStream)).value;
      this.value = FlvFormat.readAmfValue(dataInputStream);
    } finally {
      if (dataInputStream != null) {
        dataInputStream.close();
      }
    }
  }

  @Override
  public final byte getTagType() {
    // 0x12 is 18, the type value that readTag dispatches to this class.
    return 0x12;
  }

  @Override
  protected final byte[] encodeBody() {
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    final DataOutputStream dataOutputStream = new DataOutputStream(baos);
    try {
      dataOutputStream.write(new AmfString(this.name).encode());
      dataOutputStream.write(this.value.encode());
    } catch (IOException e) {
      // ignored
    }
    return baos.toByteArray();
  }

  private FlvScriptTag copyWithValue() {
    // super.copy duplicates the byte arrays, and value gets its own copy() call so the copy does
    // not hold the same AMF object.
    final FlvScriptTag copy = (FlvScriptTag) super.copy();
    copy.value = value.copy();
    return copy;
  }

  @Override
  public final int hashCode() {
    int hashCode = super.hashCode();
    hashCode *= 31;
    hashCode += (value == null) ? 0 : value.hashCode();
    hashCode *= 31;
    hashCode += (name != null) ? name.hashCode() : 0;
    return hashCode;
  }

  @Override
  public final boolean equals(Object object) {
    // Base-class fields are compared first; value and name are then compared, and each counts as
    // equal when it is null on both sides.
    boolean equal = true;
    if (this == object) {
      equal = true;
    } else if (!super.equals(object)) {
      equal = false;
    } else if (!(object instanceof FlvScriptTag)) {
      equal = false;
    } else {
      final FlvScriptTag other = (FlvScriptTag) object;
      if (value == null) {
        if (other.value != null) {
          return false;
        }
      } else if (!value.equals(other.value)) {
        return false;
      }
      if (name == null) {
        if (other.name != null) {
          equal = false;
        }
      } else if (!name.equals(other.name)) {
        equal = false;
      }
    }
    return equal;
  }
}
