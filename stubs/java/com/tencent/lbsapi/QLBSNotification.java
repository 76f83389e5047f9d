// Stand-in for the location SDK (com.tencent.lbsapi): the listener that QLBSService reports to.
package com.tencent.lbsapi;

import com.tencent.lbsapi.model.QLBSPoiInfoBatch;
import com.tencent.lbsapi.model.QLBSPosition;

public abstract class QLBSNotification {
  /** type 1: the service started; any other value: it could not start. */
  public abstract void onLocationNotification(int type);

  public abstract void onResponseGetCurPosition(int requestId, QLBSPosition position);

  public abstract void onResponseError(int requestId, int errCode, String errInfo);

  public abstract void onResponseGetNearPoiList(int requestId, QLBSPoiInfoBatch poiBatch);

  public abstract void onResponseSearchNearPoiList(int requestId, QLBSPoiInfoBatch poiBatch);
}
