package kd.hr.hrcs.bussiness.service.esign.constant;

/**
 * 电子签应用配置页面常量。
 */
public interface ESignAppCfgEditPage {
    /** 必录并需清除首尾空格的文本字段 */
    String[] needClearBlankFields = {"number", "name", "appid", "appsecret", "serverurl"};
    /** 扩展参数分录中必录并需清除首尾空格的字段 */
    String[] needClearBlankEntryFields = {"key", "value"};
}
