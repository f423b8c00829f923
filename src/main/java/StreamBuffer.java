/*
 * Wraps DataInputStream or DataOutputStream over in-memory bytes; forReading or forWriting fixes
 * which one an instance uses. Reads let end-of-stream escape as the original EOFException, while
 * other I/O errors are swallowed and yield 0 or false. Writes on a reading instance are ignored.
 * getSize reports the given length when reading, or the bytes written so far when writing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class StreamBuffer
{
  boolean reading;
  int size;
  int offset;
  byte[] data;
  private DataInputStream input;
  DataOutputStream output;
  ByteArrayOutputStream buffer;
  
  private StreamBuffer() {}
  
  public static StreamBuffer forReading(byte[] b, int off, int len)
  {
    StreamBuffer buf = new StreamBuffer();
    // Reads only b[off] through b[off+len-1]; size keeps len, not the array length.
    ByteArrayInputStream ba = new ByteArrayInputStream(b, off, len);
    buf.input = new DataInputStream(ba);
    buf.data = b;
    buf.size = len;
    buf.offset = off;
    buf.reading = true;
    return buf;
  }
  
  public static StreamBuffer forWriting() {
    StreamBuffer buf = new StreamBuffer();
    buf.buffer = new ByteArrayOutputStream();
    buf.output = new DataOutputStream(buf.buffer);
    buf.reading = false;
    return buf;
  }
  
  public final boolean readBoolean() {
    try {
      return this.input.readBoolean();
    } catch (EOFException e) {
      throw rethrow(e);
    } catch (IOException e) {}
    return false;
  }
  
  public final byte readByte()
  {
    try
    {
      return this.input.readByte();
    } catch (EOFException e) {
      throw rethrow(e);
    } catch (IOException e) {}
    return 0;
  }
  
  public final int readUnsignedByte()
  {
    try
    {
      return this.input.readUnsignedByte();
    } catch (EOFException e) {
      throw rethrow(e);
    } catch (IOException e) {}
    return 0;
  }
  
  public final short readShort()
  {
    try
    {
      return this.input.readShort();
    } catch (EOFException e) {
      throw rethrow(e);
    } catch (IOException e) {}
    return 0;
  }
  
  public final int readInt()
  {
    try
    {
      return this.input.readInt();
    } catch (EOFException e) {
      throw rethrow(e);
    } catch (IOException e) {}
    return 0;
  }
  
  public final void skip(int n)
  {
    try
    {
      // skipBytes may skip fewer than n bytes near the end of the data, and errors are ignored.
      this.input.skipBytes(n);
    }
    catch (IOException e) {}
  }
  
  public final void writeBoolean(boolean b)
  {
    if (!this.reading) {
      try {
        this.output.writeBoolean(b);
      }
      catch (IOException e) {}
    }
  }
  
  public final void writeInt(int i)
  {
    if (!this.reading) {
      try {
        this.output.writeInt(i);
      }
      catch (IOException e) {}
    }
  }
  
  public final int getSize() {
    if (this.reading) return this.size;
    return this.buffer.size();
  }
  
  // Lets end-of-stream propagate to the caller without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is unchecked after erasure, so the original exception object is thrown as is.
    throw (T) thrown;
  }
}
