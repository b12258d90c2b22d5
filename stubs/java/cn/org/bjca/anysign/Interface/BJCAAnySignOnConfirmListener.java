// Stand-in for the BJCA AnySign e-signature SDK (BJCAAnySignOnConfirmListener): the buttons of a signing dialog.
package cn.org.bjca.anysign.Interface;

public interface BJCAAnySignOnConfirmListener {
    void onConfirm();

    void onCancel();

    void onDismiss();

    void onCameraConfirm(byte[] picdata);

    void onVideoConfirm(String videoPath);
}
