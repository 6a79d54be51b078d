/*
 * Holds process-wide playback statistics in mutable static fields that other code writes while
 * loading, parsing and playing a stream, plus helpers that format them for display. reset clears
 * every counter and the timestamp window between sessions, and the elapsed-time getters measure
 * the recorded system times against startTime. The remaining methods gather device and network
 * details: OS version, brand and model, network type, DNS server and local IP, the last two read
 * through the hidden SystemProperties class with a getprop shell fallback.
 */
package cn.com.telnotor.fastmedia.sdk.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.concurrent.CopyOnWriteArrayList;

public class Stats {
  /**
   * Sentinel -1 means no IDR frame has been seen yet; TagHandler stores the first IDR timestamp
   * here and subtracts it from later ones.
   */
  public static int firstIdrTimestamp = -1;
  public static long startTime;
  public static int currentLoadedAudioFlvTags; // : 已经接收的flv音频tag数
  public static int currentLoadedVideoFlvTags; // : 已经接收的flv视频tag数
  public static int currentHandledAudioFlvTags; // : 已经处理的flv音频tag数
  public static int currentHandledVideoFlvTags; // : 已经处理的flv视频tag数
  public static int remainedAudioFLVTags; // : 剩余未播放的flv音频tag数
  public static int remainedVideoFLVTags; // : 剩余未播放的flv视频tag数
  public static int H264NalAllLoadNum; // H264总下载数
  public static int H264NalAllInvaildNum; // H264中的经过分析后丢弃的包
  public static int H264NalAllUsedNum; // h264中的经过分析后有用的包数
  public static int aacFrameallLoadNum; // AAC总下载数
  public static int aacFrameallLostNum; // aac中的无用包
  public static int aacFrameallUsedNum; // aac中的有效包
  public static int H264CurrentPictures_dropped;
  public static int H264CurrentPictures_remained;
  public static int H264CurrentPictures_invalid;
  public static int H264CurrentPictures_all;

  public static float MediaNetworkRate;
  public static float AudioNetworkRate;
  public static float VideoNetworkRate;
  public static long FirstVideoFrameTimeStamp; // 第一个I帧的权限系统时间
  public static long FirstTcpPacketTimeStamp; // 第一个TCP包权限系统时间
  public static long FirstVideoPacketTimeStamp; // 第一个视频包权限系统时间
  public static long FirstAudioPacketTimeStamp; // 第一个音频包权限系统时间
  public static float  fps;

  public static int stuckTimes;
  public static long stuckDuration;
  public static long bufferspendTime;
  public static long startPlayingTime;

  public static String serverIp;
  /**
   * Sliding window of at most 15 values fed by put; copy-on-write lets formatSpeed iterate over a
   * snapshot while put changes the list.
   */
  private static CopyOnWriteArrayList<Long> recentTimestamps = new CopyOnWriteArrayList<>();
  /**
   * The pattern always prints two decimals and drops a leading zero, so 0.5 formats as ".50" and
   * 3.14159 as "3.14".
   */
  private static DecimalFormat             rateFormat       = new DecimalFormat("#.00");
  /**
   * Rounds to a whole number with no grouping separators.
   */
  private static DecimalFormat             speedFormat       = new DecimalFormat("#");

  private Stats() {
  }

  /**
   * Restores every field to its initial value, including the -1 sentinel and a startTime of 0, and
   * empties the timestamp window.
   */
  public static synchronized void reset() {
    firstIdrTimestamp = -1;
    startTime = 0;
    currentLoadedAudioFlvTags = 0;
    currentLoadedVideoFlvTags = 0;
    currentHandledAudioFlvTags = 0;
    currentHandledVideoFlvTags = 0;
    remainedAudioFLVTags = 0;
    remainedVideoFLVTags = 0;
    H264NalAllLoadNum = 0;
    H264NalAllInvaildNum = 0;
    H264NalAllUsedNum = 0;
    aacFrameallLoadNum = 0;
    aacFrameallLostNum = 0;
    aacFrameallUsedNum = 0;
    H264CurrentPictures_dropped = 0;
    H264CurrentPictures_remained = 0;
    H264CurrentPictures_invalid = 0;
    H264CurrentPictures_all = 0;
    MediaNetworkRate = 0;
    AudioNetworkRate = 0;
    VideoNetworkRate = 0;
    FirstVideoFrameTimeStamp = 0;
    FirstTcpPacketTimeStamp = 0;
    FirstAudioPacketTimeStamp = 0;
    FirstVideoPacketTimeStamp = 0;
    fps = 0;
    stuckTimes = 0;
    stuckDuration = 0;
    bufferspendTime = 0;
    startPlayingTime = 0;// 默认不开始
    recentTimestamps.clear();
  }

  public static void put(long timestamp) {
    // Evicts the oldest entry first so the window never holds more than 15 values.
    if (recentTimestamps.size() >= 15) {
      recentTimestamps.remove(0);
    }
    recentTimestamps.add(timestamp);
  }

