// Stand-in for the host platform: the rule engine's default-result control; its value is
// {"results":[{"param":KEY,"label":TEXT,"type":TYPE,"value":V}]}
package kd.bos.ext.hr.ruleengine.controls;

public class DefaultResult extends ResultControl {
}
