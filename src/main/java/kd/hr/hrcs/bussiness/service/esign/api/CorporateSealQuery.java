/*
 * Provider-specific check of an app configuration, returning a ResponseData whose fail flag marks
 * a rejected configuration.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;

/**
 * 电子签服务商的公司印章查询接口，用于校验应用配置（AppID、AppSecret、公司）是否正确。
 */
public interface CorporateSealQuery {
    ResponseData check(ESignAppInfo info);
}
