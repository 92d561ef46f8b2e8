/*
 * Contract for one HTTP exchange on a connection. The caller writes the request headers, may
 * stream a body through createRequestBody, then flushes or finishes. It then reads the response
 * headers and opens the response body. cancel and connection reach the underlying transport.
 */
package app.http;

import app.coach.GuidePlan;

import okio.bytes.BufferSinkBase;
import okio.bytes.ByteSource;

import java.io.IOException;

import okhttp3.Connection;
import okhttp3.Response;

public interface HttpCodec {
  BufferSinkBase createRequestBody(GuidePlan request, long contentLength);

  void writeRequestHeaders(GuidePlan request) throws IOException;

  void flushRequest() throws IOException;

  void finishRequest() throws IOException;

  Response.Builder readResponseHeaders(boolean expectContinue) throws IOException;

  long reportedContentLength(Response response);

  ByteSource openResponseBody(Response response);

  void cancel();

  Connection connection();
}
