/*
 * Public static fields that hold a timer, a recharge code and a portal cookie string.
 */
package cu.lestebang.utiletecsalite.lite.nautaInternet;

import java.util.Timer;

class ConstantsN {

    public static Timer mTimer;
    public static String rechargeCode;
   public static String cookieMapPortalDelUsuario;
}
