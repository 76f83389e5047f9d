/*
 * Implements Callback by passing each result and data event, with its arguments unchanged, to
 * CoreHandler's static dispatch methods together with the handler given at construction.
 */
package com.tencent.lbsapi.core;

import com.tencent.lbsapi.callback.Callback;

// Forwards callback events to the owning CoreHandler.
class CoreCallbackAdapter
  implements Callback
{
  final CoreHandler handler;

  CoreCallbackAdapter(CoreHandler handler)
  {
    this.handler = handler;
  }

  @Override
  public void onResult(int what, int code, String message)
  {
    CoreHandler.dispatchResult(this.handler, what, code, message);
  }

  @Override
  public void onData(int what, byte[] data, int length)
  {
    CoreHandler.dispatchData(this.handler, what, data, length);
  }
}
