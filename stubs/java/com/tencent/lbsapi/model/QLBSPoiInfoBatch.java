// Stand-in for the location SDK (com.tencent.lbsapi): a batch of points of interest, which the app
// never reads.
package com.tencent.lbsapi.model;

public class QLBSPoiInfoBatch {
}
