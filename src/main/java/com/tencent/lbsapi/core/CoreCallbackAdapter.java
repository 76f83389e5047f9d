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
    CoreHandler.access$000(this.handler, what, code, message);
  }

  @Override
  public void onData(int what, byte[] data, int length)
  {
    CoreHandler.access$100(this.handler, what, data, length);
  }
}
