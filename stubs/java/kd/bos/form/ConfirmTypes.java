// Stand-in for the platform's confirmation kinds.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
