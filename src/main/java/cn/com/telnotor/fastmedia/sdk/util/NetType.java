/*
 * Classifies the device's current data connection by reading the active NetworkInfo from
 * ConnectivityManager. A connected network whose type name is WIFI maps to WIFI, any other
 * connected network maps to the constant matching its TelephonyManager subtype, and no usable
 * connection maps to NONET.
 */
package cn.com.telnotor.fastmedia.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.Locale;

public enum NetType {
  // 定义枚举类型 2G 移动联通 3G 4G wifi
  WIFI, GPRS, EDGE, CDMA1X, UMTS, EVDO_0, EVDO_A, EVDO_B, HSUPA, HSDPA, HSPA, LTE, RTT1X, IDEN, EHRPD, HSPAP, NA
  , NONET, TDSCDMA;

  /**
   * Needs a non-null Context, and reading the active network requires the ACCESS_NETWORK_STATE
   * permission.
   */
  public static NetType detect(Context context) {
    ConnectivityManager connectivity =
        (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();

    // Stays NONET unless the network is present, available and connected.
    NetType ret = NetType.NONET;

    /** 检查是否连接上网络 */
    if (activeNetwork != null && activeNetwork.isAvailable()
        && activeNetwork.isConnected()) {

      // Any state other than CONNECTED falls back to NONET, even after the checks above pass.
      switch (activeNetwork.getState()) {
      case CONNECTED:
        // Locale.ENGLISH keeps the uppercase conversion independent of the device locale; under a
        // Turkish locale the letter i would become a dotted capital and the match would fail.
        if (activeNetwork.getTypeName().toUpperCase(Locale.ENGLISH)
            .equals("WIFI")) {
          ret = WIFI;
        } else {
          // Every other type name, including non-mobile ones, is classified by its radio subtype.
          switch (activeNetwork.getSubtype()) {
          case TelephonyManager.NETWORK_TYPE_1xRTT:
            ret = RTT1X;
            break;
          case TelephonyManager.NETWORK_TYPE_CDMA:
            ret = CDMA1X;
            break;
          case TelephonyManager.NETWORK_TYPE_EDGE:
            ret = EDGE;
            break;
          case TelephonyManager.NETWORK_TYPE_EVDO_0:
            ret = EVDO_0;
            break;
          case TelephonyManager.NETWORK_TYPE_EVDO_A:
            ret = EVDO_A;
            break;
          case TelephonyManager.NETWORK_TYPE_EVDO_B:
            ret = EVDO_B;
            break;
          case TelephonyManager.NETWORK_TYPE_GPRS:
            ret = GPRS;
            break;
          case TelephonyManager.NETWORK_TYPE_HSDPA:
            ret = HSDPA;
            break;
          case TelephonyManager.NETWORK_TYPE_HSPA:
            ret = HSPA;
            break;
          case TelephonyManager.NETWORK_TYPE_HSUPA:
            ret = HSUPA;
            break;
          case TelephonyManager.NETWORK_TYPE_UMTS:
            ret = UMTS;
            break;
          case TelephonyManager.NETWORK_TYPE_LTE:
            ret = LTE;
            break;
          case TelephonyManager.NETWORK_TYPE_EHRPD:
            ret = EHRPD;
            break;
          case TelephonyManager.NETWORK_TYPE_HSPAP:
            ret = HSPAP;
            break;
          case TelephonyManager.NETWORK_TYPE_IDEN:
            ret = IDEN;
            break;
          case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            ret = NA;
            break;
          case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
            ret = TDSCDMA;
            break;
          // Subtypes not listed here become NA, the same as the unknown subtype.
          default:
            ret = NA;
            break;
          }
        }
        break;
      default:
        ret = NONET;
      }
    }
    return ret;
  }
}
