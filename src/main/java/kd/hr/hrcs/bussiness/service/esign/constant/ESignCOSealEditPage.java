package kd.hr.hrcs.bussiness.service.esign.constant;

/**
 * 公司印章页面常量。
 */
public interface ESignCOSealEditPage {
}
