// Stand-in for the platform's confirmation buttons.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel, YesNo
}
