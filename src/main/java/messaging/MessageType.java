/*
 * Message kinds, each with a fixed integer code exposed through getCode(); 0 is the unknown value.
 */
package messaging;

import app.protobuf.CodedEnum;

public enum MessageType implements CodedEnum {

  UNKNOWN(0),

  DATA_MESSAGE(1),

  TOPIC(2),

  DISPLAY_NOTIFICATION(3);

  public final int code;

  MessageType(int code) {
    this.code = code;
  }

  @Override
  public final int getCode() {
    return code;
  }
}
