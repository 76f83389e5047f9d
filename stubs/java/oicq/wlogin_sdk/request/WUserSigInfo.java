// Stand-in for the QQ sign-in SDK (oicq.wlogin_sdk): the signatures of one login.
package oicq.wlogin_sdk.request;

public class WUserSigInfo {
  public byte[] _userPasswdSig = new byte[0];
  public byte[] _lsKey = new byte[0];
}
