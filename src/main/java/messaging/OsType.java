/*
 * Operating system kinds with fixed integer codes returned by getCode(); 0 stands for an unknown
 * OS.
 */
package messaging;

import app.protobuf.CodedEnum;

public enum OsType implements CodedEnum {
  UNKNOWN_OS(0),
  ANDROID(1),
  IOS(2),
  WEB(3);

  public final int code;

  OsType(int code) {
    this.code = code;
  }

  @Override
  public final int getCode() {
    return code;
  }
}
