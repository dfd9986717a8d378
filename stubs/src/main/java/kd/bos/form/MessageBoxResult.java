// Stand-in for the host platform's confirm answers; OK answers as Yes.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
