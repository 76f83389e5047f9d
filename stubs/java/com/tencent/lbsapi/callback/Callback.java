// Stand-in for the location SDK's callback type (com.tencent.lbsapi): see stubs/README in the project README.
package com.tencent.lbsapi.callback;

/** What a location source reports: a result code for a request, or the data it asked for. */
public interface Callback {
  void onResult(int what, int code, String message);

  void onData(int what, byte[] data, int length);
}
