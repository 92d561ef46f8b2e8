/*
 * Event kinds, each paired with a fixed integer code that getCode() returns for CodedEnum users; 0
 * marks an unknown event.
 */
package messaging;

import app.protobuf.CodedEnum;

public enum EventType implements CodedEnum {
  UNKNOWN_EVENT(0),
  MESSAGE_DELIVERED(1),
  MESSAGE_OPEN(2);

  public final int code;

  EventType(int code) {
    this.code = code;
  }

  @Override
  public final int getCode() {
    return code;
  }
}
