// Stand-in for com.contrarywind.view.WheelView of the Android-PickerView library
// (com.contrarywind:Android-PickerView, not served here): only the divider type the app names.
package com.contrarywind.view;

public class WheelView {

    /** How the divider lines around the selected item are drawn. */
    public enum DividerType {
        FILL
    }
}
