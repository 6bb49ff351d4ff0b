// Stand-in for the host platform: where a drawer floats from.
package kd.bos.form;

public enum FloatingDirection {
    RightCenter
}
