// Stand-in for the host platform's split directions.
package kd.bos.form.control;

public enum SplitDirection {
    left, right, up, down
}
