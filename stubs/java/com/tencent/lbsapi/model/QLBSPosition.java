// Stand-in for the location SDK (com.tencent.lbsapi): a located position and its address.
package com.tencent.lbsapi.model;

public class QLBSPosition {
  private final String city;
  private final String district;
  private final String road;
  private final QLBSGPSInfo gps;

  public QLBSPosition(String city, String district, String road, QLBSGPSInfo gps) {
    this.city = city;
    this.district = district;
    this.road = road;
    this.gps = gps;
  }

  public String getCity() {
    return city;
  }

  public String getDistrict() {
    return district;
  }

  public String getRoad() {
    return road;
  }

  public QLBSGPSInfo getGps() {
    return gps;
  }
}
