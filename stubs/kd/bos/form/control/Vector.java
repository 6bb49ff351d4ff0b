// Stand-in for the host platform: a clickable icon control
package kd.bos.form.control;

public class Vector extends Control {
}
