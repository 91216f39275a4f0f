/*
 * Builds FLV byte streams by hand and reads them back through FlvInputStream, checking the header
 * signature, tag types, extended timestamps, codec header sizes, AMF0 script data and re-encoding.
 * The tag, flv and metaData helpers lay the bytes out directly with DataOutputStream, so
 * expectations rest on bytes written here; only the header after the signature is copied from
 * FlvHeader. Each stream is read in order: readHeader first, then readTag or readBody once per
 * tag.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class FlvLibraryTest {

  // One tag as the format lays it out: header with extended timestamp byte, data, previous tag size.
  private static byte[] tag(int type, int timestamp, byte[] data) throws IOException {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(type);
    out.write(new byte[] { (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length });
    // The low 24 bits come first and the top byte last, so 0x010001F4 is written as 00 01 F4 01.
    out.write(new byte[] { (byte) (timestamp >> 16), (byte) (timestamp >> 8), (byte) timestamp, (byte) (timestamp >>> 24) });
    out.write(new byte[3]);
    out.write(data);
    // 11 is the tag header size, so an 8-byte video payload records 19.
    out.writeInt(11 + data.length);
    return bytes.toByteArray();
  }

  private static FlvInputStream flv(byte[] signature, byte[]... tags) throws IOException {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    bytes.write(signature);
    // The caller's three signature bytes replace the first three of a default header, and the four
    // zero bytes that follow are the first previous-tag-size field.
    bytes.write(Arrays.copyOfRange(new FlvHeader().headerBytes, 3, 9));
    bytes.write(new byte[4]);
    for (byte[] tag : tags) {
      bytes.write(tag);
    }
    return new FlvInputStream(new ByteArrayInputStream(bytes.toByteArray()));
  }

  // onMetaData with an ECMA array {duration: 12.5, stereo: true}, written by hand after AMF0.
  private static byte[] metaData() throws IOException {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final DataOutputStream out = new DataOutputStream(bytes);
    // AMF0 markers: 2 is a string, 8 an ECMA array with a 4-byte count, 0 an 8-byte double, 1 a
    // one-byte boolean, and an empty name followed by 9 ends the array.
    out.writeByte(2);
    out.writeShort(10);
    out.writeBytes("onMetaData");
    out.writeByte(8);
    out.writeInt(2);
    out.writeShort(8);
    out.writeBytes("duration");
    out.writeByte(0);
    out.writeDouble(12.5);
    out.writeShort(6);
    out.writeBytes("stereo");
    out.writeByte(1);
    out.writeByte(1);
    out.writeShort(0);
    out.writeByte(9);
    return bytes.toByteArray();
  }

  @Test
  public void headerChecksSignature() throws Exception {
    final FlvInputStream good = flv("FLV".getBytes(), tag(18, 0, metaData()));
    // A good signature gives 9, the length of the header built here, and the script tag after it
    // reads as FlvScriptTag.
    assertEquals(9, good.readHeader(new FlvDataSource()));
    assertTrue(good.readTag() instanceof FlvScriptTag);
    try {
      flv("FLX".getBytes()).readHeader(new FlvDataSource());
      // A bad signature must throw before any tag is read.
      fail();
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Invalid FLV signature"));
    }
  }

  @Test
  public void readsTagsWithExtendedTimestampAndExtraHeader() throws Exception {
    // Video (9): AVC key frame, so 5 extra header bytes; audio (8): AAC, so 2.
    final byte[] video = { 0x17, 1, 0, 0, 0, 10, 11, 12 };
    final byte[] audio = { (byte) 0xAF, 1, 20, 21 };
    final FlvInputStream in = flv("FLV".getBytes(), tag(9, 0x010001F4, video), tag(8, 40, audio));
    in.readHeader(new FlvDataSource());

    final FlvTag videoTag = in.readTag();
    assertTrue(videoTag instanceof FlvVideoTag);
    assertEquals(0x010001F4, videoTag.timestamp);
    // Header bytes are the 11-byte tag header plus the codec bytes: 11 + 5 = 16 for AVC and,
    // below, 11 + 2 = 13 for AAC; the body is what is left.
    assertEquals(16, videoTag.getHeaderBytes().length);
    assertArrayEquals(new byte[] { 10, 11, 12 }, videoTag.getBodyBytes());

    final FlvTag audioTag = in.readTag();
    assertTrue(audioTag instanceof FlvAudioTag);
    assertEquals(40, audioTag.timestamp);
    assertEquals(13, audioTag.getHeaderBytes().length);
    assertArrayEquals(new byte[] { 20, 21 }, audioTag.getBodyBytes());
    // End of stream gives null, not an exception.
    assertNull(in.readTag());
  }

  @Test
  public void readHeaderAndBodyHandOnTheStreamPastAnEmptyTag() throws Exception {
    final byte[] video = tag(9, 500, new byte[] { 0x17, 1, 0, 0, 0, 10, 11, 12 });
    final byte[] audio = tag(8, 40, new byte[] { (byte) 0xAF, 1, 20, 21 });
    // An AAC audio tag of flags and packet type alone has an empty body.
    final FlvInputStream in = flv("FLV".getBytes(), video, tag(8, 20, new byte[] { (byte) 0xAF, 1 }), audio);
    final FlvDataSource data = new FlvDataSource();
    in.readHeader(data);
    // Each count is a tag's length without its trailing 4 bytes, e.g. 11 + 8 = 19 for the video;
    // the empty audio tag is skipped, so the second call already returns the last audio tag, and
    // the third returns 0 at the end.
    assertEquals(video.length - 4, in.readBody(data));
    assertEquals(audio.length - 4, in.readBody(data));
    assertEquals(0, in.readBody(data));
    // The output holds the header, four zero bytes, then the video and audio tags whole,
    // previous-tag-size fields included, with no trace of the empty tag.
    assertArrayEquals(concat(new FlvHeader().headerBytes, new byte[4], video, audio), data.toByteArray());
  }

  @Test
  public void readsScriptTagNameAndValue() throws Exception {
    final FlvInputStream in = flv("FLV".getBytes(), tag(18, 0, metaData()));
    in.readHeader(new FlvDataSource());
    final FlvScriptTag tag = (FlvScriptTag) in.readTag();

    final Map<String, AmfValue> expected = new LinkedHashMap<String, AmfValue>();
    expected.put("duration", new AmfNumber(12.5));
    expected.put("stereo", new AmfBoolean(true));
    assertEquals("onMetaData", tag.name);
    // The expected value is built from AMF objects, so this relies on AmfEcmaArray comparing its
    // entries by value.
    assertEquals(new AmfEcmaArray(expected), tag.value);
  }

  @Test
  public void encodesAndReadsBack() throws Exception {
    final FlvInputStream in = flv("FLV".getBytes(), tag(18, 7, metaData()));
    in.readHeader(new FlvDataSource());
    final FlvScriptTag tag = (FlvScriptTag) in.readTag();
    // encodeBody must reproduce the hand-written AMF bytes exactly.
    assertArrayEquals(metaData(), tag.encodeBody());

    // Written out from its header and body bytes, the tag reads back equal; readBody counts both.
    final byte[] written = concat(tag.getHeaderBytes(), tag.getBodyBytes(), new byte[4]);
    // The rebuilt tag ends in four zero bytes, and writing it twice lets readTag take the first
    // copy and readBody the second.
    final FlvInputStream again = flv("FLV".getBytes(), written, written);
    again.readHeader(new FlvDataSource());
    assertEquals(tag, again.readTag());
    assertEquals(written.length - 4, again.readBody(new FlvDataSource()));
    assertEquals(tag, tag.copy());

    // Every AMF0 kind survives encode and read back; copy is deep.
    final Map<String, AmfValue> properties = new LinkedHashMap<String, AmfValue>();
    // The strict array mixes a null, a date with a zero offset, and a non-ASCII string, so string
    // lengths must be counted in encoded bytes, not characters.
    properties.put("list", new AmfStrictArray(Arrays.<AmfValue> asList(new AmfNull(), new AmfDate(1.5e12, (short) 0), new AmfString("\u00e9t\u00e9"))));
    final AmfObject object = new AmfObject(properties);
    final AmfValue decoded = FlvFormat.readAmfValue(new DataInputStream(new ByteArrayInputStream(object.encode())));
    assertEquals(object, decoded);
    assertNotSame(((AmfObject) decoded).properties, ((AmfObject) object.copy()).properties);
  }

  private static byte[] concat(byte[]... parts) throws IOException {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (byte[] part : parts) {
      bytes.write(part);
    }
    return bytes.toByteArray();
  }
}
