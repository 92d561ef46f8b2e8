package app.http;

import app.coach.GuidePlan;

import okio.bytes.BufferSinkBase;
import okio.bytes.ByteSource;

import java.io.IOException;

import runState.CoachAction;
import runState.CoachPromptListener;

import sInstanceVisible.Connection;

/**
 * One exchange: write headers and body, finish, then read response headers and body.
 */
public interface HttpCodec {
  BufferSinkBase createRequestBody(GuidePlan request, long contentLength);

  void writeRequestHeaders(GuidePlan request) throws IOException;

  void flushRequest() throws IOException;

  void finishRequest() throws IOException;

  CoachAction readResponseHeaders(boolean expectContinue) throws IOException;

  long reportedContentLength(CoachPromptListener response);

  ByteSource openResponseBody(CoachPromptListener response);

  void cancel();

  Connection connection();
}