  /**
   * Emits the difference between each pair of neighbouring values divided by 1024, rounded and
   * followed by a bar, while the first value only seeds lastTimestamp. Values 1024, 3072 and 6144
   * give "2|3|", and fewer than two values give an empty string.
   */
  public static String formatSpeed() {
    StringBuilder speedBuf = new StringBuilder();
    long lastTimestamp = 0;
    for (Long n: recentTimestamps) {
      if (lastTimestamp == 0) {
        lastTimestamp = n;
      } else {
        long diff = n - lastTimestamp;
        speedBuf.append(speedFormat.format(diff/1024.0f)).append("|");
        lastTimestamp = n;
      }
    }
    return speedBuf.toString();
  }

  public static String getFormatMediaNetworkRate() {
    return rateFormat.format(MediaNetworkRate);
  }

  public static String getFormatAudioNetworkRate() {
    return rateFormat.format(AudioNetworkRate);
  }

  public static String getFormatVideoNetworkRate() {
    return rateFormat.format(VideoNetworkRate);
  }

  public static String formatData(float data) {
    return rateFormat.format(data);
  }

  public static String getStuckPercent() {
    // Share of the time since startTime spent stuck, as a percentage: 500 ms stuck over 10000 ms
    // elapsed gives 5 and prints "5.00".
    return formatData((stuckDuration / ((System.currentTimeMillis() - startTime) * 1f)) * 100);
  }



  public static String getSystemOS() {
    // Falls back to "NA" if reading the build field throws.
    try {
      return Build.VERSION.RELEASE;
    } catch (Exception e) {
      return "NA";
    }
  }

  public static String getDeviceModel() {
    try {
      return android.os.Build.BRAND + " " + android.os.Build.MODEL;
    } catch (Exception e) {
      return "NA";
    }
  }

  public static long getFirstVideoFrameTime() {
    // A negative interval, as when this timestamp is still 0 after startTime was set, clamps to 0;
    // the three getters below follow the same rule.
    long interval = FirstVideoFrameTimeStamp - startTime;
    interval = interval < 0 ? 0 : interval;
    return interval;
  }

  public static long getFirstTcpPacketTime() {
    long interval = FirstTcpPacketTimeStamp - startTime;
    interval = interval < 0 ? 0 : interval;
    return interval;
  }

  public static long getFirstAudioPacketTime() {
    long interval = FirstAudioPacketTimeStamp - startTime;
    interval = interval < 0 ? 0 : interval;
    return interval;
  }

  public static long getFirstVideoPacketTime() {
    long interval = FirstVideoPacketTimeStamp - startTime;
    interval = interval < 0 ? 0 : interval;
    return interval;
  }

  public static NetType getNetType(Context m) {
    return NetType.detect(m);
  }

  /* @return the property value ("unknown" if unset), or the default if the lookup fails */
  private static String getSystemProperty(String propName, String defaultValue) {

    String value = defaultValue;

    try {

      // SystemProperties is not public API, so it is reached by reflection; invoke ignores the
      // receiver argument for this static method.
      Class systemProperties = Class.forName("android.os.SystemProperties");

      // 参数类型

      Class[] typeArgs = new Class[2];

      typeArgs[0] = String.class;

      typeArgs[1] = String.class;

      Method get =
          systemProperties.getMethod("get", typeArgs);

      // 参数

      Object[] valueArgs = new Object[2];

      valueArgs[0] = propName;

      valueArgs[1] = "unknown";

      value = (String) get.invoke(systemProperties, valueArgs);

    }

    catch (Exception e) {

      Log.d("Stats", "get property error, " + e.getMessage());
    }

    return value;

  }

  private static String runCommand(String command) {
    String ret = "";
    try {
      // Output lines are joined without separators, stderr is not read, and an IOException returns
      // whatever was collected so far.
      Process process = Runtime.getRuntime().exec(command);
      BufferedReader reader =
          new BufferedReader(new InputStreamReader(process.getInputStream()));
      String line = null;
      while ((line = reader.readLine()) != null) {
        ret += line;
      }
      reader.close();
      process.destroy();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return ret;
  }

  public static String getLocalDns() {
    String dns = getSystemProperty("net.dns1", "");
    // The shell fallback runs only for an empty result; an unset property comes back from the
    // reflective lookup as "unknown" and is returned unchanged.
    if (TextUtils.isEmpty(dns)) {
      dns = runCommand("getprop net.dns1");
    }
    return dns;
  }

  public static String getLocalIp(Context context) {
    if (NetType.detect(context) == NetType.WIFI) {
      // 获取wifi服务

      WifiManager wifiManager =
          (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

      // 判断wifi是否开启

      if (!wifiManager.isWifiEnabled()) {

        wifiManager.setWifiEnabled(true);

      }
      WifiInfo wifiInfo = wifiManager.getConnectionInfo();

      // WifiInfo reports the address with its first octet in the lowest byte.
      int ipAddress = wifiInfo.getIpAddress();

      return intToIp(ipAddress);

    } else {
      // Non-Wi-Fi networks read the mobile local IP property, with the same getprop fallback as
      // getLocalDns.
      String ip = getSystemProperty("net.gprs.local-ip", "");
      if (TextUtils.isEmpty(ip)) {
        ip = runCommand("getprop net.gprs.local-ip");
      }
      return ip;
    }
  }

  private static String intToIp(int i) {
    return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
        + "." + (i >> 24 & 0xFF);

  }

}
