// Stand-in for the BJCA AnySign e-signature SDK (Script): a pen track: colour, encoded points, their count, the device.
package cn.org.bjca.anysign.android.api.core.core.bean.signature;

public class Script {
    public String Color;
    public String Data;
    public String Count;
    public Device Device;
    public int RefHeight;
    public int RefWidth;
}
