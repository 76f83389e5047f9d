// Stand-in for the location SDK (com.tencent.lbsapi): a position's longitude and latitude.
package com.tencent.lbsapi.model;

public class QLBSGPSInfo {
  private final double lon;
  private final double lat;

  public QLBSGPSInfo(double lon, double lat) {
    this.lon = lon;
    this.lat = lat;
  }

  public double getLon() {
    return lon;
  }

  public double getLat() {
    return lat;
  }
}
