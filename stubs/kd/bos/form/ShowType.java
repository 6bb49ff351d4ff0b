// Stand-in for the host platform: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, MainNewTabPage, InCurrentForm, InContainer, Floating, PageDrawer, NewWindow, IFrame, NewTabPage, InnerPage
}
