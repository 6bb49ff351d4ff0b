// Stand-in for the host platform: arguments of the enum dimension list extension
package kd.sdk.hr.hbp.business.extpoint.permission.role;

public class ShowEnumDimListEventArgs {
}
