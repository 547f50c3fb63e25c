// Stand-in for the platform's confirmation answers (OK answers as Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
