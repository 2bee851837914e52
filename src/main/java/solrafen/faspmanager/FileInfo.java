package solrafen.faspmanager;

import solrafen.frameworks.util.ConversionUtils;
import solrafen.util.XMLUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@code FileInfo} class gives a view of a single file of a transfer,
 * providing information such as its size, the bytes written and the
 * percent complete, as reported by the engine.
 */
public class FileInfo extends TransferUnitInfo {
  private final static Logger LOGGER = LoggerFactory
      .getLogger(FileInfo.class);
  /**
   * @exclude
   */
  private long contiguousBytes = 0L;
  /**
   * @exclude
   */
  private int progressPct;

  /**
   * @exclude
   */
  private long sizeBytes = 0L;

  /**
   * @exclude
   */
  private long writtenBytes = 0L;

  public long getContiguousBytes() {
    return contiguousBytes;
  }

  /**
   * Reflective copy of the instance fields declared here and in TransferUnitInfo, private ones
   * included. Object values are shared with this instance rather than cloned; the copy keeps its
   * own XML parser, which writes into the copy.
   */
  FileInfo getCopy() {
    FileInfo copy = new FileInfo();
    for (Class<?> c = FileInfo.class; c != Object.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        if (Modifier.isStatic(field.getModifiers()) || field.getType() == TransferUnitInfoXMLParser.class) {
          continue;
        }
        try {
          field.setAccessible(true);
          field.set(copy, field.get(this));
        } catch (IllegalAccessException e) {
          LOGGER.error(e.getLocalizedMessage(), e);
        }
      }
    }
    return copy;
  }

  /**
   * Searches FileInfo's own declared methods first, non-public ones included, and only then defers
   * to the parent lookup.
   */
  @Override
  protected Method getMethod(String methodName, Class<?> ... parameterTypes) throws NoSuchMethodException {
    try {   // first try FileInfo class
      return FileInfo.class.getDeclaredMethod(methodName, parameterTypes);
    } catch (NoSuchMethodException noSuchMethodEx) {
      return super.getMethod(methodName, parameterTypes);   // if it is not FileInfo.this.methodName(), let the parent class solve it
    }
  }

  /**
   * Returns the percent complete.
   * 
   * @return the percent complete
   */
  public int getProgressPct() {
    return progressPct;
  }

  /**
   * Returns the size in bytes of this file.
   * 
   * @return the size in bytes
   */
  public long getSizeBytes() {
    return sizeBytes;
  }

  /**
   * Returns the number of bytes written.
   * 
   * @return the number of bytes written
   */
  public long getWrittenBytes() {
    return writtenBytes;
  }

  @Override
  protected void processFasp1MgmtMessage(FaspMessage msg) {
    super.processFasp1MgmtMessage(msg);

    // An empty value means the message does not carry the field, so the previous value is kept;
    // -1L is the fallback handed to the parser.
    if (msg.getBytesCont().length() > 0) {
      contiguousBytes = ConversionUtils.longFromString(msg.getBytesCont(), -1L,
          true);
    }
    if (msg.getSize().length() > 0) {
      sizeBytes = ConversionUtils.longFromString(msg.getSize(), -1L, true);
    }
    if (msg.getWritten().length() > 0) {
      writtenBytes = ConversionUtils.longFromString(msg.getWritten(), -1L, true);
    }
    // The guard skips the division when the size is zero, negative or still unknown, leaving
    // progressPct unchanged. Multiplying before dividing keeps integer precision: 512 written of
    // 2048 gives 51200 / 2048 = 25.
    if (sizeBytes > 0) {
      progressPct = (int) (writtenBytes * 100 / sizeBytes);
    }
  }

  /**
   * Same field rules as the FASP1 handler, applied after the parent has read the message.
   */
  @Override
  protected void processFasp2MgmtMessage(FaspMessage msg) {
    super.processFasp2MgmtMessage(msg);

    if (msg.getBytesCont().length() > 0) {
      contiguousBytes = ConversionUtils.longFromString(msg.getBytesCont(), -1L,
          true);
    }
    if (msg.getSize().length() > 0) {
      sizeBytes = ConversionUtils.longFromString(msg.getSize(), -1L, true);
    }
    if (msg.getWritten().length() > 0) {
      writtenBytes = ConversionUtils.longFromString(msg.getWritten(), -1L, true);
    }
    if (sizeBytes > 0) {
      progressPct = (int) (writtenBytes * 100 / sizeBytes);
    }
  }

  /**
   * @exclude
   */
  protected void setContiguousBytes(long contiguousBytes) {
    this.contiguousBytes = contiguousBytes;
  }

  /**
   * @exclude
   */
  protected void setProgressPct(int progressPct) {
    this.progressPct = progressPct;
  }

  /**
   * @exclude
   */
  protected void setSizeBytes(long sizeBytes) {
    this.sizeBytes = sizeBytes;
  }

  /**
   * @exclude
   */
  protected void setWrittenBytes(long writtenBytes) {
    this.writtenBytes = writtenBytes;
  }

  @Override
  public String toString() {
    String xmlStr = super.toString();

    // progressPct is not part of this XML; only the parent's tags and the three byte counts are
    // wrapped in a FileInfo tag.
    xmlStr += XMLUtils.tag("sizeBytes", "" + sizeBytes);
    xmlStr += XMLUtils.tag("contiguousBytes", "" + contiguousBytes);
    xmlStr += XMLUtils.tag("writtenBytes", "" + writtenBytes);
    return XMLUtils.tag("FileInfo",xmlStr);
  }
}
