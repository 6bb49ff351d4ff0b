// Stand-in for the host platform: arguments of the unlimited check box extension
package kd.sdk.hr.hbp.business.extpoint.permission.role;

public class ShowUnlimitedEventArgs {
}
