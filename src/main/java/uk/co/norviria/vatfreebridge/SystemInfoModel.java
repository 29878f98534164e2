/*
 * Collects operating system, hardware, network and display details for this computer. The
 * constructor reads OS and hardware data through OSHI and keeps its hardware layer and operating
 * system, which the getters call into. Screen methods query JavaFX on each call and return
 * ampersand-joined key=value strings.
 */
package uk.co.norviria.vatfreebridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;

import org.tinylog.Logger;

import oshi.SystemInfo;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import oshi.software.os.OperatingSystem;

/**
 * Reads the OS and Hardware information for this computer.
 * Uses hardware abstraction to make it cross platform.
 */
public class SystemInfoModel {

  private final HardwareAbstractionLayer hal;
  private final OperatingSystem os;

  public SystemInfoModel() {

    Logger.info("Reading System info...");
    SystemInfo si = new SystemInfo();

    hal = si.getHardware();
    os = si.getOperatingSystem();
  }

  public String getOsName() {
    return os.getFamily();
  }

  String getOsVersion() {
    return os.getVersionInfo().toString();
  }

  String getDeviceManufacturer() {
    return hal.getComputerSystem().getManufacturer();
  }

  String getDeviceModel() {
    return hal.getComputerSystem().getModel();
  }

  List<String> getLocalIPAddresses() {
    List<String> result = new ArrayList<>();
    for (NetworkIF networkIF : hal.getNetworkIFs()) {
      // Each interface may have several IPv4 addresses or none, and all of them are flattened into
      // one list.
      Collections.addAll(result, networkIF.getIPv4addr());
    }
    return result;
  }

  List<String> getMACAddresses() {
    List<String> result = new ArrayList<>();
    for (NetworkIF networkIF : hal.getNetworkIFs()) {
      // Adds one entry per interface, unlike the IP list.
      String mac = networkIF.getMacaddr();
      result.add(mac);
    }
    return result;
  }

  List<String> getScreens() {
    List<String> result = new ArrayList<>();
    ObservableList<Screen> screens = Screen.getScreens();
    for (Screen screen : screens) {
      Rectangle2D rect = screen.getBounds();
      // The scaling factor is the mean of the horizontal and vertical output scales, e.g. 1.0 and
      // 2.0 give 1.5. The colour depth is always reported as 32.
      String screenInfo = "width=" + Math.round(rect.getWidth()) + "&height=" + Math.round(rect.getHeight())
              + "&scaling-factor=" + (screen.getOutputScaleX() + screen.getOutputScaleY()) / 2
              + "&colour-depth=32";
      result.add(screenInfo);
    }
    return result;
  }

  String getWindowSize() {
    Screen screen = Screen.getPrimary();
    Rectangle2D rect = screen.getBounds();
    // Reports the primary screen's full bounds, not a window's, rounded to whole pixels.
    return "width=" + Math.round(rect.getWidth()) + "&height=" + Math.round(rect.getHeight());
  }

}
