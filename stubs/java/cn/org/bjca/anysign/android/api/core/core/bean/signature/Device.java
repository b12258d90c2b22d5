// Stand-in for the BJCA AnySign e-signature SDK (Device): the device a track was written on.
package cn.org.bjca.anysign.android.api.core.core.bean.signature;

public class Device {
    public int Width;
    public int Height;
    public String DeviceID;
    public String DeviceName;
    public String DriverVer;
    public String PressMax;
    public String SampleRate;
}
