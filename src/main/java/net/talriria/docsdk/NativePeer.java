/*
 * Base for Java objects that own a native handle: subclasses pass the handle up and implement
 * release, and close or finalize frees it and zeroes the address.
 */
package net.talriria.docsdk;

import java.util.Objects;

public abstract class NativePeer implements AutoCloseable {
  static {
    System.loadLibrary("DocSdk");
  }

  protected long nativeAddress;

  protected NativePeer(long nativeAddress) {
    this.nativeAddress = nativeAddress;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) { return true; }
    if (o == null || getClass() != o.getClass()) { return false; }
    NativePeer that = (NativePeer) o;
    // Only class and handle value are compared, so two closed peers of one class, both at 0,
    // compare equal.
    return nativeAddress == that.nativeAddress;
  }

  @Override
  public int hashCode() {
    return Objects.hash(nativeAddress);
  }

  protected abstract void release();

  @Override
  protected void finalize() {
    release();
    nativeAddress = 0;
  }

  @Override
  public void close() {
    release();
    nativeAddress = 0;
  }
}
