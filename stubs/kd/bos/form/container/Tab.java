// Stand-in for the host platform: a tab container
package kd.bos.form.container;

public class Tab extends kd.bos.form.control.Tab {
}
