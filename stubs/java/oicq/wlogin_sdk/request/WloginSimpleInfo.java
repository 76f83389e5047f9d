// Stand-in for the QQ sign-in SDK (oicq.wlogin_sdk): an account's basic information.
package oicq.wlogin_sdk.request;

public class WloginSimpleInfo {
  public byte[] _nick = new byte[0];
}
