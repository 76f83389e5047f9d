// Stand-in for the QQ sign-in SDK (oicq.wlogin_sdk): its result codes.
package oicq.wlogin_sdk.tools;

public class util {
  public static final int S_SUCCESS = 0;
  public static final int S_PWD_WRONG = 1;
  public static final int S_GET_IMAGE = 2;
  public static final int E_RESOLVE_ADDR = -1000;
  public static final int E_NO_RET = -1001;
}
