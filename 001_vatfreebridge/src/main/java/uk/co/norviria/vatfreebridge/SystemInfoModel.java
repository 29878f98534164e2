package uk.co.norviria.vatfreebridge;

import java.util.ArrayList;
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
 * Gathers OS, device, network and screen details as plain strings.
 */
public class SystemInfoModel {
    private final SystemInfo si;
    private final HardwareAbstractionLayer hal;
    private final OperatingSystem os;

    /**
     * SystemInfo is created once here, and the getters query through the kept hardware and OS
     * handles.
     */
    public SystemInfoModel() {
        Logger.info("Reading System info...");
        si = new SystemInfo();
        hal = si.getHardware();
        os = si.getOperatingSystem();
    }

    public String getOsName() {
        return os.getFamily();
    }

    String getOsVersion() {
        return os.getVersionInfo().toString();
    }

    String getDeviceManfuacturer() {
        return hal.getComputerSystem().getManufacturer();
    }

    String getDeviceModel() {
        return hal.getComputerSystem().getModel();
    }

    /**
     * IPv4 only, flattened across all interfaces, so an interface without IPv4 adds nothing.
     */
    List<String> getLocalIPAddresses() {
        final List<String> result = new ArrayList<>();
        for (NetworkIF networkIF : hal.getNetworkIFs()) {
            for (String ip : networkIF.getIPv4addr()) {
                result.add(ip);
            }
        }
        return result;
    }

    /**
     * One entry per interface, including interfaces without an address, so this can be longer than
     * the IP list.
     */
    List<String> getMACAddresses() {
        final List<String> result = new ArrayList<>();
        for (NetworkIF networkIF : hal.getNetworkIFs()) {
            String mac = networkIF.getMacaddr();
            result.add(mac);
        }
        return result;
    }

    /**
     * One "key=value&..." string per screen. The scaling factor is the mean of the X and Y output
     * scales, so 1.0 and 1.5 give 1.25. Colour depth is always the literal 32.
     */
    List<String> getScreens() {
        final List<String> result = new ArrayList<>();
        ObservableList<Screen> screens = Screen.getScreens();
        for (Screen screen : screens) {
            Rectangle2D rect = screen.getBounds();
            final StringBuilder sb = new StringBuilder();
            sb.append("width=").append(Math.round(rect.getWidth()));
            sb.append("&height=").append(Math.round(rect.getHeight()));
            sb.append("&scaling-factor=").append((screen.getOutputScaleX() + screen.getOutputScaleY()) / 2.0);
            sb.append("&colour-depth=").append("32");
            result.add(sb.toString());
        }
        return result;
    }

    /**
     * Reports the primary screen's bounds, not a window's, for example "width=1920&height=1080".
     */
    String getWindowSize() {
        Screen screen = Screen.getPrimary();
        Rectangle2D rect = screen.getBounds();
        final StringBuilder sb = new StringBuilder();
        sb.append("width=").append(Math.round(rect.getWidth()));
        sb.append("&height=").append(Math.round(rect.getHeight()));
        return sb.toString();
    }

} // End SystemInfoModel class
